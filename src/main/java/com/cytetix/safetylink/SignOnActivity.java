/*
 * Lets the user send a monitoring-on or monitoring-off request to the monitoring service, with a
 * stop time, an optional manual location and an optional comment. onStart binds to
 * SafetyLinkService and registers this activity as a communications and indicator listener, so the
 * service's monitor state and indicator status are mirrored on screen. The sign-on button builds a
 * list of ParameterPair values and hands it to an ActivitySendMessage; that sender reports back
 * through OnSendResult, which finishes the activity with a result code or retries. A one-second
 * timer asks the pending sender to check for timeout. messageLock guards the shared sendMessage
 * reference across the UI thread, the timer thread and the service callbacks. Two nested picker
 * fragments edit workingSignOffTime through updatedTime.
 */
package com.cytetix.safetylink;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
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
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.ALONE_MESSAGE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.DATA_TYPES;
import com.cytetix.calamp.CalAMP_Constants.MONITOR_CENTER_STATE;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.MessageRecord;
import com.cytetix.calamp.MonitorCenterConfigurationInformation;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.common.ActivitySendMessage;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.IndicatorExpireManager;
import com.cytetix.common.IndicatorImageManager;
import com.cytetix.common.SendMessageListener;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.common.Utils;
import com.cytetix.common.permissions.PermissionsCheckActivity;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.control.SAutoBgButton;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IndicatorStatus;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkIndicatorStatusListener;
import com.cytetix.service.SafetyLinkService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The listener interfaces let the service, the sender and the dialogs call back into this
 * activity, and each callback that touches views first moves to the UI thread with runOnUiThread.
 */
public class SignOnActivity extends PermissionsCheckActivity implements SafetyLinkIndicatorStatusListener, SafetyLinkCommunicationsListener, SendMessageListener, DialogResultListener, View.OnLongClickListener
{
    private static final String TAG = "SignOnActivity";
    /**
     * While false, the debug Log calls it guards never run; the Log.d in the MONITOR_STATE cast
     * failure is not guarded and always runs.
     */
    private static final boolean EnableLog = false;

    /**
     * Codes start at 1, so they don't collide with Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
     * OnSendResult sets SIGNED_ON or SIGNED_OFF, matching the action that completed, and sets
     * NOT_SIGNED_ON on answers 1 or 5.
     */
    public static final int RESULT_SIGNED_ON = 1;
    public static final int RESULT_NOT_SIGNED_ON = 2;
    public static final int RESULT_NO_SERVER = 3;
    public static final int RESULT_SIGNED_OFF = 4;

    /**
     * These ids are passed to Dialog_YesNoOK and come back as the id argument of OnDialogResult,
     * where they select the follow-up action.
     */
    private static final int PROMPT_AREYOUSURE_PHONE_MONITOR = 1;
    private static final int PROMPT_NO_CALL_SERVICE = 99;
    private static final String TEXT_SPACER = " "; // NOTE: DO NOT MAKE THIS STRING EMPTY

    /**
     * Read from the "requestcode" extra, with -1 when the extra is absent. Values 3, 12 and 8
     * choose the screen text in updateFor10Codes, and 12 alone sends MONITORING_OFF instead of
     * MONITORING_ON.
     */
    private int RequestingCode;
    private boolean allowEditSignOffime;
    private float defaultShiftDuration;

    /**
     * Only ever updated in place with CopyFrom and never reassigned, so synchronized(monitorState)
     * always locks the same object.
     */
    private MonitorCenterState monitorState = new MonitorCenterState(MONITOR_CENTER_STATE.INVALID);
    /**
     * Set to true when MONITORING_ON is sent for any code other than 8. It is only read to pick
     * the wording of the sent-successfully toast.
     */
    private boolean sendingSignOn;

    private TextView textViewCallSign;
    private TextView textViewSafetyLinkState;
    private TextView textViewSignOffDateField;
    private TextView textViewSignOffTimeField;
    private TextView textViewManualLocation;
    private TextView textViewManualLocationMore;
    private EditText editTextComments;
    private ImageView indicatorImageSLP;
    private ImageView indicatorImageGPS;
    private ImageView indicatorImageMON;
    private ImageView indicatorImageSVR;
    /**
     * Holds a copy of the last status pushed by the service. onClick_SignOnButton reads its GPS
     * state to decide whether a manual location is mandatory.
     */
    private IndicatorStatus indicatorStatus = new IndicatorStatus();

    /**
     * Both hold epoch milliseconds. The base value is the start time worked out in onCreate; the
     * working value is what the pickers change and what gets sent.
     */
    private long baseSignOffTime;
    private long workingSignOffTime;

    /**
     * Created in onStart and cancelled and nulled in onStop and onDestroy, so at most one timer
     * exists at a time.
     */
    private Timer checkTimer;
    /**
     * True between onStart and onStop; timerMethod checks it so the timer posts no UI work while
     * the activity is hidden.
     */
    private boolean activityVisible;

    /**
     * Debounce flag for the action buttons. It is set when a button starts work and cleared on
     * validation failure, in OnDialogResult and in onActivityResult.
     */
    private boolean buttonIsActive;

    private boolean wants10Codes;

    private IndicatorExpireManager indicatorExpireManager;

    /**
     * Guards every read and write of sendMessage, which the UI thread, the timer and the service
     * callbacks all use.
     */
    private Object messageLock = new Object();

