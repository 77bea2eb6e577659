package com.cytetix.common;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.cytetix.safetylink.R;

import java.util.Timer;
import java.util.TimerTask;

//  This class used to help manage Send and Status Message indicators the like of which are in demand by
//  virtually every activity in the system.  The first implementation of this included the message waiting
//  indicators and the send/respond indicators.  This class is designed to work as a form of heart
//  beat indicator.
//  
public class IndicatorImageManager
    {

    public enum IndicatorState
        {
        NONE,
        BAD,
        ACTIVE,
        GOOD
        };

    // Current indicator state definition.
    private IndicatorState lastIndicatorState;

    private ImageView      indicator;

    Timer timer;                        // Current timer in-use.
    private int            currentResId; // Resource ID of the most current indicator to be display when the image is set to show.
    private Activity       activity;
    private boolean        forceUpdate;
    /**
     * Flash phase toggled by timerExpired: true shows alternateResId next, false shows
     * currentResId.
     */
    boolean                showPrevious = false; // true = display the previous indicator.  false = do not.
    private int            alternateResId;

    public IndicatorImageManager(Context context, ImageView img)
        {
        activity = (Activity) context;
        indicator = img;
        lastIndicatorState = IndicatorState.BAD;
        currentResId = getResId(lastIndicatorState);
        alternateResId = getResId(lastIndicatorState);
        forceUpdate = true;
        }

    public void cancel()
        {
        if (timer != null)
            {
            // Stop the current timer.
            timer.cancel();
            timer = null;
            // The next flash phase then starts on the alternate image.
            showPrevious = true;  // Make sure that the current indicator is being displayed the next time.
            }
        // Restores the last remembered state's image, and the next set call is forced through the
        // change branch.
        currentResId = getResId(lastIndicatorState);
        indicator.setImageResource(currentResId);
        // Set flag to force the same indicator to stay red.  
        forceUpdate = true;
        }

    public void cancelTo(IndicatorState state)
        {
        if (timer != null)
            {
            // Stop the current timer.
            timer.cancel();
            timer = null;
            showPrevious = true;  // Make sure that the current indicator is being displayed the next time.
            }
        currentResId = getResId(state);
        indicator.setImageResource(currentResId);
        // Set flag to force the same indicator to stay same as new state.  
        forceUpdate = true;
        }

    public boolean isFlashing()
        {
        // True while a flash timer is running. Stopping through cancel, cancelTo, or a non-flash
        // update resets it.
        return(timer!=null);
        }

    // Public methods to call in order to set the indicator state.
    public void update(IndicatorState state)
        {
        set(state, IndicatorState.NONE, false);
        }

    /**
     * Flashes between the new state and the last remembered state.
     */
    public void update(IndicatorState state, boolean flash)
        {
        set(state, lastIndicatorState, flash);
        }

    public void update(IndicatorState state, IndicatorState stateBackground, boolean flash)
        {
        set(state, stateBackground, flash);
        }

    private void set(IndicatorState state, IndicatorState stateBackground, boolean flash)
        {
        // Just if something bad happens...if the indicator isn't found.
        if (indicator == null)
            return;

        // null means flash against the current image. NONE leaves the alternate unchanged.
        if (stateBackground == null)
            // If no background state has been specified then the current indicator color is used as the flash background color.
            alternateResId = currentResId;

        // Look to see if the image is changing or if if the image is being forced to be set according to the specified state.
        if ((state != lastIndicatorState) || ((forceUpdate == true)))
            {
            // Cancel any current timer first.
            if (timer != null)
                {
                // Stop the old timer in all cases.
                timer.cancel();
                timer = null;
                }

            // Set the indicator state to the new state.
            if (state != IndicatorState.NONE)
                lastIndicatorState = state;

            forceUpdate = false;
            }

        // Get the resource ID of the state we were changing to.
        currentResId = getResId(state);
        if ((stateBackground != null) && (stateBackground != IndicatorState.NONE))
        alternateResId = getResId(stateBackground);
        
        // Now start a new timer if the image is to be flashed.
        if (flash)
            {
            // An existing timer is reused, so repeated flashing updates don't stack timers.
            if (timer == null)
                {
                showPrevious = true;
                timer = new Timer();
                // Fires on a background thread every 500 ms, so the image alternates at 1 Hz. UI
                // work is posted via timerMethod.
                timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                            {
                            timerMethod();
                            }
                    }, (long) 500, (long) 500);
                }
            }
        else
            {
            // Just set the image without flashing.  Stop any current timer in any case.
            if (timer != null)
                {
                // Stop the old timer in all cases.
                timer.cancel();
                timer = null;
                }
            showPrevious = true; // Make sure the current indicator is showing the next time.
            indicator.setImageResource(currentResId);
            }

        }

    // Private methods.

    // Timer runnable.
    final Runnable timerExpired = new Runnable()
        {
            @Override
            public void run()
                {
                indicator.setImageResource(showPrevious? alternateResId : currentResId);
                showPrevious = !showPrevious;
                }
        };

    // This gets called when the timer ticks off the next event.
    private void timerMethod()
        {
        // Ask the UI thread to update the image lest it cause a cross-thread exception.
        activity.runOnUiThread(timerExpired);
        }

    // Private method to get the resource ID of the image for the given indicator state.
    private int getResId(IndicatorState state)
        {
        switch (state)
            {
            case ACTIVE:
                return (R.drawable.sphere_yellow);
    
            case GOOD:
                return (R.drawable.sphere_green);
    
            default:
                return (R.drawable.sphere_red);
            }
        }
    }
