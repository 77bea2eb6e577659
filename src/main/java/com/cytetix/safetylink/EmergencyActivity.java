/*
 * Runs the screen that raises or cancels an emergency with the monitoring center. On start it
 * binds SafetyLinkService and registers itself as a communications and indicator listener. It then
 * copies the service's monitor state into monitorState and redraws through updateScreenComponents,
 * which also decides when the screen finishes and with which result. An auto-send countdown is
 * kept in emergencySendTime as an elapsedRealtime deadline, where 0 means disarmed; user activity
 * pushes it back, and once it is due the one-second check timer calls onClick_EmergencySendButton.
 * Each send is wrapped in an ActivitySendMessage stored under messageLock; transmit results,
 * monitor confirmations and timeout checks go to whichever sender is pending, and OnSendResult
 * clears it and re-enables the buttons.
 */
package com.cytetix.safetylink;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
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
import com.cytetix.common.permissions.PermissionsCheckActivity;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.configuration.ThemeOptions;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.control.WatchedEditText;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IndicatorStatus;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkIndicatorStatusListener;
import com.cytetix.service.SafetyLinkService;
import com.cytetix.service.SafetyLinkUIRequestsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/*
 * Emergency:  User requests monitoring center be told user is having an emergency
 * The activity is started by both the Emergency Button and direct requests from companions
 */

public class EmergencyActivity extends PermissionsCheckActivity implements SafetyLinkIndicatorStatusListener, SafetyLinkCommunicationsListener, SendMessageListener, DialogResultListener, View.OnLongClickListener, WatchedEditText.WatchedKeyCallback {

    private static final boolean EnableLog = false;
    private final static String TAG = "EmergencyActivity";

    /**
     * Dialog ids passed to Dialog_YesNoOK.adviseUser and handed back as the id argument of
     * OnDialogResult. Only the first two lead to an action there; PROMPT_NO_CALL_SERVICE is an
     * OK-only notice whose answer is ignored.
     */
    private static final int PROMPT_AREYOUSURE_PHONE_MONITOR = 1;
    private static final int PROMPT_CANCEL_EMERGENCY_WARNING = 2;
    private static final int PROMPT_NO_CALL_SERVICE = 99;

    /**
     * Worked example: when the countdown is armed at elapsedRealtime 100000, the deadline becomes
     * 120000. Every reset while armed moves it a full 20 s past the moment of the reset, not 20 s
     * past the original start.
     */
    private static final long TimeToSend = 20000;  // ms to delay auto-send

    /**
     * Theme colors resolved once in onCreate. The update*Time methods switch between these normal
     * colors and SL_red when a timer is overdue.
     */
    private int SL_LabelTextColor;
    private int SL_FieldTextColor;
    private int SL_red;

    /**
     * True only when the "requestreason" extra is 200. updateScreenComponents uses it to finish
     * with RESULT_OK once the monitor leaves its special states and no countdown is armed.
     */
    private boolean startedExtraRequestReason;
    private int extraRequestReason;
    /**
     * Filled only for request reason 203. It is later appended to the monitor note of the
     * emergency message, and is "" otherwise so that isEmpty checks never meet null.
     */
    private String extraRequestCause;
    /**
     * Delay re-applied by every countdown reset. It is 0 for reason 200, 100 ms or TimeToSend for
     * reason 203 depending on preferences, and TimeToSend for any other reason.
     */
    private long emergencyDelayTime;

    private DialogResultListener dialogResultListener;

    /**
     * True between onStart and onStop. The timer skips text updates while it is false, but the
     * auto-send check still runs.
     */
    private boolean activityVisible;
    /**
     * Two-press back confirmation: the first back press sets it, the second one closes. Other
     * keys, onPause and most button handlers clear it, so the two presses must follow each other.
     */
    private boolean allowClose;
    /**
     * elapsedRealtime when the emergency was confirmed, used for the "Time in" display. 0 hides
     * that display.
     */
    private long emergencyStartTime;
    /**
     * Auto-send deadline in elapsedRealtime ms, 0 meaning disarmed. It is atomic because it is
     * read and written from the timer runnable, button handlers and service callbacks.
     */
    private AtomicLong emergencySendTime = new AtomicLong();

    private TextView textViewSafetyLinkState;
    private TextView textViewSignOffTime;
    private TextView textViewSignOffTimeMore;
    private TextView textViewSignOffTimeLabel;
    private TextView textViewSafetyTime;
    private TextView textViewSafetyTimeMore;
    private TextView textViewSafetyTimeLabel;
    private TextView textViewCallSign;
    private TextView textViewManualLocation;
    private TextView textViewManualLocationMore;
    private WatchedEditText watchedEditTextComments;
    private TextView textViewNotice;
    private TextView textViewControlAccepted;

    private ImageView indicatorImageGPS;
    private ImageView indicatorImageMON;
    private ImageView indicatorImageSVR;
    private ImageView indicatorImageSLP;
    private IndicatorImageManager indicatorManagerGPS;
    private IndicatorImageManager indicatorManagerMON;
    private IndicatorImageManager indicatorManagerSVR;
    private IndicatorImageManager indicatorManagerSLP;
    private IndicatorExpireManager indicatorExpireManager;

    private boolean wants10Codes;
    /**
     * Set when a send or cancel is submitted and cleared when its result or a new monitor state
     * arrives. While it is set, send and cancel presses and back-closing are refused, and the
     * timer does not auto-send again.
     */
    private boolean emergencyActionInProgress;
    /**
     * Re-entry guards for the child screens, so a double tap cannot start two copies.
     * onActivityResult clears them by request code (9, 11 and 14).
     */
    private boolean messagesRunning;
    private boolean preferencesRunning;
    private boolean manualLocationRunning;

    /**
     * Set only in onServiceConnected and cleared on disconnect or destroy. Every call into
     * safetylinkService is guarded by this flag.
     */
    private boolean safetylinkServiceIsBound;
    private ServiceConnection safetylinkConnection;
    private SafetyLinkService safetylinkService;

    /**
     * At most one of each kind of sender is pending. Replies are routed to sendEmergencyMessage
     * first and to sendEmergencyCancelMessage only when no emergency send is pending.
     */
    private ActivitySendMessage sendEmergencyMessage;
    private ActivitySendMessage sendEmergencyCancelMessage;
    /**
     * Guards the two sender fields, which are touched from service callbacks, the check timer and
     * button handlers.
     */
    private final Object messageLock = new Object();  // lock for messages

    /**
     * Last indicator snapshot. Its GPS status decides whether the "no Manual Location" warning
     * appears when sending.
     */
    private IndicatorStatus indicatorStatus = new IndicatorStatus();
    /**
     * Local copy of the monitor-center state. It starts as INVALID, so the first redraw after
     * binding sees INVALID as the previous state. The object itself is used as the lock when it is
     * overwritten with CopyFrom.
     */
    private MonitorCenterState monitorState = new MonitorCenterState(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);

    /**
     * Theme darkness captured before Preferences opens. If it differs on return, the theme is
     * applied again.
     */
    private boolean wasPreferenceThemeDark;

    /**
     * Background Timer that drives timerExpired once per second. It lives from onStart until
     * onDestroy.
     */
    private Timer checkTimer;

    /**
     * True when an RCC monitor-center phone number is configured. It enables the phone image
     * button and the phone menu item.
     */
    private boolean phoneContactAllowed = false;
    private final String[] PHONE_CALL_PERMISSIONS = { Manifest.permission.CALL_PHONE };


