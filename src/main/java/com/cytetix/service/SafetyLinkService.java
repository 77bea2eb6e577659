/*
 * Runs as a long-lived foreground Android service that owns the worker threads for server
 * communications, location, the companion devices and the key-press handler, and passes their
 * callbacks on to registered UI listeners. Commands arrive as intents through onStartCommand and
 * run one at a time on a background HandlerThread through ServiceHandler. Most worker callbacks
 * are also posted to that handler, so indicatorStatus and the companion strings are changed on it.
 * Three java.util.Timer tasks run beside it: a 2-second monitor and notification check, an
 * optional 5-second escalation-schedule check, and a repeating emergency sound while the monitor
 * state is EMERGENCY. Monitor state is guarded by its own object, text messages by lockMessages
 * and each listener list by itself. onCreate must run first because it builds the handler, status
 * objects and receivers the other methods use; onDestroy tears them down and nulls serviceHandler,
 * so methods that check it return early afterwards.
 */
package com.cytetix.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CalAMP_EventBasic;
import com.cytetix.calamp.CalAMP_EventReport;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.CommunicationsThread;
import com.cytetix.calamp.CommunicationsThreadCallback;
import com.cytetix.calamp.EscalationAlertSchedule;
import com.cytetix.calamp.EscalationInformationRecord;
import com.cytetix.calamp.MessageRecord;
import com.cytetix.calamp.MonitorCenterConfigurationInformation;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.common.ConnectionDetector;
import com.cytetix.common.IndicatorImageManager;
import com.cytetix.common.NotificationHelper;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesCompanion;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.configuration.StorageMessageRecords;
import com.cytetix.fitkat.FitkatDevice;
import com.cytetix.fitkat.FitkatState;
import com.cytetix.fitkat.FitkatThread;
import com.cytetix.location.LocationPosition;
import com.cytetix.location.LocationQuality;
import com.cytetix.location.LocationThread;
import com.cytetix.location.LocationUpdateCallback;
import com.cytetix.pendant.PendantState;
import com.cytetix.pendant.PendantThread;
import com.cytetix.safetylink.NotificationActivity;
import com.cytetix.safetylink.R;
import com.cytetix.sonim.SonimThread;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements three callback interfaces so the worker threads it creates call straight back into
 * it: it passes itself as both context and callback when it constructs the location, companion and
 * key threads, and the communications thread receives it through ServiceHandler.
 */
public class SafetyLinkService extends Service implements CommunicationsThreadCallback, CompanionDeviceCallback, LocationUpdateCallback {

    /**
     * Period in milliseconds of ActivityCheckTask; the timer first runs the task one period after
     * startCheckActivity and then every 2000 ms at a fixed rate.
     */
    private static final long CHECK_REPORTING_INTERVAL = 2000;
    /**
     * A monitor response older than this, 5*60*1000 = 300000 ms, makes ActivityCheckTask mark MON
     * BAD; for example a last response at elapsed time 1000000 turns bad on the first tick after
     * 1300000.
     */
    private static final long MONITOR_REPORTING_LIMIT = 5*60*1000;
    /**
     * Repeat period of EmergencyAlertTask: while the alert timer exists, a new vibrate-and-sound
     * cycle starts every 15000 ms.
     */
    private static final long EMERGENCY_ALERT_INTERVAL = 15*1000;
    /**
     * Upper bound on how long one emergency cycle waits for its clip, so a long or stalled clip is
     * stopped after 8000 ms, which leaves at least 7000 ms before the next 15-second cycle.
     */
    private static final long EMERGENCY_PLAY_LIMIT = 8*1000;

    /**
     * Period of ActivityEscalationScheduleTask, which first runs 5000 ms after
     * startEscalationSchedule and then every 5000 ms.
     */
    private static final long ESCALATION_REPORTING_INTERVAL = 5*1000;

    private static final long LOCATION_NETWORK_REPORTING_LIMIT = 50*1000;
    private static final long LOCATION_GPS_REPORTING_LIMIT = 3*1000;
    private static final long LOCATION_NETWORK_AGE_LIMIT = 100*1000;
    private static final long LOCATION_GPS_AGE_LIMIT = 20*1000;

    /**
     * Passed by SignalService to checkForNotifications when the new monitor state equals the held
     * one, as opposed to the periodic window below.
     */
    private static final long NOTIFICATION_CHECK_IMMEDIATE = 0; // zero for immediately
    /**
     * Window handed to monitorState.checkForNotifications on each 2-second ActivityCheckTask tick.
     */
    private static final long NOTIFICATION_CHECK_INTERVAL = 5*1000;

    public static final long SONIM_KEY_BUTTON_HOLD_TIME_FIRST = 1200;        // Number of milliseconds to hold for yellow key
    public static final long SONIM_KEY_BUTTON_HOLD_TIME_SECOND = 3000;        // Number of milliseconds to hold to extend yellow key
    public static final String INTENT_ACTION_YELLOW_KEY_DOWN = "com.sonim.intent.action.YELLOW_KEY_DOWN";
    public static final String INTENT_ACTION_YELLOW_KEY_UP = "com.sonim.intent.action.YELLOW_KEY_UP";
    public static final String INTENT_ACTION_PTT_KEY_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
    public static final String INTENT_ACTION_PTT_KEY_UP = "com.sonim.intent.action.PTT_KEY_UP";

    /**
     * Local broadcast sent with COMPANION_STATUS_ACTION set to true by broadcastCompanionRunning
     * when a start request finds the companion thread already reporting ACTIVE.
     */
    public static final String COMPANION_STATUS_BROADCAST = "com.cytetix.service.SafetyLinkService.companion_status";
    public static final String COMPANION_STATUS_ACTION = "companion_status";

    /**
     * Local broadcast for a text message, sent when SignalService receives TEXT_MESSAGE and again
     * for each unread record by ReBroadcastMessages, carrying the id, text and sender extras
     * defined below.
     */
    public static final String MESSAGE_ALERT_BROADCAST = "com.cytetix.service.SafetyLinkService.message_alert";
    /**
     * Received by localBroadcastReceiver; it asks the service to resend MESSAGE_ALERT_BROADCAST
     * for every stored unread message.
     */
    public static final String MESSAGE_ALERT_RE_BROADCAST = "com.cytetix.service.SafetyLinkService.message_alert_rebroadcast";
    /**
     * Received by localBroadcastReceiver; its long MESSAGE_ALERT_ID extra names the record to mark
     * read, and a missing extra reads as -1 and is ignored.
     */
    public static final String MESSAGE_ALERT_READ_BROADCAST = "com.cytetix.service.SafetyLinkService.message_alert_read";
    public static final String MESSAGE_ALERT_MSG = "message_alert_msg";
    public static final String MESSAGE_ALERT_FROM = "message_alert_from";
    public static final String MESSAGE_ALERT_ID = "message_alert_id";
    /**
     * Local broadcast sent by the escalation task when a schedule option fires, with the displayed
     * alert text in ESCALATION_ALERT_TEXT.
     */
    public static final String ESCALATION_ALERT_BROADCAST = "com.cytetix.service.SafetyLinkService.escalation_alert";
    public static final String ESCALATION_ALERT_TEXT = "escalation_alert_text";

    private static final String TAG = "SafetyLinkService";
    private static final boolean EnableLog = false;

    private static final String HandlerThreadName = "slSafetyLinkService";
    /**
     * Handler bound to handlerThread's looper; it runs intent commands and every posted runnable
     * in order on that single background thread, and onDestroy sets it to null so later reporting
     * calls return early.
     */
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    private HandlerThread handlerThread;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, holding the CPU awake for
     * the whole life of the service.
     */
    private PowerManager.WakeLock myWakeLock;
    /**
     * Set true after each startForeground call and false on STOP and in onDestroy.
     */
    private boolean RunningForeground;

    /**
     * Bluetooth, wifi, mobile and data-connection flags, written by broadcastReceiver and passed
     * to listeners wrapped in a new ConnectionStatus each time.
     */
    private ConnectionStatus connectionStatus;
    /**
     * Indicator states for MON, SVR, GPS and the companion; the code treats a true return from a
     * setter as a change and, in most places, reports to listeners only then.
     */
    private IndicatorStatus indicatorStatus;

