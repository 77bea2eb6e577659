/*
 * Background thread that reads a pendant's byte stream, splits it into carriage-return-terminated
 * lines and hands each line to the callback as GOOD. A 2000 ms timer restarts at the beginning of
 * each message. If that timer has expired when the outer loop comes round, TIMEOUT is reported and
 * the partial data is discarded. A null stream or an IOException reports FAULT and ends the
 * thread, while stopThread sets a flag that is checked only between reads of messages.
 */
package com.cytetix.pendant;

import com.cytetix.common.SimpleElapsedTimer;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class PendantReceive extends Thread
{
    private static final String ThreadName = "slPendantReceiveThread";
    private static final long RECEIVE_TIMEOUT = 2000; // Milliseconds

    private static final boolean EnableLog = false;
    private static final String TAG = "PendantReceive";

    private AtomicBoolean StopThread  = new AtomicBoolean(false);
    private InputStream in;
    private PendantHelperCallBack callback;

    private StringBuffer rxBuffer = new StringBuffer(200);

    public enum PendantReceiveStatus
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

    public PendantReceive(InputStream in, PendantHelperCallBack callback)
    {
        super.setName(ThreadName);
        this.in = in;
        this.callback = callback;
    }

    public void run()
    {
        SimpleElapsedTimer timeoutTimer = new SimpleElapsedTimer(RECEIVE_TIMEOUT);
        if (in == null)
        {
            // With no stream there is nothing to read, so FAULT is reported once and the thread
            // ends.
            callback.receivedMessage(null,PendantReceiveStatus.FAULT);
            return;
        }

        Loop:
        while (!StopThread.get())
        {
            // Expiry is checked only at the top of the outer loop, so it is noticed after a read
            // returns end of stream or a line completes, not while read is blocked.
            if (timeoutTimer.isExpired())
            {
                timeoutTimer.stop();
                callback.receivedMessage(null,PendantReceiveStatus.TIMEOUT);
            }
            try
            {
                // The timer is inactive on the first pass and after a completed line or a timeout.
                // Restarting it here also clears the buffer, which may still hold the last
                // delivered line.
                if (!timeoutTimer.isActive())
                {
                    timeoutTimer.start();
                    if (rxBuffer.length() > 0)
                    {
                        rxBuffer.delete(0, rxBuffer.length());
                    }
                }

                int chData;
                while (true)
                {
                    // This is a blocking read. The InputStream.read will wait for data.
                    chData = in.read();
                    if (chData < 0)
                    {
                        // A negative read goes back to the outer loop, where the stop flag and the
                        // timer are checked before reading again.
                        continue Loop;
                    }

                    // Save msg until end of line
                    if (chData == '\n')
                    {
                        // Ignore
                    }
                    else
                    if (chData == '\r')
                    {
                        // An empty buffer means a bare CR, which is skipped, so both CR LF and LF
                        // CR endings yield exactly one message.
                        if (rxBuffer.length() > 0)
                        {
                            timeoutTimer.stop();
                            String receivedMessage = rxBuffer.substring(0, rxBuffer.length());
                            callback.receivedMessage(receivedMessage,PendantReceiveStatus.GOOD);
                            continue Loop;
                        }
                    } else
                    {
                        rxBuffer.append((char) chData);
                    }
                }
            } catch (IOException e)
            {
                // A read error ends the thread; FAULT is reported unless a stop was requested.
                if (!StopThread.get())
                {
                    callback.receivedMessage(null,PendantReceiveStatus.FAULT);
                }
                break;
            }
        }
        in = null;
    }

    public void interrupt()
    {
        StopThread.set(true);
        // The flag is set before the interrupt, so once the current read returns or throws, the
        // loop ends and no FAULT is reported.
        super.interrupt();
    }
}
