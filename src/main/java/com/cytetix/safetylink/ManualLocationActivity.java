/*
 * Lets the user edit a free-text manual location while showing the latest GPS fix and a list of
 * recently used locations. onCreate loads the saved text and stored recent records. onStart binds
 * SafetyLinkService, which then pushes location and indicator updates through listener callbacks
 * that are moved onto the UI thread. onBackPressed cleans the text, moves it to the newest end of
 * the recent list, saves it if it changed and returns RESULT_OK only in that case; a dirty recent
 * list is written out in onDestroy. When started with the emergency extra, a one-second timer
 * calls onBackPressed once a 30-second deadline passes, and each user interaction pushes that
 * deadline back.
 */
package com.cytetix.safetylink;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.MessageRecord;
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.IndicatorImageManager;
import com.cytetix.common.LocationFormatter;
import com.cytetix.common.LocationFormatter.LocationElementTypes;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.RecentLocationRecord;
import com.cytetix.configuration.StorageRecentLocations;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.configuration.UserDefaultOptions.Options;
import com.cytetix.control.WatchedEditText;
import com.cytetix.control.WatchedEditText.WatchedKeyCallback;
import com.cytetix.location.LocationPosition;
import com.cytetix.location.LocationQuality;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IndicatorStatus;
import com.cytetix.service.SafetyLinkIndicatorStatusListener;
import com.cytetix.service.SafetyLinkLocationListener;
import com.cytetix.service.SafetyLinkService;
import com.cytetix.service.SafetyLinkService.SafetyLinkBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ManualLocationActivity extends Activity implements OnItemClickListener, OnItemLongClickListener,
    SafetyLinkIndicatorStatusListener, SafetyLinkLocationListener,WatchedKeyCallback
{
  // Time interval allowed for user to complete manual location and return to SafetyLink.
  private final static long TimeTillDone = 30 * 1000;

  /**
   * Optional string extra; when present, onCreate puts it in the manual location label instead of
   * the layout's text.
   */
  public final static String EXTRA_LABEL_NAME = "extraLabelName";

  /**
   * Boolean extra, false if absent; when true, onCreate arms the auto-finish deadline in
   * emergencyDoneTime.
   */
  public final static String EXTRA_EMERGENCY_START = "extraEmergencyStart";

  // IMAGES
  private ImageView indicatorImageGPS;

  // ICON MANAGERS
  private IndicatorImageManager indicatorManagerGPS;

  // TEXT VIEWS
  private TextView textViewAltitude;

  private TextView textViewHorizontalAccuracy;

  private TextView textViewAge;

  private TextView textViewLatitude;

  private TextView textViewLongitude;

  private TextView textViewSpeed;

  private TextView textViewCourse;

  private TextView textViewDistance;

  /**
   * Reports IME key actions back through watchedKeyPressOccurred, because onCreate registers this
   * activity as its callback.
   */
  private WatchedEditText watchedEditTextManualLocation;

  /**
   * Starts hidden and is shown when the field holds non-empty text; onClick_EraseManualLocation
   * hides it again.
   */
  private ImageView imageViewErase;

  private ListView listViewRecentLocationList;

  /**
   * Trimmed text last read from the edit field; onBackPressed overwrites it with the cleaned value
   * that gets saved.
   */
  private String manualLocation;

  /**
   * Snapshot of the saved value at creation; onBackPressed compares the cleaned text against it to
   * choose RESULT_OK or RESULT_CANCELED.
   */
  private String originalManualLocation;

  // Used to keep GPS information synchronized
  private Object lock = new Object();

  /**
   * 0 = degrees, 1 = degrees and minutes, 2 = degrees, minutes and seconds; passed to every
   * LocationFormatter call.
   */
  int formatDMS;

  private boolean showMetricUnits;

  /**
   * Copy of the most recent fix shown on screen, or null before the first one; written under lock
   * in updateScreenComponents and used for unit redraws, distances and the coordinates of new
   * recent records.
   */
  private Location lstLocation;

  /**
   * Ordered oldest first: new entries are appended at the end and trimming removes from index 0,
   * while the adapter displays the list reversed so the newest appears on top.
   */
  private List<RecentLocationRecord> recentLocationRecords = new ArrayList<RecentLocationRecord>();

  /**
   * Set by every change to recentLocationRecords so that onDestroy writes the list to storage only
   * when something changed.
   */
  private boolean recentLocationRecordsDirty;

  private IndicatorStatus indicatorStatus = new IndicatorStatus();

  /**
   * Set in onServiceConnected and cleared on disconnect or in onDestroy; code that calls it checks
   * safetylinkServiceIsBound first.
   */
  private SafetyLinkService safetylinkService;

  private ServiceConnection safetylinkConnection;

  private boolean safetylinkServiceIsBound;

  private boolean extraEmergencyStart;

  private Timer checkTimer;

  /**
   * Deadline on the elapsedRealtime clock for the automatic finish; 0 means no deadline is armed,
   * and once it is 0 restartDoneTime does not re-arm it.
   */
  private AtomicLong emergencyDoneTime = new AtomicLong();

  /**
   * Registered in onResume and unregistered in onPause, so alerts only reach this receiver while
   * the activity is in the foreground.
   */
  private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      String action = intent.getAction();
      if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action))
      {
        GlobalData.GetEscalationAlertStatus();
        String message = intent.getStringExtra("escalation_alert_text");
        // A missing text extra becomes an empty string so the dialog always receives a string.
        if (message == null)
        {
          message = "";
        }
        Utilities.generateAlertDialog(ManualLocationActivity.this, message);
        // The alert is now shown as a dialog, so the matching status-bar notification is removed.
        notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
      }
      else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action))
      {
        GlobalData.GetMessageAlertStatus();
        // The id defaults to -1 when the extra is missing; the same id is echoed in a
        // message_alert_read broadcast.
        long id = intent.getLongExtra("message_alert_id", -1);
        Intent idx = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
        idx.putExtra("message_alert_id", id);
        LocalBroadcastManager.getInstance(ManualLocationActivity.this).sendBroadcast(idx);
        Utilities.generateMessageAlertDialog(ManualLocationActivity.this,
            intent.getStringExtra("message_alert_msg"));
        notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
      }
    }
  };

  @Override
  protected void attachBaseContext(Context newBase)
  {
    // Set font style for activity.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  /**
   * Builds the UI, loads the saved manual location and recent records, reads the display format
   * preferences, and arms the emergency deadline if the extra asks for it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    UtilitiesScreen.setTheme(this);
    setContentView(R.layout.activity_manual_location);
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setLogo(UtilitiesScreen.getThemeLogo(this));
    actionBar.setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_manual_location, R.attr.SL_RegularFont,
        this));

    watchedEditTextManualLocation = (WatchedEditText)findViewById(R.id.watchedEditTextManualLocation);
    imageViewErase = (ImageView)findViewById(R.id.imageViewErase);
    // Hidden by default; it is shown only if the loaded text turns out to be non-empty.
    imageViewErase.setVisibility(View.INVISIBLE);
    indicatorImageGPS = (ImageView)findViewById(R.id.imageGPS);
    indicatorManagerGPS = new IndicatorImageManager(this, indicatorImageGPS);

    textViewAge = (TextView)findViewById(R.id.textViewAge);
    textViewLatitude = (TextView)findViewById(R.id.textViewLatitude);
    textViewLongitude = (TextView)findViewById(R.id.textViewLongitude);
    textViewSpeed = (TextView)findViewById(R.id.textViewSpeed);
    textViewCourse = (TextView)findViewById(R.id.textViewCourse);
    textViewAltitude = (TextView)findViewById(R.id.textViewAltitude);
    textViewHorizontalAccuracy = (TextView)findViewById(R.id.textViewHorizontalAccuracy);
    textViewDistance = (TextView)findViewById(R.id.textViewDistance);

    listViewRecentLocationList = (ListView)findViewById(R.id.listViewRecentLocationList);
    // The adapter reads the recentLocationRecords field on every call, so it sees the list that
    // replaces the field a few lines below.
    listViewRecentLocationList.setAdapter(new RecentLocationAdapter(this));
    listViewRecentLocationList.setOnItemClickListener(this);
    listViewRecentLocationList.setOnItemLongClickListener(this);

    recentLocationRecords = new StorageRecentLocations(this).getRecords();
    UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
    manualLocation = userDefaultOptions.getString(Options.ManualLocation, "");
    watchedEditTextManualLocation.setText(manualLocation);
    if ((manualLocation != null) && (!manualLocation.isEmpty()))
    {
      imageViewErase.setVisibility(View.VISIBLE);
    }
    // Taken before any editing so that onBackPressed can tell whether the user changed the value.
    originalManualLocation = manualLocation;

    // Determine How to Display Location
    formatDMS = getFormatDMS();
    showMetricUnits = getShowMetricUnits();

    // Check for label override
    String label = getIntent().getStringExtra(EXTRA_LABEL_NAME);
    if (label != null)
    {
      ((TextView)findViewById(R.id.textViewManualLocationLabel)).setText(label);
    }
    extraEmergencyStart = getIntent().getBooleanExtra(EXTRA_EMERGENCY_START, false);
    if (extraEmergencyStart)
    {
      // Arms the automatic finish: for example, started at elapsedRealtime 100000, the deadline
      // becomes 130000.
      emergencyDoneTime.set(SystemClock.elapsedRealtime() + TimeTillDone);
    }
    else
    {
      // 0 keeps timerExpired from ever calling onBackPressed in a non-emergency session.
      emergencyDoneTime.set(0);
    }
    watchedEditTextManualLocation.setFilters(new InputFilter[]
    { new EmojiInputFilter() });
    watchedEditTextManualLocation.setCallback(this);

    // Handle volume buttons on this activity.
    setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
  }

  /**
   * Any stored value that matches neither the degrees resource nor the minutes resource gives 2,
   * so degrees, minutes and seconds is the fallback.
   */
  private int getFormatDMS()
  {
    // 0 = Degrees
    // 1 = Degrees and Minutes
    // 2 = Degrees Minutes and Seconds
    String value = PreferenceManager.getDefaultSharedPreferences(this).getString(
        getResources().getString(R.string.preferences_display_units_location), "");
    if (value.equals(getResources().getString(R.string.ShowDegreesValue)))
    {
      return 0;
    }
    else if (value.equals(getResources().getString(R.string.ShowMinutesValue)))
    {
      return 1;
    }
    return 2;
  }

  private boolean getShowMetricUnits()
  {
    String value = PreferenceManager.getDefaultSharedPreferences(this).getString(
        getResources().getString(R.string.preferences_display_units_linear), "");
    // Only an exact match with the metric resource value selects metric; any other stored value
    // means imperial.
    return value.equals(getResources().getString(R.string.MetricValue));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.manual_location_activity, menu);
    UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
    return true;
  }

  /**
   * Every menu action first extends the emergency deadline. Format and cancel actions return
   * directly. Done and delete-all break out and also reach the superclass handler.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    restartDoneTime();
    // Handle action bar item clicks here.
    switch (item.getItemId())
    {
    case R.id.menu_done:
      // Done goes through onBackPressed so it follows the same save and result path as the back
      // key.
      onBackPressed();
      break;
    case R.id.menu_cancel:
      setResult(RESULT_CANCELED);
      finish();
      return true;
    case android.R.id.home:
      setResult(RESULT_CANCELED);
      finish();
      return true;
    case R.id.menu_delete_all:
      recentLocationRecords.clear();
      // The cleared list is written to storage only in onDestroy, through the dirty flag.
      recentLocationRecordsDirty = true;
      ((RecentLocationAdapter)listViewRecentLocationList.getAdapter()).notifyDataSetChanged();
      break;
    case R.id.menu_metric:
      updateUnitsFormat(true);
      return true;
    case R.id.menu_imperial:
      updateUnitsFormat(false);
      return true;
    case R.id.menu_location_d:
      updatePositionFormat(0);
      return true;
    case R.id.menu_location_dm:
      updatePositionFormat(1);
      return true;
    case R.id.menu_location_dms:
      updatePositionFormat(2);
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Binds to the service only when no connection object exists yet, so repeated starts do not bind
   * twice. The check timer is started here, and startCheckTimer does nothing if the timer is
   * already running; it is stopped only in onDestroy.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // Connect to the SafetyLinkService
    if (safetylinkConnection == null)
    {
      safetylinkConnection = new ServiceConnection()
      {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
          // Called when the connection is made.
          SafetyLinkBinder binder = (SafetyLinkBinder)rawBinder;
          safetylinkService = binder.getService();
          // The bound flag is set before updateScreenComponents is called, so the first redraw can
          // already show the distance to the last transmitted location.
          safetylinkServiceIsBound = true;
          // These listener registrations are undone in onDestroy.
          safetylinkService.addSafetyLinkLocationListener(ManualLocationActivity.this);
          safetylinkService.addSafetyLinkIndicatorStatusListener(ManualLocationActivity.this);

          LocationPosition locPosition = safetylinkService.GetLastLocation();
          Location location = null;
          if (locPosition != null)
          {
            location = locPosition.GetPosition();
          }
          // With no last location this call returns without changing the views.
          updateScreenComponents(location);

          indicatorStatus.set(safetylinkService.GetCurrentIndicatorStatus());
          updateIndicatorStatus(indicatorStatus);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
          // Received if the service crashes (not if we crash).
          safetylinkServiceIsBound = false;
          safetylinkService = null;
        }
      };
      Intent intent = new Intent(this, com.cytetix.service.SafetyLinkService.class);
      bindService(intent, safetylinkConnection, Context.BIND_AUTO_CREATE);
    }
    startCheckTimer();
  }

  /**
   * If a state change request is pending, the activity finishes with RESULT_CANCELED before
   * registering the receiver or showing any dialogs.
   */
  @Override
  public void onResume()
  {
    super.onResume();

    ALONE_ACTION_TYPE alone = GlobalData.GetStateChangeRequested();
    if (alone != CalAMP_Constants.ALONE_ACTION_TYPE.NULL)
    {
      // Some external method requested to change SafetyLink state.
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    // Make sure that the recent location list is properly viewed.
    ((RecentLocationAdapter)listViewRecentLocationList.getAdapter()).notifyDataSetChanged();

    IntentFilter filter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
    filter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
    LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, filter);
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (GlobalData.GetEscalationAlertStatus())
    {
      notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
      Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
    }
    // Messages can only be listed through the bound service. Each unread message is marked read
    // and shown in its own dialog.
    if (safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus())
    {
      notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
      List<MessageRecord> messagesReceived = safetylinkService.GetMessagesReceived();
      for (MessageRecord record : messagesReceived)
      {
        if (record.getUnread())
        {
          safetylinkService.MarkMessageRead(record.getId());
          Utilities.generateMessageAlertDialog(this, record.getText());
        }
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
    Utilities.hideKeyboard(this);
  }

  /**
   * Cleanup happens in a fixed order. The deadline is cleared, callbacks and the timer are
   * detached, the recent list is saved if it changed, service listeners are removed, and then the
   * service is unbound.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // A timerExpired already queued on the UI thread then finds 0 and does nothing.
    emergencyDoneTime.set(0);

    watchedEditTextManualLocation.setCallback(null);
    stopCheckTimer();
    listViewRecentLocationList.setOnItemLongClickListener(null);
    listViewRecentLocationList.setOnItemClickListener(null);
    indicatorManagerGPS.cancel();

    if (recentLocationRecordsDirty)
    {
      new StorageRecentLocations(this, false).saveRecords(recentLocationRecords);
    }

    if (safetylinkService != null)
    {
      safetylinkService.removeSafetyLinkLocationListener(this);
      safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
    }
    safetylinkServiceIsBound = false;
    if (safetylinkConnection != null)
    {
      unbindService(safetylinkConnection);
      safetylinkConnection = null;
      safetylinkService = null;
    }
  }

  /**
   * Trims the text, cuts it to three non-blank lines and moves it to the newest end of the recent
   * list. It saves the text and returns RESULT_OK only if it differs from the value at creation.
   * For example, if the original is "Dock 4", typing "  Dock 4 " gives RESULT_CANCELED, while
   * "dock 4" gives RESULT_OK and replaces the "Dock 4" recent entry.
   */
  @Override
  public void onBackPressed()
  {
    // Disarmed first so the timer cannot call onBackPressed a second time while this call is
    // finishing.
    emergencyDoneTime.set(0);

    // Only update manual location.
    manualLocation = watchedEditTextManualLocation.getText().toString().trim();
    manualLocation = updateRecentLocations(manualLocation);
    // Shows the cleaned text, which may be shorter than what was typed after limitLines.
    watchedEditTextManualLocation.setText(manualLocation);

    boolean instructionChanged;
    if (!manualLocation.equals(originalManualLocation))
    {
      instructionChanged = true;
      UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this, false);
      // The preference is written only when the stored value actually differs, which avoids an
      // unneeded commit.
      if (!userDefaultOptions.getString(Options.ManualLocation, "").equals(manualLocation))
      {
        userDefaultOptions.putString(Options.ManualLocation, manualLocation);
        userDefaultOptions.commit();
      }
    }
    else
    {
      instructionChanged = false;
    }

    if (instructionChanged)
    {
      setResult(RESULT_OK);
    }
    else
    {
      setResult(RESULT_CANCELED);
    }
    // Leave the activity.
    finish();
  }

  /**
   * Also called from onItemClick with a null view after a recent entry has been copied into the
   * field; it never hides the erase button.
   */
  public void onClick_ManualLocation(View view)
  {
    restartDoneTime();
    manualLocation = watchedEditTextManualLocation.getText().toString().trim();
    watchedEditTextManualLocation.setText(manualLocation);
    if (!manualLocation.isEmpty())
    {
      imageViewErase.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    restartDoneTime();
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Done and Next actions close the soft keyboard; any watched key still counts as activity and
   * extends the deadline.
   */
  @Override
  public void watchedKeyPressOccurred(int key)
  {
    if ((key == EditorInfo.IME_ACTION_DONE) || (key == EditorInfo.IME_ACTION_NEXT))
    {
      Utilities.hideKeyboard(this);
    }
    restartDoneTime();
  }

  /**
   * Extends the deadline only while it is armed. For example, an interaction at 125000 moves a
   * 130000 deadline to 155000, but a deadline of 0 stays 0.
   */
  private void restartDoneTime()
  {
    if (extraEmergencyStart && (emergencyDoneTime.get() != 0))
    {
      emergencyDoneTime.set(SystemClock.elapsedRealtime() + TimeTillDone);
    }
  }

  public void onClick_EraseManualLocation(View view)
  {
    restartDoneTime();
    manualLocation = "";
    watchedEditTextManualLocation.setText(manualLocation);
    imageViewErase.setVisibility(View.INVISIBLE);
  }

  /**
   * Finds the row's text through the erase icon's parent layout and removes the first record whose
   * text matches it exactly, case included. Any failure of the casts or lookups is swallowed, so
   * an unexpected view layout does nothing.
   */
  public void onClick_EraseRecentLocation(View view)
  {
    restartDoneTime();
    try
    {
      ImageView imageViewErase = (ImageView)view;
      LinearLayout linearLayoutRecentLocationErase = (LinearLayout)imageViewErase.getParent();
      TextView textViewRecentLocation = (TextView)linearLayoutRecentLocationErase
          .findViewById(R.id.textViewRecentLocationItem);
      String recentLocation = textViewRecentLocation.getText().toString().trim();
      for (RecentLocationRecord record : recentLocationRecords)
      {
        if (recentLocation.equals(record.getText()))
        {
          recentLocationRecords.remove(record);
          recentLocationRecordsDirty = true;
          ((RecentLocationAdapter)listViewRecentLocationList.getAdapter()).notifyDataSetChanged();
          // Leaving the for-each right after remove avoids iterating a list that was changed
          // inside the loop.
          break;
        }
      }
    }
    catch (Exception ex)
    {
      ;
    }
  }

  /**
   * Values outside 0 to 2 skip the preference write but still redraw latitude and longitude with
   * the current format.
   */
  public void updatePositionFormat(int value)
  {
    // 0 = Degrees
    // 1 = Degrees and Minutes
    // 2 = Degrees Minutes and Seconds
    if ((value == 0) || (value == 1) || (value == 2))
    {
      formatDMS = value;
      String format = "";
      if (formatDMS == 0)
      {
        format = getResources().getString(R.string.ShowDegreesValue);
      }
      else if (formatDMS == 1)
      {
        format = getResources().getString(R.string.ShowMinutesValue);
      }
      else
      {
        format = getResources().getString(R.string.ShowSecondsValue);
      }
      try
      {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getResources().getString(R.string.preferences_display_units_location), format).commit();
      }
      catch (Exception ex)
      {
        ;
      }
    }
    Location location = null;
    // The fix is copied under lock, and the slower formatting then runs on that copy outside the
    // lock.
    synchronized (lock)
    {
      if (lstLocation != null)
      {
        location = new Location(lstLocation);
      }
    }
    if (location != null)
    {
      textViewLatitude.setText(LocationFormatter.getLocationText(LocationElementTypes.LATITUDE, location, formatDMS,
          showMetricUnits, this));
      textViewLongitude.setText(LocationFormatter.getLocationText(LocationElementTypes.LONGITUDE, location, formatDMS,
          showMetricUnits, this));
    }
  }

  /**
   * Saves the unit choice and redraws speed, altitude, accuracy and distance from the last fix;
   * before the first fix only the preference is written.
   */
  public void updateUnitsFormat(boolean showMetrics)
  {
    showMetricUnits = showMetrics;
    try
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = prefs.edit();
      editor
          .putString(
              getResources().getString(R.string.preferences_display_units_linear),
              (showMetricUnits ? getResources().getString(R.string.MetricValue) : getResources().getString(
                  R.string.ImperialValue))).commit();
    }
    catch (Exception ex)
    {
      ;
    }
    if (lstLocation == null)
    {
      return;
    }

    textViewSpeed.setText(LocationFormatter.getLocationText(LocationElementTypes.SPEED, lstLocation, formatDMS,
        showMetricUnits, this));
    textViewAltitude.setText(LocationFormatter.getLocationText(LocationElementTypes.ALTITUDE, lstLocation, formatDMS,
        showMetricUnits, this));
    textViewHorizontalAccuracy.setText(LocationFormatter.getLocationText(LocationElementTypes.ACCURACY, lstLocation,
        formatDMS, showMetricUnits, this));

    if (safetylinkServiceIsBound)
    {
      LocationPosition locationAlert = safetylinkService.GetLastLocationTransmitted();
      if (locationAlert == null)
      {
        textViewDistance.setText("");
      }
      else
      {
        textViewDistance.setText(getDistanceString(lstLocation.distanceTo(locationAlert.GetPosition())));
      }
    }
  }

  /**
   * Null or empty text is returned unchanged and the list is left alone. For example, with [A, B,
   * C] and text "b", B is removed by a case-insensitive match and "b" is appended, giving [A, C,
   * b]; with a maximum of 2 the oldest is dropped, giving [C, b]. The coordinates stay 0.0 when no
   * fix has been seen.
   */
  private String updateRecentLocations(String text)
  {
    if ((text != null) && (!text.isEmpty()))
    {
      text = limitLines(text);

      // Check if this text is already in the list of Recent Locations.
      RecentLocationRecord foundRecord;
      for (int ndx = 0; ndx < recentLocationRecords.size(); ++ndx)
      {
        foundRecord = recentLocationRecords.get(ndx);
        if (text.equalsIgnoreCase(foundRecord.getText()))
        {
          recentLocationRecords.remove(foundRecord);
          break;
        }
      }

      // Add new Recent Location to the list.
      RecentLocationRecord recentLocationRecord = new RecentLocationRecord(true, System.currentTimeMillis(), 0.0, 0.0,
          text);
      if (lstLocation != null)
      {
        recentLocationRecord.setLatitude(lstLocation.getLatitude());
        recentLocationRecord.setLongitude(lstLocation.getLongitude());
      }
      recentLocationRecords.add(recentLocationRecord);
      recentLocationRecordsDirty = true;

      // Check if the list has grown too large.
      int maximumRecordIndex = getResources().getInteger(R.integer.MaximumRecentLocations);
      // Removes from the front because index 0 holds the oldest record.
      while (recentLocationRecords.size() > maximumRecordIndex)
      {
        // Remove the oldest record(s).
        recentLocationRecords.remove(0);
      }
    }
    return text;
  }

  /**
   * Keeps at most three non-blank lines, each trimmed. For example, "  Bay 3\n\n Gate A \nRow
   * 2\nLevel 1" becomes "Bay 3\nGate A\nRow 2".
   */
  private String limitLines(String text)
  {
    if ((text != null) && (!text.isEmpty()))
    {
      int MaximumLines = 3;
      String cooked = "";
      String line;
      String[] lines = text.trim().split("\n");
      int lineNumber = 0;
      for (int ndx = 0; ndx < lines.length; ++ndx)
      {
        if (lineNumber >= MaximumLines)
        {
          // No more lines to transfer.
          break;
        }
        line = lines[ndx].trim();
        if (line.isEmpty())
        {
          continue;
        }
        cooked += line + "\n";
        ++lineNumber;
      }
      text = cooked.trim();
    }
    return text;
  }

  /**
   * A null fix leaves every view unchanged. The distance is shown only while the service is bound,
   * and the fix is stored under lock last so that later unit and format redraws use it.
   */
  private void updateScreenComponents(Location location)
  {
    if (location == null)
    {
      return;
    }

    textViewAge.setText(LocationFormatter.getLocationText(LocationElementTypes.FIX_TIME, location, formatDMS,
        showMetricUnits, this));
    textViewLatitude.setText(LocationFormatter.getLocationText(LocationElementTypes.LATITUDE, location, formatDMS,
        showMetricUnits, this));
    textViewLongitude.setText(LocationFormatter.getLocationText(LocationElementTypes.LONGITUDE, location, formatDMS,
        showMetricUnits, this));
    textViewSpeed.setText(LocationFormatter.getLocationText(LocationElementTypes.SPEED, location, formatDMS,
        showMetricUnits, this));
    textViewCourse.setText(LocationFormatter.getLocationText(LocationElementTypes.HEADING, location, formatDMS,
        showMetricUnits, this));
    textViewAltitude.setText(LocationFormatter.getLocationText(LocationElementTypes.ALTITUDE, location, formatDMS,
        showMetricUnits, this));
    textViewHorizontalAccuracy.setText(LocationFormatter.getLocationText(LocationElementTypes.ACCURACY, location,
        formatDMS, showMetricUnits, this));

    if (safetylinkServiceIsBound)
    {
      LocationPosition locationAlert = safetylinkService.GetLastLocationTransmitted();
      if (locationAlert == null)
      {
        textViewDistance.setText("");
      }
      else
      {
        textViewDistance.setText(getDistanceString(location.distanceTo(locationAlert.GetPosition())));
      }
    }

    synchronized (lock)
    {
      lstLocation = new Location(location);
    }
  }

  /**
   * Takes a distance in metres. Metric switches to km at 1000 m, so 1500 gives "1.50 km". Imperial
   * converts to feet and switches to miles at 5280 ft: 2000 m is 6561.68 ft, which gives "1.24
   * mi", and 100 m gives "328.08 ft".
   */
  private String getDistanceString(double distance)
  {
    String typeSuffix;
    if (showMetricUnits)
    {
      if (distance >= 1000)
      {
        distance = distance / 1000;
        typeSuffix = "km";
      }
      else
      {
        typeSuffix = "m";
      }
    }
    else
    {
      // Meters to feet.
      distance = distance * 3.280839895013;
      if (distance >= 5280)
      {
        // Feet to miles.
        distance = distance * 0.0001893939393939;
        typeSuffix = "mi";
      }
      else
      {
        typeSuffix = "ft";
      }
    }
    // String.format without a locale uses the default locale, so the decimal separator can differ
    // by device.
    return String.format("%.2f %s", distance, typeSuffix);
  }

  /**
   * Copies the chosen entry into the field and hides any erase icons, then reuses
   * onClick_ManualLocation to trim the text and show the erase button; nothing is saved until
   * onBackPressed.
   */
  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int index, long time)
  {
    restartDoneTime();
    RecentLocationRecord recentLocationRecord = (RecentLocationRecord)adapter.getItemAtPosition(index);
    watchedEditTextManualLocation.setText(recentLocationRecord.getText().trim());
    clearAllRecentEraseSymbols(adapter);
    onClick_ManualLocation(null);
  }

  /**
   * The time argument is the row id, which getItemId sets to the record's date. On a mismatch it
   * returns false so the long click is not consumed; otherwise only this row's erase icon is
   * shown.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> adapter, View view, int index, long time)
  {
    synchronized (lock)
    {
      restartDoneTime();
      RecentLocationRecord recentLocationRecord = (RecentLocationRecord)adapter.getItemAtPosition(index);
      if (recentLocationRecord.getDate() != time)
      {
        return false;
      }
      clearAllRecentEraseSymbols(adapter);
      ImageView imageView = (ImageView)view.findViewById(R.id.imageViewEraseRecent);
      if (imageView != null)
      {
        imageView.setVisibility(View.VISIBLE);
      }
      return true;
    }
  }

  /**
   * Only rows currently on screen have child views. For example, if positions 5 to 9 are visible,
   * children 0 to 4 are visited.
   */
  private void clearAllRecentEraseSymbols(AdapterView<?> adapter)
  {
    if (adapter == null)
    {
      return;
    }

    View eachView;
    int firstVisiblePosition = adapter.getFirstVisiblePosition();
    for (int ndx = firstVisiblePosition; ndx <= adapter.getLastVisiblePosition(); ++ndx)
    {
      // Child views are indexed relative to the first visible position.
      eachView = listViewRecentLocationList.getChildAt(ndx - firstVisiblePosition);
      if (eachView != null)
      {
        ImageView imageView = (ImageView)eachView.findViewById(R.id.imageViewEraseRecent);
        if (imageView != null)
        {
          imageView.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  /**
   * Shows the records newest first: with 4 records, maximumRecordIndex is 3 and position 0 maps to
   * record 3. getItem, getItemId and getView rely on getCount having run first to set
   * maximumRecordIndex.
   */
  private class RecentLocationAdapter extends BaseAdapter
  {
    private int maximumRecordIndex;

    public RecentLocationAdapter(Context context)
    {
      ;
    }

    @Override
    public int getCount()
    {
      synchronized (lock)
      {
        int count = 0;
        if (recentLocationRecords == null)
        {
          count = 0;
        }
        else
        {
          count = recentLocationRecords.size();
        }
        maximumRecordIndex = count - 1;
        return count;
      }
    }

    @Override
    public Object getItem(int index)
    {
      synchronized (lock)
      {
        RecentLocationRecord record = null;
        try
        {
          // A position outside the list gives null instead of throwing.
          record = recentLocationRecords.get(maximumRecordIndex - index);
        }
        catch (Exception ex)
        {
          ;
        }
        return record;
      }
    }

    @Override
    public long getItemId(int index)
    {
      synchronized (lock)
      {
        try
        {
          RecentLocationRecord record = recentLocationRecords.get(maximumRecordIndex - index);
          // The record's date serves as the row id and is checked again in onItemLongClick; a
          // failed lookup returns -1.
          return record.getDate();
        }
        catch (Exception ex)
        {
          ;
        }
        return -1;
      }
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
      // A new row is inflated on every call and convertView is not reused.
      View view = getLayoutInflater().inflate(R.layout.layout_recent_location_item, parent, false);

      index = maximumRecordIndex - index;
      synchronized (lock)
      {
        RecentLocationRecord record = null;
        try
        {
          record = recentLocationRecords.get(index);
        }
        catch (Exception ex)
        {
          ;
        }

        TextView textViewRecentLocation = (TextView)view.findViewById(R.id.textViewRecentLocationItem);
        textViewRecentLocation.setText(record.getText());
      }
      return view;
    }
  }

  /**
   * Called by the service and by onServiceConnected; the update is posted to the UI thread because
   * it changes views.
   */
  @Override
  public void updateIndicatorStatus(final IndicatorStatus status)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        indicatorStatus.set(status);
        indicatorManagerGPS.update(status.statusOfGPS());
      }
    });
  }

  /**
   * Posted to the UI thread because updateScreenComponents writes to views.
   */
  @Override
  public void onLocationChange(final LocationPosition location, final LocationQuality quality)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        updateScreenComponents(location.GetPosition());
      }
    });
  }

  /**
   * Uses a daemon timer that first runs after one second and then every second. Each tick only
   * posts timerExpired to the UI thread, so the deadline check and any onBackPressed call happen
   * there.
   */
  private void startCheckTimer()
  {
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
      }, 1000, 1000);
    }
  }

  /**
   * purge drops the cancelled tasks, and nulling the field lets a later startCheckTimer create a
   * new timer.
   */
  private void stopCheckTimer()
  {
    if (checkTimer != null)
    {
      checkTimer.cancel();
      checkTimer.purge();
      checkTimer = null;
    }
  }

  // Must run on UI Thread.
  final Runnable timerExpired = new Runnable()
  {
    @Override
    public void run()
    {
      // For example, a deadline of 130000 checked at 130400 gives a diff of -400, which disarms
      // the deadline and finishes through onBackPressed. The finish therefore comes within about
      // one tick after the deadline.
      long eventTime = emergencyDoneTime.get();
      if (eventTime != 0)
      {
        long now = SystemClock.elapsedRealtime();
        long diff = eventTime - now;
        if (diff <= 0)
        {
          emergencyDoneTime.set(0);
          onBackPressed();
        }
      }
    }
  };

  /**
   * Runs on the timer thread and hands the check to the UI thread.
   */
  private void timerMethod()
  {
    runOnUiThread(timerExpired);
  }
}
