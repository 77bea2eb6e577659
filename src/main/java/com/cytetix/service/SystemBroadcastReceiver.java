/*
 * Restarts the app after it has been updated in place, but only when the private
 * "killed_destroyed_shared" preferences hold a "killed" key. The receiver reads that marker and
 * launches StartupActivity; it never writes or clears the marker itself.
 */
package com.cytetix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cytetix.safetylink.StartupActivity;

public class SystemBroadcastReceiver extends BroadcastReceiver {
    private final static boolean EnableLog=false;
    private final static String TAG="SystemBroadcastReceiver";

    public SystemBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        /* when the application package has been replaced, restart the application if the "killed" marker is stored.
         */
        if("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("killed_destroyed_shared", Context.MODE_PRIVATE);
            // Only the presence of the key is tested, so any stored value, including false,
            // triggers the restart.
            if(sharedPreferences.contains("killed")){
                //Start app
                Intent i = new Intent(context, StartupActivity.class);
                i.putExtra("requestreason",202);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // Activity, and startActivity from such a context requires a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
