package com.cytetix.safetylink;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesCompanion;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.service.GlobalData;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Preferences screen showing the preference headers.
 */
public class PreferencesActivity extends PreferenceActivity {

    // Receives local broadcast alerts
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String actionType = intent.getAction();

            if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(actionType)) {
                // Consume the pending escalation alert status.
                GlobalData.GetEscalationAlertStatus();

                String escalationAlertText = intent.getStringExtra("escalation_alert_text");

                if (escalationAlertText == null) {
                    escalationAlertText = "";
                }

                Utilities.generateAlertDialog(PreferencesActivity.this, escalationAlertText);

                // Cancel a schedule boundary warning notification, if any.
                notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(actionType)) {
                // Message alert. Send a message read intent back to the service.
                // Note that the service may request broadcast of pending message alerts, so ensure the status is consumed.
                // This must be done even if the currently visible screen is not interested in the message.
                GlobalData.GetMessageAlertStatus();

                long messageId = intent.getLongExtra("message_alert_id", -1);

                // Tell the service this message has been read, even if the currently visible screen is not interested in the message.
                Intent broadcastIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                broadcastIntent.putExtra("message_alert_id", messageId);
                LocalBroadcastManager.getInstance(PreferencesActivity.this).sendBroadcast(broadcastIntent);

                // Show a dialogue box to the user notifying them of an incoming text.
                Utilities.generateMessageAlertDialog(PreferencesActivity.this, intent.getStringExtra("message_alert_msg"));

                // Cancel the permanent text message notification.
                notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the header list uses it.
        UtilitiesScreen.setTheme(this);

        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_preferences, R.attr.SL_RegularFont, this));

        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preferences_headers, target);

        // Remove the companion only preference if config disabled.
        if (!UtilitiesCompanion.isCompanionConfiguredEnabled()) {
            for (Header header: target) {
                if (header.id == R.id.preferencesSHOOptions) {
                    // Breaks straight after the removal so the loop never continues over the
                    // changed list.
                    target.remove(header);
                    break;
                }
            }
        }

        // Sonim only preference
        if (!Utilities.isSonim()) {
            for (Header header: target) {
                if (header.id == R.id.preferencesSonimOptions) {
                    // Same removal rule as above, for the Sonim-only header.
                    target.remove(header);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preferences_activity, menu);

        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_finished) {
            setResult(RESULT_OK);
            finish();
            return true;

        } else if (id == android.R.id.home) {
            // Handle exit
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Accepting every fragment name lets any header fragment load.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Every fragment is accepted.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if we need to change states
        CalAMP_Constants.ALONE_ACTION_TYPE nextState = GlobalData.GetStateChangeRequested();
        if (nextState != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            // Exit the activity
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Respond to local broadcast requests
        IntentFilter alertFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        alertFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, alertFilter);

        // Unlike the message list, this screen does not cancel the schedule boundary notification
        // here.
        if (GlobalData.GetEscalationAlertStatus()) {
            Utilities.generateAlertDialog(PreferencesActivity.this, GlobalData.GetEscalationAlertMessage());
        }

        // Show a dialogue box to the user notifying them of an incoming text.
        if (GlobalData.GetMessageAlertStatus()) {
            // Request pending broadcasts from the service.
            Intent intent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop responding to local broadcast requests
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
    }
}
