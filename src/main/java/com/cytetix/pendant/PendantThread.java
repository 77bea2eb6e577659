package com.cytetix.pendant;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.PendantResponseRecord;
import com.cytetix.common.IndicatorImageManager;
import com.cytetix.common.NotificationHelper;
import com.cytetix.common.SimpleElapsedTimer;
import com.cytetix.common.UtilitiesCompanion;
import com.cytetix.configuration.PendantOptions;
import com.cytetix.safetylink.NotificationActivity;
import com.cytetix.safetylink.R;
import com.cytetix.service.CompanionDeviceCallback;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.GlobalData;
import com.cytetix.service.IndicatorStatus;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkIndicatorStatusListener;
import com.cytetix.service.SafetyLinkService;
import com.cytetix.service.SafetyLinkUIRequestsListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the callback target for both child threads and as an indicator, communications and UI
 * listener of the service; run registers the three service listeners at start and removes them on
 * exit.
 */
public class PendantThread extends Thread implements PendantHelperCallBack, SafetyLinkIndicatorStatusListener, SafetyLinkCommunicationsListener, SafetyLinkUIRequestsListener {
    private static final String TAG = "PendantThread" ;
    // Constants
    private static final String ThreadName = "slPendantThread";
    /**
     * Idle pause used when suspended, when the service disallows use, and for states with no
     * handler of their own.
     */
    private static final long SLEEP_INTERVAL = 500;
    /**
     * Also the longest time checkReceive waits for a message, so one RUNNING pass takes roughly
     * 100 to 200 ms.
     */
    private static final long SLEEP_READ_INTERVAL = 100;
    /**
     * Longest time transmittedMessage waits for a new normal-queue message before handing control
     * back to the transmitter.
     */
    private static final long SLEEP_WRITE_INTERVAL      = 500;
    /**
     * Pause before an unacknowledged message is handed back for resending, and the slice size used
     * by transmitMessageDelay.
     */
    private static final long SLEEP_WRITE_INTERVAL_WAIT = 100;
    /**
     * Period of the keep-alive timer; each expiry sends a status or configuration message to the
     * pendant.
     */
    private static final long KEEP_ALIVE_INTERVAL = 30000;
    /**
     * If no GOOD message has arrived for longer than this, pendantCommunicate returns FAULT and
     * the link is rebuilt.
     */
    private static final long KEEP_ALIVE_LIMIT = 45000;
    /**
     * Wait in START_DELAY before the next connection attempt.
     */
    private static final long DELAY_INTERVAL = 5000;
    /**
     * Minimum gap between two evaluations of the pendant battery level against the warning
     * threshold.
     */
    private static final long BATTERY_CHECK_INTERVAL = 60000;
    /**
     * Percent above the threshold that the charge must reach before an active low-battery warning
     * is cleared.
     */
    private static final int  BATTERY_RECOVER_HYSTERESIS = 5;
    private static final boolean EnableLog = false;

    public static final String PENDANT_PROVIDER_NAME = "SLP";
    public static final String PENDANT_EXTRA_SATELLITE_COUNT = "satellites";
    public static final String PENDANT_EXTRA_FIX_STATUS = "fix_status";
    public static final String PENDANT_EXTRA_HDOP = "hdop";

    // Enums
    private enum METHOD_RESULT { NORMAL, SUCCESS, IDLE, FAULT, POWER_DOWN_BUTTON }
    public enum PendantAudibleStyle { SILENT, BEEP, VIBRATE }
    public enum PendantEvent { EmergencyButton, EmergencyCancelButton, CheckinButton, CheckoutButton, PowerDownButton, PowerDownButtonClicked, PendantAssignEvent, MandownEvent }

    /**
     * SUSPENDED is entered only when the companion preference is disabled; START_DELAY always
     * leads back to STARTING after DELAY_INTERVAL.
     */
    private enum THREAD_STATE {STARTING, RUNNING, STOPPING, STOPPED, RESTARTING, START_DELAY, SUSPENDED }
    // Variables
    public AtomicBoolean StopFlag = new AtomicBoolean(false);
    public AtomicReference<String> statusReason = new AtomicReference<String>();

    /**
     * Set from other threads through setPreferencesChanged and consumed by run, which then reloads
     * the preferences.
     */
    private AtomicBoolean preferencesChanged = new AtomicBoolean(false);
    private AtomicBoolean   preferences_companion_enabled = new AtomicBoolean(false);
    private AtomicReference<String>  preferences_companion_device = new AtomicReference<>();
    private AtomicReference<String>  preferences_companion_select = new AtomicReference<>();
    private AtomicReference<String>  preferences_companion_select_full = new AtomicReference<>();
    private AtomicReference<String>  preferences_companion_battery_level = new AtomicReference<>();
    private AtomicBoolean   preferences_companion_emergency_delay = new AtomicBoolean(false);
    private AtomicBoolean   preferences_companion_silent_emergency = new AtomicBoolean(false);
    private AtomicReference<String>  preferences_companion_pendant_feedback = new AtomicReference<>();
    private AtomicBoolean   CommandRequest_TestMode = new AtomicBoolean(false);

    /**
     * Derived in loadPreferences from the feedback preference string; an unmatched string keeps
     * the previous style.
     */
    private AtomicReference<PendantAudibleStyle> companion_pendant_feedback = new AtomicReference<>(PendantAudibleStyle.SILENT);
    /**
     * Battery percent below which a low-battery warning is raised; see checkBatteryLevel.
     */
    private AtomicInteger companion_battery_threshold = new AtomicInteger(0);

    private AtomicBoolean   configurationLoaded = new AtomicBoolean(false);

    /**
     * Volatile because interrupt writes it from the caller's thread while run reads and writes it.
     */
    private volatile THREAD_STATE    state = THREAD_STATE.STOPPED;

    private PendantState pendantState = new PendantState();
    /**
     * True only while both indicators reported to updateIndicatorStatus are GOOD; it selects the
     * "80"/"8" or "C0"/"C" codes in messages to the pendant.
     */
    private AtomicBoolean monitorCommunicationsGood = new AtomicBoolean(false);
    /**
     * Set by the transmitter through transmittedMessageError and cleared on each connect; while
     * true the status message reports "C" even when monitoring is good.
     */
    private AtomicBoolean monitorCommunicationsError = new AtomicBoolean(false);
    /**
     * When true, the next protocol v2 keep-alive first sends the configuration message and then
     * clears it.
     */
    private AtomicBoolean pendantNeedInitialize = new AtomicBoolean(false);

    private Context applicationContext;
    private SafetyLinkService safetylinkService;
    /**
     * Written only in requestTestMode and read in run to end test mode after 60 s.
     */
    private long CommandRequest_TestModeStartTime;
    private CompanionDeviceCallback callbackToService;
    private MonitorCenterReporter  monitorCenterReporter;

    private BluetoothSocket connection;
    private InputStream inputStream;
    private OutputStream  outputStream;

    /**
     * Both children are created per connection in STARTING and released in closePendantConnection.
     */
    private PendantReceive receiverThread;
    private PendantTransmit transmitterThread;

    /**
     * Filled by receivedMessage from the receiver child and drained one message at a time by
     * checkReceive.
     */
    private MessageQueue receiveMessageQueue = new MessageQueue();
    /**
     * Normal outgoing messages; the head stays queued until it is acknowledged or needs no
     * acknowledgement, see transmittedMessage.
     */
    private MessageQueue transmitMessageQueue = new MessageQueue();
    /**
     * Holds only the button-event acknowledgements from processButtonEventMessage;
     * transmittedMessage serves it before the normal queue.
     */
    private MessageQueue transmitPriorityMessageQueue = new MessageQueue();

    /**
     * Loaded in the constructor; they gate man-down reports and fill the v2 configuration message.
     */
    private AtomicBoolean MandownEnabled = new AtomicBoolean(true);
    private AtomicBoolean MandownReportAsEmergency = new AtomicBoolean(true);
    private AtomicInteger MandownImpactThreshold = new AtomicInteger(0);
    private AtomicLong MandownNoMotionTime = new AtomicLong(0);


