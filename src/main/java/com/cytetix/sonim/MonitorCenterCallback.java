/*
 * Declares the calls MonitorCenterReporter makes to its owner. Through them it reads use,
 * monitoring and center state, asks for messages to be sent, reports transmission errors and
 * updates test-mode status. The int returned by requestSendMessageToServerMC is kept as a transmit
 * id.
 */
package com.cytetix.sonim;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.ParameterPair;

import java.util.List;

public interface MonitorCenterCallback {
    void updateDeviceMC(MonitorCenterReporter.UPDATE_ACTION action,boolean clear);
    void transmittedMessageErrorMC(boolean error);
    int requestSendMessageToServerMC(CalAMP_Constants.ALONE_ACTION_TYPE atype, List<ParameterPair> txParams);
    boolean getIsSafetyTimeValidMC();
    boolean getIsUseAllowedMC();
    boolean getIsMonitoringOnMC();
    CalAMP_Constants.MONITOR_CENTER_STATE getCurrentMonitorStateMC();
    boolean requestApplicationStateChange(CalAMP_Constants.ALONE_ACTION_TYPE state,String stateDataString);
    void updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE atype);
}
