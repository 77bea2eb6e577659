/*
 * Finishes as soon as it is created, so launching it shows no screen of its own.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that immediately finishes when launched.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
