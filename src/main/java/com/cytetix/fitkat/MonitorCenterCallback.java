package com.cytetix.fitkat;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.ParameterPair;

import java.util.List;

/**
 * Interface for MonitorCenter accesses independent of UI
 */
public interface MonitorCenterCallback
{
    /**
     * Determine if monitoring should be on
     * @return
     */
    boolean getIsMonitoringOnMC();

    /**
     * Determine if the user is active enough to be tracked
     * @return
     */
    boolean getIsUseAllowedMC();

    /**
     * Request a Monitor State change
     * @param request
     * @param cause
     * @return true if the state change was accepted
     */
    boolean requestApplicationStateChange(CalAMP_Constants.ALONE_ACTION_TYPE request, String cause);

    /**
     * Request transmission of a message from the companion to the remote side.
     * @param requestType
     * @param requestParameters
     * @return result code of request is sent or not
     */
    int requestSendMessageToServerMC(CalAMP_Constants.ALONE_ACTION_TYPE requestType, List<ParameterPair> requestParameters);

    /**
     * Update the companion text message
     * @param messageType
     */
    void updateNotificationMessage(FitkatDevice.NotificationMessageType messageType);

    /**
     * Update the activity status while in display test mode
     * @param testMode
     */
    void updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE testMode);

    /**
     * Request the device activity status update
     * @param updateAction
     * @param monitorAccepts
     */
    void updateDeviceMC(MonitorCenterReporter.UPDATE_ACTION updateAction, boolean monitorAccepts);

    /**
     * Get the last reported monitor state
     * @return
     */
    CalAMP_Constants.MONITOR_CENTER_STATE getCurrentMonitorStateMC();

    /**
     * Called with the last request error state
     * @param priorError
     */
    void transmittedMessageErrorMC(boolean priorError);
}
