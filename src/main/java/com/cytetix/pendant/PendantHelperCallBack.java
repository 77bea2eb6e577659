package com.cytetix.pendant;

/**
 * Call backs from the pendant receive and transmit threads.
 */
public interface PendantHelperCallBack
{
    /**
     * message is null for TIMEOUT and FAULT statuses.
     */
    void receivedMessage(String message, PendantReceive.PendantReceiveStatus receiveStatus);
    /**
     * Called in a loop by the transmit thread; a non-null return is the next message to send or
     * resend.
     */
    TransmitMessageContainer transmittedMessage(int messageId, PendantTransmit.PendantTransmitStatus transmitOK, long timeAcked) throws InterruptedException;
    void transmittedMessageError(final boolean fault);
}
