/*
 * Runs a timed test of a companion alert device (band, pendant or Sonim phone) and shows a green
 * or red indicator for each button event the device must produce. onCreate reads the requested
 * device type from the intent, hides the steps that do not apply and picks the time limit. onStart
 * binds to SafetyLinkService, registers this activity as a listener, asks the service to enter
 * test mode and starts the countdown. The service then reports events through
 * updateTestModeActivityStatus, which marks each step and, once the device type's required set has
 * arrived, clears test mode and shows a success dialog. A "not running" report instead clears test
 * mode and shows a timeout dialog. A one-second timer refreshes the seconds-left text, and
 * onDestroy clears test mode if it is still active, then unbinds.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.MessageRecord;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.common.IndicatorImageManager;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.common.Utils;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IndicatorStatus;
import com.cytetix.service.SafetyLinkIndicatorStatusListener;
import com.cytetix.service.SafetyLinkService;
import com.cytetix.service.SafetyLinkTestModeActivityListener;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The service calls back through the indicator and test-mode listener interfaces from its own
 * threads, so every callback hops to the UI thread; the dialog listener closes the activity when a
 * dialog is dismissed.
 */
public class CompanionTestActivity extends Activity implements SafetyLinkIndicatorStatusListener, SafetyLinkTestModeActivityListener, DialogResultListener
{
    private static final String TAG = "CompanionTest";
    private final static boolean EnableLog = false;

	/**
	 * Set in onServiceConnected and cleared on disconnect or in onDestroy; the bound flag decides
	 * whether onResume can read stored messages from the service.
	 */
	private ServiceConnection safetylinkConnection;
    private boolean safetylinkServiceIsBound;
    private SafetyLinkService safetylinkService;

    /**
     * A start time of 0 means no countdown is shown; together with testModeExpired it makes the
     * timeout branch run only once per test.
     */
    private long testModeStartTime = 0;
    private boolean testModeExpired = true;
    /**
     * All three limits are 60 * 1000 = 60000 ms, measured from the most recent accepted event, not
     * from when the screen opened.
     */
    public static final long SL_BAND_TEST_MODE_LIMIT = 60 * 1000;
    public static final long SL_PENDANT_TEST_MODE_LIMIT = 60 * 1000;
    public static final long SL_SONIM_TEST_MODE_LIMIT = 60 * 1000;
    /**
     * Stays 0 when the device type matches none of the three known types, so the countdown then
     * shows 0 from the first tick.
     */
    private long testModeTimeLimit = 0;

	/**
	 * The right-hand text of the "connected" row, which the timer rewrites with the seconds left.
	 */
	private TextView textViewCompanionTestStepConnectedLineRight;

    /**
     * Holds only the most recently shown dialog; onDestroy cancels it.
     */
    private Dialog_YesNoOK myDialog;

    /**
     * Both extras are replaced by an empty string when absent, so the comparisons in onCreate
     * never see null.
     */
    private String extraRequestDeviceType;
    private String extraRequestSelectedDevice;

    /**
     * When both flags are false, the pendant rules apply to completion and the
     * COMPANION_RECONFIGURE request type is used; this also covers an unrecognised device type.
     */
    private boolean testModeIsForBand;
    private boolean testModeIsForSonim;

    /**
     * Each flag is set the first time its event arrives and is never reset while the activity
     * lives; the completion checks read them after every event.
     */
    private boolean emergencyReceived;
    private boolean emergencyCancelReceived;
    private boolean assistReceived;
    private boolean checkinReceived;
    private boolean checkoutReceived;

    /**
     * Loaded only for a Sonim device, with false as the default. They decide both which rows are
     * visible and which events are required for completion.
     */
    private boolean preference_sonim_sos_enabled;
    private boolean preference_sonim_assist_enabled;
    private boolean preference_sonim_checkin_enabled;