    private SafetyLinkService safetylinkService;
    /**
     * Set only once onServiceConnected has run. Code that calls safetylinkService checks this flag
     * first.
     */
    private boolean safetylinkServiceIsBound;
    private ServiceConnection safetylinkConnection;
    private IndicatorImageManager indicatorManagerSLP;
    private IndicatorImageManager indicatorManagerGPS;
    private IndicatorImageManager indicatorManagerMON;
    private IndicatorImageManager indicatorManagerSVR;

    private DialogResultListener dialogResultListener;

    /**
     * The in-flight send, or null when none is pending. It is cancelled and cleared when the send
     * finishes, the service disconnects or the activity is destroyed.
     */
    private ActivitySendMessage sendMessage;

    /**
     * Captured before PreferencesActivity opens; onActivityResult compares it with the current
     * theme to decide whether to re-apply the theme.
     */
    private boolean wasPreferenceThemeDark;

    /**
     * Prevents a second ManualLocationActivity from starting before the first returns with request
     * code 11.
     */
    private boolean manualLocationRunning;

    /**
     * Recomputed in onStart from whether a monitor center phone number is configured. It enables
     * both the phone button and the phone menu item.
     */
    private boolean phoneContactAllowed = false;
    private final String[] PHONE_CALL_PERMISSIONS = {Manifest.permission.CALL_PHONE};

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView, because views take their styled
        // attributes when they are inflated.
        UtilitiesScreen.setTheme(this);
        setContentView(R.layout.activity_sign_on);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_sign_on, R.attr.SL_RegularFont, this));

        buttonIsActive = false;

        // Computed again in onResume, because the preferences screen may change the text style
        // while this activity is in the background.
        wants10Codes = are10CodesAllowed();

        indicatorImageSLP = (ImageView) findViewById(R.id.imageSLC);
        indicatorManagerSLP = new IndicatorImageManager(this, indicatorImageSLP);

        indicatorImageGPS = (ImageView) findViewById(R.id.imageGPS);
        indicatorManagerGPS = new IndicatorImageManager(this, indicatorImageGPS);

        indicatorImageMON = (ImageView) findViewById(R.id.imageMON);
        indicatorManagerMON = new IndicatorImageManager(this, indicatorImageMON);

        indicatorImageSVR = (ImageView) findViewById(R.id.imageSVR);
        indicatorManagerSVR = new IndicatorImageManager(this, indicatorImageSVR);

        indicatorExpireManager = new IndicatorExpireManager(this);

        textViewCallSign =(TextView)findViewById(R.id.textViewCallSign);
        textViewSafetyLinkState = (TextView)findViewById(R.id.textViewSafetyLinkState);
        textViewSignOffDateField = (TextView)findViewById(R.id.textViewSignOffDateField);
        textViewSignOffTimeField = (TextView)findViewById(R.id.textViewSignOffTimeField);

        textViewManualLocation = findViewById(R.id.textViewManualLocation);
        // Add support for long click on Manual Location
        textViewManualLocation.setOnLongClickListener(this);

        textViewManualLocationMore = findViewById(R.id.textViewManualLocationMore);

        editTextComments = (EditText)findViewById(R.id.watchedEditTextComments);
        // setFilters replaces any input filters set in the layout, so emoji filtering is the only
        // filter on the comment field.
        editTextComments.setFilters(new InputFilter[] { new EmojiInputFilter() });

        Intent intent;

        // general activity setup
        intent = getIntent();
        // With the default of -1, none of the branches in updateFor10Codes match, so the layout's
        // own text is kept.
        RequestingCode = intent.getIntExtra("requestcode", -1);

        // get and set date/time sign off
        UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
        // A value of 0 means no sign-off time has been saved yet.
        long signOffTime = userDefaultOptions.getLong(UserDefaultOptions.Options.SignOffTime, 0);

        RCCOptions rccOptions = new RCCOptions(this);
        boolean allowEdit = rccOptions.getBoolean(RCCOptions.Options.AllowEditSignOffTime,true);
        float defaultShiftDuration = rccOptions.getFloat(RCCOptions.Options.DefaultShiftDuration, 8);
        // Converts hours to milliseconds, rounding to the nearest millisecond. For example, 8
        // gives 28,800,000 and 7.5 gives 27,000,000.
        long ds = (long) (defaultShiftDuration * (double)DateUtils.HOUR_IN_MILLIS + 0.5);
        long now = System.currentTimeMillis();
        // Truncates now to the whole minute; for example, 10:23:45.678 becomes 10:23:00.000.
        long start = (now / DateUtils.MINUTE_IN_MILLIS) * DateUtils.MINUTE_IN_MILLIS;

        // When editing is allowed, a saved time is reused but pushed forward by whole days until
        // it is no longer in the past. For example, saved 08:00 two days ago with now at 09:00
        // becomes 08:00 yesterday, then 08:00 today (still before now), then 08:00 tomorrow.
        if (allowEdit) {
            if (signOffTime == 0) {
                signOffTime = start + ds;
            }
            while (signOffTime < now) {
                signOffTime += TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
            }
        } else {
            // When editing is not allowed, any saved time is ignored and the stop time is always
            // the current minute plus the default shift.
            signOffTime = start + ds;
        }

        baseSignOffTime = signOffTime;
        workingSignOffTime = signOffTime;

        textViewSignOffDateField.setText(Utilities.formatDate(baseSignOffTime,  this) + TEXT_SPACER);
        textViewSignOffTimeField.setText(Utilities.formatTime(baseSignOffTime, false, this) + TEXT_SPACER);

        // Disabling the fields keeps their onClick handlers from opening the pickers, so the
        // computed time is the one sent.
        if (!allowEdit) {
            textViewSignOffDateField.setClickable(false);
            textViewSignOffDateField.setEnabled(false);
            textViewSignOffTimeField.setClickable(false);
            textViewSignOffTimeField.setEnabled(false);
        }

        // Makes this activity the listener that Dialog_YesNoOK reports back to, through
        // OnDialogResult.
        setDialogResultListener();

        // The hardware volume keys control the notification volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
    }

    private boolean are10CodesAllowed()
    {
        // 10-codes need both a display text style other than PlainTextValue and the RCC
        // Allow10CodeOption, which defaults to false.
        SharedPreferences  sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String value = sharedPref.getString(getResources().getString(R.string.preferences_display_text_style),"");
        boolean notPlainText = !value.equals(getResources().getString(R.string.PlainTextValue));
        RCCOptions rccOptions = new RCCOptions(this);
        boolean allow = rccOptions.getBoolean(RCCOptions.Options.Allow10CodeOption,false); // Disable by default
        return notPlainText && allow;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sign_on_activity, menu);
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        // The phone item follows the phoneContactAllowed value most recently computed in onStart.
        menu.findItem(R.id.menu_phone_monitor).setEnabled(phoneContactAllowed);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        switch(item.getItemId())
        {
            case R.id.menu_phone_monitor:
                // Menu items reuse the button handlers and pass a null view.
                onClick_PhoneCallButton(null);
                return true;
            case R.id.menu_messages:
                onClick_MessageTextButton(null);
                return true;
            case R.id.menu_preferences:
                onClick_PreferencesButton(null);
                return true;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                //Navigate Up
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        activityVisible = true;

        CredentialOptions credentialOptions = new CredentialOptions(this);
        // The call sign and the saved manual location are reloaded on every start, so changes made
        // elsewhere show up.
        textViewCallSign.setText(credentialOptions.getString(CredentialOptions.Options.Callsign, ""));
        
        UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
        textViewManualLocation.setText(userDefaultOptions.getString(UserDefaultOptions.Options.ManualLocation,""));

        RCCOptions options = new RCCOptions(this);
        phoneContactAllowed = !options.getString(RCCOptions.Options.MonitorCenterPhoneNumber,"").isEmpty();

        ImageButton phoneCallButton = (ImageButton) findViewById(R.id.imageButtonPhone);
        phoneCallButton.setEnabled(phoneContactAllowed);

        // manage service bindings, connections and listeners
        if (safetylinkService == null)
        {
            safetylinkConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service)
                {
                    // The binder is cast to SafetyLinkBinder, which only works because the service
                    // is bound in-process through SafetyLinkService.
                    SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder) service;
                    safetylinkService = binder.getService();
                    safetylinkServiceIsBound = true;

                    // The listeners are registered before the current state is read, so a change
                    // that arrives after the read still reaches this activity through its
                    // callbacks.
                    safetylinkService.addSafetyLinkCommunicationsListener(SignOnActivity.this);
                    safetylinkService.addSafetyLinkIndicatorStatusListener(SignOnActivity.this);
                    MonitorCenterState currentState = safetylinkService.GetCurrentMonitorState();
                    MONITOR_CENTER_STATE previousMonitorCenterState;
                    // The old state is captured under the lock before CopyFrom overwrites it, so
                    // updateScreenComponents receives the previous value.
                    synchronized (monitorState){
                        previousMonitorCenterState = monitorState.monitorState;
                        monitorState.CopyFrom(currentState);
                    }
                    updateScreenComponents(previousMonitorCenterState);

                    // The status is copied into the field first, because onClick_SignOnButton
                    // reads that field, and then the indicators are redrawn.
                    indicatorStatus.set(safetylinkService.GetCurrentIndicatorStatus());
                    updateIndicatorStatus(indicatorStatus);
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    // The pending sender was built around the now-lost service reference, so it is
                    // cancelled and dropped under the lock.
                    safetylinkServiceIsBound = false;
                    safetylinkService = null;
                    synchronized (messageLock) {
                        if(sendMessage != null)
                        {
                            sendMessage.Cancel();
                            sendMessage = null;
                        }
                    }
                }
            };

            bindService(new Intent(this, SafetyLinkService.class), safetylinkConnection, 1); // Context.BIND_AUTO_CREATE = 0x0001
        }

        // Starts the one-second timeout polling; the timer runs only while the activity is
        // started.
        startCheckTimer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A state change has already been requested elsewhere, so this screen is no longer needed.
        if (GlobalData.GetStateChangeRequested() != ALONE_ACTION_TYPE.NULL)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Recomputed here so that returning from the preferences screen updates the titles and
        // labels.
        wants10Codes = are10CodesAllowed();

        updateFor10Codes();

        indicatorExpireManager.setExpireDays();

        // refresh indicators and status signals from the service
        Intent intent = new Intent(this,SafetyLinkService.class);
        // Sends a start-service intent asking the service to report all of its status again.
        intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.GET_ALL_STATUS);
        Utils.startService(this,intent);

        // These action strings must match the string comparisons in localAlertBroadcastReceiver
        // exactly.
        IntentFilter filter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        filter.addAction("com.cytetix.service.SafetyLinkService.message_alert");

        // Register for escalation alert and incoming message alert
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, filter);

        // See if the user missed any relevant alerts and display those that are still relevant, clear those that aren't.
        NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // display any missed alerts
        if(GlobalData.GetEscalationAlertStatus())
        {
            // The schedule boundary notification is dismissed before its message is shown as a
            // dialog, so the alert is not shown twice.
            nm.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);

            Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
        }

        // check if a message was received while not active
        if (safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus())
        {
            nm.cancel(R.integer.notificationSafetyLinkTextMessageID);

            // Each unread message is marked read and then shown in its own dialog, so it will not
            // be shown again on the next resume.
            List<MessageRecord> messages = safetylinkService.GetMessagesReceived();
            for (MessageRecord msg : messages) {
                if (msg.getUnread()) {
                    safetylinkService.MarkMessageRead(msg.getId());
                    Utilities.generateMessageAlertDialog(this, msg.getText());
                }
            }
        }
    }

    /**
     * Sets the title, the button label and the sign-off label text for RequestingCode. Code 12
     * also hides the sign-off time row, and codes 3 and 12 hide the notice field. Every call
     * finishes by refreshing the monitor status text.
     */
    public void updateFor10Codes()
    {
        if(RequestingCode == 3)
        {
            getActionBar().setTitle(UtilitiesScreen.getTextWithFont(ScreenConstants.Codes.SIGN_IN_TITLE.toString(wants10Codes), R.attr.SL_RegularFont , this));

            ((SAutoBgButton) findViewById(R.id.buttonSignOn)).setText(ScreenConstants.Codes.GO_SIGN_IN.toString(wants10Codes));

            ((TextView) findViewById(R.id.textViewSignOffLabel)).setText(ScreenConstants.Codes.SIGN_OFF_FIELD_ON.toString(wants10Codes));

            ((TextView) findViewById(R.id.textViewSignOffNoticeField)).setVisibility(View.GONE);
        }
        else if(RequestingCode == 12)
        {
            getActionBar().setTitle(UtilitiesScreen.getTextWithFont(ScreenConstants.Codes.SIGN_OFF_TITLE.toString(wants10Codes),R.attr.SL_RegularFont, this));

            ((SAutoBgButton)findViewById(R.id.buttonSignOn)).setText(ScreenConstants.Codes.GO_SIGN_OFF.toString(wants10Codes));

            ((View) findViewById(R.id.linearLayoutSignOffTime)).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.textViewSignOffNoticeField)).setVisibility(View.GONE);
        }
        else if(RequestingCode == 8)
        {
            getActionBar().setTitle(UtilitiesScreen.getTextWithFont(ScreenConstants.Codes.CHANGE_SIGN_OFF_TITLE.toString(wants10Codes), R.attr.SL_RegularFont, this));

            ((SAutoBgButton)findViewById(R.id.buttonSignOn)).setText(ScreenConstants.Codes.GO_UPDATE_OFF.toString(wants10Codes));

            ((TextView)findViewById(R.id.textViewSignOffLabel)).setText(ScreenConstants.Codes.SIGN_OFF_FIELD_CHANGE.toString(wants10Codes));
        }

        updateMonitorStatus();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregister since the activity is no longer in focus
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);

        Utilities.hideKeyboard(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        activityVisible = false;

        // Cancels any pending indicator work while the activity is not visible.
        indicatorManagerSLP.cancel();
        indicatorManagerGPS.cancel();
        indicatorManagerMON.cancel();
        indicatorManagerSVR.cancel();

        stopCheckTimer();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Detaches the long-click listener that onCreate attached.
        textViewManualLocation.setOnLongClickListener(null);

        stopCheckTimer();

        // Cancels any in-flight send under the lock, so no later callback acts on a destroyed
        // activity.
        synchronized (messageLock)
        {
            if( sendMessage != null)
            {
                sendMessage.Cancel();
                sendMessage = null;
            }
        }

        // clean up and destroy service bindings, connections and listeners.
        safetylinkServiceIsBound = false;
        if (safetylinkService != null)
        {
            safetylinkService.removeSafetyLinkCommunicationsListener(this);
            safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
        }

        // Unbinds only if a connection was created in onStart. Nulling both references lets a new
        // instance bind again.
        if (safetylinkConnection != null)
        {
            unbindService(safetylinkConnection);
            safetylinkConnection = null;
            safetylinkService = null;
        }
    }

    private void updateMonitorStatus()
    {
        // The status wording depends on wants10Codes, so this runs again after that flag changes.
        textViewSafetyLinkState.setText(monitorState.getMonitorStatus(wants10Codes));
    }

    /**
     * previousMonitorState is only used in the debug log; the screen update always redraws the
     * status text.
     */
    private void updateScreenComponents(MONITOR_CENTER_STATE previousMonitorState)
    {
        if (EnableLog)
            Log.d(TAG,"updateScreenComponents() called with previousMonitoState = "+previousMonitorState+" current = "+monitorState.monitorState);

        updateMonitorStatus();
    }

    public void onClick_SignOffDateField(View view)
    {
        // The picker is seeded through the "timeToUse" argument key, which DatePickerFragment
        // reads in onCreateDialog.
        DialogFragment signOffDateDialog = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong("timeToUse", workingSignOffTime);
        signOffDateDialog.setArguments(args);
        signOffDateDialog.show(getFragmentManager(), "datePicker");
    }

    public void onClick_SignOffTimeField(View view)
    {
        DialogFragment signOffTimeDialog = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putLong("timeToUse", workingSignOffTime);
        signOffTimeDialog.setArguments(args);
        signOffTimeDialog.show(getFragmentManager(), "timePicker");
    }

    /**
     * Both branches show a warning when the new time is outside now to now plus 24 hours, but the
     * value is stored anyway. The hard check happens in onClick_SignOnButton. For example, with
     * now at 09:00, choosing 08:00 today warns but is kept.
     */
    public void updatedTime(long newTime, boolean isDate)
    {
        if (isDate) {

            if ( newTime < System.currentTimeMillis() || newTime > System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))
                Utilities.ScreenCenteredToast(getApplicationContext(), "Ensure Sign Off time is within 24 hours from now." ,
                        Toast.LENGTH_SHORT).show();
            workingSignOffTime = newTime;
        } else {

            if ( newTime < System.currentTimeMillis() || newTime > System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))
                Utilities.ScreenCenteredToast(getApplicationContext(), "Ensure Sign Off time is within 24 hours from now." ,
                        Toast.LENGTH_SHORT).show();
            workingSignOffTime = newTime;
        }
        textViewSignOffDateField.setText(Utilities.formatDate(workingSignOffTime, this) + TEXT_SPACER);
        textViewSignOffTimeField.setText(Utilities.formatTime(workingSignOffTime, false, this) + TEXT_SPACER);

    }

    public void onClick_ManualLocation(View view)
    {
        // Ignores taps while a manual location screen is already open.
        if(!manualLocationRunning) {

            onClick_ManualLocation_Block();
            Intent intent = new Intent(this, ManualLocationActivity.class );
            // Request code 11 is matched in onActivityResult, which unblocks the field and reloads
            // the saved location.
            startActivityForResult(intent,11);
        }
    }

    private void onClick_ManualLocation_Block()
    {
        manualLocationRunning = true;

        // The "more" hint stays hidden until ManualLocationActivity returns.
        textViewManualLocationMore.setVisibility(View.INVISIBLE);
    }

    private void onClick_ManualLocation_UnBlock()
    {
        manualLocationRunning = false;

        textViewManualLocationMore.setVisibility(View.VISIBLE);
    }

    public void onClick_SignOnButton(View view)
    {
        // If this operation is already being done, skip additional user consequences of the user hitting the button a second time.
        if(buttonIsActive && view != null)
            return;
        buttonIsActive = true;

        // The condition is not associated with the button click and so should not check the time if time entry is disabled (for 'view' == null).
        if ((view != null) && (RequestingCode != 12)) {


            if (workingSignOffTime < System.currentTimeMillis() ||
                workingSignOffTime > System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)) {
                Utilities.ScreenCenteredToast(getApplicationContext(), "Sign Off time MUST be within 24 hours from now." ,
                        Toast.LENGTH_SHORT).show();
                buttonIsActive = false;
                return;
            }
        }

        // Clear fractional minutes (seconds or less) for simplicity.
        workingSignOffTime = TimeUnit.MINUTES.convert(workingSignOffTime, TimeUnit.MILLISECONDS);
        workingSignOffTime = TimeUnit.MILLISECONDS.convert(workingSignOffTime, TimeUnit.MINUTES);

        // When the service is not bound, nothing is saved or sent.
        if(safetylinkServiceIsBound)
        {
            long tempSignOffTime = workingSignOffTime;

            String tempMessage = editTextComments.getText().toString().trim();

            String manualLocation = textViewManualLocation.getText().toString().trim();

            // Clicks require a manual location when the GPS indicator is not GOOD. The retry path
            // with a null view skips this check.
            if ( (view != null) && (indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD) && ((manualLocation == null) ||  manualLocation.isEmpty()))
            {
                Utilities.ScreenCenteredToast(this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT).show();
                buttonIsActive = false;
                return;
            }

            // The time and location are saved before sending, sign-off included, so onCreate
            // offers them as defaults next time.
            UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this,false);
            userDefaultOptions.putLong(UserDefaultOptions.Options.SignOffTime,tempSignOffTime);
            userDefaultOptions.putString(UserDefaultOptions.Options.ManualLocation,manualLocation);
            userDefaultOptions.commit();

            // The seconds value is cast to int below, which holds it only up to 2,147,483,647;
            // larger values wrap.
            long stopTimeInSeconds =  TimeUnit.MILLISECONDS.toSeconds(tempSignOffTime);
            List<ParameterPair> tempDataList = new ArrayList<>();

            if (RequestingCode != 12)
            {
            tempDataList.add(new ParameterPair(DATA_TYPES.STOP_MONITORING_TIME, (int)stopTimeInSeconds));
                Date date = new Date();
                TimeZone tz = TimeZone.getDefault();
                // getOffset includes daylight saving for the current instant, not for the sign-off
                // time. For example, a zone at UTC-5 gives -18000.
                int val = tz.getOffset(date.getTime()) / 1000;
            tempDataList.add(new ParameterPair(DATA_TYPES.TZ_OFFSET_SECONDS,val));
            }

            // Optional pairs are added only when non-empty, so the list may be empty for a plain
            // sign-off.
            if (!manualLocation.isEmpty()) {
                tempDataList.add(new ParameterPair(DATA_TYPES.MANUAL_LOCATION, manualLocation));
            }
            if (!tempMessage.isEmpty()) {
                tempDataList.add(new ParameterPair(DATA_TYPES.MONITOR_NOTE, tempMessage));
            }

            // A new sender replaces any previous reference while holding the lock, because the
            // timer and the callbacks read sendMessage concurrently.
            synchronized (messageLock) {
                sendMessage = new ActivitySendMessage(this, safetylinkService);

                // Send the message.
                if (RequestingCode != 12)
                {
                    sendMessage.Send(ALONE_ACTION_TYPE.MONITORING_ON, tempDataList);

                    // Code 8 sends the same MONITORING_ON action; only sendingSignOn differs, and
                    // it changes the confirmation wording to "Update Off Time".
                    if(RequestingCode == 8)
                    {
                        sendingSignOn = false;
                    }
                    else
                    {
                        sendingSignOn = true;
                    }
                }
                else
                {
                    // Sign-off sends MONITORING_OFF with only the location and note pairs, if any.
                    sendMessage.Send(ALONE_ACTION_TYPE.MONITORING_OFF, tempDataList);
                }
            }
        }
        else
        {
            buttonIsActive = false;
        }
    }

    public void onClick_PhoneCallButton(View view)
    {
        // The flag is cleared later by OnDialogResult or onActivityResult.
        buttonIsActive = true;
        RCCOptions options =  new RCCOptions(this);
        String  phoneNumber = options.getString(RCCOptions.Options.MonitorCenterPhoneNumber,"");
        if(!phoneNumber.isEmpty()) {
            // Phone availability decides between a yes/no confirmation and an OK-only notice.
            if(Utilities.isPhoneAvailable(this))
                new Dialog_YesNoOK(dialogResultListener, this).adviseUser("Contact Monitor Center", "Are you sure you want to call the Monitor Center?", Dialog_YesNoOK.DialogType.YES_NO, PROMPT_AREYOUSURE_PHONE_MONITOR);
            else
                new Dialog_YesNoOK(dialogResultListener, this).adviseUser("No Phone Service", "Unable to complete the call as there is currently NO phone service available.", Dialog_YesNoOK.DialogType.OK, PROMPT_NO_CALL_SERVICE);
        }
    }

    public void onClick_MessageTextButton(View view)
    {
        buttonIsActive = true;
        Intent intent = new Intent(this,MessagesActivity.class);
        // Request code 9 has no branch of its own; the shared code in onActivityResult handles it.
        startActivityForResult(intent, 9);
    }

    public void onClick_PreferencesButton(View view)
    {
        buttonIsActive = true;

        wasPreferenceThemeDark = UtilitiesScreen.isThemeDark(this);

        Intent intent = new Intent(this,PreferencesActivity.class);
        startActivityForResult(intent, 14);
    }

    /**
     * Runs for every request code. It clears the debounce flag and always reloads the manual
     * location from UserDefaultOptions.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // reset it since we may have shown a toast.
        buttonIsActive = false;

        if (requestCode == 14) {

            // The theme is re-applied only when its darkness actually changed while the
            // preferences screen was open.
            if (wasPreferenceThemeDark != UtilitiesScreen.isThemeDark(this))
                UtilitiesScreen.setTheme(this);

        } else if (requestCode == 11) {

            onClick_ManualLocation_UnBlock();

        }

        UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
        textViewManualLocation.setText(userDefaultOptions.getString(UserDefaultOptions.Options.ManualLocation,""));
    }

    private void setDialogResultListener()
    {
        dialogResultListener = this;
    }


    @Override
    public void OnDialogResult(int result, int id, Context context)
    {
        if (EnableLog)
            Log.i(TAG, "New Dialog = " + id);

        // Only a result of 0 on the call confirmation starts the permission request. Every other
        // result clears the debounce flag, which stays set while permissions are pending.
        if (result == 0) {
            if (id == PROMPT_AREYOUSURE_PHONE_MONITOR)
                // confirmed call to the monitor center
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(PHONE_CALL_PERMISSIONS);
                    }
                });
            else
                buttonIsActive = false;
        } else {
            buttonIsActive = false;
        }
    }

    @Override
    protected void onPermissionsGranted(String... permissions) {
        super.onPermissionsGranted(permissions);
        // Compare permissions requested for call with those granted. Should they be equal, call the phone number
        if (Arrays.deepEquals(PHONE_CALL_PERMISSIONS, permissions)) {
            // The number is read again here, so the call uses the value current at the time
            // permission is granted.
            Utilities.startCall(this, new RCCOptions(this).getString(RCCOptions.Options.MonitorCenterPhoneNumber,""));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Clears both the displayed text and the saved value, committing only when a value was
        // actually stored. Returning true consumes the long press.
        textViewManualLocation.setText("");
        // Clear any existing Manual Location
        UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this, false);
        if (! userDefaultOptions.getString(UserDefaultOptions.Options.ManualLocation,"").isEmpty()){
            userDefaultOptions.putString(UserDefaultOptions.Options.ManualLocation, "");
            userDefaultOptions.commit();
        }
        return true;
    }

    @Override
    public void onCommunicationsTransmitResult(boolean success, int id, String message)
    {
        if (EnableLog)
            Log.i(TAG, "Transmit result: success = " + success + ", id = " + id + ", message = " + message);

        // Passes the transmit result to the in-flight sender, if there is one, under the lock.
        synchronized (messageLock) {
            if (sendMessage != null )
                sendMessage.TransmitResult(success, id, message);
        }
    }

    @Override
    public void onCommunicationsStatusChange(final CommunicationsState.Status status, final String message)
    {
    }

    @Override
    public void onCommunicationsConnectionStatusChange(ConnectionStatus connectionStatus) {

    }

    @Override
    public void onCommunicationsStateChange(CommunicationsState communicationsState) {

    }

    @Override
    public void onCommunicationsSignalService(ALONE_MESSAGE_TYPE type, Object message)
    {
        switch(type)
        {
            // Configuration info with a failed cast or a zero expire date is ignored. Otherwise
            // the expiry indicator is updated on the UI thread.
            case CONFIGURATION_INFO:
                final MonitorCenterConfigurationInformation monitorCenterConfigurationInformation;
                try{
                    monitorCenterConfigurationInformation = (MonitorCenterConfigurationInformation)message;
                }catch(ClassCastException e){
                    break;
                }

                if(monitorCenterConfigurationInformation.getExpireDate() == 0)
                    break;

                runOnUiThread(new Runnable() {
                    public void run() {
                        indicatorExpireManager.setExpireDays(monitorCenterConfigurationInformation.getExpireDate());
                    }
                });
                break;
            case MONITOR_STATE:

                final MonitorCenterState stateRaw;
                try{
                    stateRaw = (MonitorCenterState)message;
                }catch(ClassCastException e){
                    Log.d(TAG, "BAD MonitorCenterState object");
                    break;
                }
                // When monitorAccepts is set, the method returns at once: no confirmation is
                // passed on and the screen is not updated.
                if (stateRaw.monitorAccepts) {
                    return;
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (EnableLog)
                            Log.i(TAG, "onCommunicationsSignalService(): MonitorCenterState = " + stateRaw);

                        // Confirmations go to the sender for every action except MONITOR_CHANGE
                        // and REQUEST_STATE.
                        if ((stateRaw.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE) && (stateRaw.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.REQUEST_STATE)) {
                            synchronized (messageLock) {
                                if( sendMessage != null)
                                    sendMessage.ReceiveConfirm(stateRaw);
                            }
                        }

                        if (!safetylinkServiceIsBound)
                            return;

                        // Has the state changed?
                        MonitorCenterState newMonitorState = safetylinkService.GetCurrentMonitorState();

                        // only need to process it if it is different...
                        if (!newMonitorState.equals(monitorState))
                        {
                            // get current monitor data before we update the state
                            MONITOR_CENTER_STATE previousMonitorCenterState;
                            synchronized (monitorState){
                                previousMonitorCenterState = monitorState.monitorState;
                                monitorState.CopyFrom(newMonitorState);
                            }

                            updateScreenComponents(previousMonitorCenterState);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


    @Override
    public void updateIndicatorStatus(final IndicatorStatus _indicatorStatus) {

        runOnUiThread(new Runnable() {
            public void run() {

                if (EnableLog)
                    Log.i(TAG, "Updating indicator status: " + _indicatorStatus);

                indicatorStatus.set(_indicatorStatus);

                // INVISIBLE rather than GONE keeps the companion indicator's space, so the other
                // indicators do not shift.
                if(_indicatorStatus.ShowCompanion())
                    ((RelativeLayout)findViewById(R.id.slcStatusIndicator)).setVisibility(View.VISIBLE);
                else
                    ((RelativeLayout)findViewById(R.id.slcStatusIndicator)).setVisibility(View.INVISIBLE);


                indicatorManagerSLP.update(_indicatorStatus.statusOfCompanion());
                indicatorManagerGPS.update(_indicatorStatus.statusOfGPS());
                indicatorManagerMON.update(_indicatorStatus.statusOfMON());
                indicatorManagerSVR.update(_indicatorStatus.statusOfSVR());
            }
        });
    }

    /**
     * Handles the two local alerts while the activity is in the foreground, between onResume and
     * onPause.
     */
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            String action = intent.getAction();

            if("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action))
            {
                GlobalData.GetEscalationAlertStatus();
                String msg = intent.getStringExtra("escalation_alert_text");
                // A missing alert text is shown as an empty dialog rather than passing null.
                if( msg == null)
                    msg = "";
                Utilities.generateAlertDialog(SignOnActivity.this, msg);
                nm.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            }
            else if("com.cytetix.service.SafetyLinkService.message_alert".equals(action))
            {
                GlobalData.GetMessageAlertStatus();
                // The same id, or -1 if the extra is absent, is broadcast back as a read notice
                // before the message dialog is shown.
                long messageID = intent.getLongExtra("message_alert_id", -1);
                Intent readIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                readIntent.putExtra("message_alert_id", messageID);
                LocalBroadcastManager.getInstance(SignOnActivity.this).sendBroadcast(readIntent);
                String message = intent.getStringExtra("message_alert_msg");
                Utilities.generateMessageAlertDialog(SignOnActivity.this, message);
                nm.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    @Override
    public void onClick_CallSign(View view)
    {
    }

    @Override
    public void OnSendResult(int result, final Object requestedType, final int sentState)
    {
        final int answer = result;

        ALONE_ACTION_TYPE castType;
        try{
            // A requestedType that is not an ALONE_ACTION_TYPE becomes NULL, so only the
            // answer-based branches can apply.
            castType = (ALONE_ACTION_TYPE)requestedType;
        }catch (ClassCastException e){
            castType = ALONE_ACTION_TYPE.NULL;
        }
        final ALONE_ACTION_TYPE type = castType;

        SignOnActivity.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A sentState of 4 takes priority over every answer. Only MONITORING_ON or
                // MONITORING_OFF then cancels the sender and finishes with SIGNED_ON or
                // SIGNED_OFF; other types do nothing.
                if(sentState == 4)
                {
                    ALONE_ACTION_TYPE sentType = ALONE_ACTION_TYPE.NULL;
                    try
                    {
                        sentType = ( ALONE_ACTION_TYPE)requestedType;
                    }catch(ClassCastException e){/* no-op */}

                    if(sentType == ALONE_ACTION_TYPE.MONITORING_ON || sentType == ALONE_ACTION_TYPE.MONITORING_OFF)
                    {
                        synchronized (messageLock) {
                            if( sendMessage != null) {
                                sendMessage.Cancel();
                                sendMessage = null;
                            }
                        }
                        setResult(sentType == ALONE_ACTION_TYPE.MONITORING_ON ? RESULT_SIGNED_ON : RESULT_SIGNED_OFF );

                        finish();
                    }
                }
                else if (answer == 0)
                {
                    // An answer of 0 drops the sender without cancelling it and resends through
                    // onClick_SignOnButton(null). That call skips the debounce, the time window
                    // and the GPS checks, and builds a new sender.
                    synchronized (messageLock) {
                        sendMessage = null;
                    }
                    onClick_SignOnButton(null);
                }
                else if (answer == 1 || answer == 5)
                {
                    // Answers 1 and 5 cancel the sender and return RESULT_NOT_SIGNED_ON.
                    synchronized (messageLock) {
                        if (sendMessage != null)
                            sendMessage.Cancel();
                        sendMessage = null;
                    }
                    setResult(RESULT_NOT_SIGNED_ON);
                    finish();
                }
                else if (answer == 2)
                {
                    synchronized (messageLock) {
                        sendMessage = null;
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                }
                else if (sentState == 3)
                {
                    // If the type is neither MONITORING_ON nor MONITORING_OFF, the toast text
                    // starts with an empty label.
                    String buttonResetText = "";
                    if(type == ALONE_ACTION_TYPE.MONITORING_OFF)
                        buttonResetText = "Sign Off";
                    else if( type == ALONE_ACTION_TYPE.MONITORING_ON)
                        buttonResetText = sendingSignOn ? "Sign On" : "Update Off Time";
                    Utilities.ScreenCenteredToast(getApplicationContext(), buttonResetText + " Sent Successfully." ,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void startCheckTimer()
    {
        if (checkTimer == null) {
            // The true argument makes this a daemon thread. The task first runs after one second
            // and then once every second.
            checkTimer = new Timer(this.getClass().getSimpleName() + " Timer", true);
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }
            }, 1000, 1000);
        }
    }

    private void stopCheckTimer()
    {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer.purge();
            // A cancelled java.util.Timer cannot be scheduled again, so the field is nulled and
            // startCheckTimer creates a new one.
            checkTimer = null;
        }
    }

    /**
     * Runs on the timer thread and posts the check to the UI thread only while the activity is
     * visible.
     */
    private void timerMethod()
    {
        if (activityVisible)
            this.runOnUiThread(timerExpired);
    }

    final Runnable timerExpired = new Runnable()
    {
        public void run() {

            // Skips the timeout check when the current monitor state does not allow use.
            if(!monitorState.isUseAllowed())
                return;

            synchronized (messageLock) {
                if( sendMessage != null)
                    sendMessage.CheckMonitorTimeout();
            }
        }
    };

    /**
     * Static so the framework can recreate the fragment without an outer activity instance; the
     * host activity is reached through getActivity.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener
    {
        private long timeToUse;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle bundles = getArguments();
            // A missing argument gives 0, so the picker would start at the epoch.
            timeToUse = bundles.getLong("timeToUse", 0);

            // Use the given sign off time as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // Calendar.getInstance uses the device's default time zone, so the picker shows local
            // date fields.
            c.setTimeInMillis(timeToUse);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            Calendar gmtCalendar = Calendar.getInstance();
            gmtCalendar.setTimeInMillis(timeToUse);
            // Apply the chosen date, keeping the hour and minute
            gmtCalendar.set(year, month, day, gmtCalendar.get(Calendar.HOUR_OF_DAY),gmtCalendar.get(Calendar.MINUTE));
            timeToUse = gmtCalendar.getTimeInMillis();
            ((SignOnActivity) getActivity()).updatedTime(timeToUse, true);
        }
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener
    {

        private long timeToUse;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle bundles = getArguments();
            timeToUse = bundles.getLong("timeToUse", 0);

            // Use the given sign off time as the default time in the picker
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeToUse);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Apply the chosen time, keeping the date
            Calendar gmtCalendar = Calendar.getInstance();
            gmtCalendar.setTimeInMillis(timeToUse);
            // The date is never moved forward. Choosing 07:00 when the working time is 22:00 gives
            // 07:00 on the same day, which updatedTime warns about if that time has passed.
            gmtCalendar.set(gmtCalendar.get(Calendar.YEAR), gmtCalendar.get(Calendar.MONTH), gmtCalendar.get(Calendar.DATE),hourOfDay,minute);
            timeToUse = gmtCalendar.getTimeInMillis();
            ((SignOnActivity) getActivity()).updatedTime(timeToUse, false);
        }
    }
}
