/*
 * Shows and edits the user's profile (name, email, phone number, vehicle id) and saves it,
 * contacting the server only when the name or email changes. onCreate loads the stored values into
 * the form. onClick_ConfirmButton validates the form, then either writes the options at once or
 * issues an UPDATE_USER request whose outcome arrives in onReceiveIntentResult, which saves on
 * success or opens an error dialog. The buttonIsActive flag is shared by the vehicle-id and
 * confirm handlers so a second launch or submit is ignored while one is pending. While the
 * activity is resumed, a local broadcast receiver pops up escalation and message alerts.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.BaseActivity;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.UserInformationOptions;
import com.cytetix.control.SAutoBgButton;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IntentMessageExchange;
import com.cytetix.service.IntentResultReceiver;
import com.cytetix.service.RegistrationIntentService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the intent result receiver for the registration service and as the listener for its own
 * error dialog, so both callbacks end up in this activity.
 */
public class UserInformationActivity extends BaseActivity implements IntentResultReceiver.IntentResultsReceiver, DialogResultListener
{
	// ============================================================================
	// Public data structures and enumerations
	// ============================================================================

	public static final String EXTRA_CALLSIGN_CHANGED = "extraCallsignChanged";
	
	// ============================================================================
	// Private data
	// ============================================================================

	private boolean buttonIsActive;
	/**
	 * Values as stored when the screen opened; confirm compares against UserName and EmailAddress
	 * to decide whether a server update is needed.
	 */
	private String UserName;
	private String EmailAddress;
	private String LineNumber;
	private String PhoneNumber;
	private String VehicleId;

	/**
	 * Trimmed form values captured at confirm time; they are kept in fields because the server
	 * callback arrives later and saves these, not the live form contents.
	 */
	private String etUserName;
	private String etEmailAddress;
	private String etPhoneNumber;
	private String etVehicleId;
	
