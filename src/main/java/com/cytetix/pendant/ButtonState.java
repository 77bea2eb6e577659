/*
 * Tracks one on/off input and whether its latest press still needs reporting, with an optional
 * two-second hold check. set records edges and starts or stops the hold timer. Callers poll one of
 * the report-needed checks, then call setReported so the same press is not reported twice.
 */
package com.cytetix.pendant;

import com.cytetix.common.SimpleElapsedTimer;

public class ButtonState
{
    private static final long HOLD_DURATION = 2000;
    private boolean state = false;
    private boolean changed = false;
    private boolean reported = false;
    private SimpleElapsedTimer pressedTime = new SimpleElapsedTimer(HOLD_DURATION);

    public void clear()
    {
        state = false;
        changed = false;
        pressedTime.stop();
        reported = false;
    }

    public boolean set(boolean b)
    {
        if (state == b)
        {
            return false;
        }
        // changed is always true here, because the equal case already returned.
        changed = !(b == state);
        state = b;
        if (changed)
        {
            reported = false;
            if (state)
            {
                // The timer runs only while the input is pressed, and getDelayed turns true once
                // 2000 ms have passed since the press.
                pressedTime.start();
            } else
            {
                pressedTime.stop();
            }
        }
        return changed;
    }

    public void clearChanged()
    {
        changed = false;
    }

    public boolean get()
    {
        return state;
    }

    public boolean isDelayedAssertedChangeReportNeeded(boolean useDelayedTime)
    {
        if (changed && state && !reported)
        {
            // With useDelayedTime false a fresh press reports at once. With it true the press must
            // be held: a release at 1500 ms stops the timer, and that press never reports.
            return !useDelayedTime || getDelayed();
        }
        return false;
    }

    public boolean isChangeReportNeeded()
    {
        return changed && state && !reported;
    }

    public boolean getDelayed()
    {
        if (!state)
        {
            return false;
        }
        return pressedTime.isExpired();
    }

    public boolean isChanged()
    {
        return changed;
    }

    public void setReported()
    {
        reported = true;
    }
}
