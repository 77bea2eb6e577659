package com.cytetix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.Utilities;
import com.cytetix.safetylink.NotificationActivity;
import com.cytetix.safetylink.R;
import com.cytetix.safetylink.StartupActivity;

import java.lang.ref.WeakReference;

/**
 * This class is a broadcast receiver that intercepts SOS button state changes from the Sonim device.
 */
public class SonimSOSBroadcastReceiver extends BroadcastReceiver {

    private static final boolean EnableLog=false;

    private final static String TAG="SonimSOSBcastReceiver";

    // defered click, indicates how long to hold down SOS before initiating emergency
    public static final long BUTTON_HOLD_TIME = 3000;

    // length of the vibrator pulse sent when the SOS hold time has expired.
    public static final long VIBRATOR_DURATION = 250;

    // button press intents broadcast by the Sonim device.
    public static final String INTENT_ACTION_SOS_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
    public static final String INTENT_ACTION_SOS_KEY_UP = "com.sonim.intent.action.SOS_KEY_UP";

    // reason for any SL emergency triggered on the Sonim device.
    private static final String SOS_CAUSE = "Sonim SOS Button initiated Emergency";

    private static SonimSOSBroadcastReceiver bcReceiver;
    private static Context broadcastContext;


    /**
     * The handler is created during class initialization, before any onReceive has set bcReceiver,
     * so its weak reference always holds null; handleMessage reads only the static
     * broadcastContext.
     */
    private static WeakRefHandler SendSOSHandler = new WeakRefHandler(bcReceiver);
    private static class WeakRefHandler extends Handler {
        private WeakReference<SonimSOSBroadcastReceiver> ref;
        
        public WeakRefHandler(SonimSOSBroadcastReceiver parent) {
            this.ref = new WeakReference<SonimSOSBroadcastReceiver>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    if(broadcastContext==null) {
                        return;
                    }

                    /* If Safety Link is running and no state change is pending, request the emergency and bring up the notification activity.
                    Otherwise, pre-station the emergency for the startup activity.  */
                    if(GlobalData.IsApplicationActive()) {
                        // A pending state change other than NULL makes the emergency request a
                        // no-op, though the vibration below still runs.
                        CalAMP_Constants.ALONE_ACTION_TYPE state=GlobalData.GetStateChangeRequested();
                        if(state== CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
                            GlobalData.SetStateChangeRequested(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY,SOS_CAUSE);
                            Intent rI=new Intent(broadcastContext, NotificationActivity.class);
                            rI.setAction(Intent.ACTION_MAIN);
                            rI.addCategory(Intent.CATEGORY_LAUNCHER);
                            rI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            broadcastContext.startActivity(rI);
                        }
                    }
                    else {
                        // pre-station the SOS request for Monitoring Startup activity and send it there
                        GlobalData.SetStateChangeRequested(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY,SOS_CAUSE);
                        Intent cI=new Intent(broadcastContext, StartupActivity.class);
                        // The reason code 204 tells StartupActivity that an SOS emergency is
                        // already staged in GlobalData.
                        cI.putExtra("requestreason", 204);
                        cI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        broadcastContext.startActivity(cI);

                    }

                    // signal the expired hold time with a short vibrator impulse.
                    quickVibrate();
                    break;

                default:
                    break;
            }
         }

        // vibrate using the context of the last received broadcast.
         private void quickVibrate() {
             // Uses the context of the most recent broadcast, which was already checked for null
             // at the start of handleMessage.
             Vibrator vibrator = (Vibrator) broadcastContext.getSystemService(Context.VIBRATOR_SERVICE);
             if (vibrator != null && vibrator.hasVibrator()) {
                 vibrator.vibrate(VIBRATOR_DURATION);
             }
         }


    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept in a static field so the delayed message can still start activities and vibrate
        // after this receiver instance has returned; it is overwritten by every later broadcast.
        broadcastContext=context;
        bcReceiver=this;
        String actionName=intent.getAction();

        // The device check comes before the test-mode and preference checks, so non-Sonim devices
        // never read preferences here.
        if (!Utilities.isSonim()) return;

        /* ignore SOS broadcasts in test mode */
        boolean testMode=GlobalData.GetSonimTestMode();
        if (testMode) return;

        /* ignore if Sonim SOS fn is not enabled*/
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The SOS feature is off unless the preference was explicitly set to true.
        if(!sharedPreferences.getBoolean(context.getResources().getString(R.string.preferences_sonim_sos_enabled), false)) return;

        //send a message delayed to when the hold time expires; releasing the button removes it.
        if(actionName!=null&& !actionName.isEmpty()&&actionName.equals(INTENT_ACTION_SOS_KEY_DOWN)) {
            // The static handler is shared by all receiver instances, so a key-up from a later
            // broadcast can still remove the message queued by an earlier key-down.
            Message msg=SendSOSHandler.obtainMessage();

            msg.what = 0;
            // Holding for 3000 ms lets what 0 fire; a key-up within that time removes it, so short
            // presses never raise an emergency.
            SendSOSHandler.sendMessageDelayed(msg, BUTTON_HOLD_TIME);
        }
        else if(actionName!=null&& !actionName.isEmpty()&&actionName.equals(INTENT_ACTION_SOS_KEY_UP)) {
            // Removes every pending what 0 message, so repeated key-downs without a key-up are all
            // cancelled by a single release.
            SendSOSHandler.removeMessages(0);
        }
    }
}
