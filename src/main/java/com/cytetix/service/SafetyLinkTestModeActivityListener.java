/*
 * Callback reporting whether test mode is active and the action type involved.
 */
package com.cytetix.service;

import com.cytetix.calamp.CalAMP_Constants;

public interface SafetyLinkTestModeActivityListener 
{
	public void updateTestModeActivityStatus(boolean inTestMode, CalAMP_Constants.ALONE_ACTION_TYPE type);
}
