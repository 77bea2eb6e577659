/*
 * Lets the user send a start- or stop-billing request to the monitoring service after reviewing
 * the stored billing information and manual location and typing comments. It binds to
 * SafetyLinkService in onStart and registers itself as communications and indicator listener, then
 * mirrors the service's monitor state and indicator status into its views. A tap on the main
 * button builds parameter pairs and hands them to an ActivitySendMessage held in sendMessage.
 * Transmit results, monitor-state confirmations and a one-second timer all reach that same object
 * under messageLock, and OnSendResult decides when the screen finishes and with which result code.
 * The launcher's "requestcode" extra picks the wording: 17 means start, and any other value
 * produces stop text.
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
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is itself the listener given to the service, to each ActivitySendMessage and to its
 * dialogs, so every callback lands in the methods below; the ones that touch views post their work
 * with runOnUiThread.
 */
public class BillingOnActivity
		extends PermissionsCheckActivity
		implements
		SafetyLinkIndicatorStatusListener,
		SafetyLinkCommunicationsListener,
		SendMessageListener,
		DialogResultListener,
		View.OnLongClickListener
{
	private static final String TAG				= "BillingOnActivity";
	@SuppressWarnings("unused")
	private static final boolean EnableLog		= false;

	/**
	 * Prompt ids are passed to Dialog_YesNoOK and come back as promptId in OnDialogResult; the
	 * no-service prompt has no case there and falls into the default branch.
	 */
	private static final int PROMPT_AREYOUSURE_PHONE_MONITOR = 1;
	private static final int PROMPT_NO_CALL_SERVICE			= 99;

	/**
	 * OnSendResult sets the first two according to sendingBilling and RESULT_FAILED when a send
	 * fails, just before calling finish().
	 */
	public static final int RESULT_BILLING_STARTED	= 1;
	public static final int RESULT_BILLING_STOPPED	= 2;
	public static final int RESULT_NO_SERVER		= 3;
	public static final int RESULT_FAILED			= 4;

	/**
	 * Starts as INVALID until the service connects. Updates copy into this instance with CopyFrom
	 * rather than replacing it, so the object used as a lock never changes.
	 */
	private MonitorCenterState	monitorState						= new MonitorCenterState(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);

	/**
	 * Read once in onCreate and is -1 when the extra is missing. 17 gives Start wording and a
	 * Start Billing note, 18 relabels the button Stop, and every value other than 17 produces Stop
	 * Billing note text.
	 */
	private int RequestingCode;

	/**
	 * Null when no send is pending. It is read and written from service callbacks, the timer
	 * runnable and UI handlers, always under messageLock.
	 */
	private ActivitySendMessage	sendMessage;

	private DialogResultListener	dialogResultListener;

	private boolean activityVisible;
	private boolean billingInformationRunning;
	private boolean manualLocationRunning;
	/**
	 * Set when a button action starts and cleared by onActivityResult, OnDialogResult or a refused
	 * billing tap; while it is set, user taps on the billing button are ignored.
	 */
	private boolean buttonIsActive;
	/**
	 * Recomputed in onCreate and onResume, because the preferences screen can change it, and
	 * passed to getMonitorStatus to pick the state wording.
	 */
	private boolean wants10Codes;

	/**
	 * True when the request stops billing, that is when RequestingCode is not 17. It picks the
	 * result code and the toast text in OnSendResult.
	 */
	private boolean sendingBilling;

	// Objects for managing service
	private SafetyLinkService	safetylinkService;
	/**
	 * Set in onServiceConnected and cleared on disconnect or destroy; UI code checks it before
	 * touching safetylinkService.
	 */
	private boolean				safetylinkServiceIsBound;
	/**
	 * Created only when onStart has no service reference, and released by unbindService in
	 * onDestroy.
	 */
	private ServiceConnection	safetylinkConnection;

	// Indicator status
	private IndicatorStatus indicatorStatus = new IndicatorStatus();

	// Indicator managers
	private IndicatorImageManager	indicatorManagerSLP;
	private IndicatorImageManager	indicatorManagerGPS;
	private IndicatorImageManager	indicatorManagerMON;
	private IndicatorImageManager	indicatorManagerSVR;

	// Indicator expire manager
	private IndicatorExpireManager indicatorExpireManager;

	// Indicator image views
	private ImageView	indicatorImageSLP;
	private ImageView	indicatorImageGPS;
	private ImageView	indicatorImageMON;
	private ImageView	indicatorImageSVR;

	// Screen objects
	private TextView	textViewCallSign;
	private TextView 	textViewSafetyLinkState;
	private TextView	textViewManualLocation;
	private TextView	textViewManualLocationMore;
	private TextView	textViewBillingInformation;
	private TextView	textViewBillingInformationMore;
	private EditText	editTextComments;

	/**
	 * Guards sendMessage only; monitorState has its own lock on the object itself.
	 */
	private Object	messageLock				= new Object();

	// Timer working data
	private Timer checkTimer;

	/**
	 * onPermissionsGranted compares the granted array to this one with Arrays.deepEquals, so a
	 * call is placed only when exactly this single permission is granted.
	 */
	private final String[] PHONE_CALL_PERMISSIONS = {
		Manifest.permission.CALL_PHONE
	};

	/**
	 * Registered only between onResume and onPause, so alerts broadcast while the screen is hidden
	 * are not shown here; onResume replays them from GlobalData flags instead.
	 */
	private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			String action = intent.getAction();
			String msg;
			if( "com.cytetix.service.SafetyLinkService.escalation_alert".equals( action ) ) {
				// The returned flag is discarded. The dialog text comes from the intent, and an
				// empty string is used when the extra is missing.
				GlobalData.GetEscalationAlertStatus();
				msg = intent.getStringExtra( "escalation_alert_text" );
				if( msg == null ) msg = "";
				Utilities.generateAlertDialog( BillingOnActivity.this, msg );
				notificationManager.cancel( R.integer.notificationSafetyLinkScheduleBoundaryWarningID );
			}
			else if( "com.cytetix.service.SafetyLinkService.message_alert".equals( action ) ) {
				GlobalData.GetMessageAlertStatus();     // Clear alert status
				// Defaults to -1 when the extra is absent and is echoed back unchanged either way.
				long id = intent.getLongExtra( "message_alert_id", -1 );

				// Acknowledges the alert by broadcasting the same id on the message_alert_read
				// action before the dialog is shown.
				Intent readIntent = new Intent( "com.cytetix.service.SafetyLinkService.message_alert_read" );
				readIntent.putExtra( "message_alert_id", id );
				LocalBroadcastManager.getInstance(BillingOnActivity.this).sendBroadcast( readIntent );

				msg = intent.getStringExtra( "message_alert_msg" );
				Utilities.generateMessageAlertDialog( BillingOnActivity.this, msg );
				notificationManager.cancel( R.integer.notificationSafetyLinkTextMessageID );
			}
		}
	};

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wrapping the base context here, before any view is inflated, lets Calligraphy apply its
		// fonts to every view this activity creates.
		super.attachBaseContext( CalligraphyContextWrapper.wrap( newBase ) );
	}

	/***************************************************************************
	 *  ANDROID LIFECYCLE METHODS                                              *
	 **************************************************************************/
	/**
	 * Create activity method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Builds the views, pairs each of the four indicator images with its manager and reads the
		// request code. Binding to the service is left to onStart.
		super.onCreate( savedInstanceState );

		// The theme has to be applied before setContentView so the inflated views pick up its
		// attributes.
		UtilitiesScreen.setTheme( this );

		// Set the layout
		setContentView( R.layout.activity_billing_on );

		getActionBar().setDisplayHomeAsUpEnabled( true );
		getActionBar().setLogo( UtilitiesScreen.getThemeLogo( this ) );
		getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_billing_on, R.attr.SL_RegularFont, this));

		buttonIsActive = false;

		// Prepare for over-rides
		wants10Codes = are10CodesAllowed();

		indicatorImageSLP = findViewById( R.id.imageSLC );
		indicatorManagerSLP = new IndicatorImageManager( this, indicatorImageSLP );

		indicatorImageGPS = findViewById( R.id.imageGPS );
		indicatorManagerGPS = new IndicatorImageManager( this, indicatorImageGPS );

		indicatorImageMON = findViewById( R.id.imageMON );
		indicatorManagerMON = new IndicatorImageManager( this, indicatorImageMON );

		indicatorImageSVR = findViewById( R.id.imageSVR );
		indicatorManagerSVR = new IndicatorImageManager( this, indicatorImageSVR );

		indicatorExpireManager = new IndicatorExpireManager( this );

		textViewCallSign = findViewById( R.id.textViewCallSign );

		textViewSafetyLinkState = findViewById( R.id.textViewSafetyLinkState );

		textViewBillingInformation = findViewById( R.id.textViewBillingInformation );
		// A long press clears the stored value; see onLongClick. The short click is handled by
		// onClick_BillingInformation.
		textViewBillingInformation.setOnLongClickListener( this );

		textViewBillingInformationMore = findViewById( R.id.textViewBillingInformationMore );

		textViewManualLocation = findViewById( R.id.textViewManualLocation );
		textViewManualLocation.setOnLongClickListener( this );

		textViewManualLocationMore = findViewById( R.id.textViewManualLocationMore );

		editTextComments = findViewById( R.id.watchedEditTextComments );

		// setFilters replaces any filters declared in the layout, leaving only the emoji filter.
		editTextComments.setFilters( new InputFilter[]{ new EmojiInputFilter() } );

		RequestingCode = getIntent().getIntExtra( "requestcode", -1 );

		setDialogResultListener();

		// While this screen is in front, the volume keys adjust the notification stream.
		setVolumeControlStream( AudioManager.STREAM_NOTIFICATION );
	}

	/**
	 * Returns true only when the display text style is not the plain-text value and the RCC
	 * Allow10CodeOption is set. With plain text selected the result is false whatever the RCC
	 * option says.
	 */
	private boolean are10CodesAllowed()
	{
		// Get current preferences values
		boolean limitedTextStyle = PreferenceManager.getDefaultSharedPreferences( this )
				.getString( getResources().getString( R.string.preferences_display_text_style ), "" )
				.equals( getResources().getString( R.string.PlainTextValue ) );

		RCCOptions rccOptions = new RCCOptions( this );

		return( ! limitedTextStyle && rccOptions.getBoolean( RCCOptions.Options.Allow10CodeOption, false ) );
	}

	/***************************************************************************************************************************
	 * OPTIONS MENU IN THE ACTION BAR AT THE TOP OF THE SCREEN                                                                  *
	 **************************************************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate( R.menu.billing_on_activity, menu );

		UtilitiesScreen.setMenuItemFont( this, R.attr.SL_RegularFont );

		return( true );
	}

	/**
	 * Up navigation leaves with RESULT_CANCELED. The other items reuse the on-screen click
	 * handlers with a null view.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch( item.getItemId() )
		{
		case android.R.id.home:
			setResult( RESULT_CANCELED );
			finish();
			return( true );

		case R.id.menu_messages:
			onClick_MessageTextButton( null );
			return( true );

		case R.id.menu_phone_monitor:
			onClick_PhoneCallButton( null );
			return( true );

		case R.id.menu_preferences:
			onClick_PreferencesButton( null );
			return( true );
		}

		return( super.onOptionsItemSelected( item ) );
	}

	/**
	 * Method called on start of the activity.
	 */
	@Override
	protected void onStart()
	{
		// Runs every time the screen becomes visible, so the call sign, manual location and
		// billing text always reflect stored options. The phone button is disabled when no monitor
		// center number is configured.
		super.onStart();
		activityVisible = true;

		// Show the call sign
		CredentialOptions credOptions = new CredentialOptions( this );
		String callsign = credOptions.getString( CredentialOptions.Options.Callsign, "" );
		textViewCallSign.setText( callsign );

		// Show the manual location and billing information
		UserDefaultOptions uDefOptions = new UserDefaultOptions( this );
		String manualPos = uDefOptions.getString( UserDefaultOptions.Options.ManualLocation, "" );
		textViewManualLocation.setText( manualPos );

		String billingInfo = uDefOptions.getString( UserDefaultOptions.Options.BillingInformation, "" );
		textViewBillingInformation.setText( billingInfo );

		// Set Phone state
		RCCOptions rccOpt = new RCCOptions( this );
		String mPhone = rccOpt.getString( RCCOptions.Options.MonitorCenterPhoneNumber, "" );

		ImageButton phoneButton = findViewById( R.id.imageButtonPhone );
		phoneButton.setEnabled( ! mPhone.isEmpty() );

		// Binds only when no service reference is held. After onStop and a later onStart without a
		// destroy, the existing binding is reused.
		if( safetylinkService == null ) {
			// Bind to the SafetyLinkService
			safetylinkConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder)
				{
					SafetyLinkService.SafetyLinkBinder b = (SafetyLinkService.SafetyLinkBinder)binder;
					safetylinkService = b.getService();
					safetylinkServiceIsBound = true;

					// Set safetylink communications listener
					safetylinkService.addSafetyLinkCommunicationsListener( BillingOnActivity.this );

					// Set listener for indicator manager
					safetylinkService.addSafetyLinkIndicatorStatusListener( BillingOnActivity.this );

					// Get current monitor state
					MonitorCenterState tempCurrentState = safetylinkService.GetCurrentMonitorState();
					// The old state is captured before CopyFrom under the same lock the
					// MONITOR_STATE handler uses, so updateScreenComponents receives the previous
					// value.
					CalAMP_Constants.MONITOR_CENTER_STATE thisMonitorState;
					synchronized( monitorState ) {
						thisMonitorState = monitorState.monitorState;
						monitorState.CopyFrom( tempCurrentState );
					}
					updateScreenComponents( thisMonitorState );
					
					// Seeds the local indicator copy from the service, so the GPS check in
					// onClick_BillingOnButton has a value before the first indicator callback
					// arrives.
					indicatorStatus.set( safetylinkService.GetCurrentIndicatorStatus() );
					updateIndicatorStatus(indicatorStatus);
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0)
				{
					// Any pending send was created with the lost service reference, so it is
					// cancelled and dropped.
					safetylinkServiceIsBound = false;
					safetylinkService = null;
					synchronized( messageLock ) {
						if( sendMessage != null ) {
							sendMessage.Cancel();
							sendMessage = null;
						}
					}
				}   
			};

			// Bind to the service
			bindService( new Intent( this, SafetyLinkService.class ), safetylinkConnection, Context.BIND_AUTO_CREATE );
		}

		// Start timer (1 Hz)
		startCheckTimer();
	}

	/**
	 * Method called on resume of the activity.
	 */
	@Override
	protected void onResume()
	{
		// Leaves at once, with RESULT_CANCELED, when GlobalData reports any requested state change
		// other than NULL. Otherwise it refreshes the wording and expiry, asks the service for
		// full status and replays pending alerts.
		super.onResume();

		// Check for a Monitor State change requested, if found terminate here
		if( GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL ) {
			setResult( RESULT_CANCELED );
			finish();
			return;
		}

		// Prepare for over-rides
		wants10Codes = are10CodesAllowed();
		updateFor10Codes();

		// The no-argument form refreshes from the stored value; a CONFIGURATION_INFO callback
		// later passes a fresh expiry date.
		indicatorExpireManager.setExpireDays();

		Intent getAllInfoIntent = new Intent(this, SafetyLinkService.class);
		getAllInfoIntent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.GET_ALL_STATUS);
		// The status is requested through startService, and the replies are not read here; they
		// come back through the listener methods.
		Utils.startService(this, getAllInfoIntent);

		IntentFilter filter = new IntentFilter( "com.cytetix.service.SafetyLinkService.escalation_alert" );
		filter.addAction( "com.cytetix.service.SafetyLinkService.message_alert" );
		LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, filter);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The escalation flag is checked whether or not the service is bound, because its text
		// comes from GlobalData.
		if( GlobalData.GetEscalationAlertStatus() ) {   // Clear alert status
			notificationManager.cancel( R.integer.notificationSafetyLinkScheduleBoundaryWarningID );
			String msg = GlobalData.GetEscalationAlertMessage();
			Utilities.generateAlertDialog( this, msg );
		}

		// The connection callback arrives asynchronously, so on the first resume after binding
		// this block is skipped. Because && short-circuits, the GlobalData flag is not queried
		// then and stays set for a later resume.
		if( safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus() ) {  // Clear alert status
			notificationManager.cancel( R.integer.notificationSafetyLinkTextMessageID );

			// Each unread message is marked read and then shown, one dialog per message.
			for( MessageRecord mr : safetylinkService.GetMessagesReceived() ) {
				if( mr.getUnread() ) {
					safetylinkService.MarkMessageRead( mr.getId() );
					Utilities.generateMessageAlertDialog( this, mr.getText() );
				}
			}
		}
	}

	/**
	 * With requestcode 17 the button reads "Start", with 18 it reads "Stop", and with -1 the
	 * layout text stays. The state text is then redrawn with the current wants10Codes.
	 */
	public void updateFor10Codes()
	{
		// Change language based on over-ride
		int requestCode = RequestingCode;

		if( requestCode == 17 ) {
			SAutoBgButton startButton = findViewById( R.id.buttonBillingOn );
			startButton.setText( "Start" );
		}
		else if( requestCode == 18 ) {
			SAutoBgButton stopButton = findViewById( R.id.buttonBillingOn );
			stopButton.setText( "Stop" );
		}

		updateMonitorStatus();
	}

	/**
	 * Handle the activity on pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Pairs with registerReceiver in onResume, so alert dialogs only open while the screen is
		// in front.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);

		Utilities.hideKeyboard( this );
	}

	/**
	 * Method called on stop of the activity.
	 */
	@Override
	protected void onStop()
	{
		// Clearing activityVisible stops timer ticks from reaching the UI thread. The indicator
		// managers and the timer are stopped here and restarted by onStart.
		super.onStop();
		activityVisible = false;

		indicatorManagerSLP.cancel();
		indicatorManagerGPS.cancel();
		indicatorManagerMON.cancel();
		indicatorManagerSVR.cancel();

		stopCheckTimer();
	}

	/**
	 * Method called on destruction of the activity.
	 */
	@Override
	protected void onDestroy()
	{
		// Teardown order: the pending send is cancelled, this activity is removed from the
		// service's listener lists, and only then is the service unbound.
		super.onDestroy();

		textViewBillingInformation.setOnLongClickListener( null );
		textViewManualLocation.setOnLongClickListener( null );

		// Stopping twice does no harm because stopCheckTimer checks for null first.
		stopCheckTimer();

		synchronized( messageLock ) {
			if( sendMessage != null ) { 
				sendMessage.Cancel();
				sendMessage = null;
			}
		}

		safetylinkServiceIsBound = false;
		if( safetylinkService != null ) {
			safetylinkService.removeSafetyLinkCommunicationsListener( BillingOnActivity.this );
			safetylinkService.removeSafetyLinkIndicatorStatusListener( BillingOnActivity.this );
		}

		if( safetylinkConnection != null ) {
			unbindService( safetylinkConnection );
			safetylinkConnection = null;
			safetylinkService = null;
		}
	}

	/***************************************************************************
	 * UI CONTROLS
	 **************************************************************************/

	private void updateMonitorStatus()
	{
		// The wording comes from the shared monitorState, shaped by the 10-code flag.
		textViewSafetyLinkState.setText( monitorState.getMonitorStatus( wants10Codes ) );
	}
	/**
	 * Only the status text is refreshed.
	 */
	private void updateScreenComponents( CalAMP_Constants.MONITOR_CENTER_STATE currentState )
	{
		updateMonitorStatus();
	}

	/**
	 * The flag blocks a second launch until onActivityResult with request code 19 unblocks it; the
	 * "more" hint is hidden meanwhile.
	 */
	public void onClick_BillingInformation( View v )
	{
		if( ! billingInformationRunning ) {
			// Ensure we can't be called again
			onClick_BillingInformation_Block();
			// Launch to edit the Billing Information
			startActivityForResult( new Intent( this, BillingInformationActivity.class ), 19 );
		}
	}
	private void onClick_BillingInformation_Block()
	{
		billingInformationRunning = true;
		textViewBillingInformationMore.setVisibility( View.INVISIBLE );
	}
	private void onClick_BillingInformation_UnBlock()
	{
		billingInformationRunning = false;
		textViewBillingInformationMore.setVisibility( View.VISIBLE );
	}

	/**
	 * Same guard as billing information, released when request code 11 returns.
	 */
	public void onClick_ManualLocation( View v )
	{
		if( ! manualLocationRunning ) {
			// Ensure we can't be called again
			onClick_ManualLocation_Block();
			// Launch to edit the Manual Location
			startActivityForResult( new Intent( this, ManualLocationActivity.class ), 11 );
		}
	}
	private void onClick_ManualLocation_Block()
	{
		manualLocationRunning = true;
		textViewManualLocationMore.setVisibility( View.INVISIBLE );
	}
	private void onClick_ManualLocation_UnBlock()
	{
		manualLocationRunning = false;
		textViewManualLocationMore.setVisibility( View.VISIBLE );
	}

	/**
	 * A null view means an internal resend from OnSendResult, which skips both the buttonIsActive
	 * guard and the manual-location check.
	 */
	public void onClick_BillingOnButton( View v )
	{
		if( buttonIsActive && v != null ) return;
		buttonIsActive = true;

		if( safetylinkServiceIsBound ) {
			List<ParameterPair> parameters;
			// Check manual location
			String manual = textViewManualLocation.getText().toString().trim();
			// Only user taps are refused here. For example, GPS in a non-GOOD state with an empty
			// location shows the toast and clears buttonIsActive.
			if( indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD && v != null ) {
				if( manual == null || manual.isEmpty() ) {
					Toast toast = Utilities.ScreenCenteredToast( this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT );
					toast.show();
					buttonIsActive = false;
					return;
				}
			}

			// Get manual location
			parameters = new ArrayList<ParameterPair>();

			// The manual location is sent only when it is non-empty after trimming.
			if( ! manual.isEmpty() ) {
				parameters.add( new ParameterPair( CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manual ) );
			}

			// For example, request 17, billing info "ABC" and comments "late" give "---Start
			// Billing | Billing Info=ABC | Comments=late".
			String monitorNoteText = RequestingCode == 17 ? "---Start Billing" : "---Stop Billing";
			monitorNoteText += " | Billing Info=" + textViewBillingInformation.getText();
			monitorNoteText += " | Comments=" + editTextComments.getText();
			parameters.add( new ParameterPair( CalAMP_Constants.DATA_TYPES.MONITOR_NOTE, monitorNoteText ) );

			// A new sender replaces any previous one under the lock. If Send returns false, the
			// reference is dropped so the timer and callbacks ignore it.
			synchronized( messageLock ) {
				sendMessage = new ActivitySendMessage( this, safetylinkService );
				sendingBilling = RequestingCode == 17 ? false : true;
				if( ! sendMessage.Send( CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON, parameters ) ) {
					sendMessage = null;
					buttonIsActive = false;
				}
			}
		}
		else {
			buttonIsActive = false;
		}
	}

	/**
	 * With a number configured, the user gets a yes/no prompt when phone service is available and
	 * an OK notice otherwise. The call itself waits for Yes and a permission grant.
	 */
	public void onClick_PhoneCallButton( View v )
	{
		buttonIsActive = true;

		// Check for phone number
		RCCOptions rccOpt = new RCCOptions( this );
		String phoneNumber = rccOpt.getString( RCCOptions.Options.MonitorCenterPhoneNumber, "" );
		if( phoneNumber.isEmpty() ) {
			buttonIsActive = false;
			return;
		}

		if( Utilities.isPhoneAvailable( this ) ) {
			String msg = "Are you sure you want to call the Monitor Center?";
			(new Dialog_YesNoOK( dialogResultListener, this )).adviseUser( "Contact Monitor Center", msg, Dialog_YesNoOK.DialogType.YES_NO, PROMPT_AREYOUSURE_PHONE_MONITOR );
		}
		else {
			String msg = "Unable to complete the call as there is currently NO phone service available.";
			(new Dialog_YesNoOK( dialogResultListener, this )).adviseUser( "No Phone Service", msg, Dialog_YesNoOK.DialogType.OK, PROMPT_NO_CALL_SERVICE );
		}
	}

	/**
	 * onActivityResult clears buttonIsActive when this screen returns.
	 */
	public void onClick_MessageTextButton( View v )
	{
		buttonIsActive = true;
		startActivityForResult( new Intent( this, MessagesActivity.class), 9 );
	}

	public void onClick_PreferencesButton( View v )
	{
		buttonIsActive = true;
		startActivityForResult( new Intent( this, PreferencesActivity.class), 14 );
	}

	@Override
	public void onClick_CallSign( View v )
	{

	}

	/**
	 * Any returning child clears buttonIsActive, and codes 11 and 19 also unblock their launch
	 * guards. The shown values are always reloaded from UserDefaultOptions so edits saved in child
	 * screens appear.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		buttonIsActive = false;

		// Check requestCode
		switch( requestCode )
		{
		case 11:
			// Allow the Manual Location button to respond
			onClick_ManualLocation_UnBlock();
			break;

		case 19:
			// Allow the Billing Information button to respond
			onClick_BillingInformation_UnBlock();
			break;
		}

		// Other updates
		UserDefaultOptions uDefOptions = new UserDefaultOptions( this );
		String manualPos = uDefOptions.getString( UserDefaultOptions.Options.ManualLocation, "" );
		textViewManualLocation.setText( manualPos );

		String billingInfo = uDefOptions.getString( UserDefaultOptions.Options.BillingInformation, "" );
		textViewBillingInformation.setText( billingInfo );
	}

	private void setDialogResultListener()
	{
		dialogResultListener = this;
	}

	/**
	 * The context is cast to Activity, so dialogs must be created with an Activity context. The
	 * permission result arrives later in onPermissionsGranted.
	 */
	@Override
	public void OnDialogResult( final int result, final int promptId, final Context context )
	{
		switch( promptId )
		{
		case PROMPT_AREYOUSURE_PHONE_MONITOR:
			if( result == 0 ) {    // Yes
				// Perform Run-time permission requests
				((Activity)context).runOnUiThread( new Runnable() {
					@Override
					public void run() {
						requestPermissions( PHONE_CALL_PERMISSIONS );
					}
				} );
			}
			else {
				buttonIsActive = false;
			}
			break;

		default:
			buttonIsActive = false;
			break;
		}
	}

	@Override
	protected void onPermissionsGranted( String... permissions )
	{
		super.onPermissionsGranted(permissions);

		if( Arrays.deepEquals( PHONE_CALL_PERMISSIONS, permissions ) ) {
			// The number is read again at grant time rather than taken from the dialog step.
			Utilities.startCall( this, new RCCOptions( this ).getString( RCCOptions.Options.MonitorCenterPhoneNumber, "" ) );
		}
	}

	/**
	 * A null view is treated as the manual location. The stored value is written and committed
	 * only when it is not already empty, and returning true consumes the long press.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		int viewId = v != null ? v.getId() : R.id.textViewManualLocation;

		switch( viewId )
		{
		case R.id.textViewBillingInformation:
			textViewBillingInformation.setText("");  // Clear information
			UserDefaultOptions uDefOptions = new UserDefaultOptions( this, false );
			if( ! uDefOptions.getString( UserDefaultOptions.Options.BillingInformation, "" ).isEmpty() ) {
				// Set preferences
				uDefOptions.putString( UserDefaultOptions.Options.BillingInformation, "" );
				uDefOptions.commit();
			}
			break;

		case R.id.textViewManualLocation:
			textViewManualLocation.setText( "" );  // Clear information
			uDefOptions = new UserDefaultOptions( this, false );
			if( ! uDefOptions.getString( UserDefaultOptions.Options.ManualLocation, "" ).isEmpty() ) {
				// Set preferences
				uDefOptions.putString( UserDefaultOptions.Options.ManualLocation, "" );
				uDefOptions.commit();
			}
			break;
		}

		return( true );
	}


	/***************************************************************************
	 * HANDLING OF UPDATES FROM SAFETYLINK SERVICE                                  *
	 **************************************************************************/

	/*
	 * Interfaces implemented by this activity
	 */
	@Override
	public void onCommunicationsTransmitResult( final boolean success, final int error, final String subError )
	{
		// Results with no pending send are dropped.
		synchronized( messageLock ) {
			if( sendMessage != null ) {
				sendMessage.TransmitResult( success, error, subError );
			}
		}
	}

	/**
	 * State, connection-status and status changes are ignored by this screen.
	 */
	@Override
	public void onCommunicationsStateChange( CommunicationsState cState )
	{
	}

	@Override
	public void onCommunicationsConnectionStatusChange( ConnectionStatus cStatus )
	{
	}

	@Override
	public void onCommunicationsStatusChange( CommunicationsState.Status status, String description )
	{
	}

	/**
	 * Callbacks can arrive off the UI thread, so view updates and the monitor-state refresh are
	 * posted with runOnUiThread.
	 */
	@Override
	public void onCommunicationsSignalService( CalAMP_Constants.ALONE_MESSAGE_TYPE messageType, Object dataObject )
	{
		MonitorCenterConfigurationInformation mcci;
		MonitorCenterState tempMonitorState;

		switch( messageType )
		{
		case CONFIGURATION_INFO:
			try {
				// A payload of another type is skipped without logging.
				mcci = (MonitorCenterConfigurationInformation) dataObject;
			}
			catch (ClassCastException e) {
				break;
			}

			// An expiry date of 0 leaves the current expiry display unchanged.
			if (mcci.getExpireDate() == 0L) break;

			final MonitorCenterConfigurationInformation info = mcci;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					indicatorExpireManager.setExpireDays(info.getExpireDate());
				}
			});
			break;

		case MONITOR_STATE:
			try {
				tempMonitorState = (MonitorCenterState) dataObject;
			}
			catch( ClassCastException e ) {
				Log.d( TAG, "BAD MonitorCenterState object" );
				break;
			}

			if( tempMonitorState.monitorAccepts ) break; // Nothing to do once the monitor accepts

			final MonitorCenterState stateRaw = tempMonitorState;
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Confirmations for other action types reach the pending send; MONITOR_CHANGE
					// and REQUEST_STATE replies are not forwarded.
					if( stateRaw.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE &&
							stateRaw.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.REQUEST_STATE ) {
						synchronized(messageLock) {
							if( sendMessage != null ) {
								sendMessage.ReceiveConfirm( stateRaw );
							}
						}
					}

					// Ensure SafetylinkService is bound
					if( ! safetylinkServiceIsBound ) return;

					// Get the current monitor state
					MonitorCenterState tempMonitorState;
					// The state is read again from the service rather than taken from the payload,
					// and an equal state skips the redraw.
					tempMonitorState = safetylinkService.GetCurrentMonitorState();
					if( tempMonitorState.equals( monitorState ) ) return;   // Nothing changed

					CalAMP_Constants.MONITOR_CENTER_STATE previousState = monitorState.monitorState;
					synchronized( monitorState ) {  // Prevent simultaneous access
						monitorState.CopyFrom( tempMonitorState );
					}

					updateScreenComponents( previousState );
				}
			});
			break;

		default:
			// Ignore messageType
			break;
		}
	}

	/**
	 * The copy into indicatorStatus happens on the UI thread, where onClick_BillingOnButton reads
	 * it for its GPS check. The companion panel is shown or hidden to match the status.
	 */
	@Override
	public void updateIndicatorStatus(final IndicatorStatus status)
	{
		// Let activity update appropriate UI components
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				indicatorStatus.set( status );

				// Show appropriate invisible or visible icons
				if( status.ShowCompanion() ) {
					RelativeLayout stateChange = findViewById( R.id.slcStatusIndicator );
					stateChange.setVisibility( View.VISIBLE );
				}
				else {
					RelativeLayout stateChange = findViewById( R.id.slcStatusIndicator );
					stateChange.setVisibility( View.INVISIBLE );
				}

				// Update status icons
				indicatorManagerSLP.update( status.statusOfCompanion() );
				indicatorManagerGPS.update( status.statusOfGPS() );
				indicatorManagerMON.update( status.statusOfMON() );
				indicatorManagerSVR.update( status.statusOfSVR() );
			}
		});
	}

	/**
	 * Branch order matters: retryAttempt 4 is tested first and ignores result, then results 1 or 5
	 * fail, 0 resends and 2 cancels. Attempt 3 only toasts when none of those matched. For
	 * example, result 0 on attempt 1 drops the sender and calls onClick_BillingOnButton(null).
	 */
	@Override
	public void OnSendResult( final int result, final Object parameter, final int retryAttempt )
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
			if( retryAttempt == 4 ) {
				CalAMP_Constants.ALONE_ACTION_TYPE requestType = CalAMP_Constants.ALONE_ACTION_TYPE.NULL;
				// A parameter that is not an action type leaves requestType NULL, so the screen
				// stays open.
				try { requestType = (CalAMP_Constants.ALONE_ACTION_TYPE)parameter; } catch( ClassCastException e ) {}

				// Done here - clean up
				if( requestType == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON ||
						requestType == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_OFF ) {
					synchronized( messageLock ) {
						if( sendMessage != null ) {
							sendMessage.Cancel();
							sendMessage = null;
						}
					}
					// Leave the screen
					setResult( sendingBilling ? RESULT_BILLING_STOPPED : RESULT_BILLING_STARTED );
					finish();
				}
			}
			else if( result == 1 || result == 5 ) {
				synchronized( messageLock ) {
					if( sendMessage != null ) {
						sendMessage.Cancel();
						sendMessage = null;
					}
				}
				
				// Leave the screen with failed status
				setResult( RESULT_FAILED );
				finish();
			}
			else if( result == 0 ) {
				// Send again
				synchronized( messageLock ) {
					// The old sender is dropped without Cancel before the resend creates a new
					// one.
					sendMessage = null;
				}
				onClick_BillingOnButton( null );
			}
			else if( result == 2 ) {
				synchronized( messageLock ) {
					sendMessage = null;
				}
				setResult( RESULT_CANCELED );
				finish();
			}
			else if( retryAttempt == 3 ) {
				String text = (sendingBilling ? "Stop" : "Start") + " Billing";
				Toast toast = Utilities.ScreenCenteredToast( getApplicationContext(), text + " Sent Successfully.", Toast.LENGTH_SHORT );
				toast.show();
			}
			}
		});
	}

	/***************************************************************************
	 * TIMER METHODS                                                           *
	 **************************************************************************/
	private void startCheckTimer()
	{
		// Creates a daemon timer, so the process is not kept alive by it; the first tick comes
		// after one second and then one every second. The null check stops repeated onStart calls
		// from stacking timers.
		if( checkTimer == null ) {
			checkTimer = new Timer( getClass().getSimpleName() + " Timer", true );
			checkTimer.schedule( new TimerTask() {
				@Override
				public void run() {
					timerMethod();
				}
			}, 1000, 1000 );
		}
	}

	private void stopCheckTimer()
	{
		if( checkTimer != null ) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and
			// startCheckTimer makes a new one.
			checkTimer.cancel();
			checkTimer.purge();
			checkTimer = null;
		}
	}

	/**
	 * Runs on the timer's thread and moves to the UI thread only while the activity is visible.
	 */
	private void timerMethod()
	{
		// If the activity is not in the foreground don't start the runnable
		if( activityVisible ) runOnUiThread( timerExpired );
	}

	/**
	 * Once a second, while monitorState allows use, it lets the pending send check its monitor
	 * timeout under messageLock.
	 */
	final Runnable timerExpired = new Runnable() {
		@Override
		public void run()
		{
			// Is communication to the ALONE allowed?
			if( monitorState.isUseAllowed() ) {
				// Check to see if we are waiting for confirmation from ALONE
				synchronized( messageLock ) {
					if( sendMessage != null ) {
						sendMessage.CheckMonitorTimeout();
					}
				}
			}
		}
	};
}
