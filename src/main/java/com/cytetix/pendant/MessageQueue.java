/*
 * Bounded FIFO of arbitrary objects, guarded by one lock, in which a consumer peeks at the head,
 * handles it, then removes it. Producers call add, which wakes a waiting consumer. Consumers peek
 * with waitForMessage or getMessageHead and drop the head with removeHead, so the head stays in
 * place until it is explicitly removed. activity returns a counter that changes on each add, so a
 * poller can spot new traffic without comparing contents.
 */
package com.cytetix.pendant;

import java.util.NoSuchElementException;
import java.util.Vector;

public class MessageQueue
{
    private static final int BUFFER_LENGTH_MAXIMUM = 20;

    private final Object controlObj = new Object();
    private int activityCounter;

    private Vector<Object> messageQueue;

    public MessageQueue()
    {
        synchronized (controlObj)
        {
            messageQueue = new Vector<Object>(BUFFER_LENGTH_MAXIMUM);
        }
    }

    public Object waitForMessage(long timeOut) throws InterruptedException, IllegalMonitorStateException, IllegalArgumentException
    {
        Object head = null;
        synchronized (controlObj)
        {
            if (messageQueue.isEmpty())
            {
                // Waits at most timeOut ms, and 0 waits until notified. A timeout or spurious
                // wakeup can return with the queue still empty, which is why it is checked again.
                controlObj.wait(timeOut);
            }
            try
            {
                if (!messageQueue.isEmpty())
                {
                    head = messageQueue.firstElement();
                }
            } catch (NoSuchElementException elementException)
            {
            }
        }
        return head;
    }

    public Object getMessageHead() throws InterruptedException, IllegalMonitorStateException, IllegalArgumentException
    {
        synchronized (controlObj)
        {
            try
            {
                if (!messageQueue.isEmpty())
                {
                    return messageQueue.firstElement();
                }
            } catch (NoSuchElementException elementException)
            {
            }
        }
        return null;
    }

    public void add(Object object)
    {
        synchronized (controlObj)
        {
            // At the 20-element cap the oldest message after the head is dropped, so the head a
            // consumer may be handling is kept. Since the size is at least 20 here, index 1
            // exists.
            if (messageQueue.size() >= BUFFER_LENGTH_MAXIMUM)
            {
                try
                {
                    messageQueue.removeElementAt(1); // Drop element 1, leaving head.
                } catch (ArrayIndexOutOfBoundsException exception)
                {
                    return;
                }
            }
            messageQueue.addElement(object);
            // Wraps from 99999 back to 0, so a change shows up as a different value, not always a
            // larger one.
            activityCounter = ((activityCounter + 1) % 100000);
            // notify wakes only a single thread blocked in waitForMessage.
            controlObj.notify();
        }
    }

    public boolean removeHead()
    {
        synchronized (controlObj)
        {
            try
            {
                if (!messageQueue.isEmpty())
                {
                    messageQueue.removeElementAt(0);
                } else
                {
                    return false;
                }
            } catch (ArrayIndexOutOfBoundsException exception)
            {
                return false;
            }
        }
        return true;
    }

    public void removeALL()
    {
        synchronized (controlObj)
        {
            try
            {
                messageQueue.removeAllElements();
            } catch (ArrayIndexOutOfBoundsException ignored)
            {
            }
        }
    }

    public int size()
    {
        synchronized (controlObj)
        {
            return messageQueue.size();
        }
    }

    public int activity()
    {
        synchronized (controlObj)
        {
            return activityCounter;
        }
    }
}
