/*
 * Runs the main monitoring screen. Once the communication permissions are granted it binds to
 * SafetyLinkService, copies the service's monitor-center state into a local MonitorCenterState,
 * and redraws the buttons, timers and menu from that copy in updateScreenComponents. User actions
 * take one of two paths: they launch a child activity with a numeric request code that
 * onActivityResult matches later, or they send a check-in or safety-timer message through
 * ActivitySendMessage objects kept under messageLock. The service answers through listener
 * callbacks that may arrive off the UI thread, so each of them posts its view work with
 * runOnUiThread. A one-second timer refreshes the countdowns and lets pending messages detect a
 * monitor timeout. Small SharedPreferences files keep the alive, billing and journey flags across
 * process restarts.
 */
package com.cytetix.safetylink;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CalAMP_GenericChangeInfo;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.MessageRecord;
import com.cytetix.calamp.MonitorCenterConfigurationInformation;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.common.ActivitySendGeneralMessage;
import com.cytetix.common.ActivitySendMessage;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.IndicatorExpireManager;
import com.cytetix.common.IndicatorImageManager;
import com.cytetix.common.SendMessageListener;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesCompanion;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.common.Utils;
import com.cytetix.common.permissions.PermissionsCheckActivity;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.JourneyBillingOptions;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.configuration.StorageRecentLocations;
import com.cytetix.configuration.ThemeOptions;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.pendant.PendantUtilities;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IndicatorStatus;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkIndicatorStatusListener;
import com.cytetix.service.SafetyLinkService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements every listener interface itself, so one object receives the service's indicator and
 * communications callbacks, the Yes/No dialog answers, the send-result notices and the long
 * presses. Callbacks that touch views are wrapped in runOnUiThread because they are not assumed to
 * arrive on the UI thread.
 */