    /**
     * Current monitor-center state, starting as INVALID; the field is never reassigned in this
     * class, so its object serves as the lock for reads and copies of it.
     */
    private MonitorCenterState monitorState = new MonitorCenterState(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
    private MonitorCenterConfigurationInformation monitorConfigurationInformation = new MonitorCenterConfigurationInformation();

    /**
     * Received text messages in arrival order; onCreate replaces this empty list with the stored
     * one, and afterwards every access holds lockMessages.
     */
    private List<MessageRecord> messageRecords = new ArrayList<>();
    private final Object lockMessages = new Object();
    /**
     * Set whenever the message list or a record changes; onDestroy writes the list to storage only
     * when it is set.
     */
    private boolean messageRecordsDirty;

    /**
     * Last message id handed out; both send methods lock on this object so increment, wrap and
     * store happen as one step.
     */
    private AtomicInteger messageId = new AtomicInteger(0);

    private CommunicationsThread communicationsThread;
    /**
     * Position built from the latest location update; used as the location of each event report
     * and handed out as a new object by GetLastLocation.
     */
    private LocationPosition lastReportedLocation;
    /**
     * These companion strings are written only inside runnables posted by the Put methods and are
     * read directly, without a lock, by the Get methods.
     */
    private String CompanionSelectedId;
    private String CompanionVersionsToReport;
    private String CompanionBatteryLevelStatus;
    private FitkatThread fitkatThread;
    private LocationThread locationThread;
    private SonimThread sonimThread;
    private PendantThread pendantThread;

    /**
     * Each timer owns one task; the start methods create both only when the timer field is null,
     * and the stop methods flag the task, cancel the timer and null both fields.
     */
    private Timer checkActivityTimer;
    private ActivityCheckTask activityCheckTask;
    private Timer checkEscalationScheduleTimer;
    private ActivityEscalationScheduleTask activityEscalationScheduleTask;
    /**
     * Wall-clock time of the previous escalation run, advanced on every run including those that
     * return early, so each call to checkForAlert receives the time the last run ended.
     */
    private long escalationLastTimeChecked;

    private Timer emergencyAlertTimer;
    private EmergencyAlertTask emergencyAlertTask;

    // Broadcast receiver for bluetooth and network connection changes
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Runs on the main thread for system broadcasts; each branch updates connectionStatus,
            // and informInterestedParties makes the final line pass it to the communications
            // listeners. Bluetooth changes can also start or stop the configured companion thread.
            String action = intent.getAction();
            boolean informInterestedParties = false;

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // The TURNING_OFF and TURNING_ON states change nothing and report nothing; only
                // the settled ON and OFF states update bluetoothIsOn.
                final int BluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (BluetoothState) {
                    case BluetoothAdapter.STATE_OFF:
                        connectionStatus.bluetoothIsOn = false;
                        informInterestedParties = true;
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;

                    case BluetoothAdapter.STATE_ON:
                        connectionStatus.bluetoothIsOn = true;
                        informInterestedParties = true;
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }

                boolean allowToStart;
                boolean configAllows = UtilitiesCompanion.isCompanionConfiguredEnabled();
                boolean licenseAllows = UtilitiesCompanion.isCompanionAllowed(false,false);
                // Captured as a final local so the posted runnable can read it; it is true when a
                // companion id is selected, which the ON branches require before starting a
                // thread.
                final boolean id = UtilitiesCompanion.isCompanionSelectIDValid(context) != null;

                // Companion threads are touched only when licensing and configuration both allow;
                // otherwise the indicator status is simply re-reported.
                allowToStart = licenseAllows && configAllows;

                if(allowToStart ) {
                    // Companion threads are started and stopped on the handler thread only.
                    serviceHandler.post(new Runnable() {
                        public void run() {
                    // With bluetooth ON the configured device type is started and the other type
                    // stopped; with it OFF the configured type is stopped, the companion indicator
                    // hidden and a clearable notification raised. A device string matching neither
                    // resource does nothing here.
                    String companion = UtilitiesCompanion.getCompanionDevice();
                    if (companion.equalsIgnoreCase(getResources().getString(R.string.CompanionDevicePendant))) {
                        if (BluetoothState == BluetoothAdapter.STATE_ON) {
                            fitkatStop(true);
                            if (id) {
                                boolean temp = pendantStart(context, ServiceRequestCause.NONE);
                                // The companion indicator is shown only if the start call returned
                                // true, that is when a thread already existed or a new one loaded
                                // and started.
                                if(temp) indicatorStatus.setShowCompanion(true);
                            }
                        } else if (BluetoothState == BluetoothAdapter.STATE_OFF) {
                            pendantStop(true);
                            indicatorStatus.setShowCompanion(false);
                            NotificationHelper.clearableNotification(null,
                                    "Bluetooth must be active for Companion.",
                                    "Bluetooth must be active for Companion operation.", null, R.integer.notificationSLCInUseID, SafetyLinkService.this, NotificationActivity.class);
                        }
                    } else if (companion.equalsIgnoreCase(getResources().getString(R.string.CompanionDeviceFitkatBand))) {
                        if (BluetoothState == BluetoothAdapter.STATE_ON) {
                            pendantStop(true);
                            if (id) {
                                boolean temp = fitkatStart(context, ServiceRequestCause.NONE);
                                if(temp) indicatorStatus.setShowCompanion(true);
                            }
                        } else if (BluetoothState == BluetoothAdapter.STATE_OFF) {
                            fitkatStop(true);
                            indicatorStatus.setShowCompanion(false);
                            NotificationHelper.clearableNotification(null,
                                    "Bluetooth must be active for Companion.",
                                    "Bluetooth must be active for Companion operation.", null, R.integer.notificationSLCInUseID, SafetyLinkService.this, NotificationActivity.class);
                        }
                    }
                    // Runs after either device branch, so indicator listeners see the new
                    // show-companion flag.
                    reportingIndicatorStatusChange(indicatorStatus);
                        }
                    });
                } else {
                    reportingIndicatorStatusChange(indicatorStatus);
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Any connectivity change is reported; all three flags are read fresh from
                // ConnectivityManager, and a null NetworkInfo counts as not connected.
                informInterestedParties = true;

                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo mNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mNetwork != null)
                    connectionStatus.mobileIsConnected = mNetwork.isConnected();
                else
                    connectionStatus.mobileIsConnected = false;

                NetworkInfo wNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wNetwork != null)
                    connectionStatus.wifiIsConnected = wNetwork.isConnected();
                else
                    connectionStatus.wifiIsConnected = false;