    /**
     * Wraps from 99 back to 1 in getTransmitMessageId, so message ids stay in 1..99 and 0 is never
     * used.
     */
    private AtomicInteger transmitId = new AtomicInteger(0);
    /**
     * True while both children are running; checkChildrenTerminated looks for dead children only
     * while it is set.
     */
    private AtomicBoolean PendantChildrenActive = new AtomicBoolean(false);
    /**
     * Time of the last GOOD message; reset in startReceiver so the 45 s limit counts from the
     * moment of connection.
     */
    private AtomicLong LastRxTime = new AtomicLong(0);
    /**
     * Starts at the current time, so the first battery evaluation waits a full
     * BATTERY_CHECK_INTERVAL.
     */
    private AtomicLong LastBatteryCheckTime = new AtomicLong(SystemClock.elapsedRealtime());   // assume battery is ok at startup
    private AtomicBoolean LastBatteryWarning = new AtomicBoolean(false);

    /**
     * Protocol v1 button states; powerButton is also set by v2 power events and read by
     * processMessage.
     */
    private ButtonState emergencyButton = new ButtonState();
    private ButtonState checkinButton = new ButtonState();
    private ButtonState powerButton = new ButtonState();
    private ButtonState powerClickedButton = new ButtonState();

    /**
     * Transmit watchdog: transmitMessageDelay restarts it while the transmitter is served, and if
     * it runs past 10 s, or is expired by a transmit FAULT, checkTransmit returns FAULT.
     */
    private SimpleElapsedTimer transmitActive = new SimpleElapsedTimer(10000);
    /**
     * Expired on purpose by many events so that the next checkTransmit sends a keep-alive at once
     * instead of waiting 30 s.
     */
    private SimpleElapsedTimer transmitKeepAlive = new SimpleElapsedTimer(KEEP_ALIVE_INTERVAL);

    /**
     * Layout of the v2 button event byte: event type in the high nibble, pressed button in bits 2
     * and 3, press duration in bits 0 and 1.
     */
    final static private int BUTTON_EVENT_MASK = 0xf0;
    final static private int BUTTON_POWER_EVENT = 0x30;
    final static private int BUTTON_SOS_EVENT   = 0x10;
    final static private int BUTTON_RIGHT_EVENT = 0x20;
    final static private int BUTTON_NOTIFICATION = 0x00;
    final static private int BUTTON_MANDOWN_EVENT = 0x40;

    /**
     * Used only with BUTTON_NOTIFICATION events to tell which button was pressed.
     */
    final static private int BUTTON_PRESSED_MASK  = 0x0c;
    final static private int BUTTON_PRESSED_RIGHT = 0x08;
    final static private int BUTTON_PRESSED_SOS   = 0x04;

    /**
     * Durations checked only for notification events: short for the right button, long for SOS.
     */
    final static private int BUTTON_DURATION_MASK  = 0x03;
    final static private int BUTTON_DURATION_SHORT  = 0x01;
    final static private int BUTTON_DURATION_LONG   = 0x03;

    //------------------------------------------------------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------------------------------------------------------
    public PendantThread(Context appContext, CompanionDeviceCallback callback, SafetyLinkService service) {
        // Preferences are loaded before the reporter exists; reportError touches only pendantState
        // and the callback, so a preference failure can be reported this early.
        super.setName(ThreadName);
        this.applicationContext = appContext;
        this.callbackToService = callback;
        this.safetylinkService = service;

        // Load Preferences
        if (loadPreferences())
            configurationLoaded.set(true);
        else
            reportError(PendantState.Status.FAILED, "Bad Preference(s)");

        monitorCenterReporter = new MonitorCenterReporter(appContext, callback, this);

        // Mandown parameters
        PendantOptions options = new PendantOptions(appContext);
        // Defaults when options are missing: man-down on, reported as emergency, impact threshold
        // 50 and no-motion time 30 s; the last two go into the v2 configuration message.
        MandownEnabled.set(options.getBoolean(PendantOptions.Options.MandownEnable, true));
        MandownReportAsEmergency.set(options.getString(PendantOptions.Options.MandownReportAs, "emergency").equalsIgnoreCase("emergency"));
        MandownImpactThreshold.set(options.getInt(PendantOptions.Options.MandownImpactThreshold, 50));
        MandownNoMotionTime.set(options.getInt(PendantOptions.Options.MandownNoMotionTime, 30));       // no motion time-in-seconds
    }

    /**
     * Static, so callers without a thread instance can cancel the fault, power-off, assign-failed
     * and battery notifications this class posts.
     */
    public static void clearAllNotifications(Context context)
    {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(R.integer.notificationSLCFaultID);
        mNotificationManager.cancel(R.integer.notificationSLCPowerOffID);
        mNotificationManager.cancel(R.integer.notificationSafetyLinkSLPAssignFailedID);
        mNotificationManager.cancel(R.integer.notificationSLCBatteryWarningID);
    }

