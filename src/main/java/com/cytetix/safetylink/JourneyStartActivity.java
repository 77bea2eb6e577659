/*
 * Runs the screen where the user starts or ends a monitored journey. onStart binds to
 * SafetyLinkService and registers this activity for its status and message callbacks. The start
 * button builds a parameter list and hands it to an ActivitySendMessage, whose outcome comes back
 * through OnSendResult, which finishes the activity with a result code. The in-flight sender is
 * shared by the UI thread, the service callbacks and a one-second timer, so every access goes
 * through messageLock. The lifecycle is paired: onResume registers the alert receiver and onPause
 * unregisters it, onStop stops the timer, and onDestroy cancels any send and unbinds.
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
import com.cytetix.common.Dialog_YesNoOK.DialogType;
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.IndicatorExpireManager;
import com.cytetix.common.IndicatorImageManager;
import com.cytetix.common.MaxLinesInputFilter;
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
 * Implements the service listener interfaces so SafetyLinkService can push status and monitor
 * messages. It is also the send helper's result target, the dialog result target, and the
 * long-click handler that clears saved fields.
 */
public class JourneyStartActivity
       extends PermissionsCheckActivity
       implements SafetyLinkIndicatorStatusListener,
                  SafetyLinkCommunicationsListener,
                  SendMessageListener,
                  DialogResultListener,
                  View.OnLongClickListener
{
  private static final String      TAG                        = "JourneyStartActivity";
  private static final boolean     EnableLog                  = false;
  /**
   * The same text labels the departure field here and is passed to ManualLocationActivity as
   * "extraLabelName", so both screens show the same wording.
   */
  private static final String      LABEL_MANUAL_LOCATION      = "Departure Location";

  /**
   * Prompt ids are passed to Dialog_YesNoOK and come back as promptId in OnDialogResult, which
   * uses them to decide what the answer means.
   */
  private static final int         PROMPT_AREYOUSURE_PHONE_MONITOR = 1;
  private static final int         PROMPT_NO_CALL_SERVICE          = 99;

  /**
   * Result codes returned to the caller on finish. STARTED or ENDED is picked from sendingJourney
   * once the send is confirmed, and FAILED is used when the send reports a failure.
   */
  public static final int       RESULT_JOURNEY_STARTED = 1;
  public static final int       RESULT_JOURNEY_ENDED   = 2;
  public static final int       RESULT_NO_SERVER       = 3;
  public static final int       RESULT_FAILED          = 4;

  /**
   * Null until onServiceConnected runs, and null again after a disconnect or onDestroy. Code
   * checks safetylinkServiceIsBound before calling into it.
   */
  private SafetyLinkService        safetylinkService;
  private boolean                  safetylinkServiceIsBound;
  private ServiceConnection        safetylinkConnection;
  /**
   * Starts as INVALID and is only ever updated in place with CopyFrom, because the object also
   * serves as its own lock. Replacing the reference would break that synchronization.
   */
  private MonitorCenterState       monitorState               = new MonitorCenterState(MONITOR_CENTER_STATE.INVALID);
  private TextView                 textViewCallSign;
  private TextView                 textViewSafetyLinkState;
  private TextView                 textViewJourneyDestination;
  private TextView                 textViewJourneyDestinationMore;
  private TextView                 textViewManualLocation;
  private TextView                 textViewManualLocationMore;
  /**
   * Recomputed in onCreate and again on every onResume, so a preference change made in another
   * screen takes effect on return.
   */
  private boolean                  wants10Codes;
  private ImageView                indicatorImageSLP;
  private ImageView                indicatorImageGPS;
  private ImageView                indicatorImageMON;
  private ImageView                indicatorImageSVR;
  private IndicatorImageManager    indicatorManagerSLP;
  private IndicatorImageManager    indicatorManagerGPS;
  private IndicatorImageManager    indicatorManagerMON;
  private IndicatorImageManager    indicatorManagerSVR;
  /**
   * The latest indicator snapshot copied on the UI thread. The start button reads its GPS state to
   * decide whether a manual location is required.
   */
  private IndicatorStatus          indicatorStatus            = new IndicatorStatus();
  private IndicatorExpireManager   indicatorExpireManager;
  /**
   * Read from the "requestcode" extra, or -1 when absent. 300 gives start wording and 301 gives
   * "End" on the button.
   */
  private int                      RequestingCode;
  private EditText                 editTextComments;
  /**
   * Guards sendMessage, which is touched from the UI thread, from service callbacks and, through
   * the timer runnable, from each periodic tick.
   */
  private Object                   messageLock = new Object();
  /**
   * Non-null only while a journey message is being sent and not yet resolved, cancelled or
   * dropped.
   */
  private ActivitySendMessage      sendMessage;
  /**
   * True when RequestingCode is not 300. It selects the ENDED result and the "Stop Journey" toast
   * text.
   */
  private boolean                  sendingJourney;
  /**
   * Debounce flag for the action buttons. It is cleared when a child activity returns, when a
   * dialog is dismissed, or when a start is rejected.
   */
  private boolean                  buttonIsActive;
  /**
   * These two flags stop a second copy of the location or destination picker from opening while
   * one is already on screen.
   */
  private boolean                  manualLocationRunning;
  private boolean                  journeyDestinationRunning;
  private DialogResultListener     dialogResultListener;
  /**
   * Compared with Arrays.deepEquals in onPermissionsGranted, so only a grant of exactly this
   * one-element set starts a call.
   */
  private final String[]           PHONE_CALL_PERMISSIONS      = { Manifest.permission.CALL_PHONE };
  private Timer                    checkTimer;
  private boolean                  activityVisible;

  @Override
  protected void attachBaseContext(Context newBase)
  {
    // Wraps the base context with CalligraphyContextWrapper so the custom font attributes used by
    // this layout are applied.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The theme must be set before setContentView, otherwise the inflated views would not pick up
    // its attributes.
    UtilitiesScreen.setTheme(this);
    setContentView(R.layout.activity_journey_start);

    // Show the Up button in the action bar.
    getActionBar().setDisplayHomeAsUpEnabled(true);

    getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
    getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_journey_start,
                                                            R.attr.SL_RegularFont,
                                                            this));
    // The label is set from code so it stays in step with the label passed to
    // ManualLocationActivity.
    TextView label = (TextView) findViewById(R.id.textViewManualLocationLabel);
    label.setText(LABEL_MANUAL_LOCATION);

    buttonIsActive = false;
    // Each indicator image gets its own manager, which later receives that indicator's state in
    // updateIndicatorStatus.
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

    textViewCallSign = (TextView) findViewById(R.id.textViewCallSign);
    textViewSafetyLinkState = (TextView) findViewById(R.id.textViewSafetyLinkState);
    textViewJourneyDestination = (TextView) findViewById(R.id.textViewJourneyDestination);
    // A long click on either value clears it on screen and in the stored defaults; see
    // onLongClick.
    textViewJourneyDestination.setOnLongClickListener(this);
    textViewJourneyDestinationMore = (TextView) findViewById(R.id.textViewJourneyDestinationMore);
    textViewManualLocation = (TextView) findViewById(R.id.textViewManualLocation);
    textViewManualLocation.setOnLongClickListener(this);
    textViewManualLocationMore = (TextView) findViewById(R.id.textViewManualLocationMore);
    editTextComments = (EditText) findViewById(R.id.watchedEditTextComments);
    // Limits the comments to three lines and filters emoji. The comments end up inside the monitor
    // note built by the start button.
    editTextComments.setFilters(new InputFilter[]{new MaxLinesInputFilter(3), new EmojiInputFilter()});

    Intent intent = getIntent();
    // A missing extra gives -1, which matches neither 300 nor 301, so the button keeps its layout
    // text.
    RequestingCode  = intent.getIntExtra("requestcode", -1);

    setDialogResultListener();

    // Makes the hardware volume keys adjust the notification stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
  }// end onCreate()
  

  private boolean are10CodesAllowed()
  {
    // Returns true only when the display text style is not the plain-text value and the remote
    // option allows 10-codes. The option defaults to false. For example, a plain-text style gives
    // false whatever the option says.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    boolean plainText = prefs.getString(getResources().getString(R.string.preferences_display_text_style),
                                               "").equals(getResources().getString(R.string.PlainTextValue));

    RCCOptions options = new RCCOptions(this);

    return ((!plainText) && options.getBoolean(RCCOptions.Options.Allow10CodeOption, false));
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.journey_start_activity, menu);
    // Applies the regular theme font to the menu items that were just inflated.
    UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);

    return true;
  }// end onCreateOptionsMenu()


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.menu_preferences:
          // Menu items reuse the button handlers and pass a null view, which these handlers never
          // read.
          onClick_PreferencesButton(null);
          return true;

      case R.id.menu_phone_monitor:
          onClick_PhoneCallButton(null);
          return true;

      case R.id.menu_messages:
          onClick_MessageTextButton(null);
          return true;

      case android.R.id.home:
          // The Up button leaves with RESULT_CANCELED and sends nothing.
          setResult(RESULT_CANCELED);
          finish();
          return true;
    }

    return super.onOptionsItemSelected(item);
  }// end onOptionsItemSelected()
  
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // Lets timer ticks reach the UI thread; onStop clears it again.
    activityVisible = true;

    // Set call sign.
    CredentialOptions options = new CredentialOptions(this);
    // Reloaded on every start so edits made in other screens show up; a missing value displays as
    // empty text.
    String value = options.getString(CredentialOptions.Options.Callsign, "");
    textViewCallSign.setText(value);

    UserDefaultOptions defaultOptions = new UserDefaultOptions(this);

    value = defaultOptions.getString(UserDefaultOptions.Options.ManualLocation, "");
    textViewManualLocation.setText(value);
    
    value = defaultOptions.getString(UserDefaultOptions.Options.JourneyDestination, "");
    textViewJourneyDestination.setText(value);

    // Enable button to call Monitor Center if We have the number to dial.
    RCCOptions rccOptions = new RCCOptions(this);
    String monitorCenterPhone = rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");
    ImageButton button_Phone = (ImageButton) findViewById(R.id.imageButtonPhone);
    // The call button is only enabled when a monitor center number is configured.
    button_Phone.setEnabled(!monitorCenterPhone.isEmpty());

    // Binding happens only while no service reference is held. Because unbinding happens in
    // onDestroy, a later stop and start reuses the existing connection.
    if (safetylinkService == null)
    {
      safetylinkConnection = new ServiceConnection()
                                 {
                                   @Override
                                   public void onServiceConnected(ComponentName className, IBinder service)
                                   {
                                     // Bound to SafetyLinkService; get the service instance.
                                     SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder) service;
                                     safetylinkService = binder.getService();
                                     safetylinkServiceIsBound = true;

                                     // Registering both listeners here means callbacks only begin
                                     // once the service exists; onDestroy removes them before
                                     // unbinding.
                                     safetylinkService.addSafetyLinkCommunicationsListener(JourneyStartActivity.this);
                                     safetylinkService.addSafetyLinkIndicatorStatusListener(JourneyStartActivity.this);

                                     MONITOR_CENTER_STATE mcs;

                                     // The old state is read and the new one copied in one locked
                                     // step, so the previous value handed to
                                     // updateScreenComponents matches exactly what was
                                     // overwritten.
                                     MonitorCenterState state = safetylinkService.GetCurrentMonitorState();
                                     synchronized (monitorState)
                                     {
                                       mcs = monitorState.monitorState;
                                       monitorState.CopyFrom(state);
                                     }
                                     updateScreenComponents(mcs);

                                     // Seeds the indicators from the service's current status
                                     // rather than waiting for the next push.
                                     indicatorStatus.set(safetylinkService.GetCurrentIndicatorStatus());
                                     updateIndicatorStatus(indicatorStatus);
                                   }// end onServiceConnected()


                                   @Override
                                   public void onServiceDisconnected(ComponentName arg0)
                                   {
                                     // With the service gone, no confirmation can arrive for an
                                     // in-flight send, so it is cancelled and dropped.
                                     safetylinkServiceIsBound = false;
                                     safetylinkService = null;

                                     synchronized(messageLock)
                                     {
                                       if (sendMessage != null)
                                       {
                                         sendMessage.Cancel();
                                         sendMessage = null;
                                       }
                                     }
                                   }// end onServiceDisconnected()
                                 };

      Intent intent = new Intent(this, SafetyLinkService.class);
      // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then fires
      // asynchronously.
      bindService(intent, safetylinkConnection, Context.BIND_AUTO_CREATE);
    }

    // Safe to call on every start: startCheckTimer does nothing when a timer already exists.
    startCheckTimer();
  }// end onStart()


  @Override
  protected void onResume()
  {
    super.onResume();

    // If a state change was requested elsewhere while this screen was away, the screen closes at
    // once as cancelled instead of offering a second action.
    if (GlobalData.GetStateChangeRequested() != ALONE_ACTION_TYPE.NULL)
    {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    wants10Codes = are10CodesAllowed();
    // Refreshes the button text and the monitor status wording to match the 10-code setting just
    // read.
    updateFor10Codes();

    indicatorExpireManager.setExpireDays();

    // Asks the service to resend all status. The replies come back through the listener callbacks
    // rather than through this call.
    Intent i = new Intent(this, SafetyLinkService.class);
    i.putExtra("RequestType", SafetyLinkService.ServiceRequestType.GET_ALL_STATUS);
    Utils.startService(this, i);

    IntentFilter localFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
    localFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
    // Alerts are received only while the screen is in the foreground; onPause unregisters this
    // same receiver.
    LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, localFilter);

    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // An escalation alert raised while the screen was hidden is shown now, and its notification is
    // cancelled.
    if (GlobalData.GetEscalationAlertStatus())
    {
      mNotifyMgr.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
      Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
    }

    // Needs the bound service to list messages. Each unread message is marked read before its
    // dialog is shown, so it is not shown again on the next resume; messages already read are
    // skipped.
    if (safetylinkServiceIsBound && (GlobalData.GetMessageAlertStatus()))
    {
      mNotifyMgr.cancel(R.integer.notificationSafetyLinkTextMessageID);
      List<MessageRecord> messageList = safetylinkService.GetMessagesReceived();
      for (MessageRecord m : messageList)
      {
        if (!m.getUnread())   continue;

        safetylinkService.MarkMessageRead(m.getId());
        Utilities.generateMessageAlertDialog(this, m.getText());
      }
    }
  }// end onResume()


  public void updateFor10Codes()
  {
    // Only codes 300 and 301 change the button text; any other code leaves the layout text. The
    // monitor status is refreshed in every case.
    if (RequestingCode == 300)
    {
      SAutoBgButton button = (SAutoBgButton) findViewById(R.id.buttonJourneyStart);
      button.setText("Start");
    }
    else if (RequestingCode == 301)
    {
      SAutoBgButton button = (SAutoBgButton) findViewById(R.id.buttonJourneyStart);
      button.setText("End");
    }
    updateMonitorStatus();
  }// end updateFor10Codes()


  @Override
  protected void onPause()
  {
    super.onPause();

    // Pairs with the registration in onResume.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);

    // Force soft keyboard to hide.
    Utilities.hideKeyboard(this);
  }// end onPause()
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Clearing this first makes any timer tick that is already running do nothing, before the
    // timer is cancelled below.
    activityVisible = false;
    
    // Each indicator manager is cancelled while the screen is hidden; updateIndicatorStatus drives
    // them again afterwards.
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

    // Detaches the long-click listeners from the views before the activity goes away.
    textViewJourneyDestination.setOnLongClickListener(null);
    textViewManualLocation.setOnLongClickListener(null);
    
    // Stops the timer again in case onStop did not run first.
    stopCheckTimer();

    // Any unfinished send is cancelled, because its result could no longer be delivered to this
    // activity.
    synchronized(messageLock)
    {
      if (sendMessage != null)
      {
        sendMessage.Cancel();
        sendMessage = null;
      }
    }

    safetylinkServiceIsBound = false;

    // The listeners are removed before unbinding so the service stops calling into this destroyed
    // activity.
    if (safetylinkService != null)
    {
      safetylinkService.removeSafetyLinkCommunicationsListener(this);
      safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
    }

    // Nulling the connection after unbinding prevents a second unbindService call for the same
    // connection.
    if (safetylinkConnection != null)
    {
      unbindService(safetylinkConnection);
      safetylinkConnection = null;
      safetylinkService = null;
    }
  }// end onDestroy()
  

  private void updateMonitorStatus()
  {
    // The text comes from the shared monitorState, worded as 10-codes or plain text according to
    // wants10Codes.
    textViewSafetyLinkState.setText(monitorState.getMonitorStatus(wants10Codes));
  }// end updateMonitorStatus()


  private void updateScreenComponents(MONITOR_CENTER_STATE previousMonitorState)
  {
    // Only the status text is refreshed; the call sign is set in onStart.
    updateMonitorStatus();

    // Callsign Checked at onStart()
  }// end updateScreenComponents()


  /**
   * Connection and state changes need no handling here; the indicators arrive through
   * updateIndicatorStatus instead.
   */
  @Override
  public void onCommunicationsConnectionStatusChange(ConnectionStatus status)
  {
  }// end onCommunicationsConnectionStatusChange()


  @Override
  public void onCommunicationsStateChange(CommunicationsState state)
  {
  }// end onCommunicationsStateChange()


  @Override
  public void onCommunicationsStatusChange(CommunicationsState.Status statusType, String msg)
  {
  }// end onCommunicationsStatusChange()


  @Override
  public void onClick_CallSign(View v)
  {
  }// end onClick_CallSign()


  public void onClick_JourneyDestination(View  view)
  {
    // Ignores repeated taps until onActivityResult unblocks for request code 302.
    if (journeyDestinationRunning)    return;

    onClick_JourneyDestination_Block();

    Intent intent = new Intent(this, JourneyDestinationActivity.class);
    startActivityForResult(intent, 302);
  }// end onClick_JourneyDestination()


  private void onClick_JourneyDestination_Block()
  {
    journeyDestinationRunning = true;
    // Hiding the "more" marker shows that the picker is open; the unblock step shows it again.
    textViewJourneyDestinationMore.setVisibility(TextView.INVISIBLE);
  }// end onClick_JourneyDestination_Block()


  private void onClick_JourneyDestination_UnBlock()
  {
    journeyDestinationRunning = false;
    textViewJourneyDestinationMore.setVisibility(TextView.VISIBLE);
  }// end onClick_JourneyDestination_UnBlock()


  public void onClick_ManualLocation(View  view)
  {
    // Same guard as the destination picker, released when request code 11 returns.
    if (manualLocationRunning)    return;

    onClick_ManualLocation_Block();

    Intent intent = new Intent(this, ManualLocationActivity.class);
    intent.putExtra("extraLabelName", LABEL_MANUAL_LOCATION);
    startActivityForResult(intent, 11);
  }// end onClick_ManualLocation()


  private void onClick_ManualLocation_Block()
  {
    manualLocationRunning = true;
    textViewManualLocationMore.setVisibility(TextView.INVISIBLE);
  }// end onClick_ManualLocation_Block()


  private void onClick_ManualLocation_UnBlock()
  {
    manualLocationRunning = false;
    textViewManualLocationMore.setVisibility(TextView.VISIBLE);
  }// end onClick_ManualLocation_UnBlock()
  
  
  public void onClick_JourneyStartButton(View  view)
  {
    // A tap from the layout passes a view and is ignored while a previous action is active.
    // OnSendResult retries by passing null, which bypasses both this guard and the GPS check
    // below.
    if ((buttonIsActive) && (view != null))   return;


    buttonIsActive = true;

    // When the service is not bound, nothing is sent.
    if (safetylinkServiceIsBound)
    {
      String  manualLocation = textViewManualLocation.getText().toString().trim();

      // A manual location is required only for a user tap while GPS is not GOOD. Otherwise the
      // send goes ahead even with an empty location.
      if ((indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD) && (view != null) && ((manualLocation == null) || manualLocation.isEmpty()))
      {
        Utilities.ScreenCenteredToast(this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT).show();
        buttonIsActive = false;
        return;
      }

      List<ParameterPair> parameterList = new ArrayList<>();

      // Store manual location if there is one.
      if (!manualLocation.isEmpty())
      {
        parameterList.add(new ParameterPair(DATA_TYPES.MANUAL_LOCATION, manualLocation));
      }

      // Put special part of comment here.
      String  comment = (RequestingCode == 300) ? "---Start Journey" : "---Stop Journey";
      comment += " | CurrentLoc=" + textViewManualLocation.getText();
      comment += " | Dest=" + textViewJourneyDestination.getText();
      comment += " | RouteDetails=" + editTextComments.getText();

      parameterList.add(new ParameterPair(DATA_TYPES.MONITOR_NOTE, comment));

      synchronized(messageLock)
      {
        // The helper is created under the lock so the timer and the callbacks never see a half-set
        // sender. It always sends the MONITORING_ON action. If Send returns false, the helper is
        // dropped so later callbacks ignore it.
        sendMessage = new ActivitySendMessage(this, safetylinkService);
        sendingJourney = (RequestingCode != 300);
        if (!sendMessage.Send(ALONE_ACTION_TYPE.MONITORING_ON, parameterList))
        {
          sendMessage = null;
        }
      }
    }
    else
    {
      buttonIsActive = false;
    }
  }// end onClick_JourneyStartButton()


  public void onClick_PhoneCallButton(View  view)
  {
    // Set before the number check; it is cleared by the dialog answer, when an activity returns, or
    // when no number is configured.
    buttonIsActive = true;

    RCCOptions rccOptions = new RCCOptions(this);
    String monitorCenterPhone = rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");

    if (!monitorCenterPhone.isEmpty())
    {
      // The phone service check decides between a yes/no confirmation and an OK-only notice. Each
      // dialog carries its own prompt id for OnDialogResult.
      boolean hasPhone = Utilities.isPhoneAvailable(this);

      if (hasPhone)
      {
        new Dialog_YesNoOK(dialogResultListener, this).adviseUser(
            "Contact Monitor Center", "Are you sure you want to call the Monitor Center?",
            DialogType.YES_NO, PROMPT_AREYOUSURE_PHONE_MONITOR);
      }
      else
      {
        new Dialog_YesNoOK(dialogResultListener, this).adviseUser(
            "No Phone Service", "Unable to complete the call as there is currently " +
            "NO phone service available.", DialogType.OK, PROMPT_NO_CALL_SERVICE);
      }
    }
    else
    {
      buttonIsActive = false;
    }
  }// end onClick_PhoneCallButton()


  public void onClick_MessageTextButton(View  view)
  {
    // Cleared again in onActivityResult when the messages screen returns.
    buttonIsActive = true;
    
    Intent intent = new Intent(this, MessagesActivity.class);
    startActivityForResult(intent, 9);
  }// end onClick_MessageTextButton()
  
  
  public void onClick_PreferencesButton(View  view)
  {
    // Cleared again in onActivityResult when the preferences screen returns.
    buttonIsActive = true;
    
    Intent intent = new Intent(this, PreferencesActivity.class);
    startActivityForResult(intent, 14);
  }// end onClick_PreferencesButton()
  
  
  /**
   * Handle return from an Activity.
   */
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Any returning child activity clears the debounce. Only request codes 11 and 302 also release
    // a picker guard.
    buttonIsActive = false;

    switch (requestCode)
    {
      case 11:
          onClick_ManualLocation_UnBlock();
          break;

      case 302:
          onClick_JourneyDestination_UnBlock();
          break;

      default:
          break;
    } 

    // Change values displayed to any that changed.
    UserDefaultOptions options = new UserDefaultOptions(this);
    String value = options.getString(UserDefaultOptions.Options.ManualLocation, "");
    textViewManualLocation.setText(value);

    value = options.getString(UserDefaultOptions.Options.JourneyDestination, "");
    textViewJourneyDestination.setText(value);
  }// end onActivityResult()


  private void setDialogResultListener()
  {
    // Stored so that the dialogs created by the phone button report back to this activity.
    dialogResultListener = this;
  }// end setDialogResultListener()


  @Override
  public void OnDialogResult(int keyMask, int promptId, Context appContext)
  {
    // Only a keyMask of 0 on the call confirmation goes on to request the permission. Every other
    // answer or prompt clears the debounce.
    switch (promptId)
    {
      case PROMPT_NO_CALL_SERVICE:
          buttonIsActive = false;
          break;

      case PROMPT_AREYOUSURE_PHONE_MONITOR:
          if (keyMask == 0)
          {
            // The dialog may report from another thread, so the permission request is posted to
            // the UI thread of the context it passes back.
            Activity activity = (Activity) appContext;
            activity.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                // Handled by PermissionsCheckActivity. A grant comes back through
                // onPermissionsGranted below.
                requestPermissions(PHONE_CALL_PERMISSIONS);
              }// end run()
            });
          }
          else
          {
            buttonIsActive = false;
          }
          break;

      default:
          buttonIsActive = false;
    }
  }// end OnDialogResult()
  
  
  @Override
  protected void onPermissionsGranted(String... permissions)
  {
    super.onPermissionsGranted(permissions);

    // CALL_PHONE
    if (Arrays.deepEquals(PHONE_CALL_PERMISSIONS, permissions))
    {
      RCCOptions options = new RCCOptions(this);
      String monitorNumber = options.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");

      Utilities.startCall(this, monitorNumber);
    }
  }// end onPermissionsGranted()


  @Override
  public void OnSendResult(final int result, final Object requestedType, final int originalTag)
  {
    // The send helper may report from a non-UI thread, so all handling, including finish(), is
    // posted to the UI thread.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Tag 4 with a MONITORING_ON or MONITORING_OFF type means the send is complete, and the
        // activity finishes with STARTED or ENDED. A type that is not an ALONE_ACTION_TYPE leaves
        // the state at NULL and is ignored. Tag 4 never reaches the switch below.
        if (originalTag == 4)
        {
          ALONE_ACTION_TYPE state = ALONE_ACTION_TYPE.NULL;
          try
          {
            state = (ALONE_ACTION_TYPE) requestedType;
          }
          catch (ClassCastException ex)
          {
          }

          if ((state == ALONE_ACTION_TYPE.MONITORING_ON) || (state == ALONE_ACTION_TYPE.MONITORING_OFF))
          {
            synchronized(messageLock)
            {
              if (sendMessage != null)
              {
                sendMessage.Cancel();
                sendMessage = null;
              }
            }

            setResult(sendingJourney ? RESULT_JOURNEY_ENDED : RESULT_JOURNEY_STARTED);
            finish();
          }

          return;
        }

        // Result 0 drops the helper and resends with a null view. Results 1 and 5 cancel and
        // finish with FAILED. Result 2 finishes as cancelled. Any other result only shows a toast
        // when the tag is 3. For example, with tag 3 and sendingJourney false the toast reads
        // "Start Journey Sent Successfully."
        switch (result)
        {
          case 0:
              synchronized(messageLock)
              {
                sendMessage = null;
              }// end synchronized(messageLock)

              onClick_JourneyStartButton(null);
              break;

          case 1:
          case 5:
              synchronized(messageLock)
              {
                sendMessage.Cancel();
                sendMessage = null;
              }// end synchronized(messageLock)

              setResult(RESULT_FAILED);
              finish();
              break;

          case 2:
              synchronized(messageLock)
              {
                sendMessage = null;
              }// end synchronized(messageLock)

              setResult(RESULT_CANCELED);
              finish();
              break;

          default:
              if (originalTag == 3)
              {
                String message = sendingJourney ? "Stop Journey" : "Start Journey";
                Utilities.ScreenCenteredToast(getApplicationContext(), message + " Sent Successfully.", Toast.LENGTH_SHORT).show();
              }
              break;
        }
      }
    });
  }// end OnSendResult()


  @Override
  public boolean onLongClick(View view)
  {
    // A null view is handled as the manual location field. Each case clears the on-screen text,
    // and writes and commits the stored value only when it is not already empty.
    switch (view != null ? view.getId() : R.id.textViewManualLocation)
    {
      case R.id.textViewJourneyDestination:
          textViewJourneyDestination.setText("");

          UserDefaultOptions jdOptions = new UserDefaultOptions(this, false);
          if (!jdOptions.getString(UserDefaultOptions.Options.JourneyDestination, "").isEmpty())
          {
            jdOptions.putString(UserDefaultOptions.Options.JourneyDestination, "");
            jdOptions.commit();
          }
          break;


      case R.id.textViewManualLocation:
          textViewManualLocation.setText("");

          UserDefaultOptions mlOptions = new UserDefaultOptions(this, false);
          if (!mlOptions.getString(UserDefaultOptions.Options.ManualLocation, "").isEmpty())
          {
            mlOptions.putString(UserDefaultOptions.Options.ManualLocation, "");
            mlOptions.commit();
          }
          break;
    }

    // Returning true consumes the long press, so the view's normal click handler does not also
    // open the picker.
    return true;
  }// end onLongClick()


  @Override
  public void onCommunicationsTransmitResult(boolean success, int reasonCode, String detailText)
  {
    // Transmit outcomes are forwarded only to an in-flight sender and are dropped when no send is
    // pending.
    synchronized(messageLock)
    {
      if (sendMessage != null)
      {
        sendMessage.TransmitResult(success, reasonCode, detailText);
      }
    }
  }// end onCommunicationsTransmitResult()


  @Override
  public void onCommunicationsSignalService(ALONE_MESSAGE_TYPE messageType, Object monitorMessage)
  {
    // Monitor states with monitorAccepts set are ignored here. Any other state goes, on the UI
    // thread, to the sender as a confirmation, except MONITOR_CHANGE and REQUEST_STATE actions.
    switch (messageType)
    {
      case MONITOR_STATE:
          try
          {
            final MonitorCenterState stateRaw = (MonitorCenterState) monitorMessage;

            if (stateRaw.monitorAccepts)    break;

            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                if ((stateRaw.actionRequested != ALONE_ACTION_TYPE.MONITOR_CHANGE) &&
                    (stateRaw.actionRequested != ALONE_ACTION_TYPE.REQUEST_STATE))
                {
                  synchronized(messageLock)
                  {
                    if (sendMessage != null)
                    {
                      sendMessage.ReceiveConfirm(stateRaw);
                    }
                  }
                }

                // The screen refreshes from the service's current state, and only when it differs
                // from the held copy, so repeated identical states cost no redraw.
                if (safetylinkServiceIsBound)
                {
                  MONITOR_CENTER_STATE mcs;

                  MonitorCenterState state = safetylinkService.GetCurrentMonitorState();

                  if (!state.equals(monitorState))
                  {
                    synchronized (monitorState)
                    {
                      mcs = monitorState.monitorState;
                      monitorState.CopyFrom(state);
                    }

                    updateScreenComponents(mcs);
                  }
                }
              }// end run()
            });
          }
          catch (ClassCastException ex)
          {
            // A payload of the wrong type is logged and otherwise ignored.
            Log.d(TAG, "BAD MonitorCenterState object");
          }
          break;


      case CONFIGURATION_INFO:
          try
          {
            final MonitorCenterConfigurationInformation info = (MonitorCenterConfigurationInformation) monitorMessage;

            // A zero expire date is skipped, leaving the expiry display as it was.
            if (info.getExpireDate() == 0)   break;

            runOnUiThread(new Runnable()
            {
              public void run()
              {
                indicatorExpireManager.setExpireDays(info.getExpireDate());
              }// end run()
            });
          }
          catch (ClassCastException ex)
          {
          }
          break;


      default:
          break;
    }// end switch
  }// end onCommunicationsSignalService()


  @Override
  public void updateIndicatorStatus(final IndicatorStatus _indicatorStatus)
  {
    // Called from service threads as well as from onServiceConnected. The snapshot is copied on
    // the UI thread, so the GPS check in the start button sees a consistent value.
    this.runOnUiThread(new Runnable()
                           {
                             @Override
                             public void run()
                             {
                               indicatorStatus.set(_indicatorStatus);
                               // The companion indicator is hidden when not in use. INVISIBLE
                               // keeps its space in the layout, so the other indicators do not
                               // shift.
                               if (_indicatorStatus.ShowCompanion())
                               {
                                 RelativeLayout layout = (RelativeLayout) findViewById(R.id.slcStatusIndicator);
                                 layout.setVisibility(RelativeLayout.VISIBLE);
                               }
                               else
                               {
                                 RelativeLayout layout = (RelativeLayout) findViewById(R.id.slcStatusIndicator);
                                 layout.setVisibility(RelativeLayout.INVISIBLE);
                               }

                               indicatorManagerSLP.update(_indicatorStatus.statusOfCompanion());
                               indicatorManagerGPS.update(_indicatorStatus.statusOfGPS());
                               indicatorManagerMON.update(_indicatorStatus.statusOfMON());
                               indicatorManagerSVR.update(_indicatorStatus.statusOfSVR());
                             }
                           });
  }// end updateIndicatorStatus()


  private BroadcastReceiver  localAlertBroadcastReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      String  action = intent.getAction();

      // The alert text falls back to an empty string before the dialog is shown, and the matching
      // notification is cancelled.
      if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action))
      {
        GlobalData.GetEscalationAlertStatus();

        String  alertMessage = intent.getStringExtra("escalation_alert_text");
        if (alertMessage == null)   alertMessage = "";

        Utilities.generateAlertDialog(JourneyStartActivity.this, alertMessage);
        mNotifyMgr.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
      }
      else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action))
      {
        GlobalData.GetMessageAlertStatus();

        // Broadcasts message_alert_read carrying the same id, or -1 when the alert had none, then
        // shows the text and cancels the message notification.
        long  messageId = intent.getLongExtra("message_alert_id", -1L);
        Intent getNextUnreadIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
        getNextUnreadIntent.putExtra("message_alert_id", messageId);
        LocalBroadcastManager.getInstance(JourneyStartActivity.this).sendBroadcast(getNextUnreadIntent);

        String  alertMessage = intent.getStringExtra("message_alert_msg");
        Utilities.generateMessageAlertDialog(JourneyStartActivity.this, alertMessage);
        mNotifyMgr.cancel(R.integer.notificationSafetyLinkTextMessageID);
      }
    }// end onReceive()
  };


  // ======================================================
  //  Handle periodic tasks.
  // ======================================================

  private void  startCheckTimer()
  {
    // Creates a single daemon timer whose first tick comes after one second and then every second.
    // The null check keeps repeated onStart calls from starting a second timer.
    if (checkTimer == null)
    {
      checkTimer = new Timer(getClass().getSimpleName() + " Timer", true);
      checkTimer.schedule(new TimerTask()
                              {
                                @Override
                                public void run()
                                { 
                                   timerMethod();
                                }
                              }, 1000L, 1000L);
    }
  }// end startCheckTimer()


  private void stopCheckTimer()
  {
    // Cancel and purge, then null, so the next start builds a fresh Timer; a cancelled Timer
    // cannot be scheduled again.
    if (checkTimer != null)
    {
      checkTimer.cancel();
      checkTimer.purge();
      checkTimer = null;
    }
  }// end stopCheckTimer()


  private void timerMethod() 
  { 
    // Runs on the timer thread. Ticks while the screen is hidden are dropped; visible ones are
    // handed to the UI thread.
    if (activityVisible)
    {
      runOnUiThread(timerExpired);
    }
  } // end timerMethod()


  final Runnable timerExpired = new Runnable()
  {
    public void run()
    {
      // When the monitor state allows use, each tick asks the in-flight sender, under the lock, to
      // check for a response timeout.
      if (monitorState.isUseAllowed())
      {
        synchronized(messageLock)
        {
          if (sendMessage != null)
          {
            sendMessage.CheckMonitorTimeout();
          }
        }
      }
     }
  };
}
