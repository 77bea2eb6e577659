/*
 * Callback asking the user interface to act on a message request, giving its type and whether it
 * is sending, cancelling or pending.
 */
package com.cytetix.service;

import com.cytetix.calamp.CalAMP_Constants;

public interface SafetyLinkUIRequestsListener 
{
	public enum RequestCause 
	{
		SENDING,
		CANCELLING,
		PENDING
	};
	
	public void onActivityMessageRequest(CalAMP_Constants.ALONE_ACTION_TYPE requestType, RequestCause cause);
}
