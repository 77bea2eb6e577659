/*
 * Lets the user choose the level 2, 3 and 4 escalation contacts and sends the choice to the
 * monitor center through the bound SafetyLinkService. When the service connects, a
 * REQUEST_TEMPLATE exchange brings back the current escalation record (TEMPLATE_RESPONSE); its
 * confirmation in OnSendResult then starts EscalationTemplateIntentService, whose result in
 * onReceiveIntentResult caches the template XML in SharedPreferences and fills and enables the
 * screen. Confirming looks up the XML for the three chosen names and sends SET_TEMPLATE, and its
 * confirmation finishes with RESULT_OK. The single pending exchange, sendMessage, is shared by UI
 * code, service callbacks and a one-second timer, so every access goes through messageLock, and a
 * new exchange is created only when none is pending.
 */
package com.cytetix.safetylink;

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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.DATA_TYPES;
import com.cytetix.calamp.CalAMP_Constants.MONITOR_CENTER_STATE;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.EscalationContactInformation;
import com.cytetix.calamp.EscalationInformationRecord;
import com.cytetix.calamp.MessageRecord;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.common.ActivitySendMessage;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.common.SendMessageListener;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.common.Utils;
import com.cytetix.configuration.EscalationTemplate;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.control.SAutoBgButton;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.EscalationTemplateIntentService;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IntentMessageExchange;
import com.cytetix.service.IntentResultReceiver;
import com.cytetix.service.IntentResultReceiver.INTENT_RESULT_STATUS;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the service, send-message, intent-result and dialog listener interfaces so that each
 * of those helpers reports back into this activity.
 */
public class ConfigureEscalationsActivity extends Activity implements SafetyLinkCommunicationsListener, SendMessageListener, IntentResultReceiver.IntentResultsReceiver, DialogResultListener {

	private static final boolean EnableLog = false;
	private static final String TAG = "ConfigureEscalationsActivity";
	public static final int RESULT_NO_SERVER = 1;

	/**
	 * SharedPreferences file holding the "Version" and "TemplateData" keys, read by
	 * restoreEscalationTemplate and written by saveEscalationTemplateXMLData.
	 */
	private static final String EscalationTemplateName = "EscalationTemplateData";

	/**
	 * Starts INVALID and is later overwritten in place with CopyFrom, so the object used as a lock
	 * and read by timerExpired stays the same instance.
	 */
	private MonitorCenterState monitorState = new MonitorCenterState(MONITOR_CENTER_STATE.INVALID);
	/**
	 * Color resolved from the theme in onCreate and reapplied to fields that still show the prompt
	 * when they are re-enabled.
	 */
	private int SL_FieldTextColor;
	private Dialog_YesNoOK myDialog;
	/**
	 * Comes either from the cached preferences or from the intent service result; it supplies the
	 * level titles, the contact lists and the XML for each chosen name.
	 */
	private EscalationTemplate escalationTemplate;
	/**
	 * Set only by TEMPLATE_RESPONSE; it holds the current contact for each level and the
	 * escalation ID sent to the template service.
	 */
	private EscalationInformationRecord escalationInformationRecord;
	/**
	 * Guards against repeated Confirm taps; it is cleared only when validation or the XML lookup
	 * fails, since a successful send ends the activity.
	 */
	private boolean buttonIsActive;
	/**
	 * Name chosen for each level, null until set from the record or from a dialog; choosing a
	 * level also overwrites the names of the levels below it.
	 */
	private String level2Name;
	private String level3Name;
	private String level4Name;

	/**
	 * XML looked up for the chosen names at confirm time and sent as the SET_TEMPLATE parameters.
	 */
	private String level2xml;
	private String level3xml;
	private String level4xml;