public class MainActivity extends PermissionsCheckActivity implements SafetyLinkIndicatorStatusListener,
		SafetyLinkCommunicationsListener,
		DialogResultListener,
		SendMessageListener,
		View.OnLongClickListener {
    private static final String TAG = "MainActivity";
	/**
	 * Only decides whether the hidden diagnostic log menu item is shown when the hidden group is
	 * revealed; see onPrepareOptionsMenu.
	 */
	private static final boolean EnableLog = false;
	private static final boolean EnableSpecialLog = false;
	/**
	 * Name of the preference file that setKillActive writes. It holds KilledDestroyedTag=true from
	 * onCreate until onDestroy or an explicit exit, which clear the whole file. A present entry
	 * therefore means the screen started and has not passed through one of those shutdown paths.
	 */
	public static final String KilledDestroyedName = "killed_destroyed_shared";
	public static final String KilledDestroyedTag = "killed";
	/**
	 * Name and key of the preference file that remembers the application version for which the
	 * What's New dialog was last shown. requestWhatsNew compares that version with the current
	 * one.
	 */
	public static final String WhatsNewName = "whats_new_shared";
	public static final String WhatsNewTag = "whats_new";


	/**
	 * Cached result of are10CodesAllowed. It is recomputed in onCreate and on every onResume. It
	 * selects the menu resource and the label text returned by ScreenConstants.Codes, and it feeds
	 * MonitorCenterState.getMonitorStatus.
	 */
	private boolean wants10Codes;
	
	private ImageView indicatorImageSLP;
	private	ImageView indicatorImageGPS;
	private	ImageView indicatorImageMON;
	private	ImageView indicatorImageSVR;
	/**
	 * One IndicatorImageManager drives each status ImageView. updateIndicatorStatus feeds them and
	 * onStop cancels them.
	 */
	private IndicatorImageManager indicatorManagerSLP;
	private IndicatorImageManager indicatorManagerGPS;
	private IndicatorImageManager indicatorManagerMON;
	private IndicatorImageManager indicatorManagerSVR;
	private IndicatorExpireManager indicatorExpireManager;
	
	/**
	 * The *Running flags are re-entry guards. Each is set when its child screen or dialog is
	 * started and cleared in the matching onActivityResult case or dialog answer, so a second tap
	 * while that screen is open does nothing.
	 */
	private	boolean signOnRunning;
	private	boolean signOffRunning;

	private	boolean changeSignOffRunning;
	private	boolean manualLocationRunning;
	private	boolean assistIsRunning;
	private	boolean hazardIsRunning;
	private	boolean emergencyIsRunning;
	/**
	 * Set by onResume when the service asked for a state change before the binding finished. The
	 * request is replayed once the emergency button becomes enabled (setImageButtonState) or when
	 * onClick_EmergencyButton consumes it. The cause string travels with it.
	 */
	private	boolean emergencyDelayedPending;
	private	String  emergencyDelayedPendingCause;
	private	boolean messagesRunning;
	private	boolean journeyIsRunning;
	private	boolean preferencesRunning;
	/**
	 * Snapshot of whether the theme was dark when Preferences opened. Request code 14 compares it
	 * with the current theme and reapplies the theme only when it changed.
	 */
	private	boolean wasPreferenceThemeDark;
	private	boolean safetyTimeEDRunning;
	private	boolean escalationIsRunning;
	
	private	TextView textViewCallSign;
	private	TextView textViewSafetyLinkState;
	private	TextView textViewOptionState;
	private	TextView textViewSignOffTime;
	private	TextView textViewSignOffTimeMore;
	private	TextView textViewSignOffTimeLabel;
	private	TextView textViewSafetyTime;
	private	TextView textViewSafetyTimeMore;
	private	TextView textViewSafetyTimeLabel;
	private	TextView textViewManualLocation;
	private	TextView textViewManualLocationMore;
	
	private	Timer checkTimer;
	private	Toast youAreSignedIn;
	private EditText editTextComments;

	/**
	 * Theme colours resolved once in onCreate. The timer refreshers switch the labels between
	 * these colours and SL_red when a time is overdue or disabled.
	 */
	private	int SL_LabelTextColor;
	private	int SL_FieldTextColor;
	private	int SL_red;

	/**
	 * Bundle keys for the three flags that onSaveInstanceState stores and onCreate restores.
	 */
	private	final String signedInStateName = "signedInState";
	private	boolean	signedInState = false;
	private	final String runAsLiteName = "runAsLite";
	private	boolean runAsLite;
	private	final String billingStateOnName = "billingStateOn";
	/**
	 * billingStateOn means billing is currently active and is mirrored to billing storage.
	 * billingAllowed comes from the configuration and is forced false in Journey theme.
	 * billingMenuItemsEnabled only becomes true once all primary action buttons are enabled.
	 */
	private	boolean billingStateOn = false;
	private	boolean billingAllowed = false;
	private	boolean billingMenuItemsEnabled = false;
	private	boolean phoneContactAllowed = false;
	/**
	 * Both default to true and are overwritten from RCCOptions in doStartup. When false, the
	 * matching "more" indicator stays hidden and the matching tap handler returns early.
	 */
	private	boolean allowDisableSafetyTimer = true;
	private	boolean allowEditSignOffTime = true;
	/**
	 * Revealed by tapping the call sign (onClick_CallSign) and reset in onStop, so the hidden
	 * diagnostic menu group lasts only while the screen stays visible.
	 */
	private boolean enableHiddenMenuItems;
	/**
	 * Points at this activity once setDialogResultListener runs at the end of onCreate. Every
	 * Dialog_YesNoOK receives it, so the answers arrive in OnDialogResult.
	 */
	private DialogResultListener dialogResultListener;

	/**
	 * Each field is non-null while its message waits for a transmit result, a monitor confirmation
	 * or a timeout. The timer thread, the service callbacks and the UI thread all read and clear
	 * these fields, so every access is inside synchronized(messageLock).
	 */
	private ActivitySendMessage checkinSendMessage;
	private ActivitySendGeneralMessage safetyTimerDisableSendMessage;
	private ActivitySendGeneralMessage safetyTimerEnableSendMessage;

	/**
	 * The UI's own copy of the monitor state. It starts INVALID, so isUseAllowed is false and
	 * every action stays disabled until the service's state is copied in. It also serves as the
	 * lock around CopyFrom, so a copy is never half-applied while it is read.
	 */
	private MonitorCenterState monitorState = new MonitorCenterState(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
	private IndicatorStatus indicatorStatus = new IndicatorStatus();
	/**
	 * Guards the three pending-message fields above.
	 */
	private Object messageLock = new Object();
	
	/**
	 * The presence of the tag means the flag is on. setJourneyStorage and setBillingStorage clear
	 * the whole file to turn it off, so onCreate can test presence with contains.
	 */
	private static final String JourneyStorageName = "journey_storage_shared";
	private static final String JourneyStorageTag = "journay";
	private static final String BillingStorageName = "billing_storage_shared";
	private static final String BillingStorageTag = "billing";
	private boolean journeyStateStarted = false;
	private boolean JourneyThemeDisplayed;

	/**
	 * Used only when Utilities' device check is true. If a critical state arrives while paused,
	 * the child screen to open is recorded in startOnResumeWhat and onResume launches it instead.
	 */
	private boolean isPaused;
	private boolean startOnResume;
	private CalAMP_Constants.MONITOR_CENTER_STATE startOnResumeWhat;

	
    /**
     * Dialog context ids. They are passed to Dialog_YesNoOK.adviseUser and returned as the context
     * argument of OnDialogResult to tell the prompts apart.
     */
    private final static int PROMPT_AREYOUSURE_PHONE_MONITOR		= 1;
    private final static int PROMPT_AREYOUSURE_DISABLE_SAFETY		= 50;
    private final static int PROMPT_AREYOUSURE_ENABLE_SAFETY		= 51;
    private final static int PROMPT_AREYOUSURE_EXIT					= 52;
    private final static int PROMPT_NO_CALL_SERVICE					= 99;

	/**
	 * Compared with the granted list by Arrays.deepEquals in onPermissionsGranted, so the callback
	 * must report exactly these entries in this order to trigger the follow-up.
	 */
	private final String[] PHONE_CALL_PERMISSIONS = { Manifest.permission.CALL_PHONE };
	private final String[] COMMUNICATION_PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
														Manifest.permission.ACCESS_FINE_LOCATION };



	/**
	 * safetylinkService is valid only while safetylinkServiceIsBound is true.
	 * safetylinkServiceStarted records that a start intent was issued, and onDestroy then sends
	 * STOP.
	 */
	private SafetyLinkService safetylinkService;
	private boolean safetylinkServiceIsBound;
	private boolean safetylinkServiceStarted;
	private ServiceConnection safetylinkConnection;
	
	/**
	 * Registered in onResume and unregistered in onPause, so alert dialogs only appear while the
	 * screen is in the foreground; alerts raised in the background are picked up by the status
	 * checks in onResume.
	 */
	private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			  String action = intent.getAction();

			  if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action)) {
				  GlobalData.GetEscalationAlertStatus();
				  String alert_text = intent.getStringExtra("escalation_alert_text");
				  if (alert_text == null) {
					  alert_text = "";
				  }
				  Utilities.generateAlertDialog(MainActivity.this, alert_text);
				  notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);	// User acknowledged escalation change
			  }
			  else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action)) {
				  // For a text-message alert it echoes the id back as message_alert_read (-1 if
				  // the extra is missing), shows the text and clears the text-message
				  // notification, so the service and the status bar agree the user has seen it.
				  GlobalData.GetMessageAlertStatus();
				  long id = intent.getLongExtra("message_alert_id", -1);
				  Intent lintent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
				  lintent.putExtra("message_alert_id", id);
				  LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(lintent);
				  Utilities.generateMessageAlertDialog(MainActivity.this, intent.getStringExtra("message_alert_msg"));
				  notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);	// User acknowledged msg Sent/Rcvd
			  }
		  }
	};
	private boolean activityVisible;


	/**
	 * Wraps the base context with the Calligraphy library so the custom fonts named by theme
	 * attributes apply to this activity's views.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Builds the UI in its idle state: every action button is disabled until the service reports a
	 * usable monitor state. Binding to the service does not happen here but after the
	 * communication permissions are granted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be applied before setContentView and before resolveAttribute below. The
		// Journey theme picks a different layout with a Journey button in place of the Hazard
		// button.
		UtilitiesScreen.setTheme(this);
		JourneyThemeDisplayed = UtilitiesScreen.getTheme(this) == ThemeOptions.THEME_TYPE.TelelinkJourney;
		setContentView(JourneyThemeDisplayed ? R.layout.activity_main_journey : R.layout.activity_main);

		ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setLogo(UtilitiesScreen.getThemeLogo(this));

		// Want simple non-bold text font for the ActionBarTitle
	    actionBar.setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_main, R.attr.SL_RegularFont, this));
		// Hides the outline drawn around the background images behind the primary buttons.
		UtilitiesScreen.hideButtonOutline(new int[] {R.id.imageViewBGAssist, R.id.imageViewBGEmergency,
										R.id.imageViewBGHazard, R.id.imageViewBGJourney, R.id.imageViewBGCheckin }, this);

		isPaused = false;
		startOnResume = false;
		startOnResumeWhat = CalAMP_Constants.MONITOR_CENTER_STATE.INVALID;
		
		// Read early so labels and the menu are correct on first draw.
		wants10Codes = are10CodesAllowed();

		// The same TypedValue is reused. Each resolveAttribute overwrites resourceId before it is
		// read, so the order of the two calls per colour matters.
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = this.getTheme();
		
		theme.resolveAttribute(R.attr.SL_BodyFieldLabelTextColor, typedValue, true);
		SL_LabelTextColor = this.getResources().getColor(typedValue.resourceId);
		theme.resolveAttribute(R.attr.SL_BodyFieldTextColor, typedValue, true);
		SL_FieldTextColor = this.getResources().getColor(typedValue.resourceId);
		SL_red = this.getResources().getColor(R.color.SL_red);
	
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
		textViewOptionState = (TextView) findViewById(R.id.textViewOptionState);
		textViewSignOffTime = (TextView) findViewById(R.id.textViewSignOffTime);	
		textViewSignOffTimeMore = (TextView) findViewById(R.id.textViewSignOffTimeMore);	
		textViewSignOffTimeLabel = (TextView) findViewById(R.id.textViewSignOffTimeLabel);	
		textViewSafetyTime = (TextView) findViewById(R.id.textViewSafetyTime);	
		textViewSafetyTimeMore = (TextView) findViewById(R.id.textViewSafetyTimeMore);	
		textViewSafetyTimeLabel = (TextView) findViewById(R.id.textViewSafetyTimeLabel);	
		textViewManualLocation = (TextView) findViewById(R.id.textViewManualLocation);	
		// A long press on the manual location clears it (see onLongClick).
		textViewManualLocation.setOnLongClickListener(this);
		textViewManualLocationMore = (TextView) findViewById(R.id.textViewManualLocationMore);	
		textViewSignOffTime.setText(getResources().getString(R.string.SignOffTextDefault));	
		textViewSignOffTimeMore.setVisibility(View.INVISIBLE);	
		textViewSafetyTime.setText(getResources().getString(R.string.SafetyTimerTextDefault));	
		textViewSafetyTimeMore.setVisibility(View.INVISIBLE);

		UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
		textViewManualLocation.setText(userDefaultOptions.getString(UserDefaultOptions.Options.ManualLocation, ""));	
		textViewManualLocationMore.setVisibility(View.INVISIBLE);

		// Long press to clear the text in the EditText comments field
	    editTextComments = (EditText)findViewById(R.id.watchedEditTextComments);
		// Comments can be cleared with a long press. The field stays disabled until
		// updateScreenComponents sees the monitor state On.
		editTextComments.setOnLongClickListener(this);
	    editTextComments.setEnabled(false);
		// No Emoji characters allowed in input field
		editTextComments.setFilters(new InputFilter[] { new EmojiInputFilter() });
		
		// All primary and secondary buttons start disabled. Only Hazard or Journey exists,
		// depending on the theme, so only one of them is touched. Passing -1 means the button has
		// no text or background companion view.
		enableHiddenMenuItems = false;	// initialize
		setImageButtonState(false, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
		setImageButtonState(false, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
		if (!JourneyThemeDisplayed) {
			setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
		} else {
			setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
		}
		setImageButtonState(false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);

		setImageButtonState(false, R.id.imageButtonPhone, -1, -1);
		setImageButtonState(false, R.id.imageButtonMessages, -1, -1);
		setImageButtonState(false, R.id.imageButtonSettings, -1, -1);

		// Restores flags saved by onSaveInstanceState. For billing, the storage check below can
		// still turn it on.
		if (savedInstanceState != null) {
			signedInState = savedInstanceState.getBoolean(signedInStateName);
			billingStateOn = savedInstanceState.getBoolean(billingStateOnName);
			runAsLite = savedInstanceState.getBoolean(runAsLiteName);
		}
		// Since we are running, record so we know we are active
		setKillActive(true);

		// Startup: Need to see if we are in the billing state
		SharedPreferences bs = getSharedPreferences(BillingStorageName, MODE_PRIVATE);
		// Persistent billing storage overrides the bundle. If the tag exists billing is on. Then
		// setBillingStorage writes the merged value back, and it does nothing when storage already
		// matches.
		if (bs.contains(BillingStorageTag)) {
			billingStateOn = true;
		}
		setBillingStorage(billingStateOn);

		// Startup: Need to see if we are in the journey state?
		SharedPreferences js = getSharedPreferences(JourneyStorageName, MODE_PRIVATE);
		// Only an existing journey entry changes journeyStateStarted. Without it the field keeps
		// its default false.
		if (js.contains(JourneyStorageTag)) {
			journeyStateStarted = js.getBoolean(JourneyStorageTag, false);
			setJourneyStorage(journeyStateStarted);
		}

		// Determine what days are left
		indicatorExpireManager.setExpireDays();

		// Binding to the service waits for these permissions; onPermissionsGranted calls
		// startServiceConnection once both are granted.
		requestPermissions(COMMUNICATION_PERMISSIONS);

		// Dialog volume follows the notification stream
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		// Must run before any Dialog_YesNoOK is created, because those dialogs receive
		// dialogResultListener.
		setDialogResultListener();
	}


	/**
	 * Routes a grant to its follow-up: the phone permission retries the phone call, and the
	 * communication permissions start the service connection.
	 */
	@Override
	protected void onPermissionsGranted(String... permissionsGranted) {
		super.onPermissionsGranted(permissionsGranted);

		if (Arrays.deepEquals(PHONE_CALL_PERMISSIONS, permissionsGranted)) {
			onClick_PhoneCallButton(null);

		} else if (Arrays.deepEquals(COMMUNICATION_PERMISSIONS, permissionsGranted)) {
			startServiceConnection();
		}
	}

	/**
	 * Passes the launching intent's requestreason extra (-1 when absent) to doStartup. Only 201 is
	 * treated specially there.
	 */
	private void startServiceConnection() {
		int requestreason = getIntent().getIntExtra("requestreason", -1);
		doStartup(requestreason);
	}

	/**
	 * The plain-text display preference overrides the configuration. The result is true only when
	 * that preference is not set to PlainTextValue and RCCOptions allows the option (default
	 * false).
	 */
	private boolean are10CodesAllowed() {
		// Check user preference for plain text style
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String plain_text_style_mode = prefs.getString(this.getResources().getString(R.string.preferences_display_text_style), "");
		boolean plain_text = plain_text_style_mode.equals(this.getResources().getString(R.string.PlainTextValue));
		
		RCCOptions rccOptions = new RCCOptions(this);
		
		return !plain_text && rccOptions.getBoolean(RCCOptions.Options.Allow10CodeOption, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		activityVisible = true;
	}

	/**
	 * Handles a state change the service requested while the screen was away. It then asks the
	 * service for a full status, refreshes the text fields from storage and credentials, replays
	 * any deferred critical screen, registers the alert receiver and shows pending alerts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
        if (safetylinkServiceIsBound) {
			// The request is acted on only when no critical screen is already open.
			// onClick_EmergencyButton reads GlobalData's request to choose requestreason 203, so
			// the request is cleared after that call, not before.
			if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL &&
	    		assistIsRunning == false && emergencyIsRunning == false && hazardIsRunning == false &&
	    		emergencyDelayedPending == false) {
				onClick_EmergencyButton(null); // Received an incoming state change request-do it
				GlobalData.SetStateChangeRequested(CalAMP_Constants.ALONE_ACTION_TYPE.NULL, null); // used once
			}
		} else { // Not ready to handle it yet, save for later processing
			// Before the binding exists the request is moved into emergencyDelayedPending with its
			// cause, and GlobalData's copy is cleared. It fires later when the emergency button is
			// enabled.
			if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
				emergencyDelayedPending = true;
				emergencyDelayedPendingCause = GlobalData.GetStateChangedRequestedCause();
				GlobalData.SetStateChangeRequested(CalAMP_Constants.ALONE_ACTION_TYPE.NULL, null); // used once
			}
		}

		wants10Codes = are10CodesAllowed();
		updateFor10Codes();

		// Determine what days are left
		indicatorExpireManager.setExpireDays();
	
		// Try to kick off the service connection.
		Intent intent = new Intent(MainActivity.this, SafetyLinkService.class);
		// GET_ALL_STATUS makes the service push its current state, which arrives through the
		// listener callbacks.
		intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.GET_ALL_STATUS);
		Utils.startService(this, intent);
		
		safetylinkServiceStarted = true;	// assume it started

		CredentialOptions credentialOptions = new CredentialOptions(this);
        textViewCallSign.setText(credentialOptions.getString(CredentialOptions.Options.Callsign, ""));	

		UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
		textViewManualLocation.setText(userDefaultOptions.getString(UserDefaultOptions.Options.ManualLocation, ""));	

		TextView textViewSafetyLinkState = (TextView) findViewById(R.id.textViewSafetyLinkState);
        // The view is looked up again here instead of using the field; both refer to the same id.
        textViewSafetyLinkState.setText(monitorState.getMonitorStatus(wants10Codes));
		invalidateOptionsMenu();
        // INVALID as the old state means "no previous state". updateScreenComponents then redraws
        // everything without stopping location updates.
        updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
    
        // Replays a critical screen that updateScreenComponents deferred while paused. Request
        // codes 5, 6 and 7 match the Assist, Emergency and Hazard cases of onActivityResult, and
        // requestreason 200 is the same value used for state-triggered launches.
        if (Utilities.isBlackBerry()) {
    	    isPaused = false;
    	    if (startOnResume) {
    	    	startOnResume = false;
    	    	switch(startOnResumeWhat) {
    	    	case ASSIST:
    				intent = new Intent(this, AssistActivity.class);
    				intent.putExtra("requestreason", 200);
	    			startActivityForResult(intent, 5);
    	    		break;
    	    		
    	    	case EMERGENCY:
    	    		emergencyDelayedPending = false;
    				intent = new Intent(this, EmergencyActivity.class);
    				intent.putExtra("requestreason", 200);
	    			startActivityForResult(intent, 6);
    	    		break;
    	    		
    	    	case HAZARD:
    				intent = new Intent(this, HazardActivity.class);
    				intent.putExtra("requestreason", 200);
	    			startActivityForResult(intent, 7);
    	    		break;
    	    		
    	    	default:
    	    		break;
    	    	}
    	    	startOnResumeWhat = CalAMP_Constants.MONITOR_CENTER_STATE.INVALID;
    	    }
        }

		// Determine if any messages rcvd or alerts pending
		IntentFilter filter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
		// Unregistered in onPause, so each resume pairs with exactly one registration.
		filter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
		LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, filter);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// An escalation alert raised while the screen was away is shown now and its notification
		// cancelled.
		if (GlobalData.GetEscalationAlertStatus()) {
			notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);	// User acknowledged escalation change
			Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
		}
		// Walks the service's received messages. Each unread one is marked read in the service and
		// shown in its own dialog, so after a configuration change the UI and the service report
		// the same unread set.
		if (safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus()) {
			notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);	// User acknowledged msg Sent/Rcvd
			Iterator<MessageRecord> iterator = safetylinkService.GetMessagesReceived().iterator();
			
			// Check for unread messages to 'sync' UI across configuration changes
			while (iterator.hasNext()) {
				MessageRecord messageRecord = iterator.next();
				if (messageRecord.getUnread()) {
					safetylinkService.MarkMessageRead(messageRecord.getId());   // Notify service so user sees same as UI
					Utilities.generateMessageAlertDialog(this, messageRecord.getText());
				}
			}
		}
	}

	/**
	 * Relabels the timers and primary buttons in the chosen style and rebuilds the menu, whose
	 * resource depends on wants10Codes. The Hazard label is set only when that button exists, that
	 * is, outside the Journey theme.
	 */
	public void updateFor10Codes() {
		invalidateOptionsMenu();
		TextView textViewSignOffTimeLabel = (TextView) findViewById(R.id.textViewSignOffTimeLabel);	
		textViewSignOffTimeLabel.setText(ScreenConstants.Codes.SIGN_OFF_TIMER.toString(wants10Codes));
		TextView textViewSafetyTimeLabel = (TextView) findViewById(R.id.textViewSafetyTimeLabel);	
		textViewSafetyTimeLabel.setText(ScreenConstants.Codes.SAFETY_TIMER.toString(wants10Codes));
		TextView textViewAssist = (TextView) findViewById(R.id.textButtonAssist);
		textViewAssist.setText(ScreenConstants.Codes.ASSIST.toString(wants10Codes));
		TextView textViewEmergency = (TextView) findViewById(R.id.textButtonEmergency);
		textViewEmergency.setText(ScreenConstants.Codes.EMERGENCY.toString(wants10Codes));
		if (!JourneyThemeDisplayed) {
			TextView textViewHazard = (TextView) findViewById(R.id.textButtonHazard);
			textViewHazard.setText(ScreenConstants.Codes.HAZARD.toString(wants10Codes));
		}
		TextView textViewCheckin = (TextView) findViewById(R.id.textButtonCheckin);
		textViewCheckin.setText(ScreenConstants.Codes.CHECK_IN.toString(wants10Codes));
	}
	
	/**
	 * Cancels the signed-in toast and stops listening for alert broadcasts. On devices matched by
	 * Utilities' device check it marks the screen paused and forgets any earlier deferred launch.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (youAreSignedIn != null) {
			youAreSignedIn.cancel();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
		
		if (Utilities.isBlackBerry()) {
			isPaused = true;
			startOnResumeWhat = CalAMP_Constants.MONITOR_CENTER_STATE.INVALID;
		}
	}
	
	/**
	 * Stops the timer's UI refresh (timerMethod checks activityVisible), hides the hidden menu
	 * again and stops the indicator image managers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		activityVisible = false;
		enableHiddenMenuItems = false;
        indicatorManagerSLP.cancel();
        indicatorManagerGPS.cancel();
        indicatorManagerMON.cancel();
        indicatorManagerSVR.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * The order matters: listeners are removed before unbinding, so no callback reaches a screen
	 * whose views are going away. STOP is sent only when a start intent was issued earlier.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
				
		setKillActive(false);	// we are dead-shutting down
		
		textViewManualLocation.setOnLongClickListener(null);
		
		stopCheckTimer();

		cancelPendingMessages();
		
		// Cleared first, so a service callback arriving now skips its bound-only branches.
		safetylinkServiceIsBound = false;
		if (safetylinkService != null) {
		    // Don't want any callbacks from the service if no UI.
		    safetylinkService.removeSafetyLinkCommunicationsListener(this);
		    safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
		}
		if (safetylinkConnection != null) {
			unbindService(safetylinkConnection);
			safetylinkConnection = null;
			safetylinkService = null;
		}

		// Ask the service to stop since the UI is going away.
		if (safetylinkServiceStarted) {
			// Uses startService directly, while the other requests go through Utils.startService.
			Intent intent = new Intent(MainActivity.this, SafetyLinkService.class);
			intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.STOP);
			startService(intent);
			safetylinkServiceStarted = false;
		}
	}

	/**
	 * Cancels and drops every pending outgoing message under messageLock. Called on destroy and
	 * when the service disconnects.
	 */
	private void cancelPendingMessages() {
		synchronized (messageLock) {
			if (safetyTimerDisableSendMessage != null) {
				safetyTimerDisableSendMessage.Cancel();
				safetyTimerDisableSendMessage = null;
			}
			if (safetyTimerEnableSendMessage != null) {
				safetyTimerEnableSendMessage.Cancel();
				safetyTimerEnableSendMessage = null;
			}
			if (checkinSendMessage != null) {
				checkinSendMessage.Cancel();
				checkinSendMessage = null;
			}
		}
	}

	/**
	 * While signed in, Back only shows a reminder toast and the activity stays. Otherwise it
	 * clears the manual location, clears the alive marker and finishes with RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		if (signedInState) {
			youAreSignedIn = Utilities.ScreenCenteredToast(this, "You are Signed In, please Sign Off or use Exit.", Toast.LENGTH_LONG);
			youAreSignedIn.show();
		} else {
			onLongClick(null); // make sure that a persistent record of an edit isn't maintained
			setKillActive(false);	// we are dead-shutting down
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Picks the menu resource by wants10Codes and returns onPrepareOptionsMenu's result, so
	 * visibility rules are applied on first inflation too.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if (wants10Codes) {
			getMenuInflater().inflate(R.menu.main_activity10, menu);
		} else {
			getMenuInflater().inflate(R.menu.main_activity, menu);
		}
		// Want simple non-bold text font for the menu
		UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
		
		return onPrepareOptionsMenu(menu);
	}

	/**
	 * Recomputed after every invalidateOptionsMenu. Sign On and Sign Off toggle on signedInState.
	 * Groups 1 and 3 require a usable monitor state. Billing items show only when billingAllowed,
	 * start or stop by billingStateOn, and are enabled only when the state is usable and the
	 * primary buttons are enabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (youAreSignedIn != null) {
			youAreSignedIn.cancel();
		}
		boolean on = monitorState.isUseAllowed();	
		menu.findItem(R.id.menu_signoff).setVisible(signedInState);
		menu.findItem(R.id.menu_signon).setVisible(!signedInState);
		menu.setGroupEnabled(R.id.normalMainMenuGroup1, on);
		menu.setGroupEnabled(R.id.normalMainMenuGroup3, on);
		
		menu.findItem(R.id.menu_signoff).setEnabled(!signOffRunning && !changeSignOffRunning);

		menu.setGroupVisible(R.id.normalMainMenuGroup4, billingAllowed);
		boolean enabled = on && billingMenuItemsEnabled; // don't allow billing if not signed on, i.e. 'on'
		if (billingAllowed) {
			menu.findItem(R.id.menu_billingstart).setVisible(!billingStateOn);
			menu.findItem(R.id.menu_billingstart).setEnabled(enabled);
			menu.findItem(R.id.menu_billingstop).setVisible(billingStateOn);
			menu.findItem(R.id.menu_billingstop).setEnabled(enabled);
		} else { // don't allow billing start or stop
			menu.findItem(R.id.menu_billingstart).setVisible(false);
			menu.findItem(R.id.menu_billingstop).setVisible(false);
		}

		menu.findItem(R.id.menu_phone_monitor).setEnabled(phoneContactAllowed);

		// Tapping the call sign reveals the hidden diagnostic group. Its email-log item is always
		// hidden, and its log item follows EnableLog.
		if (enableHiddenMenuItems) {
			menu.setGroupVisible(R.id.hiddenMainMenuGroup, true);
			// The log items of the hidden group stay hidden
			menu.findItem(R.id.hidden_menu_log_email).setVisible(false);
			menu.findItem(R.id.hidden_menu_log).setVisible(EnableLog);
		} else {
			menu.setGroupVisible(R.id.hiddenMainMenuGroup, false);
		}
		
		return true;
	}

	/**
	 * Each child screen uses a fixed request code, and the same number is usually also passed as
	 * the "requestcode" extra so the child knows its role; onActivityResult handles the results by
	 * that code.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
		// Handle item selection
		switch (item.getItemId()) {

		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			NavUtils.navigateUpFromSameTask(this);
			return true;

	    // signOnRunning stays true through the whole chain. With an escalation list configured,
	    // ConfigureEscalationsActivity (code 20) runs first and, on OK, starts SignOnActivity
	    // (code 3); otherwise code 3 starts directly. Location is started beforehand so a fix is
	    // available during sign-on.
	    case R.id.menu_signon:
	    	if (signOnRunning == false) {
	    		signOnRunning = true;
	    		menuClick_SignOn_Block();
    			locationStartStop(true, false);
	    		
	    		RCCOptions rccOptions = new RCCOptions(this);
	    		if (rccOptions.optionExists(RCCOptions.Options.EscalationListsURL)) {
	    			if (escalationIsRunning == false) {
		    			escalationIsRunning = true;
						intent = new Intent(this, ConfigureEscalationsActivity.class);
						intent.putExtra("requestcode", 20);
		    			startActivityForResult(intent, 20);
	    			}
	    		} else {
					intent = new Intent(this, SignOnActivity.class);
					intent.putExtra("requestcode", 3);
	    			startActivityForResult(intent, 3);
	    		}
	    	}
			break;

		// Acts only when bound, monitoring is On and no sign-on, sign-off or change is running.
		// Active billing or journey blocks sign-off with a toast. The primary buttons are disabled
		// before SignOnActivity opens with code 12, which marks a sign-off.
		case R.id.menu_signoff:
			if ((safetylinkServiceIsBound) && (signOnRunning == false) && (signOffRunning == false) &&
				(changeSignOffRunning == false) && (monitorState.isOn())) {
				if (billingAllowed && billingStateOn) {
	    			Utilities.ScreenCenteredToast(getApplicationContext(), "You must Stop Billing First!", Toast.LENGTH_LONG).show();
					break;
				} else if (journeyStateStarted) {
	    			Utilities.ScreenCenteredToast(getApplicationContext(), "You must Stop Journey First!", Toast.LENGTH_LONG).show();
					break;
				}
				menuClick_SignOff_Block();
				if (JourneyThemeDisplayed) {
					setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
				} else {
					setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
				}
				setImageButtonState(false, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
				setImageButtonState(false, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
				setImageButtonState(false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);
				intent = new Intent(this, SignOnActivity.class);
				intent.putExtra("requestcode", 12);
				startActivityForResult(intent, 12);
			}
			break;
			
		// The call itself happens in onPermissionsGranted, which calls onClick_PhoneCallButton
		// once CALL_PHONE is granted.
		case R.id.menu_phone_monitor:
			requestPermissions(PHONE_CALL_PERMISSIONS);
			return true;
			
		case R.id.menu_messages:
			onClick_MessageTextButton(null);
			return true;

		case R.id.menu_preferences:
			onClick_PreferencesButton(null);
			return true;

		case R.id.menu_whats_new:
			intent = new Intent(this, WhatsNewActivity.class);
			startActivityForResult(intent, 16);
			break;
			
		case R.id.menu_help:
			intent = new Intent(this, HelpActivity.class);
			startActivityForResult(intent, 13);
			break;
			
		case R.id.menu_billingstart:
			intent = new Intent(this, BillingOnActivity.class);
			intent.putExtra("requestcode", 17);
			startActivityForResult(intent, 17);
			return true;

		case R.id.menu_billingstop:
			intent = new Intent(this, BillingOnActivity.class);
			intent.putExtra("requestcode", 18);
			startActivityForResult(intent, 18);
			return true;

		case R.id.hidden_menu_communication:
			intent = new Intent(this, DiagnosticCommunicationActivity.class);
			startActivityForResult(intent, 100);
			return true;

		case R.id.hidden_menu_location:
			intent = new Intent(this, DiagnosticLocationActivity.class);
			startActivityForResult(intent, 101);
			return true;

		case R.id.hidden_menu_log:
			intent = new Intent(this, DiagnosticLogActivity.class);
			startActivityForResult(intent, 102);
			return true;

		case R.id.hidden_menu_log_email:
			sendLogRecordsEmail();
			break;
			
		case R.id.hidden_menu_system:
			intent = new Intent(this, DiagnosticSystemActivity.class);
			startActivityForResult(intent, 102);
			return true;
			
		// Exit while signed in asks for confirmation, and the exit completes in OnDialogResult.
		// When not signed in it performs the same shutdown as Back.
		case R.id.menu_exit:
			if (signedInState) {
				Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);
		        dialog.adviseUser("Monitoring remains Active!", "Are you sure you want to Exit?", Dialog_YesNoOK.DialogType.YES_NO, PROMPT_AREYOUSURE_EXIT);
			} else {
				onLongClick(null); // make sure that a persistent record of an edit isn't maintained
				setKillActive(false);	// we are dead-shutting down
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The sign-off and sign-on Block/UnBlock pairs hide the "more" indicator beside the sign-off
	 * time while a screen is open and show it again on return. Only the sign-off pair changes
	 * signOffRunning.
	 */
	private void menuClick_SignOff_Block() {
		signOffRunning = true;
		textViewSignOffTimeMore.setVisibility(View.INVISIBLE);
		invalidateOptionsMenu();		
	}

	private void menuClick_SignOff_UnBlock() {
		signOffRunning = false;
		textViewSignOffTimeMore.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();		
	}

	private void menuClick_SignOn_Block() {
		textViewSignOffTimeMore.setVisibility(View.INVISIBLE);
	}

	private void menuClick_SignOn_UnBlock() {
		textViewSignOffTimeMore.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();		
	}

	/**
	 * Sends START_LOCATION or STOP_LOCATION to the service. hold=true adds LocationHold. Sign-on
	 * and sign-off paths use hold, while critical screens use plain start and stop.
	 */
	private	void locationStartStop(boolean start, boolean hold) {

		Intent intent = new Intent(this, SafetyLinkService.class);
		intent.putExtra("RequestType", start ? SafetyLinkService.ServiceRequestType.START_LOCATION : SafetyLinkService.ServiceRequestType.STOP_LOCATION);

		if (hold) {
			intent.putExtra("LocationHold", true);
		}
		Utils.startService(this, intent);
		safetylinkServiceStarted = true;	// assume it started
	}

	/**
	 * Clears the guard flag of the returning screen and applies its result; the numeric result
	 * codes are this app's own. After any result the manual location text is reloaded from
	 * storage, because child screens may have changed it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
				Utilities.ScreenCenteredToast(getApplicationContext(), "Unable to set your information at the server.", Toast.LENGTH_SHORT).show();
			}
			break;

		case 3: // Sign on
			// Result 1 means signed in: location is started with hold and the whole screen
			// redrawn. Results 0, 2 and 3 mean not signed in and location is stopped with hold.
			// Any other result leaves signedInState as it was, but the sign-on guard is still
			// released.
			if (resultCode == 1) {	
				UtilitiesScreen.setTheme(this);
				signedInState = true;
				invalidateOptionsMenu();
				locationStartStop(true, true);
				updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);	// force update all screen components
			} else if (resultCode == 0 || resultCode == 2 || resultCode == 3) {
				UtilitiesScreen.setTheme(this);
				signedInState = false;
				invalidateOptionsMenu();
				locationStartStop(false, true);
			}
			signOnRunning = false;
			menuClick_SignOn_UnBlock();
			break;
			
		case 20: // Configure escalations
			// On OK the chain continues to SignOnActivity with code 3, which releases
			// signOnRunning later. Results 0 and 1 end sign-on here and stop the held location.
			// Other results release neither flag.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(this, SignOnActivity.class);
				intent.putExtra("requestcode", 3);
    			startActivityForResult(intent, 3);
    			escalationIsRunning = false;
			} else if (resultCode == 0 || resultCode == 1) {
				escalationIsRunning = false;
	    		signOnRunning = false;
				menuClick_SignOn_UnBlock();	 // stop signOn processing since escalations failed
    			locationStartStop(false, true);
    		}
			break;

		case 12: // Sign off
			// Result 4 is a completed sign-off. It also turns billing off in memory and in storage
			// before redrawing. Any other result only releases the sign-off guard.
			if (resultCode == 4) {
				signedInState = false;
				menuClick_SignOff_UnBlock();
				billingStateOn = false;
				setBillingStorage(billingStateOn);
				updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
			} else {
				menuClick_SignOff_UnBlock();
			}
			UtilitiesScreen.setTheme(this);
			invalidateOptionsMenu();
			break;
			
		case 11: // Manual location
			// Returning from manual location stops the non-held location started in
			// onClick_ManualLocation.
			onClick_ManualLocation_UnBlock();
    		locationStartStop(false, false);
			break;

		case 5: // Assist
			// Assist and Emergency stop their non-held location on return. Hazard leaves location
			// running. The comment field is cleared because its text was sent with the action.
			assistIsRunning = false;
			locationStartStop(false, false);	
			updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
			editTextComments.setText("");	// clear any comments in the field since they travel with the "message"
			UtilitiesScreen.setTheme(this);
			invalidateOptionsMenu();
			break;

		case 6: // Emergency
			emergencyIsRunning = false;
			locationStartStop(false, false);	
			updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
			editTextComments.setText("");	// clear any comments in the field since they travel with the "message"
			UtilitiesScreen.setTheme(this);
			invalidateOptionsMenu();
			break;

		case 7: // Hazard
			hazardIsRunning = false;
			updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
			editTextComments.setText("");	// clear any comments in the field since they travel with the "message"
			UtilitiesScreen.setTheme(this);
			invalidateOptionsMenu();
			break;

		case 17: // Billing start
			// Billing changes only on the child's own success codes: 1 for start and 2 for stop.
			// Other results leave the current state alone.
			if (resultCode == 1) {
				billingStateOn = true;
				setBillingStorage(billingStateOn);
			}
			break;
			
		case 18: // Billing stop
			if (resultCode == 2) {
				billingStateOn = false;
				setBillingStorage(billingStateOn);
			}
			break;
						
		case 14: // Preferences
			preferencesRunning = false;
			if (wasPreferenceThemeDark != UtilitiesScreen.isThemeDark(this)) {
				UtilitiesScreen.setTheme(this);
			}
			invalidateOptionsMenu();
			break;
						
		case 8: // Change sign off time
			onClick_ChangeSignOffTime_UnBlock();
			updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
			UtilitiesScreen.setTheme(this);
			invalidateOptionsMenu();
			break;						
			
		case 9: // Messages
			messagesRunning = false;
			break;
			
		case 300: //  Journey has been started
			// Journey start succeeds on result 1 and stop on result 2; the guard is released
			// either way.
			if (resultCode == 1) {	
				journeyStateStarted = true;
				setJourneyStorage(journeyStateStarted);
			}
			journeyIsRunning = false;
			break;
			
		case 301: // Journey has been stopped
			if (resultCode == 2) {	
				journeyStateStarted = false;
				setJourneyStorage(journeyStateStarted);
			}
			journeyIsRunning = false;
			break;
						
		default:
			break;
		}
		
		UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
		textViewManualLocation.setText(userDefaultOptions.getString(UserDefaultOptions.Options.ManualLocation, ""));	
	}

    /**
     * true writes KilledDestroyedTag=true; false clears the whole file. commit() is synchronous,
     * so the value is on storage before the process can end.
     */
    private void setKillActive(boolean active) {
		SharedPreferences shared = getSharedPreferences(KilledDestroyedName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		if (!active) {
			editor.clear();
		} else {
			editor.putBoolean(KilledDestroyedTag, true);
		}
		// commit() writes to the underlying permanent storage, since we may be restarting a terminating APP, we need commit().
		editor.commit(); 
    }
	
    /**
     * Skips the write when storage already holds the requested value; an absent tag reads as
     * false. Turning billing off clears the file, so contains() in onCreate then returns false.
     */
    private void setBillingStorage(boolean state) {
		SharedPreferences shared = getSharedPreferences(BillingStorageName, MODE_PRIVATE);
		if (state == shared.getBoolean(BillingStorageTag, false)) {
			return;
		}
		SharedPreferences.Editor editor = shared.edit();
		if (!state) {
			editor.clear();
		} else {
			editor.putBoolean(BillingStorageTag, true);
		}
		// commit() writes to the underlying permanent storage, since we may be restarting a terminating APP, we need commit().
		editor.commit();    	
    }
	
    /**
     * Same scheme as setBillingStorage, applied to the journey file.
     */
    private void setJourneyStorage(boolean state) {
		SharedPreferences shared = getSharedPreferences(JourneyStorageName, MODE_PRIVATE);
		if (state == shared.getBoolean(JourneyStorageTag, false)) {
			return;
		}
		SharedPreferences.Editor editor = shared.edit();
		if (!state) {
			editor.clear();
		} else {
			editor.putBoolean(JourneyStorageTag, true);
		}
		// commit() writes to the underlying permanent storage, since we may be restarting a terminating APP, we need commit().
		editor.commit();    	
    }
    
	/**
	 * With first=true every default preference is wiped before the defaults are loaded again from
	 * the three XML files. The true argument to setDefaultValues makes them read again even if
	 * they were applied before.
	 */
	private void loadDefaultPreferences(boolean first) {
		if (first) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().clear().commit();
		}
		
		PreferenceManager.setDefaultValues(this, R.xml.preferences_notifications, true);
		PreferenceManager.setDefaultValues(this, R.xml.preferences_display, true);
		PreferenceManager.setDefaultValues(this, R.xml.preferences_companion, true);
	}
	
	/**
	 * Requires logging enabled and at least one record. It then opens an ACTION_SENDTO mailto
	 * chooser with the records as the body, and toasts instead if no app can handle it.
	 */
	private	void sendLogRecordsEmail() {
		if (!GlobalData.IsLoggingEnabled()) {
			Utilities.ScreenCenteredToast(getApplicationContext(), "Logging is not enabled.", Toast.LENGTH_SHORT).show();    	
			return;
		}
		if (GlobalData.LoggingRecordCount() == 0) {
			Utilities.ScreenCenteredToast(getApplicationContext(), "No records to send.", Toast.LENGTH_SHORT).show();    	
			return;
		}
    	// Call the email application to send the record messages
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("mailto:"));
		sendIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{""});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Special Logs");
		sendIntent.putExtra(Intent.EXTRA_TEXT, sendLogRecordsMakeBody());

		// Check if a facility to send this email is present
		ComponentName emailComponent = sendIntent.resolveActivity(getPackageManager());
		if (emailComponent != null) {
			startActivity(sendIntent);
		} else {
			Utilities.ScreenCenteredToast(getApplicationContext(), "Error attempting to send email.", Toast.LENGTH_SHORT).show();
		}
    }

	/**
	 * Joins the log records, each followed by the platform line separator. Example: records "a"
	 * and "b" on Android give "a\nb\n".
	 */
	private String sendLogRecordsMakeBody() {
		ArrayList<String> loglist = GlobalData.GetLogList();
        String body = "";

		// Must extract all of the log records
        for(int i = 0; i < loglist.size(); i++) {
        	body = body + loglist.get(i) + System.getProperty("line.separator");
        }
		return body;
	}
	
	/**
	 * requestreason 201 first resets preferences, recent locations and the stored manual location.
	 * It then binds to the service, starts communications, applies RCC and billing options,
	 * prompts for location and Bluetooth settings, shows What's New and starts the one-second
	 * timer.
	 */
	private void doStartup(int requestreason) {
		if (requestreason == 201) {
			// Clear all preferences and saved settings here
			loadDefaultPreferences(true);
			
			// clear recent locations from storage
			new StorageRecentLocations(this, false).saveRecords(null);
			
			// clear manual location from storage
			UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this, false);
			userDefaultOptions.putString(UserDefaultOptions.Options.ManualLocation, "");
			userDefaultOptions.commit();
		}
		
		// On connection it registers both listeners and then pulls the current state. Doing it in
		// that order means a change reported between the two steps is not missed.
		safetylinkConnection = new ServiceConnection() {
		    @Override
		    public void onServiceConnected(ComponentName name, IBinder service) {
				SafetyLinkService.SafetyLinkBinder b = (SafetyLinkService.SafetyLinkBinder) service;
				safetylinkService = b.getService();
				safetylinkServiceIsBound = true;
				// Register for callbacks.
				safetylinkService.addSafetyLinkCommunicationsListener(MainActivity.this);
				safetylinkService.addSafetyLinkIndicatorStatusListener(MainActivity.this);
				
				// Retrieve current state of the monitor center.
				MonitorCenterState currentState = safetylinkService.GetCurrentMonitorState();
				CalAMP_Constants.MONITOR_CENTER_STATE currentMons;
				
				// Make sure we don't copy and use the new state while UI is using it
				synchronized (monitorState) {
					// The previous state is kept so updateScreenComponents can tell transitions
					// apart. On first connection it is INVALID, so no location stop is triggered.
					currentMons = monitorState.monitorState;	// save off the current state from UI
					monitorState.CopyFrom(currentState);	// update the UI's state with the current shared state
				}
				updateScreenComponents(currentMons);
				
				indicatorStatus.set(safetylinkService.GetCurrentIndicatorStatus());
				updateIndicatorStatus(indicatorStatus);
		    }
		
		    @Override
		    public void onServiceDisconnected(ComponentName name) {
		    	safetylinkServiceIsBound = false;
				safetylinkService = null;

				cancelPendingMessages();	// Don't use messages, client is dormant
		    }
		};

		Intent intent = new Intent(this, SafetyLinkService.class);
		
		// bindService returns immediately; the service object ("safetylinkService")
		// becomes available once the ServiceConnection callback runs.
		bindService(intent, safetylinkConnection, BIND_AUTO_CREATE);

		// Also start the communications so the current status is sent by the service.
		intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.START_COMMUNICATIONS);
		// The same intent that was just used for binding is reused; the START_COMMUNICATIONS extra
		// is added after bindService.
		Utils.startService(this, intent);
		safetylinkServiceStarted = true;	// assume it started

		textViewManualLocationMore.setVisibility(View.VISIBLE);	
		
		RCCOptions rccOptions = new RCCOptions(this);
		runAsLite = rccOptions.getBoolean(RCCOptions.Options.RunAsLite, false);
		allowDisableSafetyTimer = rccOptions.getBoolean(RCCOptions.Options.AllowDisableSafetyTimer, true);
		if (!allowDisableSafetyTimer) {
			textViewSafetyTimeMore.setVisibility(View.INVISIBLE);	
		}
		allowEditSignOffTime = rccOptions.getBoolean(RCCOptions.Options.AllowEditSignOffTime, true);
		if (!allowEditSignOffTime) {
			textViewSignOffTimeMore.setVisibility(View.INVISIBLE);	
		}
		// The phone button is enabled only when a monitor center number is configured.
		phoneContactAllowed = !rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "").isEmpty();
		setImageButtonState(phoneContactAllowed, R.id.imageButtonPhone, -1, -1);
		
		// Usually false here, since monitorState is still INVALID until the service connects;
		// updateScreenComponents enables the button later.
		setImageButtonState(monitorState.isUseAllowed(), R.id.imageButtonSettings, -1, -1);
		
		// Request that the user enable location services immediately or they won't get past Sign On
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isCoarseLocationProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isFineLocationProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// The test reduces to "GPS provider off". With the network provider on, the milder "GPS is
		// better" prompt is shown; with both off, the prompt says location is required. Example:
		// GPS off and network on gives a true outer test, a true inner test and mixed=true.
		if ((!isFineLocationProviderEnabled && !isCoarseLocationProviderEnabled) || !isFineLocationProviderEnabled) {
			if (isFineLocationProviderEnabled || isCoarseLocationProviderEnabled) {
				// Request enabling the fine location
				requestUserEnableLocationServices(true, this);
			} else {
				// No providers at all-send the user to the location settings
				requestUserEnableLocationServices(false, this);
			}				
		}
		// May show a Bluetooth dialog. It can stack with the location dialog above.
		checkForBluetoothInterface();

		JourneyBillingOptions journeyBillingOptions = new JourneyBillingOptions(this);
		// Journey theme forces billing off. When billing is not allowed, billing is also cleared
		// in memory and storage, so a stale billing flag from storage does not survive.
		billingAllowed = journeyBillingOptions.getBoolean(JourneyBillingOptions.Options.AllowBillingUse, false);
		if (JourneyThemeDisplayed) {
			// No billing is allowed in Journey mode
			billingAllowed = false;
		}
		if (!billingAllowed) {
			billingMenuItemsEnabled = false;
			billingStateOn = false;
			setBillingStorage(billingStateOn);
		} else {
			billingMenuItemsEnabled = true;
		}
		
		// With escalation lists configured, vibration is turned on for alerts and events
		if (rccOptions.optionExists(RCCOptions.Options.EscalationListsURL)) {
			// Escalation lists force the two vibrate preferences on, overriding the user's earlier
			// choice each time startup runs.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(this.getResources().getString(R.string.preferences_emergency_alert_vibrate), true);
			editor.putBoolean(this.getResources().getString(R.string.preferences_notification_events_vibrate), true);
			editor.commit();
		}
		requestWhatsNew(this);

		// startCheckTimer does nothing when a timer already exists, so repeated startup does not
		// create a second timer.
		startCheckTimer();
	}

	/**
	 * Tapping the call sign reveals the hidden diagnostic menu until the next onStop.
	 */
	@Override
	public void onClick_CallSign(View view) {
		enableHiddenMenuItems = true;
		invalidateOptionsMenu();
    }

	/**
	 * Any tap first clears the sign-off notifications. The edit screen opens only when monitoring
	 * is On, editing is allowed and no sign-on, sign-off or change is in progress; it returns on
	 * code 8.
	 */
	public void onClick_SignOffTime(View view) {
		monitorState.clearOffNotifications(this);

		if ((monitorState.isOn() == false) ||	changeSignOffRunning || signOffRunning || signOnRunning || (allowEditSignOffTime == false)) {
			return;
		}

		onClick_ChangeSignOffTime_Block();
		
		Intent intent = new Intent(this, SignOnActivity.class);
		intent.putExtra("requestcode", 8);	// ChangeSignOffTime is just a type of signon activity
		startActivityForResult(intent, 8);
	}

	private void onClick_ChangeSignOffTime_Block() {
		changeSignOffRunning = true;
		textViewSignOffTimeMore.setVisibility(View.INVISIBLE);
		invalidateOptionsMenu();		
	}

	private void onClick_ChangeSignOffTime_UnBlock() {
		changeSignOffRunning = false;
		textViewSignOffTimeMore.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();		
	}
	/**
	 * The tap clears the safety notifications even when it then returns early. A Yes/No prompt
	 * opens only when no enable or disable message is pending. A valid timer offers Disable, a
	 * disabled timer offers Enable, and any other timer state releases the block at once.
	 */
	public void onClick_SafetyTime(View view) {
		monitorState.clearSafetyNotifications(this);

		if ((monitorState.isOn() == false) || (safetyTimeEDRunning == true) || (allowDisableSafetyTimer == false)) {
			return;
		}

		synchronized (messageLock) {
			// Ignore requests while a safety timer message is in progress
			if (safetyTimerDisableSendMessage == null && safetyTimerEnableSendMessage == null) {
				
				onClick_SafetyTime_Block();
				if (monitorState.isSafetyTimeValid()) {
				    Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);
				    dialog.adviseUser("Disable " + ScreenConstants.Codes.SAFETY_TIMER.toString(wants10Codes) + " Timer", 
				    		"Are you sure you want to DISABLE the " + ScreenConstants.Codes.SAFETY_TIMER.toString(wants10Codes) + " Timer?",
				    		Dialog_YesNoOK.DialogType.YES_NO, PROMPT_AREYOUSURE_DISABLE_SAFETY);
				}
				else  if (monitorState.isSafetyTimeDisabled()) {
				    Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);
				    dialog.adviseUser("Enable " + ScreenConstants.Codes.SAFETY_TIMER.toString(wants10Codes) + " Timer", 
				    		"Are you sure you want to ENABLE the " + ScreenConstants.Codes.SAFETY_TIMER.toString(wants10Codes) + " Timer?", 
				    		Dialog_YesNoOK.DialogType.YES_NO, PROMPT_AREYOUSURE_ENABLE_SAFETY);
				} else {
					onClick_SafetyTime_UnBlock();
				}
			}
		}
	}

	private void onClick_SafetyTime_Block() {
		safetyTimeEDRunning = true;
		textViewSafetyTimeMore.setVisibility(View.INVISIBLE);		
	}

	private void onClick_SafetyTime_UnBlock() {
		safetyTimeEDRunning = false;
		textViewSafetyTimeMore.setVisibility(View.VISIBLE);		
	}

	/**
	 * Starts non-held location so the manual location screen can use a fresh fix; the code 11
	 * result stops it again.
	 */
	public void onClick_ManualLocation(View view) {
		if (manualLocationRunning) {
			return;
		}
		onClick_ManualLocation_Block();
		locationStartStop(true, false);		
		Intent intent = new Intent(this, ManualLocationActivity.class);
		intent.putExtra("requestcode", 11);
		startActivityForResult(intent, 11);
	}

	private void onClick_ManualLocation_Block() {
		manualLocationRunning = true;
		textViewManualLocationMore.setVisibility(View.INVISIBLE);
	}

	private void onClick_ManualLocation_UnBlock() {
		manualLocationRunning = false;
		textViewManualLocationMore.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires the binding, and it sets the guard only after starting, so a second tap before the
	 * first result is ignored.
	 */
	public void onClick_AssistButton(View view) {
		if (safetylinkServiceIsBound && (assistIsRunning == false)) {
			locationStartStop(true, false);
			startActivityForResult(new Intent(this, AssistActivity.class), 5);
			assistIsRunning = true;
		}
	}

	/**
	 * view is null when this is called from the Retry path of OnSendResult, which skips the
	 * manual-location check. A user tap with GPS not GOOD and an empty manual location is refused.
	 */
	public void onClick_CheckinButton(View view) {
		monitorState.clearSafetyNotifications(this);
		
		if (safetylinkServiceIsBound) {
			// Ensure that if GPS is not good that the user has provided a Manual Location
			String manualLocationString = this.textViewManualLocation.getText().toString().trim();
			if (indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD && view != null) {
				if (manualLocationString == null || manualLocationString.isEmpty()) {
	    			Utilities.ScreenCenteredToast(this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT).show();        	
					return;
				}				
			}
			// Disabling the buttons prevents a second action while the check-in is in flight;
			// updateScreenComponents enables them again once the message ends.
			disablePrimaryActionButtons();
			
			String comments = editTextComments.getText().toString().trim();
			List<ParameterPair> params = new ArrayList<>();
			
			// Only non-empty fields are sent; the time zone offset is always added.
			if (!manualLocationString.isEmpty()) {
				params.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manualLocationString));
			}
			
			if (!comments.isEmpty()) {
				params.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MONITOR_NOTE, comments));
			}

			// Determine the timezone offset in seconds (from UTC)
			int tzoset = TimeZone.getDefault().getOffset(new Date().getTime());
			// The offset includes daylight saving at the current instant. Example: at UTC-5
			// getOffset returns -18000000 ms, which becomes -18000 seconds.
			tzoset = tzoset/1000;	// milliseconds to seconds
			params.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.TZ_OFFSET_SECONDS, tzoset));
			
			// If Send returns false the field is nulled at once, so later callbacks and the timer
			// ignore this check-in.
			synchronized (messageLock) {
				checkinSendMessage = new ActivitySendMessage(this, safetylinkService);
				if (!checkinSendMessage.Send(CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON, params)) {
					checkinSendMessage = null;	// send failed
				}
			}
		}
	}

	public void onClick_HazardButton(View view) {
		if (safetylinkServiceIsBound && (hazardIsRunning == false)) {
			startActivityForResult(new Intent(this, HazardActivity.class), 7);
			hazardIsRunning = true;
		}
	}

	/**
	 * requestreason 6 is a user press. It becomes 203 when the service requested the change,
	 * either still in GlobalData or deferred in emergencyDelayedPending. The deferred cause wins
	 * and the deferred flag is consumed; RequestCause is added only when a cause exists.
	 */
	public void onClick_EmergencyButton(View view) {
		if (safetylinkServiceIsBound && (emergencyIsRunning == false)) {
			locationStartStop(true, false);
			Intent intent = new Intent(this, EmergencyActivity.class);
			int requestreason = 6;
			if (GlobalData.GetStateChangeRequested()!= CalAMP_Constants.ALONE_ACTION_TYPE.NULL ||
					emergencyDelayedPending)
				requestreason = 203;	// Requested by the safetylink service(!)
			intent.putExtra("requestreason", requestreason);
			
			String cause = null;
			if (requestreason == 203 /*  Safetylink service request */) {
				if (emergencyDelayedPending) {
					cause = emergencyDelayedPendingCause;
					emergencyDelayedPending = false;
				} else {
					cause = GlobalData.GetStateChangedRequestedCause();
				}
			}
			if (cause != null) {
				intent.putExtra("RequestCause", cause);
			}
			startActivityForResult(intent, 6);
			emergencyIsRunning = true;
		}
	}

	/**
	 * The journey screen opens with 300 to start or 301 to stop, depending on journeyStateStarted.
	 * Both result cases release journeyIsRunning.
	 */
	public void onClick_JourneyButton(View view) {
		if (safetylinkServiceIsBound && (journeyIsRunning == false)) {
			Intent intent = new Intent(this, JourneyStartActivity.class);
			if (journeyStateStarted == false) {	// Start the journey
				intent.putExtra("requestcode", 300);
				startActivityForResult(intent, 300);
			} else { // Stop the journey
				intent.putExtra("requestcode", 301);
				startActivityForResult(intent, 301);
			}
			journeyIsRunning = true;
		}
	}

	/**
	 * Does nothing when no number is configured. With phone service it asks for confirmation and
	 * the call is placed in OnDialogResult; without service it shows an OK-only notice.
	 */
	public void onClick_PhoneCallButton(View view) {
		RCCOptions rccOptions = new RCCOptions(this);
		String phoneNumber = rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");
		if (!phoneNumber.isEmpty()) {
			if (Utilities.isPhoneAvailable(this)) {
			    Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);
			    dialog.adviseUser("Contact Monitor Center", "Are you sure you want to call the Monitor Center?", Dialog_YesNoOK.DialogType.YES_NO, PROMPT_AREYOUSURE_PHONE_MONITOR);
			    
			} else {
			    Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);

				dialog.adviseUser("No Phone Service", "Unable to complete the call as there is currently NO phone service available.",
						Dialog_YesNoOK.DialogType.OK, PROMPT_NO_CALL_SERVICE);

			}
		}
	}

	public void onClick_MessageTextButton(View view) {
		if (messagesRunning) {
			return;
		}
		messagesRunning = true;
		Intent intent = new Intent(this, MessagesActivity.class);
		intent.putExtra("requestcode", 9);
		startActivityForResult(intent, 9);
	}

	/**
	 * Records the theme darkness first, so the code 14 result can tell whether preferences
	 * switched it.
	 */
	public void onClick_PreferencesButton(View view) {
		if (preferencesRunning) {
			return;
		}
		preferencesRunning = true;
		wasPreferenceThemeDark = UtilitiesScreen.isThemeDark(this);
		startActivityForResult(new Intent(this, PreferencesActivity.class), 14);
	}


	private void updateMonitorStatus() {
		textViewSafetyLinkState.setText(monitorState.getMonitorStatus(wants10Codes));
	}

	/**
	 * Overdue or disabled timers turn both label and value red; otherwise the theme colours come
	 * back. The text comes from getRemainingSafetyTime, so each one-second call counts down.
	 */
	private void updateSafetyTime() {
		if (monitorState.isSafetyTimeOverdue() || monitorState.isSafetyTimeDisabled()) {
			textViewSafetyTimeLabel.setTextColor(SL_red);
			textViewSafetyTime.setTextColor(SL_red);
		} else {
			textViewSafetyTimeLabel.setTextColor(SL_LabelTextColor);
			textViewSafetyTime.setTextColor(SL_FieldTextColor);
		}
		textViewSafetyTime.setText(monitorState.getRemainingSafetyTime(this));
	}

	private void updateSignOffTime() {
		if (monitorState.isOffTimeOverdue()) {
			textViewSignOffTimeLabel.setTextColor(SL_red);
			textViewSignOffTime.setTextColor(SL_red);
		} else {
			textViewSignOffTimeLabel.setTextColor(SL_LabelTextColor);
			textViewSignOffTime.setTextColor(SL_FieldTextColor);
		}
		textViewSignOffTime.setText(monitorState.getMonitorOffTime(this, false));
	}

	/**
	 * Draws the screen from monitorState. oldState is the state before the latest copy, and
	 * INVALID means a forced redraw; it decides whether location is started or stopped. It also
	 * opens critical screens for HAZARD, EMERGENCY, ASSIST or an overdue hazard, and it enables
	 * billing items once the primary buttons are all enabled.
	 */
	private void updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE oldState) {
		updateMonitorStatus();
		if (monitorState.isOn()) {
			// A held location start is sent only on entry to On: when not yet signed in, or when
			// the old state was not On. This avoids resending it on every redraw.
			if (!signedInState || !monitorState.isOn(oldState)) {
				// Try to kick off the service connection.
				Intent intent = new Intent(MainActivity.this, SafetyLinkService.class);
				intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.START_LOCATION);
				intent.putExtra("LocationHold", true);
				Utils.startService(this, intent);
				safetylinkServiceStarted = true;	// assume it started
			}
			signedInState = true;
			invalidateOptionsMenu();			
			updateSignOffTime();
			if (allowEditSignOffTime) {
				textViewSignOffTimeMore.setVisibility(View.VISIBLE);		
			}
			updateSafetyTime();
			if (allowDisableSafetyTimer) {
				this.textViewSafetyTimeMore.setVisibility(View.VISIBLE);
			}
			editTextComments.setEnabled(true);
			
			if (!JourneyThemeDisplayed) {
				textViewOptionState.setText(billingStateOn && billingAllowed ? "Billing ($)" : "");
			} else {
				textViewOptionState.setText(journeyStateStarted ? "On Journey" : "");
			}
		} else {	// State is not on
			signedInState = false;
			invalidateOptionsMenu();			
			textViewSignOffTime.setText(getResources().getString(R.string.SignOffTextDefault));	
			textViewSignOffTime.setTextColor(SL_FieldTextColor);
			textViewSignOffTimeLabel.setTextColor(SL_LabelTextColor);
			textViewSignOffTimeMore.setVisibility(View.INVISIBLE);		
			textViewSafetyTime.setText(getResources().getString(R.string.SafetyTimerTextDefault));	
			textViewSafetyTime.setTextColor(SL_FieldTextColor);
			textViewSafetyTimeLabel.setTextColor(SL_LabelTextColor);
			textViewSafetyTimeMore.setVisibility(View.INVISIBLE);		
			editTextComments.setText("");
			editTextComments.setEnabled(false);

			billingMenuItemsEnabled = false;
			textViewOptionState.setText("");
			// Leaving monitoring with a real state ends billing and journey in memory and in
			// storage. INVALID is skipped so startup, before the service state arrives, does not
			// erase persisted flags.
			if (monitorState.monitorState != CalAMP_Constants.MONITOR_CENTER_STATE.INVALID) {
				billingStateOn = false;
				setBillingStorage(billingStateOn);
				journeyStateStarted = false;
				setJourneyStorage(journeyStateStarted);
			}
		}
		
		if (monitorState.isUseAllowed()) {
			setImageButtonState(true, R.id.imageButtonMessages, -1, -1);
			setImageButtonState(true, R.id.imageButtonSettings, -1, -1);

			switch (monitorState.monitorState) {
			case OFF:
				if (JourneyThemeDisplayed) {
					setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
				} else {
					setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
				}
				setImageButtonState(true, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
				setImageButtonState(true, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
				setImageButtonState(false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);
				billingMenuItemsEnabled = false;
				// Leaving a real non-OFF state stops held location. INVALID is excluded so forced
				// redraws never stop it.
				if (oldState != CalAMP_Constants.MONITOR_CENTER_STATE.OFF && oldState != CalAMP_Constants.MONITOR_CENTER_STATE.INVALID) {
					locationStartStop(false, true);	// stop location if the old state wasn't off and not initializing
				}
				break;
				
			case HAZARD:
				if (!JourneyThemeDisplayed) {
					setImageButtonState(true, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
				} else {
					setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
				}

				setImageButtonState(false, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
				setImageButtonState(true, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
				setImageButtonState(false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);
				// Opens the hazard screen once per HAZARD episode. The guard flag is set even when
				// the launch is deferred, so a deferred launch is not repeated before onResume.
				if (!hazardIsRunning && safetylinkServiceIsBound) {
					locationStartStop(true, false);	// ensure service is active when using critical screen for updated location.
					if (isPaused && Utilities.isBlackBerry()) {
						startOnResume = true; 
						startOnResumeWhat = monitorState.monitorState;
					} else {
						Intent intent = new Intent(this, HazardActivity.class);
						intent.putExtra("requestreason", 200);
						startActivityForResult(intent, 7);
					}
					hazardIsRunning = true;
				}
				break;
				
			// An overdue hazard timer opens the hazard screen and leaves the switch. Otherwise
			// OVER_DUE falls through to ON and all four primary buttons are enabled.
			case OVER_DUE:
				if (monitorState.isHazardTimeOverdue() && !hazardIsRunning && safetylinkServiceIsBound) {
					locationStartStop(true, false);	// ensure service is active when using critical screen for updated location.
					if (isPaused && Utilities.isBlackBerry()) {
						startOnResume = true; 
						startOnResumeWhat = CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD;
					} else {
						Intent intent = new Intent(this, HazardActivity.class);
						intent.putExtra("requestreason", 200);
						startActivityForResult(intent, 7);
					}
					hazardIsRunning = true;
					break;
				}

				// NOTE: deliberate use of 'fall through'
			case ON:
				if (JourneyThemeDisplayed) {
					setImageButtonState(true, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
				} else {
					setImageButtonState(true, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
				}
				setImageButtonState(true, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
				setImageButtonState(true, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
				setImageButtonState(true, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);	
				break;

			case EMERGENCY:
				if (JourneyThemeDisplayed) {
					setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
				} else {
					setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
				}
				setImageButtonState(false, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
				setImageButtonState(true, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
				setImageButtonState(false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);

				if (!emergencyIsRunning && safetylinkServiceIsBound) {
					locationStartStop(true, false);	// ensure service is active when using critical screen for updated location.
					if (isPaused && Utilities.isBlackBerry()) {
						startOnResume = true; 
						startOnResumeWhat = monitorState.monitorState;
					} else {
						emergencyDelayedPending = false;	// any pending cleared
						Intent intent = new Intent(this, EmergencyActivity.class);
						intent.putExtra("requestreason", 200);
						startActivityForResult(intent, 6);
					}
					emergencyIsRunning = true;
				}
				break;

			case ASSIST:
				if (JourneyThemeDisplayed) {
					setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
				} else {
					setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
				}
				setImageButtonState(true, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
				setImageButtonState(true, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
				setImageButtonState(true, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);

				if (!assistIsRunning && safetylinkServiceIsBound) {
					locationStartStop(true, false);	// ensure service is active when using critical screen for updated location.
					if (isPaused && Utilities.isBlackBerry()) {
						startOnResume = true; 
						startOnResumeWhat = monitorState.monitorState;
					} else {
						Intent intent = new Intent(this, AssistActivity.class);
						intent.putExtra("requestreason", 200);
						startActivityForResult(intent, 5);
					}
					assistIsRunning = true;
				}
				break;

			default:
				if (JourneyThemeDisplayed) {
					setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
				} else {
					setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
				}
				setImageButtonState(false, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
				setImageButtonState(false, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
				setImageButtonState(false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);
				billingMenuItemsEnabled = false;
				// States without their own case disable the primary buttons. Location is stopped
				// only when leaving a usable, non-INVALID state.
				if (monitorState.isUseAllowed(oldState) && oldState != CalAMP_Constants.MONITOR_CENTER_STATE.INVALID) {
					locationStartStop(false, true);	// stop location if the old state was useable and not initializing
				}
				break;
			}
			
			// Enable the billing menu items once the primary action buttons are enabled
			if (billingAllowed == true && billingMenuItemsEnabled == false) {
				// Billing items become enabled only after every primary button is enabled, which
				// ties billing to a fully active monitor state.
				billingMenuItemsEnabled = arePrimaryActionButtonsEnabled();
				if (billingMenuItemsEnabled) {
		    		invalidateOptionsMenu();
				}
			}
		} else {
			setImageButtonState(false, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);	
			setImageButtonState(false, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
			if (JourneyThemeDisplayed) {
				setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
			} else {
				setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
			}
			setImageButtonState(false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);
			
			setImageButtonState(false, R.id.imageButtonMessages, -1, -1);			
			setImageButtonState(false, R.id.imageButtonSettings, -1, -1);

			billingMenuItemsEnabled = false;
			
			textViewOptionState.setText("");
			if (monitorState.monitorState != CalAMP_Constants.MONITOR_CENTER_STATE.INVALID) {
				billingStateOn = false;
				setBillingStorage(billingStateOn);
				journeyStateStarted = false;
				setJourneyStorage(journeyStateStarted);
			}
		}
		
		// The RunAsLite option keeps Assist, Emergency and Hazard or Journey disabled whatever the
		// state, and it is applied last so it overrides the switch above. Check-in is not
		// affected.
		if (runAsLite) {
			setImageButtonState(false, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);	
			setImageButtonState(false, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
			if (JourneyThemeDisplayed) {
				setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
			} else {
				setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
			}
		}
	}
	
	/**
	 * Enables or disables an image button and its label and background views; -1 skips the
	 * companion view. Enabling the emergency button with a deferred request pending runs
	 * onClick_EmergencyButton, then clears the pending flag and cause.
	 */
	private void setImageButtonState(boolean state, int iTag, int tTag, int bTag) {
		ImageButton imageButton = (ImageButton) findViewById(iTag);
		imageButton.setEnabled(state);
		if (tTag >= 0) {
			findViewById(tTag).setEnabled(state);
			findViewById(tTag).setClickable(state);
		}
		if (bTag >= 0) {
			findViewById(bTag).setClickable(state);
		}
		// A delayed emergency request is started as soon as the emergency button becomes usable
		if ((iTag == R.id.imageButtonEmergency) && (state == true) && (emergencyDelayedPending == true)) {
			onClick_EmergencyButton(null);
			emergencyDelayedPending = false;
			emergencyDelayedPendingCause = null;
		}
	}

	/**
	 * Greys out the four primary actions and the billing menu while a message is in flight; the
	 * next updateScreenComponents redraw enables them again.
	 */
	private	void disablePrimaryActionButtons() {
		if (JourneyThemeDisplayed) {
			setImageButtonState(false, R.id.imageButtonJourney, R.id.textButtonJourney, R.id.imageViewBGJourney);
		} else {
			setImageButtonState(false, R.id.imageButtonHazard, R.id.textButtonHazard, R.id.imageViewBGHazard);
		}
		setImageButtonState(false, R.id.imageButtonAssist, R.id.textButtonAssist, R.id.imageViewBGAssist);
		setImageButtonState(false, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
		setImageButtonState(false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin);
		billingMenuItemsEnabled = false;
	}

	private	boolean isImageButtonEnabled(int iTag) {
		ImageButton imageButton = (ImageButton) findViewById(iTag);
		return imageButton.isEnabled();
	}

	/**
	 * True only when Hazard or Journey (by theme), Assist, Emergency and Check-in are all enabled.
	 */
	private	boolean arePrimaryActionButtonsEnabled() {
		boolean enabled = !JourneyThemeDisplayed ?
				isImageButtonEnabled(R.id.imageButtonHazard) :
				isImageButtonEnabled(R.id.imageButtonJourney);
		enabled = enabled && isImageButtonEnabled(R.id.imageButtonAssist);
		enabled = enabled && isImageButtonEnabled(R.id.imageButtonEmergency);
		enabled = enabled && isImageButtonEnabled(R.id.imageButtonCheckin);			
		return enabled;
	}
	
	/**
	 * Only these three flags survive a recreate. Everything else is rebuilt from the service state
	 * once it reconnects.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putBoolean(signedInStateName, signedInState);  
		savedInstanceState.putBoolean(billingStateOnName, billingStateOn);  
		savedInstanceState.putBoolean(runAsLiteName, runAsLite);  
	}
  
    /**
     * Shows the bundled HTML once per application version. A missing asset returns before the
     * version is recorded, so the next startup tries again.
     */
    private void requestWhatsNew(Context context) {
    	String appVersion = Utilities.GetApplicationVersion(context);
    	
		SharedPreferences shared = getSharedPreferences(WhatsNewName, MODE_PRIVATE);
		// A missing key or a different stored version, compared case-insensitively, counts as new.
		boolean newVersion =  !(shared.contains(WhatsNewTag) && shared.getString(WhatsNewTag, "").equalsIgnoreCase(appVersion));
		
		if (newVersion) {	// show the changes once per application version
			String text = Utilities.GetAssetFileContents("WhatsNew/whats_new.html", this);
			if (text == null) {
				return;
			}
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);		
			builder.setTitle("Whats New in " + appVersion);
			builder.setMessage(Html.fromHtml(text));
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
	           }
	       });
			
			// The version is committed before show(), so the dialog is not shown again even if it
			// is dismissed at once.
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(WhatsNewTag, appVersion);
			editor.commit();
			
	        AlertDialog alert = builder.create();
	        alert.show();
		}
    }
    
    /**
     * Nothing is prompted on devices without a Bluetooth adapter or with the companion preference
     * off. Otherwise, if Bluetooth is off the user is sent to system Bluetooth settings, and any
     * invalid companion setup sends them to the companion preferences.
     */
    private	void checkForBluetoothInterface() {
		/* Checks the following:
			1. Check to see if there is a Bluetooth adapter.
			2. Check to see if the preference is enabled.
			3. Check to see if Bluetooth is on.
			4. Check to see that a valid device is selected.
		*/
		
		if (UtilitiesCompanion.getBluetoothAdapter(this) != null) {

			boolean interfacePreferenceIson = UtilitiesCompanion.isCompanionAllowed(false, false);
			if (interfacePreferenceIson) {	// if the Bluetooth interface preference is on
				boolean interfaceIsOn = UtilitiesCompanion.isCompanionAllowed(true, false);
				if (!interfaceIsOn) {	// Requires an on state
		    		requestUserEnableBluetoothServices(false, this);
				} else {
					String companionDevice = UtilitiesCompanion.getCompanionDevice();
					boolean companionConfiguredOn = UtilitiesCompanion.isCompanionConfiguredEnabled();
					// A pendant needs a selected id that is also paired. A missing id or an
					// unpaired one sends the user to preferences.
					if (companionDevice.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDevicePendant)) && companionConfiguredOn) {

						// Pendant
						String validID = UtilitiesCompanion.isCompanionSelectIDValid(this);
						if (validID == null) { // The pendant device ID is not available
				    		requestUserEnableBluetoothServices(true, this);
						} else {
							// The pendant device ID is available
							if (!PendantUtilities.isPendantIdPaired(validID, this)) {	// make sure selected device id is paired
					    		requestUserEnableBluetoothServices(true, this);	// device id isn't paired - tell user to set the preference
							}
						}
						
					} else if (companionDevice.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDeviceFitkatBand)) && companionConfiguredOn) {
	
						// Fitkats
						String validID = UtilitiesCompanion.isCompanionSelectIDValid(this);
						if (validID == null) {
				    		requestUserEnableBluetoothServices(true, this);
						} else if (validID.equalsIgnoreCase(getResources().getString(R.string.CompanionSelectNone))) {
				    		requestUserEnableBluetoothServices(true, this);	// No device selected, tell the user to set the preference
						}
						
					} else {
						// Neither of the known devices configured
			    		requestUserEnableBluetoothServices(true, this);	// Not a valid device selection, tell the user to set the preference
					}
				}
			}
		}
	}

    /**
     * toPrefs=true offers this app's PreferencesActivity; false offers the system Bluetooth
     * settings. "No" only dismisses.
     */
    private	void requestUserEnableBluetoothServices(boolean toPrefs, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Bluetooth Settings");
		if (toPrefs) {
			builder.setMessage("Please check the SafetyLink Companion Preferences.\nCheck Now?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                Intent intent = new Intent(MainActivity.this, PreferencesActivity.class);
		                context.startActivity(intent);
		           }
		       });
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		} else {
			builder.setMessage("Bluetooth is disabled.\nEnable Now?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		                context.startActivity(intent);
		           }
		       });
			
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		}
		AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * mixed=true means some location is available but GPS is off; mixed=false means none is. Both
	 * offer the system location settings.
	 */
	private	void requestUserEnableLocationServices(boolean mixed, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Location Settings");
		if (mixed == false) {
			builder.setMessage("Location services are required.\nEnable Now?");
		} else {
			builder.setMessage("GPS provides a better location.\nEnable Now?");		
		}
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                context.startActivity(intent);
	           }
	       });
		
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
		
		AlertDialog alert = builder.create();
        alert.show();
    }

	private void setDialogResultListener() {
		dialogResultListener = this;
	}

    /**
     * result 0 is the positive answer and 1 the negative; context is the PROMPT_ id given to
     * adviseUser. OnSendResult also calls this with 0 to resend a safety-timer change.
     */
    @Override // DialogResultListener
	public void OnDialogResult(final int result, final int context, final Context caller_context) {
        if (result == 0) {	// positive

    		// The call is placed on the UI thread of the activity that showed the dialog, and the
    		// number is re-read from RCCOptions at answer time.
    		if (context == PROMPT_AREYOUSURE_PHONE_MONITOR) {
    		    ((Activity)caller_context).runOnUiThread(new Runnable() {
    		        public void run() {
    		    		RCCOptions rccOptions = new RCCOptions(MainActivity.this);
    		    		String phoneNumber = rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");
    		    		Utilities.startCall(MainActivity.this, phoneNumber);
	    		    }
			    });
    				
	    	} else if (context == PROMPT_AREYOUSURE_DISABLE_SAFETY) { // Disabling safety timer

	     		// A disable cancels any pending enable first, so only one direction is pending at
	     		// a time. The request is built with Enabling=false and the buttons are greyed
	     		// until a result arrives.
	     		synchronized (messageLock) {
		    		if (safetyTimerEnableSendMessage != null) {
		    			safetyTimerEnableSendMessage.Cancel();
		    			safetyTimerEnableSendMessage = null;
		    		}
		    		
					CredentialOptions credentialOptions = new CredentialOptions(MainActivity.this);
		    		String callsign = credentialOptions.getString(CredentialOptions.Options.Callsign, "");
		    		callsign = callsign.trim().toUpperCase();
					String domain = credentialOptions.getString(CredentialOptions.Options.Domain, "").trim().toUpperCase();
					// The identity is callsign@domain, both trimmed and upper-cased. Example: "
					// unit7 " and "east" give "UNIT7@EAST".
					callsign+='@'+domain;
		    		
					CalAMP_GenericChangeInfo changeInfo = new CalAMP_GenericChangeInfo(callsign, CalAMP_Constants.GENERIC_CHANGE_INFO_TYPE.SAFETY_TIMER_CONTROL, false, MainActivity.this); // Enabling == false
							
					disablePrimaryActionButtons();
		
		    		safetyTimerDisableSendMessage = new ActivitySendGeneralMessage(MainActivity.this, safetylinkService);
		    		if (!safetyTimerDisableSendMessage.Send(CalAMP_Constants.GENERIC_CHANGE_INFO_TYPE.SAFETY_TIMER_CONTROL, changeInfo)) {
		    			safetyTimerDisableSendMessage = null;	// send failed
		    		}
	     		}
	     		
	    	} else if (context == PROMPT_AREYOUSURE_ENABLE_SAFETY) { // Enabling safety timer

	     		// Mirror of the disable branch: any pending disable is cancelled and the request
	     		// is built with Enabling=true.
	     		synchronized (messageLock) {
		    		if (safetyTimerDisableSendMessage != null) {
		    			safetyTimerDisableSendMessage.Cancel();
		    			safetyTimerDisableSendMessage = null;
		    		}
					CredentialOptions credentialOptions = new CredentialOptions(MainActivity.this);
		    		String callsign = credentialOptions.getString(CredentialOptions.Options.Callsign, "");
		    		callsign = callsign.trim().toUpperCase();
					String domain = credentialOptions.getString(CredentialOptions.Options.Domain, "").trim().toUpperCase();
					callsign+='@'+domain;
		    		
					CalAMP_GenericChangeInfo changeInfo = new CalAMP_GenericChangeInfo(callsign, CalAMP_Constants.GENERIC_CHANGE_INFO_TYPE.SAFETY_TIMER_CONTROL, true, MainActivity.this); // Enabling == true
							
					disablePrimaryActionButtons();
		
					safetyTimerEnableSendMessage = new ActivitySendGeneralMessage(MainActivity.this, safetylinkService);
		    		if (!safetyTimerEnableSendMessage.Send(CalAMP_Constants.GENERIC_CHANGE_INFO_TYPE.SAFETY_TIMER_CONTROL, changeInfo)) {
		    			safetyTimerEnableSendMessage = null;	// send failed
		    		} 
	     		}
	     		
	    	} else if (context == PROMPT_AREYOUSURE_EXIT) { // Exit from the application
    		    ((Activity)caller_context).runOnUiThread(new Runnable() {
    		        public void run() {
    		    		onLongClick(null); // make sure that a persistent record of an edit isn't maintained
    	    			setKillActive(false);	// we are dead-shutting down
    	    			finish();
	    		    }
    		    });
	     		
	    	}

        } else if (result == 1) {	// negative
    		// Declining either safety prompt releases the block set in onClick_SafetyTime.
    		if (context == PROMPT_AREYOUSURE_DISABLE_SAFETY | context == PROMPT_AREYOUSURE_ENABLE_SAFETY) {
	    		onClick_SafetyTime_UnBlock();	// blocked it since waiting for dialog to complete - but it was canceled
	    	}
        }
	}

	/**
	 * A null view is the internal "clear manual location" call used on exit; it clears the text
	 * and, only if non-empty, the stored value. On the comment field it clears the text only. It
	 * always returns true to consume the press.
	 */
	@Override
	public boolean onLongClick(View view) {
        if (view == null || view == textViewManualLocation) {
	        // Clear the manual location field
	        textViewManualLocation.setText("");
	        
	        UserDefaultOptions userDefaultOptions = new UserDefaultOptions(MainActivity.this, false);
	        String manualLocation = userDefaultOptions.getString(UserDefaultOptions.Options.ManualLocation, "");
	        if (!manualLocation.isEmpty()) {
		        userDefaultOptions.putString(UserDefaultOptions.Options.ManualLocation, "");
		        userDefaultOptions.commit();
	        }
        } else if (view == editTextComments) {
    		// Clear the text in the EditText comments field
	        editTextComments.setText("");
        }
        
		return true;
	}

	/**
	 * A transmit result goes to one pending message only, checked in the order check-in, disable,
	 * enable.
	 */
	@Override
	public void onCommunicationsTransmitResult(boolean signalAvailable, int sent, String message) {
		synchronized (messageLock) {
			if (checkinSendMessage != null) {
				checkinSendMessage.TransmitResult(signalAvailable, sent, message);
			} else if (safetyTimerDisableSendMessage != null) {
				safetyTimerDisableSendMessage.TransmitResult(signalAvailable, sent, message);
			} else if (safetyTimerEnableSendMessage != null) {
				safetyTimerEnableSendMessage.TransmitResult(signalAvailable, sent, message);
			}
		}
    }

	// Go here if the service has a notification for the UI
	@Override
	public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE mesasgeType, Object message) {
		// MONITOR_STATE updates confirm pending messages and resync the screen. CONFIGURATION_INFO
		// updates the expiry indicator. A payload of the wrong class is logged and ignored.
		switch (mesasgeType) {
			case MONITOR_STATE:
				try {
					final MonitorCenterState stateRaw = (MonitorCenterState) message;
                	// States with monitorAccepts set are dropped before any UI work.
                	if (stateRaw.monitorAccepts) { // nothing to process for this state
			        	return;                		
                	}
    			    runOnUiThread(new Runnable() {
    			        public void run() {
                    		// MONITOR_CHANGE and REQUEST_STATE updates are not confirmations. Any
                    		// other action confirms one pending message, checked in the order
                    		// disable, enable, check-in.
                    		if (stateRaw.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE &&
                    			stateRaw.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.REQUEST_STATE) {
                    			synchronized (messageLock) {
						    		if (safetyTimerDisableSendMessage != null) {
						    			safetyTimerDisableSendMessage.ReceiveConfirm(stateRaw);
						    		} else if (safetyTimerEnableSendMessage != null) {
						    			safetyTimerEnableSendMessage.ReceiveConfirm(stateRaw);
						    		} else if (checkinSendMessage != null) {
						    			checkinSendMessage.ReceiveConfirm(stateRaw);
						    		}
                    			}
                    		}
	                    	if (MainActivity.this.safetylinkServiceIsBound) {
	            	    		// The service's current state, not the payload, is compared with
	            	    		// the local copy; an equal state ends the callback without a
	            	    		// redraw.
	            	    		MonitorCenterState current = MainActivity.this.safetylinkService.GetCurrentMonitorState();
	            	    		
	            	    		// See if we have anything to do at all.
	            	    		if (current.equals(MainActivity.this.monitorState)) {
	        			        	return;	// no state change
	            	    		}
	            	    		CalAMP_Constants.MONITOR_CENTER_STATE currentMons;	
	        	                // Make sure we don't copy and use the new state while UI is using it
	            	    		synchronized (monitorState) {
	                				// The old value is kept so updateScreenComponents can see the
	                				// transition, for example ON to OFF stopping held location.
	                				currentMons = monitorState.monitorState;	// save off the current state from UI
	                				monitorState.CopyFrom(current);	// update the UI's state with the current shared state
	            	    		}
	            	    		MainActivity.this.updateScreenComponents(currentMons);
	                		}
       					}
    			    });
	                                    
		        } catch (ClassCastException ex) {
		        	Log.d("MainActivity", "BAD MonitorCenterState object");
					break;
		        }
		    	break;

		    	
			case CONFIGURATION_INFO:

				try {
					final MonitorCenterConfigurationInformation info = (MonitorCenterConfigurationInformation) message;
					// An expire date of 0 ms is treated as no expiry information and skipped.
					if (info.getExpireDate() == 0 /* milliseconds */) {
						break;
					}
    			    runOnUiThread(new Runnable() {
    			        public void run() {
    			        	indicatorExpireManager.setExpireDays(info.getExpireDate());
    			        }
    			    });
    			    
		        } catch (ClassCastException ex) {
		        	Log.d("MainActivity", "BAD MonitorCenterConfigurationInformation object");
					break;
		        }
		    	break;

			default:
				break;
		} // switch		
	}


	/**
	 * These three communications callbacks are required by the interface and have no effect on
	 * this screen.
	 */
	@Override
	public void onCommunicationsConnectionStatusChange(ConnectionStatus connectionStatus) {
    }


	@Override
	public void onCommunicationsStateChange(CommunicationsState communicationsState) {
    }

	@Override
	public void onCommunicationsStatusChange(CommunicationsState.Status communicationsStatus, String statusMessage) {
    }

	/**
	 * The status is copied into the field first, because check-in reads its GPS status from there.
	 * The companion indicator row is shown only when ShowCompanion is true, and each image manager
	 * then receives its status.
	 */
	@Override
	public void updateIndicatorStatus(final IndicatorStatus _indicatorStatus) {
		runOnUiThread(new Runnable() {
	        public void run() {
            	indicatorStatus.set(_indicatorStatus);
        		
            	if (indicatorStatus.ShowCompanion()) {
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
	 * Token 4 is an internal cancel, answer 0 a retry, answers 1, 2 and 5 end the message, and
	 * token 3 means it was sent. Token is tested before answer, so a cancel wins. requestedType is
	 * cast to an action type, and NULL is used if the cast fails.
	 */
	@Override
	public void OnSendResult(final int answer, final Object requestedType, final int token) {
		runOnUiThread(new Runnable() {
	        public void run() {
	        	CalAMP_Constants.ALONE_ACTION_TYPE type = CalAMP_Constants.ALONE_ACTION_TYPE.NULL;
	        	try {        		
	        		type = (CalAMP_Constants.ALONE_ACTION_TYPE)requestedType;
	        	} catch(ClassCastException cce) {
	        		// ignore
	        	}
	        	// A cancel redraws only when it matched a pending check-in or safety message; a
	        	// MONITORING_ON cancel with no pending check-in skips the redraw.
	        	if (token == 4) {	// Special internal 'Cancel'
	        		
	        		if (type == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON ||
	        			type == CalAMP_Constants.ALONE_ACTION_TYPE.SAFETY_ENABLE_DISABLE) {
	    				boolean update = true;
		    			synchronized (messageLock) {
			    			if (type == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON && checkinSendMessage != null) {
			    				checkinSendMessage.Cancel();
			    				checkinSendMessage = null;

			    			} else if (type == CalAMP_Constants.ALONE_ACTION_TYPE.SAFETY_ENABLE_DISABLE) {
			    				
					    		if (safetyTimerDisableSendMessage != null) {
					    			safetyTimerDisableSendMessage.Cancel();
					    			safetyTimerDisableSendMessage = null;
					    		}
					    		if (safetyTimerEnableSendMessage != null) {
					    			safetyTimerEnableSendMessage.Cancel();
					    			safetyTimerEnableSendMessage = null;
					    		}
					    		onClick_SafetyTime_UnBlock();
			        			
	        				} else {
	        					update = false;
	        				}
		    			} // sync
			        	if (update) {
			        		updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
			        	}
	        		}
	        		
	        	} else if (answer == 0) { // Retry
    				// Retry drops the old message and sends again: check-in re-enters
    				// onClick_CheckinButton with a null view, and a safety change replays the
    				// positive dialog answer for the matching prompt id, which rebuilds and
    				// resends the request.
    				boolean cancel = false;
		        	if (type == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON) {
		    			synchronized (messageLock) {
			    			if (checkinSendMessage != null) {
			    				checkinSendMessage.Cancel();
			    				checkinSendMessage = null;
			    				cancel = true;
			    			}
		    			}
			    		if (cancel) {
			    			onClick_CheckinButton(null);	// send the check-in again
			    		}

        			} else if (type == CalAMP_Constants.ALONE_ACTION_TYPE.SAFETY_ENABLE_DISABLE) {
	    				
			    		int outcome = -1;
		    			synchronized (messageLock) {
				    		if (safetyTimerDisableSendMessage != null) {
				    			outcome = PROMPT_AREYOUSURE_DISABLE_SAFETY;
				    			safetyTimerDisableSendMessage.Cancel();
				    			safetyTimerDisableSendMessage = null;
				    			cancel = true;
				    		} else if (safetyTimerEnableSendMessage != null) {
				    			outcome = PROMPT_AREYOUSURE_ENABLE_SAFETY;	    		
				    			safetyTimerEnableSendMessage.Cancel();
				    			safetyTimerEnableSendMessage = null;
				    			cancel = true;
				    		}
		    			} // sync
		        		if (cancel) {
		        			MainActivity.this.OnDialogResult(answer, outcome, MainActivity.this);	// simulate enabling/disabling call
		        		}
		        	}
		    		
	        	} else	if (answer == 1 || answer == 2 || answer == 5) {

        			// Ending the message releases the first pending one found, redraws the screen
        			// to re-enable the buttons and releases the safety-time block for safety
        			// changes.
        			synchronized (messageLock) {
		    			if (checkinSendMessage != null) {
		    				checkinSendMessage.Cancel();
		    				checkinSendMessage = null;
		    			} else if (safetyTimerDisableSendMessage != null) {
			    			safetyTimerDisableSendMessage.Cancel();
			    			safetyTimerDisableSendMessage = null;
			    		} else if (safetyTimerEnableSendMessage != null) {
			    			safetyTimerEnableSendMessage.Cancel();
			    			safetyTimerEnableSendMessage = null;
			    		}
        			}
		        	updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);	// re-initialize screen
		        	
            		if (type == CalAMP_Constants.ALONE_ACTION_TYPE.SAFETY_ENABLE_DISABLE) {
        				onClick_SafetyTime_UnBlock();
            		}

	        	} else if (token == 3) {	// Sent
		        	// The toast label depends on which message is still pending. A MONITORING_ON
		        	// result with no pending check-in gives an empty label, so the toast reads "
		        	// Sent Successfully.".
		        	String statustext = "";
		        	if (type == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON) {
		        		if (checkinSendMessage != null) {
			        		statustext = "Check-in";
		        		}
		        	} else if (type == CalAMP_Constants.ALONE_ACTION_TYPE.SAFETY_ENABLE_DISABLE) {
		        		statustext = (safetyTimerDisableSendMessage != null) ? "Disable Safety Timer" : "Enable Safety Timer";
		        	}

					Utilities.ScreenCenteredToast(getApplicationContext(), statustext + " Sent Successfully.", Toast.LENGTH_SHORT).show();	
		        	updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);	// complete message sent
	        	}
		    	
			}
		});
	}
	
	// Timer handling
	private void startCheckTimer() {
		// A single daemon timer named after the class fires every second after a one-second delay;
		// stopCheckTimer is the only place it is released.
		if (checkTimer == null) {
			checkTimer = new Timer(this.getClass().getSimpleName() + " Timer", true);
			checkTimer.schedule(new TimerTask() {
						@Override
				        public void run() {
							timerMethod();
						}
			}, 1000, 1000);	// once a second
		}
	}

	// Runs on the timer thread; the UI work is posted to the UI thread
	private void timerMethod() {
		// Runs on the timer thread and only posts work while the activity is started, so stopped
		// screens get no UI updates.
		if (activityVisible) {
			runOnUiThread(timerExpired);
		}
	}

 	/**
 	 * Each tick refreshes the countdowns that are valid, and while the state is usable it lets
 	 * each pending message check for a monitor timeout under messageLock.
 	 */
 	final Runnable timerExpired = new Runnable() {
 		public void run() {
			if (monitorState.isOn()) {
				if (monitorState.isOffTimeValid()) {
					updateSignOffTime();
				}
				if (monitorState.isSafetyTimeValid()) {
					updateSafetyTime();
				}
			}

			// Let pending messages check for a monitor response timeout
			if (monitorState.isUseAllowed()) {
    			synchronized (messageLock) {
		    		if (checkinSendMessage != null) {
			        	checkinSendMessage.CheckMonitorTimeout(); 
		    		}
		        	
		    		if (safetyTimerDisableSendMessage != null) {
			        	safetyTimerDisableSendMessage.CheckMonitorTimeout(); 
		    		}
		        	
		    		if (safetyTimerEnableSendMessage != null) {
			        	safetyTimerEnableSendMessage.CheckMonitorTimeout(); 
		    		}
    			} // sync
    		}
 		}
 	};

 	/**
 	 * Cancels future ticks, purges cancelled tasks and nulls the field so startCheckTimer can
 	 * create a new timer.
 	 */
 	private void stopCheckTimer() {
		if (checkTimer != null) {
			checkTimer.cancel();
			checkTimer.purge();
			checkTimer = null;
		}
 	}

}