    /**
     * Registered in onResume and unregistered in onPause, so alert dialogs pop up over this screen
     * only while it is in the foreground.
     */
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String action = intent.getAction();
            if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action)) {
                GlobalData.GetEscalationAlertStatus();

                String msgString = intent.getStringExtra("escalation_alert_text");
                // A missing alert text becomes an empty string before it reaches the dialog.
                if (null == msgString) msgString = "";

                Utilities.generateAlertDialog(CompanionTestActivity.this, msgString);
                notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action)) {
                GlobalData.GetMessageAlertStatus();

                // Uses -1 when the extra is absent and forwards that id unchanged in the "read"
                // broadcast, before the dialog is shown and the text-message notification is
                // cancelled.
                long alertId = intent.getLongExtra("message_alert_id", -1);

                Intent readMsg = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                readMsg.putExtra("message_alert_id", alertId);
                LocalBroadcastManager.getInstance(CompanionTestActivity.this).sendBroadcast(readMsg);

                Utilities.generateMessageAlertDialog(CompanionTestActivity.this, intent.getStringExtra("message_alert_msg"));
                notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    private Timer checkTimer;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with Calligraphy so the custom fonts referenced by the layouts
        // and by the title are applied.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        UtilitiesScreen.setTheme(this);
		setContentView(R.layout.activity_companion_test);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_companion_test, R.attr.SL_RegularFont, this));

		textViewCompanionTestStepConnectedLineRight = (TextView)findViewById(R.id.textViewCompanionTestStepConnectedLineRight);

        extraRequestDeviceType = getIntent().getStringExtra("RequestDeviceType");
        if (null == extraRequestDeviceType) extraRequestDeviceType = "";
        extraRequestSelectedDevice = getIntent().getStringExtra("RequestSelectedDevice");
        if (null == extraRequestSelectedDevice) extraRequestSelectedDevice = "";

        // Device types are matched case-insensitively against string resources. For a band, only
        // the connect and SOS rows stay visible, which matches the band completion rule that needs
        // only an emergency event.
        if (extraRequestDeviceType.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDeviceFitkatBand))) {
            findViewById(R.id.linearLayoutCompanionTestStepSOSCancel).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutCompanionTestStepAssist).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutCompanionTestStepCheckin).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutCompanionTestStepCheckout).setVisibility(View.GONE);

            TextView textViewConnect = (TextView)findViewById(R.id.textViewCompanionTestStepConnected);
            textViewConnect.setText(this.getResources().getString(R.string.companion_test_connecting_band));
            TextView textViewSOS = (TextView) findViewById(R.id.textViewCompanionTestStepSOS);
            textViewSOS.setText(this.getResources().getString(R.string.companion_test_sos_band));

            testModeTimeLimit = SL_BAND_TEST_MODE_LIMIT;
            testModeIsForBand = true;
            testModeIsForSonim = false;
        }
        else if (extraRequestDeviceType.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDevicePendant))) {
            // For a pendant only the assist row is hidden, leaving connect, SOS, SOS cancel,
            // check-in and check-out, the four events the pendant completion rule requires.
            findViewById(R.id.linearLayoutCompanionTestStepAssist).setVisibility(View.GONE);

            TextView textViewConnect = (TextView)findViewById(R.id.textViewCompanionTestStepConnected);
            textViewConnect.setText(this.getResources().getString(R.string.companion_test_connecting_band));
            TextView textViewSOS = (TextView)findViewById(R.id.textViewCompanionTestStepSOS);
            textViewSOS.setText(this.getResources().getString(R.string.companion_test_sos_pendant));

            testModeTimeLimit = SL_PENDANT_TEST_MODE_LIMIT;
            testModeIsForBand = false;
            testModeIsForSonim = false;
        }
        else if (extraRequestDeviceType.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDeviceSonim))) {
            // For a Sonim phone, the SOS cancel and check-out rows are always hidden. Each of SOS,
            // assist and check-in is hidden unless enabled in preferences, and each enabled row
            // gets Sonim-specific text and the Sonim title.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            preference_sonim_sos_enabled = preferences.getBoolean(this.getResources().getString(R.string.preferences_sonim_sos_enabled), false);
            preference_sonim_assist_enabled = preferences.getBoolean(this.getResources().getString(R.string.preferences_sonim_assist_enabled), false);
            preference_sonim_checkin_enabled = preferences.getBoolean(this.getResources().getString(R.string.preferences_sonim_checkin_enabled), false);

            findViewById(R.id.linearLayoutCompanionTestStepSOSCancel).setVisibility(View.GONE);

            if (!preference_sonim_sos_enabled) {
                findViewById(R.id.linearLayoutCompanionTestStepSOS).setVisibility(View.GONE);
            }
            if (!preference_sonim_assist_enabled) {
                findViewById(R.id.linearLayoutCompanionTestStepAssist).setVisibility(View.GONE);
            }
            if (!preference_sonim_checkin_enabled) {
                findViewById(R.id.linearLayoutCompanionTestStepCheckin).setVisibility(View.GONE);
            }
            findViewById(R.id.linearLayoutCompanionTestStepCheckout).setVisibility(View.GONE);

            TextView textViewConnect = (TextView)findViewById(R.id.textViewCompanionTestStepConnected);
            textViewConnect.setText(this.getResources().getString(R.string.companion_test_connecting_sonim));
            if (preference_sonim_sos_enabled) {
                TextView textViewSOS = (TextView) findViewById(R.id.textViewCompanionTestStepSOS);
                textViewSOS.setText(this.getResources().getString(R.string.companion_test_sos_sonim));
            }
            if (preference_sonim_assist_enabled) {
                TextView textViewAssist = (TextView) findViewById(R.id.textViewCompanionTestStepAssist);
                textViewAssist.setText(this.getResources().getString(R.string.companion_test_assist_sonim));
            }
            if (preference_sonim_checkin_enabled) {
                TextView textViewCheckin = (TextView) findViewById(R.id.textViewCompanionTestStepCheckin);
                textViewCheckin.setText(this.getResources().getString(R.string.companion_test_checkin_sonim));
            }

            testModeTimeLimit = SL_SONIM_TEST_MODE_LIMIT;
            testModeIsForBand = false;
            testModeIsForSonim = true;
            getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_sonim_test, R.attr.SL_RegularFont, this));
        }

        // Hardware volume keys adjust the notification stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		getMenuInflater().inflate(R.menu.companion_test_activity, menu);
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		// Up and the cancel item both finish with RESULT_CANCELED; leaving test mode is handled
		// later in onDestroy.
		switch (item.getItemId())
        {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;

            case R.id.menu_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;

		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onStart()
    {
        super.onStart();

        // The service reference survives onStop because unbinding happens only in onDestroy, so a
        // restart after onStop does not bind a second time.
        if (safetylinkService == null)
        {
            safetylinkConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder iservice)
                {
                    SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder) iservice;
                    safetylinkService = binder.getService();
                    safetylinkServiceIsBound = true;

                    // Listeners are added before the SET_TEST_MODE request so the activity is
                    // already registered when test-mode reports arrive.
                    // restartCompanionEventTiming then starts the 60-second window, and the
                    // current companion status sets the initial connected row.
                    safetylinkService.addSafetyLinkIndicatorStatusListener(CompanionTestActivity.this);
                    safetylinkService.addSafetyTestModeActivityListener(CompanionTestActivity.this);
                    sendCompanionReconfigure(SafetyLinkService.ServiceRequestCause.SET_TEST_MODE);
                    restartCompanionEventTiming();

                    // get current indicator status
                    updateCompanionTestConnectedLine(safetylinkService.GetCurrentIndicatorStatus().statusOfCompanion());
                }

                public void onServiceDisconnected( ComponentName className )
                {
                    // Dropping the reference makes the next onStart create a new connection and
                    // bind again.
                    safetylinkServiceIsBound = false;
                    safetylinkService = null;
                }
            };

            bindService(new Intent(this, SafetyLinkService.class), safetylinkConnection, Context.BIND_AUTO_CREATE);
        }

        // Guarded against creating a second timer; the timer is stopped only in onDestroy, so it
        // keeps ticking while the activity is stopped.
        startCheckTimer();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Any pending state-change request other than NULL closes this screen at once, before the
        // alert receiver is registered.
        if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // register for alert messages
        IntentFilter filter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        filter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, filter);

        // read any pending alert messages
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Alerts that arrived while the screen was not listening are shown here. Stored messages
        // are read only when the service is bound; each unread one is marked read and then gets
        // its own dialog.
        if (GlobalData.GetEscalationAlertStatus()) {
            notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
        }
        if (safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus()) {
            notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            for (MessageRecord message : safetylinkService.GetMessagesReceived()) {
                if (message.getUnread()) {
                    safetylinkService.MarkMessageRead(message.getId());

                    Utilities.generateMessageAlertDialog(this, message.getText());
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // unregister alert receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
    }

    @Override
	public void onDestroy()
    {
		super.onDestroy();

        // The timer is stopped first so no more countdown ticks are posted to a destroyed
        // activity.
        stopCheckTimer();

		if (myDialog != null)
        {
			myDialog.Cancel();
            myDialog = null;
		}

        // ensure that we cancel test mode
        if (!testModeExpired) {
            testModeStartTime = 0;
            testModeExpired = true;
            sendCompanionReconfigure(SafetyLinkService.ServiceRequestCause.CLEAR_TEST_MODE);
        }

        // Unbinding the service, clearing out any references
        safetylinkServiceIsBound = false;
        // Listeners are removed before unbinding so the service no longer calls back into this
        // activity.
        if (safetylinkService != null)
        {
            safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
            safetylinkService.removeSafetyLinkTestModeActivityListener(this);
        }
        if (safetylinkConnection != null)
        {
            unbindService(safetylinkConnection);
            safetylinkConnection = null;
            safetylinkService = null;
        }
	}

    /**
     * Every accepted event resets the window. For example, an SOS press with 20 seconds left
     * restarts the countdown at the full 60 seconds.
     */
    private void restartCompanionEventTiming()
    {
        // restart the counter from the last event that happened around here
        testModeStartTime = SystemClock.elapsedRealtime();
        testModeExpired = false;
    }

    /**
     * The request goes to SafetyLinkService as a service-start intent built on the application
     * context. The Sonim flag selects the request type, and the cause is either SET_TEST_MODE or
     * CLEAR_TEST_MODE.
     */
    private void sendCompanionReconfigure(SafetyLinkService.ServiceRequestCause cause)
    {
        Intent intent = new Intent(GlobalData.GetApplicationContext(), SafetyLinkService.class);
        if (testModeIsForSonim) {
            intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.SONIM_RECONFIGURE);
        } else {
            intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.COMPANION_RECONFIGURE);
        }
        intent.putExtra("RequestCause", cause);
        Utils.startService(GlobalData.GetApplicationContext(), intent);
    }

    /**
     * For a Sonim phone the row is always shown green and connected, whatever the status. For a
     * band or pendant, only GOOD gives green and "connected"; any other state gives red and
     * "connecting".
     */
    private void updateCompanionTestConnectedLine(IndicatorImageManager.IndicatorState status)
    {
        if (testModeIsForSonim) {
            final String connectString = this.getResources().getString(R.string.companion_test_connected_sonim);
            ImageView imageViewConnect = (ImageView)findViewById(R.id.imageConnected);
            imageViewConnect.setImageResource(R.drawable.sphere_green);
            TextView textViewConnect = (TextView)findViewById(R.id.textViewCompanionTestStepConnected);
            textViewConnect.setText(connectString);
        }
        else {
            if (status == IndicatorImageManager.IndicatorState.GOOD) {
                final String connectString = this.getResources().getString(testModeIsForBand ? R.string.companion_test_connected_band : R.string.companion_test_connected_pendant);

                ImageView imageViewConnect = (ImageView) findViewById(R.id.imageConnected);
                imageViewConnect.setImageResource(R.drawable.sphere_green);
                TextView textViewConnect = (TextView) findViewById(R.id.textViewCompanionTestStepConnected);
                textViewConnect.setText(connectString);
            }
            else {
                final String connectString = this.getResources().getString(testModeIsForBand ? R.string.companion_test_connecting_band : R.string.companion_test_connecting_pendant);

                ImageView imageViewConnect = (ImageView)findViewById(R.id.imageConnected);
                imageViewConnect.setImageResource(R.drawable.sphere_red);
                TextView textViewConnect = (TextView)findViewById(R.id.textViewCompanionTestStepConnected);
                textViewConnect.setText(connectString);
            }
        }
    }

    /**
     * Both dialogs pass token 0, so OnDialogResult finishes the activity with result code 0, the
     * value of Activity.RESULT_CANCELED.
     */
    public void reportTestSuccessDialog()
	{
        final String title = "Success";
	    final String message = "All tests completed.\n\nPress OK to close.";
        myDialog = new Dialog_YesNoOK(this, this);
        myDialog.adviseUser(title, message, Dialog_YesNoOK.DialogType.OK, 0);
	}
	
	public void reportTimeoutDialog()
	{
		final String title = "Auto Cancel";
	    final String message = "Test Mode cancelled.\n\nPress OK to close.";
        myDialog = new Dialog_YesNoOK(this, this);
        myDialog.adviseUser(title, message, Dialog_YesNoOK.DialogType.OK, 0);
	}

    /**
     * The timer uses a daemon thread; its first tick is 1000 ms after the start, then it ticks
     * every 1000 ms.
     */
    private void startCheckTimer()
    {
        if (null == checkTimer) {
            // local timer
            checkTimer = new Timer(this.getClass().getSimpleName() + " Timer", true);
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }
            }, 1000, 1000);
        }
    }

    /**
     * Nulling the field lets startCheckTimer create a fresh timer later.
     */
    private void stopCheckTimer()
    {
        if (null != checkTimer) {
            checkTimer.cancel();
            checkTimer.purge();
            checkTimer = null;
        }
    }

    private void timerMethod()
    {
        //This method is called directly by the timer and runs in the same thread as the timer. DO NOT update UI here.
        this.runOnUiThread(timerExpired);
    }

    /**
     * Runs on the UI thread and only updates the display; ending test mode on timeout is left to
     * the service's "not running" report.
     */
    final Runnable timerExpired = new Runnable() {
        public void run() {
            long currentTime;

            if (testModeStartTime != 0) {
                if (!testModeExpired) {
                    currentTime = SystemClock.elapsedRealtime() - testModeStartTime;
                    // The long difference is cast to int before the division. For example, limit
                    // 60000 minus 12300 ms elapsed gives 47700, and 47700 / 1000 gives 47, shown
                    // as "47\nseconds". Negative results are clamped to 0.
                    int timeLeft = (int)(testModeTimeLimit - currentTime) / 1000;
                    if (timeLeft < 0) {
                        timeLeft = 0;
                    }
                    String timeLeftString = Integer.toString(timeLeft);
                    textViewCompanionTestStepConnectedLineRight.setText(timeLeftString + "\nseconds");
                }
            }
        }
    };

	@Override
	public void updateTestModeActivityStatus(final boolean isRunning, final CalAMP_Constants.ALONE_ACTION_TYPE action)
	{
		// UI update needs to run in UI thread
		this.runOnUiThread(new Runnable()
        {
			public void run()
			{
				// Any "running" report proves the device is reachable, so the connected row turns
				// green before the action is handled.
				if (isRunning)
				{
                    updateCompanionTestConnectedLine(IndicatorImageManager.IndicatorState.GOOD);

                    switch (action)
                    {
                        case EMERGENCY: {
                            ImageView imageViewSOS = (ImageView) findViewById(R.id.imageSOS);
                            imageViewSOS.setImageResource(R.drawable.sphere_green);

                            restartCompanionEventTiming();
                            emergencyReceived = true;
                        }
                        break;
						
                        // Both cancel variants count as the SOS-cancel step.
                        case EMERGENCY_CANCEL:
                        case EMERGENCY_CANCEL_ASSIST: {
                            ImageView imageViewSOSCancel = (ImageView)findViewById(R.id.imageSOSCancel);
                            imageViewSOSCancel.setImageResource(R.drawable.sphere_green);

                            restartCompanionEventTiming();
                            emergencyCancelReceived = true;
                        }
                        break;

                        case ASSIST: {
                            ImageView imageViewAssist = (ImageView)findViewById(R.id.imageAssist);
                            imageViewAssist.setImageResource(R.drawable.sphere_green);

                            restartCompanionEventTiming();
                            assistReceived = true;
                        }
                        break;

                        case MONITORING_ON: {
                            ImageView imageViewCheckin = (ImageView)findViewById(R.id.imageCheckin);
                            imageViewCheckin.setImageResource(R.drawable.sphere_green);

                            restartCompanionEventTiming();
                            checkinReceived = true;
                        }
                        break;

                        case MONITORING_OFF: {
                            ImageView imageViewCheckout = (ImageView)findViewById(R.id.imageCheckout);
                            imageViewCheckout.setImageResource(R.drawable.sphere_green);

                            restartCompanionEventTiming();
                            checkoutReceived = true;
                        }
                        break;

                        // Other actions change no step, but completion is still rechecked below.
                        default:
                            break;
                    }

                    // check for all test steps completed
                    if (testModeIsForSonim) {
                        boolean completed = true;
                        if (preference_sonim_sos_enabled && !emergencyReceived) {
                            completed = false;
                        }
                        if (preference_sonim_assist_enabled && !assistReceived) {
                            completed = false;
                        }
                        if (preference_sonim_checkin_enabled && !checkinReceived) {
                            completed = false;
                        }
                        if (completed) {
                            sendCompanionReconfigure(SafetyLinkService.ServiceRequestCause.CLEAR_TEST_MODE);
                            reportTestSuccessDialog();
                        }
                    }
                    else if (testModeIsForBand) {
                        if (emergencyReceived) {
                            sendCompanionReconfigure(SafetyLinkService.ServiceRequestCause.CLEAR_TEST_MODE);
                            reportTestSuccessDialog();
                        }
                    }
                    else {
                        if (emergencyReceived && emergencyCancelReceived && checkinReceived && checkoutReceived) {
                            sendCompanionReconfigure(SafetyLinkService.ServiceRequestCause.CLEAR_TEST_MODE);
                            reportTestSuccessDialog();
                        }
                    }
				}
				else
				{
					// test mode ended - handle it only the first time
					if (!testModeExpired)
					{
						testModeExpired = true;
						testModeStartTime = 0;
                        sendCompanionReconfigure(SafetyLinkService.ServiceRequestCause.CLEAR_TEST_MODE);
						reportTimeoutDialog();
					}
				}
			}
		});
	}

    // SafetyLinkIndicatorStatusListener implementation

    @Override
    public void updateIndicatorStatus(final IndicatorStatus _indicatorStatus)
    {
        // UI update needs to run in UI thread
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The indicator status arrives on a service thread, so the row update is posted to
                // the UI thread.
                updateCompanionTestConnectedLine(_indicatorStatus.statusOfCompanion());
            }
        });
    }

    // DialogResultListener implementation

    @Override
    public void OnDialogResult(int resultCode, final int token, Context context)
    {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                // A token of -1 leaves the activity open; any other token is returned as the
                // result code and the activity finishes.
                if (token != -1) {
                    // done the test - go back somewhere
                    setResult(token);
                    finish();
                }
            }
        });
    }
}
