/*
 * Background thread that polls the callback for the next outgoing message, writes it to the
 * pendant stream and resends it until the callback stops returning it or the retries run out. Each
 * poll passes the last message id and its ack delay, and it gets back a container or null. A null
 * container means nothing is pending and resets the retry state. A message already sent is written
 * again only once 3000 ms have passed since the last write. After three such resends, the next
 * expiry reports FAULT and starts over.
 */
package com.cytetix.pendant;

import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class PendantTransmit extends Thread
{
    private static final String ThreadName = "slPendantTransmitThread";

    private static final boolean EnableLog = false;
    private static final String TAG = "PendantTransmit";

    private AtomicBoolean StopThread  = new AtomicBoolean(false);
    private OutputStream out;
    private PendantHelperCallBack callback;


    public enum PendantTransmitStatus
    {
        GOOD,
        BAD,
        TIMEOUT,
        FAULT
    }

    public void stopThread()
    {
        StopThread.set(true);
    }

    public PendantTransmit(OutputStream out, PendantHelperCallBack callback)
    {
        super.setName(ThreadName);
        this.out = out;
        this.callback = callback;
    }

    public void run()
    {
        int lastOutgoingMessageId;
        long lastTransmitTime;
        int lastTransmitRetryCount;
        long transmitAckTimeOutDelay;

        lastTransmitTime = 0;
        lastOutgoingMessageId = 0;
        lastTransmitRetryCount = 0;
        transmitAckTimeOutDelay = 0;
        // Without a callback there is nowhere to get messages from or report to, so the thread
        // ends silently.
        if (callback == null)
        {
            return;
        }
        if (out == null)
        {
            try
            {
                // A missing stream is reported once as FAULT with id 0. Any exception from the
                // callback is swallowed, so the thread still ends.
                callback.transmittedMessage(0, PendantTransmitStatus.FAULT, 0);
            } catch (Exception ignored)
            {
            }
            return;
        }
        while (!StopThread.get())
        {
            try
            {
                TransmitMessageContainer transmitMessageContainer = callback.transmittedMessage(lastOutgoingMessageId, PendantTransmitStatus.GOOD, transmitAckTimeOutDelay);
                if (transmitMessageContainer != null)
                {
                    // Keeping the id lets the next poll tell the callback which message is in
                    // flight.
                    lastOutgoingMessageId = transmitMessageContainer.MessageId;
                    if (transmitMessageContainer.messageSent)
                    {
                        // For example, after a write at t=10000 a poll at 12000 skips, while a
                        // poll at 13001 resends and counts retry 1.
                        if (SystemClock.elapsedRealtime() > lastTransmitTime + 3000)
                        {
                            lastTransmitRetryCount++;
                            // The first write plus three resends are allowed. The fourth expiry
                            // reports FAULT for this id instead of writing.
                            if (lastTransmitRetryCount > 3)
                            {
                                callback.transmittedMessage(lastOutgoingMessageId, PendantTransmitStatus.FAULT, transmitAckTimeOutDelay);
                                // Give up on this message and start over.
                                lastOutgoingMessageId = 0;
                                lastTransmitRetryCount = 0;
                                transmitAckTimeOutDelay = 0;
                                continue;
                            }
                        } else
                        {
                            continue;
                        }
                    } else
                    {
                        lastTransmitRetryCount = 0;
                    }
                    lastTransmitTime = SystemClock.elapsedRealtime();
                    // The container is marked sent before the write, so a failed write still
                    // counts as sent and is retried on the 3000 ms schedule.
                    transmitMessageContainer.messageSent = true;
                    byte[] sendMsg = transmitMessageContainer.Buffer.getBytes();
                    try
                    {
                        out.write(sendMsg);
                    } catch (IOException e)
                    {
                        // Write errors are ignored.
                    }
                    // delayDuration goes back to the callback as the timeAcked argument of the
                    // next poll.
                    transmitAckTimeOutDelay = transmitMessageContainer.delayDuration;
                } else
                {
                    // Nothing to send, start over.
                    lastOutgoingMessageId = 0;
                    lastTransmitRetryCount = 0;
                    transmitAckTimeOutDelay = 0;
                }
            } catch (InterruptedException ie)
            {
            }
        }
        out = null;
    }

    public void interrupt()
    {
        // The flag is set before interrupting, so an InterruptedException thrown by the callback
        // is caught and the while test then ends the loop.
        StopThread.set(true);
        super.interrupt();
    }
}
