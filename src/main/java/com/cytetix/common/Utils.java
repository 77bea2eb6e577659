package com.cytetix.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the app's services the way each Android release allows.
 */
public class Utils {

    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
