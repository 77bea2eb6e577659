/*
 * Drives the screen for starting, resetting and ending a timed hazard with the monitor centre. It
 * binds to SafetyLinkService in onStart, keeps a local copy of the monitor state, and redraws the
 * labels, timers and button states from that copy whenever the service signals a new state. Hazard
 * and cancel requests go out through ActivitySendMessage objects guarded by messageLock; transmit
 * results and confirmations from the service are passed to whichever sender is live, and
 * OnSendResult acts on the outcome. A one-second background timer refreshes the countdowns on the
 * UI thread while the screen is visible, and the activity finishes itself once the state no longer
 * calls for it.
 */
package com.cytetix.safetylink;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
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
import android.widget.SeekBar;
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
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own service listener, dialog result listener, send result listener and long-click
 * listener. Every listener callback that touches views posts its work with runOnUiThread before
 * doing so.
 */
public class HazardActivity extends PermissionsCheckActivity implements SafetyLinkIndicatorStatusListener, SafetyLinkCommunicationsListener, SendMessageListener, DialogResultListener, View.OnLongClickListener
{
  /**
   * Seek bar progress maps to minutes as SEEKBAR_ORIGIN + progress * SEEKBAR_STEP, so progress 0
   * is 10 minutes and progress 4 is 30 minutes. Every conversion in the class uses these two
   * values, so changing one changes the saved durations' meaning too.
   */
  private final int SEEKBAR_ORIGIN = 10;
  private final int SEEKBAR_STEP = 5;
  private static final String TAG = "HazardActivity";
  /**
   * Set by a first back press and cleared by any other key, most clicks, a long-press and onPause,
   * so only two back presses in a row close the screen.
   */
  private boolean allowClose;
  /**
   * True between onStart and onStop; read on the timer thread to decide whether a refresh is
   * posted to the UI thread.
   */
  private boolean activityVisible;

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
  private EditText editTextHazardComments;
  private TextView textButtonHazardSend;
  private TextView textButtonHazardCancel;

  private TextView textViewTimeHeaderValue;
  private SeekBar seekBarHazardTime;

  private SafetyLinkService safetylinkService;
  private ServiceConnection safetylinkConnection;
  /**
   * Set when the binding connects and cleared on disconnect or in onDestroy; most paths that call
   * the service check it first.
   */
  private boolean safetylinkServiceIsBound;

  /**
   * Guards sendHazardMessage and sendHazardCancelMessage, which are read and written from the UI
   * thread, service callbacks and the timer refresh. Where a callback checks both, only the hazard
   * sender receives the result if both are set.
   */
  private Object messageLock = new Object();
  private ActivitySendMessage sendHazardMessage;
  private ActivitySendMessage sendHazardCancelMessage;

  /**
   * Last indicator status seen; the send paths read its GPS state to decide whether a manual
   * location is required.
   */
  private IndicatorStatus indicatorStatus = new IndicatorStatus();
  private ImageView indicatorImageSLP;
  private ImageView indicatorImageGPS;
  private ImageView indicatorImageMON;
  private ImageView indicatorImageSVR;

  private IndicatorImageManager indicatorManagerGPS;
  private IndicatorImageManager indicatorManagerMON;
  private IndicatorImageManager indicatorManagerSLP;
  private IndicatorImageManager indicatorManagerSVR;

  private IndicatorExpireManager indicatorExpireManager;

  /**
   * Local copy of the service's monitor state, INVALID until the binding completes. It is replaced
   * with CopyFrom while synchronized on itself, and compared against the service's state so the
   * screen is redrawn only on a change.
   */
  private MonitorCenterState monitorState = new MonitorCenterState(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
  private int SL_LabelTextColor;
  private int SL_FieldTextColor;
  private int SL_red;

  /**
   * True when the activity was launched with request reason 200; makes it finish with RESULT_OK at
   * the first usable non-hazard state.
   */
  private boolean startedExtraRequestReason;
  private boolean phoneContactAllowed = false;
  /**
   * True from the moment a hazard or cancel request is sent until a result or a HAZARD state
   * re-enables the buttons; blocks the back key and repeated taps on send and cancel meanwhile.
   */
  private boolean hazardActionInProgress;

  /**
   * Daemon timer created by startCheckTimer and set back to null by stopCheckTimer; the null check
   * is what stops a second timer being started.
   */
  private Timer checkTimer;
  private boolean manualLocationRunning;
  /**
   * True while EmergencyActivity is open from this screen; keeps onResume from launching it again
   * and keeps this activity open when the state becomes EMERGENCY.
   */
  private boolean emergencyActivityActive;
  /**
   * This flag and messagesRunning stop a second launch of the same child activity from a double
   * tap; both are cleared in onActivityResult.
   */
  private boolean preferencesRunning;
  private boolean messagesRunning;
  private boolean wants10Codes;
  private boolean wasPreferenceThemeDark;

  @Override
  protected void attachBaseContext(Context newBase)
  {
    // Wrapping the base context lets the Calligraphy library apply the custom fonts to views
    // inflated by this activity.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The theme must be set before setContentView so the layout inflates with it and the theme
    // attributes resolved below match it.
    UtilitiesScreen.setTheme(this);
    setContentView(R.layout.activity_hazard);

    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setLogo(UtilitiesScreen.getThemeLogo(this));
    actionBar.setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_hazard, R.attr.SL_RegularFont, this));
    UtilitiesScreen.hideButtonOutline(new int[]{R.id.imageViewBGEmergency, R.id.imageViewBGHazardCancel, R.id.imageViewBGHazardSend}, this);

    Intent intent = getIntent();
    // Only an extra equal to 200 turns this on; a missing extra reads as -1 and leaves it off.
    startedExtraRequestReason = intent.getIntExtra("requestreason", -1) == 200;

    wants10Codes = are10CodesAllowed();

    // The normal label and field colours are resolved from the theme once here, so the timer rows
    // can be switched back from SL_red when a timer stops being overdue.
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = getTheme();
    theme.resolveAttribute(R.attr.SL_BodyFieldLabelTextColor, typedValue, true);
    SL_LabelTextColor = getResources().getColor(typedValue.resourceId);
    typedValue = new TypedValue();
    theme = getTheme();
    theme.resolveAttribute(R.attr.SL_BodyFieldTextColor, typedValue, true);
    SL_FieldTextColor = getResources().getColor(typedValue.resourceId);

    SL_red = getResources().getColor(R.color.SL_red);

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
    textViewManualLocation = (TextView) findViewById(R.id.textViewManualLocation);
    // A long-press on the manual location clears both the field and the stored value through
    // onLongClick.
    textViewManualLocation.setOnLongClickListener(this);

    textViewManualLocationMore = (TextView) findViewById(R.id.textViewManualLocationMore);
    editTextHazardComments = (EditText) findViewById(R.id.editTextHazardComments);

    textButtonHazardSend = (TextView) findViewById(R.id.textButtonHazardSend);
    textButtonHazardCancel = (TextView) findViewById(R.id.textButtonHazardCancel);