	/**
	 * Pending template fetch; dropped when its result arrives and cancelled in onDestroy.
	 */
	private IntentMessageExchange intentMessageExchange;
	private SafetyLinkService safetylinkService;
	private ServiceConnection safetylinkConnection;
	/**
	 * True only between onServiceConnected and disconnect or destroy; onResume and the
	 * MONITOR_STATE handler check it before calling the service.
	 */
	private boolean safetylinkServiceIsBound;
	/**
	 * True between onStart and onStop; timer ticks do nothing while it is false.
	 */
	private boolean activityVisible;
	private ActivitySendMessage sendMessage;
	private boolean sendingMessage;
	/**
	 * Guards sendMessage across UI-thread code, service callbacks and the timer runnable.
	 */
	private Object messageLock = new Object();
	/**
	 * Created in onStart and cancelled in onStop and onDestroy.
	 */
	private Timer checkTimer;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so Calligraphy fonts are applied to views inflated by this
		// activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout inflates with its attributes.
		UtilitiesScreen.setTheme(this);			
		setContentView(R.layout.activity_configure_escalations);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setLogo( UtilitiesScreen.getThemeLogo(this) );
		getActionBar().setTitle( UtilitiesScreen.getTextWithFont( R.string.title_activity_configure_escalations, R.attr.SL_RegularFont, this) );
		TypedValue resourceColor = new TypedValue();
		// Resolves the theme attribute to a color resource id, then reads the color from that
		// resource.
		getTheme().resolveAttribute( R.attr.SL_BodyFieldTextColor, resourceColor, true);
		SL_FieldTextColor = getResources().getColor( resourceColor.resourceId );
		buttonIsActive = false;
		sendingMessage = false;
		// The cached template fills the level labels right away; passing false keeps the fields
		// and the button disabled until fresh data arrives from the service.
		restoreEscalationTemplate();
		updateScreenComponents(false);
		// Volume keys adjust the notification stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.escalation_information_activity, menu);
		UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
            // Both the cancel item and the home button close with RESULT_CANCELED.
            case R.id.menu_cancel:
            	setResult( RESULT_CANCELED );
            	finish();
                return true;
            case android.R.id.home:
            	setResult( RESULT_CANCELED );
            	finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		activityVisible = true;
		// Binds only when no service is held, so a stop and start cycle reuses the existing
		// binding.
		if( safetylinkService == null ) {
			safetylinkConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder) service;
					safetylinkService = binder.getService();
					safetylinkServiceIsBound = true;
					// Registering as a listener is what routes transmit results and signals into
					// the onCommunications callbacks.
					safetylinkService.addSafetyLinkCommunicationsListener( ConfigureEscalationsActivity.this );
					MonitorCenterState state = safetylinkService.GetCurrentMonitorState();
					synchronized( monitorState ) {
						monitorState.CopyFrom( state );
					}
					// Starts the first exchange as soon as the service is available, which leads
					// to TEMPLATE_RESPONSE and then to the template fetch.
					requestCurrentTemplateSettings();
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					// The pending exchange refers to the lost service, so it is cancelled and
					// cleared.
					safetylinkServiceIsBound = false;
					safetylinkService = null;
					synchronized ( messageLock ) {
						if( sendMessage != null ) {
							sendMessage.Cancel();
							sendMessage = null;
						}
					}
				}
			};
			Intent connectIntent = new Intent( this, SafetyLinkService.class);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService( connectIntent, safetylinkConnection, Context.BIND_AUTO_CREATE );
		}
		// Called on every start; startCheckTimer ignores the call when a timer already exists.
		startCheckTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
    	// A pending state change in GlobalData closes this screen at once with a cancel result,
    	// before the receiver is registered.
    	if( GlobalData.GetStateChangeRequested() != ALONE_ACTION_TYPE.NULL ) {
    		setResult( ConfigureEscalationsActivity.RESULT_CANCELED );
    		finish();
    		return;
    	}
		Intent serviceIntent = new Intent( this, SafetyLinkService.class );
		// Asks the service for all of its status, which arrives through the listener callbacks.
		serviceIntent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.GET_ALL_STATUS );
		Utils.startService( this, serviceIntent );
		// Listens for escalation and message alerts only while resumed; onPause unregisters the
		// receiver.
		IntentFilter filter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
		filter.addAction( "com.cytetix.service.SafetyLinkService.message_alert" );
		LocalBroadcastManager.getInstance( this ).registerReceiver(localAlertBroadcastReceiver, filter);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
		// An alert that arrived while this screen was hidden is shown now, and the schedule
		// warning notification is cleared.
		if( GlobalData.GetEscalationAlertStatus() ) {
			mNotificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);  					// Cancel Schedule Warning Notification 
			Utilities.generateAlertDialog( this , GlobalData.GetEscalationAlertMessage() );
		}
		// Each unread message is marked read before its dialog is shown, so it is not shown again
		// on the next resume.
		if( safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus() ) {
			mNotificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);									// Cancel Text Message Notification 
			List<MessageRecord> messageList = safetylinkService.GetMessagesReceived();
			for(MessageRecord message : messageList) {
				if( message.getUnread() ) {
					safetylinkService.MarkMessageRead( message.getId() );
					Utilities.generateMessageAlertDialog( this , message.getText() );
				}
			}
		}
	}

	/**
	 * Shows alert dialogs while the activity is resumed and clears the matching notification.
	 */
	private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {

			NotificationManager mNotificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
			String action = intent.getAction();
			if( "com.cytetix.service.SafetyLinkService.escalation_alert".equals(action) ) {
				GlobalData.GetEscalationAlertStatus();
				String message = intent.getStringExtra( "escalation_alert_text" );
				// A missing alert text becomes an empty message.
				message = message != null ? message : "";
				Utilities.generateAlertDialog( ConfigureEscalationsActivity.this , message );
				mNotificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);	// Cancel Schedule Warning Notification 
			} else if( "com.cytetix.service.SafetyLinkService.message_alert".equals( intent.getAction() ) ) {
				GlobalData.GetMessageAlertStatus();
				// -1 is used when the alert carries no message ID.
				long messageID = intent.getLongExtra( "message_alert_id", -1L );
				// Reports the message as read by broadcasting its ID back.
				Intent mIntent = new Intent( "com.cytetix.service.SafetyLinkService.message_alert_read" );
				mIntent.putExtra("message_alert_id", messageID);
				LocalBroadcastManager.getInstance(ConfigureEscalationsActivity.this).sendBroadcast(mIntent);
				String message = intent.getStringExtra( "message_alert_msg" );
				Utilities.generateMessageAlertDialog( ConfigureEscalationsActivity.this , message );
				mNotificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);	// Cancel Text Message Notification 
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
		Utilities.hideKeyboard( this );
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityVisible = false;
		// The timer only runs while the activity is visible.
		stopCheckTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Everything that can call back into the activity is cancelled before the service is
		// unbound.
		if( myDialog != null ) {
			myDialog.Cancel();
			myDialog = null;
		}
		if( intentMessageExchange != null ) intentMessageExchange.Cancel();
		stopCheckTimer();
		synchronized ( messageLock ) {
			if( sendMessage != null ) {
				sendMessage.Cancel();
				sendMessage = null;
			}
		}
		safetylinkServiceIsBound = false;
		if( safetylinkService != null ) {
			// The listener is removed first so the service stops calling into a destroyed
			// activity.
			safetylinkService.removeSafetyLinkCommunicationsListener( this );
		}
		if( safetylinkConnection != null ) {
			// Unbinds only when onStart created a connection.
			unbindService( safetylinkConnection );
			safetylinkConnection = null;
			safetylinkService = null;
		}
	}

	/**
	 * Bound from the layout; validates the three selections, disables input and sends
	 * SET_TEMPLATE, whose result arrives in OnSendResult.
	 */
	public void onClick_ConfirmButton( View v ){
		if( buttonIsActive ) return;
        buttonIsActive = true;

        // A field still showing the prompt text counts as empty.
        if( !hasSelection(R.id.textViewLevel2Field) || !hasSelection(R.id.textViewLevel3Field) || !hasSelection(R.id.textViewLevel4Field) ){
        	Utilities.ScreenCenteredToast( this, "Escalations can not be empty.", Toast.LENGTH_SHORT ).show();
        	buttonIsActive = false;
        	return;
        }

        String level2 = (String) ((TextView) findViewById(R.id.textViewLevel2Field)).getText();
        String level3 = (String) ((TextView) findViewById(R.id.textViewLevel3Field)).getText();
        String level4 = (String) ((TextView) findViewById(R.id.textViewLevel4Field)).getText();

        // The fields and the button are disabled before the send begins. They are enabled
        // again when the XML lookup fails below.
        setUseAllowed(false);

        // Each name is mapped to its XML through the template; the code treats null as a failed
        // lookup.
        level2xml=escalationTemplate.getLevel2xml(level2);
        level3xml=escalationTemplate.getLevel3xml(level3);
        level4xml=escalationTemplate.getLevel4xml(level4);
        
        if((level2xml!=null)&&(level3xml!=null)&&(level4xml!=null)){
        	// Sends the three XML values as a SET_TEMPLATE exchange.
        	setCurrentTemplateSettings();
        } else {
        	Utilities.ScreenCenteredToast( this, "Escalations can not be empty.", Toast.LENGTH_SHORT ).show();
        	// Input is re-enabled and the guard cleared so the user can correct the selection.
        	setUseAllowed(true);
        	buttonIsActive = false;
        }
	}

	/**
	 * Shows a single-OK dialog; a null or empty title becomes "ERROR", and exitStatus returns
	 * through OnDialogResult to decide how the activity closes.
	 */
	private void StartErrorDialog( String title, final String message, int exitStatus ) {
		myDialog = new Dialog_YesNoOK(this, this );
		title = ( title == null || title.isEmpty() ) ? "ERROR" : title;
		myDialog.adviseUser(title, message + "\n\nPress OK to close.", Dialog_YesNoOK.DialogType.OK, exitStatus);			
	}

	/**
	 * True enables all three fields and the button, and repaints fields that still show the
	 * prompt; false disables them all.
	 */
	private void setUseAllowed( boolean f ) {
		if( f ) {
			((TextView)findViewById(R.id.textViewLevel2Field)).setEnabled( true );
			if( !hasSelection(R.id.textViewLevel2Field) ) ((TextView)findViewById(R.id.textViewLevel2Field)).setTextColor( SL_FieldTextColor );
			((TextView)findViewById(R.id.textViewLevel3Field)).setEnabled( true );
			if( !hasSelection(R.id.textViewLevel3Field) ) ((TextView)findViewById(R.id.textViewLevel3Field)).setTextColor( SL_FieldTextColor );
			((TextView)findViewById(R.id.textViewLevel4Field)).setEnabled( true );
			if( !hasSelection(R.id.textViewLevel4Field) ) ((TextView)findViewById(R.id.textViewLevel4Field)).setTextColor( SL_FieldTextColor );
			((SAutoBgButton)findViewById( R.id.buttonConfirm )).setEnabled( true );
		} else {
			((TextView)findViewById(R.id.textViewLevel2Field)).setEnabled( false );
			((TextView)findViewById(R.id.textViewLevel3Field)).setEnabled( false );
			((TextView)findViewById(R.id.textViewLevel4Field)).setEnabled( false );
			((SAutoBgButton)findViewById( R.id.buttonConfirm )).setEnabled( false );
		}
	}

	/**
	 * Returns false for a missing view or for text equal to the prompt string, otherwise true.
	 */
	private boolean hasSelection( int id ) {
		TextView tv = (TextView) ConfigureEscalationsActivity.this.findViewById(id);
		if( tv == null ) return false;
		String selection = getResources().getString(R.string.EscalationSpinnerPrompt);
		return ( !selection.equals(tv.getText()) );
	}

	// Nothing is shown without a list or a valid escalation record
	public void onClick_Level2Field( View view ){
		EscalationContactInformation[] ecil = escalationTemplate.getLevel2List();
		if( ecil == null ) return;
		if( escalationInformationRecord == null || !escalationInformationRecord.isValid() ) return;
		EscalationContactInformation eci = escalationInformationRecord.getLevel2Contact();
		if( eci == null ) return;
		List<String> list = createList( ecil );
		if( list == null ) return;
		// The first time the dialog is opened, the record's current contact is preselected; for
		// example, with contact "A" and list [B, A], entry 1 is checked.
		if( level2Name == null ) level2Name = eci.name;
		int selection = getSelection( list, level2Name );
		// The dialog writes the chosen name straight into the tapped field.
		createAlertDialog( (TextView) view, list, selection, R.id.textViewLevel2Field).show();
	}

	public void onClick_Level3Field( View view ){
		EscalationContactInformation[] ecil = escalationTemplate.getLevel3List();
		if( ecil == null ) return;
		if( escalationInformationRecord == null || !escalationInformationRecord.isValid() ) return;
		EscalationContactInformation eci = escalationInformationRecord.getLevel3Contact();
		if( eci == null ) return;
		List<String> list = createList( ecil );
		if( list == null ) return;
		// Same defaulting as level 2, using the record's level 3 contact.
		if( level3Name == null ) level3Name = eci.name;
		int selection = getSelection( list, level3Name );
		createAlertDialog( (TextView) view, list, selection, R.id.textViewLevel3Field).show();
	}

	public void onClick_Level4Field( View view ){
		EscalationContactInformation[] ecil = escalationTemplate.getLevel4List();
		if( ecil == null ) return;
		if( escalationInformationRecord == null || !escalationInformationRecord.isValid() ) return;
		EscalationContactInformation eci = escalationInformationRecord.getLevel4Contact();
		if( eci == null ) return;
		List<String> list = createList( ecil );
		if( list == null ) return;
		// Same defaulting as level 2, using the record's level 4 contact.
		if( level4Name == null ) {
			level4Name = eci.name;
		}
		int selection = getSelection( list, level4Name );
		createAlertDialog( (TextView) view, list, selection, R.id.textViewLevel4Field).show();
	}

	/**
	 * Keeps the names of entries that are both valid and active, in array order; returns null when
	 * none remain, so callers show no dialog.
	 */
	private List<String> createList( EscalationContactInformation[] ecil ) {
		List<String> list = new ArrayList<String>();
		int i = 0;
		while( i < ecil.length ) {
			if( ecil[i].isValid() && ecil[i].active ) list.add( ecil[i].name );
			i++;
		}
		if( list.size() <= 0 ) return null; 
		return list;
	}

	/**
	 * Returns the index of the first exact match, or -1 for no match or empty input; -1 leaves
	 * every item unchecked in the dialog.
	 */
	private int getSelection( List<String> list, String name ) {
		if( list == null || list.size() == 0 || name == null || name.length() == 0 ) return -1;
		int i = 0;
		while( i < list.size() ) {
			if( list.get( i ).equals( name ) ) return i;
			i++;
		}
		return -1;
	}

	/**
	 * Builds, without showing, a single-choice dialog; Cancel leaves the names unchanged.
	 */
	private AlertDialog.Builder createAlertDialog(final TextView view, final List<String> list, final int selection, final int id) {
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>( ConfigureEscalationsActivity.this, android.R.layout.select_dialog_singlechoice, list );
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConfigureEscalationsActivity.this);
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		alertDialog.setSingleChoiceItems( dataAdapter, selection, new DialogInterface.OnClickListener() { 
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				view.setText( dataAdapter.getItem(which) );
				String name = (String) view.getText();
				// A choice cascades down: picking "B" at level 2 sets levels 2, 3 and 4 to "B", so
				// the lower dialogs preselect "B" if it is in their lists, while their field texts
				// stay as they are.
				switch( id ) {
					case R.id.textViewLevel2Field:
						level2Name = name;
						level3Name = name;
						level4Name = name;
						break;
					case R.id.textViewLevel3Field:
						level3Name = name;
						level4Name = name;
						break;
					case R.id.textViewLevel4Field:
						level4Name = name;
						break;
				}
			    dialog.dismiss();
		    }
		});
	    return alertDialog;
	}

	/**
	 * Sets labels from the template titles and fields from the record's contacts; a missing or
	 * invalid template forces the controls to stay disabled whatever f is.
	 */
	private void updateScreenComponents( boolean f ) {
		if( escalationTemplate == null || !escalationTemplate.isValid() ) {
			f = false;
		} else {
			((TextView)findViewById( R.id.textViewLevel2Label )).setText( escalationTemplate.getTitleLevel2() );
			((TextView)findViewById( R.id.textViewLevel3Label )).setText( escalationTemplate.getTitleLevel3() );
			((TextView)findViewById( R.id.textViewLevel4Label )).setText( escalationTemplate.getTitleLevel4() );
			// A contact with a null or empty name leaves the field's current text, such as the
			// prompt, in place.
			if( escalationInformationRecord != null && escalationInformationRecord.isValid() ) {
				EscalationContactInformation ecil = escalationInformationRecord.getLevel2Contact();
				if( ecil != null && ecil.name != null && ecil.name.length() > 0 ) ((TextView)findViewById( R.id.textViewLevel2Field )).setText( ecil.name );
			}
			if( escalationInformationRecord != null && escalationInformationRecord.isValid() ) {
				EscalationContactInformation ecil = escalationInformationRecord.getLevel3Contact();
				if( ecil != null && ecil.name != null && ecil.name.length() > 0 ) ((TextView)findViewById( R.id.textViewLevel3Field )).setText( ecil.name );
			}
			if( escalationInformationRecord != null && escalationInformationRecord.isValid() ) {
				EscalationContactInformation ecil = escalationInformationRecord.getLevel4Contact();
				if( ecil != null && ecil.name != null && ecil.name.length() > 0 ) ((TextView)findViewById( R.id.textViewLevel4Field )).setText( ecil.name );
			}
		}
		setUseAllowed( f );
	}

	/**
	 * Sends REQUEST_TEMPLATE only when no exchange is pending; the reply arrives as
	 * TEMPLATE_RESPONSE and the outcome in OnSendResult.
	 */
	private void requestCurrentTemplateSettings() {
		synchronized( messageLock ) {
			if( sendMessage == null ) {
				sendMessage = new ActivitySendMessage( this, safetylinkService );
				sendMessage.Send( ALONE_ACTION_TYPE.REQUEST_TEMPLATE, null);
			}
		}
	}

	/**
	 * Sends the level 2, 3 and 4 XML as parameter pairs, but only when no exchange is pending.
	 */
	private void setCurrentTemplateSettings() {
		synchronized( messageLock ) {
			if( sendMessage == null ) {
				List<ParameterPair> list = new ArrayList<ParameterPair>();
				list.add( new ParameterPair( DATA_TYPES.LEVEL_2_CONTACT, level2xml ) );
				list.add( new ParameterPair( DATA_TYPES.LEVEL_3_CONTACT, level3xml ) );
				list.add( new ParameterPair( DATA_TYPES.LEVEL_4_CONTACT, level4xml ) );
				sendMessage = new ActivitySendMessage( this, safetylinkService );
				sendMessage.Send( ALONE_ACTION_TYPE.SET_TEMPLATE, list);
			}
		}
	}

	/**
	 * Both the version and the data keys must be present; otherwise escalationTemplate stays null
	 * and the screen stays disabled.
	 */
	private void restoreEscalationTemplate() {
		SharedPreferences sp = getSharedPreferences( ConfigureEscalationsActivity.EscalationTemplateName, MODE_PRIVATE);
		String version = sp.getString("Version",null); 
		if(version == null)return;
		String templateData = sp.getString("TemplateData",null);
		if(templateData == null)return;
		escalationTemplate = new EscalationTemplate(templateData);
	}

	/**
	 * Skips the write when the stored version equals the new one; commit writes synchronously.
	 */
	private void saveEscalationTemplateXMLData(String version,String templateData){
		SharedPreferences sp = getSharedPreferences( ConfigureEscalationsActivity.EscalationTemplateName, MODE_PRIVATE);
		String tmpVersion = sp.getString("Version", null);
		if(tmpVersion != null && tmpVersion.equals(version))return;
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("Version", version);
		spe.putString("TemplateData", templateData);
		spe.commit();
	}	

	/**
	 * An exitStatus of -1 keeps the activity open; any other value becomes the result and finishes
	 * it, on the UI thread.
	 */
	@Override
	public void OnDialogResult(final int status, final int exitStatus, final Context context) {
		((Activity) context).runOnUiThread( new Runnable() {
			public void run() {
				if( exitStatus != -1 ) {
					setResult( exitStatus );
					finish();
				}
			}
		});
	} 

	/**
	 * Handles the template fetch; a missing or unknown "Action" extra shows the error dialog,
	 * which closes with RESULT_CANCELED.
	 */
	@Override
	public void onReceiveIntentResult(int resultCode, Bundle resultData, Class<?> receiverIntentClass) {
		INTENT_RESULT_STATUS status = INTENT_RESULT_STATUS.getEnum( resultCode );
		// The exchange has finished, so the reference is dropped before onDestroy could cancel it.
		intentMessageExchange = null;
		EscalationTemplateIntentService.ESCALATION_TEMPLATE_REQUEST_TYPE rt = (EscalationTemplateIntentService.ESCALATION_TEMPLATE_REQUEST_TYPE) resultData.getSerializable("Action");
		rt = rt != null ? rt : EscalationTemplateIntentService.ESCALATION_TEMPLATE_REQUEST_TYPE.REQUEST_UNKNOWN;
		switch( rt ) {
			case GET_TEMPLATE_DATA:
				if( status == INTENT_RESULT_STATUS.SUCCESS_PARTIAL ) {
					// SUCCESS_PARTIAL enables the screen with the template already held and reads
					// no new XML.
					updateScreenComponents( true );
				} else if( status == INTENT_RESULT_STATUS.SUCCESS ){
					String templateXMLData = resultData.getString("ResultData");					
					if(templateXMLData == null){
						StartErrorDialog( "Get Failed", "Unable to obtain escalation lists, cancelled", RESULT_CANCELED );
						return;
					}
					// The XML must parse into a valid template before it is cached or shown.
					escalationTemplate = new EscalationTemplate(templateXMLData);
					if(escalationTemplate.isValid()==false){
						StartErrorDialog( "Get Failed", "Unable to obtain escalation lists, cancelled", RESULT_CANCELED );
						return;
					}
					// The cache is keyed by the template's own version.
					saveEscalationTemplateXMLData(escalationTemplate.getVersion(),templateXMLData);
					updateScreenComponents( true );
				} else {
					StartErrorDialog( "Get Failed", "Unable to obtain escalation lists, cancelled", RESULT_CANCELED );
				}
				break;
			default :
				StartErrorDialog( "Get Failed", "Unable to obtain escalation lists, cancelled", RESULT_CANCELED );
				return;
		}
	}

	@Override
	public void onCommunicationsTransmitResult(boolean successful, int messageNumber, String message) {
		synchronized ( messageLock ) {
			if( sendMessage != null ) {
				sendMessage.TransmitResult( successful, messageNumber, message );
			}
		}
	}

	@Override
	public void onCommunicationsSignalService(final CalAMP_Constants.ALONE_MESSAGE_TYPE type, final Object message) {
		switch( type ) {

			case TEMPLATE_RESPONSE:
				runOnUiThread( new Runnable() {
					public void run() {
						// The record is stored before ReceiveConfirm, so it is set by the time
						// OnSendResult reads its escalation ID.
						escalationInformationRecord = new EscalationInformationRecord( (EscalationInformationRecord) message );
						synchronized( messageLock ) {
							if( sendMessage != null ) {
								sendMessage.ReceiveConfirm( ALONE_ACTION_TYPE.REQUEST_TEMPLATE );
							}
						}
					}
				});
				break;

			case MONITOR_STATE:
				try {
					final MonitorCenterState stateRaw = (MonitorCenterState)message;
					// States with monitorAccepts set are not processed further here.
					if( stateRaw.monitorAccepts ) break;
					runOnUiThread( new Runnable() {
						public void run() {
							if( stateRaw.actionRequested == ALONE_ACTION_TYPE.SET_TEMPLATE ) {
								synchronized( messageLock ) {
									if( sendMessage != null ) {
										sendMessage.ReceiveConfirm( stateRaw );
									}
								}
							}
							if( safetylinkServiceIsBound ) {
								MonitorCenterState state = safetylinkService.GetCurrentMonitorState();
								// The shared state is copied in place only when the service's
								// state differs.
								if( !state.equals( monitorState ) ) {
									synchronized( monitorState ) {
										monitorState.CopyFrom( state );
									}
								}
							}
						}
					});
				} catch ( ClassCastException e ) {
					// A payload that is not a MonitorCenterState throws at the cast above and is
					// only logged.
					Log.d(TAG, "BAD MonitorCenterState object");
				}
				break;
		}
	}

	@Override
	public void OnSendResult(final int answer, final Object requestedType, final int token) {
		ALONE_ACTION_TYPE type;
		try { 
			type = (ALONE_ACTION_TYPE) requestedType; 
		} catch( ClassCastException e ) { type = ALONE_ACTION_TYPE.NULL; }
    	runOnUiThread( new Runnable() {
    		public void run() {
    			ALONE_ACTION_TYPE action = ALONE_ACTION_TYPE.NULL;
    			try {
    	    		action = (ALONE_ACTION_TYPE) requestedType;
    			} catch ( ClassCastException e ) {}
       			// ignoring class cast exception error
    			String cmd = "Settings";
    			if( token == 4 ) {
    				if( action == ALONE_ACTION_TYPE.REQUEST_TEMPLATE ) {
    					synchronized( messageLock ) {
    						if( sendMessage != null ) {
        						sendMessage.Cancel();
        						sendMessage = null;
    						}
    					}
    					// get escalation template data via EscalationTemplateIntentService
						RCCOptions options = new RCCOptions( ConfigureEscalationsActivity.this );
    			    	final Intent intent = new Intent( ConfigureEscalationsActivity.this, EscalationTemplateIntentService.class );
    			    	intent.putExtra("Action", EscalationTemplateIntentService.ESCALATION_TEMPLATE_REQUEST_TYPE.GET_TEMPLATE_DATA );
    			    	intent.putExtra("EscalationURL", options.getString( RCCOptions.Options.EscalationListsURL, "" ) );
    			    	intent.putExtra("EscalationID", escalationInformationRecord.getEscalationID() );
    			    	// Sends the cached template version, or "0" when no valid template is
    			    	// held.
    			    	intent.putExtra("TemplateVersion", (escalationTemplate != null && escalationTemplate.isValid()) ? escalationTemplate.getVersion() : "0" );
    	    			intentMessageExchange = new IntentMessageExchange( ConfigureEscalationsActivity.this );
    					intentMessageExchange.issueIntent( intent, EscalationTemplateIntentService.class );
    				} else if( action == ALONE_ACTION_TYPE.SET_TEMPLATE ) {
    					synchronized( messageLock ) {
    						if( sendMessage != null ) {
        						sendMessage.Cancel();
        						sendMessage = null;
    						}
    					}
    					// A confirmed SET_TEMPLATE ends the screen with RESULT_OK.
    					setResult( RESULT_OK );
    					finish();
    				}
    			} else if( answer == 0 ) {
					// send again
    				synchronized( messageLock ) {
						// The old exchange is cleared so the request or set method, which sends
						// only when sendMessage is null, starts a fresh exchange for the same
						// action.
						sendMessage.Cancel();
						sendMessage = null;
    				}
    				if( action == ALONE_ACTION_TYPE.REQUEST_TEMPLATE ) {
    					requestCurrentTemplateSettings();
    				} else if( action == ALONE_ACTION_TYPE.SET_TEMPLATE ) {
   						setCurrentTemplateSettings();
    				}
    			} else if( answer == 1 ) {
    				synchronized( messageLock ) {
						// Answer 1 cancels the exchange and closes with RESULT_CANCELED.
						sendMessage.Cancel();
						sendMessage = null;
    				}
					setResult( RESULT_CANCELED );
			    	finish();
    			} else if( answer == 5 ) {
    				// timeout
    				synchronized( messageLock ) {
						sendMessage.Cancel();
						sendMessage = null;
    				}
    				Utilities.ScreenCenteredToast( getApplicationContext(), "Monitor Center did not respond.", Toast.LENGTH_SHORT ).show();
					setResult( RESULT_CANCELED );
			    	finish();
    			} else if( answer == 2 ) {
    				synchronized( messageLock ) {
						// Answer 2 drops the reference without calling Cancel, then closes with
						// RESULT_CANCELED.
						sendMessage = null;
    				}
					setResult( RESULT_CANCELED );
			    	finish();
    			} else if( token == 3 ) {
    				// The toast names the action, for example "Request Settings Sent
    				// Successfully."
    				if( action == ALONE_ACTION_TYPE.REQUEST_TEMPLATE ) cmd = "Request Settings";
    				else cmd = "Set Settings";
					Utilities.ScreenCenteredToast( getApplicationContext(), cmd + " Sent Successfully.", Toast.LENGTH_SHORT ).show();
    			}
    		}
		});
	}

	/**
	 * These three connection and state callbacks take no action on this screen.
	 */
	@Override
	public void onCommunicationsConnectionStatusChange(ConnectionStatus status) {
	}

	@Override
	public void onCommunicationsStateChange(CommunicationsState state) {
	}

	@Override
	public void onCommunicationsStatusChange(CommunicationsState.Status status, String message) {
	}

	/**
	 * Creates a daemon timer named after this class that ticks first after 1 second and then every
	 * second, and creates none while one exists.
	 */
	private void startCheckTimer() {
		if( checkTimer == null ) {
			checkTimer = new Timer( this.getClass().getSimpleName() + " Timer", true );
			checkTimer.schedule( new TimerTask() { @Override public void run() { timerMethod(); } }, 1000L, 1000L );		
		}
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so it is nulled and the next onStart creates a new
	 * one.
	 */
	private void stopCheckTimer() {
		if( checkTimer != null ) {
			checkTimer.cancel();
			checkTimer.purge();
			checkTimer = null;
		}
	}

	/**
	 * Runs on the UI thread; while the monitor state does not allow use, the pending exchange is
	 * not asked to check its timeout.
	 */
	final Runnable timerExpired = new Runnable() { 
		public void run() {
			if( !monitorState.isUseAllowed() ) return;
			synchronized ( messageLock ) {
				if( sendMessage != null ) sendMessage.CheckMonitorTimeout();
			}
		}
	};

	/**
	 * Moves each tick from the timer thread to the UI thread and skips it while the activity is
	 * not visible.
	 */
	private void timerMethod() {
		if( !activityVisible ) return;
		runOnUiThread( timerExpired );
	}

}