    /**
     * Wraps the base context with the Calligraphy library's wrapper so the custom fonts apply to
     * views inflated by this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the layout inflates with the theme's
        // attributes.
        UtilitiesScreen.setTheme(this);
        setContentView(R.layout.activity_emergency);

        getActionBar().setDisplayHomeAsUpEnabled(false);

        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));

        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_emergency, R.attr.SL_RegularFont, this));

        UtilitiesScreen.hideButtonOutline(new int[] { R.id.imageViewBGEmergencyCancel, R.id.imageViewBGEmergencySend }, this);

        if (UtilitiesScreen.getTheme(this) == ThemeOptions.THEME_TYPE.Aware360Default) {
            ((TextView) findViewById(R.id.textButtonEmergencySend)).setTextColor(getResources().getColorStateList(R.color.sl_button_text_state_list));
            ((TextView) findViewById(R.id.textButtonEmergencyCancel)).setTextColor(getResources().getColorStateList(R.color.sl_button_text_state_list));
        }

        // Clears any silent flag left by an earlier instance. The companion branches below may set
        // it again from preferences.
        GlobalData.SetCompanionEmergencySilent(false);

        extraRequestCause = "";
        // -1 when the extra is absent, which falls into the default branch with the full 20 s
        // countdown.
        this.extraRequestReason = getIntent().getIntExtra("requestreason", -1);
        emergencyDelayTime = 0;
        this.startedExtraRequestReason = (this.extraRequestReason == 200);
        // Reason 200 starts the elapsed-time clock at once. emergencyDelayTime is still 0 here, so
        // the countdown is stored as 0 (disarmed), and resetEmergencySendTime leaves it disarmed.
        if (startedExtraRequestReason) {
            emergencyStartTime = SystemClock.elapsedRealtime();
            emergencySendTime.set(emergencyDelayTime);
        } else if (this.extraRequestReason == 203) {
            this.extraRequestCause = getIntent().getStringExtra("RequestCause");
            if (this.extraRequestCause == null) {
                this.extraRequestCause = "";  // just in case
            }
            // The match ignores case because the cause is lowercased first. Causes without the
            // keyword use the companion preference group instead.
            if (this.extraRequestCause.toLowerCase().contains("sonim")) {
                // Auto-send uses the full delay unless the feature is enabled and its delay option
                // is switched off. Example: enabled=true and delay=false gives false, so only a
                // 100 ms delay applies; enabled=false always gives the 20 s delay.
                boolean sonimAutoSend = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.preferences_sonim_sos_emergency_delay), true) ||
                                !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.preferences_sonim_sos_enabled), false);
                if (sonimAutoSend) {
                    emergencyDelayTime = TimeToSend;
                    emergencySendTime.set(SystemClock.elapsedRealtime() + emergencyDelayTime);
                } else {
                    emergencyDelayTime = 100;
                    emergencySendTime.set(SystemClock.elapsedRealtime() + emergencyDelayTime);
                }
                // The silent setting is published through GlobalData rather than kept locally.
                // onCreate and onDestroy reset it to false.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.preferences_sonim_sos_silent_emergency), false)) {
                    GlobalData.SetCompanionEmergencySilent(true);
                }
            } else {
                // Same rule as the keyword branch, using the companion preferences: the delay
                // defaults to true and enabled defaults to false.
                boolean companionAutoSend = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.preferences_companion_emergency_delay), true) ||
                                !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.preferences_companion_enabled), false);
                if (companionAutoSend) {
                    emergencyDelayTime = TimeToSend;
                    emergencySendTime.set(SystemClock.elapsedRealtime() + emergencyDelayTime);
                } else {
                    emergencyDelayTime = 100;
                    emergencySendTime.set(SystemClock.elapsedRealtime() + emergencyDelayTime);
                }
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.preferences_companion_silent_emergency), false)) {
                    GlobalData.SetCompanionEmergencySilent(true);
                }
            }
        } else {
            // Any other reason, including a missing extra, arms the standard 20 s countdown.
            emergencyDelayTime = TimeToSend;
            emergencySendTime.set(SystemClock.elapsedRealtime() + emergencyDelayTime);
        }
        this.wants10Codes = are10CodesAllowed();

        // Each theme attribute is resolved to a color resource id and then to a color. A fresh
        // TypedValue is used for each lookup so no result carries over.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.SL_BodyFieldLabelTextColor, typedValue, true);
        this.SL_LabelTextColor = getResources().getColor(typedValue.resourceId);

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.SL_BodyFieldTextColor, typedValue, true);
        this.SL_FieldTextColor = getResources().getColor(typedValue.resourceId);

        this.SL_red = getResources().getColor(R.color.SL_red);

        // Each status icon gets its own IndicatorImageManager. updateIndicatorStatus feeds them,
        // and onStop cancels them.
        indicatorImageSLP = (ImageView) findViewById(R.id.imageSLC);
        indicatorManagerSLP = new IndicatorImageManager(this, indicatorImageSLP);
        indicatorImageGPS = (ImageView) findViewById(R.id.imageGPS);
        indicatorManagerGPS = new IndicatorImageManager(this, indicatorImageGPS);
        indicatorImageMON = (ImageView) findViewById(R.id.imageMON);
        indicatorManagerMON = new IndicatorImageManager(this, indicatorImageMON);
        indicatorImageSVR = (ImageView) findViewById(R.id.imageSVR);
        indicatorManagerSVR = new IndicatorImageManager(this, indicatorImageSVR);
        indicatorExpireManager = new IndicatorExpireManager(this);

        textViewCallSign = (TextView) findViewById(R.id.textViewCallSign);

        textViewSafetyLinkState = (TextView) findViewById(R.id.textViewSafetyLinkState);

        textViewSignOffTime = (TextView) findViewById(R.id.textViewSignOffTime);
        textViewSignOffTimeMore = (TextView) findViewById(R.id.textViewSignOffTimeMore);
        textViewSignOffTimeLabel = (TextView) findViewById(R.id.textViewSignOffTimeLabel);
        textViewSafetyTime = (TextView) findViewById(R.id.textViewSafetyTime);
        textViewSafetyTimeMore = (TextView) findViewById(R.id.textViewSafetyTimeMore);
        textViewSafetyTimeLabel = (TextView) findViewById(R.id.textViewSafetyTimeLabel);

        this.textViewManualLocation = (TextView) findViewById(R.id.textViewManualLocation);
        // A long press on the manual location clears both the field and the stored default; see
        // onLongClick.
        this.textViewManualLocation.setOnLongClickListener(this);
        this.textViewManualLocationMore = (TextView) findViewById(R.id.textViewManualLocationMore);
        this.watchedEditTextComments = (WatchedEditText) findViewById(R.id.watchedEditTextComments);
        // Emoji input is filtered out of the comments. The callback makes every key typed in the
        // comment box push the auto-send deadline back.
        this.watchedEditTextComments.setFilters(new InputFilter[]{ new EmojiInputFilter() });
        this.watchedEditTextComments.setCallback(this);
        this.textViewNotice = (TextView) findViewById(R.id.textViewNotice);
        this.textViewControlAccepted = (TextView) findViewById(R.id.textViewControlAccepted);
        // Stays hidden until a MONITOR_STATE callback reports that the center accepted the current
        // state.
        this.textViewControlAccepted.setVisibility(View.INVISIBLE);

        // Placeholder texts are shown until the first monitor state arrives. The "More" hints are
        // hidden because the fields are not clickable on this screen.
        textViewCallSign.setOnClickListener(null);
        textViewSignOffTime.setText(getResources().getString(R.string.SignOffTextDefault));
        textViewSignOffTime.setOnClickListener(null);
        textViewSignOffTimeMore.setVisibility(View.INVISIBLE);
        textViewSafetyTime.setText(getResources().getString(R.string.SafetyTimerTextDefault));
        textViewSafetyTime.setOnClickListener(null);
        textViewSafetyTimeMore.setVisibility(View.INVISIBLE);
        textViewNotice.setText("");

        // Volume keys on this screen adjust the notification stream.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        setDialogResultListener();

        // The call-phone permission is asked for up front, so that the monitor-center and
        // emergency-number calls can be placed later.
        requestPermissions(this.PHONE_CALL_PERMISSIONS);
    }

    /**
     * True only when the display-style preference is not the plain-text value and the RCC option
     * allows 10-codes (default false). An unset style preference ("") never equals the plain
     * value, so the RCC option alone decides.
     */
    private boolean are10CodesAllowed() {
        return !PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getResources().getString(R.string.preferences_display_text_style), "")
                .equals(getResources().getString(R.string.PlainTextValue))
                && (new RCCOptions(this)).getBoolean(RCCOptions.Options.Allow10CodeOption, false)
                ;
    }


    /**
     * invalidateOptionsMenu calls elsewhere re-run this method, so the phone item follows
     * phoneContactAllowed as it was last read in onStart.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.emergency_activity, menu);
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        menu.findItem(R.id.menu_phone_monitor).setEnabled(this.phoneContactAllowed);
        return true;
    }


    /**
     * Menu entries reuse the click handlers with a null view. Home leaves with RESULT_CANCELED
     * without the back-press checks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.setResult(Activity.RESULT_CANCELED);  // onActivityResult code
                this.finish();
                return true;

            case R.id.menu_messages:
                onClick_MessageTextButton(null);
                return true;

            case R.id.menu_preferences:
                onClick_PreferencesButton(null);
                return true;

            case R.id.menu_phone_monitor:
                onClick_PhoneCallButton(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every back press first pushes the auto-send deadline out. When the service is not bound the
     * screen closes at once. Otherwise an active emergency must be cancelled first, a pending
     * action must finish, and closing needs two presses in a row.
     */
    @Override
    public void onBackPressed() {
        this.resetEmergencySendTime();
        if (!this.safetylinkServiceIsBound) {
            super.onBackPressed();  // get out now
        } else {
            if (this.safetylinkService.GetMonitorStatus() == CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY) {
                Utilities.ScreenCenteredToast(this, "You must use " + ScreenConstants.Codes.CANCEL_EMERGENCY.toString(this.wants10Codes) + " first.", Toast.LENGTH_LONG).show();
            } else if (this.emergencyActionInProgress) {
                Utilities.ScreenCenteredToast(this, "You must wait for action to complete.", Toast.LENGTH_LONG).show();
            } else {
                if (this.allowClose) {
                    this.setResult(Activity.RESULT_CANCELED);  // onActivityResult code
                    this.finish();
                } else {
                    this.allowClose = true;
                    Utilities.ScreenCenteredToast(getApplicationContext(), "Press again to close.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Any key other than back clears the pending close confirmation. Every key, back included,
     * pushes the countdown out, and the key is then passed on for normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            allowClose = false;
        }
        this.resetEmergencySendTime();
        return super.onKeyDown(keyCode, keyEvent);     //Stay in the emergency mode and continue with the super class handling of the key event
    }

    /**
     * Called by WatchedEditText for each key typed in the comments, so typing keeps delaying the
     * auto-send.
     */
    @Override
    public void watchedKeyPressOccurred(int keyCode) {
        this.resetEmergencySendTime();
    }

    /**
     * Only an armed countdown is moved; 0 stays disarmed, so this method never starts a countdown.
     * Example: with a delay of 20000 and now at 55000, the deadline becomes 75000.
     */
    private void resetEmergencySendTime() {
        if (this.emergencySendTime.get() != 0) {
            this.emergencySendTime.set(SystemClock.elapsedRealtime() + this.emergencyDelayTime);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        this.activityVisible = true;

        // Call sign, manual location and phone availability are re-read on every start, because
        // child screens may have changed them.
        CredentialOptions credentialOptions = new CredentialOptions(this);
        this.textViewCallSign.setText(credentialOptions.getString(CredentialOptions.Options.Callsign, ""));

        UserDefaultOptions defaultOptions = new UserDefaultOptions(this);
        this.textViewManualLocation.setText(defaultOptions.getString(UserDefaultOptions.Options.ManualLocation, ""));

        RCCOptions rccOptions = new RCCOptions(this);
        this.phoneContactAllowed = !rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "").isEmpty();
        findViewById(R.id.imageButtonPhone).setEnabled(this.phoneContactAllowed);

        // The service is bound only when no instance is held. onServiceDisconnected and onDestroy
        // clear the reference, which allows a new bind on the next start.
        if (safetylinkService == null) {
            // Service connection
            safetylinkConnection = new ServiceConnection() {

                // The sequence matters: report the screen as pending, start listening, and only
                // then pull the current state. Changes after this point arrive through the
                // listeners.
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Called when the connection with the service is established
                    SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder) service;
                    // Get the LocalService instance
                    safetylinkService = binder.getService();
                    safetylinkServiceIsBound = true;

                    try {
                        // Failures of the pending report are printed and ignored, so the listeners
                        // and the state copy still happen.
                        safetylinkService.reportingActivityMessageRequest(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY, SafetyLinkUIRequestsListener.RequestCause.PENDING);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    safetylinkService.addSafetyLinkCommunicationsListener(EmergencyActivity.this);
                    safetylinkService.addSafetyLinkIndicatorStatusListener(EmergencyActivity.this);

                    // The old state is captured under the same lock as the copy. On the first
                    // connect the old state is the initial INVALID, which lets the ASSIST and
                    // HAZARD cases take their first-pass branch.
                    MonitorCenterState monitorState = safetylinkService.GetCurrentMonitorState();
                    CalAMP_Constants.MONITOR_CENTER_STATE oldState;
                    synchronized (EmergencyActivity.this.monitorState) {
                        oldState = EmergencyActivity.this.monitorState.monitorState;
                        EmergencyActivity.this.monitorState.CopyFrom(monitorState);
                    }
                    updateScreenComponents(oldState);

                    // The indicators are copied and drawn right away, so the icons and the GPS
                    // check do not wait for the next status callback.
                    indicatorStatus.set(safetylinkService.GetCurrentIndicatorStatus());
                    updateIndicatorStatus(indicatorStatus);
                }

                // Pending senders are cancelled because their results can no longer arrive through
                // the lost service.
                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    safetylinkServiceIsBound = false;
                    safetylinkService = null;
                    cancelPendingMessages();
                }
            };

            // Bind the service (to avoid losing the instance)
            Intent intentSafetyLinkService = new Intent(this, SafetyLinkService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intentSafetyLinkService, safetylinkConnection, Context.BIND_AUTO_CREATE);
        }

        // Does nothing if the timer is already running. The timer is not stopped in onStop, so the
        // countdown keeps running while the screen is hidden.
        startCheckTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pending state-change request is consumed here so that its alarm is handled only once.
        if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {  // one-time alarm on popup
            GlobalData.SetStateChangeRequested(CalAMP_Constants.ALONE_ACTION_TYPE.NULL, null);
        }
        // Re-read on each resume because Preferences may have changed the display style.
        // updateFor10Codes then relabels the screen.
        this.wants10Codes = are10CodesAllowed();
        this.updateFor10Codes();
        this.indicatorExpireManager.setExpireDays();

        // Registered here and unregistered in onPause, so live alerts are shown only while the
        // screen is in the foreground. Alerts raised while it was paused are caught by the
        // GlobalData checks below.
        IntentFilter broadcastfilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        broadcastfilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, broadcastfilter);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Shows a pending escalation alert left from the background and removes its status-bar
        // notification.
        if (GlobalData.GetEscalationAlertStatus()) {
            notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
        }

        // Needs a bound service to read messages. Each unread message is marked read and then
        // shown in its own dialog.
        if (this.safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus()) {
            notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            List<MessageRecord> unRead = this.safetylinkService.GetMessagesReceived();
            for (MessageRecord record : unRead) {
                if (record.getUnread()) {
                    this.safetylinkService.MarkMessageRead(record.getId());
                    Utilities.generateMessageAlertDialog(this, record.getText());
                }
            }
        }
    }

    /**
     * Sets the title, timer labels and button texts to the 10-code or plain wording, then redraws
     * the status text in the same style.
     */
    public void updateFor10Codes() {
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(ScreenConstants.Codes.EMERGENCY.toString(this.wants10Codes), R.attr.SL_RegularFont, this));
        ((TextView) findViewById(R.id.textViewSignOffTimeLabel)).setText(ScreenConstants.Codes.SIGN_OFF_TIMER.toString(this.wants10Codes));
        ((TextView) findViewById(R.id.textViewSafetyTimeLabel)).setText(ScreenConstants.Codes.SAFETY_TIMER.toString(this.wants10Codes));
        ((TextView) findViewById(R.id.textButtonEmergencyCancel)).setText(ScreenConstants.Codes.CANCEL_EMERGENCY.toString(this.wants10Codes));
        ((TextView) findViewById(R.id.textButtonEmergencySend)).setText(ScreenConstants.Codes.SEND_EMERGENCY.toString(this.wants10Codes));
        this.updateMonitorStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.localAlertBroadcastReceiver);
        Utilities.hideKeyboard(this);
        // Clears the half-done back-press confirmation so that it does not carry over after the
        // screen is covered.
        this.allowClose = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Visibility is cleared and the indicator image managers are cancelled. The service
        // binding, the listeners and the check timer stay active until onDestroy.
        this.activityVisible = false;

        indicatorManagerSLP.cancel();
        indicatorManagerGPS.cancel();
        indicatorManagerMON.cancel();
        indicatorManagerSVR.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared silent flag so that later screens do not inherit it.
        GlobalData.SetCompanionEmergencySilent(false);

        this.watchedEditTextComments.setCallback(null);
        this.textViewManualLocation.setOnLongClickListener(null);

        // The timer is stopped before the senders are cancelled, so no tick can touch a sender
        // that is being torn down.
        this.stopCheckTimer();
        this.cancelPendingMessages();
        this.safetylinkServiceIsBound = false;
        if (this.safetylinkService != null) {
            this.safetylinkService.removeSafetyLinkCommunicationsListener(this);
            this.safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
        }

        // Unbinding happens only if a connection was created, and it clears the service reference
        // so that no later callback uses it.
        if (this.safetylinkConnection != null) {
            unbindService(safetylinkConnection);
            safetylinkConnection = null;
            safetylinkService = null;
        }
    }

    /**
     * Shows escalation and message alerts as dialogs while the screen is resumed, and clears the
     * matching notifications.
     */
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String action = intent.getAction();
            // A missing text extra becomes "", so the dialog gets an empty message instead of
            // null.
            if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action)) {
                GlobalData.GetEscalationAlertStatus();  // turn off alert
                String escalationAlertString = intent.getStringExtra("escalation_alert_text");
                if (escalationAlertString == null) {
                    escalationAlertString = "";
                }
                Utilities.generateAlertDialog(EmergencyActivity.this, escalationAlertString);
                notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action)) {
                GlobalData.GetMessageAlertStatus();  // turn off alert
                // The id (-1 when absent) is sent back as a message_alert_read broadcast, so the
                // receiving side can mark that message as read.
                long id = intent.getLongExtra("message_alert_id", -1);
                Intent messageIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                messageIntent.putExtra("message_alert_id", id);
                LocalBroadcastManager.getInstance(EmergencyActivity.this).sendBroadcast(messageIntent);

                String latestMessage = intent.getStringExtra("message_alert_msg");
                Utilities.generateMessageAlertDialog(EmergencyActivity.this, latestMessage);
                notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    /**
     * Cancels and drops both senders under the lock. Afterwards isMessageActive returns false.
     */
    private void cancelPendingMessages() {
        synchronized (messageLock) {
            if (sendEmergencyMessage != null) {
                sendEmergencyMessage.Cancel();
                sendEmergencyMessage = null;
            }

            if (sendEmergencyCancelMessage != null) {
                sendEmergencyCancelMessage.Cancel();
                sendEmergencyCancelMessage = null;
            }
        }
    }

    /**
     * True while either an emergency or a cancel send is pending. updateScreenComponents checks
     * this before it finishes the screen.
     */
    private boolean isMessageActive() {
        boolean active;
        synchronized (messageLock) {
            active = sendEmergencyMessage != null;
            active = active || sendEmergencyCancelMessage != null;
        }
        return active;
    }

    /**
     * Enables or disables one action button together with its label and background. A negative
     * textId or bgId skips that part.
     */
    private void setImageButtonState(boolean state, int id, int textId, int bgId) {
        (((ImageButton) findViewById(id))).setEnabled(state);
        if (textId >= 0) {
            ((TextView) findViewById(textId)).setEnabled(state);
            ((TextView) findViewById(textId)).setClickable(state);
        }
        if (bgId >= 0) {
            (((ImageView) findViewById(bgId))).setClickable(state);
        }
    }

    /**
     * Used while a send is in flight so that neither button can be pressed until a result or a new
     * monitor state enables them again.
     */
    private void disablePrimaryActionButtons() {
        setImageButtonState(false, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
        setImageButtonState(false, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
    }

    /**
     * Reuses the safety-time views for the hazard timer. It turns red only when overdue and
     * changes the label text to the hazard wording.
     */
    private void updateHazardTime() {
        if (this.monitorState.isSafetyTimeOverdue()) {
            this.textViewSafetyTimeLabel.setTextColor(SL_red);
            this.textViewSafetyTime.setTextColor(SL_red);
        } else {
            this.textViewSafetyTimeLabel.setTextColor(SL_LabelTextColor);
            this.textViewSafetyTime.setTextColor(SL_FieldTextColor);
        }
        ((TextView) findViewById(R.id.textViewSafetyTimeLabel)).setText(ScreenConstants.Codes.HAZARD_TIMER.toString(this.wants10Codes));
        this.textViewSafetyTime.setText(this.monitorState.getRemainingHazardTime(this));
    }

    private void updateMonitorStatus() {
        this.textViewSafetyLinkState.setText(this.monitorState.getMonitorStatus(this.wants10Codes));
    }

    /**
     * Unlike the hazard timer, a disabled safety timer is also shown in red.
     */
    private void updateSafetyTime() {
        if (this.monitorState.isSafetyTimeOverdue() || this.monitorState.isSafetyTimeDisabled()) {
            this.textViewSafetyTimeLabel.setTextColor(SL_red);
            this.textViewSafetyTime.setTextColor(SL_red);
        } else {
            this.textViewSafetyTimeLabel.setTextColor(SL_LabelTextColor);
            this.textViewSafetyTime.setTextColor(SL_FieldTextColor);
        }
        ((TextView) findViewById(R.id.textViewSafetyTimeLabel)).setText(ScreenConstants.Codes.SAFETY_TIMER.toString(this.wants10Codes));
        this.textViewSafetyTime.setText(this.monitorState.getRemainingSafetyTime(this));
    }

    /**
     * The off time turns red once it is overdue and uses the field and label colors otherwise.
     */
    private void updateSignOffTime() {
        if (this.monitorState.isOffTimeOverdue()) {
            this.textViewSignOffTimeLabel.setTextColor(SL_red);
            this.textViewSignOffTime.setTextColor(SL_red);
        } else {
            this.textViewSignOffTimeLabel.setTextColor(SL_LabelTextColor);
            this.textViewSignOffTime.setTextColor(SL_FieldTextColor);
        }
        this.textViewSignOffTime.setText(this.monitorState.getMonitorOffTime(this, false));
    }

    /**
     * Redraws from monitorState and decides whether the screen stays open. cameFromState is the
     * state before the latest copy, which is INVALID on the first pass.
     */
    private void updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE cameFromState) {
        this.updateMonitorStatus();
        // The timers are shown only while monitoring is on. HAZARD shows the hazard timer, and
        // every other state shows the safety timer.
        if (this.monitorState.isOn()) {
            this.updateSignOffTime();

            if (this.monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD) {
                this.updateHazardTime();
            } else {
                this.updateSafetyTime();
            }
        } else {
            // With monitoring off, the screen closes only when no countdown is armed, no action is
            // in progress and no message is pending. Otherwise it stays open to finish the send.
            if (this.emergencySendTime.get() == 0 && !this.emergencyActionInProgress && !this.isMessageActive()) {
                this.setResult(Activity.RESULT_CANCELED);  // onActivityResult code
                this.finish();
                return;
            }

            // monitor is either turned off or otherwise inactive
            this.textViewSignOffTime.setText(getResources().getString(R.string.SignOffTextDefault));
            this.textViewSignOffTime.setTextColor(SL_FieldTextColor);
            this.textViewSignOffTimeLabel.setTextColor(SL_LabelTextColor);
            this.textViewSafetyTime.setText(getResources().getString(R.string.SafetyTimerTextDefault));
            this.textViewSafetyTime.setTextColor(SL_FieldTextColor);
            this.textViewSafetyTimeLabel.setTextColor(SL_LabelTextColor);
        }

        // When use is not allowed, the screen closes unless a message is still pending.
        if (this.monitorState.isUseAllowed()) {
            switch (this.monitorState.monitorState) {
                case EMERGENCY:
                    // The center has confirmed the emergency, so an emergency send still pending
                    // is dropped. Its countdown is disarmed and the elapsed clock restarts from
                    // now.
                    synchronized (messageLock) {
                        if (sendEmergencyMessage != null) {
                            sendEmergencyMessage.Cancel();
                            sendEmergencyMessage = null;
                            this.emergencySendTime.set(0); // cancel timer for auto-send
                            this.emergencyStartTime = SystemClock.elapsedRealtime();
                        }
                    }
                    // During an emergency only cancel is possible. Clearing the in-progress flag
                    // also lets the back-press check report the emergency instead of the wait
                    // message.
                    setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                    setImageButtonState(false, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                    this.emergencySendTime.set(0);
                    this.emergencyActionInProgress = false;
                    this.invalidateOptionsMenu();
                    break;

                case ASSIST:
                    // The buttons are enabled on the first pass or when the state was already
                    // ASSIST. Arriving from another state closes the screen, unless an auto-send
                    // countdown is still armed.
                    if (cameFromState == CalAMP_Constants.MONITOR_CENTER_STATE.ASSIST || cameFromState == CalAMP_Constants.MONITOR_CENTER_STATE.INVALID) {  // ie. will pass if initial pass through here
                        this.setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                        this.setImageButtonState(true, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                        this.emergencyActionInProgress = false;
                        this.invalidateOptionsMenu();
                    } else {
                        if (this.emergencySendTime.get() != 0) {
                            break;
                        }
                        this.setResult(Activity.RESULT_CANCELED);  // onActivityResult code
                        this.finish();
                    }
                    break;

                case HAZARD:
                    // Same first-pass rule as ASSIST, applied to HAZARD.
                    if (cameFromState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD || cameFromState == CalAMP_Constants.MONITOR_CENTER_STATE.INVALID) {  // ie. will pass if initial pass through here
                        this.setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                        this.setImageButtonState(true, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                        this.emergencyActionInProgress = false;
                        this.invalidateOptionsMenu();
                    } else {
                        if (this.emergencySendTime.get() != 0) {
                            break;
                        }
                        this.setResult(Activity.RESULT_CANCELED);  // onActivityResult code
                        this.finish();
                    }
                    break;

                case OVER_DUE:
                    // While an auto-send is armed, an overdue monitor just re-enables both buttons
                    // and stays. With no countdown it falls through to the default handling.
                    if (this.emergencySendTime.get() != 0) {
                        this.setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                        this.setImageButtonState(true, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                        this.emergencyActionInProgress = false;
                        this.invalidateOptionsMenu();
                        break;
                    }
                    // no auto-send pending: handled like the default states

                default:
                    // Any other allowed state makes both buttons usable again.
                    this.setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                    this.setImageButtonState(true, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                    this.emergencyActionInProgress = false;
                    this.invalidateOptionsMenu();

                    // Closes with RESULT_OK when nothing is armed and the state has just left
                    // EMERGENCY, or when the screen was opened with reason 200.
                    if (this.emergencySendTime.get() == 0 && (cameFromState == CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY || this.startedExtraRequestReason)) {
                        this.setResult(Activity.RESULT_OK);  // onActivityResult code
                        this.finish();
                    }
                    break;
            }
        } else {
            // When use is not allowed, the screen closes unless a message is still pending.
            if (!this.isMessageActive()) {
                this.setResult(Activity.RESULT_CANCELED);  // result code
                this.finish();
            }
        }
    }

    /**
     * Emergency GUI and Emergency behaviors
     */


    public void onClick_ManualLocation(View v) {
        // The countdown is disarmed while the manual-location screen is open. Returning with
        // request code 11 re-arms it unless an emergency is active.
        this.allowClose = false;
        this.emergencySendTime.set(0);
        // manualLocationRunning blocks a second launch until onActivityResult unblocks it.
        if (!this.manualLocationRunning) {
            this.emergencySendTime.set(0);
            this.onClick_ManualLocation_Block();
            Intent intent = new Intent(this, ManualLocationActivity.class);
            intent.putExtra("requestcode", 11);
            intent.putExtra("extraEmergencyStart", true);
            this.startActivityForResult(intent, 11);
        } else {
            this.resetEmergencySendTime();
        }
    }

    /**
     * Hides the "More" hint while the location screen is open.
     */
    private void onClick_ManualLocation_Block() {
        this.manualLocationRunning = true;
        this.textViewManualLocationMore.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the "More" hint again once the location screen has returned.
     */
    private void onClick_ManualLocation_UnBlock() {
        this.manualLocationRunning = false;
        this.textViewManualLocationMore.setVisibility(View.VISIBLE);
    }

    public void onClick_EmergencyCancelButton(View v) {
        // For reason 203 the cancel is reported as soon as the button is pressed and the emergency
        // is not active, even before the in-progress check below.
        if (this.extraRequestReason == 203
                && this.monitorState.monitorState != CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY
                && this.safetylinkServiceIsBound) {
            try {
                this.safetylinkService.reportingActivityMessageRequest(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY_CANCEL, SafetyLinkUIRequestsListener.RequestCause.CANCELLING);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // While a send or cancel is in flight, the press is ignored after that report.
        if (this.emergencyActionInProgress) {
            return;
        }

        // With no active emergency there is nothing to send. The countdown and clock are cleared,
        // the cancel is reported (skipped for 203, already reported above) and the screen closes
        // as cancelled.
        if (this.monitorState.monitorState != CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY) {
            this.emergencyStartTime = 0;
            this.emergencySendTime.set(0);
            if (this.safetylinkServiceIsBound && this.extraRequestReason != 203) {
                try {
                    this.safetylinkService.reportingActivityMessageRequest(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY_CANCEL, SafetyLinkUIRequestsListener.RequestCause.CANCELLING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.setResult(Activity.RESULT_CANCELED);  // onActivityResult code
            this.finish();
            return;
        }
        // During an active emergency the cancel must be confirmed. A yes answer reaches
        // onClick_EmergencyCancelButton_Send(true) through OnDialogResult.
        this.allowClose = false;
        new Dialog_YesNoOK(this.dialogResultListener, this).adviseUser("Cancel " + ScreenConstants.Codes.EMERGENCY.toString(this.wants10Codes),
                "Are you sure you want to cancel your " + ScreenConstants.Codes.EMERGENCY.toString(this.wants10Codes) + "?",
                Dialog_YesNoOK.DialogType.YES_NO, PROMPT_CANCEL_EMERGENCY_WARNING);
    }

    /**
     * Builds and submits the emergency-cancel message. validateLocationInformation is true from
     * the confirm dialog and false from the retry in OnSendResult, so the no-location warning
     * appears only once.
     */
    public void onClick_EmergencyCancelButton_Send(boolean validateLocationInformation) {
        if (this.safetylinkServiceIsBound) {
            String manualLocationText = this.textViewManualLocation.getText().toString().trim();
            if (validateLocationInformation && this.indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD && (manualLocationText == null || manualLocationText.isEmpty())) {
                Utilities.ScreenCenteredToast(this, "WARNING: Sending with no Manual Location.", Toast.LENGTH_SHORT).show();
            }
            // Buttons are disabled and the in-progress flag is set before the send, so that a
            // second press during the send is refused.
            this.emergencyActionInProgress = true;
            this.invalidateOptionsMenu();
            this.disablePrimaryActionButtons();


            try {
                this.safetylinkService.reportingActivityMessageRequest(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY_CANCEL, SafetyLinkUIRequestsListener.RequestCause.SENDING);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Only non-empty fields become parameters. With no location and no note the cancel is
            // sent with an empty list.
            String monitorNote = this.watchedEditTextComments.getText().toString().trim();
            List<ParameterPair> emergencyCancelParameters = new ArrayList<ParameterPair>();
            if (!manualLocationText.isEmpty()) {
                emergencyCancelParameters.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manualLocationText));
            }
            if (!monitorNote.isEmpty()) {
                emergencyCancelParameters.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MONITOR_NOTE, monitorNote));
            }
            // A new sender replaces the field under the lock, so the result callbacks see it as
            // soon as it exists.
            synchronized (this.messageLock) {
                this.sendEmergencyCancelMessage = new ActivitySendMessage(EmergencyActivity.this, this.safetylinkService);
                this.sendEmergencyCancelMessage.Send(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY_CANCEL, emergencyCancelParameters);
            }
        }
    }

    /**
     * v is null when the timer or a retry calls this. In that case the no-location warning and its
     * countdown push are skipped.
     */
    public void onClick_EmergencySendButton(View v) {
        if (this.emergencyActionInProgress) {
            return; // don't proceed -- either in process or not allowed (dialog)
        }

        this.allowClose = false;
        if (this.safetylinkServiceIsBound) {
            String manualLocationText = this.textViewManualLocation.getText().toString().trim();
            // On a real press with poor GPS and no manual location, the user is warned. The
            // deadline is pushed back if it is still armed.
            if (v != null && this.indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD && (manualLocationText == null || manualLocationText.isEmpty())) {
                if (this.emergencySendTime.get() != 0) {
                    this.emergencySendTime.set(SystemClock.elapsedRealtime() + this.emergencyDelayTime);
                }
                Utilities.ScreenCenteredToast(this, "WARNING: Sending with no Manual Location.", Toast.LENGTH_SHORT).show();
            }
            this.emergencyActionInProgress = true;
            this.invalidateOptionsMenu();
            this.disablePrimaryActionButtons();

            try {
                this.safetylinkService.reportingActivityMessageRequest(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY, SafetyLinkUIRequestsListener.RequestCause.SENDING);  // emergency button pressed
            } catch (Exception e) {
                e.printStackTrace();
            }

            String monitorNote = this.watchedEditTextComments.getText().toString().trim();
            // The typed manual location is saved as the default before sending, so that it is
            // shown again the next time a screen starts.
            UserDefaultOptions defaultOptions = new UserDefaultOptions(EmergencyActivity.this, false);
            defaultOptions.putString(UserDefaultOptions.Options.ManualLocation, manualLocationText);
            defaultOptions.commit();
            List<ParameterPair> emergencyParameters = new ArrayList<ParameterPair>();
            if (!manualLocationText.isEmpty()) {
                emergencyParameters.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manualLocationText));
            }
            // The request cause is joined to the note. Example: note "fell" and cause "X" give
            // "fell\nX"; an empty note sends just "X", and both empty add no note parameter.
            if (!monitorNote.isEmpty() || !this.extraRequestCause.isEmpty()) {
                if (monitorNote.isEmpty()) {
                    monitorNote = this.extraRequestCause;
                } else if (!this.extraRequestCause.isEmpty()) {
                    monitorNote = monitorNote + "\n" + this.extraRequestCause;  // tracking cause for the monitor
                }
                emergencyParameters.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MONITOR_NOTE, monitorNote));
            }
            synchronized (this.messageLock) {
                this.sendEmergencyMessage = new ActivitySendMessage(EmergencyActivity.this, this.safetylinkService);
                this.sendEmergencyMessage.Send(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY, emergencyParameters);
            }
        }
    }

    /**
     * Every press clears the close confirmation and delays the auto-send. Without a configured
     * number nothing happens; otherwise the phone availability check picks either the call
     * confirmation or the no-service notice.
     */
    public void onClick_PhoneCallButton(View v) {
        this.allowClose = false;
        this.resetEmergencySendTime();
        RCCOptions rccOptions = new RCCOptions(this);
        if (!rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "").isEmpty()) {
            // if the phone service exists show popup otherwise display popup that says there is no service
            if (Utilities.isPhoneAvailable(this)) {
                new Dialog_YesNoOK(this.dialogResultListener, this).adviseUser("Contact Monitor Center", "Are you sure you want to call the Monitor Center?",
                        Dialog_YesNoOK.DialogType.YES_NO, PROMPT_AREYOUSURE_PHONE_MONITOR);
            } else {
                new Dialog_YesNoOK(this.dialogResultListener, this).adviseUser("No Phone Service", "Unable to complete the call as there is currently NO phone service available.",
                        Dialog_YesNoOK.DialogType.OK, PROMPT_NO_CALL_SERVICE);
            }
        }
    }

    /**
     * Opens Messages with request code 9. The guard stays set until onActivityResult clears it.
     */
    public void onClick_MessageTextButton(View v) {
        if (this.messagesRunning) {
            return;
        }
        this.messagesRunning = true;
        this.allowClose = false;
        this.resetEmergencySendTime();
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("requestcode", 9);
        this.startActivityForResult(intent, 9);
    }

    /**
     * Records the current theme darkness before opening Preferences (request code 14), so that the
     * return can tell whether the theme changed.
     */
    public void onClick_PreferencesButton(View v) {
        if (this.preferencesRunning) {
            return;
        }
        this.preferencesRunning = true;
        this.wasPreferenceThemeDark = UtilitiesScreen.isThemeDark(this);
        this.allowClose = false;
        this.resetEmergencySendTime();
        Intent myIntent = new Intent(this, PreferencesActivity.class);
        this.startActivityForResult(myIntent, 14); // onActivityResult code
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code clears its own guard. Code 11 also shows the location hint again and
        // re-arms the countdown.
        switch (requestCode) {
            case 9:
                this.messagesRunning = false;
                break;
            case 11:
                this.onClick_ManualLocation_UnBlock();
                if (this.monitorState.monitorState != CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY) {
                    // The deadline is set even if it was 0 before. With emergencyDelayTime 0
                    // (reason 200) it equals now, so the next timer tick sends at once.
                    this.emergencySendTime.set(SystemClock.elapsedRealtime() + this.emergencyDelayTime);  // reset timer
                }
                break;
            case 14:   // Returning from Preferences
                this.preferencesRunning = false;
                if (this.wasPreferenceThemeDark != UtilitiesScreen.isThemeDark(this)) {
                    UtilitiesScreen.setTheme(this);
                }
                break;
        }

        // The manual location is reloaded after every child screen, because the location screen
        // stores its result as the default.
        UserDefaultOptions defaultOptions = new UserDefaultOptions(this);
        this.textViewManualLocation.setText(defaultOptions.getString(UserDefaultOptions.Options.ManualLocation, ""));
    }

    /**
     * The activity itself handles the answers of every Dialog_YesNoOK it opens.
     */
    private void setDialogResultListener() {
        dialogResultListener = this;
    }

    /**
     * Dialog Result Listener handler.
     */
    @Override
    public void OnDialogResult(int answer, int id, Context context) {
        if (answer == 0) {
            if (id == PROMPT_AREYOUSURE_PHONE_MONITOR) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RCCOptions rccOptions = new RCCOptions(EmergencyActivity.this);
                        String phoneNum = rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");
                        Utilities.startCall(EmergencyActivity.this, phoneNum);
                    }
                });
            } else if (id == PROMPT_CANCEL_EMERGENCY_WARNING) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onClick_EmergencyCancelButton_Send(true);
                    }
                });
            }
        }
    }


    /**
     * Clears the shown location. The stored default is written only when it is not already empty,
     * which avoids a needless commit.
     */
    @Override
    public boolean onLongClick(View view) {
        this.allowClose = false;
        this.resetEmergencySendTime();
        this.textViewManualLocation.setText("");
        UserDefaultOptions defaultOptions = new UserDefaultOptions(EmergencyActivity.this, false);
        if (!defaultOptions.getString(UserDefaultOptions.Options.ManualLocation, "").isEmpty()) {
            defaultOptions.putString(UserDefaultOptions.Options.ManualLocation, "");
            defaultOptions.commit();
        }
        return true;
    }

    /**
     * Passes transmit results to the pending sender. The emergency sender has priority if both are
     * present.
     */
    @Override
    public void onCommunicationsTransmitResult(boolean success, int resultCode, String attempt) {
        synchronized (messageLock) {
            if (sendEmergencyMessage != null) {
                sendEmergencyMessage.TransmitResult(success, resultCode, attempt);
            } else if (sendEmergencyCancelMessage != null) {
                sendEmergencyCancelMessage.TransmitResult(success, resultCode, attempt);
            }
        }
    }

    /**
     * Configuration info updates the expiry indicator. Monitor-state messages either flag
     * acceptance or confirm a pending send and then resync the local state.
     */
    @Override
    public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE message, Object object) {
        switch (message) {
            case CONFIGURATION_INFO:
                    try {
                        final MonitorCenterConfigurationInformation monitorCenterConfigurationInformation = (MonitorCenterConfigurationInformation) object;
                        // An expire date of 0 leaves the expiry indicator unchanged.
                        if (monitorCenterConfigurationInformation.getExpireDate() != 0) {
                            this.runOnUiThread(new Runnable() {
                                public void run() {
                                    EmergencyActivity.this.indicatorExpireManager.setExpireDays(monitorCenterConfigurationInformation.getExpireDate());
                                }
                            });
                        }
                    } catch (ClassCastException cce) {
                        // not a configuration object, nothing to update
                    }
                    break;
            case MONITOR_STATE:
                try {
                    final MonitorCenterState monitorCenterState = (MonitorCenterState) object;
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            // An acceptance shows the accepted label only when it matches the
                            // state this screen currently holds.
                            if (monitorCenterState.monitorAccepts) {
                                if (monitorCenterState.monitorState == EmergencyActivity.this.monitorState.monitorState) {
                                    EmergencyActivity.this.textViewControlAccepted.setVisibility(View.VISIBLE);
                                    Utilities.ScreenCenteredToast(EmergencyActivity.this, "Center Accepted: " + monitorCenterState.monitorState.name(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Replies to MONITOR_CHANGE or REQUEST_STATE actions are not
                                // confirmations of this screen's sends, so they are not passed to
                                // the senders.
                                if (!(monitorCenterState.actionRequested == CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE || monitorCenterState.actionRequested == CalAMP_Constants.ALONE_ACTION_TYPE.REQUEST_STATE)) {
                                    synchronized (messageLock) {
                                        if (sendEmergencyMessage != null) {
                                            sendEmergencyMessage.ReceiveConfirm(monitorCenterState);
                                        } else if (sendEmergencyCancelMessage != null) {
                                            sendEmergencyCancelMessage.ReceiveConfirm(monitorCenterState);
                                        }
                                    }
                                }

                                // The current state is pulled from the service instead of trusting
                                // the message. The redraw happens only when it differs from the
                                // local copy, which avoids repeated finish checks.
                                if (EmergencyActivity.this.safetylinkServiceIsBound) {
                                    MonitorCenterState currentState = EmergencyActivity.this.safetylinkService.GetCurrentMonitorState();
                                    if (!currentState.equals(EmergencyActivity.this.monitorState)) {
                                        CalAMP_Constants.MONITOR_CENTER_STATE oldState;  // copy old into existing monitor state
                                        synchronized (EmergencyActivity.this.monitorState) {
                                            oldState = EmergencyActivity.this.monitorState.monitorState;
                                            EmergencyActivity.this.monitorState.CopyFrom(currentState);
                                        }
                                        updateScreenComponents(oldState);
                                    }
                                }
                            }
                        }
                    });
                } catch (ClassCastException cce) {
                    // A non-state object is logged and dropped without changing the screen.
                    Log.d(TAG, "BAD MonitorCenterState object");
                }
                break;
        }
    }

    /**
     * These listener callbacks are required by the interfaces, but this screen does not react to
     * them.
     */
    @Override
    public void onClick_CallSign(View view) {
    }

    @Override
    public void onCommunicationsStatusChange(CommunicationsState.Status inbound, String outbound) {
    }

    @Override
    public void onCommunicationsStateChange(CommunicationsState state) {
    }

    @Override
    public void onCommunicationsConnectionStatusChange(ConnectionStatus connectionStatus) {
    }

    /**
     * Every update is posted to the UI thread. The snapshot kept here is the one the send paths
     * check for GPS quality.
     */
    @Override
    public void updateIndicatorStatus(final IndicatorStatus _indicatorStatus) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                indicatorStatus.set(_indicatorStatus);

                if (_indicatorStatus.ShowCompanion()) {
                    ((RelativeLayout) findViewById(R.id.slcStatusIndicator)).setVisibility(View.VISIBLE);
                } else {
                    ((RelativeLayout) findViewById(R.id.slcStatusIndicator)).setVisibility(View.INVISIBLE);
                }

                indicatorManagerSLP.update(_indicatorStatus.statusOfCompanion());
                indicatorManagerGPS.update(_indicatorStatus.statusOfGPS());
                indicatorManagerMON.update(_indicatorStatus.statusOfMON());
                indicatorManagerSVR.update(_indicatorStatus.statusOfSVR());
            }
        });
    }

    /**
     * Handle the results from the Send Messages back from the service communications related to emergency actions
     */

    @Override
    public void OnSendResult(int result, Object actionObject, int peripheral_id) {
        // An action object that is not one of the enum values becomes NULL, which matches neither
        // the emergency nor the cancel checks below.
        CalAMP_Constants.ALONE_ACTION_TYPE action;
        try {
            action = (CalAMP_Constants.ALONE_ACTION_TYPE) actionObject;
        } catch (ClassCastException cce) {
            action = CalAMP_Constants.ALONE_ACTION_TYPE.NULL;
        }
        final CalAMP_Constants.ALONE_ACTION_TYPE finalAction = action;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (peripheral_id) {
                    // For peripheral 4 only emergency and cancel results are handled. The pending
                    // sender is dropped and the buttons are set for the new situation.
                    case 4:
                        if (finalAction == CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY || finalAction == CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY_CANCEL) {
                            synchronized (messageLock) {
                                if (sendEmergencyMessage != null) {
                                    sendEmergencyMessage.Cancel();
                                    sendEmergencyMessage = null;
                                } else if (sendEmergencyCancelMessage != null) {
                                    sendEmergencyCancelMessage.Cancel();
                                    sendEmergencyCancelMessage = null;
                                }
                            }
                            // After an emergency send, only cancel remains enabled, the elapsed
                            // clock starts and the countdown is disarmed. After a cancel, both
                            // buttons are enabled again.
                            if (finalAction == CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY) {
                                setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                                setImageButtonState(false, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                                emergencyStartTime = SystemClock.elapsedRealtime();
                                emergencySendTime.set(0);  // cancel timer until call back from MC
                            } else {
                                setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                                setImageButtonState(true, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                            }
                            emergencyActionInProgress = false;
                        }
                        break;

                    default:
                        switch (result) {
                            case 0:  // drop the pending message and send it again
                                synchronized (messageLock) {
                                    if (sendEmergencyMessage != null) {
                                        sendEmergencyMessage.Cancel();
                                        sendEmergencyMessage = null;
                                    } else if (sendEmergencyCancelMessage != null) {
                                        sendEmergencyCancelMessage.Cancel();
                                        sendEmergencyCancelMessage = null;
                                    }
                                }
                                // The retry passes a null view or false so that the no-location
                                // warning is not shown a second time.
                                if (finalAction == CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY) {
                                    emergencyActionInProgress = false;
                                    onClick_EmergencySendButton(null);
                                } else {
                                    onClick_EmergencyCancelButton_Send(false);
                                }
                                break;

                            // Results 1 and 5 drop the sender and restore the buttons. A failed
                            // emergency resets the clock; a cancel leaves only cancel enabled.
                            case 1:
                            case 5:
                                synchronized (messageLock) {
                                    if (sendEmergencyMessage != null) {
                                        sendEmergencyMessage.Cancel();
                                        sendEmergencyMessage = null;
                                    } else if (sendEmergencyCancelMessage != null) {
                                        sendEmergencyCancelMessage.Cancel();
                                        sendEmergencyCancelMessage = null;
                                    }
                                }
                                if (finalAction == CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY) {
                                    setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                                    setImageButtonState(true, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                                    emergencyStartTime = 0;
                                } else {
                                    setImageButtonState(true, R.id.imageButtonEmergencyCancel, R.id.textButtonEmergencyCancel, R.id.imageViewBGEmergencyCancel);
                                    setImageButtonState(false, R.id.imageButtonEmergencySend, R.id.textButtonEmergencySend, R.id.imageViewBGEmergencySend);
                                }
                                emergencyActionInProgress = false;
                                invalidateOptionsMenu();
                                emergencySendTime.set(0);
                                // If use is no longer allowed, a redraw from INVALID runs the
                                // close checks. The sender was cleared just above, so the screen
                                // will finish.
                                if (!monitorState.isUseAllowed()) {
                                    updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
                                }
                                break;

                            // Result 2 disarms the countdown, drops the sender and closes the
                            // screen as cancelled.
                            case 2:
                                emergencySendTime.set(0);
                                synchronized (messageLock) {
                                    if (sendEmergencyMessage != null) {
                                        sendEmergencyMessage.Cancel();
                                        sendEmergencyMessage = null;
                                    } else if (sendEmergencyCancelMessage != null) {
                                        sendEmergencyCancelMessage.Cancel();
                                        sendEmergencyCancelMessage = null;
                                    }
                                }
                                setResult(Activity.RESULT_CANCELED);  // onActivityResult code
                                finish();
                                break;

                            default:
                                // Only peripheral 3 reports success. Example: an EMERGENCY action
                                // shows "Emergency Sent Successfully.", and a NULL action shows "
                                // Sent Successfully.".
                                if (peripheral_id == 3) {
                                    String successType;
                                    if (finalAction == CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY) {
                                        successType = "Emergency";
                                    } else if (finalAction == CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY_CANCEL) {
                                        successType = "Cancel";
                                    } else {
                                        successType = "";
                                    }
                                    Utilities.ScreenCenteredToast(getApplicationContext(), successType + " Sent Successfully.", Toast.LENGTH_SHORT).show();
                                    // After a successful emergency, the configured emergency
                                    // number is dialled if one is set. When startCall returns
                                    // false, the no-service notice is shown instead.
                                    if (finalAction == CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY) {
                                        RCCOptions rccOptions = new RCCOptions(EmergencyActivity.this);
                                        String emergencyNumber = rccOptions.getString(RCCOptions.Options.EmergencyPhoneNumber, "");
                                        if (!emergencyNumber.isEmpty()) {
                                            if (!Utilities.startCall(EmergencyActivity.this, emergencyNumber)) {
                                                new Dialog_YesNoOK(dialogResultListener, EmergencyActivity.this).adviseUser("No Phone Service",
                                                        "Unable to complete the call as there is currently NO phone service available.",
                                                        Dialog_YesNoOK.DialogType.OK, PROMPT_NO_CALL_SERVICE);
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                }
            }
        });
    }


    /**
     *
     * Local Timer methods - all UI timed updates originate here
     *
     */

    private void startCheckTimer() {
        // The timer is daemon-backed, so it does not keep the process alive. The first tick comes
        // after 1 s and then every 1 s, and a second call does nothing while a timer exists.
        if (this.checkTimer == null) {
            this.checkTimer = new Timer(getClass().getSimpleName() + " Timer", true);
            this.checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }
            }, 1000, 1000);
        }
    }

    /**
     * Cancel stops future ticks and purge drops the cancelled task. Nulling the field lets
     * startCheckTimer create a new timer later.
     */
    private void stopCheckTimer() {
        if (this.checkTimer != null) {
            this.checkTimer.cancel();
            this.checkTimer.purge();
            this.checkTimer = null;
        }
    }

    /**
     * Runs on the Timer thread and only posts the work, so all view and state changes happen on
     * the UI thread.
     */
    private void timerMethod() {
        this.runOnUiThread(this.timerExpired);
    }

    final Runnable timerExpired = new Runnable() {
        @Override
        public void run() {
            // Nothing happens while monitor use is not allowed, including the auto-send and the
            // timeout checks.
            if (EmergencyActivity.this.monitorState.isUseAllowed()) {
                if (EmergencyActivity.this.activityVisible) {
                    updateSignOffTime();
                    if (monitorState.isHazardTimeValid()) {
                        updateHazardTime();
                    } else if (monitorState.isSafetyTimeValid()) {
                        updateSafetyTime();
                    }
                }

                // An armed deadline shows the remaining time. Example: deadline 120000 and now
                // 105500 leave 14500 ms to format. Once due, a send is started unless one is
                // already in flight; the deadline is not cleared here, and the in-progress flag
                // stops repeats.
                long mTimeToSent = emergencySendTime.get();
                if (mTimeToSent != 0) {
                    String timerString = "Time till " + ScreenConstants.Codes.EMERGENCY.toString(wants10Codes) + " send:  ";
                    long timeToSend = mTimeToSent - SystemClock.elapsedRealtime();
                    if (timeToSend > 0) {
                        timerString += Utilities.formatInterval(timeToSend);
                    } else {
                        if (!emergencyActionInProgress) {
                            timerString += "00:00:00";
                            onClick_EmergencySendButton(null);
                        }
                    }
                    if (activityVisible) {
                        textViewNotice.setText(timerString);
                    }
                } else if (monitorState.isOn() && emergencyStartTime != 0) {
                    String timerString = "Time in " + ScreenConstants.Codes.EMERGENCY.toString(wants10Codes) + ":  ";
                    long time = SystemClock.elapsedRealtime() - emergencyStartTime;
                    if (time > 0) {
                        timerString += Utilities.formatInterval(time);
                    } else {
                        timerString += "00:00:00";
                    }
                    if (activityVisible) {
                        textViewNotice.setText(timerString);
                    }
                }

                // Once per second each pending sender checks whether the monitor has timed out on
                // its reply.
                synchronized (messageLock) {
                    if (sendEmergencyMessage != null) {
                        sendEmergencyMessage.CheckMonitorTimeout();
                    }
                    if (sendEmergencyCancelMessage != null) {
                        sendEmergencyCancelMessage.CheckMonitorTimeout();
                    }
                }
            }
        }
    };


}
