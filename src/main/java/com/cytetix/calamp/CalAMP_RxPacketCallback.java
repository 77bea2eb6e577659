/*
 * Hooks for handing on received ack/nak data, sending ack/nak events and signalling the service
 * with a typed message.
 */
package com.cytetix.calamp;

public interface CalAMP_RxPacketCallback {
	
	public void ReceivedAckNak(CalAMP_AckNakData passedError);

	public void SendMessage(CalAMP_EventAckNak eventAckNak);
	
	public void SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE messageType, Object obj);
}
