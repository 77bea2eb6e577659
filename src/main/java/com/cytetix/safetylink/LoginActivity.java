/*
 * Runs the login screen: it gathers callsign, registration domain, password and a remember-me
 * switch, then drives a chain of background requests and child screens until it finishes with one
 * of the RESULT_ codes. Confirm sends an AUTHENTICATE request to RegistrationIntentService; the
 * reply may trigger a GET_CONFIGURATION request to ConfigurationIntentService, then
 * UserInformationActivity, and finally a license check in onActivityResult. Every service reply
 * arrives in onReceiveIntentResult, which dispatches by sender class; the form snapshot,
 * CallsignChanged and configurationUpdated fields carry state between these asynchronous steps.
 * Confirm needs deviceId, which exists only after the phone-state permission is granted; a confirm
 * made before that is replayed from onPermissionsGranted. At each step, a pending emergency or a
 * GlobalData state change makes the activity finish with RESULT_RESTART_LOGIN instead.
 */
package com.cytetix.safetylink;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.DeviceUID;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.IndicatorExpireManager;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.common.permissions.PermissionsCheckActivity;
import com.cytetix.configuration.ConfigurationDataOptions;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.ThemeOptions;
import com.cytetix.configuration.UserInformationOptions;
import com.cytetix.control.SAutoBgButton;
import com.cytetix.service.ConfigurationIntentService;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IntentMessageExchange;
import com.cytetix.service.IntentResultReceiver;
import com.cytetix.service.RegistrationIntentService;

import java.util.Arrays;
import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Receives service replies through IntentResultsReceiver, and receives the OK press of its own
 * error and warning dialogs through DialogResultListener.
 */