    textViewTimeHeaderValue = (TextView) findViewById(R.id.textViewTimeHeaderValue);
    seekBarHazardTime = (SeekBar) findViewById(R.id.seekBarHazardTime);

    textViewCallSign.setOnClickListener(null);

    // The default texts stay until the first state from the service replaces them through
    // updateScreenComponents.
    textViewSignOffTime.setText(getResources().getString(R.string.SignOffTextDefault));
    textViewSignOffTime.setOnClickListener(null);
    textViewSignOffTimeMore.setVisibility(View.INVISIBLE);

    textViewSafetyTime.setText(getResources().getString(R.string.SafetyTimerTextDefault));
    textViewSafetyTime.setOnClickListener(null);
    textViewSafetyTimeMore.setVisibility(View.INVISIBLE);

    editTextHazardComments.setFilters(new InputFilter[]{new EmojiInputFilter()});

    // Hardware volume keys adjust the notification stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

    // Dialogs created later are given dialogResultListener, so it must be set before any button
    // can open one.
    setDialogResultListener();
  }


  private boolean are10CodesAllowed()
  {
    // A plain-text display style always turns 10-codes off; otherwise the RCC Allow10CodeOption
    // decides, defaulting to false.
    boolean wantsText = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.preferences_display_text_style), "").equals(getResources().getString(R.string.PlainTextValue));

    RCCOptions options = new RCCOptions(this);
    return (!wantsText && options.getBoolean(RCCOptions.Options.Allow10CodeOption, false));
  }


  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.hazard_activity, menu);
    UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);

    // Enabled only when onStart found a monitor-centre number; the invalidateOptionsMenu calls
    // elsewhere rebuild the menu so this stays current.
    menu.findItem(R.id.menu_phone_monitor).setEnabled(phoneContactAllowed);

    return true;
  }


  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.menu_phone_monitor:
        onClick_PhoneCallButton(null);
        return true;

      case R.id.menu_messages:
        onClick_MessageTextButton(null);
        return true;

      case R.id.menu_preferences:
        onClick_PreferencesButton(null);
        return true;

      // Home returns RESULT_CANCELED without any of the checks that onBackPressed makes.
      case android.R.id.home:
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }


  @Override
  public void onBackPressed()
  {
    // Without a bound service the hazard state is unknown, so back behaves as usual.
    if (!safetylinkServiceIsBound)
    {
      super.onBackPressed();
      return;
    }

    // While a hazard is active or its timer is overdue, leaving is refused until the hazard is
    // cancelled.
    if (monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD || monitorState.isHazardTimeOverdue())
    {
      Utilities.ScreenCenteredToast(this, "You must use " + ScreenConstants.Codes.CANCEL_HAZARD.toString(wants10Codes) + " first.", Toast.LENGTH_LONG).show();
      return;
    }

    if (hazardActionInProgress)
    {
      Utilities.ScreenCenteredToast(this, "You must wait for action to complete.", Toast.LENGTH_LONG).show();
      return;
    }

    // The first press only arms allowClose and shows a toast; the second consecutive press closes
    // with RESULT_CANCELED.
    if (allowClose)
    {
      setResult(RESULT_CANCELED);
      finish();
    } else
    {
      allowClose = true;
      Utilities.ScreenCenteredToast(getApplicationContext(), "Press again to close.", Toast.LENGTH_SHORT).show();
    }
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Any key other than back breaks the double-press sequence, so the next back press starts it
    // again.
    if (keyCode != KeyEvent.KEYCODE_BACK)
      allowClose = false;

    return super.onKeyDown(keyCode, event);
  }


  @Override
  protected void onStart()
  {
    super.onStart();

    activityVisible = true;

    CredentialOptions credentialOptions = new CredentialOptions(this);
    // The call sign and the last saved manual location are reloaded on every start.
    textViewCallSign.setText(credentialOptions.getString(CredentialOptions.Options.Callsign, ""));

    UserDefaultOptions defaultOptions = new UserDefaultOptions(this);
    textViewManualLocation.setText(defaultOptions.getString(UserDefaultOptions.Options.ManualLocation, ""));

    RCCOptions rccOptions = new RCCOptions(this);

    String number = rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");
    // An empty stored number disables both the phone button here and the phone menu item.
    phoneContactAllowed = !number.isEmpty();
    ImageButton imageButton = (ImageButton) findViewById(R.id.imageButtonPhone);
    imageButton.setEnabled(phoneContactAllowed);

    // Binds only when no service is held; the connection object is kept so onDestroy can unbind
    // it.
    if (safetylinkService == null)
    {
      safetylinkConnection = new ServiceConnection()
      {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
          SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder) service;
          safetylinkService = binder.getService();
          safetylinkServiceIsBound = true;

          // Registering both listeners before reading the current state means any change made
          // after the read still arrives through the callbacks.
          safetylinkService.addSafetyLinkCommunicationsListener(HazardActivity.this);
          safetylinkService.addSafetyLinkIndicatorStatusListener(HazardActivity.this);

          MonitorCenterState currentState = safetylinkService.GetCurrentMonitorState();
          CalAMP_Constants.MONITOR_CENTER_STATE oldState;
          // oldState is captured before the copy so updateScreenComponents can tell whether a
          // hazard or overdue state has just ended.
          synchronized (monitorState)
          {
            oldState = monitorState.monitorState;
            monitorState.CopyFrom(currentState);
          }

          updateScreenComponents(oldState);

          indicatorStatus.set(safetylinkService.GetCurrentIndicatorStatus());
          updateIndicatorStatus(indicatorStatus);
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
          // Losing the service cancels and clears both pending senders, so no request is left
          // marked active.
          safetylinkServiceIsBound = false;
          safetylinkService = null;

          cancelPendingMessages();
        }

      };

      bindService(new Intent(this, SafetyLinkService.class), safetylinkConnection, Context.BIND_AUTO_CREATE);
    }

    startCheckTimer();
  }


  private int getHazardMaximumDuration()
  {
    // Maps the duration preference to minutes: Hours4Value gives 240; Hours2Value, an unset
    // preference or any other value gives 120.
    String userPreferenceString = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.preferences_hazard_maximum_duration), "");
    if (userPreferenceString.equals(getResources().getString(R.string.Hours2Value)))
      return (120);
    if (userPreferenceString.equals(getResources().getString(R.string.Hours4Value)))
      return (240);
    return (120);
  }


  @Override
  protected void onResume()
  {
    super.onResume();

    // A state change requested elsewhere through GlobalData opens the emergency screen once, then
    // is cleared. onClick_EmergencyButton reads the request before it is cleared here, so that
    // launch carries request reason 203 and its cause.
    if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL && !emergencyActivityActive)
    {
      onClick_EmergencyButton(null);
      GlobalData.SetStateChangeRequested(CalAMP_Constants.ALONE_ACTION_TYPE.NULL, null);
    }

    // Recomputed on every resume because the preferences screen may have changed the text style in
    // between.
    wants10Codes = are10CodesAllowed();
    updateFor10Codes();

    indicatorExpireManager.setExpireDays();

    // With a 120-minute maximum the bar gets (120 - 10) / 5 = 22 steps, so progress 22 shows 120
    // min; with 240 it gets 46 steps. The clamp keeps the maximum at zero if the limit were below
    // the origin.
    int maxProgress = (getHazardMaximumDuration() - SEEKBAR_ORIGIN) / SEEKBAR_STEP;
    if (maxProgress < 0)
      maxProgress = 0;
    seekBarHazardTime.setMax(maxProgress);
    // Attached here and removed in onPause, so the minute label follows the bar only while the
    // screen is resumed.
    seekBarHazardTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                 {
                                                   @Override
                                                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                                   {
                                                     int time = SEEKBAR_ORIGIN + (progress * SEEKBAR_STEP);
                                                     textViewTimeHeaderValue.setText(String.valueOf(time) + " min");
                                                   }


                                                   @Override
                                                   public void onStartTrackingTouch(SeekBar seekBar)
                                                   {

                                                   }


                                                   @Override
                                                   public void onStopTrackingTouch(SeekBar seekBar)
                                                   {

                                                   }
                                                 }
    );

    // Restores the last sent duration, snapped to the grid and clamped to the bar: a stored 37
    // gives (37 - 10) / 5 = 5 steps and shows 35 min; a stored 300 on a 22-step bar clamps to 22
    // and shows 120 min; a stored 5 gives -1, clamped to 0, and shows 10 min.
    UserDefaultOptions defaultOptions = new UserDefaultOptions(this);
    int time = defaultOptions.getInt(UserDefaultOptions.Options.HazardDuration, 10);
    int steps = (time - SEEKBAR_ORIGIN) / SEEKBAR_STEP;
    if (steps < 0)
      steps = 0;
    else if (steps > seekBarHazardTime.getMax())
    {
      steps = seekBarHazardTime.getMax();
    }

    time = SEEKBAR_ORIGIN + (steps * SEEKBAR_STEP);

    seekBarHazardTime.setProgress(steps);
    textViewTimeHeaderValue.setText(String.valueOf(time) + " min");

    {
      ////callback for messages receive during activity.
      IntentFilter alertFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
      alertFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
      // Registered in onResume and unregistered in onPause, so alerts arriving while the screen is
      // in front are shown here as dialogs.
      LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, alertFilter);
    }

    ////callbacks occur on notification presence.
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Alerts already flagged in GlobalData are shown on resume: the matching notification is
    // cancelled and the stored escalation text is shown in a dialog.
    if (GlobalData.GetEscalationAlertStatus() == true)
    {
      notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);

      String msg = GlobalData.GetEscalationAlertMessage();
      Utilities.generateAlertDialog(this, msg);
    }

    // Every unread message is marked read in the service and shown in its own dialog, so three
    // unread messages open three dialogs. Requires the service to be bound, so on a first resume
    // before binding completes this is skipped.
    if (safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus() == true)
    {
      notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);

      ////scan all messages and check for unread.
      List<MessageRecord> messages = safetylinkService.GetMessagesReceived();
      for (MessageRecord messageRecord : messages)
      {
        if (messageRecord.getUnread())
        {
          safetylinkService.MarkMessageRead(messageRecord.getId());

          Utilities.generateMessageAlertDialog(this, messageRecord.getText());
        }
      }
    }
  }


  /**
   * Relabels the title, timer labels, emergency and cancel buttons for the current 10-code choice.
   * The timer label and cancel button text depend on whether the copied state is HAZARD, so they
   * reflect whatever monitorState holds at the time of the call.
   */
  public void updateFor10Codes()
  {
    ActionBar actionBar = getActionBar();
    actionBar.setTitle(UtilitiesScreen.getTextWithFont(ScreenConstants.Codes.HAZARD.toString(wants10Codes), R.attr.SL_RegularFont, this));

    TextView textView = (TextView) findViewById(R.id.textViewSignOffTimeLabel);
    textView.setText(ScreenConstants.Codes.SIGN_OFF_TIMER.toString(wants10Codes));

    if (monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD)
    {
      textView = (TextView) findViewById(R.id.textViewSafetyTimeLabel);
      textView.setText(ScreenConstants.Codes.HAZARD_TIMER.toString(wants10Codes));
    } else
    {
      textView = (TextView) findViewById(R.id.textViewSafetyTimeLabel);
      textView.setText(ScreenConstants.Codes.SAFETY_TIMER.toString(wants10Codes));
    }

    textView = (TextView) findViewById(R.id.textButtonEmergency);
    textView.setText(ScreenConstants.Codes.EMERGENCY.toString(wants10Codes));

    if (monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD)
    {
      textView = (TextView) findViewById(R.id.textButtonHazardCancel);
      textView.setText(ScreenConstants.Codes.CANCEL_HAZARD_END.toString(wants10Codes));
    } else
    {
      textView = (TextView) findViewById(R.id.textButtonHazardCancel);
      textView.setText(ScreenConstants.Codes.CANCEL_HAZARD.toString(wants10Codes));
    }

    updateMonitorStatus();
  }


  @Override
  protected void onPause()
  {
    super.onPause();

    // Unregisters the receiver registered in onResume; leaving it registered would show alert
    // dialogs over other screens.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
    Utilities.hideKeyboard(this);
    allowClose = false;

    seekBarHazardTime.setOnSeekBarChangeListener(null);
  }


  @Override
  protected void onStop()
  {
    super.onStop();

    activityVisible = false;

    // The indicator managers are cancelled and the refresh timer stopped while the screen is
    // hidden; onStart restarts the timer.
    indicatorManagerSLP.cancel();
    indicatorManagerGPS.cancel();
    indicatorManagerMON.cancel();
    indicatorManagerSVR.cancel();

    stopCheckTimer();

    seekBarHazardTime.setOnSeekBarChangeListener(null);
  }


  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Listeners are removed before unbinding so no further callbacks are addressed to this
    // activity through them, and pending senders are cancelled first.
    textViewManualLocation.setOnLongClickListener(null);

    seekBarHazardTime.setOnSeekBarChangeListener(null);

    stopCheckTimer();

    cancelPendingMessages();

    // Clearing the flag before unbinding makes the paths that check it skip their service calls
    // during teardown.
    safetylinkServiceIsBound = false;
    if (safetylinkService != null)
    {
      safetylinkService.removeSafetyLinkCommunicationsListener(this);
      safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
    }

    if (safetylinkConnection != null)
    {
      unbindService(safetylinkConnection);
      safetylinkConnection = null;
      safetylinkService = null;
    }
  }


  /**
   * Cancels and clears whichever senders exist, under the lock, so callbacks racing with this see
   * either the sender or null.
   */
  private void cancelPendingMessages()
  {
    synchronized (messageLock)
    {
      if (sendHazardMessage != null)
      {
        sendHazardMessage.Cancel();
        sendHazardMessage = null;
      }

      if (sendHazardCancelMessage != null)
      {
        sendHazardCancelMessage.Cancel();
        sendHazardCancelMessage = null;
      }
    }
  }


  ////message is active from either the hazard or hazard cancel.
  private boolean isMessageActive()
  {
    // True while either sender exists; updateScreenComponents uses it to keep the screen open,
    // rather than finish, while a request still awaits its outcome.
    synchronized (messageLock)
    {
      boolean active = false;

      if (sendHazardMessage != null)
        active = true;

      if (sendHazardCancelMessage != null)
        active = true;

      return (active);
    }
  }


  /**
   * Enables or disables an image button and, for ids of zero or more, its text label and
   * background view; the label and background also have their clickability set to match.
   */
  private void setImageButtonState(boolean active, int buttonID, int textID, int backgroundID)
  {
    ImageButton imageButton = (ImageButton) findViewById(buttonID);
    imageButton.setEnabled(active);

    if (textID >= 0)
    {
      ((TextView) findViewById(textID)).setEnabled(active);
      ((TextView) findViewById(textID)).setClickable(active);
    }

    if (backgroundID >= 0)
      ((ImageView) findViewById(backgroundID)).setClickable(active);
  }


  /**
   * Called as soon as a request is sent so no second hazard, cancel or emergency tap can start
   * while one is in flight; the buttons come back through updateScreenComponents or OnSendResult.
   */
  private void disablePrimaryActionButtons()
  {
    setImageButtonState(false, R.id.imageButtonHazardCancel, R.id.textButtonHazardCancel, R.id.imageViewBGHazardCancel);
    setImageButtonState(false, R.id.imageButtonHazardSend, R.id.textButtonHazardSend, R.id.imageViewBGHazardSend);
    setImageButtonState(false, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);
  }


  /**
   * Draws the timer row for a hazard: red while the hazard timer is overdue, theme colours
   * otherwise, then the hazard timer label, the cancel button text for the current state and the
   * remaining hazard time.
   */
  private void updateHazardTime()
  {
    if (monitorState.isHazardTimeOverdue())
    {
      textViewSafetyTimeLabel.setTextColor(SL_red);
      textViewSafetyTime.setTextColor(SL_red);
    } else
    {
      textViewSafetyTimeLabel.setTextColor(SL_LabelTextColor);
      textViewSafetyTime.setTextColor(SL_FieldTextColor);
    }

    TextView textView = (TextView) findViewById(R.id.textViewSafetyTimeLabel);
    textView.setText(ScreenConstants.Codes.HAZARD_TIMER.toString(wants10Codes));

    ////the only button changes.
    if (monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD)
    {
      textView = (TextView) findViewById(R.id.textButtonHazardCancel);
      textView.setText(ScreenConstants.Codes.CANCEL_HAZARD_END.toString(wants10Codes));
    } else
    {
      textView = (TextView) findViewById(R.id.textButtonHazardCancel);
      textView.setText(ScreenConstants.Codes.CANCEL_HAZARD.toString(wants10Codes));
    }

    textViewSafetyTime.setText(monitorState.getRemainingHazardTime(this));
  }


  private void updateMonitorStatus()
  {
    textViewSafetyLinkState.setText(monitorState.getMonitorStatus(wants10Codes));
  }


  /**
   * Same as updateHazardTime for the safety timer, except the row also turns red while the safety
   * timer is disabled.
   */
  private void updateSafetyTime()
  {
    if (monitorState.isSafetyTimeOverdue() || monitorState.isSafetyTimeDisabled())
    {
      textViewSafetyTimeLabel.setTextColor(SL_red);
      textViewSafetyTime.setTextColor(SL_red);
    } else
    {
      textViewSafetyTimeLabel.setTextColor(SL_LabelTextColor);
      textViewSafetyTime.setTextColor(SL_FieldTextColor);
    }

    TextView textView = (TextView) findViewById(R.id.textViewSafetyTimeLabel);
    textView.setText(ScreenConstants.Codes.SAFETY_TIMER.toString(wants10Codes));

    ////the only button changes.
    if (monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD)
    {
      textView = (TextView) findViewById(R.id.textButtonHazardCancel);
      textView.setText(ScreenConstants.Codes.CANCEL_HAZARD_END.toString(wants10Codes));
    } else
    {
      textView = (TextView) findViewById(R.id.textButtonHazardCancel);
      textView.setText(ScreenConstants.Codes.CANCEL_HAZARD.toString(wants10Codes));
    }

    textViewSafetyTime.setText(monitorState.getRemainingSafetyTime(this));
  }


  /**
   * Colours the sign-off row red while the off time is overdue and shows the off time from the
   * copied state.
   */
  private void updateSignOffTime()
  {
    if (monitorState.isOffTimeOverdue())
    {
      textViewSignOffTimeLabel.setTextColor(SL_red);
      textViewSignOffTime.setTextColor(SL_red);
    } else
    {
      textViewSignOffTimeLabel.setTextColor(SL_LabelTextColor);
      textViewSignOffTime.setTextColor(SL_FieldTextColor);
    }

    textViewSignOffTime.setText(monitorState.getMonitorOffTime(this, false));
  }


  /**
   * Central reaction to a new monitor state. It refreshes the status and timer rows, then decides
   * whether the screen stays: monitoring off, or use not allowed, finishes it with RESULT_CANCELED
   * unless a request is still in flight. oldState is the state before the latest copy and decides
   * the RESULT_OK exit below.
   */
  private void updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE oldState)
  {
    updateMonitorStatus();
    if (monitorState.isOn())
    {
      updateSignOffTime();
      if (monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD)
        updateHazardTime();
      else
      {
        updateSafetyTime();
      }
    } else
    {
      if (!isMessageActive())
      {
        setResult(RESULT_CANCELED);
        finish();
        return;
      }
    }

    if (monitorState.isUseAllowed())
    {
      switch (monitorState.monitorState)
      {
        // A HAZARD state confirms the hazard request, so its sender is dropped; the buttons switch
        // to Reset and End, all three are enabled and the screen stays open.
        case HAZARD:
          synchronized (messageLock)
          {
            if (sendHazardMessage != null)
            {
              sendHazardMessage.Cancel();
              sendHazardMessage = null;
            }
          }

          if (!textButtonHazardSend.getText().toString().equals("Reset"))
          {
            textButtonHazardSend.setText("Reset");
            textButtonHazardCancel.setText("End");
          }

          setImageButtonState(true, R.id.imageButtonHazardCancel, R.id.textButtonHazardCancel, R.id.imageViewBGHazardCancel);
          setImageButtonState(true, R.id.imageButtonHazardSend, R.id.textButtonHazardSend, R.id.imageViewBGHazardSend);
          setImageButtonState(true, R.id.imageButtonEmergency, R.id.textButtonEmergency, R.id.imageViewBGEmergency);

          hazardActionInProgress = false;
          invalidateOptionsMenu();
          return;

        // EMERGENCY closes the screen unless it came from the emergency screen this activity
        // opened, in which case onActivityResult decides later.
        case EMERGENCY:
        {
          ////stay open while the emergency activity is in front.
          if (emergencyActivityActive)
            return;

          setResult(RESULT_CANCELED);
          finish();
          return;
        }

        // Any ASSIST state closes the screen.
        case ASSIST:
        {
          setResult(RESULT_CANCELED);
          finish();
          return;
        }

        // Only an overdue hazard timer relabels the buttons; with either timer overdue the method
        // returns here, leaving button enablement as it was.
        case OVER_DUE:
          ////overdue without an overdue timer is handled like the other states below.
          if (monitorState.isHazardTimeOverdue() || monitorState.isSafetyTimeOverdue())
          {
            if (monitorState.isHazardTimeOverdue() && !textButtonHazardSend.getText().toString().equals("Reset"))
            {
              textButtonHazardSend.setText("Reset");
              textButtonHazardCancel.setText("End");
            }

            return;
          }
          break;

        default:
          break;
      }

      // Any other usable state, or OVER_DUE with no overdue timer, re-enables send and cancel but
      // leaves the emergency button as it was.
      setImageButtonState(true, R.id.imageButtonHazardCancel, R.id.textButtonHazardCancel, R.id.imageViewBGHazardCancel);
      setImageButtonState(true, R.id.imageButtonHazardSend, R.id.textButtonHazardSend, R.id.imageViewBGHazardSend);

      hazardActionInProgress = false;

      invalidateOptionsMenu();

      // Moving from HAZARD or OVER_DUE into such a state, for example once a cancel is confirmed,
      // returns RESULT_OK; so does the first such update when launched with request reason 200.
      if (oldState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD || oldState == CalAMP_Constants.MONITOR_CENTER_STATE.OVER_DUE || startedExtraRequestReason)
      {
        setResult(RESULT_OK);
        finish();
        return;
      }
    } else
    {
      if (!isMessageActive())
      {
        setResult(RESULT_CANCELED);
        finish();
      }
    }
  }


  public void onClick_ManualLocation(View view)
  {
    allowClose = false;

    // manualLocationRunning stops a double tap from opening ManualLocationActivity twice;
    // onActivityResult with code 11 clears it.
    if (!manualLocationRunning)
    {
      onClick_ManualLocation_Block();
      Intent buttonIntent = new Intent(this, ManualLocationActivity.class);
      buttonIntent.putExtra("requestcode", 11);
      startActivityForResult(buttonIntent, 11);
    }
  }


  private void onClick_ManualLocation_Block()
  {
    manualLocationRunning = true;
    // The location marker is hidden while ManualLocationActivity is open and shown again by the
    // unblock step when it returns.
    textViewManualLocationMore.setVisibility(View.INVISIBLE);
  }


  private void onClick_ManualLocation_UnBlock()
  {
    manualLocationRunning = false;
    textViewManualLocationMore.setVisibility(View.VISIBLE);
  }


  public void onClick_HazardCancelButton(View view)
  {
    // Ignored while a request is in flight.
    if (hazardActionInProgress)
      return;

    // Outside a hazard, and with no overdue hazard timer, the button only closes the screen.
    // Otherwise it clears hazard notifications and asks for confirmation with prompt id 3; the
    // send itself happens from OnDialogResult.
    if (monitorState.monitorState != CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD && !monitorState.isHazardTimeOverdue())
    {
      ////not in hazard, cancel is really an End.
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    allowClose = false;

    monitorState.clearHazardNotifications(this);

    Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);
    dialog.adviseUser("Cancel " + ScreenConstants.Codes.HAZARD_TIMER.toString(wants10Codes) + " Timer", "Are you sure you want to cancel your " + ScreenConstants.Codes.HAZARD_TIMER.toString(wants10Codes) + " Timer?", Dialog_YesNoOK.DialogType.YES_NO, 3);
  }


  /**
   * Builds and sends the HAZARD_CANCEL request. With checkLocation true and GPS not GOOD, an empty
   * manual location stops it with a toast before any button is disabled; the resend from
   * OnSendResult passes false to skip the check.
   */
  private void onClick_HazardCancelButton_Send(boolean checkLocation)
  {
    if (safetylinkServiceIsBound)
    {
      String manualLocation = textViewManualLocation.getText().toString().trim();
      if (checkLocation)
      {
        if (indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD)
        {
          boolean msgRequired = false;

          if (manualLocation == null)
            msgRequired = true;
          else
          {
            if (manualLocation.isEmpty())
              msgRequired = true;
          }

          if (msgRequired)
          {
            Utilities.ScreenCenteredToast(this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT).show();
            return;
          }
        }
      }

      hazardActionInProgress = true;
      invalidateOptionsMenu();
      disablePrimaryActionButtons();

      String comment = editTextHazardComments.getText().toString().trim();

      // Location and comments are attached only when non-empty; no duration is sent with a cancel.
      List<ParameterPair> cancelHazardData = new ArrayList<>();
      if (!manualLocation.isEmpty())
        cancelHazardData.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manualLocation));
      if (!comment.isEmpty())
        cancelHazardData.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.HAZARD_COMMENTS, comment));

      // Creating and sending inside the lock means a callback on another thread waits until the
      // sender is stored, so its result is not dropped.
      synchronized (messageLock)
      {
        sendHazardCancelMessage = new ActivitySendMessage(this, safetylinkService);
        sendHazardCancelMessage.Send(CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD_CANCEL, cancelHazardData);
      }
    }
  }


  public void onClick_HazardSendButton(View view)
  {
    if (hazardActionInProgress)
      return;

    allowClose = false;

    monitorState.clearHazardNotifications(this);

    String comment = editTextHazardComments.getText().toString().trim();
    // Hazard notes are required; an empty or whitespace-only note only shows a toast.
    if (comment.isEmpty())
    {
      Utilities.ScreenCenteredToast(getApplicationContext(), "You MUST enter Hazard Notes first.", Toast.LENGTH_SHORT).show();
    } else
    {
      if (monitorState.isOffTimeValid())
      {
        int minutes = SEEKBAR_ORIGIN + (seekBarHazardTime.getProgress() * SEEKBAR_STEP);
        // With 30 minutes chosen the expiry is now + 1,800,000 ms. If that lies past
        // monitoringOffTime an OK warning with prompt id 2 is shown and the send waits for
        // OnDialogResult; otherwise, or with no valid off time, it is sent at once.
        long desiredHazardExpirationTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);
        ////desired hazard expiration could be before or after the expected sign off time.
        if (desiredHazardExpirationTime > monitorState.monitoringOffTime)
        {
          Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);
          dialog.adviseUser("Sign Off Warning",
            "Sign Off Time expires before your Hazard.  Your Sign Off time will be automatically extended.",
            Dialog_YesNoOK.DialogType.OK, 2);
          return;
        }
      }

      onClick_HazardSendButton_Send(true);
    }
  }


  /**
   * Builds and sends the HAZARD request, with the same GPS and manual location check as the cancel
   * path.
   */
  private void onClick_HazardSendButton_Send(boolean checkLocation)
  {
    if (safetylinkServiceIsBound)
    {
      String manualLocation = textViewManualLocation.getText().toString().trim();
      if (checkLocation)
      {
        if (indicatorStatus.statusOfGPS() != IndicatorImageManager.IndicatorState.GOOD)
        {
          boolean msgRequired = false;

          if (manualLocation == null)
            msgRequired = true;
          else
          {
            if (manualLocation.isEmpty())
              msgRequired = true;
          }

          if (msgRequired)
          {
            Utilities.ScreenCenteredToast(this, "Manual Location is Required when GPS is abnormal.", Toast.LENGTH_SHORT).show();
            return;
          }
        }
      }

      hazardActionInProgress = true;
      invalidateOptionsMenu();
      disablePrimaryActionButtons();

      String comment = editTextHazardComments.getText().toString().trim();
      int minutes = SEEKBAR_ORIGIN + (seekBarHazardTime.getProgress() * SEEKBAR_STEP);

      // The duration and location are saved before sending so the next onResume restores the
      // slider and field to them.
      UserDefaultOptions defaultOptions = new UserDefaultOptions(this, false);
      defaultOptions.putInt(UserDefaultOptions.Options.HazardDuration, minutes);
      defaultOptions.putString(UserDefaultOptions.Options.ManualLocation, manualLocation);
      defaultOptions.commit();

      List<ParameterPair> hazardData = new ArrayList<>();
      if (!manualLocation.isEmpty())
        hazardData.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, manualLocation));
      if (!comment.isEmpty())
        hazardData.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.HAZARD_COMMENTS, comment));
      // The duration is always sent, in minutes on the 10-plus-multiples-of-5 grid, while location
      // and notes are added only when present.
      hazardData.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.HAZARD_TIMER_DURATION, minutes));

      synchronized (messageLock)
      {
        sendHazardMessage = new ActivitySendMessage(this, safetylinkService);
        sendHazardMessage.Send(CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD, hazardData);
      }
    }
  }


  public void onClick_EmergencyButton(View view)
  {
    // Set before launching so onResume and the EMERGENCY branch of updateScreenComponents leave
    // the screen alone until the result under request code 6 clears it.
    emergencyActivityActive = true;
    allowClose = false;

    Intent buttonIntent = new Intent(this, EmergencyActivity.class);
    int requestReason;
    // Reason 6 for a user tap; 203 when GlobalData holds a pending state change, in which case its
    // cause is forwarded when present.
    if (GlobalData.GetStateChangeRequested() == CalAMP_Constants.ALONE_ACTION_TYPE.NULL)
      requestReason = 6;
    else
      requestReason = 203;
    buttonIntent.putExtra("requestreason", requestReason);
    if (requestReason == 203 && GlobalData.GetStateChangedRequestedCause() != null)
      buttonIntent.putExtra("RequestCause", GlobalData.GetStateChangedRequestedCause());
    startActivityForResult(buttonIntent, 6);
  }


  public void onClick_PhoneCallButton(View view)
  {
    allowClose = false;

    RCCOptions rccOptions = new RCCOptions(this);
    String number = rccOptions.getString(RCCOptions.Options.MonitorCenterPhoneNumber, "");
    // An empty number does nothing. With phone service a yes/no confirmation with prompt id 1 is
    // shown; without it an OK notice with id 99.
    if (!number.isEmpty())
    {
      if (Utilities.isPhoneAvailable(this))
      {
        Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);
        dialog.adviseUser("Contact Monitor Center", "Are you sure you want to call the Monitor Center?", Dialog_YesNoOK.DialogType.YES_NO, 1);
      } else
      {
        Dialog_YesNoOK dialog = new Dialog_YesNoOK(dialogResultListener, this);
        dialog.adviseUser("No Phone Service", "Unable to complete the call as there is currently NO phone service available.", Dialog_YesNoOK.DialogType.OK, 99);
      }
    }
  }


  @Override
  public void onClick_CallSign(View view)
  {
    ////not used.
  }


  public void onClick_MessageTextButton(View view)
  {
    if (messagesRunning)
      return;

    messagesRunning = true;
    allowClose = false;

    Intent buttonIntent = new Intent(this, MessagesActivity.class);
    buttonIntent.putExtra("requestcode", 9);
    startActivityForResult(buttonIntent, 9);
  }


  public void onClick_PreferencesButton(View view)
  {
    if (preferencesRunning)
      return;
    preferencesRunning = true;

    // The theme's darkness is remembered so onActivityResult reapplies the theme only if the
    // preferences changed it.
    wasPreferenceThemeDark = UtilitiesScreen.isThemeDark(this);

    allowClose = false;

    Intent buttonIntent = new Intent(this, PreferencesActivity.class);
    startActivityForResult(buttonIntent, 14);
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Each request code clears the matching in-progress flag; the emergency and preferences
    // returns also reapply theme and menu state.
    switch (requestCode)
    {
      case 6:
        emergencyActivityActive = false;
        UtilitiesScreen.setTheme(this);
        invalidateOptionsMenu();
        break;

      case 11:
        onClick_ManualLocation_UnBlock();
        break;

      case 9:
        messagesRunning = false;
        break;

      case 14:
        preferencesRunning = false;
        if (wasPreferenceThemeDark != UtilitiesScreen.isThemeDark(this))
          UtilitiesScreen.setTheme(this);
        invalidateOptionsMenu();
        break;
    }

    // The manual location field is reloaded from stored defaults after every returning activity,
    // whatever its request code.
    UserDefaultOptions defaultOptions = new UserDefaultOptions(this);
    textViewManualLocation.setText(defaultOptions.getString(UserDefaultOptions.Options.ManualLocation, ""));

    // An emergency screen that returns RESULT_OK while the service is no longer in HAZARD closes
    // this screen too; the state is read straight from the service, not the local copy.
    if (requestCode == 6 && safetylinkServiceIsBound && safetylinkService != null)
    {
      MonitorCenterState currentState = safetylinkService.GetCurrentMonitorState();
      if (currentState.monitorState != CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD && resultCode == RESULT_OK)
      {
        setResult(RESULT_CANCELED);
        finish();
      }
    }
  }


  /**
   * Connection and status changes are not shown on this screen; only transmit results and service
   * signals are used.
   */
  @Override
  public void onCommunicationsConnectionStatusChange(ConnectionStatus newStatus)
  {
  }


  @Override
  public void onCommunicationsStatusChange(CommunicationsState.Status newStatus, String extraInfo)
  {
  }


  @Override
  public void onCommunicationsStateChange(CommunicationsState communicationsState)
  {
  }


  @Override
  public void onCommunicationsTransmitResult(boolean isResult, int xmitPosition, String message_id)
  {
    // Passes the transmit result to the live sender, preferring the hazard sender when both exist;
    // with neither it is dropped.
    synchronized (messageLock)
    {
      if (sendHazardMessage != null)
        sendHazardMessage.TransmitResult(isResult, xmitPosition, message_id);
      else if (sendHazardCancelMessage != null)
        sendHazardCancelMessage.TransmitResult(isResult, xmitPosition, message_id);
    }
  }


  @Override
  public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE messageType, Object dataObject)
  {
    switch (messageType)
    {
      case MONITOR_STATE:
        try
        {
          final MonitorCenterState stateRaw = (MonitorCenterState) dataObject;

          // Updates flagged monitorAccepts are skipped without touching the senders or the screen.
          if (stateRaw.monitorAccepts)
            return;

          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
                /*
                Could be a response from the hazard or hazard cancel message.
                 */
              if (stateRaw.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE)
              {
                // MONITOR_CHANGE and REQUEST_STATE replies are not passed to a sender as
                // confirmations; they only lead to the screen refresh below.
                if (stateRaw.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.REQUEST_STATE)
                {
                  synchronized (messageLock)
                  {
                    if (sendHazardMessage != null)
                      sendHazardMessage.ReceiveConfirm(stateRaw);
                    else if (sendHazardCancelMessage != null)
                      sendHazardCancelMessage.ReceiveConfirm(stateRaw);
                  }
                }
              }

              // The service's current state, not stateRaw, is what gets copied and compared, so
              // the screen always reflects the service's view.
              if (safetylinkServiceIsBound)
              {
                MonitorCenterState currentState = safetylinkService.GetCurrentMonitorState();
                ////update the screen only when the state changed.
                if (!currentState.equals(monitorState))
                {
                  CalAMP_Constants.MONITOR_CENTER_STATE oldState = monitorState.monitorState;
                  synchronized (monitorState)
                  {
                    monitorState.CopyFrom(currentState);
                  }

                  updateScreenComponents(oldState);
                }
              }
            }
          });
        } catch (ClassCastException ignored)
        {
          // A data object of the wrong type is logged and otherwise ignored.
          Log.d(TAG, "BAD MonitorCenterState object");
        }
        break;

      case CONFIGURATION_INFO:
        try
        {
          final MonitorCenterConfigurationInformation info = (MonitorCenterConfigurationInformation) dataObject;
          // A zero expire date is ignored; any other value updates the expiry indicator on the UI
          // thread.
          if (info.getExpireDate() != 0)
          {
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                indicatorExpireManager.setExpireDays(info.getExpireDate());
              }
            });
          }
        } catch (ClassCastException ignored)
        {
        }
        break;

      default:
        break;
    }
  }


  @Override
  public void updateIndicatorStatus(final IndicatorStatus newStatus)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Copies the status into the field read by the location checks, shows the companion
        // indicator only when reported, and gives each indicator its own state.
        indicatorStatus.set(newStatus);
        if (newStatus.ShowCompanion())
          ((RelativeLayout) findViewById(R.id.slcStatusIndicator)).setVisibility(View.VISIBLE);
        else
          ((RelativeLayout) findViewById(R.id.slcStatusIndicator)).setVisibility(View.INVISIBLE);
        indicatorManagerSLP.update(newStatus.statusOfCompanion());

        indicatorManagerGPS.update(newStatus.statusOfGPS());
        indicatorManagerMON.update(newStatus.statusOfMON());
        indicatorManagerSVR.update(newStatus.statusOfSVR());
      }
    });
  }


  @Override
  public void OnSendResult(final int answer, final Object owner, final int token)
  {
    CalAMP_Constants.ALONE_ACTION_TYPE tempActionType;
    try
    {
      // owner should be the action type that was sent; any other type becomes NULL through the
      // caught cast.
      tempActionType = (CalAMP_Constants.ALONE_ACTION_TYPE) owner;

    } catch (ClassCastException ignored)
    {
      tempActionType = CalAMP_Constants.ALONE_ACTION_TYPE.NULL;
    }

    final CalAMP_Constants.ALONE_ACTION_TYPE actionType = tempActionType;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Token 4 for a hazard or cancel drops the live sender, relabels the buttons (Reset and
        // End after a hazard, Start and Cancel after a cancel) and re-enables send and cancel.
        // Token 4 with any other action type does nothing.
        if (token == 4)
        {
          if (actionType == CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD || actionType == CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD_CANCEL)
          {
            synchronized (messageLock)
            {
              if (sendHazardMessage != null)
              {
                sendHazardMessage.Cancel();
                sendHazardMessage = null;
              } else if (sendHazardCancelMessage != null)
              {
                sendHazardCancelMessage.Cancel();
                sendHazardCancelMessage = null;
              }
            }

            if (actionType == CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD)
            {
              textButtonHazardSend.setText("Reset");
              textButtonHazardCancel.setText("End");
            } else if (actionType == CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD_CANCEL)
            {
              textButtonHazardSend.setText("Start");
              textButtonHazardCancel.setText("Cancel");
            }

            setImageButtonState(true, R.id.imageButtonHazardSend, R.id.textButtonHazardSend, R.id.imageViewBGHazardSend);
            setImageButtonState(true, R.id.imageButtonHazardCancel, R.id.textButtonHazardCancel, R.id.imageViewBGHazardCancel);

            hazardActionInProgress = false;
          }
        } else
        {
          switch (answer)
          {
            // Answer 0 drops the live sender and sends again without the GPS check; any action
            // type other than HAZARD, including NULL, resends the cancel.
            case 0:
              synchronized (messageLock)
              {
                if (sendHazardMessage != null)
                {
                  sendHazardMessage.Cancel();
                  sendHazardMessage = null;
                } else if (sendHazardCancelMessage != null)
                {
                  sendHazardCancelMessage.Cancel();
                  sendHazardCancelMessage = null;
                }
              }

              ////send again without the location check.
              if (actionType == CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD)
                onClick_HazardSendButton_Send(false);
              else
                onClick_HazardCancelButton_Send(false);
              break;

            // Answer 2 drops the live sender and closes the screen with RESULT_CANCELED.
            case 2:
              synchronized (messageLock)
              {
                if (sendHazardMessage != null)
                {
                  sendHazardMessage.Cancel();
                  sendHazardMessage = null;
                } else if (sendHazardCancelMessage != null)
                {
                  sendHazardCancelMessage.Cancel();
                  sendHazardCancelMessage = null;
                }
              }

              setResult(RESULT_CANCELED);
              finish();
              break;


            // Answers 1 and 5 drop the live sender and re-enable send and cancel whatever the
            // action was. If use is no longer allowed, updateScreenComponents runs with INVALID,
            // which cannot take the RESULT_OK path and finishes once no sender remains.
            case 1:
            case 5:
              synchronized (messageLock)
              {
                if (sendHazardMessage != null)
                {
                  sendHazardMessage.Cancel();
                  sendHazardMessage = null;
                } else if (sendHazardCancelMessage != null)
                {
                  sendHazardCancelMessage.Cancel();
                  sendHazardCancelMessage = null;
                }
              }

              if (actionType == CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD)
              {
                setImageButtonState(true, R.id.imageButtonHazardCancel, R.id.textButtonHazardCancel, R.id.imageViewBGHazardCancel);
                setImageButtonState(true, R.id.imageButtonHazardSend, R.id.textButtonHazardSend, R.id.imageViewBGHazardSend);
              } else
              {
                setImageButtonState(true, R.id.imageButtonHazardCancel, R.id.textButtonHazardCancel, R.id.imageViewBGHazardCancel);
                setImageButtonState(true, R.id.imageButtonHazardSend, R.id.textButtonHazardSend, R.id.imageViewBGHazardSend);
              }

              hazardActionInProgress = false;
              invalidateOptionsMenu();

              if (!monitorState.isUseAllowed())
                updateScreenComponents(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
              break;


            default:
              // Any other answer only shows a success toast, and only for token 3.
              if (token == 3)
              {
                String command = "";
                if (actionType == CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD)
                  command = "Hazard";
                else if (actionType == CalAMP_Constants.ALONE_ACTION_TYPE.HAZARD_CANCEL)
                  command = "Cancel";

                Utilities.ScreenCenteredToast(getApplicationContext(), command + " Sent Successfully.", Toast.LENGTH_SHORT).show();
              }
              break;
          }
        }
      }
    });
  }


  private void setDialogResultListener()
  {
    // Kept in a field so dialogs created in click handlers all report back to OnDialogResult.
    dialogResultListener = this;
  }


  @Override
  public void OnDialogResult(int requestCode, int result, Context caller)
  {
    // With requestCode 0, result 1 (the phone prompt's id) asks for the call permission and result
    // 3 (the cancel prompt's id) sends the cancel with the location check. With requestCode 2,
    // result 2 (the sign-off warning's id) sends the hazard. Any other combination does nothing.
    if (requestCode == 0)
    {
      if (result == 1)
        ((Activity) caller).runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            requestPermissions(PHONE_CALL_PERMISSIONS);
          }
        });
      else if (result == 3)
        ((Activity) caller).runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            onClick_HazardCancelButton_Send(true);
          }
        });
    } else if (requestCode == 2)
    {
      if (result == 2)
        ((Activity) caller).runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            onClick_HazardSendButton_Send(true);
          }
        });
    }
  }


  private static final boolean EnableLog = false;

  private static final int PROMPT_AREYOUSURE_PHONE_MONITOR = 1;
  private static final int PROMPT_SIGNOFF_WARNING = 2;
  private static final int PROMPT_CANCEL_HAZARD_WARNING = 3;
  private static final int PROMPT_NO_CALL_SERVICE = 99;

  private DialogResultListener dialogResultListener;

  /**
   * Compared with Arrays.deepEquals in onPermissionsGranted, so the call starts only when exactly
   * this permission set was granted.
   */
  private final String[] PHONE_CALL_PERMISSIONS = new String[]{Manifest.permission.CALL_PHONE};

  @Override
  protected void onPermissionsGranted(String... permissions)
  {
    super.onPermissionsGranted(permissions);
    if (Arrays.deepEquals(PHONE_CALL_PERMISSIONS, permissions))
    {
      RCCOptions options = new RCCOptions(this);
      // The number is read again at grant time, not taken from the earlier check.
      Utilities.startCall(this, options.getString(RCCOptions.Options.MonitorCenterPhoneNumber, ""));
    }
  }


  private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      String action = intent.getAction();
      // An escalation alert shows its text, empty if the extra is missing, and cancels the
      // matching notification.
      if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action))
      {
        GlobalData.GetEscalationAlertStatus();
        String msg = intent.getStringExtra("escalation_alert_text");
        if (msg == null)
          msg = "";
        Utilities.generateAlertDialog(HazardActivity.this, msg);
        notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
      } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action))
      {
        GlobalData.GetMessageAlertStatus();
        // A missing id is sent on as -1. The read broadcast goes out before the dialog is shown.
        long messageID = intent.getLongExtra("message_alert_id", -1);

        Intent readIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
        readIntent.putExtra("message_alert_id", messageID);
        LocalBroadcastManager.getInstance(HazardActivity.this).sendBroadcast(readIntent);

        Utilities.generateMessageAlertDialog(HazardActivity.this, intent.getStringExtra("message_alert_msg"));

        notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
      }
    }
  };


  @Override
  public boolean onLongClick(View v)
  {
    allowClose = false;
    // Clears the field and the stored value so a later send carries no manual location.
    textViewManualLocation.setText("");

    UserDefaultOptions defaultOptions = new UserDefaultOptions(this, false);
    // Writes only when a stored location exists, so an already empty value is not committed again.
    if (!defaultOptions.getString(UserDefaultOptions.Options.ManualLocation, "").isEmpty())
    {
      defaultOptions.putString(UserDefaultOptions.Options.ManualLocation, "");
      defaultOptions.commit();
    }

    return true;
  }


  /**
   * Runs on the UI thread once a second. While monitoring is on it refreshes the sign-off row and
   * either the hazard or the safety row, choosing the hazard row when in HAZARD or when the hazard
   * timer is overdue; each row is drawn only when its time is valid.
   */
  private final Runnable timerExpired = new Runnable()
  {
    public void run()
    {
      if (monitorState.isOn())
      {
        if (monitorState.isOffTimeValid())
          updateSignOffTime();

        if (monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD || monitorState.isHazardTimeOverdue())
        {
          if (monitorState.isHazardTimeValid())
            updateHazardTime();
        } else
        {
          if (monitorState.isSafetyTimeValid())
            updateSafetyTime();
        }
      }

      // While use is allowed, each live sender checks its own monitor timeout on every tick.
      if (monitorState.isUseAllowed())
      {
        synchronized (messageLock)
        {
          if (sendHazardMessage != null)
            sendHazardMessage.CheckMonitorTimeout();

          if (sendHazardCancelMessage != null)
            sendHazardCancelMessage.CheckMonitorTimeout();
        }
      }
    }
  };

  private void startCheckTimer()
  {
    if (checkTimer == null)
    {
      // The timer thread is a daemon, so it does not keep the process alive; the first run comes
      // after 1000 ms and then every 1000 ms.
      checkTimer = new Timer(getClass().getSimpleName() + " Timer", true);

      int DELAY = 1000;
      int INTERVAL = 1000;

      TimerTask timerTask = new TimerTask()
      {
        public void run()
        {
          timerMethod();
        }
      };

      checkTimer.schedule(timerTask, DELAY, INTERVAL);
    }
  }


  private void stopCheckTimer()
  {
    // A cancelled Timer cannot be scheduled again, so the field is cleared and the next onStart
    // creates a new one.
    if (checkTimer != null)
    {
      checkTimer.cancel();
      checkTimer.purge();
      checkTimer = null;
    }
  }


  private void timerMethod()
  {
    ////This method is called directly by the timer and runs in the timer thread.
    if (activityVisible)
    {
      // Only posts when visible, so ticks that come while the screen is hidden do no UI work.
      runOnUiThread(timerExpired);
    }
  }

}