	// ============================================================================
	// Private methods
	// ============================================================================

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UtilitiesScreen.setTheme(this);
		setContentView(R.layout.activity_user_information);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
		getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_user_information, R.attr.SL_RegularFont, this));

		// Starts unlocked; set true while the vehicle-id screen is open or a confirm is in
		// progress.
		this.buttonIsActive = false;

		/**
		 * This is used to reset the phone number and vehicle ID when
		 * ever the application is changed to a new account, i.e. callsign.
		 */
		if (getIntent().getBooleanExtra(EXTRA_CALLSIGN_CHANGED, false) == true)
		{
	        // A changed callsign means the stored phone number and vehicle id belong to another
	        // account, so both are blanked before the form reads them below.
	        UserInformationOptions userOptions = new UserInformationOptions(this, false);
	        userOptions.putString(UserInformationOptions.Options.PhoneNumber, "");
	        userOptions.putString(UserInformationOptions.Options.VehicleId, "");
	        userOptions.commit();
		}

		/*
		 * Fill in the user information from Credentials and UserInfo Options
		 */
        CredentialOptions credentialOptions = new CredentialOptions(this);
        String s = credentialOptions.getString(CredentialOptions.Options.Callsign, "");
       	TextView etText = (TextView) findViewById(R.id.textViewCallSign);
		etText.setText(s);

        // Reads the values after any reset above, so a callsign change shows empty phone and
        // vehicle fields.
        UserInformationOptions userOptions = new UserInformationOptions(this);
        UserName = userOptions.getString(UserInformationOptions.Options.UserName, "");
        EmailAddress = userOptions.getString(UserInformationOptions.Options.EmailAddress, "");
        PhoneNumber = userOptions.getString(UserInformationOptions.Options.PhoneNumber, "");
        VehicleId = userOptions.getString(UserInformationOptions.Options.VehicleId, "");

        // We would like to get a default for the Phone Number if there is one available.
        if (PhoneNumber.length() == 0)
        {
	        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        // The device line number is only a fallback; LineNumber stays null when nothing usable
	        // is reported or when a stored phone number already exists.
	        String lineNumber = telephonyManager.getLine1Number();
	        if ((lineNumber == null) || (lineNumber.length() == 0))
	        {
	        	LineNumber = null;
	        }
	        else
	        {
	        	LineNumber = lineNumber;
	        }
        }
        
        // Filter out emojis
		EditText editText;
		editText = (EditText) findViewById(R.id.editTextName);
		editText.setText(UserName);
        editText.setFilters(new InputFilter[] { new EmojiInputFilter() });
		
		editText = (EditText) findViewById(R.id.editTextEmail);
		editText.setText(EmailAddress);
        editText.setFilters(new InputFilter[] { new EmojiInputFilter() });
        
		editText = (EditText) findViewById(R.id.editTextPhoneNumber);
		// A non-null LineNumber implies the stored phone number was empty, so the device number
		// takes its place as the prefilled value.
		if (LineNumber != null)
		{
			editText.setText(PhoneNumberUtils.formatNumber(LineNumber));
		}
		else
		{
			editText.setText(PhoneNumberUtils.formatNumber(PhoneNumber));
		}
  		editText.setFilters(new InputFilter[] { new EmojiInputFilter() });

		// The vehicle id is display-only here; it is changed through VehicleIDActivity and reread
		// in onActivityResult.
		etText = (TextView) findViewById(R.id.textViewVehicleId);
      	etText.setText(VehicleId);

      	/**
      	 * Change which audio stream this application uses. This only applies
      	 * when this activity is in the foreground.
      	 */
      	setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.user_information_activity, menu);
		UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Both the home arrow and the cancel item leave without saving and report
				// RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}

			case R.id.menu_cancel:
			{
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Don't allow this activity to run if we are canceled
		if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		/*
		 * Register a LocalBroadcastReceiver for the escalation and message
		 * alerts.
		 */
		IntentFilter localIntentFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
		localIntentFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
		// Registered in onResume and unregistered in onPause, so alerts are only shown while this
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, localIntentFilter);
	
		/*
		 * This pop-ups an alert dialog for a waiting escalation.
		 */
		if (GlobalData.GetEscalationAlertStatus() == true)
		{
			String alertMessage = GlobalData.GetEscalationAlertMessage();
			// An escalation that arrived while the screen was hidden is shown directly from the
			// stored message.
			Utilities.generateAlertDialog(this, alertMessage);
		}
	
		/*
		 * This pop-ups an alert dialog for a waiting message.
		 */
		if (GlobalData.GetMessageAlertStatus() == true)
		{
			// Tell the service we are ready but we should request the alert again
			Intent rebroadcastIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
			// A pending message alert is not shown here; the service is asked to send it again so
			// it reaches the receiver along with its id and can be acknowledged.
			LocalBroadcastManager.getInstance(this).sendBroadcast(rebroadcastIntent);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Hiding the keyboard here keeps it from staying on screen after the activity is left.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
		Utilities.hideKeyboard(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// If a dialog was created, we need to kill it
		if (myDialog != null)
		{
			myDialog.Cancel();
			myDialog = null;
		}

		// Make sure we cancel the intent if it is active
		if (intentMessageExchange != null)
		{
			intentMessageExchange.Cancel();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// VehicleIDActivity
		if (requestCode == 15)
		{
			// Unlocks the buttons once the vehicle-id screen returns.
			buttonIsActive = false;
		}

	    // The vehicle id is reread from storage whatever the request code, because
	    // VehicleIDActivity is expected to store its choice rather than return it.
	    UserInformationOptions userOptions = new UserInformationOptions(this);
       	TextView etText = (TextView) findViewById(R.id.textViewVehicleId);
      	etText.setText(userOptions.getString(UserInformationOptions.Options.VehicleId, ""));
	}

	public void onClick_VehicleID(View view)
	{
		// Ignores taps while another action holds the flag, so only one VehicleIDActivity is
		// started.
		if (buttonIsActive == false)
		{
			buttonIsActive = true;
	        Intent intent = new Intent(this, VehicleIDActivity.class);
	        intent.putExtra("requestcode", 15);
	        startActivityForResult(intent, 15);
		}
	}
	
	public void onClick_ConfirmButton(View view)
	{
		// Guards against double submission; every early return below clears the flag so the user
		// can correct the input and retry.
		if (buttonIsActive == true) return;
		buttonIsActive = true;
		
		EditText editText = (EditText) findViewById(R.id.editTextName);
		String s = editText.getText().toString().trim();
		etUserName = s;

		editText = (EditText) findViewById(R.id.editTextEmail);
		s = editText.getText().toString().trim();
		etEmailAddress = s;

		editText = (EditText) findViewById(R.id.editTextPhoneNumber);
		s = editText.getText().toString().trim();
		etPhoneNumber = s;

		TextView etText = (TextView) findViewById(R.id.textViewVehicleId);
		s = etText.getText().toString().trim();
		etVehicleId = s;

		// Verify the input
		if ((etUserName.length() == 0) || (etEmailAddress.length() == 0) || (etPhoneNumber.length() == 0))
		{
			Utilities.ScreenCenteredToast(getApplicationContext(),
										  "Name, Email and Phone Number can NOT be empty",
										  Toast.LENGTH_SHORT).show();
			buttonIsActive = false;
			return;
		}

		if (Utilities.isEmailAddressValid(etEmailAddress) == false)
		{
			Utilities.ScreenCenteredToast(getApplicationContext(),
										  "Email address does not appear to be valid",
										  Toast.LENGTH_SHORT).show();
			buttonIsActive = false;
			return;
		}

		((SAutoBgButton) view).setEnabled(false);
		
		// if the name and email are unchanged, save locally and end the activity
		if ((etUserName.equals(UserName)) && (etEmailAddress.equals(EmailAddress)))
		{
			UserInformationOptions userOptions = new UserInformationOptions(this, false);
			userOptions.putString(UserInformationOptions.Options.UserName, etUserName);
			userOptions.putString(UserInformationOptions.Options.EmailAddress, etEmailAddress);
			userOptions.putString(UserInformationOptions.Options.PhoneNumber, etPhoneNumber);
			userOptions.putString(UserInformationOptions.Options.VehicleId, etVehicleId);
			userOptions.commit();

			setResult(RESULT_OK);
			finish();
		}
		else
		{
			/*
			 * Send an update request to the server with our new information
			 * The callback will save it.  This is similar to the REGISTRATION process.
			 */
	        // The old values from CredentialOptions are unchanged and we can loop them back to the intent service
	        CredentialOptions credentialOptions = new CredentialOptions(this);

			// Callsign, domain and encrypted password are read from stored credentials and passed
			// with the new name and email, so the service can authenticate the update.
			Intent i = new Intent(this, RegistrationIntentService.class);
			i.putExtra("Action", RegistrationIntentService.REGISTRATION_REQUEST_TYPE.UPDATE_USER);
			
			// Users Credentials information
			i.putExtra(CredentialOptions.Options.Callsign.name(),
					   credentialOptions.getString(CredentialOptions.Options.Callsign, ""));
			i.putExtra(CredentialOptions.Options.Domain.name(),
					   credentialOptions.getString(CredentialOptions.Options.Domain, ""));
			i.putExtra(CredentialOptions.Options.EncryptedPassword.name(),
					   credentialOptions.getString(CredentialOptions.Options.EncryptedPassword, ""));
				
			// User's new information
			i.putExtra(UserInformationOptions.Options.UserName.name(), etUserName);
			i.putExtra(UserInformationOptions.Options.EmailAddress.name(), etEmailAddress);
			
			// Kept in a field so onDestroy can cancel the request and so the result can be matched
			// to it in onReceiveIntentResult.
			intentMessageExchange = new IntentMessageExchange(this);
			intentMessageExchange.issueIntent(i, RegistrationIntentService.class);
		}
	}

	private	Dialog_YesNoOK myDialog;
	private IntentMessageExchange intentMessageExchange;

	private void StartErrorDialog(String title, String content, int token)
	{
		// This activity is passed as the listener, so the dialog's close reaches OnDialogResult
		// with the given token.
		myDialog = new Dialog_YesNoOK(this, this);
		
		String message;
		// A null or empty title falls back to "ERROR"; the content always gets the close
		// instruction appended.
		if ((title == null) || (title.isEmpty() == true)) title = "ERROR";
		message = content + "\n\nPress OK to close.";

		myDialog.adviseUser(title, message, Dialog_YesNoOK.DialogType.OK, token);
	}
	
	@Override
	public void OnDialogResult(int result, final int token, final Context context)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Token -1 keeps the screen open for another try; any other token becomes the
				// activity result, e.g. token 0 from the unknown-action error ends with
				// RESULT_CANCELED, which is 0 on Android.
				if (token != -1)
				{
					setResult(token);
					finish();
				}
			}
		});
	}

	@Override
	public void onReceiveIntentResult(int status, Bundle bundle, Class<?> serviceClass)
	{
		IntentResultReceiver.INTENT_RESULT_STATUS result = IntentResultReceiver.INTENT_RESULT_STATUS.getEnum(status);
		// Clearing the reference marks the exchange as finished, so onDestroy no longer cancels
		// it.
		intentMessageExchange = null;

		RegistrationIntentService.REGISTRATION_REQUEST_TYPE action = (RegistrationIntentService.REGISTRATION_REQUEST_TYPE) bundle.getSerializable("Action");
		// A missing action is mapped to REQUEST_UNKNOWN so the switch takes the default branch.
		if (action == null) action = RegistrationIntentService.REGISTRATION_REQUEST_TYPE.REQUEST_UNKNOWN;
		switch (action)
		{
			default:
			{
				// Default failure for an intent
				StartErrorDialog("Update Failed", "Unable to update server, cancelled", 0);
				// Token 0 makes the dialog close the activity once acknowledged.
				break;
			}
			
			case UPDATE_USER:
			{
				// The update failed, let the user try again
				if (result != IntentResultReceiver.INTENT_RESULT_STATUS.SUCCESS)
				{
					// On failure the flag is released and the confirm button re-enabled so the
					// same form can be submitted again; token -1 keeps the activity open.
					buttonIsActive = false;
					StartErrorDialog("Update Failed", "Result: "+result.name(), -1);
					SAutoBgButton buttonConfirm = (SAutoBgButton) findViewById(R.id.buttonConfirm);
					if (buttonConfirm != null) buttonConfirm.setEnabled(true);
				}
				else
				{
					// Only now, after the server accepted the change, are all four captured values
					// saved, so a failed update leaves the stored profile untouched.
					UserInformationOptions userOptions = new UserInformationOptions(this, false);
					userOptions.putString(UserInformationOptions.Options.UserName, etUserName);
					userOptions.putString(UserInformationOptions.Options.EmailAddress, etEmailAddress);
					userOptions.putString(UserInformationOptions.Options.PhoneNumber, etPhoneNumber);
					userOptions.putString(UserInformationOptions.Options.VehicleId, etVehicleId);
					userOptions.commit();
					Utilities.ScreenCenteredToast(getApplicationContext(), "Update successful.", Toast.LENGTH_SHORT).show();

					// The user information was successfully updated.
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
		}
	}
	
	/**
	 * User Information works with messages and escalation alarms. This BroadcastReceiver
	 * handles both of those actions as a LOCAL BROADCAST.
	 */
	private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // Each branch cancels the status-bar notification that matches the alert it just
	        // displayed.
	        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	        String action = intent.getAction();
	        if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action) == true)
	        {
				// Get the status and message
				GlobalData.GetEscalationAlertStatus();
	    		String alertMessage = intent.getStringExtra("escalation_alert_text");
			        
				// A missing alert text is shown as an empty message.
				if (alertMessage == null) alertMessage = "";

				Utilities.generateAlertDialog(UserInformationActivity.this, alertMessage);

				notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
	        }
	        else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action) == true)
	        {
	        	// Get the replay status
	        	GlobalData.GetMessageAlertStatus();
	        	
	        	// Send an alarm ACKNOWLEDGMENT back to the service
	        	long alertID = intent.getLongExtra("message_alert_id", -1);
	        	Intent intent1 = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
	        	intent1.putExtra("message_alert_id", alertID);
	        	LocalBroadcastManager.getInstance(UserInformationActivity.this).sendBroadcast(intent1);

        		String alertMessage = intent.getStringExtra("message_alert_msg");
				Utilities.generateMessageAlertDialog(UserInformationActivity.this, alertMessage);
		        
				notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
	        }
	    }
	};
}
