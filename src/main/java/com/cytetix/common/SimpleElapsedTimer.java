package com.cytetix.common;

import android.os.SystemClock;

/**
 * Thread-safe one-shot timer on elapsedRealtime; a referenceTime of 0 means stopped, and a
 * duration of 0 means disabled.
 */
public class SimpleElapsedTimer
{
    private final static long INACTIVE_TIME = 0L;
    /**
     * Reference time of 1 ms after boot, which makes the elapsed time larger than any realistic
     * duration.
     */
    private final static long FORCED_EXPIRE_TIME = 1L;

    private Object syncObject = new Object();
    private long timeDuration;
    private long referenceTime = 0L; // an inactive timer

    public SimpleElapsedTimer(long timeDuration)
    {
        this.timeDuration = timeDuration;
    }

    public boolean isActive()
    {
        synchronized(syncObject)
        {
            if ((referenceTime != INACTIVE_TIME) && (timeDuration != INACTIVE_TIME))
                return true;
            else
                return false;
        }
    }

    public boolean isExpired()
    {
        synchronized (syncObject)
        {
            // if the timer is inactive or has inactive duration, then do not report that an action should be taken.
            if ((referenceTime == INACTIVE_TIME) || (timeDuration == INACTIVE_TIME))
                return false;
            // Strictly greater, so a 1000 ms timer is expired only after 1001 ms.
            if ((SystemClock.elapsedRealtime() - referenceTime) > timeDuration)
            {
                return true;
            } else
            {
                return false;
            }
        }
    }

    // This method reports whether the time period has expired and then stops the timer
    public boolean isExpiredAndStop()
    {
        synchronized(syncObject)
        {
            // if the timer is inactive or has inactive duration, report it as expired.
            if ((referenceTime == INACTIVE_TIME) || (timeDuration == INACTIVE_TIME))
                return true;
            if ((SystemClock.elapsedRealtime() - referenceTime) > timeDuration)
            {
                referenceTime = INACTIVE_TIME;
                return true;
            }
            else
            {
                // Stops the timer even when it has not expired, so a second call returns true.
                referenceTime = INACTIVE_TIME;
                return false;
            }
        }
    }

    public void setDuration(long timeDuration)
    {
        synchronized(syncObject)
        {
            this.timeDuration = timeDuration;
            // if requested duration is negative, make it effectively inactive.
            if (this.timeDuration < INACTIVE_TIME)
                this.timeDuration = INACTIVE_TIME;
        }
    }

    /**
     * Forces isExpired to return true until the next start or stop, unless the duration is 0.
     */
    public void setExpired()
    {
        synchronized(syncObject)
        {
            // This is the time that will always report that the duration has expired
            referenceTime = FORCED_EXPIRE_TIME;
        }
    }

    public void start()
    {
        synchronized(syncObject)
        {
            // A timer with a 0 duration cannot be started, so it stays inactive.
            if (timeDuration != INACTIVE_TIME)
                referenceTime = SystemClock.elapsedRealtime();
        }
    }

    public void stop()
    {
        synchronized (syncObject)
        {
            referenceTime = INACTIVE_TIME;
        }
    }

}
