package com.cytetix.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * A subclass of Activity which overrides the onCreate method
 * to set the orientation to portrait, preventing rotation to the landscape orientation.
 * As a result, it removes rotation to the landscape orientation from every activity class 
 * which is the subclass of this class.
 */

public class BaseActivity extends Activity {
    
    // Is the activity in the foreground?
    private boolean mIsInForeground;

    // Where Dialog_YesNoOK answers go; subclasses point it at themselves.
    protected DialogResultListener dialogResultListener;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
                
        // Applies to every subclass. Subclasses that override onCreate must call super to keep the
        // fixed portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart and cleared in onStop, so an activity that is visible but paused still
        // counts as in the foreground.
        mIsInForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsInForeground = false;
    }

    /**
     * Display the message, if the activity is in the foreground.
     * 
     * @param message the message to display.
     */
    public void tryToDisplayToast(String message, boolean screenCentered) {

        // If this activity is in the foreground...
        if (mIsInForeground) {

            // Is the message to be displayed in the center?
            if (screenCentered) {
                // Toasts are only shown while the activity is visible; messages sent at other
                // times are dropped, not queued.
                Utilities.screenCenteredToast(this, message, Toast.LENGTH_SHORT).show();
            }

            // No, put the message in the standard location.
            else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // These are the standard user click processors,
    // which are implemented in subclasses, if they are needed.
    public void onClick_CallSign(View view) {}
}