                NetworkInfo ActiveNetwork = cm.getActiveNetworkInfo();
                if (ActiveNetwork != null)
                    connectionStatus.haveDataConnection = ActiveNetwork.isConnected();
                else
                    connectionStatus.haveDataConnection = false;
            } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                informInterestedParties = true;

                // A supplicant change takes wifi from the intent's own extra, defaulting to false,
                // and refreshes only the active-network flag; mobileIsConnected keeps its last
                // value.
                Boolean Connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                connectionStatus.wifiIsConnected = Connected;

                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ActiveNetwork = cm.getActiveNetworkInfo();
                if (ActiveNetwork != null)
                    connectionStatus.haveDataConnection = ActiveNetwork.isConnected();
                else
                    connectionStatus.haveDataConnection = false;
            }
            // Hands the status to reportingConnectionStatusChange, which builds a new
            // ConnectionStatus from it at call time before posting.
            if (informInterestedParties) reportingConnectionStatusChange(connectionStatus);
        }
    };

    // handle message alerts
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered with LocalBroadcastManager in onCreate for the read and rebroadcast
            // actions only; the called methods take lockMessages themselves.
            String action = intent.getAction();
            if (action.equals(MESSAGE_ALERT_READ_BROADCAST)){
                long id = intent.getLongExtra(MESSAGE_ALERT_ID, -1);
                if (id != -1)
                    MarkMessageRead(id);
            } else if (action.equals(MESSAGE_ALERT_RE_BROADCAST)){
                ReBroadcastMessages();
            }
        }
    };

    private List<SafetyLinkSonimKeyListener> safetyLinkSonimKeyListeners = new ArrayList<>();

    /**
     * Posts the key action string to every key listener on the handler thread; a null or empty key
     * is dropped before anything is posted.
     */
    public void reportingSonimKeyChange( String key) {
        if (null == key || key.isEmpty()) return;

        final String newSonimKey = new String(key);
        serviceHandler.post(new Runnable() {
            public void run() {
                // Listener lists are locked on themselves both here and in add and remove, so
                // registration from another thread waits for a dispatch in progress; a listener
                // must not add or remove from inside its callback, because the lock is reentrant
                // and the ArrayList iteration would throw ConcurrentModificationException.
                synchronized (safetyLinkSonimKeyListeners) {
                    for (SafetyLinkSonimKeyListener listener : safetyLinkSonimKeyListeners) {
                        listener.updateKeyReceived(newSonimKey);
                    }
                }
            }
        });
    }

    /**
     * Clears all key listeners during onDestroy; the catch discards any exception so teardown
     * carries on.
     */
    private void removeSafetyLinkSonimKeyListeners() {
        try {
            synchronized (safetyLinkSonimKeyListeners) {
                safetyLinkSonimKeyListeners.clear();
            }
        } catch (Exception e) {
        }
    }

    public void addSafetyLinkSonimKeyListener(SafetyLinkSonimKeyListener listener) {
        synchronized (safetyLinkSonimKeyListeners) {
            safetyLinkSonimKeyListeners.add(listener);
        }
    }

    public void removeSafetyLinkSonimKeyListener(SafetyLinkSonimKeyListener listener) {
        synchronized (safetyLinkSonimKeyListeners) {
            safetyLinkSonimKeyListeners.remove(listener);
        }
    }


    // Forward Sonim key presses when the matching feature is enabled
    private final BroadcastReceiver sonimBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when Utilities.isSonim() is true; each DOWN/UP pair is forwarded only
            // while its own preference, assist, check-in or SOS, is set, and each preference
            // defaults to false.
            String action = intent.getAction();

            if (! Utilities.isSonim()) return;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            if (null != action && !action.isEmpty() &&
                    (action.equals(INTENT_ACTION_YELLOW_KEY_DOWN) || action.equals(INTENT_ACTION_YELLOW_KEY_UP))) {
                boolean assist = sharedPref.getBoolean(context.getResources().getString(R.string.preferences_sonim_assist_enabled), false);
                if (! assist) return;
                reportingSonimKeyChange(action);
            } else if ( null != action && !action.isEmpty() &&
                    (action.equals(INTENT_ACTION_PTT_KEY_DOWN) || action.equals(INTENT_ACTION_PTT_KEY_UP))) {
                boolean checkin = sharedPref.getBoolean(context.getResources().getString(R.string.preferences_sonim_checkin_enabled), false);
                if (! checkin) return;
                reportingSonimKeyChange(action);
            } else if ( null != action && !action.isEmpty() &&
                    (action.equals("com.sonim.intent.action.SOS_KEY_DOWN") || action.equals("com.sonim.intent.action.SOS_KEY_UP"))) {
                boolean checkin = sharedPref.getBoolean(context.getResources().getString(R.string.preferences_sonim_sos_enabled), false);
                if (! checkin) return;
                reportingSonimKeyChange(action);
            }
        }
    };

    private List<SafetyLinkIndicatorStatusListener> safetylinkIndicatorStatusListeners = new ArrayList<>();

    /**
     * Builds a new IndicatorStatus from the argument at call time, before posting, rather than
     * handing the shared object to the runnable; returns quietly when status is null or the
     * handler is gone.
     */
    public void reportingIndicatorStatusChange(final IndicatorStatus status) {
        if (null == status || null == serviceHandler) return;
        final IndicatorStatus newIndicatorStatus = new IndicatorStatus(status);
        serviceHandler.post(new Runnable() {
            public void run() {
                synchronized (safetylinkIndicatorStatusListeners) {
                    for (SafetyLinkIndicatorStatusListener listener : safetylinkIndicatorStatusListeners) {
                        listener.updateIndicatorStatus(newIndicatorStatus);
                    }
                }
            }
        });
    }

    private void removeSafetylinkIndicatorStatusListeners() {
        try {
            synchronized (safetylinkIndicatorStatusListeners) {
                safetylinkIndicatorStatusListeners.clear();
            }
        } catch (Exception e) {
        }
    }

    public void addSafetyLinkIndicatorStatusListener(SafetyLinkIndicatorStatusListener listener) {
        synchronized (safetylinkIndicatorStatusListeners) {
            safetylinkIndicatorStatusListeners.add(listener);
        }
    }

    public void removeSafetyLinkIndicatorStatusListener(SafetyLinkIndicatorStatusListener listener) {
        synchronized (safetylinkIndicatorStatusListeners) {
            safetylinkIndicatorStatusListeners.remove(listener);
        }
    }


    private List<SafetyLinkTestModeActivityListener> safetylinkTestModeActivityListeners = new ArrayList<>();

    /**
     * Posts the test-mode state and action to every test-mode listener on the handler thread.
     */
    public void reportingCompanionTestModeActivity(final boolean state, final CalAMP_Constants.ALONE_ACTION_TYPE action) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                synchronized (safetylinkTestModeActivityListeners) {
                    for (SafetyLinkTestModeActivityListener listener : safetylinkTestModeActivityListeners) {
                        listener.updateTestModeActivityStatus( state, action);
                    }
                }
            }
        });
    }

    private void removeSafetylinkTestModeActivityListeners() {
        try {
            synchronized (safetylinkTestModeActivityListeners) {
                safetylinkTestModeActivityListeners.clear();
            }
        } catch (Exception e) {
        }
    }

    public void addSafetyTestModeActivityListener(SafetyLinkTestModeActivityListener listener) {
        synchronized (safetylinkTestModeActivityListeners) {
            safetylinkTestModeActivityListeners.add(listener);
        }
    }

    public void removeSafetyLinkTestModeActivityListener(SafetyLinkTestModeActivityListener listener) {
        synchronized (safetylinkTestModeActivityListeners) {
            safetylinkTestModeActivityListeners.remove(listener);
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
	private final List<SafetyLinkCommunicationsListener> safetylinkCommunicationsListeners = new ArrayList<>();

    @Override
    public void reportingStatus(final CommunicationsState.Status status, final String reasonString) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                synchronized (safetylinkCommunicationsListeners) {
                    for (SafetyLinkCommunicationsListener listener : safetylinkCommunicationsListeners) {
                        listener.onCommunicationsStatusChange(status, reasonString);
                    }
                }
            }
        });
    }

    @Override
    public void reportingState(final CommunicationsState state) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                synchronized (safetylinkCommunicationsListeners) {
                    for (SafetyLinkCommunicationsListener listener : safetylinkCommunicationsListeners) {
                        listener.onCommunicationsStateChange(state);
                    }
                }
            }
        });
    }

    @Override
    public void reportingTransmitResult (final boolean result, final int sourceTag, final String text) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                boolean change = false;

                if (!result) change = indicatorStatus.setStatusOfMON(IndicatorImageManager.IndicatorState.BAD, 0);

                // Pass tagged results on to the listeners
                if (sourceTag >= 0) {
                    synchronized (safetylinkCommunicationsListeners) {
                        for (SafetyLinkCommunicationsListener listener : safetylinkCommunicationsListeners) {
                            listener.onCommunicationsTransmitResult(result, sourceTag, text);
                        }
                    }
                }
                if (result) {
                    indicatorStatus.setStatusOfSVR(IndicatorImageManager.IndicatorState.GOOD);
                } else {
                    //  Server Notification If Communications Fail
                    boolean changeSVR = indicatorStatus.setStatusOfSVR(IndicatorImageManager.IndicatorState.BAD);
                    if (changeSVR) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SafetyLinkService.this);
                        boolean serverChange = sharedPref.getBoolean(getResources().getString(R.string.preferences_communication_events_server_enabled), false);
                        if (serverChange) {
                            NotificationHelper.clearableNotification(null,
                                    "Communication with Server have failed.",
                                    "Server Communication failed.", null, R.integer.notificationSafetyLinkBadSVRID, SafetyLinkService.this, NotificationActivity.class);
                        }
                    }
                    boolean changeASX = indicatorStatus.setStatusOfMON(IndicatorImageManager.IndicatorState.BAD, 0);
                    change = change || changeASX || changeSVR;
                }
                if (change) reportingIndicatorStatusChange(indicatorStatus);
            }
        });
    }

    public enum ACTION_MAIN_SERVICE_EXTRAS {
        REASON,
        HAVE_DATA_CONNECTION,
        MOBILE_IS_CONNECTED,
        WIFI_IS_CONNECTED,
        BLUETOOTH_IS_ON,
        HAVE_LOCATION_PROVIDER,
        NETWORK_LOCATION_PROVIDER_ENABLED,
        GPS_PROVIDER_ENABLED,
        LOCATION_REPORTING,
        LOCATION_REPORTING_GPS
    }

    /**
     * Returns the state value under the monitorState lock; getCurrentMonitorState below returns
     * the same value.
     */
    public CalAMP_Constants.MONITOR_CENTER_STATE GetMonitorStatus() {
        synchronized (monitorState) {
            return monitorState.monitorState;
        }
    }

    /**
     * Lock for escalationAlertSchedule, shared by the TEMPLATE_RESPONSE branch that replaces the
     * schedule and the escalation task that reads it.
     */
    private Object syncEscalationSchedule = new Object();
    private EscalationAlertSchedule escalationAlertSchedule;

    /**
     * Command carried as the serializable extra "RequestType" in intents sent to onStartCommand;
     * ServiceHandler acts on each value that has a case there, and the rest, such as UNKNOWN and
     * UPDATE_CONNECTION_STATUS, do nothing.
     */
    public enum ServiceRequestType {
        UNKNOWN,
        STOP,
        GET_ALL_STATUS,
        GET_ALL_CONNECTION_STATUS,
        GET_CONNECTION_STATUS,
        UPDATE_CONNECTION_STATUS,
        START_LOCATION,
        STOP_LOCATION,
        START_COMMUNICATIONS,
        STOP_COMMUNICATIONS,
        COMPANION_RECONFIGURE,
        COMPANION_STOP,
        SONIM_RECONFIGURE
    }

    /**
     * Optional "RequestCause" extra; a missing one reads as NONE. It selects factory reset or
     * test-mode changes for the companion and key threads.
     */
    public enum ServiceRequestCause {
        NONE,
        FITKAT_FACTORY_RESET,
        SET_TEST_MODE,
        CLEAR_TEST_MODE
    }

    /**
     * Local binder: clients in the same process call getService and then invoke this service's
     * public methods directly on their own threads.
     */
    public class SafetyLinkBinder extends Binder {
        public SafetyLinkService getService() {
            return SafetyLinkService.this;
        }
    }

    private final IBinder safetylinkBinder = new SafetyLinkBinder();

    /**
     * Scans the services ActivityManager reports as running for this class's name; it needs no
     * bound instance, only the application context from GlobalData.
     */
    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager)
                GlobalData.GetApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (SafetyLinkService.class.getName().equals(service
                    .service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Inter activity interface to get current safetylink state
    @Override
    public CalAMP_Constants.MONITOR_CENTER_STATE getCurrentMonitorState() { synchronized(monitorState){return monitorState.monitorState;}}
    /**
     * These interface getters read monitorState under its lock, so they do not interleave with the
     * locked copies made in SignalService.
     */
    @Override
    public  boolean getIsSafetyTimeValid(){
        synchronized(monitorState){return monitorState.isSafetyTimeValid();}
    }

    @Override
    public  boolean getIsMonitoringOn(){synchronized(monitorState) {return monitorState.isOn();}}

    @Override
    public boolean getIsMonitorSignedIn() {
        synchronized (monitorState) {
            return monitorState.isOffTimeValid();
        }
    }

    @Override
    public  boolean getIsUseAllowed(){synchronized(monitorState) {return monitorState.isUseAllowed();}}

    @Override
    public void requestIndicatorStatus() {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                if (indicatorStatus != null) reportingIndicatorStatusChange(indicatorStatus);
            }
        });
    }

    @Override
    public void reportingFitkatStatus(final FitkatState.Status status, final String reason, final boolean updateStatusChange) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                if (indicatorStatus != null) {
                    if (indicatorStatus.setStatusOfCompanion(status.indicatorState)) {
                        reportingIndicatorStatusChange(indicatorStatus);
                        if (status.isAlarm) {
                            // Check for notifications if alarm
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SafetyLinkService.this);
                            boolean serverChange = sharedPref.getBoolean(getResources().getString(R.string.preferences_communication_events_companion_enabled), false);
                            if (serverChange) {
                                NotificationHelper.clearableNotification(null,
                                        "Communication with Companion have failed.",
                                        "Companion Communication failed.", null, R.integer.notificationSLCFaultID, SafetyLinkService.this, NotificationActivity.class);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void reportingPendantStatus(final PendantState.Status status, final String reason, final boolean updateStatusChange) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                if (indicatorStatus != null) {
                    if (indicatorStatus.setStatusOfCompanion(status.indicatorState)) {
                        reportingIndicatorStatusChange(indicatorStatus);
                        if (status != PendantState.Status.PENDANT_OFF && status.isAlarm) {
                            // Check for notifications if alarm
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SafetyLinkService.this);
                            boolean serverChange = sharedPref.getBoolean(getResources().getString(R.string.preferences_communication_events_companion_enabled), false);
                            if (serverChange) {
                                NotificationHelper.clearableNotification(null,
                                        "Communication with Companion have failed.",
                                        "Companion Communication failed.", null, R.integer.notificationSLCFaultID, SafetyLinkService.this, NotificationActivity.class);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void reportingTestModeActivity (final boolean state, final CalAMP_Constants.ALONE_ACTION_TYPE action) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                reportingCompanionTestModeActivity(state, action);
            }
        });
    }


    @Override
    public boolean requestApplicationStateChange(final CalAMP_Constants.ALONE_ACTION_TYPE type, final String cause) {
        if (null == serviceHandler) return false;
        serviceHandler.post(new Runnable() {
            public void run() {
                // Requests to start things
                GlobalData.SetStateChangeRequested(type, cause);

                // Get to notification logic
                Intent notificationLogic = new Intent(getBaseContext(), NotificationActivity.class);
                notificationLogic.setAction(Intent.ACTION_MAIN);
                notificationLogic.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationLogic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(notificationLogic);
            }
        });
        return true;
    }

    @Override
    public int requestSendMessageToServer(CalAMP_Constants.ALONE_ACTION_TYPE type, List<ParameterPair> metadata) {
        return ActivitySendMessageToServer(type, metadata);
    }

    /**
     * Sets MON BAD with a second argument of 0 and reports only when that changed the indicator;
     * it runs on the caller's thread, not on the handler.
     */
    public void ActivityDetectedMonitorTimeout(){
        if (null != indicatorStatus) {
            if (indicatorStatus.setStatusOfMON(IndicatorImageManager.IndicatorState.BAD, 0)) reportingIndicatorStatusChange(indicatorStatus);
        }
    }

//  This routine will be thread guarded to generate the next ID, post message, and return ID (-1 on error)
    public int ActivitySendGeneralMessageToServer(CalAMP_EventBasic sendingMessage) {
        int newMessageId;

        if (communicationsThread == null || !communicationsThread.isAlive() || sendingMessage == null)
            return -1;

        synchronized(messageId){
            // Ids cycle through 1 to 999999: with the counter at 999999, incrementAndGet gives
            // 1000000, the modulo makes it 0, it becomes 1, and set stores 1 so the next id is 2.
            newMessageId = messageId.incrementAndGet()%1000000;
            if (0 == newMessageId) newMessageId = 1; // zero is never handed out
            messageId.set(newMessageId);
        }

        communicationsThread.requestTransmission(sendingMessage, newMessageId);

        return newMessageId;
    }

//  This routine will be thread guarded to generate the next ID, post message, and return ID (-1 on error)
    public int ActivitySendMessageToServer(CalAMP_Constants.ALONE_ACTION_TYPE type, List<ParameterPair> metadata) {
        int newMessageId;

        // Read once into a local, so a communicationsStop that nulls the field on another thread
        // cannot do so between the alive check and requestTransmission.
        CommunicationsThread commThread = communicationsThread;
        if (null == commThread || !commThread.isAlive()) return -1;

        CalAMP_EventReport sendingMessage = new CalAMP_EventReport(CalAMP_Constants.ALONE_ACTION_TYPE.getEventCodeType(type), lastReportedLocation, metadata, this);

        synchronized(messageId){
            newMessageId = messageId.incrementAndGet()%1000000;
            if (0 == newMessageId) newMessageId = 1; // zero is never handed out
            messageId.set(newMessageId);
        }

        commThread.requestTransmission(sendingMessage, newMessageId);

        // Ask for a fresh location
        RequestImmediateLocation();

        return newMessageId;
    }

    /**
     * Asks the thread for its current state; null when communications have not been started or
     * have been stopped.
     */
    public CommunicationsState GetCurrentCommunicationsState() {
        if (communicationsThread != null)
            return communicationsThread.requestState();

        return null;
    }

    /**
     * Returns a new IndicatorStatus built from the shared one, read on the caller's thread rather
     * than the handler thread.
     */
    public IndicatorStatus GetCurrentIndicatorStatus() {
        return new IndicatorStatus(indicatorStatus);
    }

    /**
     * Starts from an INVALID state and fills it with CopyFrom under the monitorState lock, so the
     * caller gets a separate object.
     */
    public MonitorCenterState GetCurrentMonitorState() {
        MonitorCenterState retVal = new MonitorCenterState(CalAMP_Constants.MONITOR_CENTER_STATE.INVALID);
        synchronized(monitorState){ retVal.CopyFrom(monitorState); }
        return retVal;
    }

    // clear the text messages notification
    public void clearTextMessageNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
    }

    /**
     * Returns null, not an empty list, when there are no messages; otherwise a new list of new
     * MessageRecord objects built under lockMessages, so the caller can iterate without the lock.
     */
    public List<MessageRecord> GetMessagesReceived() {
        synchronized (lockMessages) {
            if (!messageRecords.isEmpty()) {
                List<MessageRecord> localList = new ArrayList<>();

                for (int i = 0; i < messageRecords.size(); i++) {
                    localList.add(new MessageRecord(messageRecords.get(i)));
                }

                return localList;
            }
        }

        return null;
    }

    /**
     * Removes the first record whose id matches and marks the list dirty; an unknown id changes
     * nothing.
     */
    public void DeleteMessagesReceived(long id) {
        synchronized (lockMessages) {
            if (!messageRecords.isEmpty()) {
                for (MessageRecord record : messageRecords) {
                    if (record.getId() == id) {
                        // The break right after remove is required: continuing the for-each over
                        // the changed ArrayList would throw ConcurrentModificationException.
                        messageRecords.remove(record);
                        messageRecordsDirty = true;
                        break;
                    }
                }
            }
        }
    }

    public void DeleteAllMessagesReceived() {
        synchronized (lockMessages) {
            messageRecords.clear();
            messageRecordsDirty = true;
        }
    }

    /**
     * Marks every record read; with an empty list messageRecordsDirty is left as it was.
     */
    public void MarkAllMessageRead() {
        synchronized (lockMessages) {
            // Update the list
            for (MessageRecord record : messageRecords) {
                record.markRead();
                messageRecordsDirty = true;
            }
        }
    }

    /**
     * Marks only the first record with the id, then stops; the dirty flag is set only when a match
     * is found.
     */
    public void MarkMessageRead(long id) {
        synchronized (lockMessages) {
            for (MessageRecord record : messageRecords) {
                if (record.getId() == id) {
                    record.markRead();
                    messageRecordsDirty = true;
                    break;
                }
            }
        }
    }

    /**
     * Sends one MESSAGE_ALERT_BROADCAST per unread record with the same extras as a new message,
     * holding lockMessages for the whole loop.
     */
    public void ReBroadcastMessages() {
        synchronized (lockMessages) {
            for (MessageRecord record : messageRecords) {
                if(record.getUnread()) {
                    Intent in = new Intent(MESSAGE_ALERT_BROADCAST);
                    in.putExtra(MESSAGE_ALERT_ID, record.getId());
                    in.putExtra(MESSAGE_ALERT_MSG, record.getText());
                    in.putExtra(MESSAGE_ALERT_FROM, record.getFrom());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                }
            }
        }
    }

    /**
     * Reads the field once so the null check and the construction use the same object; returns
     * null before any location has arrived.
     */
    public LocationPosition GetLastLocation() {
        LocationPosition test = lastReportedLocation;
        if (test != null) {
            test = new LocationPosition(test);
        }
        return test;
    }

    /**
     * Asks the communications thread for the location it last used; null when no communications
     * thread exists.
     */
    public LocationPosition GetLastLocationTransmitted() {
        if (null != communicationsThread) return communicationsThread.getLastUsedLocation();
        return null;
    }

    // Ask the location thread for an immediate location
    private void RequestImmediateLocation(){
        if (null != locationThread) locationThread.RequestImmediateLocation();
    }

    /**
     * Used from the timer threads and from code already running on the handler thread; the local
     * keeps the alive check and the request on the same thread object, and the request is dropped
     * when no live companion thread exists.
     */
    private void companionReportNotification(FitkatDevice.NotificationMessageType messageID) {
        FitkatThread thread = fitkatThread;
        if ( thread != null && thread.isAlive()) {
            thread.requestNotificationMessage(messageID);
        }
    }

    // Make this thread safe
    public void CompanionReportNotification( final FitkatDevice.NotificationMessageType messageID) {
        if ( serviceHandler == null ) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                if (fitkatThread != null && fitkatThread.isAlive()) {
                    fitkatThread.requestNotificationMessage(messageID);
                }
            }
        });
    }

    public String GetCompanionBatteryLevel() {
        return CompanionBatteryLevelStatus;
    }

    /**
     * Updates the battery text on the handler thread: null clears it, a case-insensitive match
     * leaves it as is, anything else replaces it with a new String.
     */
    public void PutCompanionBatteryLevelStatus(final String statusString) {
        if ( serviceHandler == null ) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                if (null == statusString) {
                    CompanionBatteryLevelStatus = null;
                } else {
                    if (null != CompanionBatteryLevelStatus && statusString.equalsIgnoreCase(CompanionBatteryLevelStatus)) return;
                    CompanionBatteryLevelStatus = new String(statusString);
                }
            }
        });
    }

    public String GetCompanionSelectedId() {
        return CompanionSelectedId;
    }

    /**
     * Same update rule as PutCompanionBatteryLevelStatus, applied to the selected companion id.
     */
    public void PutCompanionSelectedId(final String idToReport) {
        if ( serviceHandler == null ) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                if (null == idToReport) {
                    CompanionSelectedId = null;
                } else {
                    if (null != CompanionSelectedId && idToReport.equalsIgnoreCase(CompanionSelectedId)) return;
                    CompanionSelectedId = new String(idToReport);
                }
            }
        });
    }


    public String GetCompanionVersions() {
        return CompanionVersionsToReport;
    }

    /**
     * Same update rule as PutCompanionBatteryLevelStatus, applied to the companion versions text.
     */
    public void PutCompanionVersions(final String versionsToReport) {
        if ( serviceHandler == null ) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                if (null == versionsToReport) {
                    CompanionVersionsToReport = null;
                } else {
                    if (null != CompanionVersionsToReport && versionsToReport.equalsIgnoreCase(CompanionVersionsToReport)) return;
                    CompanionVersionsToReport = new String(versionsToReport);
                }
            }
        });
    }


    public static final int SUCCESS_SEND_MESSAGE = 0x0;
    public static final int FATAL_SEND_MESSAGE = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Ensure that we stay in the foreground whenever possible while running
        setToForeground(monitorState);

        if (intent != null) {
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
        }

        return START_STICKY;
    }

    // Handler to move stuff off the UI thread
    private final class ServiceHandler extends Handler {
        /**
         * Context and callback used when creating worker threads; STOP sets both to null.
         */
        private Context context;
        private CommunicationsThreadCallback whoToCallback;

        /**
         * Hold flag: a START_LOCATION carrying a "LocationHold" extra sets it, and while it is set
         * a STOP_LOCATION without that extra leaves location running. For example START with hold
         * then STOP without hold keeps location on; STOP with hold clears the flag and stops it.
         */
        private boolean holdLocationActive = false;

        public ServiceHandler(Looper looper, Context newContext, CommunicationsThreadCallback callBack) {
            super(looper);
            context = newContext;
            whoToCallback = callBack;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each intent must carry a ServiceRequestType under "RequestType"; a switch on a null
            // enum throws NullPointerException.
            Intent intent = (Intent) msg.obj;
            ServiceRequestType reportRequest = (ServiceRequestType) intent.getSerializableExtra("RequestType");
            Serializable serializableCause = intent.getSerializableExtra("RequestCause");
            ServiceRequestCause requestCause = ServiceRequestCause.NONE;
            if (null != serializableCause) requestCause = (ServiceRequestCause) serializableCause;

            // What to do
            switch (reportRequest) {
                // stopSelf with the startId stops the service only if no newer start command has
                // arrived since, so a STOP queued behind a later start leaves the service running.
                case STOP:
                    context = null;        // Clear out for GC
                    whoToCallback = null;   // Clear out for GC
                    RunningForeground = false;
                    stopSelf(msg.arg1);
                    break;



                // Reports both statuses, each built into a new object here and again inside the
                // reporting method.
                case GET_ALL_STATUS:
                    reportingConnectionStatusChange(new ConnectionStatus(connectionStatus));
                    reportingIndicatorStatusChange(new IndicatorStatus(indicatorStatus));
                    break;



                // Also asks the communications thread, when one exists, for a state report.
                case GET_ALL_CONNECTION_STATUS:
                    reportingConnectionStatusChange(new ConnectionStatus(connectionStatus));
                    if (communicationsThread != null)
                        communicationsThread.requestStateReport();
                    break;

                case GET_CONNECTION_STATUS:
                    reportingConnectionStatusChange(new ConnectionStatus(connectionStatus));
                    break;



                case START_LOCATION:
                    if (intent.hasExtra("LocationHold")) {
                        holdLocationActive = true;
                    }
                    locationStart();
                    break;


                case STOP_LOCATION:
                    if (intent.hasExtra("LocationHold")) {
                        holdLocationActive = false;
                    }
                    if (!holdLocationActive) {
                        locationStop();
                    }
                    break;

                // Restarts the stack in order: a new location thread with this service added as
                // listener, a fresh communications thread after stopping any old one, the
                // configured companion, then the key thread when Utilities.isSonim() is true. The
                // pendant receives the request cause, while the fitkat thread always starts with
                // NONE.
                case START_COMMUNICATIONS:
                    locationThreadStart(context);
                    locationThread.RequestAddLocationListener(SafetyLinkService.this);

                    // Stopped without clearing notifications, since a new thread replaces it at
                    // once.
                    communicationsStop(false); // In case it is already running

                    communicationsStart(context, whoToCallback);

                    // The companion indicator is shown whenever the companion is allowed and
                    // configured, even if no thread is started because no id is selected; an
                    // unrecognized device string hides it.
                    if       (UtilitiesCompanion.isCompanionAllowed(true,false)
                            && UtilitiesCompanion.isCompanionConfiguredEnabled()) {
                            indicatorStatus.setShowCompanion(true);
                            String companion = UtilitiesCompanion.getCompanionDevice();
                            if (companion.equalsIgnoreCase(getResources().getString(R.string.CompanionDevicePendant))) {
                                pendantStop(false);
                                    if(UtilitiesCompanion.isCompanionAllowed(true,true) && UtilitiesCompanion.isCompanionSelectIDValid(context) != null) {
                                        pendantStart(context, requestCause);
                                    }

                            } else if (companion.equalsIgnoreCase(getResources().getString(R.string.CompanionDeviceFitkatBand))) {
                                fitkatStop(false);
                                    if(UtilitiesCompanion.isCompanionAllowed(true,true) && UtilitiesCompanion.isCompanionSelectIDValid(context) != null) {
                                        fitkatStart(context, ServiceRequestCause.NONE);
                                    }

                            } else {
                                indicatorStatus.setShowCompanion(false);
                            }
                        } else {
                            indicatorStatus.setShowCompanion(false);
                        }

                    if (Utilities.isSonim()) {
                        sonimStart(context);
                    }

                    break;

                // Stops the companions, communications and the key thread and clears their
                // notifications; the location thread keeps running.
                case STOP_COMMUNICATIONS:
                    // Turn off services and attached devices
                    fitkatStop(true);
                    pendantStop(true);
                    communicationsStop(true);
                    if (Utilities.isSonim()) {
                        sonimStop();
                    }
                    break;

                // With a key thread present, SET_TEST_MODE sets the GlobalData flag before telling
                // the thread, and CLEAR_TEST_MODE tells the thread before clearing the flag; the
                // request then continues into COMPANION_RECONFIGURE with the same cause.
                case SONIM_RECONFIGURE:
                    if (Utilities.isSonim()) {
                        if (null != sonimThread) {
                            if (requestCause == ServiceRequestCause.SET_TEST_MODE) {
                                GlobalData.SetSonimTestMode(true);
                                sonimThread.requestTestMode( true);
                            } else if (requestCause == ServiceRequestCause.CLEAR_TEST_MODE) {
                                sonimThread.requestTestMode( false);
                                GlobalData.SetSonimTestMode(false);
                            }
                        }
                    }
                    // Fall through to reconfigure companion devices

                case COMPANION_RECONFIGURE:

                    // For a pendant or fitkat setting, the other type is stopped, the configured
                    // one started or updated, or stopped when no longer allowed or no id is
                    // selected, and the case breaks. Every other outcome reaches the lines after
                    // the if, which stop both companion threads.
                    if   (UtilitiesCompanion.isCompanionAllowed(true,false)
                          && UtilitiesCompanion.isCompanionConfiguredEnabled()) {
                            indicatorStatus.setShowCompanion(true);
                            String companion = UtilitiesCompanion.getCompanionDevice();
                            if (companion.equalsIgnoreCase(getResources().getString(R.string.CompanionDevicePendant))) {
                                fitkatStop(true);
                                if(UtilitiesCompanion.isCompanionAllowed(true,true) && UtilitiesCompanion.isCompanionSelectIDValid(context) != null) {
                                    pendantStart(context, requestCause);
                                } else {
                                    if (null != pendantThread) pendantStop(true);
                                }
                                break;
                            } else if (companion.equalsIgnoreCase(getResources().getString(R.string.CompanionDeviceFitkatBand))) {
                                pendantStop(true);
                                if(UtilitiesCompanion.isCompanionAllowed(true,true) && UtilitiesCompanion.isCompanionSelectIDValid(context) != null) {
                                    fitkatStart(context, requestCause);
                                } else {
                                    if (null != fitkatThread) fitkatStop(true);
                                }
                                break;
                            } else {
                                indicatorStatus.setShowCompanion(false);
                            }
                        } else {
                            indicatorStatus.setShowCompanion(false);
                        }
                    pendantStop(true);
                    fitkatStop(true);
                    break;

                // Stops both companion threads and clears their notifications, leaving the
                // show-companion flag as it was.
                case COMPANION_STOP:
                    pendantStop(true);
                    fitkatStop(true);
                    break;
            }

        }
    }

    /**
     * Creates the communications thread and starts it only when its loaded flag is set; otherwise
     * the field is reset to null and false is returned.
     */
    private boolean communicationsStart(Context context, CommunicationsThreadCallback whoToCallback){
        // Set up an endpoint communications
        communicationsThread = new CommunicationsThread(context, whoToCallback);
        if (communicationsThread.getLoadedFlag()) {
            communicationsThread.start();
            return true;
        }
        communicationsThread = null;
        return false;
    }

    /**
     * Stop pattern shared with the companion and key threads: set StopFlag, interrupt any blocking
     * wait, then join, so the caller blocks until the thread has exited. Any exception from join
     * is swallowed and the field is still cleared.
     */
    private void communicationsStop(boolean clearNotifications){
        if (communicationsThread != null){
            communicationsThread.StopFlag.set(true);
            try {
                communicationsThread.interrupt();
                communicationsThread.join();
            } catch (Exception e) {
            }
            communicationsThread = null;
        }

        // The notifications are cleared when requested even if no thread was running.
        if (clearNotifications) CommunicationsThread.clearAllNotifications(this);
    }

    /**
     * Asks an existing location thread to begin updates; without a thread this does nothing, so
     * START_COMMUNICATIONS must have created one.
     */
    private void locationStart() {
        if (null != locationThread) {
            locationThread.RequestStart();
        }
    }

    /**
     * Asks the location thread to stop and sets GPS BAD, reporting that even when no thread
     * exists.
     */
    private void locationStop() {
        if (null != locationThread) {
            locationThread.RequestStop();
        }
        if (null != indicatorStatus) {
            indicatorStatus.setStatusOfGPS(IndicatorImageManager.IndicatorState.BAD);
            reportingIndicatorStatusChange(indicatorStatus);
        }
    }

    private void broadcastCompanionRunning(){
        Intent intent = new Intent(COMPANION_STATUS_BROADCAST);
        intent.putExtra(COMPANION_STATUS_ACTION, true);
        LocalBroadcastManager.getInstance(SafetyLinkService.this).sendBroadcast(intent);
    }

    /**
     * Three outcomes: a thread that is not alive is stopped and replaced; a live thread is reused,
     * receiving the cause and a preferences-changed signal, with true returned; otherwise a new
     * thread receives the cause before start(). A new thread whose loaded flag is clear is dropped
     * and false returned.
     */
    private boolean fitkatStart( Context context, ServiceRequestCause requestCause){

        // Services may be running if mode changes
        if (null != fitkatThread && !fitkatThread.isAlive()) {
            fitkatStop(false);
        } else if (null != fitkatThread) {
            // Broadcasts that the companion is running when the reused thread already reports
            // ACTIVE.
            if (fitkatThread.getFitkatStatus() == FitkatState.Status.ACTIVE)
                broadcastCompanionRunning();
            if (requestCause == ServiceRequestCause.FITKAT_FACTORY_RESET) {
                fitkatThread.requestFactoryReset();
            } else if (requestCause == ServiceRequestCause.SET_TEST_MODE) {
                fitkatThread.requestTestMode( true);
            } else if (requestCause == ServiceRequestCause.CLEAR_TEST_MODE) {
                fitkatThread.requestTestMode( false);
            }
            fitkatThread.setPreferencesChanged();
            return true;
        }

        // Set up Fitkat companion thread
        fitkatThread = new FitkatThread(context, this, this);
        if (fitkatThread.getLoadedFlag()) {
            if (requestCause == ServiceRequestCause.FITKAT_FACTORY_RESET) {
                fitkatThread.requestFactoryReset();
            } else if (requestCause == ServiceRequestCause.SET_TEST_MODE) {
                fitkatThread.requestTestMode( true);
            } else if (requestCause == ServiceRequestCause.CLEAR_TEST_MODE) {
                fitkatThread.requestTestMode( false);
            }
            fitkatThread.start();
            return true;
        }
        fitkatThread = null;
        return false;
    }

    private void fitkatStop(boolean clearNotifications){
        if (fitkatThread != null){
            fitkatThread.StopFlag.set(true);
            try {
                fitkatThread.interrupt();
                fitkatThread.join();
            } catch (Exception e) {
            }
            fitkatThread = null;
        }

        if (clearNotifications) FitkatThread.clearAllNotifications(this);
    }

    private void locationThreadStart(Context context) {
        // Any existing location thread is stopped and joined before the field is overwritten.
        if (null != locationThread) {
            locationThreadStop();
        }

        // The new thread receives this service as its LocationUpdateCallback, which feeds
        // updateLocation and updateLocationQuality.
        locationThread = new LocationThread(context, this);
        locationThread.start();
    }

    /**
     * Interrupts and joins without setting a stop flag, so the thread's exit rests on the
     * interrupt alone.
     */
    private void locationThreadStop() {
        if (locationThread != null) {
            try {
                locationThread.interrupt();
                locationThread.join();
            } catch (Exception e) {
            }
            locationThread = null;
        }
    }

    /**
     * Follows fitkatStart but offers no factory reset; when a thread exists but is not alive, a
     * new PendantThread is created below and replaces the field.
     */
    private boolean pendantStart( Context context, ServiceRequestCause requestCause){

        // Services may be running if mode changes
        if (null != pendantThread && !pendantThread.isAlive()) {
            fitkatStop(false);
        } else if (null != pendantThread) {
            if (pendantThread.getPendantStatus() == PendantState.Status.ACTIVE)
                broadcastCompanionRunning();
            if (requestCause == ServiceRequestCause.SET_TEST_MODE) {
                pendantThread.requestTestMode( true);
            } else if (requestCause == ServiceRequestCause.CLEAR_TEST_MODE) {
                pendantThread.requestTestMode( false);
            }
            pendantThread.setPreferencesChanged();
            return true;
        }

        // Set up pendant companion thread
        pendantThread = new PendantThread(context, this, this);
        if (pendantThread.getLoadedFlag()) {
            if (requestCause == ServiceRequestCause.SET_TEST_MODE) {
                pendantThread.requestTestMode( true);
            } else if (requestCause == ServiceRequestCause.CLEAR_TEST_MODE) {
                pendantThread.requestTestMode( false);
            }
            pendantThread.start();
            return true;
        }
        pendantThread = null;
        return false;
    }

    /**
     * Same stop pattern as communicationsStop, applied to the pendant thread.
     */
    private void pendantStop(boolean clearNotifications){
        if (pendantThread != null){
            pendantThread.StopFlag.set(true);
            try {
                pendantThread.interrupt();
                pendantThread.join();
            } catch (Exception e) {
            }
            pendantThread = null;
        }

        if (clearNotifications) PendantThread.clearAllNotifications(this);
    }

    /**
     * A key thread that is not alive is stopped first; a new thread is then created and started.
     */
    private void sonimStart(Context context) {
        if (null != sonimThread && !sonimThread.isAlive()) {
            sonimStop();
        }

        sonimThread = new SonimThread(context, this, this);
        sonimThread.start();
    }

    /**
     * Clears the test-mode flag in GlobalData before stopping, so it is reset even when no thread
     * exists.
     */
    private void sonimStop() {
        GlobalData.SetSonimTestMode(false);
        if (null != sonimThread) {
            sonimThread.StopFlag.set(true);
            try {
                sonimThread.interrupt();
                sonimThread.join();
            } catch (Exception e) {
            }
            sonimThread = null;
        }
    }

    /**
     * Builds the status notification from the given state and enters the foreground with it;
     * calling startForeground again with the same id replaces the shown notification. On API 26
     * and up the channel is created first; below that NotificationCompat ignores the empty channel
     * id.
     */
    private void setToForeground(MonitorCenterState tempState) {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createForegroundChannel();
        }
        Notification notification = createMonitorStatusNotification(tempState, channelId);
        startForeground(R.integer.notificationSafetyLinkRunningID, notification);
        RunningForeground = true;
    }

    /**
     * Can be called on every setToForeground; creating a channel whose id already exists leaves
     * its importance as the user or the first call set it.
     */
    @TargetApi(26)
    private String createForegroundChannel() {

        String channelId = "safetylink_service";
        String channelName = "SafetyLink Service";
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Ongoing public notification whose text is the state name in plain or code form, as
     * are10CodesAllowed decides; tapping it brings NotificationActivity forward, except when
     * Utilities.isBlackBerry() is true, where a blank intent is attached.
     */
    private Notification createMonitorStatusNotification(MonitorCenterState tempState, String channelId) {
        GetCurrentMonitorState();

        PendingIntent intentPending;
        if (!Utilities.isBlackBerry()) {
            Intent notificationLogic = new Intent(getApplicationContext(), NotificationActivity.class);
            notificationLogic.setAction(Intent.ACTION_MAIN);
            notificationLogic.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationLogic.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentPending = PendingIntent.getActivity(this, 0, notificationLogic, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intentPending = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification;

        notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(tempState.monitorState.toString(are10CodesAllowed()))
                .setSmallIcon(getNotificationIcon(tempState.monitorState))
                .setContentIntent(intentPending)
                .build();
        return notification;
    }

    /**
     * Chooses the icon by API level alone; the state argument does not affect the result.
     */
    private int getNotificationIcon(CalAMP_Constants.MONITOR_CENTER_STATE monitorState) {
        // Lollipop and up use the plain icon, older versions the colored one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_notification;
        } else {
            return R.drawable.ic_notification_colored;
        }
    }

    /**
     * Code form is used only when the display-style preference is not the plain-text value and
     * RCCOptions has Allow10CodeOption set, which defaults to false.
     */
    private boolean are10CodesAllowed() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String globalFormat = sharedPref.getString(getResources().getString(R.string.preferences_display_text_style), "");
        boolean plainText = globalFormat.equals(getResources().getString(R.string.PlainTextValue));

        RCCOptions rccOptions = new RCCOptions(this);
        return !plainText && rccOptions.getBoolean(RCCOptions.Options.Allow10CodeOption, false);
    }

    /**
     * Runs every 2000 ms on the timer's own thread, not the handler: it lets monitorState raise
     * overdue notifications for the last interval, relays the result to the companion, and marks
     * MON BAD once the last monitor response is older than MONITOR_REPORTING_LIMIT.
     */
    private class ActivityCheckTask extends TimerTask {
        private AtomicBoolean stopNow = new AtomicBoolean(false);

        /**
         * Time elapsed since the start of an interval that ends at testTime; for now 10000,
         * testTime 9000 and interval 2000 it returns 10000 - 7000 = 3000.
         */
        private long getDeltaTime(long now, long testTime, long interval){
            return now - (testTime -interval);
        }

        public void StopNow() {
            stopNow.set(true);
        }

        @Override
        public void run() {
            // StopNow makes a run the timer has already begun return at once.
            if (stopNow.get()) return;

            // The sign of checkState selects the companion message: positive sends Overdue,
            // negative OverdueWarning, zero sends nothing.
            int checkState = monitorState.checkForNotifications(NOTIFICATION_CHECK_INTERVAL, SafetyLinkService.this, NotificationActivity.class); // Will set to monitor notifications of the last milliseconds
            if (checkState > 0) {
                companionReportNotification(FitkatDevice.NotificationMessageType.Overdue);
            } else if (checkState < 0) {
                companionReportNotification(FitkatDevice.NotificationMessageType.OverdueWarning);
            }

            long responseTimeMON = indicatorStatus.responseTimeMON();
            // A response time of 0 skips the test. Example: a response at elapsed 1000000 ms
            // checked at 1300001 ms gives 300001 > 300000, so MON turns BAD, and if the setter
            // reports a change and the monitor-events preference is on, a notification follows.
            if (responseTimeMON != 0 && (SystemClock.elapsedRealtime() - responseTimeMON) > MONITOR_REPORTING_LIMIT) {
                if (indicatorStatus.setStatusOfMON(IndicatorImageManager.IndicatorState.BAD, 0)) {
                    //  Notification For Bad Monitor Communications
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SafetyLinkService.this);
                    boolean serverChange = sharedPref.getBoolean(getResources().getString(R.string.preferences_communication_events_monitor_enabled), false);
                    if (serverChange) {
                        NotificationHelper.clearableNotification(null,
                                "Communication with Monitor Center have failed.",
                                "Monitor Center Communication failed.", null, R.integer.notificationSafetyLinkBadMONID, SafetyLinkService.this, NotificationActivity.class);
                    }
                }
            }
        }
    }

    /**
     * Every 5000 ms, while monitoring is on and a valid schedule with options exists, asks the
     * schedule whether an option fires between the previous check and now; a hit is stored in
     * GlobalData, shown as a notification, sent to the companion and broadcast locally.
     */
    private class ActivityEscalationScheduleTask extends TimerTask {
        private AtomicBoolean stopNow = new AtomicBoolean(false);
        public void StopNow() {
            stopNow.set(true);
        }

        @Override
        public void run() {
            // When stopped or with monitoring off, the last-check time still moves forward, so
            // time spent off is never handed to checkForAlert in a later run.
            if (stopNow.get() || !getIsMonitoringOn()  ) {
                escalationLastTimeChecked = System.currentTimeMillis();
                return;
            }

            long nowTime = System.currentTimeMillis();
            synchronized (syncEscalationSchedule) {
                // Checked under the schedule lock, so TEMPLATE_RESPONSE cannot replace the
                // schedule in the middle of a check.
                if (null == escalationAlertSchedule || !escalationAlertSchedule.isValid() || null == escalationAlertSchedule.options){
                    escalationLastTimeChecked = nowTime;
                    return;
                }
                // A result of -1 means no option fired in this step and only the last-check time
                // is advanced.
                int optionNumber = escalationAlertSchedule.checkForAlert(nowTime, escalationLastTimeChecked);
                if (optionNumber != -1) {
                    // Report state change to other activities
                    String alertText = escalationAlertSchedule.getOptionMessage(optionNumber);
                    if(null == alertText) alertText = "";
                    // GlobalData receives the option text as given, empty when missing, before the
                    // fallback below replaces an empty text for display and broadcast.
                    GlobalData.SetEscalationAlertMessage(alertText);

                    // An empty text, including a missing one replaced above, falls back to the
                    // boundary-warning text.
                    if (alertText.isEmpty())
                        alertText = getResources().getString(R.string.notificationsBoundaryWarning);
                    NotificationHelper.clearableNotification(null, alertText, alertText, null, R.integer.notificationSafetyLinkScheduleBoundaryWarningID, SafetyLinkService.this, NotificationActivity.class);
                    // Let the companion device show an alert
                    companionReportNotification(FitkatDevice.NotificationMessageType.SafetyLinkIntervalChanged);
                    // Report alert state change to other activities
                    GlobalData.SetEscalationAlertStatus();
                    Intent in = new Intent(ESCALATION_ALERT_BROADCAST);
                    in.putExtra(ESCALATION_ALERT_TEXT, alertText);
                    LocalBroadcastManager.getInstance(SafetyLinkService.this).sendBroadcast(in);
                }
                escalationLastTimeChecked = nowTime;
            }
        }
    }

    /**
     * A second call while the timer exists does nothing; the first run comes 2000 ms after the
     * call.
     */
    private void startCheckActivity() {
        if (checkActivityTimer == null) {
            checkActivityTimer = new Timer("SafetyLinkCheckTimer");
            activityCheckTask = new ActivityCheckTask();
            checkActivityTimer.scheduleAtFixedRate(activityCheckTask, CHECK_REPORTING_INTERVAL, CHECK_REPORTING_INTERVAL);
        }
    }

    /**
     * Flags the task first so a run in progress ends early, then cancels the timer so no later
     * runs are scheduled.
     */
    private void stopCheckActivity() {
        if (checkActivityTimer != null) {
            if (activityCheckTask != null) activityCheckTask.StopNow();
            activityCheckTask = null;
            checkActivityTimer.cancel();
            checkActivityTimer = null;
        }
    }

    /**
     * Does nothing while the timer exists; started from onCreate only when the escalation list URL
     * option is present.
     */
    private void startEscalationSchedule() {
        if (checkEscalationScheduleTimer == null) {
            checkEscalationScheduleTimer = new Timer("SafetyLinkEscalationScheduleTimer");
            activityEscalationScheduleTask = new ActivityEscalationScheduleTask();
            checkEscalationScheduleTimer.scheduleAtFixedRate(activityEscalationScheduleTask, ESCALATION_REPORTING_INTERVAL, ESCALATION_REPORTING_INTERVAL);
        }
    }

    private void stopEscalationSchedule() {
        if (checkEscalationScheduleTimer != null) {
            if (activityEscalationScheduleTask != null) activityEscalationScheduleTask.StopNow();
            activityEscalationScheduleTask = null;
            checkEscalationScheduleTimer.cancel();
            checkEscalationScheduleTimer = null;
        }
    }

    /**
     * One run vibrates for 500 ms when the preference allows, plays the bundled emergency sound
     * once, waits until it ends, 8000 ms pass or StopNow is called, and releases the player.
     * Nothing plays when GlobalData asks for silence or a call is ringing or off-hook.
     */
    private class EmergencyAlertTask extends TimerTask {
        /**
         * Set by the completion listener and by a failed prepare; the polling loop in run reads it
         * to end the wait.
         */
        private boolean done = false;
        private AtomicBoolean running = new AtomicBoolean(false);
        private AtomicBoolean stopNow = new AtomicBoolean(false);
        /**
         * Clip duration and start time, set in onPrepared only when the duration is positive; a
         * zero duration turns off the duration exit of the wait loop.
         */
        private AtomicInteger playDuration = new AtomicInteger(0);
        private AtomicLong playStartTime = new AtomicLong(0);
        public void StopNow() {
            stopNow.set(true);
        }

        @Override
        public void run() {
            // A run that finds an earlier one still marked running returns without doing anything.
            if (running.get()) return;
            running.set(true);
            playDuration.set(0);
            done = false;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SafetyLinkService.this);
            // Stay silent when the companion requests it
            if (!GlobalData.GetCompanionEmergencySilent()) {
                // Only alert when no call is ringing or in progress
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Ringing and off-hook calls suppress the whole cycle, vibration included; running
                // is still cleared at the end.
                int callState = tm.getCallState();
                if (callState != TelephonyManager.CALL_STATE_RINGING && callState != TelephonyManager.CALL_STATE_OFFHOOK) {

                    if (sharedPref.getBoolean(getResources().getString(R.string.preferences_emergency_alert_vibrate), false)) {
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        if (v != null && v.hasVibrator()) {
                            v.vibrate(500);
                        }
                    }

                    // Resource URI for R.raw.emergencysound inside this package.
                    Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.emergencysound);
                    MediaPlayer player = new MediaPlayer();
                    try {
                        // If the data source cannot be set, the player is released and the run
                        // ends, clearing running so the next tick can try again.
                        player.setDataSource(SafetyLinkService.this, path);
                    } catch (IOException e) {
                        player.release();
                        running.set(false);
                        return;
                    }

                    // STREAM_NOTIFICATION makes the sound follow the notification volume rather
                    // than media volume.
                    player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    player.setLooping(false);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            done = true;
                        }
                    });
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            int duration = mp.getDuration();
                            if(duration > 0){
                                playStartTime.set(SystemClock.elapsedRealtime());
                                playDuration.set(duration);
                            }
                            mp.start();
                        }
                    });
                    // A prepare failure releases the player and sets done, so the wait loop below
                    // exits at once.
                    try {
                        player.prepare();
                    } catch (IOException e) {
                        player.release();
                        done = true;
                    }

                    long maxTime = SystemClock.elapsedRealtime();
                    // Exit examples: a 3000 ms clip ends the wait about 3000 ms after onPrepared
                    // through the duration test; a 20000 ms clip is cut at the 8000 ms cap; a
                    // completion callback or StopNow ends it within one 100 ms sleep.
                    while (!done && !stopNow.get() && ((SystemClock.elapsedRealtime() - maxTime) < EMERGENCY_PLAY_LIMIT)  &&
                            !(playDuration.get() > 0 && ((SystemClock.elapsedRealtime() - playStartTime.get()) > playDuration.get()))
                            ) {
                        try {
                            // An interrupt during sleep stops and releases the player and nulls it
                            // so the cleanup below is skipped; done stays false, so polling
                            // continues until another exit condition holds.
                            Thread.sleep(100);
                        } catch (Exception e) {
                            try {
                                player.stop();
                            } catch (IllegalStateException e1) {
                            }
                            player.release();
                            player.setOnCompletionListener(null);
                            player.setOnPreparedListener(null);
                            player = null;
                            // Leave done false
                        }
                    }
                    // Normal cleanup: stop may throw IllegalStateException when the player already
                    // completed or was released, which is ignored before release and listener
                    // removal.
                    if (player != null) {
                        try {
                            player.stop();
                        } catch (IllegalStateException e) {
                        }
                        player.release();
                        player.setOnCompletionListener(null);
                        player.setOnPreparedListener(null);
                    }
                    // done is reset so the next run starts clean; running is cleared on every path
                    // that reaches the end.
                    done = false;
                }
            }
            running.set(false);
        }
    }

    /**
     * Delay 0, so the first alert sounds as soon as the state becomes EMERGENCY; the null check
     * keeps repeated EMERGENCY updates from stacking timers.
     */
    private void startEmergencyAlert() {
        if (emergencyAlertTimer == null) {
            emergencyAlertTimer = new Timer("SafetyLinkEmergencyTimer");
            emergencyAlertTask = new EmergencyAlertTask();
            emergencyAlertTimer.scheduleAtFixedRate(emergencyAlertTask, 0, EMERGENCY_ALERT_INTERVAL);
        }
    }

    /**
     * Flags the task so a cycle in progress ends its wait loop early, then cancels the timer so no
     * further cycles start.
     */
    private void stopEmergencyAlert() {
        if (emergencyAlertTimer != null) {
            if (emergencyAlertTask != null) emergencyAlertTask.StopNow();
            emergencyAlertTask = null;
            emergencyAlertTimer.cancel();
            emergencyAlertTimer = null;
        }
    }



    /**
     * Registers the system, local and key-press receivers, sets the initial connection and
     * indicator status, starts the handler thread and handler, the check timer and, when
     * configured, the escalation timer, then loads stored messages and takes a partial wake lock.
     */
    @Override
    public void onCreate() {
        // Start up a thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.

        RunningForeground = false;

        // Set up receiver for wifi, mobile, bluetooth
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.location.PROVIDERS_CHANGED");

        registerReceiver(broadcastReceiver, filter);

        // local listener messages
        IntentFilter localFilter = new IntentFilter(MESSAGE_ALERT_READ_BROADCAST);
        localFilter.addAction(MESSAGE_ALERT_RE_BROADCAST);

        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, localFilter);

        if (Utilities.isSonim()) {
            // listen for special keys
            IntentFilter sonimFilter = new IntentFilter(INTENT_ACTION_YELLOW_KEY_DOWN);
            sonimFilter.addAction(INTENT_ACTION_YELLOW_KEY_UP);
            sonimFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
            sonimFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
            sonimFilter.addAction("com.sonim.intent.action.SOS_KEY_DOWN");
            sonimFilter.addAction("com.sonim.intent.action.SOS_KEY_UP");

            registerReceiver(sonimBroadcastReceiver, sonimFilter);
        }

        connectionStatus = new ConnectionStatus();
        indicatorStatus = new IndicatorStatus();

        // Bluetooth is assumed on, and the companion shown, until the first state broadcast. This
        // holds when a companion is allowed and configured.
        if (UtilitiesCompanion.isCompanionAllowed(true, false) && UtilitiesCompanion.isCompanionConfiguredEnabled()) {
            connectionStatus.bluetoothIsOn = true;
            indicatorStatus.setShowCompanion(true);
        } else {
            connectionStatus.bluetoothIsOn = false;
            indicatorStatus.setShowCompanion(false);
        }

        // The companion indicator starts BAD until the first companion status report changes it.
        indicatorStatus.setStatusOfCompanion(IndicatorImageManager.IndicatorState.BAD);

        ConnectionDetector connectionDetector = new ConnectionDetector(this);
        // The data-connection flag is read from ConnectionDetector here; later connectivity
        // broadcasts keep it current.
        connectionStatus.haveDataConnection = connectionDetector.isConnectedToInternet();

        // Background priority keeps this command thread from competing with the main thread.
        handlerThread = new HandlerThread(HandlerThreadName, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = handlerThread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper, this, this);

        lastReportedLocation = null;

        startCheckActivity();

        RCCOptions rccOptions = new RCCOptions(this);
        // The escalation timer runs only when this option exists; TEMPLATE_RESPONSE still stores a
        // schedule otherwise, but no task checks it.
        if (rccOptions.optionExists(RCCOptions.Options.EscalationListsURL))
            startEscalationSchedule();

        // Replaces the empty initial list with the stored records; the dirty flag stays false, so
        // an unchanged list is not written back in onDestroy.
        messageRecords = new StorageMessageRecords(this).getRecords();

        // Keep the CPU running while the service is alive
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off; it is held from
        // here until onDestroy, with no timeout.
        myWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SafetyLinkServicewl");
        myWakeLock.acquire();
    }

    /**
     * Releases the wake lock, stops location, clears every listener list before timers and workers
     * stop so any later posted report finds empty lists, unregisters receivers, saves dirty
     * messages, stops companions and communications, quits the handler thread, then cancels all
     * notifications and leaves the foreground.
     */
    @Override
    public void onDestroy() {
        // Stop wake lock for service
        if (null != myWakeLock) {
            myWakeLock.release();
            myWakeLock = null;
        }

        // Stop threads and references
        locationThreadStop();

        // Stop callbacks
        removeSafetyLinkUIRequestsListener();

        removeSafetylinkCommunicationsListeners();
        removeSafetylinkLocationListeners();
        removeSafetylinkIndicatorStatusListeners();
        removeSafetylinkTestModeActivityListeners();
        removeSafetyLinkSonimKeyListeners();

        // Stop timers
        stopEscalationSchedule();
        stopCheckActivity();
        stopEmergencyAlert();

        // With the location thread already gone, this only sets GPS BAD and posts a report to the
        // now empty listener list.
        locationStop();
        // Close Receivers
        unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        if (Utilities.isSonim()) unregisterReceiver(sonimBroadcastReceiver);

        // Save messages if changed
        if (messageRecordsDirty) {
            // Saved only when some change set the dirty flag since onCreate loaded the list.
            new StorageMessageRecords(this, false).saveRecords(messageRecords);
        }

        // Stop companion devices and clear notifications
        fitkatStop(true);
        pendantStop(true);
        // Stop communications
        communicationsStop(true);

        // Stop service
        if(null != handlerThread){
            // Flush queue into nulls and stop thread
            serviceLooper = null;
            serviceHandler = null;
            handlerThread.quit();
            try {
                handlerThread.join();
            }catch(Exception e){}
            handlerThread = null;
        }

        // Clear all notification spots
        NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NM.cancel(R.integer.notificationGeneralID);
        NM.cancel(R.integer.notificationSafetyLinkRunningID);       // Foreground notification to remove
        NM.cancel(R.integer.notificationSafetyLinkTextMessageID);
        NM.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
        // Clear all known notifications and LED's
        CommunicationsThread.clearAllNotifications(this);
        PendantThread.clearAllNotifications(this);
        FitkatThread.clearAllNotifications(this);
        monitorState.clearNotifications(this);      // Monitor Call State
        NM.cancel(R.integer.notificationSLCInUseID);     // Companion in use
        // Stop Foreground Running Notification
        stopForeground(true);
        RunningForeground = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return safetylinkBinder;
    }

    // Location reporting section

    private void removeSafetylinkLocationListeners() {
        // Clears all location listeners during onDestroy; any exception is discarded so teardown
        // continues.
        try {
            synchronized (safetylinkLocationListeners) {
                safetylinkLocationListeners.clear();
            }
        } catch (Exception e) {
        }
    }

    public void addSafetyLinkLocationListener(SafetyLinkLocationListener listener) {
        synchronized (safetylinkLocationListeners) {
            safetylinkLocationListeners.add(listener);
        }
    }

    public void removeSafetyLinkLocationListener(SafetyLinkLocationListener listener) {
        synchronized (safetylinkLocationListeners) {
            safetylinkLocationListeners.remove(listener);
        }
    }

    private List<SafetyLinkLocationListener> safetylinkLocationListeners = new ArrayList<>();

    @Override
    public void updateLocation( LocationPosition pos, LocationQuality quality) {
        this.lastReportedLocation = new LocationPosition(pos);
        reportingLocationChange(pos, quality);
    }

    @Override
    public void updateLocationQuality(LocationQuality quality) {
        if (indicatorStatus!=null){
            switch (quality){
                case Failed:
                    indicatorStatus.setStatusOfGPS(IndicatorImageManager.IndicatorState.BAD);
                    break;

                case Medium:
                    indicatorStatus.setStatusOfGPS(IndicatorImageManager.IndicatorState.ACTIVE);
                    break;

                case High:
                    indicatorStatus.setStatusOfGPS(IndicatorImageManager.IndicatorState.GOOD);
                    break;

                default:
                    break;
            }
            reportingIndicatorStatusChange(indicatorStatus);
        }
    }

    /**
     * The communications thread gets the new position directly on the caller's thread, while
     * listeners get it later on the handler thread; both are skipped once serviceHandler is null.
     */
    private void reportingLocationChange(final LocationPosition pos, final LocationQuality newQuality) {
        if (null == serviceHandler) return;

        final LocationPosition newLocation = new LocationPosition(pos);

        if (null != communicationsThread) {
            // Forward the location to the communications thread task
            communicationsThread.updateLocation(newLocation, newQuality);
        }

        serviceHandler.post(new Runnable() {
            public void run() {
                synchronized (safetylinkLocationListeners) {
                    for (SafetyLinkLocationListener listener : safetylinkLocationListeners) {
                        listener.onLocationChange(newLocation, newQuality);
                    }
                }
            }
        });
    }

    // Inter Detector Listener Section

    private void removeSafetylinkCommunicationsListeners() {
        try {
            synchronized (safetylinkCommunicationsListeners) {
                safetylinkCommunicationsListeners.clear();
            }
        } catch (Exception e) {
        }
    }

    public void addSafetyLinkCommunicationsListener(SafetyLinkCommunicationsListener listener) {
        synchronized (safetylinkCommunicationsListeners) {
            safetylinkCommunicationsListeners.add(listener);
        }
    }

    public void removeSafetyLinkCommunicationsListener(SafetyLinkCommunicationsListener listener) {
        synchronized (safetylinkCommunicationsListeners) {
            safetylinkCommunicationsListeners.remove(listener);
        }
    }

    /**
     * Builds a new ConnectionStatus at call time and posts it to the communications listeners, the
     * same list that receives state and signal callbacks.
     */
    public void reportingConnectionStatusChange( final ConnectionStatus status){
        if (null == serviceHandler) return;

        final ConnectionStatus newConnectionStatus = new ConnectionStatus(status);
        serviceHandler.post(new Runnable() {
            public void run() {
                synchronized (safetylinkCommunicationsListeners) {
                    for (SafetyLinkCommunicationsListener listener : safetylinkCommunicationsListeners) {
                        listener.onCommunicationsConnectionStatusChange(newConnectionStatus);
                    }
                }
            }
        });
    }

    /**
     * Posts the requested action and cause to every UI request listener on the handler thread.
     */
    public void reportingActivityMessageRequest(final CalAMP_Constants.ALONE_ACTION_TYPE actionsRequested, final SafetyLinkUIRequestsListener.RequestCause requestCause) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                // This locks the UI request list while iterating it, so add and remove on the UI
                // list are locked against this loop.
                synchronized (safetylinkUIRequestListeners) {
                    for (SafetyLinkUIRequestsListener listener : safetylinkUIRequestListeners) {
                        listener.onActivityMessageRequest(actionsRequested, requestCause);
                    }
                }
            }
        });
    }

    private void removeSafetyLinkUIRequestsListener() {
        try {
            synchronized (safetylinkUIRequestListeners) {
                safetylinkUIRequestListeners.clear();
            }
        } catch (Exception e) {
        }
    }

    public void addSafetyLinkUIRequestsListener(SafetyLinkUIRequestsListener listener) {
        synchronized (safetylinkUIRequestListeners) {
            safetylinkUIRequestListeners.add(listener);
        }
    }

    public void removeSafetyLinkUIRequestsListener(SafetyLinkUIRequestsListener listener) {
        synchronized (safetylinkUIRequestListeners) {
            safetylinkUIRequestListeners.remove(listener);
        }
    }

    private List<SafetyLinkUIRequestsListener> safetylinkUIRequestListeners = new ArrayList<>();

    @Override
    public void SignalService(final CalAMP_Constants.ALONE_MESSAGE_TYPE typeMessage, final Object objectMessage) {
        if (null == serviceHandler) return;
        serviceHandler.post(new Runnable() {
            public void run() {
                boolean success = false;

                // Check various types of message
                if (typeMessage == CalAMP_Constants.ALONE_MESSAGE_TYPE.MONITOR_STATE) {
                    // Basic Monitor State Information
                    MonitorCenterState newState = null;
                    try {
                        newState = (MonitorCenterState) objectMessage;
                        // success is false when the state requests no action; a payload of another
                        // type counts as success, but newState stays null and the whole state
                        // block is skipped.
                        success = newState.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.NULL;
                    } catch (ClassCastException e) {
                        success = true;
                    }
                    if (null != newState) {
                        try {
                            // A state the monitor accepts goes to the listeners and the runnable
                            // returns, skipping the indicator update and the final listener loop,
                            // so listeners hear it once.
                            if (newState.monitorAccepts) {
                                synchronized (safetylinkCommunicationsListeners) {
                                    for (SafetyLinkCommunicationsListener listener : safetylinkCommunicationsListeners) {
                                        listener.onCommunicationsSignalService(typeMessage, objectMessage);
                                    }
                                }
                                return;
                            }

                            // Computed before any copy, so it tells whether the state value itself
                            // differs from the one held now.
                            boolean stateChange = newState.monitorState != monitorState.monitorState;

                            // Update reported state
                            boolean notifyStateChange;
                            int checkState;
                            // A state that differs is copied in with notification checks; an equal
                            // one only rechecks notifications with NOTIFICATION_CHECK_IMMEDIATE.
                            if (!newState.equals(monitorState)) {
                                synchronized (monitorState) {
                                    checkState = monitorState.CopyFromCheckNotifications(newState, SafetyLinkService.this, NotificationActivity.class);
                                }
                                // Let the companion device show an alert
                                if (checkState > 0) {
                                    companionReportNotification(FitkatDevice.NotificationMessageType.Overdue);
                                } else if (checkState < 0) {
                                    companionReportNotification(FitkatDevice.NotificationMessageType.OverdueWarning);
                                }
                                // The foreground text is refreshed only for states that carry a
                                // requested action.
                                if (CalAMP_Constants.ALONE_ACTION_TYPE.NULL != newState.actionRequested) {
                                    setToForeground(newState);
                                }
                                notifyStateChange = true;
                                if (stateChange) {
                                    // Location reporting follows isOn and a forced report is sent
                                    // when required; these calls assume the communications thread
                                    // exists.
                                    if (newState.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) communicationsThread.enableLocationReport(newState.isOn());
                                    if (newState.isForceLocationRequired()) {
                                        communicationsThread.forceLocationReport();
                                    }

                                    // Reads monitorState after the copy above, so EMERGENCY in the
                                    // new state starts the repeating alert and any other value
                                    // stops it.
                                    if (monitorState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY) {
                                        startEmergencyAlert();
                                    } else {
                                        stopEmergencyAlert();
                                    }

                                    // When the monitor state value changes, the new fields are
                                    // copied into the same state object under its own lock.
                                    synchronized (monitorState) {
                                        monitorState.CopyFrom(newState);
                                    }
                                }
                            } else {
                                synchronized (monitorState) {
                                    checkState = monitorState.checkForNotifications(NOTIFICATION_CHECK_IMMEDIATE, SafetyLinkService.this, NotificationActivity.class); // Will set to monitor notifications of the last milliseconds
                                }

                                // Let the companion device show an alert
                                if (checkState > 0) {
                                    companionReportNotification(FitkatDevice.NotificationMessageType.Overdue);
                                } else if (checkState < 0) {
                                    companionReportNotification(FitkatDevice.NotificationMessageType.OverdueWarning);
                                }

                                if (stateChange && newState.actionRequested != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
                                    setToForeground(newState);
                                    notifyStateChange = true;
                                } else {
                                    notifyStateChange = false;
                                }
                            }

                            if (notifyStateChange) {
                                // Monitor notifications are cleared whenever a reported change
                                // leaves monitoring off.
                                if (!newState.isOn()) monitorState.clearNotifications(SafetyLinkService.this);
                            }

                        } catch (ClassCastException e) {
                        }
                    }
                } else if (typeMessage == CalAMP_Constants.ALONE_MESSAGE_TYPE.CONFIGURATION_INFO) {
                    // Configuration information of the monitor service
                    try {
                        MonitorCenterConfigurationInformation serverConfigurationInfo = (MonitorCenterConfigurationInformation) objectMessage;
                        // The payload is copied into the existing configuration object; a payload
                        // of the wrong type is ignored but still counts as success.
                        monitorConfigurationInformation.CopyFrom(serverConfigurationInfo);
                    } catch (ClassCastException e) {
                    }
                    success = true;
                } else if (typeMessage == CalAMP_Constants.ALONE_MESSAGE_TYPE.TEXT_MESSAGE) {
                    // Text message: show a notification and add it to the message list
                    try {
                        final MessageRecord messageRecord = (MessageRecord) objectMessage;

                        synchronized (lockMessages) {
                            messageRecords.add(messageRecord);

                            // Trim Size
                            int maxMessages = getResources().getInteger(R.integer.MaximumTextMessages);
                            while (messageRecords.size() > maxMessages) messageRecords.remove(0);

                            messageRecordsDirty = true;

                            // Each message raises the text notification with a green LED, sets the
                            // GlobalData alert flag, broadcasts the record locally and asks the
                            // companion to show it, all while lockMessages is held.
                            NotificationHelper.clearableNotificationWithLED("Control Center Message",
                                    messageRecord.getText(), null, "From: " + messageRecord.getFrom(),
                                    R.integer.notificationSafetyLinkTextMessageID, SafetyLinkService.this, NotificationActivity.class,
                                    Color.GREEN, 500, 1500);

                            // Report message
                            GlobalData.SetMessageAlertStatus();
                            Intent in = new Intent(MESSAGE_ALERT_BROADCAST);
                            in.putExtra(MESSAGE_ALERT_ID, messageRecord.getId());
                            in.putExtra(MESSAGE_ALERT_MSG, messageRecord.getText());
                            in.putExtra(MESSAGE_ALERT_FROM, messageRecord.getFrom());
                            LocalBroadcastManager.getInstance(SafetyLinkService.this).sendBroadcast(in);

                            // Let the companion device show an alert
                            companionReportNotification(FitkatDevice.NotificationMessageType.SafetyLinkMessage);
                        }
                    } catch (ClassCastException e) {
                    }
                    success = true;
                } else if (typeMessage == CalAMP_Constants.ALONE_MESSAGE_TYPE.TEMPLATE_RESPONSE) {
                    // Only a valid record with a valid schedule replaces the stored schedule; the
                    // escalation task picks up the new one on its next run under the same lock.
                    EscalationInformationRecord escalationInformationRecord = (EscalationInformationRecord) objectMessage;
                    if (null != escalationInformationRecord &&
                            escalationInformationRecord.isValid() &&
                            null != escalationInformationRecord.getAlertSchedule() &&
                            escalationInformationRecord.getAlertSchedule().isValid() ){
                        synchronized(syncEscalationSchedule) {
                            escalationAlertSchedule = new EscalationAlertSchedule(escalationInformationRecord.getAlertSchedule());
                        }
                    }

                    success = true;
                }

                // Post message state
                if (success) {
                    // MON is set GOOD with the current elapsed time, the same clock
                    // ActivityCheckTask compares responseTimeMON against, and SVR is set GOOD.
                    boolean change = indicatorStatus.setStatusOfMON(IndicatorImageManager.IndicatorState.GOOD, SystemClock.elapsedRealtime());
                    // The setter is called before the ||, so it runs even when change is already
                    // true.
                    change = indicatorStatus.setStatusOfSVR(IndicatorImageManager.IndicatorState.GOOD) || change;
                    if (change) reportingIndicatorStatusChange(indicatorStatus);
                }

                // Notify listeners of message
                synchronized (safetylinkCommunicationsListeners) {
                    for (SafetyLinkCommunicationsListener listener : safetylinkCommunicationsListeners) {
                        listener.onCommunicationsSignalService(typeMessage, objectMessage);
                    }
                }
            }
        });
    }
}
