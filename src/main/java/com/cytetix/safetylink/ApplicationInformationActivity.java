/*
 * Shows a read-only information screen: app name and version, device ID, credentials, license
 * expiry, monitor centre phone numbers, configuration values, and live monitor, server and
 * companion state taken from the bound SafetyLinkService. onStart binds the service once. When the
 * connection arrives, the activity registers itself as a communications listener, fills the
 * service-derived fields and starts a 5-second timer that refreshes the companion battery and ID.
 * onResume refills the screen from the stored options (and from the service when bound) and
 * registers a local receiver for escalation and message alerts, which onPause unregisters.
 * onDestroy stops the timer, removes the listener and unbinds.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.MessageRecord;
import com.cytetix.calamp.MonitorCenterConfigurationInformation;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.common.DeviceUID;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesCompanion;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.ConfigurationDataOptions;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.configuration.ThemeOptions;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.GlobalData;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ApplicationInformationActivity extends Activity implements SafetyLinkCommunicationsListener {
	private static final String  TAG       = "ApplicationInfoActivity";
	private static final boolean EnableLog = false;

	/**
	 * Computed once in onCreate by are10CodesAllowed and never recomputed, so a changed text-style
	 * preference only takes effect when the activity is recreated; it selects the timer label
	 * wording and the monitor status text.
	 */
	private boolean wants10Codes;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onDestroy;
	 * safetylinkServiceIsBound guards the reads made from onResume.
	 */
	private SafetyLinkService   safetylinkService;
	/**
	 * Also acts as the marker that binding has been requested: onStart binds only while this is
	 * null, and onDestroy nulls it after unbinding.
	 */
	private ServiceConnection   safetylinkConnection;
	private boolean             safetylinkServiceIsBound;

	/**
	 * Registered in onResume and unregistered in onPause, so alert broadcasts are turned into
	 * dialogs only while the screen is in the foreground; two actions are handled.
	 */
	private BroadcastReceiver localAlertBroadcastReceiver =
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                String  action = intent.getAction();
                if ( "com.cytetix.service.SafetyLinkService.escalation_alert".equals( action ) )
                {
                    GlobalData.GetEscalationAlertStatus();
                    String escalationAlertMessage = intent.getStringExtra( "escalation_alert_text" );

					// A missing extra becomes an empty dialog text rather than null.
					if ( escalationAlertMessage == null )
						escalationAlertMessage = "";

                    Utilities.generateAlertDialog(ApplicationInformationActivity.this, escalationAlertMessage);
                    // The escalation is now shown on screen, so the schedule boundary warning
                    // notification is cancelled.
                    notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
                }
                else if ( "com.cytetix.service.SafetyLinkService.message_alert".equals( action ) )
                {
                    GlobalData.GetMessageAlertStatus();
                    String  messageAlertText   = intent.getStringExtra( "message_alert_msg" );
                    // Defaults to -1 when the extra is missing, and that value is still passed on
                    // in the read broadcast below.
                    long    messageAlertId     = intent.getLongExtra( "message_alert_id", -1 );
                    // Sends message_alert_read with the same ID back over the local broadcast
                    // manager, so whoever listens for it can mark the message read before the
                    // dialog is shown.
                    Intent broadcastIntent = new Intent( "com.cytetix.service.SafetyLinkService.message_alert_read" );
                    broadcastIntent.putExtra( "message_alert_id", messageAlertId );
                    LocalBroadcastManager.getInstance(ApplicationInformationActivity.this).sendBroadcast( broadcastIntent );
                    Utilities.generateMessageAlertDialog(ApplicationInformationActivity.this, messageAlertText );

                    notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID );
                }
			}
		};

	/**
	 * Posted to the UI thread by timerMethod on every timer tick. It does nothing while the
	 * service reference is null (disconnected or destroyed), and it shows "--" when the battery
	 * level is unknown.
	 */
	final Runnable timerExpired = new Runnable() {
		@Override
		public void run() {
			String batteryLevel;
			if ( safetylinkService != null )
			{
				batteryLevel = safetylinkService.GetCompanionBatteryLevel();
				if ( batteryLevel == null )
					batteryLevel = "--";

				TextView textViewCompanionBatteryLevel = (TextView) findViewById(R.id.textViewCompanionBatteryLevel);
				textViewCompanionBatteryLevel.setText(batteryLevel);

				TextView textViewCompanionId = (TextView) findViewById(R.id.textViewCompanionId);
				textViewCompanionId.setText(getCompanionInfo());
			}
		}
	};

	@Override
	protected void attachBaseContext( Context newBase ) {
		// Wraps the base context with Calligraphy so that font attributes in the inflated layouts
		// are applied.
		super.attachBaseContext( CalligraphyContextWrapper.wrap( newBase ) );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be applied before setContentView so the inflated views pick up its
		// attributes.
		UtilitiesScreen.setTheme( this );
		setContentView(R.layout.activity_application_information);
		getActionBar().setDisplayHomeAsUpEnabled( true );

		getActionBar().setLogo( UtilitiesScreen.getThemeLogo( this ) );
		if ( (UtilitiesScreen.getTheme( this ) == ThemeOptions.THEME_TYPE.TelelinkJourney) ||
		     (UtilitiesScreen.getTheme( this ) == ThemeOptions.THEME_TYPE.TelelinkJourney) )
		{
			getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_application_information_telelink,
																	R.attr.SL_RegularFont, this));
		}
		else
			getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_application_information,
																	R.attr.SL_RegularFont, this));

		wants10Codes = are10CodesAllowed();

		// While this screen is in front, the volume keys adjust the notification stream.
		setVolumeControlStream( AudioManager.STREAM_NOTIFICATION );
	}

	private boolean are10CodesAllowed()
	{
		// Plain text only when the stored style equals PlainTextValue; a missing preference reads
		// as "" and so counts as not plain. 10 codes are used only when the style is not plain and
		// the RCC Allow10CodeOption is true, which defaults to false.
		boolean isPlainText = PreferenceManager.getDefaultSharedPreferences( this ).getString(
			getResources().getString( R.string.preferences_display_text_style ), "" ).equals(
			getResources().getString( R.string.PlainTextValue ) );

		RCCOptions  rccOptions   = new RCCOptions( this );
		return (!isPlainText && rccOptions.getBoolean( RCCOptions.Options.Allow10CodeOption, false ));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.application_information_activity, menu);
		UtilitiesScreen.setMenuItemFont( this, R.attr.SL_RegularFont);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the Up button and the cancel item finish with RESULT_CANCELED; any other item is
		// passed to the superclass.
		int id = item.getItemId();

		switch( id )
		{
			case android.R.id.home:
				setResult( RESULT_CANCELED );
				finish();
				return true;
			case R.id.menu_cancel:
				setResult( RESULT_CANCELED );
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds only once per instance. Nothing unbinds in onStop, so the connection and the timer
		// outlive a stop/start cycle and are released only in onDestroy.
		if ( safetylinkConnection == null )
		{
			safetylinkConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					// The cast expects the service's local binder; the activity then talks to the
					// service object directly.
					SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder) iBinder;
					safetylinkService = binder.getService();
					safetylinkServiceIsBound = true;

					// Registering here lets monitor-state, configuration and communications-state
					// callbacks reach this screen until onDestroy removes it.
					safetylinkService.addSafetyLinkCommunicationsListener(ApplicationInformationActivity.this);

					MonitorCenterState state = safetylinkService.GetCurrentMonitorState();
					updateScreenComponents(state);

					CommunicationsState commsState = safetylinkService.GetCurrentCommunicationsState();
					if (commsState != null) {
						TextView textViewServerName = (TextView) findViewById(R.id.textViewServerName);
						textViewServerName.setText(commsState.serverHostName.get());

						TextView textViewServerIP = (TextView) findViewById(R.id.textViewServerIP);
						// Formats the address as host:port and appends " (TLS)" when TLS is on,
						// for example "host:443 (TLS)".
						String serverIPString = commsState.serverHost.get() + ":" + commsState.serverPort.get();
						if (commsState.serverTLS.get() == true )
							serverIPString += " (TLS)";
						textViewServerIP.setText(serverIPString);
					}

					String batteryLevel = safetylinkService.GetCompanionBatteryLevel();
					if ( batteryLevel == null )
						batteryLevel = "--";

					TextView textViewCompanionBatteryLevel = (TextView) findViewById( R.id.textViewCompanionBatteryLevel );
					textViewCompanionBatteryLevel.setText( batteryLevel );

					TextView textViewCompanionId = (TextView) findViewById(R.id.textViewCompanionId);
					textViewCompanionId.setText(getCompanionInfo());

					// The timer starts only once the service is available; repeated calls do
					// nothing because startCheckTimer checks for an existing timer.
					startCheckTimer();
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					// The timer keeps running after a disconnect, but timerExpired skips its work
					// while the reference is null.
					safetylinkServiceIsBound = false;
					safetylinkService = null;
				}
			};

			bindService( new Intent(this, SafetyLinkService.class ), safetylinkConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// If a state change is pending in GlobalData, the screen closes at once with a cancel
		// result and does none of the refresh or receiver registration below.
		if ( GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL )
		{
			setResult( RESULT_CANCELED );
			finish();
			return;
		}

		// The timer labels are re-applied on every resume from the flag computed in onCreate.
		updateFor10Codes();

		DeviceUID deviceUID = new DeviceUID( this );

		TextView textViewLicenseID = (TextView) findViewById( R.id.textViewLicenseID );
		textViewLicenseID.setText(deviceUID.DeviceId);

		TextView textViewApplicationName = (TextView) findViewById( R.id.textViewApplicationName );
		textViewApplicationName.setText(Utilities.GetApplicationName( getApplicationContext() ));
		TextView textViewApplicationVersion = (TextView) findViewById( R.id.textViewApplicationVersion );
		textViewApplicationVersion.setText(Utilities.GetApplicationVersion( getApplicationContext() ));

		LinearLayout linearLayoutCompanion = (LinearLayout) findViewById( R.id.linearLayoutCompanion );
		if ( UtilitiesCompanion.isCompanionAllowed( false, false ) )
			linearLayoutCompanion.setVisibility(View.VISIBLE);
		else
			linearLayoutCompanion.setVisibility(View.GONE);

		CredentialOptions credentialOptions = new CredentialOptions( this );
		TextView textViewCallsign = (TextView) findViewById( R.id.textViewCallsign );
		textViewCallsign.setText(credentialOptions.getString(CredentialOptions.Options.Callsign, ""));
		TextView textViewDomain = (TextView) findViewById( R.id.textViewDomain );
		textViewDomain.setText(credentialOptions.getString(CredentialOptions.Options.Domain, ""));
		// The expiry is stored as epoch milliseconds; a missing value reads as 0, which formats as
		// the Unix epoch in the local time zone.
		Date licenseExpiration = new Date( credentialOptions.getLong( CredentialOptions.Options.LicenseExpire, 0 ) );
		SimpleDateFormat dateFormat;
		// Follows the device clock setting: a time of 14:05 shows as "14:05" in 24-hour mode and
		// "02:05 PM" otherwise.
		if ( DateFormat.is24HourFormat( this ) )
			dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		else
			dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
		TextView textViewLicenseExpires = (TextView) findViewById( R.id.textViewLicenseExpires );
		textViewLicenseExpires.setText(dateFormat.format( licenseExpiration ) );

		UserDefaultOptions   userOptions   = new UserDefaultOptions( this );
		TextView textViewManualLocation = (TextView) findViewById( R.id.textViewManualLocation );
		textViewManualLocation.setText(userOptions.getString(UserDefaultOptions.Options.ManualLocation, ""));

		LinearLayout linearLayoutMonitorPhone = (LinearLayout) findViewById( R.id.linearLayoutMonitorPhone );
		LinearLayout linearLayoutEmergencyPhone = (LinearLayout) findViewById( R.id.linearLayoutEmergencyPhone );
		LinearLayout linearLayoutEscalationListsUrl = (LinearLayout) findViewById( R.id.linearLayoutEscalationListsUrl );
		RCCOptions   rccOptions   = new RCCOptions( this );
		String rccOptionValue = rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");
		// An empty number hides the whole row. Nothing in this method makes it visible again, so
		// for this instance it stays hidden even if the option is set later.
		if ( rccOptionValue.isEmpty() )
			linearLayoutMonitorPhone.setVisibility( View.GONE );
		else
		{
			TextView textviewMonitorPhone = (TextView) findViewById( R.id.textViewMonitorPhone );
			textviewMonitorPhone.setText( rccOptionValue );
		}
		rccOptionValue = rccOptions.getString(RCCOptions.Options.EmergencyPhoneNumber, "");
		if ( rccOptionValue.isEmpty() )
			linearLayoutEmergencyPhone.setVisibility( View.GONE );
		else
		{
			TextView textViewEmergencyPhone = (TextView) findViewById( R.id.textViewEmergencyPhone );
			textViewEmergencyPhone.setText( rccOptionValue );
		}
		// Visibility depends on whether the option exists, not on its value, so an existing empty
		// URL still shows an empty row.
		if ( rccOptions.optionExists( RCCOptions.Options.EscalationListsURL ) == true )
		{
			TextView textViewEscalationListsUrl = (TextView) findViewById( R.id.textViewEscalationListsUrl );
			textViewEscalationListsUrl.setText( rccOptions.getString(RCCOptions.Options.EscalationListsURL, "") );
		}
		else
			linearLayoutEscalationListsUrl.setVisibility(View.GONE);

		ConfigurationDataOptions configurationDataOptions = new ConfigurationDataOptions( this );
		TextView textViewRegServer = (TextView) findViewById( R.id.textViewRegServer );
		textViewRegServer.setText(configurationDataOptions.getString(ConfigurationDataOptions.Options.RegistrationServer, ""));
		TextView textViewConfigVersion = (TextView) findViewById( R.id.textViewConfigVersion );
		textViewConfigVersion.setText(configurationDataOptions.getString(ConfigurationDataOptions.Options.Version, ""));

		// onServiceConnected is delivered later on the main thread, so on the first resume after
		// onStart this flag is still false and the connection callback fills these fields instead;
		// later resumes refresh them here.
		if ( safetylinkServiceIsBound ) {
			MonitorCenterState state = safetylinkService.GetCurrentMonitorState();
			updateScreenComponents(state);

			CommunicationsState commsState = safetylinkService.GetCurrentCommunicationsState();
			if (commsState != null) {
				TextView textViewServerName = (TextView) findViewById(R.id.textViewServerName);
				textViewServerName.setText(commsState.serverHostName.get());

				TextView textViewServerIP = (TextView) findViewById(R.id.textViewServerIP);
				String serverIPString = commsState.serverHost.get() + ":" + commsState.serverPort.get();
				if (commsState.serverTLS.get() == true)
					serverIPString += " (TLS)";
				textViewServerIP.setText(serverIPString);
			}

			String batteryLevel = safetylinkService.GetCompanionBatteryLevel();
			if ( batteryLevel == null )
				batteryLevel = "--";

			TextView textViewCompanionBatteryLevel = (TextView) findViewById( R.id.textViewCompanionBatteryLevel );
			textViewCompanionBatteryLevel.setText( batteryLevel );

			TextView textViewCompanionId = (TextView) findViewById(R.id.textViewCompanionId);
			textViewCompanionId.setText(getCompanionInfo());
		}

		// Registered for both alert actions; onPause removes this registration.
		IntentFilter actionFilter = new IntentFilter( "com.cytetix.service.SafetyLinkService.escalation_alert" );
		actionFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
		LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, actionFilter);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// An escalation alert stored in GlobalData is shown on resume, covering alerts raised
		// while the receiver was not registered.
		if ( GlobalData.GetEscalationAlertStatus() )
		{
			notificationManager.cancel( R.integer.notificationSafetyLinkScheduleBoundaryWarningID );
			Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
		}
		// Message alerts need the service to list messages. Each unread message is marked read and
		// gets its own dialog, so three unread messages open three dialogs. If the service is not
		// bound yet, nothing is marked.
		if ( safetylinkServiceIsBound )
			if ( GlobalData.GetMessageAlertStatus() )
			{
				notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID );
				List<MessageRecord> messages = safetylinkService.GetMessagesReceived();
				for( MessageRecord message : messages )
				{
					if ( message.getUnread())
					{
						safetylinkService.MarkMessageRead( message.getId() );
						Utilities.generateMessageAlertDialog( this, message.getText() );
					}
				}
			}
	}

	/**
	 * Each label comes from a ScreenConstants code rendered with or without 10 codes, according to
	 * wants10Codes.
	 */
	public void updateFor10Codes()
	{
		TextView textViewSignOffTimeLabel = (TextView) findViewById( R.id.textViewSignOffTimeLabel );
		textViewSignOffTimeLabel.setText( ScreenConstants.Codes.SIGN_OFF_TIMER.toString( wants10Codes ) );

		TextView textViewSafetyTimeLabel = (TextView) findViewById( R.id.textViewSafetyTimeLabel );
		textViewSafetyTimeLabel.setText( ScreenConstants.Codes.SAFETY_TIMER.toString( wants10Codes ) );

		TextView textViewHazardTimeLabel = (TextView) findViewById( R.id.textViewHazardTimeLabel );
		textViewHazardTimeLabel.setText( ScreenConstants.Codes.HAZARD_TIMER.toString( wants10Codes ) );
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Mirrors the registration in onResume, so no alert dialogs are raised while the activity
		// is paused.
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( localAlertBroadcastReceiver );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Stops the timer first, then removes the listener so the service stops calling back into
		// this activity, then unbinds and drops both references.
		stopCheckTimer();

		safetylinkServiceIsBound = false;
		if ( safetylinkService != null )
			safetylinkService.removeSafetyLinkCommunicationsListener( this );

		if ( safetylinkConnection != null )
		{
			unbindService( safetylinkConnection );
			safetylinkConnection = null;
			safetylinkService = null;
		}
	}

	private void updateScreenComponents( final MonitorCenterState state)
	{
		// A null state (the service has none yet) leaves the displayed values unchanged.
		if ( state == null )
			return;

		TextView textviewMonitorStatus = (TextView) findViewById(R.id.textViewMonitorStatus);
		String status = state.getMonitorStatus( wants10Codes );
		textviewMonitorStatus.setText( status );

		TextView textViewSignOffTime = (TextView) findViewById(R.id.textViewSignOffTime);
		String time = state.getMonitorOffTime( this, false );
		textViewSignOffTime.setText(time);

		TextView textViewSafetyTime = (TextView) findViewById(R.id.textViewSafetyTime);
		time = state.getSafetyTime( this, false );
		textViewSafetyTime.setText(time);

		TextView textViewHazardTime = (TextView) findViewById(R.id.textViewHazardTime);
		time = state.getHazardTime( this, false );
		textViewHazardTime.setText(time);
	}

	/**
	 * Needs a non-null service. Its callers run only after a null check, inside the connection
	 * callback, or behind the bound flag. It returns the selected ID or "--", plus a newline and
	 * the version text when that is available; for example, ID "A1" and versions "1.2" give
	 * "A1\n1.2".
	 */
	private String getCompanionInfo()
	{
		String companionInfo;
		String version;

		companionInfo = safetylinkService.GetCompanionSelectedId();
		if ( companionInfo == null )
			companionInfo = "--";

		version = safetylinkService.GetCompanionVersions();
		if ( version != null )
			companionInfo += "\n" + version;

		return companionInfo;
	}

	/**
	 * This screen does not display connection status, so this callback is left empty.
	 */
	@Override
	public void onCommunicationsConnectionStatusChange(ConnectionStatus status) {
	}

	/**
	 * Transmit results are not displayed here, so this callback is left empty.
	 */
	@Override
	public void onCommunicationsTransmitResult(boolean accepted, int time, String msg) {
	}

	@Override
	public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE type, Object object) {
		// Only MONITOR_STATE and CONFIGURATION_INFO are handled; any other message type falls
		// through the switch with no effect.
		switch( type )
		{
			case MONITOR_STATE:
				try
				{
					final MonitorCenterState state = (MonitorCenterState) object;
					// The screen is updated only for states whose monitorAccepts is false; other
					// states are ignored here.
					if ( state.monitorAccepts == false )
					{
						// runOnUiThread makes sure the views are touched on the main thread,
						// whichever thread the service calls from.
						runOnUiThread( new Runnable()
							{
								@Override
								public void run()
								{
									updateScreenComponents( state );
								}
							} );
					}
				}
				catch( ClassCastException cce )
				{
					// payload of an unexpected type is ignored
				}
				break;
			case CONFIGURATION_INFO:
				try
				{
					final MonitorCenterConfigurationInformation info = (MonitorCenterConfigurationInformation) object;
					// A zero expire date is skipped. A non-zero one replaces the license expiry
					// text, using the same 24-hour or 12-hour rule as onResume.
					if ( info.getExpireDate() != 0 )
					{
						runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								Date licenseExpiration = new Date( info.getExpireDate() );
								SimpleDateFormat dateFormat;
								if ( DateFormat.is24HourFormat( ApplicationInformationActivity.this ) )
									dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								else
									dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
								TextView textViewLicenseExpires = (TextView) findViewById( R.id.textViewLicenseExpires );
								textViewLicenseExpires.setText(dateFormat.format( licenseExpiration ));
							}
						} );
					}
				}
				catch( ClassCastException cce )
				{
					// payload of an unexpected type is ignored
				}
				break;
		}
	}

	/**
	 * Communications status changes are not displayed here, so this callback is left empty.
	 */
	@Override
	public void onCommunicationsStatusChange( final CommunicationsState.Status status, final String reason) {
	}

	@Override
	public void onCommunicationsStateChange(final CommunicationsState state) {
		// Updates the server name and address in the same host:port and TLS format used in the
		// connection callback, posted to the main thread.
		runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					TextView textViewServerName = (TextView) findViewById( R.id.textViewServerName );
					textViewServerName.setText(state.serverHostName.get());

					TextView textViewServerIP = (TextView) findViewById( R.id.textViewServerIP );
					String serverIPString = state.serverHost.get() + ":" + state.serverPort.get();
					if ( state.serverTLS.get() == true )
						serverIPString += " (TLS)";

					textViewServerIP.setText(serverIPString);
				}
			});
	}

	/**
	 * Null whenever no refresh timer is running; startCheckTimer creates it and stopCheckTimer
	 * clears it.
	 */
	private Timer checkTimer;

	private void startCheckTimer() {
		if ( checkTimer == null ) {
			// A daemon timer named after the class, so it does not keep the process alive. Its
			// first run is after 5000 ms and then every 5000 ms, and each run happens on the
			// timer's own thread.
			checkTimer = new Timer( getClass().getSimpleName() + " Timer", true);
			checkTimer.schedule( new TimerTask() {
				@Override
				public void run() {
					timerMethod();
				}
			}, 5000, 5000);
		}
	}

	private void stopCheckTimer() {
		if ( checkTimer != null ) {

			// cancel stops future runs, purge drops the cancelled task, and nulling the field lets
			// startCheckTimer create a new timer later.
			checkTimer.cancel();
			checkTimer.purge();
			checkTimer = null;
		}
	}

	/**
	 * Moves each tick from the timer thread to the UI thread, because timerExpired updates views.
	 */
	private void timerMethod() {
		this.runOnUiThread(timerExpired);
	}

}