public class LoginActivity
        extends PermissionsCheckActivity
        implements IntentResultReceiver.IntentResultsReceiver, DialogResultListener{

    /**
     * The result codes run from 1 through 7, so none of them equals RESULT_OK (-1) or
     * RESULT_CANCELED (0). Inside receiveResultRegistration, RESULT_SKIP also means "stay open, a
     * further step is pending".
     */
    final static public int RESULT_SKIP= 1;
    final static public int RESULT_COMPLETED_OK = RESULT_SKIP+1;
    final public static int RESULT_COMPLETED_OK_CALLSIGN = RESULT_COMPLETED_OK+1;
    final public static int RESULT_NOT_AUTHENTICATED = RESULT_COMPLETED_OK_CALLSIGN+1;
    final public static int RESULT_CONFIGURATION_ERROR = RESULT_NOT_AUTHENTICATED+1;
    final public static int RESULT_EXPIRED = RESULT_CONFIGURATION_ERROR+1;
    final public static int RESULT_RESTART_LOGIN = RESULT_EXPIRED+1;

    /**
     * The request codes for child activities, checked in onActivityResult. The diagnostic (102)
     * and help (13) screens use other codes and match neither of these.
     */
    final private int REQUEST_SET_PASSWORD = 1;
    final private int REQUEST_SET_USER_INFORMATION = 2;
    /**
     * Set when confirm is pressed before deviceId exists, so that onPermissionsGranted can replay
     * the confirm once the permission arrives.
     */
    private boolean mIsLoginRequested = false;

    /**
     * Stays null until the phone-state permission is granted. It gates onClick_ConfirmButton and
     * the ID label in onResume.
     */
    private DeviceUID deviceId;
    private Dialog_YesNoOK myDialog;

    /**
     * True when the authenticated callsign differs from the stored active one. It selects
     * RESULT_COMPLETED_OK_CALLSIGN and adds the extraCallsignChanged extra for
     * UserInformationActivity.
     */
    private boolean CallsignChanged;
    /**
     * The email entered in SetPasswordActivity. It is stored in user information only after the
     * recovery request it was sent with succeeds.
     */
    private String etEmailAddress;
    /**
     * These four are read from preferences in onCreate and are used only to prefill the form.
     */
    private String Callsign;
    private String Domain;
    private String Password;
    private boolean RememberMe;

    /**
     * A re-entrancy guard that stops a second confirm, forgot-password or menu action while one is
     * in progress. It is cleared on validation failure, after any child activity result and on
     * recovery replies.
     */
    private boolean buttonActionActive;

    /**
     * Once set, every later callback finishes with RESULT_RESTART_LOGIN instead of continuing the
     * login chain.
     */
    private boolean emergencyPending;
    private IntentMessageExchange intentMessageExchange;
    private boolean enableHiddenMenuItems;

    /**
     * Set only when a full configuration is received. If the user then cancels
     * UserInformationActivity, this forces RESULT_RESTART_LOGIN instead of letting them retry.
     */
    private boolean configurationUpdated;
    /**
     * A snapshot of the form taken on confirm and consumed by the AUTHENTICATE reply later. The
     * locals of the same names in onCreate shadow these fields, so only onClick_ConfirmButton
     * assigns them.
     */
    private boolean swRememberMe;
    private String etCallsign;
    private String etDomain;
    private String etPassword;

    /**
     * onPermissionsGranted compares against this array with Arrays.deepEquals, so the granted list
     * must match it exactly in length and order.
     */
    private final String [] PHONE_ID_PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply custom fonts to the views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout inflates with its
        // attributes.
        UtilitiesScreen.setDefaultTheme(this);
        setContentView(R.layout.activity_login);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeOptions.THEME_TYPE tt = UtilitiesScreen.getTheme(GlobalData.GetApplicationContext());
        // The InterconIAmOK theme shows its own logo and a blank title; every other theme shows
        // the theme logo with the app name.
        if (tt == ThemeOptions.THEME_TYPE.InterconIAmOK) {
            getActionBar().setLogo(R.drawable.intercon_logo_iamok);
            getActionBar().setTitle(UtilitiesScreen.getTextWithFont(" ", R.attr.SL_RegularFont, this));
        }else{
            getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
            getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.app_name, R.attr.SL_RegularFont, this));

        }

        TextView tvID = (TextView)findViewById(R.id.textViewCallSign);
        tvID.setText("Login");

        // Resets all flow flags, so a recreated activity starts with no action in progress.
        buttonActionActive = false;
        emergencyPending = false;
        CallsignChanged = false;
        enableHiddenMenuItems = false;
        configurationUpdated = false;

        tvID = (TextView)findViewById(R.id.textViewVersion);
        tvID.setText(Utilities.GetApplicationVersion(getApplicationContext()));

        CredentialOptions credentialOptions = new CredentialOptions(this);
        RememberMe = credentialOptions.getBoolean(CredentialOptions.Options.RememberMe, false );
        Callsign   = credentialOptions.getString(CredentialOptions.Options.CallsignRemembered, "" );
        Domain     = credentialOptions.getString(CredentialOptions.Options.DomainRemembered, "" );
        Password   = credentialOptions.getString(CredentialOptions.Options.PasswordRemembered, "" );

        // With remember-me off, stored values are blanked before being shown, so the form opens
        // empty even if old values remain in preferences.
        if( RememberMe == false ) {
            Callsign = "";
            Domain = "";
            Password = "";
        }

        Switch   swRememberMe = (Switch)findViewById(R.id.switchRemember);
        swRememberMe.setChecked(RememberMe);

        EditText   etCallsign = (EditText)findViewById(R.id.editTextCallSign);
        etCallsign.setText(Callsign);
        // setFilters replaces any filters declared in the layout, such as a maximum length, rather
        // than adding to them.
        etCallsign.setFilters(new InputFilter[]{new EmojiInputFilter()});

        EditText   etDomain = (EditText)findViewById(R.id.editTextDomain);
        etDomain.setText(Domain);
        etDomain.setFilters(new InputFilter[]{new EmojiInputFilter()});

        EditText   etPassword = (EditText)findViewById(R.id.editTextPassword);
        etPassword.setText(Password);
        etPassword.setFilters(new InputFilter[]{new EmojiInputFilter()});

        // While this screen is in front, the hardware volume keys adjust the notification stream.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION );

        // deviceId is created only in onPermissionsGranted, so until this request is answered the
        // confirm button cannot authenticate.
        requestPermissions(PHONE_ID_PERMISSIONS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ID label is filled on every resume because the permission callback can create
        // deviceId after onCreate.
        if (deviceId != null) {
            TextView tvID = (TextView) findViewById(R.id.textViewID);
            tvID.setText(deviceId.DeviceId);
        }

        // A pending state change aborts the login: the in-flight request and any dialog are
        // cancelled so their callbacks do not continue the chain, and the caller is told to
        // restart login.
        if( GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL ){
            //instead of a dialog, just quit the login activity
            emergencyPending = true;
            if( intentMessageExchange != null ) {
                intentMessageExchange.Cancel();
                intentMessageExchange = null;
            }

            if( myDialog != null ){
                myDialog.Cancel();
                myDialog = null;
            }

            setResult(LoginActivity.RESULT_RESTART_LOGIN);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_activity, menu);
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        // Delegating to onPrepareOptionsMenu applies the hidden item's visibility on first
        // creation, not only after invalidateOptionsMenu.
        return onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        mi = menu.findItem(R.id.hidden_menu_system);
        // The system item stays hidden until onClick_Logo sets enableHiddenMenuItems.
        mi.setVisible(enableHiddenMenuItems);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The guard is set for every item, including ones passed to super. It is cleared again in
        // onActivityResult when a started child screen returns.
        buttonActionActive = true;
        switch (id) {
            case R.id.hidden_menu_system:{
                Intent intent = new Intent(this, DiagnosticSystemActivity.class );
                startActivityForResult(intent, 102);
                return true;
            }
            //the slight up arrow to the left of the icon does the same thing
            case android.R.id.home:
            case R.id.menu_cancel:
                // The caller gets RESULT_CANCELED only when no emergency or state change is
                // pending; otherwise it gets RESULT_RESTART_LOGIN, so a state change is not lost
                // by cancelling.
                if( emergencyPending == false &&
                    GlobalData.GetStateChangeRequested() == CalAMP_Constants.ALONE_ACTION_TYPE.NULL)
                    setResult(RESULT_CANCELED);
                else
                    setResult(LoginActivity.RESULT_RESTART_LOGIN);

                finish();
                return true;

            case R.id.menu_help:{
                Intent intent = new Intent(this, HelpActivity.class );
                startActivityForResult(intent, 13);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick_Logo( View v )
    {
        // Tapping the logo reveals the hidden diagnostic menu item. It stays visible for the life
        // of this activity.
        enableHiddenMenuItems  = true;
        invalidateOptionsMenu(); //redraw the action bar so the hidden menu item shows
    }


    public void onClick_ForgotPassword( View v) {
        // Ignores the tap while another action is active, so one press sends at most one recovery
        // request.
        if (buttonActionActive)
            return;
        buttonActionActive = true;

        String callSign = ((EditText) findViewById(R.id.editTextCallSign)).getText().toString().trim();
        String domain = ((EditText) findViewById(R.id.editTextDomain)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString().trim();
        UserInformationOptions user = new UserInformationOptions(this);
        ConfigurationDataOptions options = new ConfigurationDataOptions(this );

        // The fields are trimmed first, so whitespace-only input counts as empty. The guard is
        // released so the user can correct the input and retry.
        if( callSign.length() == 0 ||
            domain.length() == 0 ){

            Toast toast = Utilities.ScreenCenteredToast(getApplicationContext(), "Callsign and/or Reg Domain can NOT be empty", Toast.LENGTH_SHORT);
            toast.show();
            buttonActionActive = false;
            return;
        }
        // Sends the current form values together with the stored user name, email and config
        // version. The reply comes back through receiveResultRegistration in its RECOVER_PASSWORD
        // case.
        Intent intent = new Intent(this, RegistrationIntentService.class );
        intent.putExtra("Action", RegistrationIntentService.REGISTRATION_REQUEST_TYPE.RECOVER_PASSWORD);
        intent.putExtra(CredentialOptions.Options.Callsign.name(), callSign );
        intent.putExtra(CredentialOptions.Options.Domain.name(), domain );
        intent.putExtra(CredentialOptions.Options.Password.name(), password );
        intent.putExtra(UserInformationOptions.Options.UserName.name(), user.getString(UserInformationOptions.Options.UserName, ""));
        intent.putExtra(UserInformationOptions.Options.EmailAddress.name(), user.getString(UserInformationOptions.Options.EmailAddress, ""));
        intent.putExtra(ConfigurationDataOptions.Options.Version.name(), options.getString(ConfigurationDataOptions.Options.Version, ""));

        // The new exchange replaces the field; onReceiveIntentResult clears it when the reply
        // arrives.
        intentMessageExchange = new IntentMessageExchange(this);
        intentMessageExchange.issueIntent( intent, RegistrationIntentService.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any request still outstanding and any open dialog when the activity is
        // destroyed.
        if( intentMessageExchange != null ) {
            intentMessageExchange.Cancel();
            intentMessageExchange = null;
        }

        if( myDialog != null ){
            myDialog.Cancel();
            myDialog = null;
        }
    }

    private void disableConfirmButton()
    {
        // A missing button is ignored rather than dereferenced.
        SAutoBgButton confirmButton = ((SAutoBgButton) findViewById(R.id.buttonConfirm));
        if( confirmButton != null )
            confirmButton.setEnabled(false);
    }

    private void enableConfirmButton()
    {
        SAutoBgButton confirmButton = ((SAutoBgButton) findViewById(R.id.buttonConfirm));
        if( confirmButton != null )
            confirmButton.setEnabled(true);
    }

    public void onClick_ConfirmButton(View v) {
        // Without a device ID, the click only records the intent and requests the permission;
        // onPermissionsGranted calls this method again.
        if( deviceId != null ) {
            if (buttonActionActive)
                return;
            buttonActionActive = true;
            // Reset on each attempt, so only a configuration fetched during this login can force a
            // restart on cancel.
            configurationUpdated = false;

            // These are captured into fields because the AUTHENTICATE reply, which arrives later,
            // uses them to store credentials.
            swRememberMe = ((Switch) findViewById(R.id.switchRemember)).isChecked();
            etCallsign = ((EditText) findViewById(R.id.editTextCallSign)).getText().toString().trim();
            etDomain = ((EditText) findViewById(R.id.editTextDomain)).getText().toString().trim();
            etPassword = ((EditText) findViewById(R.id.editTextPassword)).getText().toString().trim();
            UserInformationOptions user = new UserInformationOptions(this);
            ConfigurationDataOptions options = new ConfigurationDataOptions(this);
            CredentialOptions currentCredential = new CredentialOptions(this);

            if (etCallsign.length() == 0 ||
                    etDomain.length() == 0) {

                Toast toast = Utilities.ScreenCenteredToast(getApplicationContext(), "Callsign and Reg Domain can NOT be empty", Toast.LENGTH_SHORT);
                toast.show();
                buttonActionActive = false;
                return;
            }

            // Comparison is case-insensitive against the stored active credentials. For a
            // different account, the device data and version are cleared and ForceGet is set;
            // receiveResultRegistration reads these back and requests a new configuration.
            if (!etCallsign.equalsIgnoreCase(currentCredential.getString(CredentialOptions.Options.Callsign, "")) ||
                    !etDomain.equalsIgnoreCase(currentCredential.getString(CredentialOptions.Options.Domain, ""))) {
                // The options variable is reassigned here, so the Version extra below is read from
                // whichever instance was assigned last.
                options = new ConfigurationDataOptions(this, false);
                //clear all of the information if it's pointing to a new callsign
                options.putString(ConfigurationDataOptions.Options.DeviceData, "");
                options.putString(ConfigurationDataOptions.Options.Version, "");

                //always assume that if a change in callsign happens that we need to get a config.
                options.putBoolean(ConfigurationDataOptions.Options.ForceGet, true);
                options.commit();
            }
            // The button stays disabled while the request is in flight. It is re-enabled on
            // recovery success or when UserInformationActivity is cancelled without a
            // configuration update.
            disableConfirmButton();

            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("Action", RegistrationIntentService.REGISTRATION_REQUEST_TYPE.AUTHENTICATE);
            intent.putExtra(CredentialOptions.Options.Callsign.name(), etCallsign);
            intent.putExtra(CredentialOptions.Options.Domain.name(), etDomain);
            intent.putExtra(CredentialOptions.Options.Password.name(), etPassword);
            intent.putExtra(UserInformationOptions.Options.UserName.name(), user.getString(UserInformationOptions.Options.UserName, ""));
            intent.putExtra(UserInformationOptions.Options.EmailAddress.name(), user.getString(UserInformationOptions.Options.EmailAddress, ""));
            intent.putExtra(ConfigurationDataOptions.Options.Version.name(), options.getString(ConfigurationDataOptions.Options.Version, ""));

            intentMessageExchange = new IntentMessageExchange(this);
            intentMessageExchange.issueIntent(intent, RegistrationIntentService.class);
        } else {
            // If the device is new and lack of permission, request permissions and await callback
            mIsLoginRequested = true;
            requestPermissions(PHONE_ID_PERMISSIONS);
        }
    }

    @Override
    public void onPermissionsGranted(String ... permissions) {
        super.onPermissionsGranted(permissions);

        // Only the exact phone-state grant creates deviceId; other grant callbacks are ignored
        // here.
        if (Arrays.deepEquals(PHONE_ID_PERMISSIONS, permissions)) {
            deviceId = new DeviceUID(this);

            if(mIsLoginRequested) {
                mIsLoginRequested = false;
                // Replays the deferred confirm. The view argument is unused, so null is
                // acceptable.
                onClick_ConfirmButton(null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        // An emergency overrides whatever child screen returned.
        if ( emergencyPending == true ||
                GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL ) {
            setResult(LoginActivity.RESULT_RESTART_LOGIN);
            finish();
            return;
        }

        // REQUEST_SET_USER_INFORMATION leads to the final license check; REQUEST_SET_PASSWORD
        // resends recovery with the new email. Other request codes, such as help and diagnostics,
        // only release the button guard.
        if( requestCode != REQUEST_SET_PASSWORD ) {
            if( requestCode == REQUEST_SET_USER_INFORMATION) {
                if (resultCode == RESULT_OK) {
                    // The warning threshold is compared with the days left before the stored
                    // license expiry. For example, a threshold of 30 with 10 days left shows the
                    // warning first, while 45 days left finishes at once.
                    long javaLicensedExpireDate = IndicatorExpireManager.GetDaysTillWarning(this);
                    long licenseExpire = new CredentialOptions(this).getLong(CredentialOptions.Options.LicenseExpire, 0);
                    long days = IndicatorExpireManager.GetDaysTillExpired(licenseExpire,this );
                    if( days < javaLicensedExpireDate ) {
                        // The result code travels as the dialog token; OnDialogResult passes it to
                        // setResult when OK is pressed.
                        StartWarningDialog("License Expiring Soon", "Software Expires in " + String.valueOf(days) + " day(s).",
                            (CallsignChanged == true) ? RESULT_COMPLETED_OK_CALLSIGN : RESULT_COMPLETED_OK );
                    }
                    else {
                        setResult((CallsignChanged == true) ? RESULT_COMPLETED_OK_CALLSIGN : RESULT_COMPLETED_OK);
                        finish();
                    }
                }else if( resultCode == RESULT_CANCELED ){
                    //The only thing here is if a config update happens and we cancel
                    if( configurationUpdated == true || GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL ){
                        setResult(LoginActivity.RESULT_RESTART_LOGIN);
                        finish();
                    }else
                        enableConfirmButton();
                }
            }
        }
        else{
            if( resultCode == RESULT_OK ) {

                disableConfirmButton();
                // The email typed in SetPasswordActivity is kept so that it can be saved once the
                // recovery succeeds.
                this.etEmailAddress = data.getStringExtra(UserInformationOptions.Options.EmailAddress.name()).trim();

                String callSign = ((EditText) findViewById(R.id.editTextCallSign)).getText().toString().trim();
                String domain = ((EditText) findViewById(R.id.editTextDomain)).getText().toString().trim();
                String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString().trim();
                UserInformationOptions user = new UserInformationOptions(this);
                ConfigurationDataOptions options = new ConfigurationDataOptions(this );

                Intent intent = new Intent(this, RegistrationIntentService.class);
                intent.putExtra("Action", RegistrationIntentService.REGISTRATION_REQUEST_TYPE.RECOVER_PASSWORD);
                intent.putExtra(CredentialOptions.Options.Callsign.name(), callSign);
                intent.putExtra(CredentialOptions.Options.Domain.name(), domain);
                intent.putExtra(CredentialOptions.Options.Password.name(), password);
                intent.putExtra(UserInformationOptions.Options.UserName.name(), user.getString(UserInformationOptions.Options.UserName, ""));
                // Sends the newly entered email instead of the stored one.
                intent.putExtra(UserInformationOptions.Options.EmailAddress.name(), etEmailAddress);
                intent.putExtra(ConfigurationDataOptions.Options.Version.name(), options.getString(ConfigurationDataOptions.Options.Version, ""));

                intentMessageExchange = new IntentMessageExchange(this);
                intentMessageExchange.issueIntent(intent, RegistrationIntentService.class);
            }
        }

        // Reached after every child result except the emergency exit above, so a returning screen
        // always frees the button guard.
        buttonActionActive = false;

    }

    public void receiveResultConfiguration( int message, Bundle bundle ){
        // A missing Action maps to REQUEST_UNKNOWN, which lands in the default branch as a
        // configuration error.
        IntentResultReceiver.INTENT_RESULT_STATUS status = IntentResultReceiver.INTENT_RESULT_STATUS.getEnum(message);

        ConfigurationIntentService.CONFIGURATION_REQUEST_TYPE action = (ConfigurationIntentService.CONFIGURATION_REQUEST_TYPE)bundle.getSerializable("Action");
        if( action == null )
            action = ConfigurationIntentService.CONFIGURATION_REQUEST_TYPE.REQUEST_UNKNOWN;

        Intent intent;

        switch( action ) {
            case GET_CONFIGURATION:{
                // SUCCESS_PARTIAL still continues, using the previous configuration as the toast
                // below says.
                if (status != IntentResultReceiver.INTENT_RESULT_STATUS.SUCCESS &&
                        status != IntentResultReceiver.INTENT_RESULT_STATUS.SUCCESS_PARTIAL) {
                    StartErrorDialog("Configuration Error", "Failed to get Configuration.", RESULT_CONFIGURATION_ERROR);
                    return;
                }

                CredentialOptions credentialOptions = new CredentialOptions(this);
                long licenseExpire = credentialOptions.getLong(CredentialOptions.Options.LicenseExpire, 0);
                long nowTime = System.currentTimeMillis();
                // The expiry is stored in milliseconds with a default of 0, so a license that was
                // never stored counts as expired.
                if (licenseExpire < nowTime) {
                    StartErrorDialog("SafetyLink License Expired", "Your license is Expired.", RESULT_EXPIRED);
                    return;
                }

                // Only a full success marks the configuration as updated, which affects how a
                // later cancel is handled.
                if (status == IntentResultReceiver.INTENT_RESULT_STATUS.SUCCESS) {
                    Toast toast = Utilities.ScreenCenteredToast(getApplicationContext(), "New Configuration Received.", Toast.LENGTH_SHORT);
                    toast.show();
                    configurationUpdated = true;
                } else {
                    Toast toast = Utilities.ScreenCenteredToast(getApplicationContext(), "Unable to retrieve new configuration, using previous one.", Toast.LENGTH_SHORT);
                    toast.show();
                }

                intent = new Intent(this, UserInformationActivity.class);
                if( CallsignChanged == true )
                    intent.putExtra("extraCallsignChanged", true);

                // Continues the chain; onActivityResult handles this request code.
                startActivityForResult(intent, REQUEST_SET_USER_INFORMATION);
                return;
            }
           default:{
               StartErrorDialog("Configuration Error", "Failed to get Configuration.", RESULT_CONFIGURATION_ERROR);
               return;
           }
        }
    }


    public void receiveResultRegistration( int message, Bundle bundle ) {
        // nextResultMessage starts as a failure code. Paths that start another step set
        // RESULT_SKIP, and only then does the closing block leave the activity open.
        boolean forceNewConfig    = false;
        int nextResultMessage     = RESULT_NOT_AUTHENTICATED;
        IntentResultReceiver.INTENT_RESULT_STATUS status = IntentResultReceiver.INTENT_RESULT_STATUS.getEnum(message);
        RegistrationIntentService.REGISTRATION_REQUEST_TYPE action = (RegistrationIntentService.REGISTRATION_REQUEST_TYPE)bundle.getSerializable("Action");
        if( action == null )
            action = RegistrationIntentService.REGISTRATION_REQUEST_TYPE.REQUEST_UNKNOWN;
        Intent intent = null;

        ConfigurationDataOptions options  = new ConfigurationDataOptions(this );
        // A stored ForceGet flag or missing device data or version already requires a fresh
        // configuration; further conditions in AUTHENTICATE can add to this.
        boolean forceGet = options.getBoolean(ConfigurationDataOptions.Options.ForceGet, false);
        String deviceData = options.getString(ConfigurationDataOptions.Options.DeviceData, "");
        String version = options.getString(ConfigurationDataOptions.Options.Version, "");
        if( forceGet == true ||
            deviceData.isEmpty() == true ||
            version.isEmpty() == true )
        {
            forceNewConfig = true;
        }

        // Only AUTHENTICATE reaches the closing block. Any other action, including
        // REQUEST_UNKNOWN, also falls through and finishes with RESULT_NOT_AUTHENTICATED.
        switch( action ){
            case RECOVER_PASSWORD: {
                if (status == IntentResultReceiver.INTENT_RESULT_STATUS.FAILED) {
                    String failureResponse = bundle.getString("Result");

                    // A RECOVERY_NOEMAIL failure asks the user for an email through
                    // SetPasswordActivity. The activity stays open, and the button guard stays set
                    // until onActivityResult clears it.
                    if (failureResponse != null &&
                            failureResponse.equalsIgnoreCase(RegistrationIntentService.REGISTRATION_RESULT_TYPE.RECOVERY_NOEMAIL.name())) {
                        intent = new Intent(this, SetPasswordActivity.class);
                        startActivityForResult(intent, REQUEST_SET_PASSWORD);
                    } else {
                        // Any other failure shows an error; pressing OK finishes with
                        // RESULT_NOT_AUTHENTICATED.
                        buttonActionActive = false;
                        StartErrorDialog("Change Password Failed", "Result: " + status.name(), RESULT_NOT_AUTHENTICATED);
                        return;
                    }
                } else if (status != IntentResultReceiver.INTENT_RESULT_STATUS.SUCCESS) {
                    buttonActionActive = false;
                    StartErrorDialog("Change Password Error.", "", RESULT_NOT_AUTHENTICATED);
                    return;
                } else {
                    // On success, the form is made usable again so the user can log in with the
                    // recovered password.
                    buttonActionActive = false;
                    enableConfirmButton();
                    Toast toast = Utilities.ScreenCenteredToast(getApplicationContext(), "Recovery email sent.", Toast.LENGTH_SHORT);
                    toast.show();

                    // Only an email captured through SetPasswordActivity is saved. A recovery
                    // started from the Forgot button leaves this null unless an earlier pass set
                    // it.
                    if (etEmailAddress == null || etEmailAddress.length() == 0)
                        return;

                    UserInformationOptions user = new UserInformationOptions(this, false);
                    user.putString(UserInformationOptions.Options.EmailAddress, etEmailAddress);
                    user.commit();
                }
                return;
            }
            case AUTHENTICATE:{
                if( status != IntentResultReceiver.INTENT_RESULT_STATUS.SUCCESS ){
                    StartErrorDialog("Registration Failed", "Result: " + status.name(), RESULT_NOT_AUTHENTICATED );
                    return;
                }

                CredentialOptions credentialOptions = new CredentialOptions(this, false);
                // This must run before the active callsign is overwritten below, or the comparison
                // would always match.
                if( etCallsign.equalsIgnoreCase(credentialOptions.getString(CredentialOptions.Options.Callsign, "")) == false )
                	CallsignChanged = true;

                // The remembered copies are what onCreate prefills next time; clearing them here
                // removes any earlier remembered login.
                if( swRememberMe == true ) {
                    credentialOptions.putBoolean(CredentialOptions.Options.RememberMe, true);
                    credentialOptions.putString(CredentialOptions.Options.CallsignRemembered, etCallsign);
                    credentialOptions.putString(CredentialOptions.Options.DomainRemembered, etDomain);
                    credentialOptions.putString(CredentialOptions.Options.PasswordRemembered, etPassword);
                }else {
                    credentialOptions.putBoolean(CredentialOptions.Options.RememberMe, false);
                    credentialOptions.putString(CredentialOptions.Options.CallsignRemembered, "");
                    credentialOptions.putString(CredentialOptions.Options.DomainRemembered, "");
                    credentialOptions.putString(CredentialOptions.Options.PasswordRemembered, "");
                }

                //store the entered password and the retrieved encrypted password
                credentialOptions.putString(CredentialOptions.Options.Callsign, etCallsign);
                credentialOptions.putString(CredentialOptions.Options.Domain, etDomain);
                credentialOptions.putString(CredentialOptions.Options.Password, etPassword);
                credentialOptions.putString(CredentialOptions.Options.EncryptedPassword,
                        bundle.getString(CredentialOptions.Options.EncryptedPassword.name()));


                Date expireDate = null;
                try
                {
                    // The expiry is read under its XML tag name and parsed as year-month-day. A
                    // missing or malformed value becomes null and is treated as expired.
                    String date =  bundle.getString(CredentialOptions.Options.LicenseExpire.xmlTag);
                    expireDate = DateUtils.parseDate(date, new String[]{"yyyy-MM-dd"});
                }catch(Exception e){expireDate = null;}

                if( expireDate != null ) {
                    // A parsed date makes the activity stay open by default; later branches may
                    // set a failure code instead.
                    nextResultMessage = RESULT_SKIP;

                    // A changed expiry forces a new configuration. The stored value is compared
                    // before it is replaced below.
                    if( expireDate.getTime() != credentialOptions.getLong(CredentialOptions.Options.LicenseExpire, 0) )
                        forceNewConfig = true;

                    credentialOptions.putLong(CredentialOptions.Options.LicenseExpire, expireDate.getTime());
                    credentialOptions.commit();

                    UserInformationOptions userOpt = new UserInformationOptions(this, false);
                    // User name and email are overwritten only when the server reply contains
                    // them.
                    if( bundle.containsKey( UserInformationOptions.Options.UserName.xmlTag ) ) {
                        String userName = bundle.getString( UserInformationOptions.Options.UserName.xmlTag);
                        userOpt.putString(UserInformationOptions.Options.UserName, userName);
                    }

                    if( bundle.containsKey( UserInformationOptions.Options.EmailAddress.xmlTag ) ) {
                        String email = bundle.getString( UserInformationOptions.Options.EmailAddress.xmlTag);
                        userOpt.putString(UserInformationOptions.Options.EmailAddress, email);
                    }
                    userOpt.commit();

                    // The flag is persisted so the next registration reply also sees that a
                    // configuration fetch is required.
                    if( forceNewConfig == true ) {
                        ConfigurationDataOptions configOpt = new ConfigurationDataOptions(this, false );
                        configOpt.putBoolean(ConfigurationDataOptions.Options.ForceGet, true );
                        configOpt.commit();
                    }

                    // Milliseconds are compared with the current time; a date already past ends
                    // the login with RESULT_EXPIRED.
                    if( credentialOptions.getLong(CredentialOptions.Options.LicenseExpire, 0) < System.currentTimeMillis() ){
                        StartErrorDialog("License Expired", "Your license is Expired.", RESULT_EXPIRED );
                        return;
                    }

                    // If the stored whats_new value is missing or differs from the current app
                    // version, a configuration fetch is forced. This method only reads that
                    // preference.
                    String whatsNewKey = Utilities.GetApplicationVersion(this);
                    SharedPreferences sharedPreferences = getSharedPreferences("whats_new_shared",
                            Context.MODE_PRIVATE);
                    // a new application version also requires a fresh configuration
                    if( !sharedPreferences.contains("whats_new") ||
                            !sharedPreferences.getString("whats_new", "").equalsIgnoreCase(whatsNewKey) ) {
                    	forceNewConfig = true;
                    }

                    // CONFIG_UPDATE or a forced fetch goes to the configuration service; OK or
                    // FIRMWARE_UPDATE goes straight to UserInformationActivity; any other result
                    // ends with RESULT_NOT_AUTHENTICATED.
                    RegistrationIntentService.REGISTRATION_RESULT_TYPE enumStateRegistration
                            = RegistrationIntentService.REGISTRATION_RESULT_TYPE.getEnum( bundle.getString("Result"));
                    if( enumStateRegistration == RegistrationIntentService.REGISTRATION_RESULT_TYPE.CONFIG_UPDATE ||
                        forceNewConfig == true ){
                        intent = new Intent(this, ConfigurationIntentService.class);
                        intent.putExtra("Action", ConfigurationIntentService.CONFIGURATION_REQUEST_TYPE.GET_CONFIGURATION);
                        intent.putExtra(CredentialOptions.Options.Callsign.name(), etCallsign);
                        intent.putExtra(CredentialOptions.Options.Domain.name(), etDomain);
                        intent.putExtra(UserInformationOptions.Options.UserName.name(), userOpt.getString(UserInformationOptions.Options.UserName, ""));
                        intentMessageExchange = new IntentMessageExchange(this);
                        intentMessageExchange.issueIntent(intent, ConfigurationIntentService.class);
                    } else if( enumStateRegistration == RegistrationIntentService.REGISTRATION_RESULT_TYPE.OK ||
                               enumStateRegistration == RegistrationIntentService.REGISTRATION_RESULT_TYPE.FIRMWARE_UPDATE ){
                        intent = new Intent(this, UserInformationActivity.class );
                        if( CallsignChanged == true )
                            intent.putExtra("extraCallsignChanged", true);

                        startActivityForResult(intent, REQUEST_SET_USER_INFORMATION);
                    } else
                        nextResultMessage = RESULT_NOT_AUTHENTICATED;

                    // The success toast appears only when the login continues to a further step.
                    if( nextResultMessage == RESULT_SKIP ) {
                        Toast toast = Utilities.ScreenCenteredToast(getApplicationContext(), "Registration Success", Toast.LENGTH_SHORT);
                        toast.show();
                    }

                }else{
                    // A missing or unparsable expiry date is reported as an expired license.
                    StartErrorDialog("SafetyLink License Expired", "Your license is Expired.", RESULT_EXPIRED );
                    return;
                }
                break;
            }
        }

        // RESULT_SKIP keeps the activity open for the pending step; any other code finishes with
        // it immediately.
        if( nextResultMessage != RESULT_SKIP ) {
            setResult(nextResultMessage);
            finish();
        }
    }

    /**
     * The result code becomes the dialog token, so the activity finishes with it once the user
     * presses OK.
     */
    private void StartErrorDialog( String title, String message, int resultCode ){
        myDialog = new Dialog_YesNoOK( this, this );

        String outputTitle = (title == null ||  title.isEmpty()) ? "ERROR" : title;
        // An empty message still shows the "Press OK to close." footer, which is used for the
        // change-password error.
        String outputMsg = message + "\n\nPress OK to close.";
        myDialog.adviseUser(outputTitle, outputMsg, Dialog_YesNoOK.DialogType.OK, resultCode);
    }

    /**
     * Like the error dialog, but without the footer; its token is the success code passed in by
     * onActivityResult.
     */
    private void StartWarningDialog( String title, String message, int resultCode ){
        myDialog = new Dialog_YesNoOK( this, this );

        String outputTitle = (title == null ||  title.isEmpty()) ? "WARNING" : title;
        myDialog.adviseUser(outputTitle, message, Dialog_YesNoOK.DialogType.OK, resultCode);
    }

    @Override
    public void OnDialogResult(int dialogId, final int token, Context context){
        // The listener's context is cast to Activity, and the work is posted with runOnUiThread so
        // that the callback may arrive on any thread.
        Activity activity = (Activity)context;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An emergency raised while the dialog was open takes priority over the dialog's
                // token.
                if( emergencyPending == true ||
                    GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL ){
                    setResult(LoginActivity.RESULT_RESTART_LOGIN);
                    finish();
                }else {
                    // Clearing the reference keeps onDestroy from cancelling a dialog that has
                    // already been answered.
                    myDialog = null;

                    setResult(token);
                    finish();
                }
            }
        });
    }

    @Override
    public void onReceiveIntentResult( int message, Bundle bundle, Class<?> sender ) {
        // A pending emergency discards the reply and restarts login.
        if( emergencyPending == true ||
            GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL ){
            setResult(LoginActivity.RESULT_RESTART_LOGIN);
            finish();
            return;
        }

        // The request has completed, so the exchange is dropped before dispatching. Replies from
        // senders other than these two services are ignored.
        intentMessageExchange = null;
        if( sender == RegistrationIntentService.class ) {
            receiveResultRegistration( message, bundle );
        }else if( sender == ConfigurationIntentService.class ){
            receiveResultConfiguration( message, bundle );
        }
    }
}
