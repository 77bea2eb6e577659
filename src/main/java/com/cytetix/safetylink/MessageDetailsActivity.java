/*
 * Shows one message passed in through Intent extras and lets the user close it or ask the caller
 * to delete it. onCreate reads the date, sender and body and shows them only when a message id
 * other than -1 was given, and onResume shows them again. Delete finishes with
 * RESULT_DELETE_MESSAGE and the message id so the calling screen can remove the message. Home
 * finishes with RESULT_CANCELED. While resumed, a local receiver shows escalation and message
 * alerts as dialogs and cancels their notifications.
 */
package com.cytetix.safetylink;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.BaseActivity;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.ThemeOptions;
import com.cytetix.service.GlobalData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MessageDetailsActivity extends BaseActivity {

    /**
     * Intent extra keys: callers pass the message id as a long and the other three as strings.
     */
    public static final String EXTRA_MESSAGE_ID = "extraMessageId", EXTRA_DATE = "extraDate", EXTRA_FROM = "extraFrom", EXTRA_MESSAGE = "extraMessage";
    /**
     * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
     * tell a delete request apart.
     */
    public static final int RESULT_DELETE_MESSAGE = 1;
    String date, from, message;
    long messageId;
    /**
     * Same handling as other screens: an escalation alert shows its text, or "" when the extra is
     * missing. A message alert broadcasts a read notice with its id, shows the message, and
     * cancels the matching notification.
     */
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager mNotificationManager = (NotificationManager) MessageDetailsActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
            String action = intent.getAction();

            if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action)) {
                GlobalData.GetEscalationAlertStatus();
                String message = intent.getStringExtra("escalation_alert_text");
                message = message == null ? "" : message;
                Utilities.generateAlertDialog(MessageDetailsActivity.this, message);
                mNotificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action)) {
                GlobalData.GetMessageAlertStatus();
                long messageId = intent.getLongExtra("message_alert_id", -1);
                Intent localIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                localIntent.putExtra("message_alert_id", messageId);
                LocalBroadcastManager.getInstance(MessageDetailsActivity.this).sendBroadcast(localIntent);
                Utilities.generateMessageAlertDialog(MessageDetailsActivity.this, intent.getStringExtra("message_alert_msg"));
                mNotificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesScreen.setTheme(this);
        // The Aware360Default theme uses one layout and every other theme uses the alternate; both
        // are looked up for the same three text views.
        if (UtilitiesScreen.getTheme(this) == ThemeOptions.THEME_TYPE.Aware360Default) {
            setContentView(R.layout.activity_message_details);

        } else {
            setContentView(R.layout.activity_message_details1);

        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_message_details, R.attr.SL_RegularFont, this));

        Intent intent = getIntent();
        // -1 marks a missing id; the text views then keep whatever the layout defines.
        messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
        date = intent.getStringExtra(EXTRA_DATE);
        from = intent.getStringExtra(EXTRA_FROM);
        message = intent.getStringExtra(EXTRA_MESSAGE);

        if (messageId != -1) {
            ((TextView) findViewById(R.id.textViewDate)).setText(date);
            ((TextView) findViewById(R.id.textViewFrom)).setText(from);
            ((TextView) findViewById(R.id.textViewMessageBody)).setText(message);
        }

        int volumeControlStream = AudioManager.STREAM_NOTIFICATION;
        setVolumeControlStream(volumeControlStream);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_details_activity, menu);
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        return true;
    }

    /**
     * Home cancels. Delete returns the id in a result Intent for the caller to act on. Other items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.menu_delete:
                Intent intent = new Intent();
                intent.putExtra(EXTRA_MESSAGE_ID, messageId);
                setResult(RESULT_DELETE_MESSAGE, intent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any requested state change other than NULL closes the screen at once as cancelled,
        // before the views are refilled or the receiver registered.
        if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Shows the extras again on every resume, using the values saved in onCreate.
        if (messageId != -1) {
            ((TextView) findViewById(R.id.textViewDate)).setText(date);
            ((TextView) findViewById(R.id.textViewFrom)).setText(from);
            ((TextView) findViewById(R.id.textViewMessageBody)).setText(message);
        }

        // Registered here and unregistered in onPause, so alerts appear only while this screen is
        // in front.
        IntentFilter intentFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        intentFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, intentFilter);

        // Shows an escalation alert still pending in GlobalData, and asks for a pending message
        // alert to be rebroadcast so the receiver shows it.
        if (GlobalData.GetEscalationAlertStatus()) {
            Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
        }
        if (GlobalData.GetMessageAlertStatus()) {
            Intent localIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
    }
}