    private void clearNotification(int id)
    {
        NotificationManager mNotificationManager =
                (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }


    public String getErrorReason() { return  statusReason.get(); }
    public PendantState.Status getPendantStatus() { return pendantState.status.get(); }
    public boolean getLoadedFlag() { return configurationLoaded.get();}
    public PendantAudibleStyle getAudibleStyle() { return companion_pendant_feedback.get(); }
    public PendantState getPendantState() { return pendantState; }
    /**
     * Passes the current test-mode flag along with the action type to the service callback, if one
     * was given.
     */
    public void updateTestModeActivityStatus( CalAMP_Constants.ALONE_ACTION_TYPE type )
    {
        if (callbackToService != null)
            callbackToService.reportingTestModeActivity(CommandRequest_TestMode.get(), type);
    }

    /**
     * The start time is recorded only when enabling; run turns test mode off by itself once 60 s
     * have passed since that time.
     */
    public void requestTestMode( boolean enabled)
    {
        if (enabled)
            CommandRequest_TestModeStartTime = SystemClock.elapsedRealtime();
        CommandRequest_TestMode.set(enabled);
        monitorCenterReporter.requestTestMode(enabled);
    }

    /**
     * Only raises a flag; the reload happens on the run thread at the start of its next pass.
     */
    public void setPreferencesChanged()
    {
        preferencesChanged.set(true);
    }

    /**
     * Looks up the bonded device whose address matches id, ignoring case; returns null when there
     * is no adapter or no bonded match.
     */
    private BluetoothDevice getPairedDevice(String id)
    {
        BluetoothAdapter mBluetoothAdapter = PendantUtilities.getBluetoothAdapter(applicationContext);
        if (mBluetoothAdapter == null)
            return null;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            if (id.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Queues a protocol v1 message without waiting for a response and returns its new id, or -1
     * when the message is null or empty or the delay is negative.
     */
    public int SendPendantMessage_1(String message, long Delay) {
        int result = -1;

        if (message == null || message.isEmpty() || Delay < 0)
            return result;

        result = getTransmitMessageId();
        transmitMessageQueue.add (new TransmitMessageContainer(message, result, Delay, false));
        return result;
    }

    /**
     * Builds a status message carrying the given state code under a fresh id and queues it to wait
     * for the pendant's acknowledgement.
     */
    public void SendPendantState2Request(int CalAMP_status, int delay) {
        int messageId = getTransmitMessageId();
        SendPendantMessage_2(buildStatusMessage(messageId, CalAMP_status), messageId, delay);
    }

    /**
     * Runs the connection state machine until StopFlag is set, then releases listeners, the
     * connection, the reporter and the shared service information.
     */
    public void run() {
        state = THREAD_STATE.STARTING;

        // Resource text meaning "no device selected"; a selection equal to it, ignoring case,
        // keeps the thread waiting in START_DELAY.
        String noSelect = applicationContext.getResources().getString(R.string.CompanionSelectNone);

        safetylinkService.addSafetyLinkIndicatorStatusListener(this);
        safetylinkService.addSafetyLinkCommunicationsListener(this);
        safetylinkService.addSafetyLinkUIRequestsListener(this);
        // Asks for the current indicator status so that updateIndicatorStatus sets
        // monitorCommunicationsGood before anything is sent.
        callbackToService.requestIndicatorStatus();

        if (safetylinkService != null) {
            // Clears battery, selected-ID and version information left in the service from an
            // earlier run.
            clearApplicationInformation();
        }

        try {
            while (!StopFlag.get()) {


                // Test mode lasts at most 60 s; on expiry both the reporter and the service are
                // told it has ended.
                if (CommandRequest_TestMode.get())
                    if ((SystemClock.elapsedRealtime() - CommandRequest_TestModeStartTime) > 60*1000) {
                        CommandRequest_TestMode.set(false);
                        monitorCenterReporter.requestTestMode(false);
                        callbackToService.reportingTestModeActivity(false, CalAMP_Constants.ALONE_ACTION_TYPE.NULL);
                    }

                // After a reload the battery check time is zeroed so that the next valid reading
                // is evaluated at once.
                if (preferencesChanged.get()) {
                    preferencesChanged.set(false);
                    loadPreferences();
                    LastBatteryCheckTime.set(0);     // re-check battery
                    // A different selected device needs a new connection, so the pass ends in
                    // RESTARTING; a same-device change only forces a fresh status message.
                    if (!preferences_companion_select.get().equalsIgnoreCase(pendantState.pendantId.get())) {
                        state = THREAD_STATE.RESTARTING;
                        reportError(PendantState.Status.RESTARTING, "Preference(s) changed");
                        continue;
                    }

                    transmitKeepAlive.setExpired();          // force a status transmit
                }


                // Disabling is handled once: the link is closed, shared info and notifications are
                // cleared, the reporter is reset and SUSPENDED is reported; later passes stay
                // suspended.
                if( ( preferences_companion_enabled.get() == false ) && ( state != THREAD_STATE.SUSPENDED ))
                {
                    state = THREAD_STATE.SUSPENDED;
                    closePendantConnection();

                    if (safetylinkService != null) {
                        clearApplicationInformation();
                    }
                    monitorCenterReporter.reset(true);
                    clearAllNotifications(applicationContext);
                    reportError( PendantState.Status.SUSPENDED, "Pendant Disabled");


                } else if(( preferences_companion_enabled.get() == true ) && ( state == THREAD_STATE.SUSPENDED )) {
                    state = THREAD_STATE.RESTARTING;
                }


                // While the service disallows use the thread only sleeps, so an existing link is
                // left open but no longer serviced.
                if( callbackToService.getIsUseAllowed() == false ) {
                    Thread.sleep(SLEEP_INTERVAL);
                    continue;
                }

                switch (state) {
                    case STARTING:
                        // An empty selection or the "none" entry means there is nothing to connect
                        // to; START_DELAY retries every 5 s so a later selection gets picked up.
                        if (preferences_companion_select.get().length() == 0 || noSelect.equalsIgnoreCase(preferences_companion_select.get())) {
                            state = THREAD_STATE.START_DELAY;
                            continue;
                        }

                        // Any connect failure, such as an unpaired device or a refused socket,
                        // waits 5 s before the next attempt.
                        if (connectToPendant() == false) {
                            state = THREAD_STATE.START_DELAY;
                            continue;
                        }

                        // Messages from the previous connection are dropped so that stale
                        // acknowledgements or commands do not reach the new link.
                        receiveMessageQueue.removeALL();
                        transmitMessageQueue.removeALL();
                        transmitPriorityMessageQueue.removeALL();

                        // A fresh connection cancels any earlier power-down state and its
                        // notification.
                        pendantState.pendantPowerDown.set(false);
                        clearNotification(R.integer.notificationSLCPowerOffID);

                        monitorCommunicationsError.set(false);
                        ResetButtons();
                        pendantNeedInitialize.set(true);
                        monitorCenterReporter.enable();
                        // -1 marks the battery as unknown; checkBatteryLevel ignores it until a
                        // status message brings a real value.
                        pendantState.pendantBatteryFlags.set(-1);
                        pendantState.pendantBatteryCharge.set(-1);
                        checkBatteryLevelRestart();

                        // The transmitter starts first; it sends nothing until the first message
                        // arrives, because checkTransmit runs only after pendantFirstReceive is
                        // set.
                        startTransmitter();
                        startReceiver();

                        // CONNECTED is reported here; ACTIVE follows only after the first message
                        // is decoded successfully.
                        state = THREAD_STATE.RUNNING;
                        reportError(PendantState.Status.CONNECTED, "Connected to Pendant");
                        continue;

                    // One RUNNING pass: let the reporter act, exchange messages, check the
                    // battery, then make sure both children are still alive.
                    case RUNNING:
                        monitorCenterReporter.checkReporting();
                        try {
                            // Only FAULT and POWER_DOWN_BUTTON change state; both close the link
                            // and wait 5 s before reconnecting.
                            switch (pendantCommunicate()) {
                                case IDLE:
                                case NORMAL:
                                case SUCCESS:
                                    Thread.sleep(SLEEP_READ_INTERVAL);
                                    break;
                                case FAULT:
                                    closePendantConnection();
                                    monitorCenterReporter.reset(false);
                                    reportError(PendantState.Status.FAILED, "Error encountered");
                                    state = THREAD_STATE.START_DELAY;
                                    break;
                                // Power-down sets pendantPowerDown before reportError so the
                                // status callback carries it, and a reset(true) of the reporter
                                // differs from the reset(false) used on a fault.
                                case POWER_DOWN_BUTTON:
                                    pendantState.pendantPowerDown.set(true);
                                    closePendantConnection();
                                    monitorCenterReporter.reset(true);
                                    reportError(PendantState.Status.PENDANT_OFF, "Pendant turning Off");
                                    NotificationHelper.clearableNotification(null, "Pendant is powering off.", "Pendant Power Off.", null,
                                            R.integer.notificationSLCPowerOffID, applicationContext, NotificationActivity.class);
                                    state = THREAD_STATE.START_DELAY;
                                    break;
                            }
                        } catch (NullPointerException e) {    // transmit queue gets nuked upon connection close
                        };

                        // Runs on every pass; checkBatteryLevel itself limits evaluation to once a
                        // minute.
                        checkBatteryLevel();

                        // A child that has died on its own means the link is unusable, so it is
                        // rebuilt as for a fault.
                        if( checkChildrenTerminated())
                        {
                            closePendantConnection();
                            monitorCenterReporter.reset(false);
                            reportError(PendantState.Status.FAILED, "Error, Child had abnormal termination.");
                            state = THREAD_STATE.START_DELAY;
                            continue;
                        }
                        break;

                    // Reached after interrupt sets the state; StopFlag ends the loop after this
                    // pass and the common shutdown code below runs.
                    case STOPPING:
                        StopFlag.set(true);
                        closePendantConnection();
                        if (safetylinkService != null)
                            clearApplicationInformation();
                        reportError(PendantState.Status.STOPPING, "Shutting down");
                        break;

                    // Resets the reporter and closes the old link before connecting again, with no
                    // delay.
                    case RESTARTING:
                        monitorCenterReporter.reset(true);
                        closePendantConnection();
                        state = THREAD_STATE.STARTING;
                        continue;

                    // The sleep can throw InterruptedException, which the outer catch turns into
                    // shutdown.
                    case START_DELAY:
                        Thread.sleep(DELAY_INTERVAL);
                        state = THREAD_STATE.STARTING;
                        continue;

                    default:
                        Thread.sleep(SLEEP_INTERVAL);
                        break;
                }
            }

        } catch (Exception ignored) {
        }

        // Shutdown order: report, unregister listeners, close the link, release the reporter,
        // clear shared info, then mark the thread STOPPED.
        reportError( PendantState.Status.STOPPING, "Shutting down");


        safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
        safetylinkService.removeSafetyLinkCommunicationsListener(this);
        safetylinkService.removeSafetyLinkUIRequestsListener(this);
        closePendantConnection();

        monitorCenterReporter.release();
        if (safetylinkService != null) {
            clearApplicationInformation();
        }
        safetylinkService = null;
        state = THREAD_STATE.STOPPED;
        reportError(PendantState.Status.STOPPED, "Shut down");
    }

    /**
     * Sets both the flag and STOPPING before interrupting, so a sleeping run thread wakes and
     * leaves its loop; a second call while already STOPPING skips the interrupt.
     */
    public void interrupt() {
        StopFlag.set(true);
        if (state != THREAD_STATE.STOPPING) {
            state = THREAD_STATE.STOPPING;
            super.interrupt();
        }
    }

    /**
     * Passing null clears the battery, selected-ID and version entries held by the service.
     */
    private void clearApplicationInformation()
    {
        safetylinkService.PutCompanionBatteryLevelStatus(null);
        safetylinkService.PutCompanionSelectedId(null);
        safetylinkService.PutCompanionVersions(null);
    }

    /**
     * Synchronised so that concurrent callers get distinct ids; e.g. a counter at 99 increments to
     * 100, 100 % 100 is 0, and 0 is replaced by 1, so ids cycle through 1..99.
     */
    public int getTransmitMessageId() {
        int newId;

        synchronized (transmitId) {
            newId = transmitId.incrementAndGet() % 100;
            if( newId == 0 )
                newId = 1;
            transmitId.set( newId );
        }

        return newId;
    }

    /**
     * LastRxTime is reset here so the KEEP_ALIVE_LIMIT countdown starts at connection time and not
     * at an old reception.
     */
    private void startReceiver()
    {
        LastRxTime.set(SystemClock.elapsedRealtime());
        receiveMessageQueue.removeALL();
        receiverThread = new PendantReceive(inputStream, this);
        receiverThread.start();
        PendantChildrenActive.set(true);
    }

    /**
     * Only signals the receiver to stop; closePendantConnection then closes the streams before
     * stopReceiverPost joins the thread.
     */
    private void stopReceiverPre()
    {
        if (receiverThread != null) {
            receiverThread.stopThread();
        }
    }

    /**
     * Signals again, interrupts and joins so that the receiver has finished before the reference
     * is dropped; join failures are ignored.
     */
    private void stopReceiverPost()
    {
        if (receiverThread != null) {
            receiverThread.stopThread();

            try {
                receiverThread.interrupt();
                receiverThread.join();
            } catch (Exception e) {
            }
            receiverThread = null;
        }
        PendantChildrenActive.set(false);
    }

    /**
     * Empties both outgoing queues and starts the 10 s watchdog before the transmitter thread
     * begins asking for messages.
     */
    private void startTransmitter()
    {
        transmitMessageQueue.removeALL();
        transmitPriorityMessageQueue.removeALL();
        transmitActive.start();
        transmitterThread = new PendantTransmit(outputStream, this );
        transmitterThread.start();
    }

    private void stopTransmitterPre()
    {
        if (transmitterThread != null) {
            transmitterThread.stopThread();
        }
    }

    /**
     * Same pattern as stopReceiverPost: signal, interrupt, join, then drop the reference.
     */
    private void stopTransmitterPost()
    {
        if (transmitterThread != null) {
            transmitterThread.stopThread();

            try {
                transmitterThread.interrupt();
                transmitterThread.join();
            } catch (Exception e) {
            }
            transmitterThread = null;
        }
    }

    /**
     * Returns true only while the children are marked active and at least one existing child
     * thread is no longer alive.
     */
    private boolean checkChildrenTerminated()
    {
        if ( PendantChildrenActive.get())
        {
            if (receiverThread != null)
                if (receiverThread.isAlive() == false)
                    return true;

            if (transmitterThread != null)
                if (transmitterThread.isAlive() == false)
                    return true;
        }

        return false;
    }

    /**
     * Always stores the status; the reason is replaced only when given. The service is told only
     * when the status actually changes, e.g. two CONNECTED reports in a row produce one callback.
     */
    private void reportError( PendantState.Status status, String reason)
    {
        PendantState.Status old_status = pendantState.status.get();
        String old_reason = pendantState.statusReason.get();

        pendantState.status.set(status);

        if( reason != null )
            pendantState.statusReason.set(reason);

        if (old_status != status) {
            callbackToService.reportingPendantStatus(pendantState.status.get(), pendantState.statusReason.get(), pendantState.pendantPowerDown.get());
            // Entering ACTIVE also broadcasts companion_status=true locally so that in-process
            // receivers learn the pendant is live.
            if (status == PendantState.Status.ACTIVE) {
                Intent in = new Intent("com.cytetix.service.SafetyLinkService.companion_status");
                in.putExtra("companion_status", true);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(in);
            }
        }
    }

    /**
     * Changes the status but keeps the last reason text.
     */
    private void reportStateUpdate( PendantState.Status status )
    {
        reportError( status, null );
    }




    /**
     * Reads every companion preference from the default shared preferences; returns true whenever
     * the preferences object exists, and then also asks for a pendant re-initialisation and an
     * immediate keep-alive.
     */
    private boolean loadPreferences() {
        boolean result = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        if (pref != null) {

            preferences_companion_enabled.set(pref.getBoolean(applicationContext.getResources().getString(R.string.preferences_companion_enabled), false));
            preferences_companion_device.set(pref.getString(applicationContext.getResources().getString(R.string.preferences_companion_device), applicationContext.getResources().getString(R.string.CompanionDeviceDefault)));

            // Default stored selection is "none,none", giving a "none" address that run treats as
            // no selection.
            String defaultItemSelectId = applicationContext.getResources().getString(R.string.CompanionSelectNone) + "," + applicationContext.getResources().getString(R.string.CompanionSelectNone);
            String tempValue = pref.getString(applicationContext.getResources().getString(R.string.preferences_companion_select), defaultItemSelectId);
            preferences_companion_select_full.set(tempValue);
            // Only the address part of the stored list item is kept here; the full text is kept so
            // that connectToPendant can take the name from it.
            preferences_companion_select.set( UtilitiesCompanion.getListItemAddress(tempValue));

            preferences_companion_battery_level.set(pref.getString(applicationContext.getResources().getString(R.string.preferences_companion_battery_level), ""));
            // Threshold fallback chain: 25, then the resource default if it parses, then the
            // preference if it parses; e.g. a preference of "abc" leaves the resource default in
            // place.
            int temp_batt_level = 25;
            try {
                temp_batt_level = Integer.parseInt(applicationContext.getResources().getString(R.string.CompanionBatteryLevelDefault));
            } catch (NumberFormatException e) {
            }
            try {
                temp_batt_level = Integer.parseInt(preferences_companion_battery_level.get());
            } catch (NumberFormatException e) {
            }
            companion_battery_threshold.set(temp_batt_level);

            preferences_companion_emergency_delay.set(pref.getBoolean(applicationContext.getResources().getString(R.string.preferences_companion_emergency_delay), false));
            preferences_companion_silent_emergency.set(pref.getBoolean(applicationContext.getResources().getString(R.string.preferences_companion_silent_emergency), false));
            preferences_companion_pendant_feedback.set(pref.getString(applicationContext.getResources().getString(R.string.preferences_companion_pendant_feedback), ""));

            // Matches the feedback text against three resource strings ignoring case; an empty or
            // unknown value leaves companion_pendant_feedback unchanged.
            if (preferences_companion_pendant_feedback.get().equalsIgnoreCase(applicationContext.getResources().getString(R.string.PendantSilent)))
                companion_pendant_feedback.set(PendantAudibleStyle.SILENT);
            else if (preferences_companion_pendant_feedback.get().equalsIgnoreCase(applicationContext.getResources().getString(R.string.PendantBeep)))
                companion_pendant_feedback.set(PendantAudibleStyle.BEEP);
            else if (preferences_companion_pendant_feedback.get().equalsIgnoreCase(applicationContext.getResources().getString(R.string.PendantVibrate)))
                companion_pendant_feedback.set(PendantAudibleStyle.VIBRATE);

            result = true;
            pendantNeedInitialize.set(true);
            transmitKeepAlive.setExpired();
        }

        return result;
    }

    /**
     * Children are signalled first, then the streams and socket are closed so that a child blocked
     * on a read or write can return, and only then are the children joined.
     */
    private void closePendantConnection()
    {
        stopTransmitterPre();
        stopReceiverPre();
        releaseStreams();
        stopTransmitterPost();
        stopReceiverPost();

        // Removes the battery display because the reading is no longer current.
        if (safetylinkService != null)
            safetylinkService.PutCompanionBatteryLevelStatus( null );
    }

    // Connect to Pendant
    private boolean connectToPendant() {
        // Connect to the selected ID
        String id;
        BluetoothDevice device;
        BluetoothAdapter mBluetoothAdapter;

        // Cleared so that no keep-alive is sent on the new link until the pendant has spoken
        // first.
        pendantState.pendantFirstReceive.set(false);
        // Returns null when the stored selection is not a usable device id, in which case there is
        // nothing to connect to.
        id = UtilitiesCompanion.isCompanionSelectIDValid( applicationContext );

        if( id == null )
            return false;

        // Name and SafetyLink IDs are reset only when the selected device changes; reconnecting to
        // the same device keeps the ID already learned.
        if( id.equalsIgnoreCase( pendantState.pendantId.get() ) == false )
        {
            pendantState.pendantId.set( new String(id) );

            // Get the name (index 0)
            pendantState.pendantName.set( UtilitiesCompanion.getListItemName(preferences_companion_select_full.get()) );
            pendantState.pendantSafetyLinkId.set( "" );
            pendantState.pendantSafetyLinkSerialNumber.set( "" );
        }

        // Both the paired check and the bonded-device lookup must succeed before a socket is
        // created.
        if( PendantUtilities.isPendantIdPaired(id, applicationContext) == false )
        {
            return false;
        }

        device = getPairedDevice(id);
        if (device == null) {
            return false;
        }


        // Fetched again because the discovery cancel below needs the adapter itself.
        mBluetoothAdapter = PendantUtilities.getBluetoothAdapter(applicationContext);
        // Create the connection
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothSocket temp;
        try {
            temp = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            return false;
        }

        // Discovery is cancelled before the blocking connect; a failed connect closes the socket
        // and returns false.
        mBluetoothAdapter.cancelDiscovery();
        try {
            temp.connect();
        } catch (IOException connectException) {
            // Unable to connect to the device
            try {
                temp.close();
            } catch (IOException closeException) {
                return false;
            }
            return false;
        }

        // get the Readers and writers for the system
        InputStream tempIn;
        OutputStream tempOut;

        try {
            tempIn = temp.getInputStream();
            tempOut = temp.getOutputStream();
        } catch (IOException e) {
            try {
                temp.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        // The fields are assigned only after the socket and both streams were obtained, so a
        // failed attempt never leaves a half-open connection in them.
        connection = temp;
        inputStream = tempIn;
        outputStream = tempOut;
        return true;
    }

    /**
     * Each step is in its own try so that one failing close cannot skip the others; all three
     * fields end up null either way.
     */
    private void releaseStreams() {


        try {
            if (outputStream != null)
                outputStream.flush();
        } catch (IOException ignored) {
        }

        try {
            if (outputStream != null)
                outputStream.close();
        } catch (IOException ignored) {
        }
        outputStream = null;

        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException ignored) {
        }
        inputStream = null;

        try {
            if (connection != null)
                connection.close();
        } catch (IOException ignored) {
        }
        connection = null;
    }

    // Communicate with Pendant
    private METHOD_RESULT pendantCommunicate()
    {
        // Returns FAULT for a lost socket, a transmit watchdog expiry or more than 45 s without a
        // GOOD message, IDLE when nothing happened in either direction, and otherwise what
        // checkReceive gave.
        METHOD_RESULT result = METHOD_RESULT.IDLE;
        METHOD_RESULT receiveResult = METHOD_RESULT.IDLE;
        METHOD_RESULT transmitResult = METHOD_RESULT.IDLE;

        try {
            // Pending v1 button changes are reported on every pass, even when no new message
            // arrives.
            reportButtonChanges();

            // A socket that was closed or dropped counts as a fault at once.
            if (connection == null || connection.isConnected() == false)
               return METHOD_RESULT.FAULT;

            // Sending starts only after the first message, so the protocol version is known before
            // the first keep-alive is built.
            if (pendantState.pendantFirstReceive.get()) {
                transmitResult = checkTransmit();
                if (transmitResult == METHOD_RESULT.FAULT)
                    return transmitResult;
            }

            receiveResult = checkReceive();

            if (receiveResult == METHOD_RESULT.FAULT ||
                    receiveResult == METHOD_RESULT.POWER_DOWN_BUTTON)
                return receiveResult;

            // An idle receive still fails once LastRxTime is older than 45 s; e.g. a pendant last
            // heard 46 s ago causes the link to be rebuilt.
            if (receiveResult == METHOD_RESULT.IDLE) {
                if ((SystemClock.elapsedRealtime() - LastRxTime.get()) > KEEP_ALIVE_LIMIT) {
                    return METHOD_RESULT.FAULT;
                }

                // IDLE is returned only when the transmit side was idle too.
                if (transmitResult == METHOD_RESULT.IDLE)
                    return METHOD_RESULT.IDLE;
            }
        } catch (NullPointerException e) {
        }

        return METHOD_RESULT.NORMAL;
    }

    /**
     * Raises or clears the low-battery notification at most once a minute, with hysteresis, using
     * the charge stored by processStatusMessage.
     */
    private void checkBatteryLevel()
    {
        int batteryLevel = pendantState.pendantBatteryCharge.get();

        // check for invalid data, and terminate battery warnings.
        if( (batteryLevel <= 0) || (batteryLevel > 100)) {
            // Zero, negative (the -1 set on connect) or above 100 means no usable reading; a check
            // time of 0 makes the next valid reading count at once.
            LastBatteryCheckTime.set(0);
            LastBatteryWarning.set(false);
            return;
        }
        if( (SystemClock.elapsedRealtime() - LastBatteryCheckTime.get()) < BATTERY_CHECK_INTERVAL )
            return;

        LastBatteryCheckTime.set( SystemClock.elapsedRealtime());
        boolean sendNotification = false;

        // With a threshold of 25: a reading of 24 raises the warning; it stays raised at 26
        // through 30 and is cleared at 31, above 25 + 5.
        if( LastBatteryWarning.get() == false )
        {
            if( batteryLevel < companion_battery_threshold.get() ) {
                LastBatteryWarning.set( true );
                sendNotification = true;
            }
        }
        else {
            if (batteryLevel > (companion_battery_threshold.get() + BATTERY_RECOVER_HYSTERESIS)) {
                LastBatteryWarning.set(false);
                sendNotification = true;
            }
        }
        if( sendNotification) {
            if( LastBatteryWarning.get() )
                {
                    NotificationHelper.clearableNotification(null, "SL Pendant battery is below a safe level.", "SL Pendant Low Battery.", null, R.integer.notificationSLCBatteryWarningID, applicationContext, NotificationActivity.class);
                }
                else
                {
                    clearNotification( R.integer.notificationSLCBatteryWarningID );
                }
            }
        }

    /**
     * Called on each connect so that a warning from an earlier connection does not carry over.
     */
    private void checkBatteryLevelRestart()
    {
        clearNotification(R.integer.notificationSLCBatteryWarningID);
        LastBatteryCheckTime.set( 0 );
        LastBatteryWarning.set( false);
    }


    /**
     * Takes at most one message per call, waiting up to 100 ms; queue errors count as FAULT and an
     * interrupted wait as IDLE.
     */
    private METHOD_RESULT checkReceive() {
        ReceiveMessageContainer message;

        // Ok, see if we have any messages
        try {
            message = (ReceiveMessageContainer) receiveMessageQueue.waitForMessage(SLEEP_READ_INTERVAL);
        } catch (InterruptedException e) {
            return METHOD_RESULT.IDLE;
        } catch (IllegalMonitorStateException e) {
            return METHOD_RESULT.FAULT;
        } catch (IllegalArgumentException e) {
            return METHOD_RESULT.FAULT;
        }

        if (message == null)
            return METHOD_RESULT.IDLE;

        // The head is removed explicitly once it has been read, whatever its status.
        receiveMessageQueue.removeHead();

        // TIMEOUT is harmless; GOOD updates LastRxTime and is decoded; any other receive status is
        // fatal to the connection.
        switch (message.Status) {
            case TIMEOUT:
                return METHOD_RESULT.IDLE;
            case GOOD:
                LastRxTime.set(SystemClock.elapsedRealtime());
                return processMessage(message.Buffer);

                default:
            // errors are fatal
            return METHOD_RESULT.FAULT;
        }
    }
    // Check for a pending message
    private METHOD_RESULT processMessage(String bufferIn) {
        // A leading 'F' marks protocol v1; anything else is treated as protocol v2. The first
        // message of either kind enables transmitting.
        if (bufferIn.charAt(0) == 'F') {
            if( pendantState.pendantFirstReceive.get() == false )
                    pendantState.pendantFirstReceive.set( true );

            // A protocol switch forces a keep-alive in the new format and refreshes the reporter
            // visuals.
            if( pendantState.pendantProtocol.get() != PendantState.PENDANT_PROTOCOL.VERSION_1 ) {
                pendantState.pendantProtocol.set(PendantState.PENDANT_PROTOCOL.VERSION_1);
                transmitKeepAlive.setExpired();
                monitorCenterReporter.refreshVisuals();
            }
            // Protocol v1 carries no ID message, so the Bluetooth id stands in as the SafetyLink
            // ID, with serial number "0".
            if( pendantState.pendantId.get().equalsIgnoreCase( pendantState.pendantSafetyLinkId.get()) == false )
            {
                pendantState.pendantSafetyLinkId.set( pendantState.pendantId.get());
                pendantState.pendantSafetyLinkSerialNumber.set( "0" ); // not used with protocol v1
            }
            if( processVersion_1_Message(bufferIn)) {
                reportStateUpdate( PendantState.Status.ACTIVE );
            }

        } else {
            // Protocol v2 leaves pendantSafetyLinkId as it is; processPendantIDMessage fills it,
            // and until then each keep-alive asks for it.
            if( pendantState.pendantFirstReceive.get() == false )
                pendantState.pendantFirstReceive.set( true );

            if( pendantState.pendantProtocol.get() != PendantState.PENDANT_PROTOCOL.VERSION_2 ) {
                pendantState.pendantProtocol.set(PendantState.PENDANT_PROTOCOL.VERSION_2);
                transmitKeepAlive.setExpired();
                monitorCenterReporter.refreshVisuals();
            }

            if( processVersion_2_Message( bufferIn )) {
                reportStateUpdate( PendantState.Status.ACTIVE );
            }
        }

        // The power button is checked after decoding; a pressed power button always ends the
        // connection through POWER_DOWN_BUTTON.
        reportButtonChanges();
        // Only v2 clears the latched power flag here, because each v1 message sets the flag anew
        // from its own content.
        if( powerButton.get()  ) {
            if( pendantState.pendantProtocol.get() == PendantState.PENDANT_PROTOCOL.VERSION_2)
                powerButton.set( false );

            return METHOD_RESULT.POWER_DOWN_BUTTON;
        }
        return METHOD_RESULT.NORMAL;
    }

    /**
     * Protocol v2 reports buttons directly in processButtonEventMessage, so this works only for
     * v1, whose messages carry button levels instead of events.
     */
    private void reportButtonChanges()
    {
        if( pendantState.pendantProtocol.get() != PendantState.PENDANT_PROTOCOL.VERSION_1 )
            return;

        // Each button is reported once when ButtonState says a report is due, then cleared so that
        // the same press is not reported again.
        if( emergencyButton.isDelayedAssertedChangeReportNeeded(true) ) {
            monitorCenterReporter.reportPendantEvent(PendantEvent.EmergencyButton);
            emergencyButton.clear();
        }
        if( checkinButton.isDelayedAssertedChangeReportNeeded(true) ) {
            monitorCenterReporter.reportPendantEvent(PendantEvent.CheckinButton);
            checkinButton.clear();
        }
        if( powerClickedButton.isChangeReportNeeded()) {
            monitorCenterReporter.reportPendantEvent(PendantEvent.PowerDownButtonClicked);
            powerClickedButton.clear();
        }
    }

    /**
     * Called on each connect so that presses from the previous connection are not reported on the
     * new one.
     */
    private void ResetButtons()
    {
        emergencyButton.clear();
        checkinButton.clear();
        powerButton.clear();
        powerClickedButton.clear();
    }

    /**
     * Reads fixed positions: character 3 is '2' for power and '1' for power clicked, characters 4
     * and 5 are '1' for checkin and emergency; messages shorter than 6 are rejected without
     * touching the buttons.
     */
    private boolean processVersion_1_Message( String bufferIn )
    {

        if( bufferIn.length() < 6 )
        {
            return false;
        }

        powerButton.set( (bufferIn.charAt(3) == '2'));
        powerClickedButton.set( (bufferIn.charAt(3) == '1'));

        checkinButton.set( (bufferIn.charAt(4) == '1'));
        emergencyButton.set( (bufferIn.charAt(5) == '1'));
        return true;
    }

    /**
     * Layout is a type letter in either case, a two-digit decimal message id at positions 1 and 2,
     * then a payload; e.g. "S0510085" has type S and id 5.
     */
    private boolean processVersion_2_Message( String buffer )
    {
        int messageId;
        String fieldId;

        if( buffer.length() < 3 )
        {
            return false;
        }

        if( checkLRCValid(buffer) == false )
        {
            return false;
        }

        // A non-numeric id rejects the whole message before any type-specific handling.
        fieldId = buffer.substring(1, 3);
        try {
            messageId = Integer.parseInt( fieldId );
        } catch (NumberFormatException e) {
            return false;
        }


        switch( buffer.charAt(0))
        {
            case 'E':
            case 'e':
                return processButtonEventMessage( buffer, messageId );
            case 'S':
            case 's':
            case 'R':
            case 'r':
                break;

            // Acknowledging first lets the transmitter drop the request head on its next call,
            // even if the ID payload is then rejected.
            case 'I':
            case 'i':
                transmitAckReceived(messageId);
                return processPendantIDMessage( buffer );

            // C acknowledges the configuration message but returns false, so it never reports
            // ACTIVE.
            case 'C':
            case 'c':
                transmitAckReceived(messageId);
                // got nothing to do with this yet
                return false;

            default:
                return false;
        }

        // Only S and R reach here; both acknowledge the outgoing head before their payload is
        // decoded.
        switch( buffer.charAt(0))
        {

            case 'S':
            case 's':
                transmitAckReceived(messageId);
                return processStatusMessage(buffer);

            case 'R':
            case 'r':
                transmitAckReceived(messageId);
                return processReadMessage(buffer);


        }
        return false;
    }

    // protocol v2 LRC check; every message is currently accepted.
    private boolean checkLRCValid( String buffer )
    {
        return true;
    }

    /**
     * FAULT when the watchdog has run out; otherwise a keep-alive is queued when its timer has
     * expired, and the result is IDLE.
     */
    private METHOD_RESULT checkTransmit()
    {
        if( transmitActive.isExpired())
        {
            return METHOD_RESULT.FAULT;
        }

        // if the keep alive has expired, send a KeepAlive
        if( transmitKeepAlive.isExpired()) {
            // The timer restarts only when a message was queued, so with an unknown protocol the
            // keep-alive is tried again on the next pass.
            if( sendPendantKeepAlive())
                transmitKeepAlive.start();
        }


        return METHOD_RESULT.IDLE;
    }

    /**
     * Decodes the hex event byte at positions 6 and 7, always acknowledges it, and then reports
     * the event; messages shorter than 8 or with a non-hex byte are rejected without an
     * acknowledgement.
     */
    private boolean processButtonEventMessage( String buffer, int messageId )
    {
        int EventData;

        if( buffer.length() < 8 )
            return false;

        try {
            // E.g. "14" gives 0x14: type 0x10 (SOS), pressed bits 0x04, duration 0x00.
            EventData = Integer.parseInt(buffer.substring(6, 8), 16);
        } catch (NumberFormatException e) {
            return false;
        }

        int button = EventData & BUTTON_PRESSED_MASK;
        int duration = EventData & BUTTON_DURATION_MASK;
        int eventType = EventData & BUTTON_EVENT_MASK;

        // send an acknowledge message.
        SendPendantMessagePriority_2( "E" + buffer.charAt(1)+buffer.charAt(2) + "2", (messageId*-1));

        // The acknowledgement queued just above, "E" plus the two id digits plus "2" (e.g. "E072"
        // for id 07), uses id -7, so it goes ahead of normal traffic and is never waited on.
        switch( eventType )
        {
            case BUTTON_SOS_EVENT:
                monitorCenterReporter.reportPendantEvent(PendantEvent.EmergencyButton);
                break;

            case BUTTON_RIGHT_EVENT:
                monitorCenterReporter.reportPendantEvent(PendantEvent.CheckoutButton);
                break;

            // Only latches the flag; processMessage sees it right after and returns
            // POWER_DOWN_BUTTON.
            case BUTTON_POWER_EVENT:
                powerButton.set(true);
                break;

            // Man-down events are still acknowledged when man-down is disabled, but they are not
            // reported.
            case BUTTON_MANDOWN_EVENT:
                if( MandownEnabled.get())
                    monitorCenterReporter.reportPendantEvent(PendantEvent.MandownEvent);
                break;


            // Notification events depend on the button bits: 0x09 (right, short) reports checkin
            // and 0x07 (SOS, long) reports emergency cancel; any other combination, such as 0x08,
            // is ignored.
            case BUTTON_NOTIFICATION:
                if( (button == BUTTON_PRESSED_RIGHT) && (duration == BUTTON_DURATION_SHORT) )
                    {
                        monitorCenterReporter.reportPendantEvent(PendantEvent.CheckinButton);
                    }
                else if( (button == BUTTON_PRESSED_SOS) && (duration == BUTTON_DURATION_LONG) )
                {
                        monitorCenterReporter.reportPendantEvent(PendantEvent.EmergencyCancelButton);
                    }
                break;

            default:
                break;
        }
        return true;
    }


    /**
     * Splits the payload at the first comma into the part after the two id digits and the part
     * after the comma, and checks each as a nonzero hex number.
     */
    private boolean processPendantIDMessage( String buffer )
    {
        String  oldID;
        String  newMasterID;
        String  newDataID;
        boolean MasterIDValid = false;
        boolean DataIDValid = false;

        // incoming message: I712345678901234,6587...
        // split the two IDs

        int index = buffer.indexOf(',');
        // A comma before position 3 would leave no room for the type and id, so the message is
        // rejected.
        if( index < 3 )
            return false;
        newDataID = buffer.substring(3,index);

        try {
            // A non-hex or zero value leaves MasterIDValid false; e.g. "AB12" sets it and "0" does
            // not.
            BigInteger test = new BigInteger(newDataID, 16);
            if (!test.equals(BigInteger.ZERO))
                MasterIDValid = true;
        } catch (NumberFormatException | NullPointerException e) {
        }


        newMasterID = buffer.substring(index + 1);
        try {
            // The part after the comma sets DataIDValid and takes precedence below; e.g.
            // "I05AB12,0" ends up storing "AB12", because "0" is zero.
            BigInteger test = new BigInteger(newMasterID, 16);
            if (!test.equals(BigInteger.ZERO))
                DataIDValid = true;
        } catch (NumberFormatException | NullPointerException e) {
        }

            // The old ID is kept so that the service is told of the name only when the SafetyLink
            // ID actually changes.
            oldID = pendantState.pendantSafetyLinkId.get();
        if (DataIDValid) {
            pendantState.pendantSafetyLinkId.set(newMasterID);
        } else if (MasterIDValid) {
            pendantState.pendantSafetyLinkId.set(newDataID);
        } else {
            pendantState.pendantSafetyLinkId.set(pendantState.pendantId.get());
            return false;
        }

        // Serial "1" marks protocol v2, as "0" marks v1 in processMessage.
        pendantState.pendantSafetyLinkSerialNumber.set( "1" );   // version 2 is 1

        // The service gets the pendant name when the ID is new or differs from the previous one.
        if( oldID == null || oldID.length() == 0 || !oldID.equals(pendantState.pendantSafetyLinkId.get()) )
            safetylinkService.PutCompanionSelectedId( pendantState.pendantName.get() );

        // Once the ID is known the next keep-alive sends a status message instead of another ID
        // request.
        transmitKeepAlive.setExpired();     // force an update.
        return true;
    }

    /**
     * Only checks the format: after the type and id, each comma-separated field must be two
     * decimal digits followed by hex, e.g. "R030512,06FF"; a false result keeps the pendant from
     * being reported ACTIVE.
     */
    private boolean processReadMessage( String buffer )
    {
        if( buffer.length() < 6 )
            return false;

        // each field: two decimal digits followed by a hex value
        String[] fields = buffer.substring(3).split(",");
        for( String field : fields ) {
            if( field.length() < 3 )
                return false;
            try {
                Integer.parseInt( field.substring(0, 2) );
                Integer.parseInt( field.substring(2), 16 );
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the battery flags and percent, and updates the service display text only when the
     * percent changed.
     */
    private boolean processStatusMessage( String buffer )
    {
        int  battStatus;
        int  battPct;
        int oldPct = pendantState.pendantBatteryCharge.get();

        if( buffer.length() < 8 )
        {
            return false;
        }
        // get battery status
        try {
            // Two hex digits at positions 3 and 4 carry the battery flags; e.g. "10" is 0x10.
            battStatus = Integer.parseInt(buffer.substring(3, 5),16);
        } catch (NumberFormatException e) {
            return false;
        }

        // get battery level
        try {
            // Three decimal digits at positions 5 to 7 carry the percent; e.g. "S0510085" gives
            // flags 0x10 and 85%.
            battPct = Integer.parseInt(buffer.substring(5, 8) );
        } catch (NumberFormatException e) {
            return false;
        }

        pendantState.pendantBatteryFlags.set( battStatus );
        pendantState.pendantBatteryCharge.set( battPct );

        // update only if data changed.
        if( safetylinkService != null  && (battPct != oldPct)){
            String result = new String();

            // In-range values show as "85%", with " +" added when flag 0x10 is set (giving "85%
            // +"); anything outside 0..100 shows as "--".
            if( battPct <= 100 && battPct >= 0 )
            {
                result = battPct + "%";
                if( (battStatus & 0x10) != 0 )
                    result += " +";
            }
            else
            {
                result = "--";
            }
            safetylinkService.PutCompanionBatteryLevelStatus(result);
        }
        return true;
    }

    /**
     * Queues the periodic message for the detected protocol and returns true, or returns false
     * when the pendant has not yet shown which protocol it uses.
     */
    private boolean sendPendantKeepAlive()
    {
        if( pendantState.pendantProtocol.get() == PendantState.PENDANT_PROTOCOL.VERSION_1 )
        {
            String msg;
            // The alarm part follows the feedback style: silent "S00", beep "S05", anything else
            // "S06".
            String alarm = "00";

            if( companion_pendant_feedback.get() == PendantAudibleStyle.SILENT )
                alarm = "S" + "00";
            else if( companion_pendant_feedback.get() == PendantAudibleStyle.BEEP )
                alarm = "S" + "05";
            else
                alarm = "S" + "06";

            // E.g. beep with good monitoring gives "S0580000000\r\n", which is queued as v1
            // without waiting for a response.
            msg = alarm + (monitorCommunicationsGood.get() ? "80" : "C0");
            msg += "000000\r\n";

            SendPendantMessage_1(msg, 0);
            return true;
        }
        // In v2 one keep-alive may queue up to three messages: configuration, ID request, then the
        // read request or the status message.
        if(pendantState.pendantProtocol.get() == PendantState.PENDANT_PROTOCOL.VERSION_2 )
        {
            String msg;
            int messageId = getTransmitMessageId();

            if( pendantNeedInitialize.get() )
            {
                // Option bits: 0x11 always, 0x08 for man-down, 0x02 for beep, 0x04 for vibrate.
                int options = 0x11;
                if( MandownEnabled.get() )
                    options |= 0x08;

                if( companion_pendant_feedback.get() == PendantAudibleStyle.BEEP)
                    options |= 0x02;
                else if( companion_pendant_feedback.get() == PendantAudibleStyle.VIBRATE)
                    options |= 0x04;

                // E.g. id 12, man-down on and vibrate give "C12001d,0301,36001E,3732", the last
                // two fields being the no-motion time of 30 s and the impact threshold of 50 in
                // hex.
                msg = String.format( "C%02d00%02x", messageId, options );
                msg += ",0301";
                msg += String.format( ",36%04X,37%02X", (int)(MandownNoMotionTime.get()), MandownImpactThreshold.get() );
                SendPendantMessage_2(msg, messageId, 0 );
                pendantNeedInitialize.set(false);
                monitorCenterReporter.refreshVisuals();
                messageId = getTransmitMessageId();
            }

            // While the SafetyLink ID is unknown an ID request is sent, and the read request for
            // fields 05 and 06 takes the place of the status message.
            if( pendantState.pendantSafetyLinkId.get().isEmpty() )
            {
                msg = "I" + String.format( "%02d", messageId );
                SendPendantMessage_2( msg, messageId, 0);
                messageId = getTransmitMessageId();
                msg = "R" + String.format( "%02d", messageId ) + "05,06";
            }
            else
            {
                msg = buildStatusMessage( messageId, 0 );
            }

            // Queued with a non-negative id, so the transmitter resends it until the pendant
            // acknowledges it.
            SendPendantMessage_2(msg, messageId, 0 );
            return true;
        }
        return false;
    }
    /**
     * E.g. id 7, good monitoring, no blocking and state 0 give "S078000": "S", "07", "8", "0",
     * "00".
     */
    private String buildStatusMessage( int messageId, int CalAMPState )
    {
        String msg;

        // build a new status message.
        msg = "S" + String.format( "%02d", messageId );
        msg +=((monitorCommunicationsGood.get() && !monitorCommunicationsError.get()) ? "8":"C");
        msg +=  (monitorCenterReporter.isBlockingRequired() ? "2" : "0");
        msg += String.format( "%02X", CalAMPState );
        return msg;
    }

    // queue a protocol v2 message for transmission
    private void SendPendantMessage_2(String message, int messageId, int Delay) {
        // Appends the line ending; a non-negative id makes the message wait for an
        // acknowledgement, a negative one sends it once.
        message += "\r\n";
        transmitMessageQueue.add (new TransmitMessageContainer(message, messageId, Delay, (messageId >= 0) ? true : false ));
    }
    /**
     * Always sent with no delay, and the transmitter takes priority messages before anything on
     * the normal queue.
     */
    private void SendPendantMessagePriority_2(String message, int messageId){
        message = message + "\r\n";
        transmitPriorityMessageQueue.add ( new TransmitMessageContainer(message, messageId, 0, (messageId >= 0) ? true : false ));
    }
    //------------------------------------------------------------------------------------------------------------
    // PendantReceiveCallBack
    //------------------------------------------------------------------------------------------------------------
    @Override
    public void receivedMessage(String inBuffer, PendantReceive.PendantReceiveStatus status) {
        // Called by the receiver child; the message is only queued here and decoded later on the
        // run thread by checkReceive.
        receiveMessageQueue.add (new ReceiveMessageContainer(inBuffer, status ));
    }

    /**
     * Ids of 0 or less, such as acknowledgement ids, are ignored; only the head of the normal
     * queue can be marked, so a reply matching a later message has no effect.
     */
    private void transmitAckReceived( int messageId )
    {
        if( messageId <= 0 )
            return;

        TransmitMessageContainer message;
        try {
            message = (TransmitMessageContainer) transmitMessageQueue.getMessageHead();
            if (message != null) {
                if( message.MessageId == messageId )
                    message.responseReceived = true;
            }
        } catch (IllegalMonitorStateException e) {
        } catch (IllegalArgumentException e) {
        } catch (InterruptedException ignored) {
        }
    }


    //------------------------------------------------------------------------------------------------------------
    // PendantTransmitCallBack
    //------------------------------------------------------------------------------------------------------------
    @Override
    public TransmitMessageContainer transmittedMessage(int MessageId_In, PendantTransmit.PendantTransmitStatus PTTStatus, long delay) throws InterruptedException {
        // Called by the transmitter with the id it just handled and returns the next message to
        // send, or null. A transmit FAULT expires the watchdog so that run rebuilds the link.
        TransmitMessageContainer message;

        if (PTTStatus == PendantTransmit.PendantTransmitStatus.FAULT) {
            transmitActive.setExpired();
            return null;
        }

        try {
            // check the priority queue

            // check for matching Message ID
            // check to see if message needs processing
            message = (TransmitMessageContainer) transmitPriorityMessageQueue.getMessageHead();
            // A nonzero id means a message was just handled: a matching priority head is dropped,
            // and any remaining priority message is returned at once.
            if (MessageId_In != 0) {
                // If the priority queue has been inserted, it should be immediately processed.
                if (message != null) {
                    // remove it if it is a match
                    if (message.MessageId == MessageId_In) {
                        // Yes, remove the completed message from the head of the queue.
                        transmitPriorityMessageQueue.removeHead();
                    }

                    message = (TransmitMessageContainer) transmitPriorityMessageQueue.getMessageHead();
                    if( message != null)
                    {
                        transmitMessageDelay(0);
                        return message;
                    }
                }

                // With the priority queue empty, a matching normal head is kept for resending
                // while it waits for an acknowledgement that has not arrived, and dropped
                // otherwise.
                message = (TransmitMessageContainer) transmitMessageQueue.getMessageHead();
                if (message == null)
                    return null;

                if (message.MessageId == MessageId_In) {

                    // The 100 ms pause keeps an unanswered message from being resent in a tight
                    // loop; resending continues until the acknowledgement arrives or the link is
                    // closed.
                    if (message.waitForResponse && message.messageSent) {
                        if (message.responseReceived == false) {
                            try {
                                sleep(SLEEP_WRITE_INTERVAL_WAIT);
                            }
                            // causes message to be resent
                            catch (InterruptedException ignored) {
                            }
                            return message;
                        }
                    }
                    transmitMessageQueue.removeHead();
                }
            } else {        // may have a message the first time though.
                // An id of 0 means nothing was sent yet, so an existing priority message is
                // returned at once.
                if (message != null) {
                    transmitMessageDelay(0);
                    return message;
                }
            }

            // The delay asked for by the transmitter is served in slices that keep the watchdog
            // alive.
            transmitMessageDelay(delay);

            // Waits up to 500 ms for normal traffic, yet an acknowledgement queued meanwhile still
            // goes first.
            TransmitMessageContainer wfmHead =
                    (TransmitMessageContainer) transmitMessageQueue.waitForMessage(SLEEP_WRITE_INTERVAL);

            message = (TransmitMessageContainer)transmitPriorityMessageQueue.getMessageHead();
            if( message != null )
                return message;

            return wfmHead;

        } catch (IllegalMonitorStateException ignored) {
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * Sleeps in slices of at most 100 ms and restarts the 10 s watchdog before each one; e.g. a
     * delay of 250 sleeps 100, 100, then 50.
     */
    private void transmitMessageDelay(long delay) throws InterruptedException {
        while (true) {
            transmitActive.start();
            if (delay <= 0)
                break;
            long time = delay > SLEEP_WRITE_INTERVAL_WAIT ? SLEEP_WRITE_INTERVAL_WAIT : delay;
            delay -= SLEEP_WRITE_INTERVAL_WAIT;
            sleep(time);
        }
        transmitActive.start();
    }



    @Override
    public void transmittedMessageError(boolean status)
    {
        // The transmitter reports write trouble here; while it is true, buildStatusMessage sends
        // "C" in place of "8".
        monitorCommunicationsError.set(status);
    }


    //------------------------------------------------------------------------------------------------------------
    // Companion Indicator Status
    //------------------------------------------------------------------------------------------------------------
    @Override
    public void updateIndicatorStatus(IndicatorStatus indicator_status) {
        // Monitoring counts as good only when both indicator states are GOOD; any change forces an
        // immediate keep-alive so the pendant shows it.
        IndicatorImageManager.IndicatorState status_of_mon = indicator_status.statusOfMON();
        IndicatorImageManager.IndicatorState status_of_svr = indicator_status.statusOfSVR();
        if (status_of_mon == IndicatorImageManager.IndicatorState.GOOD && status_of_svr == IndicatorImageManager.IndicatorState.GOOD) {
            monitorCommunicationsGood.set(true);
        } else {
            monitorCommunicationsGood.set(false);
        }
        transmitKeepAlive.setExpired();
    }

    //------------------------------------------------------------------------------------------------------------
    // SafetyLinkCommunicationsListener support
    //------------------------------------------------------------------------------------------------------------

    @Override
    public void onCommunicationsConnectionStatusChange( ConnectionStatus status ) {

    }
    @Override
    public void onCommunicationsStateChange(CommunicationsState state) {
    }

    @Override
    public void onCommunicationsStatusChange(CommunicationsState.Status status, String description) {

    }

    @Override
    public void onCommunicationsTransmitResult( boolean status, int sequenceNumber, String description) {
        // These listener updates lock the reporter so that they do not run against each other.
        synchronized (monitorCenterReporter) {
            monitorCenterReporter.TransmitResultUpdate(status, sequenceNumber, description );
        }
    }

    @Override
    public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE msgType, Object data) {
        // Monitor state goes to the reporter; a pendant response that the reporter does not accept
        // as assigned may also post a notification.
        if (msgType == CalAMP_Constants.ALONE_MESSAGE_TYPE.MONITOR_STATE) {
            MonitorCenterState state = (MonitorCenterState) data;
            synchronized (monitorCenterReporter) {
                monitorCenterReporter.MonitorStateUpdate(state);
            }
        } else if (msgType == CalAMP_Constants.ALONE_MESSAGE_TYPE.PENDANT_RESPONSE) {
            PendantResponseRecord response = (PendantResponseRecord) data;
            boolean assigned;
            synchronized (monitorCenterReporter) {
                assigned = monitorCenterReporter.MonitorPendantResponseUpdate(response);
            }

            // The notification is posted only when the companion communication-events preference
            // is on, and it includes the response status text.
            if( assigned == false ) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( GlobalData.GetApplicationContext());
                if( pref.getBoolean(GlobalData.GetApplicationContext().getResources().getString(R.string.preferences_communication_events_companion_enabled), false ))
                    NotificationHelper.clearableNotification(null, "Pendant Assigned failed: " + response.getResponseStatus().description, "Pendant Assign Failed.", null,
                            R.integer.notificationSafetyLinkSLPAssignFailedID, applicationContext, NotificationActivity.class);
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------
    // SafetyLinkUIRequestsListener Implementation
    //------------------------------------------------------------------------------------------------------------
    @Override
    public void onActivityMessageRequest( CalAMP_Constants.ALONE_ACTION_TYPE action, SafetyLinkUIRequestsListener.RequestCause cause) {
        // UI requests are passed to the reporter unchanged, along with their cause.
        monitorCenterReporter.reportGuiEvent(action, cause);
    }
}
