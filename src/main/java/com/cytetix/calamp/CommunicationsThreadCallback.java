/*
 * Callback methods that receive status changes, transmit results, service signals and
 * CommunicationsState snapshots.
 */
package com.cytetix.calamp;

public interface CommunicationsThreadCallback {
    void reportingStatus(CommunicationsState.Status currentStatus, String statusReason);
    void reportingTransmitResult(boolean valid, int unlinkedMessageCount, String messageResult );
    void SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE msgType, Object msgBody);
    void reportingState(CommunicationsState commsState);
}
