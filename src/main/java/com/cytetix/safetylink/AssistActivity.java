/*
 * Runs the assist screen, where the user sends an assist, cancels it, checks in, or moves on to
 * the emergency screen, and each action goes out as a message through the bound SafetyLinkService.
 * The activity binds the service in onStart, copies its monitor-center state into monitorState and
 * registers for communication and indicator callbacks. Every later state signal is copied the same
 * way and passed to updateScreenComponents, which sets the buttons or finishes the screen with a
 * result. Outgoing actions live in three ActivitySendMessage fields guarded by messageLock.
 * Transmit results, confirmations, timeouts and the user's retry choices are routed to whichever
 * of those fields is set. A one-second timer refreshes the countdowns and the assist elapsed time
 * and checks send timeouts while the screen is visible.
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
import android.content.SharedPreferences;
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
import com.cytetix.common.permissions.PermissionsCheckActivity;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.configuration.UserDefaultOptions;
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

public class AssistActivity extends PermissionsCheckActivity implements SafetyLinkIndicatorStatusListener,
                                                                        SafetyLinkCommunicationsListener,
                                                                        SendMessageListener,
                                                                        DialogResultListener, View.OnLongClickListener
{
    private static final boolean EnableLog = false;
    private static final String TAG = "AssistActivity";

    /**
     * Request ids given to Dialog_YesNoOK; each dialog answers through OnDialogResult.
     */
    private static final int PROMPT_AREYOUSURE_PHONE_MONITOR = 1;
    private static final int PROMPT_CANCEL_ASSIST_WARNING = 2;
    private static final int PROMPT_NO_CALL_SERVICE = 99;

    /**
     * True only when the launching intent carried requestreason 200. The assist timer then starts
     * at creation, and updateScreenComponents finishes with RESULT_OK as soon as a usable
     * non-assist state arrives.
     */
    private boolean startedExtraRequestReason;

    // Service Variables
    //
    private ServiceConnection safetylinkConnection;
    private SafetyLinkService safetylinkService;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy; every send path checks
     * it before it uses safetylinkService.
     */
    private boolean safetylinkServiceIsBound;

    /**
     * Callbacks always pick the first non-null field in the order check-in, assist, cancel, so if
     * two were set only the check-in send would get results. Any non-null field also counts as an
     * active message in isMessageActive.
     */
    private ActivitySendMessage sendAssistMessage;
    private ActivitySendMessage sendAssistCancelMessage;
    private ActivitySendMessage sendCheckinMessage;
    /**
     * Guards the three send fields, which are read and written from the UI thread, the timer
     * runnable and whatever thread the service uses for transmit results.
     */
    private Object messageLock = new Object();
    
    // Screen Variables
    //
    private TextView textViewCallSign;
    private TextView textViewSafetyLinkState;
    private TextView textViewSignOffTime;
    private TextView textViewSignOffTimeMore;
    private TextView textViewSignOffTimeLabel;
    private TextView textViewSafetyTime;
    private TextView textViewSafetyTimeMore;
    private TextView textViewSafetyTimeLabel;
    private TextView textViewManualLocation;
    private TextView textViewManualLocationMore;
    private EditText editTextComments;
    private TextView textViewNotice;
    private TextView textViewControlAccepted;

    /**
     * Resolved once from the theme in onCreate; the update methods switch between red and these
     * two colors, so an overdue timer stands out and returns to normal colors afterwards.
     */
    private int SL_red;
    private int SL_LabelTextColor;
    private int SL_FieldTextColor;

    /**
     * Decides whether ScreenConstants.Codes labels, toasts and dialog titles use 10-codes; every
     * caller passes this flag rather than reading the preference itself.
     */
    private boolean wants10Codes;

    // Indicator images
    //
    private ImageView indicatorImageGPS;
    private ImageView indicatorImageSVR;
    private ImageView indicatorImageMON;
    private ImageView indicatorImageSLP;

    private IndicatorImageManager indicatorManagerGPS;
    private IndicatorImageManager indicatorManagerSVR;
    private IndicatorImageManager indicatorManagerMON;
    private IndicatorImageManager indicatorManagerSLP;

    /**
     * Updated with an expire date from CONFIGURATION_INFO signals and refreshed on every resume.
     */
    private IndicatorExpireManager indicatorExpireManager;

    // Model variables
    //
    private MonitorCenterState monitorState = new MonitorCenterState(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
    /**
     * Copied from the service on connect and on each indicator callback; the three send methods
     * read its GPS status to decide whether a typed manual location is required.
     */
    private IndicatorStatus indicatorStatus = new IndicatorStatus();

    /**
     * The elapsedRealtime at which the assist began, or 0 when nothing is being timed, in which
     * case the timer leaves the notice alone. Example: a value of 100000 read at 3725000 gives
     * 3625000 ms, which is one hour and 25 seconds.
     */
    private long assistStartTime;

    /**
     * These flags stop a second launch of the same child screen until onActivityResult clears the
     * flag for that request code.
     */
    private boolean messagesRunning;
    private boolean emergencyActivityActive;
    private boolean manualLocationRunning;
    private Timer checkTimer;
    /**
     * True only between onStart and onStop; timerMethod posts UI work only while it is set.
     */
    private boolean activityVisible;
    /**
     * Arms the two-press close in onBackPressed. Any other key, pause, button click or long click
     * resets it, so the second back press must directly follow the first.
     */
    private boolean allowClose;
    private boolean wasPreferenceThemeDark;
    private boolean preferencesRunning;
    /**
     * True from the start of a send until a state change or a send result settles it; while set,
     * back is refused and a second assist send or cancel is ignored.
     */
    private boolean assistActionInProgress;

    /**
     * Set in onStart from whether a monitor-center phone number is configured; it drives both the
     * phone button and the phone menu item.
     */
    private boolean phoneContactAllowed = false;

    /**
     * Compared with Arrays.deepEquals in onPermissionsGranted, so the call starts only when
     * exactly this array is reported as granted.
     */
    private final String[] PHONE_CALL_PERMISSIONS = {
            Manifest.permission.CALL_PHONE
    };

    //---------------------------------------------------------------------------------------------------
    //------------------------------------- Screen Coding ---------------------------------------------

    @Override
    protected void attachBaseContext( Context newBase)
    {
        // Wraps the base context so Calligraphy can apply its fonts to the views inflated for this
        // screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The theme must be applied before setContentView so the layout and the theme attributes
        // resolved below pick it up.
        UtilitiesScreen.setTheme( AssistActivity.this );
        setContentView( R.layout.activity_assist );

        // Hide the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled( false );
        getActionBar().setLogo( UtilitiesScreen.getThemeLogo( AssistActivity.this ) );
        getActionBar().setTitle( UtilitiesScreen.getTextWithFont( R.string.title_activity_assist, R.attr.SL_RegularFont, this ) );


        // Background images of the four primary action buttons, passed to hideButtonOutline.
        int[] listBGViewIDs ={  R.id.imageViewBGEmergency,
                                R.id.imageViewBGCheckin,
                                R.id.imageViewBGAssistCancel,
                                R.id.imageViewBGAssistSend
                             };

        UtilitiesScreen.hideButtonOutline( listBGViewIDs, this );

        // A missing extra reads as -1, so only an explicit 200 sets the flag.
        int rr = getIntent().getIntExtra("requestreason", -1);
        startedExtraRequestReason = rr == 200;

        if ( startedExtraRequestReason )
        {
            assistStartTime = SystemClock.elapsedRealtime();
        }

        wants10Codes = are10CodesAllowed();

        // Each attribute resolves to a color resource id, which is then looked up; a fresh
        // TypedValue is used for each lookup.
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute( R.attr.SL_BodyFieldLabelTextColor, typedValue, true );
        SL_LabelTextColor = getResources().getColor( typedValue.resourceId );

        typedValue = new TypedValue();
        this.getTheme().resolveAttribute( R.attr.SL_BodyFieldTextColor, typedValue, true );
        SL_FieldTextColor = getResources().getColor( typedValue.resourceId );

        SL_red = getResources().getColor( R.color.SL_red );

        // Get all the indicator items
        //
        indicatorImageSLP = (ImageView)findViewById( R.id.imageSLC );
        indicatorManagerSLP = new IndicatorImageManager( AssistActivity.this, indicatorImageSLP );

        indicatorImageGPS = (ImageView)findViewById( R.id.imageGPS );
        indicatorManagerGPS = new IndicatorImageManager( AssistActivity.this, indicatorImageGPS );

        indicatorImageMON = (ImageView)findViewById( R.id.imageMON );
        indicatorManagerMON = new IndicatorImageManager( AssistActivity.this, indicatorImageMON );

        indicatorImageSVR = (ImageView)findViewById( R.id.imageSVR );
        indicatorManagerSVR = new IndicatorImageManager( AssistActivity.this, indicatorImageSVR );


        indicatorExpireManager = new IndicatorExpireManager( AssistActivity.this );

        textViewCallSign = (TextView)findViewById( R.id.textViewCallSign );
        textViewSafetyLinkState = (TextView)findViewById( R.id.textViewSafetyLinkState );
        textViewSignOffTime = (TextView)findViewById( R.id.textViewSignOffTime );
        textViewSignOffTimeMore = (TextView)findViewById( R.id.textViewSignOffTimeMore );
        textViewSignOffTimeLabel = (TextView)findViewById( R.id.textViewSignOffTimeLabel );
        textViewSafetyTime = (TextView)findViewById( R.id.textViewSafetyTime );
        textViewSafetyTimeMore = (TextView)findViewById( R.id.textViewSafetyTimeMore );
        textViewSafetyTimeLabel = (TextView)findViewById( R.id.textViewSafetyTimeLabel );
        textViewManualLocation = (TextView)findViewById( R.id.textViewManualLocation );
        // Long-pressing the location field clears it through onLongClick; onDestroy removes this
        // listener again.
        textViewManualLocation.setOnLongClickListener( this );

        textViewManualLocationMore = (TextView)findViewById( R.id.textViewManualLocationMore );

        editTextComments = (EditText) findViewById( R.id.watchedEditTextComments );
        // Emoji are filtered out of the comment text that is later sent as the monitor note.
        editTextComments.setFilters( new InputFilter[] { new EmojiInputFilter( ) }  );

        textViewNotice = (TextView)findViewById( R.id.textViewNotice );
        textViewControlAccepted = (TextView)findViewById( R.id.textViewControlAccepted );
        // Made visible only when the center reports that it accepted the state now shown.
        textViewControlAccepted.setVisibility( View.INVISIBLE );

        // This a button turned off
        //
        textViewCallSign.setOnClickListener( null );

        textViewSignOffTime.setText( getResources().getString( R.string.SignOffTextDefault ) );
        textViewSignOffTime.setOnClickListener(null);
        textViewSignOffTimeMore.setVisibility( View.INVISIBLE );

        textViewSafetyTime.setText( getResources().getString( R.string.SafetyTimerTextDefault ) );
        textViewSafetyTime.setOnClickListener(null);
        textViewSafetyTimeMore.setVisibility( View.INVISIBLE );

        // Stays hidden until ASSIST arrives with a valid safety time, or until a check-in or
        // cancel result restores it.
        findViewById( R.id.checkinButton ).setVisibility( View.INVISIBLE );

        textViewNotice.setText("" );

        // The volume keys control the notification volume on this screen
        //
        setVolumeControlStream( AudioManager.STREAM_NOTIFICATION );

        // Must run before any dialog is built, since every Dialog_YesNoOK here is given
        // dialogResultListener.
        setDialogResultListener();
    }

    /**
     * The plain-text display style always wins: if the stored style equals PlainTextValue, codes
     * are off whatever the RCC option says. Otherwise Allow10CodeOption decides and defaults to
     * false. Example: style not plain and option true gives true; the option unset gives false.
     */
    private boolean are10CodesAllowed()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String tmpTitle = preferences.getString(getResources().getString(R.string.preferences_display_text_style), "");

        boolean plainText = tmpTitle.equals(getResources().getString(R.string.PlainTextValue));
        RCCOptions optionsRCC = new RCCOptions(this);
        return plainText == false && optionsRCC.getBoolean( RCCOptions.Options.Allow10CodeOption, false );
    }

    //------------------------------------------------------------------------------------------------------
    // Menu methods
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.assist_activity, menu );
        // Runs again after each invalidateOptionsMenu, so the phone item's enabled state follows
        // phoneContactAllowed as onStart last set it.
        UtilitiesScreen.setMenuItemFont( this, R.attr.SL_RegularFont );
        MenuItem menuItem = menu.findItem( R.id.menu_phone_monitor );
        menuItem.setEnabled( phoneContactAllowed );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {

        // Each menu entry reuses the matching button handler and passes a null view, which those
        // handlers do not read.
        switch ( item.getItemId() )
        {
            case R.id.menu_phone_monitor:
                onClick_PhoneCallButton( null );
                return( true );

            case R.id.menu_messages:
                onClick_MessageTextButton( null );
                return( true );

            case R.id.menu_preferences:
                onClick_PreferencesButton( null );
                return( true );

            case android.R.id.home:
                setResult( RESULT_CANCELED );
                finish();
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }

    }

    /**
     * Back closes at once when the service is not bound. While bound, it is refused during ASSIST
     * and while an action is in progress; otherwise it needs two presses. Example: back shows the
     * toast, volume-up clears the flag, the next back shows the toast again, and only a third back
     * finishes with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed()
    {
        if ( safetylinkServiceIsBound == false )
            super.onBackPressed();

        else if ( monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.ASSIST )
            Utilities.ScreenCenteredToast( AssistActivity.this, "You must use " +
                    ScreenConstants.Codes.CANCEL_ASSIST.toString(wants10Codes) +   " first.", Toast.LENGTH_LONG ).show();

        else if ( assistActionInProgress == true )
            Utilities.ScreenCenteredToast( AssistActivity.this, "You must wait for action to complete.", Toast.LENGTH_LONG ).show();

        else
        {
            if ( allowClose == true )
            {
                setResult( RESULT_CANCELED );
                finish();
            }
            else
            {
                allowClose = true;
                Utilities.ScreenCenteredToast( getApplicationContext(), "Press again to close.", Toast.LENGTH_SHORT ).show( );
            }
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Any key other than back disarms the pending close.
        if ( keyCode != KeyEvent.KEYCODE_BACK )
            allowClose = false;

        return super.onKeyDown( keyCode, event );
    }

    //-----------------------------------------------------------------------------------------------------------
    //-------------------------------------- Start Stop methods  ------------------------------------------------
    //
    @Override
    protected void onStart( )
    {
        // Refreshes the call sign, stored manual location and phone availability each time the
        // screen becomes visible. The service is bound only when there is no service yet, and the
        // one-second timer is started here and stopped in onStop.
        super.onStart();

        activityVisible = true;

        // Show the Callsign
        //
        CredentialOptions options = new CredentialOptions( this );
        textViewCallSign.setText( options.getString( CredentialOptions.Options.Callsign, "" ) );

        UserDefaultOptions userDefaults = new UserDefaultOptions( AssistActivity.this );
        textViewManualLocation.setText( userDefaults.getString( UserDefaultOptions.Options.ManualLocation, "" ) );

        RCCOptions rccOptions = new RCCOptions( this );
        // An empty or missing number disables calling; the phone button and, through
        // onCreateOptionsMenu, the menu item both follow this flag.
        phoneContactAllowed = ( rccOptions.getString( RCCOptions.Options.MonitorCenterPhoneNumber, "" ).isEmpty() == false );

        ImageButton imageButton = findViewById( R.id.imageButtonPhone );
        imageButton.setEnabled( phoneContactAllowed );

        // safetylinkService survives stop and start, so the binding made here lasts until
        // onDestroy unbinds it; a new connection is built only when no service is held.
        if ( safetylinkService == null )
        {
            safetylinkConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected( ComponentName className, IBinder service )
                {
                    SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder)service;
                    safetylinkService = binder.getService();
                    safetylinkServiceIsBound = true;
                    safetylinkService.addSafetyLinkCommunicationsListener( AssistActivity.this );
                    safetylinkService.addSafetyLinkIndicatorStatusListener( AssistActivity.this );

                    // The service state is copied into the existing monitorState object rather
                    // than replacing it, because that object is also the lock for later copies.
                    // The old state is kept so updateScreenComponents can tell which transition
                    // happened.
                    MonitorCenterState tmpMonitorState = safetylinkService.GetCurrentMonitorState();
                    CalAMP_Constants.MONITOR_CENTER_STATE oldState;

                    synchronized ( monitorState )
                    {
                        oldState = monitorState.monitorState;
                        monitorState.CopyFrom( tmpMonitorState );
                    }

                    updateScreenComponents( oldState );

                    // Current indicators are pulled once here; later changes arrive through
                    // updateIndicatorStatus.
                    indicatorStatus.set( safetylinkService.GetCurrentIndicatorStatus() );
                    updateIndicatorStatus( indicatorStatus );
                }

                @Override
                public void onServiceDisconnected( ComponentName className )
                {
                    // Pending sends are cancelled so isMessageActive no longer holds the screen
                    // open and the timer stops checking their timeouts.
                    safetylinkServiceIsBound = false;
                    safetylinkService = null;
                    cancelPendingMessages();
                }
            };

            Intent safetylinkIntent = new Intent( this, SafetyLinkService.class );
            bindService( safetylinkIntent, safetylinkConnection, Context.BIND_AUTO_CREATE );
        }

        // Does nothing when the timer already exists.
        startCheckTimer();
    }

    @Override
    protected void onResume( )
    {
        super.onResume();

        // A state change requested through GlobalData opens the emergency screen once;
        // emergencyActivityActive prevents a second launch while that screen is up.
        if ( GlobalData.GetStateChangeRequested( ) != CalAMP_Constants.ALONE_ACTION_TYPE.NULL &&
                emergencyActivityActive == false )
        {
            onClick_EmergencyButton( null );
            // Cleared only after onClick_EmergencyButton has read it, because that method chooses
            // requestreason 203 and attaches the cause only while the request is still set.
            // Clearing it first would send 6.
            GlobalData.SetStateChangeRequested( CalAMP_Constants.ALONE_ACTION_TYPE.NULL, null );
        }

        // This is done here because it could have been changed.
        //
        wants10Codes = are10CodesAllowed();
        updateFor10Codes();

        indicatorExpireManager.setExpireDays( );

        // Registered here and unregistered in onPause, so broadcast alerts reach the receiver only
        // in the foreground; alerts already pending are handled just below from GlobalData.
        IntentFilter alertFilter = new IntentFilter( "com.cytetix.service.SafetyLinkService.escalation_alert" );
        alertFilter.addAction( "com.cytetix.service.SafetyLinkService.message_alert" );
        LocalBroadcastManager.getInstance( AssistActivity.this ).registerReceiver( localAlertBroadcastReceiver , alertFilter );

        NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // The boundary-warning notification is cancelled because the alert is now shown as a
        // dialog.
        if (GlobalData.GetEscalationAlertStatus() == true)
        {
            mNotificationManager.cancel( R.integer.notificationSafetyLinkScheduleBoundaryWarningID );
            Utilities.generateAlertDialog( AssistActivity.this, GlobalData.GetEscalationAlertMessage() );
        }

        // bindService completes asynchronously, so on the resume right after the first onStart
        // this check can still be false and unread messages wait for a later resume.
        if ( safetylinkServiceIsBound == true && GlobalData.GetMessageAlertStatus() == true )
        {
            mNotificationManager.cancel( R.integer.notificationSafetyLinkTextMessageID );

            // Each unread message is marked read before its dialog is shown, giving one dialog per
            // message and none again on the next resume.
            for (MessageRecord mr : safetylinkService.GetMessagesReceived( ))
            {
                if (mr.getUnread() == true)
                {
                    safetylinkService.MarkMessageRead( mr.getId( ) );
                    Utilities.generateMessageAlertDialog( AssistActivity.this, mr.getText( ) );
                }
            }
        }
    }

    /**
     * Rewrites the title, timer labels, button labels and status text in 10-code or plain wording
     * according to wants10Codes.
     */
    public void updateFor10Codes( )
    {
        getActionBar().setTitle( UtilitiesScreen.getTextWithFont(
                ScreenConstants.Codes.ASSIST.toString(wants10Codes),
                R.attr.SL_RegularFont, this ) );

        ((TextView)findViewById( R.id.textViewSignOffTimeLabel ) ).setText( ScreenConstants.Codes.SIGN_OFF_TIMER.toString(wants10Codes) );
        ((TextView)findViewById( R.id.textViewSafetyTimeLabel ) ).setText( ScreenConstants.Codes.SAFETY_TIMER.toString(wants10Codes) );

        ((TextView)findViewById( R.id.textButtonEmergency ) ).setText( ScreenConstants.Codes.EMERGENCY.toString(wants10Codes) );
        ((TextView)findViewById( R.id.textButtonCheckin ) ).setText( ScreenConstants.Codes.CHECK_IN.toString(wants10Codes) );
        ((TextView)findViewById( R.id.textButtonAssistCancel ) ).setText( ScreenConstants.Codes.CANCEL_ASSIST.toString(wants10Codes) );
        ((TextView)findViewById( R.id.textButtonAssistSend ) ).setText( ScreenConstants.Codes.SEND_ASSIST.toString(wants10Codes) );

        // The status text is rendered through the same flag.
        updateMonitorStatus( );
    }

    @Override
    protected void onPause( )
    {
        super.onPause();

        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(AssistActivity.this).unregisterReceiver( localAlertBroadcastReceiver );
        Utilities.hideKeyboard( this );

        allowClose = false;
    }

    @Override
    protected void onStop( )
    {
        super.onStop();

        // Clearing this stops the timer's UI posts; the indicator managers and the timer are then
        // stopped, and onStart starts the timer again.
        activityVisible = false;

        indicatorManagerSLP.cancel( );
        indicatorManagerGPS.cancel( );
        indicatorManagerMON.cancel( );
        indicatorManagerSVR.cancel( );

        stopCheckTimer();
    }

    @Override
    protected void onDestroy( )
    {
        super.onDestroy();

        textViewManualLocation.setOnLongClickListener( null );
        stopCheckTimer();

        // Pending sends are cancelled first, then both listeners are removed before the service is
        // unbound.
        cancelPendingMessages();

        safetylinkServiceIsBound = false;

        if ( safetylinkService != null )
        {
            safetylinkService.removeSafetyLinkCommunicationsListener( this );
            safetylinkService.removeSafetyLinkIndicatorStatusListener( this );

        }

        if ( safetylinkConnection != null )
        {
            unbindService( safetylinkConnection );
            safetylinkConnection = null;
            safetylinkService = null;
        }
    }

    /**
     * Cancels and clears every in-flight send under messageLock; used on service disconnect and in
     * onDestroy.
     */
    private void cancelPendingMessages( )
    {
        synchronized ( messageLock )
        {
            if ( sendCheckinMessage != null )
            {
                sendCheckinMessage.Cancel( );
                sendCheckinMessage = null;
            }

            if ( sendAssistMessage != null )
            {
                sendAssistMessage.Cancel( );
                sendAssistMessage = null;

            }

            if ( sendAssistCancelMessage != null )
            {
                sendAssistCancelMessage.Cancel( );
                sendAssistCancelMessage = null;

            }
        }
    }

    /**
     * True while any send still waits for its outcome; updateScreenComponents uses it to keep the
     * screen open instead of finishing.
     */
    private boolean isMessageActive( )
    {
        boolean status = false;

        synchronized ( messageLock )
        {
            if ( sendCheckinMessage != null )
                status = true;

            if ( sendAssistMessage != null )
                status = true;

            if ( sendAssistCancelMessage != null )
                status = true;
        }

        return( status );
    }

    //------------------------------------------------------------------------------------------------------
    //------------------------- Screen Update methods --------------------------------------------------

    /**
     * This turns the following image items on and off including clickable effects
     *
     * @param turnOn - true to turn on, false to turn off
     * @param resIDImageButton - a valid res id of the imageButton you want to change
     * @param resIDTextView - a valid res id of the TextView or -1 if not applicable
     * @param resIDImageview - a res valid id of the ImageView or -1 if not applicable
     */
    private void setImageButtonState( boolean turnOn, int resIDImageButton, int resIDTextView, int resIDImageview )
    {
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById( resIDImageButton );
        imageButton.setEnabled( turnOn );

        if ( resIDTextView >= 0 )
        {
            ((TextView) findViewById(resIDTextView)).setEnabled( turnOn );
            ((TextView) findViewById(resIDTextView)).setClickable( turnOn);
        }

        if ( resIDImageview >= 0 )
            ((ImageView) findViewById(resIDImageview)).setClickable( turnOn);
    }

    /**
     * Called at the start of every send, so no other primary action can be pressed until a send
     * result or a state change enables the buttons again.
     */
    private void disablePrimaryActionButtons()
    {
        setImageButtonState( false, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
        setImageButtonState( false, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );
        setImageButtonState( false, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin );
        setImageButtonState( false, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency );
    }

    private void updateMonitorStatus( )
    {
       textViewSafetyLinkState.setText( monitorState.getMonitorStatus(wants10Codes) );
    }

    private void updateSafetyTime( )
    {
        // An overdue or a disabled safety time both show the safety timer in red.
        if ( monitorState.isSafetyTimeOverdue( ) || monitorState.isSafetyTimeDisabled( ) )
        {
            textViewSafetyTimeLabel.setTextColor( SL_red );
            textViewSafetyTime.setTextColor( SL_red );
        }
        else
        {
            textViewSafetyTimeLabel.setTextColor( SL_LabelTextColor );
            textViewSafetyTime.setTextColor( SL_FieldTextColor );
        }

        textViewSafetyTime.setText( monitorState.getRemainingSafetyTime( AssistActivity.this ) );
    }

    private void updateSignOffTime( )
    {
        // Only an overdue sign-off turns red; otherwise the theme colors are restored, so a field
        // that was red goes back to normal.
        if ( monitorState.isOffTimeOverdue() )
        {
            textViewSignOffTimeLabel.setTextColor( SL_red );
            textViewSignOffTime.setTextColor( SL_red );
        }

        else
        {
            textViewSignOffTimeLabel.setTextColor( SL_LabelTextColor );
            textViewSignOffTime.setTextColor( SL_FieldTextColor );
        }

        textViewSignOffTime.setText( monitorState.getMonitorOffTime( AssistActivity.this, false ) );
    }

    /**
     * Rebuilds the screen from monitorState, given the state it held before the latest copy, and
     * decides whether the activity closes. Timers are shown only while monitoring is on; buttons
     * and the close decision depend on isUseAllowed and the current state. Several paths call
     * finish, so a caller cannot assume the activity stays open after this call.
     */
    private void updateScreenComponents( CalAMP_Constants.MONITOR_CENTER_STATE oldState )
    {
        updateMonitorStatus( );

        // Set the Sign Off time
        //
        if ( monitorState.isOn() == true )
        {
            updateSignOffTime();
            updateSafetyTime();
        }
        else
        {

            // Moving from ASSIST or EMERGENCY to an off state closes the screen with
            // RESULT_CANCELED unless a send is still waiting. Example: old state ASSIST,
            // monitoring off, nothing pending gives finish and the rest of the method is skipped.
            if ( ( oldState == CalAMP_Constants.MONITOR_CENTER_STATE.ASSIST ||
                   oldState == CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY ) &&
                   isMessageActive() == false )
            {
                setResult( RESULT_CANCELED );
                finish();
                return;
            }

            textViewSignOffTime.setText( getResources().getString( R.string.SignOffTextDefault ) );
            textViewSignOffTime.setTextColor( SL_FieldTextColor );
            textViewSignOffTimeLabel.setTextColor( SL_LabelTextColor );

            textViewSafetyTime.setText( getResources().getString( R.string.SafetyTimerTextDefault ) );
            textViewSafetyTime.setTextColor( SL_FieldTextColor );
            textViewSafetyTimeLabel.setTextColor( SL_LabelTextColor );
        }

        // States that allow use set the buttons; any other state closes the screen as soon as no
        // send is pending.
        if ( monitorState.isUseAllowed( ) == true )
        {
            switch ( monitorState.monitorState )
            {
                case ASSIST:
                    // A pending assist send that meets ASSIST here counts as done: the send is
                    // cancelled and the elapsed-time display restarts from now.
                    synchronized ( messageLock )
                    {
                        if ( sendAssistMessage != null )
                        {
                            sendAssistMessage.Cancel();
                            sendAssistMessage = null;
                            assistStartTime = SystemClock.elapsedRealtime();
                        }
                    }

                    setImageButtonState( true, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
                    setImageButtonState( false, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );

                    setImageButtonState( true, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency );
                    setImageButtonState( true, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin );

                    // The check-in row appears only when there is a safety time to check in
                    // against.
                    if ( monitorState.isSafetyTimeValid() )
                        findViewById( R.id.checkinButton ).setVisibility( View.VISIBLE );

                    assistActionInProgress = false;
                    invalidateOptionsMenu();
                    break;

                // HAZARD always closes the screen.
                case HAZARD:
                    setResult( RESULT_CANCELED );
                    finish();
                    return;

                // EMERGENCY closes the screen unless the emergency screen opened from here is
                // still up; that screen's result is handled in onActivityResult.
                case EMERGENCY:
                    if ( emergencyActivityActive == true )
                        break;

                    setResult( RESULT_CANCELED );
                    finish();
                    break;

                // OVER_DUE with an overdue safety time leaves the buttons as they are; any other
                // OVER_DUE falls through to the default handling.
                case OVER_DUE:
                    if ( monitorState.isSafetyTimeOverdue( ) )
                        break;

                default:
                    setImageButtonState( true, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
                    setImageButtonState( true, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );

                    assistActionInProgress = false;
                    invalidateOptionsMenu();

                    // Coming from ASSIST or EMERGENCY, or having been started with requestreason
                    // 200, closes the screen with RESULT_OK once a usable non-assist state
                    // arrives. Example: a confirmed cancel moves the old state ASSIST to a usable
                    // state, and the screen finishes with RESULT_OK.
                    if ( oldState == CalAMP_Constants.MONITOR_CENTER_STATE.ASSIST ||
                         oldState == CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY ||
                         startedExtraRequestReason )
                    {
                        setResult( RESULT_OK );
                        finish();
                    }

                    break;
            }
        }
        else
        {
            if ( isMessageActive() == false )
            {
                setResult( RESULT_CANCELED );
                finish();
            }
        }
    }

    //---------------------------------- onClick methods ---------------------------------------------------
    //

    public void onClick_ManualLocation( View v )
    {
        // The flag prevents a second ManualLocationActivity; onActivityResult clears it for
        // request code 11.
        allowClose = false;

        if ( manualLocationRunning == false )
        {
            // Hides the 'more' marker while the location screen is open; the unblock call restores
            // it.
            onClick_ManualLocation_Block( );

            Intent manualLocationIntent = new Intent( AssistActivity.this, ManualLocationActivity.class );
            manualLocationIntent.putExtra( "requestcode", 11 );
            startActivityForResult( manualLocationIntent, 11 );
        }
    }

    private void onClick_ManualLocation_Block( )
    {
        manualLocationRunning = true;

        textViewManualLocationMore.setVisibility( View.INVISIBLE );
    }

    private void onClick_ManualLocation_UnBlock( )
    {
        textViewManualLocationMore.setVisibility( View.VISIBLE );

        manualLocationRunning = false;
    }

    @Override
    public void onClick_CallSign(View view)
    {
    }

    /**
     * Outside ASSIST there is nothing to cancel, so the screen closes with RESULT_CANCELED. In
     * ASSIST the user must confirm first, and the dialog answer sends the cancel.
     */
    public void onClick_AssistCancelButton(View v)
    {
        if ( assistActionInProgress == true )
            return;

        if ( monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.ASSIST )
        {
            allowClose = false;

            Dialog_YesNoOK dialogYesNoOK = new Dialog_YesNoOK(dialogResultListener, AssistActivity.this);
            dialogYesNoOK.adviseUser("Cancel " + ScreenConstants.Codes.ASSIST.toString(wants10Codes),
                    "Are you sure you want to cancel your " + ScreenConstants.Codes.ASSIST.toString(wants10Codes) + "?",
                    Dialog_YesNoOK.DialogType.YES_NO, PROMPT_CANCEL_ASSIST_WARNING);
        }
        else
        {
            setResult( RESULT_CANCELED );
            finish();
        }
    }

    /**
     * checkManualLocation is true when called from the confirmation dialog and false on a retry,
     * so a retry skips the GPS and location check. Buttons are disabled before the send and
     * enabled again by OnSendResult or updateScreenComponents. Unlike the assist send, this path
     * does not store the manual location.
     */
    public void onClick_AssistCancelButton_Send( boolean checkManualLocation )
    {
        if ( safetylinkServiceIsBound == true )
        {
            String manualLocation = textViewManualLocation.getText().toString().trim();

            // A typed location is required only when GPS is not GOOD; with GOOD GPS an empty field
            // is accepted.
            if ( checkManualLocation &&
                    indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD &&
                    ( manualLocation == null || manualLocation.isEmpty() ))
            {
                Utilities.ScreenCenteredToast( AssistActivity.this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT ).show( );
                return;
            }

            assistActionInProgress = true;
            invalidateOptionsMenu();
            disablePrimaryActionButtons( );

            // Cancel the assist
            //
            String monitorComment = editTextComments.getText().toString().trim();

            List<ParameterPair> parameters = new ArrayList<>();

            // Empty fields are left out, so the parameter list may be empty.
            if ( manualLocation.isEmpty() == false )
                parameters.add( new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manualLocation ) );

            if ( monitorComment.isEmpty() == false )
                parameters.add( new ParameterPair( CalAMP_Constants.DATA_TYPES.MONITOR_NOTE, monitorComment ) );

            // The field is set before Send under the same lock the callbacks take, so a result
            // that arrives during Send finds it.
            synchronized ( messageLock )
            {
                sendAssistCancelMessage = new ActivitySendMessage( AssistActivity.this, safetylinkService );
                sendAssistCancelMessage.Send( CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST_CANCEL, parameters );
            }
        }
    }

    /**
     * Sends an assist request. A null view marks a retry from OnSendResult and skips the GPS
     * check; the manual location is stored before sending, so onStart and onActivityResult read it
     * back into the field.
     */
    public void onClick_AssistSendButton( View v )
    {
        if ( assistActionInProgress == true )
            return;

        allowClose = false;

        if ( safetylinkServiceIsBound == true )
        {
            String manualLocation = textViewManualLocation.getText().toString().trim();

            if ( v != null &&
                 indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD &&
                 ( manualLocation == null || manualLocation.isEmpty() ))
            {
                Utilities.ScreenCenteredToast( AssistActivity.this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT ).show( );
                return;
            }

            assistActionInProgress = true;
            invalidateOptionsMenu();

            disablePrimaryActionButtons( );

            String monitorComment = editTextComments.getText().toString().trim();

            // Stored even when empty, replacing any earlier value.
            UserDefaultOptions options = new UserDefaultOptions(AssistActivity.this, false);
            options.putString( UserDefaultOptions.Options.ManualLocation, manualLocation );
            options.commit( );


            List<ParameterPair> parameters = new ArrayList<>();

            if ( manualLocation.isEmpty() == false )
                parameters.add( new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manualLocation ) );

            if ( monitorComment.isEmpty() == false )
                parameters.add( new ParameterPair( CalAMP_Constants.DATA_TYPES.MONITOR_NOTE, monitorComment ) );

            synchronized ( messageLock )
            {
                sendAssistMessage = new ActivitySendMessage(AssistActivity.this, safetylinkService);
                sendAssistMessage.Send( CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST, parameters );
            }
        }
    }

    /**
     * Sends a check-in as a MONITORING_ON action with the same optional location and note as the
     * assist send. Safety notifications are cleared first, even when the service is not bound and
     * nothing is sent.
     */
    public void onClick_CheckinButton( View v )
    {
        allowClose = false;

        monitorState.clearSafetyNotifications(AssistActivity.this);

        if ( safetylinkServiceIsBound == true )
        {
            String manualLocation = textViewManualLocation.getText().toString().trim();

            if ( v != null &&
                    indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD &&
                    ( manualLocation == null || manualLocation.isEmpty() ))
            {
                Utilities.ScreenCenteredToast( AssistActivity.this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT ).show( );
                return;
            }

            assistActionInProgress = true;
            invalidateOptionsMenu();

            disablePrimaryActionButtons( );

            String monitorComment = editTextComments.getText().toString().trim();

            List<ParameterPair> parameters = new ArrayList<>();

            if ( manualLocation.isEmpty() == false )
                parameters.add( new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manualLocation ) );

            if ( monitorComment.isEmpty() == false )
                parameters.add( new ParameterPair( CalAMP_Constants.DATA_TYPES.MONITOR_NOTE, monitorComment ) );

            synchronized ( messageLock )
            {
                sendCheckinMessage = new ActivitySendMessage( AssistActivity.this, safetylinkService );
                sendCheckinMessage.Send( CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON, parameters );
            }
        }
    }

    /**
     * Opens the emergency screen with request code 6. requestreason is 6 for a plain tap and 203
     * while GlobalData holds a pending state change; only in the 203 case is a non-null cause
     * attached as RequestCause.
     */
    public void onClick_EmergencyButton( View v )
    {
        emergencyActivityActive = true;
        allowClose = false;

        Intent emergencyScreen = new Intent( AssistActivity.this, EmergencyActivity.class );

        int rr;
        if ( GlobalData.GetStateChangeRequested () == CalAMP_Constants.ALONE_ACTION_TYPE.NULL)
            rr = 6;
        else
            rr = 203;

        emergencyScreen.putExtra( "requestreason", rr );

        if(GlobalData.GetStateChangedRequestedCause() != null)
            if (rr == 203)
                emergencyScreen.putExtra( "RequestCause", GlobalData.GetStateChangedRequestedCause() );

        startActivityForResult( emergencyScreen, 6 );
    }

    /**
     * Asks before calling when phone service is available, and otherwise shows an OK-only notice;
     * with no configured number the button does nothing.
     */
    public void onClick_PhoneCallButton(View v)
    {
        allowClose = false;

        RCCOptions options = new RCCOptions(this);
        String phoneNumber = options.getString( RCCOptions.Options.MonitorCenterPhoneNumber, "" );

        if (phoneNumber.isEmpty())
            return;

        if ( Utilities.isPhoneAvailable( this ) )
        {
            Dialog_YesNoOK dialogYesNoOK = new Dialog_YesNoOK( dialogResultListener, AssistActivity.this );
            dialogYesNoOK.adviseUser("Contact Monitor Center", "Are you sure you want to call the Monitor Center?",
                    Dialog_YesNoOK.DialogType.YES_NO, PROMPT_AREYOUSURE_PHONE_MONITOR);
        }
        else
        {
            Dialog_YesNoOK dialogYesNoOK = new Dialog_YesNoOK( dialogResultListener, AssistActivity.this );
            dialogYesNoOK.adviseUser("No Phone Service",
                    "Unable to complete the call as there is currently NO phone service available.",
                    Dialog_YesNoOK.DialogType.OK, PROMPT_NO_CALL_SERVICE);
        }
    }

    /**
     * Guarded launch of the messages screen with request code 9.
     */
    public void onClick_MessageTextButton( View v )
    {
        if ( messagesRunning == true )
            return;

        messagesRunning = true;
        allowClose = false;

        Intent messagesScreen = new Intent(AssistActivity.this, MessagesActivity.class);
        messagesScreen.putExtra("requestcode", 9);
        startActivityForResult(messagesScreen, 9);
    }


    /**
     * Records whether the theme was dark, so onActivityResult reapplies the theme only if the
     * preferences changed it.
     */
    public void onClick_PreferencesButton( View v )
    {
        if ( preferencesRunning == true )
            return;

        preferencesRunning = true;
        wasPreferenceThemeDark = UtilitiesScreen.isThemeDark( AssistActivity.this );
        allowClose = false;
        startActivityForResult( new Intent( AssistActivity.this, PreferencesActivity.class ), 14 );
    }
    //--------------------------------------------------------------------------------------------------------
    //---------------------------------  onActivityResult ---------------------------------------------------

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Each request code clears the guard set when its screen was launched. Code 6 always
        // reapplies the theme, and code 14 only when its darkness changed.
        switch ( requestCode )
        {
            case 14:
                preferencesRunning = false;
                if ( wasPreferenceThemeDark != UtilitiesScreen.isThemeDark( AssistActivity.this ) )
                    UtilitiesScreen.setTheme( AssistActivity.this );

                invalidateOptionsMenu();
                break;


            case 11:
                onClick_ManualLocation_UnBlock( );
                break;

            case 9:
                messagesRunning = false;
                break;

            case 6:
                emergencyActivityActive = false;
                UtilitiesScreen.setTheme( AssistActivity.this );
                invalidateOptionsMenu();
                break;
        }

        // Runs for every request code, so after any child screen returns the location field shows
        // the stored value.
        UserDefaultOptions userDefaults = new UserDefaultOptions( AssistActivity.this );
        textViewManualLocation.setText( userDefaults.getString( UserDefaultOptions.Options.ManualLocation, "" ) );

        // An emergency screen that ended with RESULT_OK closes this one as well, unless the
        // service still reports ASSIST, in which case the assist goes on here.
        if ( requestCode == 6 &&
             safetylinkServiceIsBound == true &&
             safetylinkService != null )
        {
            MonitorCenterState state = safetylinkService.GetCurrentMonitorState( );
            if ( state.monitorState != CalAMP_Constants.MONITOR_CENTER_STATE.ASSIST && resultCode == RESULT_OK )
            {
                setResult( RESULT_CANCELED );
                finish();
            }
        }
    }

    /**
     * dialogResultListener is inherited; pointing it at this activity routes every dialog answer
     * to OnDialogResult.
     */
    private void setDialogResultListener( )
    {
        dialogResultListener = this;
    }

    //---------------------------------------------------------------------------------------
    // Dialog Results Callback methods
    //
    @Override
    public void OnDialogResult(int requestId, int result, Context context)
    {

        // Acts only when requestId is 0. Then result 1 asks for the call permission and result 2
        // sends the assist cancel with the location check. Both run on the UI thread of the given
        // context, which must be an Activity for the cast to hold.
        if (requestId == 0)
        {
            switch ( result )
            {
                case 1:
                    ((Activity) context).runOnUiThread( new Runnable()
                    {
                        public void run()
                        {
                            requestPermissions( PHONE_CALL_PERMISSIONS );
                        }

                    } );
                    break;

                case 2:
                    ((Activity) context).runOnUiThread( new Runnable()
                    {
                        public void run()
                        {
                            onClick_AssistCancelButton_Send( true );
                        }

                    } );
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------
    //---------------------------------- Permission methods ------------------------------------------------
    //

    @Override
    protected void onPermissionsGranted(String... permissions)
    {
        super.onPermissionsGranted( permissions );

        // A grant of exactly CALL_PHONE starts the call; the number is read again here rather than
        // carried over from the button press.
        if ( Arrays.deepEquals(PHONE_CALL_PERMISSIONS, permissions) )
        {
            RCCOptions options = new RCCOptions(AssistActivity.this);
            Utilities.startCall(AssistActivity.this, options.getString(RCCOptions.Options.MonitorCenterPhoneNumber, ""));
        }
    }

    //------------------------------------------------------------------------------------------------------
    //---------------------------------- LongClick methods  --------------------------------------------------

    @Override
    public boolean onLongClick(View v)
    {
        // Clears the location field and the stored value, writing the store only when it held
        // something. Returning true consumes the long press, so no click follows it.
        allowClose = false;

        textViewManualLocation.setText( "" );

        UserDefaultOptions options = new UserDefaultOptions(AssistActivity.this, false);
        String currentString = options.getString( UserDefaultOptions.Options.ManualLocation, "" );

        if ( currentString.isEmpty() == false )
        {
            options.putString( UserDefaultOptions.Options.ManualLocation, "" );
            options.commit();
        }

        return( true );
    }

    //-----------------------------------------------------------------------------------------------------
    //-------------------------------------  SafetylinkCommunicationListener methods -----------------------
    //

    @Override
    public void onCommunicationsTransmitResult( boolean success, int retryAttempts, String errorMessage )
    {
        // Transmit outcomes go to the first non-null send in the order check-in, assist, cancel.
        // This runs on the caller's thread, unlike the signal handler below, which posts to the UI
        // thread.
        synchronized ( messageLock )
        {
            if ( sendCheckinMessage != null )
                sendCheckinMessage.TransmitResult(success, retryAttempts, errorMessage);
            else if ( sendAssistMessage != null )
                sendAssistMessage.TransmitResult(success, retryAttempts, errorMessage);
            else if ( sendAssistCancelMessage != null )
                sendAssistCancelMessage.TransmitResult(success, retryAttempts, errorMessage);
        }
    }

    @Override
    public void onCommunicationsSignalService( final CalAMP_Constants.ALONE_MESSAGE_TYPE serviceType, final Object object )
    {
        // Only MONITOR_STATE and CONFIGURATION_INFO are handled; an object of the wrong class is
        // logged or ignored.
        switch ( serviceType )
        {
            case MONITOR_STATE:
                try
                {
                    final MonitorCenterState monitorCenterState = (MonitorCenterState)object;

                    runOnUiThread( new Runnable()
                    {
                        public void run()
                        {
                            // An acceptance only shows the accepted label and a toast, and only
                            // when it matches the state now shown; it neither confirms a send nor
                            // refreshes monitorState.
                            if ( monitorCenterState.monitorAccepts == true )
                            {
                                if ( monitorCenterState.monitorState == monitorState.monitorState )
                                {
                                    textViewControlAccepted.setVisibility( View.VISIBLE );
                                    Utilities.ScreenCenteredToast( AssistActivity.this, "Center Accepted: " + monitorCenterState.monitorState.name(), Toast.LENGTH_SHORT ).show( );
                                }
                                return;
                            }

                            // Monitor changes and state requests are not confirmations of a sent message
                            //
                            if ( monitorCenterState.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE &&
                                 monitorCenterState.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.REQUEST_STATE )
                            {
                                synchronized ( messageLock )
                                {
                                    if ( sendCheckinMessage != null )
                                        sendCheckinMessage.ReceiveConfirm(monitorCenterState);
                                    else if ( sendAssistMessage != null )
                                        sendAssistMessage.ReceiveConfirm(monitorCenterState);
                                    else if ( sendAssistCancelMessage != null )
                                        sendAssistCancelMessage.ReceiveConfirm(monitorCenterState);
                                }
                            }

                            // The state is always reread from the service rather than taken from
                            // the signal, and the screen is rebuilt only when it differs from the
                            // local copy.
                            if ( safetylinkServiceIsBound == true )
                            {
                                MonitorCenterState tmpMonitorState = safetylinkService.GetCurrentMonitorState();

                                // Do we need to write ? Has anything changed
                                if ( tmpMonitorState.equals( monitorState ) == false )
                                {
                                    CalAMP_Constants.MONITOR_CENTER_STATE oldState;

                                    // Copied under the monitorState lock, keeping the old state
                                    // for updateScreenComponents.
                                    synchronized ( monitorState )
                                    {
                                        oldState = monitorState.monitorState;
                                        monitorState.CopyFrom( tmpMonitorState );
                                    }

                                    updateScreenComponents( oldState );
                                }
                            }
                        }
                    } );
                }
                catch ( ClassCastException cce )
                {
                    Log.d(TAG, "BAD MonitorCenterState object");
                }
                break;

            case CONFIGURATION_INFO:
                try
                {
                    final MonitorCenterConfigurationInformation info = (MonitorCenterConfigurationInformation)object;
                    // An expire date of 0 is ignored; any other value is applied on the UI thread.
                    if ( info.getExpireDate() != 0 )
                    {
                        runOnUiThread( new Runnable()
                        {
                            public void run()
                            {
                                indicatorExpireManager.setExpireDays(info.getExpireDate());
                            }
                        });
                    }
                }
                catch( ClassCastException ex )
                {
                }
         }
    }

    @Override
    public void onCommunicationsStateChange( CommunicationsState state )
    {

    }

    @Override
    public void onCommunicationsStatusChange( CommunicationsState.Status status, String errorText )
    {

    }

    @Override
    public void onCommunicationsConnectionStatusChange( ConnectionStatus status )
    {

    }
    //-----------------------------------------------------------------------------------------------------
    //--------------------------------------- IndicatorListener methods  ----------------------------------
    //

    @Override
    public void updateIndicatorStatus(  final IndicatorStatus newStatus)
    {
        // The copy and the view updates are posted to the UI thread, so this callback may be
        // called from any thread, and onServiceConnected also calls it directly.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                indicatorStatus.set(newStatus);

                // The companion indicator is shown only when the status asks for it, but its
                // manager is updated either way.
                if ( newStatus.ShowCompanion() )
                    ((RelativeLayout)findViewById( R.id.slcStatusIndicator ) ).setVisibility( View.VISIBLE );
                else
                    ((RelativeLayout)findViewById( R.id.slcStatusIndicator ) ).setVisibility( View.INVISIBLE );

                indicatorManagerSLP.update( newStatus.statusOfCompanion() );
                indicatorManagerGPS.update( newStatus.statusOfGPS() );
                indicatorManagerMON.update( newStatus.statusOfMON() );
                indicatorManagerSVR.update( newStatus.statusOfSVR() );
            }
        } );
    }

    //-----------------------------------------------------------------------------------------------------
    //--------------------------------------- SendMessageListener methods  --------------------------------
    //
    @Override
    public void OnSendResult( final int answer, Object objectType, final int buttonSet)
    {
        // Handles the outcome ActivitySendMessage reports for a send. objectType should be the
        // action that was sent; anything else becomes NULL, which matches none of the per-action
        // branches. buttonSet 4 means processing was cancelled, answer 0 resends, answer 2
        // abandons and closes, answers 1 and 5 abandon and restore buttons, and buttonSet 3 with
        // any other answer reports success.
        CalAMP_Constants.ALONE_ACTION_TYPE type;

        try
        {
            type = ( CalAMP_Constants.ALONE_ACTION_TYPE ) objectType;
        }
        catch( ClassCastException cc )
        {
            type = CalAMP_Constants.ALONE_ACTION_TYPE.NULL;
        }

        final CalAMP_Constants.ALONE_ACTION_TYPE typeAction = type;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Processing canceled.
                //
                if ( buttonSet == 4 )
                {

                    // Only the three actions this screen sends are cleaned up; for any other type
                    // the callback returns with nothing changed.
                    if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON ||
                            typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST ||
                            typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST_CANCEL )
                    {
                        // Only the first non-null send in check-in, assist, cancel order is
                        // cancelled, matching how results were routed. Example: with both check-in
                        // and assist set, only check-in is cleared.
                        synchronized ( messageLock )
                        {
                            if ( sendCheckinMessage != null )
                            {
                                sendCheckinMessage.Cancel( );
                                sendCheckinMessage = null;
                            }
                            else if ( sendAssistMessage != null )
                            {
                                sendAssistMessage.Cancel( );
                                sendAssistMessage = null;
                            }
                            else if ( sendAssistCancelMessage != null )
                            {
                                sendAssistCancelMessage.Cancel( );
                                sendAssistCancelMessage = null;
                            }
                        }

                        if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON )
                        {
                            setImageButtonState( true, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin );

                            if ( monitorState.isSafetyTimeValid() )
                                findViewById( R.id.checkinButton ).setVisibility( View.VISIBLE );

                        }
                        else if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST )
                        {
                            setImageButtonState( true, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
                            setImageButtonState( false, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );

                            // After a cancelled assist send the assist layout stays, and the
                            // elapsed-time display restarts from now.
                            assistStartTime = SystemClock.elapsedRealtime( );
                        }
                        else if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST_CANCEL )
                        {
                            setImageButtonState( true, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
                            setImageButtonState( true, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );
                        }

                        assistActionInProgress = false;
                    }
                    return;
                }

                // Send the message again
                //
                if ( answer == 0 )
                {
                    // The old send is cleared before the retry, so the handler builds a fresh one;
                    // the null view and the false flag skip the location check on the retry.
                    synchronized ( messageLock )
                    {
                        if (sendCheckinMessage != null)
                        {
                            sendCheckinMessage.Cancel();
                            sendCheckinMessage = null;
                        }
                        else if (sendAssistMessage != null)
                        {
                            sendAssistMessage.Cancel();
                            sendAssistMessage = null;
                        }
                        else if (sendAssistCancelMessage != null)
                        {
                            sendAssistCancelMessage.Cancel();
                            sendAssistCancelMessage = null;
                        }
                    }

                    if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST )
                    {
                        assistActionInProgress = false;
                        onClick_AssistSendButton( null );
                    }
                    else if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST_CANCEL )
                        onClick_AssistCancelButton_Send( false );
                    else if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON )
                        onClick_CheckinButton( null );
                }

                else if ( answer == 2 )
                {
                    synchronized ( messageLock )
                    {
                        if (sendCheckinMessage != null)
                        {
                            sendCheckinMessage.Cancel();
                            sendCheckinMessage = null;
                        }
                        else if (sendAssistMessage != null)
                        {
                            sendAssistMessage.Cancel();
                            sendAssistMessage = null;
                        }
                        else if (sendAssistCancelMessage != null)
                        {
                            sendAssistCancelMessage.Cancel();
                            sendAssistCancelMessage = null;
                        }
                    }

                    // The messsage did not get out, and the user canceled. So now get out
                    //
                    setResult( RESULT_CANCELED );
                    AssistActivity.this.finish();
                }

                else if ( answer == 1 || answer == 5 )
                {
                    synchronized ( messageLock )
                    {

                        if ( sendCheckinMessage != null )
                        {
                            sendCheckinMessage.Cancel( );
                            sendCheckinMessage = null;
                        }
                        else if ( sendAssistMessage != null )
                        {
                            sendAssistMessage.Cancel( );
                            sendAssistMessage = null;
                        }
                        else if ( sendAssistCancelMessage != null )
                        {
                            sendAssistCancelMessage.Cancel( );
                            sendAssistCancelMessage = null;
                        }
                    }

                    // When a check-in ends, the check-in button returns. Cancel is enabled; send is
                    // disabled in ASSIST and enabled otherwise, as updateScreenComponents sets them.
                    if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON )
                    {
                        setImageButtonState( true, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin );

                        if ( monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.ASSIST )
                        {
                            setImageButtonState( true, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
                            setImageButtonState( false, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );
                        }
                        else
                        {
                            setImageButtonState( true, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
                            setImageButtonState( true, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );
                        }
                    }
                    else if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST )
                    {
                        setImageButtonState( true, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
                        setImageButtonState( true, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );

                        // Zero stops the elapsed-time display in the timer.
                        assistStartTime = 0L;
                    }
                    else if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST_CANCEL )
                    {
                        setImageButtonState( true, R.id.imageButtonCheckin, R.id.textButtonCheckin, R.id.imageViewBGCheckin );

                        if ( monitorState.isSafetyTimeValid() )
                            findViewById( R.id.checkinButton ).setVisibility( View.VISIBLE );

                        setImageButtonState( true, R.id.imageButtonAssistCancel, R.id.textButtonAssistCancel, R.id.imageViewBGAssistCancel );
                        setImageButtonState( false, R.id.imageButtonAssistSend, R.id.textButtonAssistSend, R.id.imageViewBGAssistSend );
                    }

                    assistActionInProgress = false;
                    invalidateOptionsMenu();

                    // If the state no longer allows use, the screen is rebuilt with INVALID as the
                    // old state. With the send now cleared, that path finishes with
                    // RESULT_CANCELED.
                    if ( monitorState.isUseAllowed( ) == false )
                        updateScreenComponents( CalAMP_Constants.MONITOR_CENTER_STATE.INVALID );
                }

                else if ( buttonSet == 3 )
                {
                    // Titles are fixed English words, not rendered through wants10Codes; an
                    // unmatched type gives an empty title.
                    String title = "";

                    if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST )
                        title = "Assist";
                    else if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST_CANCEL )
                        title = "Cancel";
                    else if ( typeAction == CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON )
                        title = "Check-in";

                    Utilities.ScreenCenteredToast( getApplicationContext(),  title  + " Sent Successfully.", Toast.LENGTH_SHORT ).show();
                }
            }
        } );
    }


    //------------------------------------------------------------------------------------------------------
    // Timer Calls to check status to send message timeout
    //
    private void startCheckTimer()
    {
        if ( checkTimer == null )
        {
            // Runs on a daemon thread named after the class; the first run comes one second after
            // scheduling, then one every second.
            checkTimer = new Timer( AssistActivity.this.getClass().getSimpleName() + " Timer", true );
            checkTimer.schedule( new TimerTask()
            {
                @Override
                public void run()
                {
                    timerMethod( );
                }

            }, 1 * 1000, 1 * 1000 );
        }
    }

    /**
     * A cancelled Timer cannot take new tasks, so the field is cleared and startCheckTimer builds
     * a new one on the next onStart.
     */
    private void stopCheckTimer()
    {
        if ( checkTimer != null )
        {
            checkTimer.cancel( );
            checkTimer.purge( );
            checkTimer = null;
        }
    }

    /**
     * Runs on the timer thread and posts to the UI thread only while the screen is visible.
     */
    private void timerMethod()
    {
        if ( activityVisible == true )
            this.runOnUiThread( timerExpired );
    }

    final Runnable timerExpired = new Runnable()
    {
        public void run()
        {
            // Countdowns refresh only while monitoring is on, and each one only when its time is
            // valid.
            if ( monitorState.isOn() )
            {
                if ( monitorState.isOffTimeValid() )
                    updateSignOffTime();

                if ( monitorState.isSafetyTimeValid( ) )
                    updateSafetyTime();

                if ( assistStartTime != 0L )
                {
                    String timer = "Time in " + ScreenConstants.Codes.ASSIST.toString(wants10Codes) + ":  ";
                    // elapsedRealtime keeps counting through sleep and ignores wall-clock changes;
                    // a non-positive difference shows zeros.
                    long elapsedTime = SystemClock.elapsedRealtime( ) - assistStartTime;

                    if ( elapsedTime <= 0 )
                        timer += "00:00:00";
                    else
                        timer += Utilities.formatInterval( elapsedTime );

                    textViewNotice.setText( timer );
                }
            }

            // Send timeouts are checked only in states that allow use.
            if ( monitorState.isUseAllowed() )
            {
                synchronized ( messageLock )
                {
                    if ( sendAssistMessage != null )
                        sendAssistMessage.CheckMonitorTimeout( );

                    if ( sendAssistCancelMessage != null )
                        sendAssistCancelMessage.CheckMonitorTimeout( );

                    if ( sendCheckinMessage != null )
                        sendCheckinMessage.CheckMonitorTimeout( );
                }
            }
        }
    };

    /**
     * Receives escalation and message alerts only between onResume and onPause.
     */
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

            String alertMsg = null;

            String action = intent.getAction( );

            // An escalation alert shows a dialog with the extra text, or an empty one when the
            // extra is missing, and clears the boundary-warning notification.
            if ( "com.cytetix.service.SafetyLinkService.escalation_alert".equals( action ) )
            {
                GlobalData.GetEscalationAlertStatus();

                alertMsg = intent.getStringExtra( "escalation_alert_text" );
                alertMsg = alertMsg == null ? "" : alertMsg;

                Utilities.generateAlertDialog( AssistActivity.this, alertMsg );
                mNotificationManager.cancel( R.integer.notificationSafetyLinkScheduleBoundaryWarningID );
            }
            else if ( "com.cytetix.service.SafetyLinkService.message_alert".equals( action ) )
            {
                GlobalData.GetMessageAlertStatus();

                // A missing id arrives as -1 and is still sent in the read request.
                long messageId = intent.getLongExtra( "message_alert_id", -1 );

                // send a local broadcast to mark the message as "read"
                Intent tmpIntent = new Intent( "com.cytetix.service.SafetyLinkService.message_alert_read" );
                tmpIntent.putExtra( "message_alert_id", messageId );

                // The read request is broadcast locally before the message dialog is shown and the
                // text-message notification is cleared.
                LocalBroadcastManager.getInstance( AssistActivity.this ).sendBroadcast( tmpIntent );
                alertMsg = intent.getStringExtra( "message_alert_msg" );
                Utilities.generateMessageAlertDialog( AssistActivity.this, alertMsg );
                mNotificationManager.cancel( R.integer.notificationSafetyLinkTextMessageID );
            }

        }
    };

}
