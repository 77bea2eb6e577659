/*
 * Callback contract for following the communications link: implementers hear of state and status
 * changes, signals with a message type and value, each transmit result with failure count and
 * reason, and connection status.
 */
package com.cytetix.service;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CommunicationsState;

public interface SafetyLinkCommunicationsListener
{
	public abstract void onCommunicationsStateChange(CommunicationsState state);
	
	public abstract void onCommunicationsStatusChange(CommunicationsState.Status status, String statusMessage);
	
	public abstract void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE signaler, Object signaleValue);
	
	public abstract void onCommunicationsTransmitResult(boolean trasmitResult, int failureCount, String failureReason);

	public abstract void onCommunicationsConnectionStatusChange(ConnectionStatus status);
}
