/*
 * Declares a callback contract in three groups: queries for use permission, monitoring, sign-in,
 * safety-time validity and the current monitor center state; requests to change application state,
 * send typed parameter pairs to the server with an int result, or refresh indicators; and status
 * reports for the pendant, Fitkat and test-mode activity.
 */
package com.cytetix.service;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.fitkat.FitkatState;
import com.cytetix.pendant.PendantState;

import java.util.List;

public interface CompanionDeviceCallback
{
    public boolean getIsUseAllowed();
    public boolean getIsMonitoringOn();
    public boolean getIsMonitorSignedIn();
    public boolean getIsSafetyTimeValid();
    public CalAMP_Constants.MONITOR_CENTER_STATE getCurrentMonitorState();

    public boolean requestApplicationStateChange( CalAMP_Constants.ALONE_ACTION_TYPE type, String extra );
    public int  requestSendMessageToServer(CalAMP_Constants.ALONE_ACTION_TYPE type, List<ParameterPair> parameters);
    public void requestIndicatorStatus();

    public void reportingPendantStatus(PendantState.Status status, String extra, boolean isEvent);
    public void reportingFitkatStatus(FitkatState.Status status, String extra, boolean isEvent);
    public void reportingTestModeActivity(boolean isCharging, CalAMP_Constants.ALONE_ACTION_TYPE type);
}
