/*
 * Runs a background thread that connects to a Bluetooth companion device and keeps it working: it
 * loads the companion settings from shared preferences, connects, reconnects after failures and
 * reports status to the service. The run loop drives a small state machine (STARTING, START_DELAY,
 * RUNNING, RESTARTING, STOPPING, SUSPENDED) and works a FIFO command queue that sends one device
 * command at a time and waits for each to complete. Device, service and monitor-center callbacks
 * arrive on other threads and reach the loop only through atomic flags, the queue guarded by
 * lockCommand and the reconnect flags guarded by reconnectAttempt. Monitor-center traffic passes
 * both ways between MonitorCenterReporter and the service callback. The thread stops when
 * interrupt() or the loop itself sets StopFlag, and then releases the device, the reporter and its
 * listener registrations.
 */
package com.cytetix.fitkat;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.common.NotificationHelper;
import com.cytetix.common.UtilitiesCompanion;
import com.cytetix.safetylink.NotificationActivity;
import com.cytetix.safetylink.R;
import com.cytetix.service.CompanionDeviceCallback;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkService;
import com.cytetix.service.SafetyLinkUIRequestsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements four callback interfaces, so the service, the device layer and the monitor-center
 * reporter all call into this one object, whose shared state the run loop then reads.
 */
public class FitkatThread extends Thread implements SafetyLinkCommunicationsListener, FitkatDeviceCallback, MonitorCenterCallback, SafetyLinkUIRequestsListener {

	private static final boolean EnableLog = false;
	private static final String TAG = "FitkatThread";

	private static final boolean EnableSpecialLog = false;
	private static final String SPECIAL_TAG = "FT";

	private static final String ThreadName = "slFitkatThread"; 

	/**
	 * Used as the pause between connection attempts, the pause after a restart, and both the delay
	 * and the resend spacing for a factory reset.
	 */
	private static final long DELAY_INTERVAL = 5000;
	/**
	 * Becomes the first DELAY in the startup queue, so the first real command waits 2000 ms after
	 * the device reports ready.
	 */
	private static final long DELAY_STARTUP = 2000;
	/**
	 * Poll period of the run loop while RUNNING, while use is not allowed and while in any state
	 * without its own case.
	 */
	private static final long SLEEP_INTERVAL = 500;
	/**
	 * Measured from the first STARTING attempt after a restart; START_DELAY retries do not reset
	 * it, so repeated failures end in FAILED and RESTARTING once 120000 ms have passed.
	 */
	private static final long OVERALL_CONNECTION_TIMEOUT = 120000;

    /**
     * Minimum spacing between battery queries and warning evaluations in checkBatteryLevel.
     */
    private static final long BATTERY_CHECK_INTERVAL = 60000;
    /**
     * The warning is raised below the threshold and cleared only above threshold plus this value;
     * with a threshold of 25 it sets at 24 and clears only at 36 or more.
     */
    private static final int BATTERY_RECOVER_HYSTERESIS = 10;

	private static final int MESSAGE_RETRY_MAXIMUM = 10;
    /**
     * checkBatteryLevel fails once the count of unanswered queries exceeds this; counts 0 through
     * 3 each send a query, so the due check that finds 4 returns false.
     */
    private static final int BATTERY_CHECK_FAILED = 3;

	/**
	 * Minimum gap after the last send or DELAY end before the next queued command goes out; it is
	 * also subtracted from requested delays so that the two together add up to the requested time.
	 */
	private static final long COMMAND_DELAY_TIME = 250;
	/**
	 * A sent command not acknowledged within this time gives TIMEOUT, and the run loop then
	 * restarts the connection.
	 */
	private static final long COMMAND_SEND_TIMEOUT = 5000;
	/**
	 * Requested pause after each device notification, so a second notification cannot follow
	 * within 5000 ms.
	 */
	private static final long COMMAND_NOTIFICATION_DELAY = 5000;

    private enum METHOD_RESULT {
		NORMAL,
		SUCCESS,
		IDLE,
		FAULT,
		POWER_DOWN_BUTTON
	}
	
	/**
	 * The run loop switches on this each pass; STOPPED is set only here and at the very end of
	 * run().
	 */
	private enum THREAD_STATE {
		STARTING,
		RUNNING,
		STOPPING,
		STOPPED,
		RESTARTING,
		START_DELAY,
        SUSPENDED
	}

    // This is a reference to this SafetyLink Service Context object or SL Service.
    private Context applicationContext;

    // This handles communications back to the service (or to the common service code)
    private MonitorCenterReporter monitorCenterReporter;

    /**
     * Service-side interface for status reports, indicator requests, use permission and
     * monitor-center actions.
     */
    private CompanionDeviceCallback callbackToService;

    private SafetyLinkService safetylinkService;

    /**
     * Assigned in run() through getInstance(this), so it stays null until the thread has started.
     */
    private FitkatDevice fitkatDevice;

    /**
     * Holds status, reason, device id, name and battery charge, which both the loop and the device
     * callbacks read and write.
     */
    private FitkatState fitkatState = new FitkatState();

    /**
     * Set by setPreferencesChanged from another thread and cleared by the run loop before it
     * reloads.
     */
    private AtomicBoolean  preferencesChanged = new AtomicBoolean(false);

    /**
     * Preference copies are atomics because the device callbacks compare against them from other
     * threads while loadPreferences may replace them.
     */
    private AtomicBoolean preferences_companion_enabled 			= new AtomicBoolean(false);
    private AtomicReference<String>  preferences_companion_device			= new AtomicReference<String>();
    /**
     * The address part taken from preferences_companion_select_full; every device callback matches
     * the reporting device's address against it case-insensitively.
     */
    private AtomicReference<String>  preferences_companion_select			= new AtomicReference<String>();
    private AtomicReference<String>  preferences_companion_select_full	= new AtomicReference<String>();
    private AtomicReference<String>  preferences_companion_battery_level	= new AtomicReference<String>();
    private AtomicBoolean 			 preferences_companion_emergency_delay	= new AtomicBoolean(false);
    private AtomicBoolean 			 preferences_companion_silent_emergency	= new AtomicBoolean(false);
    private AtomicBoolean 			 preferences_companion_fitness_enable	= new AtomicBoolean(false);

	// Flag indicating the user has requested a factory reset of the Companion Device
	private AtomicBoolean CommandRequest_FactoryResetRequest = new AtomicBoolean(false);
	// Flag indicating a factory reset request has been sent to the Companion Device
	private AtomicBoolean CommandRequest_FactoryResetSent = new AtomicBoolean(false);
	// The time the factory reset request was sent to the Companion Device
	private AtomicLong CommandRequest_FactoryResetSentTime = new AtomicLong(0);

    // Flag indicating the user has requested device testing mode
    private AtomicBoolean CommandRequest_TestMode = new AtomicBoolean(false);

    /**
     * Written only when test mode is enabled; the run loop ends test mode once more than 60000 ms
     * have passed since this time.
     */
    private long CommandRequest_TestModeStartTime;

    // Companion Battery threshold for sending low battery alert
    private AtomicInteger companion_battery_threshold = new AtomicInteger(0);

    // Flag indicating that the preference values have been loaded
    private AtomicBoolean configurationLoaded = new AtomicBoolean(false);

    // Flag which indicates that the Fitkat thread should stop and terminate
	public AtomicBoolean StopFlag = new AtomicBoolean(false);

	public AtomicReference<String> statusReason = new AtomicReference<String>();

	/**
	 * Volatile because interrupt() writes it from the calling thread while the loop thread reads
	 * it.
	 */
	private volatile THREAD_STATE threadState = THREAD_STATE.STOPPED;

    // Flag which indicates the MC communications status
    private AtomicBoolean monitorCenterCommunicationsStatus = new AtomicBoolean(true);

    // Variables to do periodic battery level checks
    private AtomicLong  LastBatteryCheckTime 	= new AtomicLong(SystemClock.elapsedRealtime());
    /**
     * Battery queries sent since the last Battery completion; deviceCommandComplete resets it to 0
     * and checkBatteryLevelRestart clears it on each new connection.
     */
    private AtomicInteger   LastBatteryCheckcount	= new AtomicInteger(0);
	/**
	 * True while a low-battery warning is active; it is the hysteresis state that keeps the
	 * warning from being sent repeatedly.
	 */
	private AtomicBoolean  LastBatteryWarning    = new AtomicBoolean(false);

	/**
	 * callbackToService is assigned before loadPreferences because a failed load reports FAILED
	 * through reportError, which calls that callback; the reporter is built last and needs this
	 * object as its callback.
	 */
	public FitkatThread (Context context, CompanionDeviceCallback serviceCallback, SafetyLinkService service ) {
		super.setName(ThreadName);

		this.applicationContext = context;

		this.callbackToService = serviceCallback;

		this.safetylinkService = service;

		// loadPreferences declares InterruptedException, so the call has to catch it;
		// getLoadedFlag stays false if the load fails.
		try {
			if (loadPreferences()) {
				configurationLoaded.set(true);

			} else {
				reportError(FitkatState.Status.FAILED, "Bad Preference(s)");
			}
		} catch (InterruptedException error) {
		}

		monitorCenterReporter = new MonitorCenterReporter(applicationContext, this);
	}

	/**
	 * Static so that it can also be called without a thread instance; run() uses it when the
	 * companion is disabled, to cancel the fault, power-off and battery notifications.
	 */
	public static void clearAllNotifications( Context context ) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(R.integer.notificationSLCFaultID);
		notificationManager.cancel(R.integer.notificationSLCPowerOffID);
		notificationManager.cancel(R.integer.notificationSLCBatteryWarningID);
	}

	private void clearNotification ( int ID ) {
		NotificationManager notificationManager = (NotificationManager) applicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(ID);
	}

	public String getErrorReason () {
		return statusReason.get();
	}

	public FitkatState.Status getFitkatStatus () {
		return fitkatState.status.get();
	}

	public boolean getLoadedFlag () {
		return configurationLoaded.get();
	}

	// Method invoked by the UI to request a factory reset on the Companion Device
	public void requestFactoryReset () {
		CommandRequest_FactoryResetRequest.set(true);
	}

    // Method invoked by the UI to request that a message notification be sent to the Companion Device
    public void requestNotificationMessage ( FitkatDevice.NotificationMessageType type ) {
   		if ( deviceReady.get() ) {
  	   		// Queues the notification and then a DELAY of 4750 ms, which with the 250 ms command
  	   		// gap keeps the next command 5000 ms behind it.
  	   		issueAdditionalCommandWithDelay( CommandToSend.SEND_NOTIFICATION, type, COMMAND_NOTIFICATION_DELAY );
   		}
    }

    /**
     * Also forwards the new mode to the reporter; the run loop ends the mode on its own after 60 s
     * and then tells both the reporter and the service.
     */
    public void requestTestMode ( boolean enabled ) {

        if (enabled) {
            CommandRequest_TestModeStartTime = SystemClock.elapsedRealtime();
        }

        CommandRequest_TestMode.set(enabled);

        monitorCenterReporter.requestTestMode(enabled);
    }

    public void setPreferencesChanged () {
        preferencesChanged.set(true);
    }

	@Override
	public void run() {
		// Zero means no connection attempt is being timed; it is set on the first STARTING pass
		// after a restart and cleared again by RESTARTING.
		long companionConnectionStarted = 0;

		threadState = THREAD_STATE.STARTING;

		reportError(FitkatState.Status.STARTUP, "Fitkat Startup");

		fitkatDevice = FitkatDevice.getInstance(this);

		// A selection equal to this string, ignoring case, or an empty one counts as no device
		// chosen.
		String companion_none = applicationContext.getResources().getString(R.string.CompanionSelectNone);

		safetylinkService.addSafetyLinkCommunicationsListener(this);
		safetylinkService.addSafetyLinkUIRequestsListener(this);

		callbackToService.requestIndicatorStatus();
		
        if (safetylinkService != null) {
            clearApplicationInformation();
        }

		try {

			// Queues the startup sequence before the first connection attempt; issueDeviceCommands
			// holds it back until deviceReady becomes true.
			issueConnectStartupCommands();
			
			while ( !StopFlag.get() ) {

                if ( CommandRequest_TestMode.get() ) {
                    // Ends test mode automatically after 60000 ms and reports the end with a NULL
                    // action type.
                    if ( (SystemClock.elapsedRealtime() - CommandRequest_TestModeStartTime) > 60000 ) {
                        CommandRequest_TestMode.set(false);

                        monitorCenterReporter.requestTestMode(false);
                        callbackToService.reportingTestModeActivity(false, CalAMP_Constants.ALONE_ACTION_TYPE.NULL);
                    }
                }

				if ( preferencesChanged.get() ) {

					preferencesChanged.set(false);

					if (loadPreferences()) {
						configurationLoaded.set(true);
					}

                    // A zero check time lets the next checkBatteryLevel run at once, so a new
                    // threshold takes effect without waiting a full interval.
                    LastBatteryCheckTime.set(0);

					// fitkatId is set by deviceConnected, so choosing a different device forces a
					// disconnect and a reconnect; continue skips the rest of this pass so the
					// RESTARTING case runs on the next one.
					if (!preferences_companion_select.get().equalsIgnoreCase(fitkatState.fitkatId.get())) {
						threadState = THREAD_STATE.RESTARTING;

						reportError(FitkatState.Status.RESTARTING, "Preference(s) changed");

						continue;
					}
				}

				// The SUSPENDED test makes this teardown run once for each disable; a suspended
				// thread then falls into the default case and just sleeps until the companion is
				// enabled again, which leads to RESTARTING.
				if ( !preferences_companion_enabled.get() && threadState != THREAD_STATE.SUSPENDED ) {
					threadState = THREAD_STATE.SUSPENDED;

					fitkatDevice.disconnectFromDevice();

                    if (safetylinkService != null) {
                        clearApplicationInformation();
                    }

                    monitorCenterReporter.reset(true);

					clearAllNotifications(applicationContext);

					reportError(FitkatState.Status.SUSPENDED, "Fitkat Disabled");

				} else if ( preferences_companion_enabled.get() && threadState == THREAD_STATE.SUSPENDED ) {

					threadState = THREAD_STATE.RESTARTING;
				}

                // When the service forbids use, the state machine does not advance, but preference
                // reloads and suspend handling above still run on every pass.
                if ( callbackToService.getIsUseAllowed() == false ) {
					// Do not do anything as per direction set in service
	                Thread.sleep( SLEEP_INTERVAL );

					continue;
				}

				switch ( threadState ) {

					case STARTING:
					{
						// A missing selection goes through RESTARTING, which sleeps 5 s and comes
						// back to STARTING, so the loop keeps polling until a device is chosen.
						if ( preferences_companion_select.get().length() == 0 ||
							companion_none.equalsIgnoreCase(preferences_companion_select.get())) {

							reportError(FitkatState.Status.FAILED, "Invalid or missing ID");

							threadState = THREAD_STATE.RESTARTING;
							
							break;
						}
						
						// Only the first attempt records the start, so START_DELAY retries all
						// count toward OVERALL_CONNECTION_TIMEOUT.
						if (companionConnectionStarted == 0) {
							companionConnectionStarted = SystemClock.elapsedRealtime();
						}

						// Balanced by scanStopUnlock in deviceConnected and on loss of
						// communications.
						fitkatDevice.scanStartLock();

						reportError(FitkatState.Status.CONNECTING, "Connecting to Fitkat");
						
						if ( fitkatDevice.connectToDevice(preferences_companion_select.get()) ) {

							monitorCenterReporter.enable();

							// Minus one lies outside 0..100, so checkBatteryLevel stays idle until
							// a real reading arrives from the startup GET_BATTERY_LEVEL or a
							// battery callback.
							fitkatState.fitkatBatteryCharge.set(-1);

                            checkBatteryLevelRestart();

							threadState = THREAD_STATE.RUNNING;
						} else {
							// Example: if attempts began at 1000 ms and it is now 122000 ms,
							// 121000 ms have passed, which exceeds 120000, so the thread reports
							// FAILED instead of retrying again.
							if ( companionConnectionStarted != 0 &&
								 (SystemClock.elapsedRealtime() - companionConnectionStarted) > OVERALL_CONNECTION_TIMEOUT ) {

								reportError(FitkatState.Status.FAILED, "Device Connection: Timeout");

								threadState = THREAD_STATE.RESTARTING;

							} else {
								threadState = THREAD_STATE.START_DELAY;
							}
						}
					}
					break;

					case START_DELAY:					
					{
                		Thread.sleep( DELAY_INTERVAL );

						threadState = THREAD_STATE.STARTING;
					}
					break;

					case RUNNING:
					{

						// Runs on every RUNNING pass, before the link and the queue are checked.
						monitorCenterReporter.checkReporting();

						if (checkCommunications()) {
							// TIMEOUT forces a restart; EMPTY means the queue is idle, so
							// factory-reset and battery checks run only when no command is
							// pending, and every other result just waits for the next pass.
							switch (issueDeviceCommands()) {
								case TIMEOUT:
									reportError(FitkatState.Status.FAILED, "Device Command: Timeout");
									threadState = THREAD_STATE.RESTARTING;
									break;

								case EMPTY:
									checkFactoryReset();

									if (!checkBatteryLevel()) {

                                        reportError(FitkatState.Status.FAILED, "BatteryLevel: No Response");

                                        threadState = THREAD_STATE.RESTARTING;
                                    }
							    default:
									break;
							}

	                    	Thread.sleep( SLEEP_INTERVAL );

						} else {
							// Lost communications release the scan lock and restart; clearing
							// reconnectAttemptActive under the same lock used by
							// deviceDisconnected lets a later disconnect raise reconnectAttempt
							// again.
							fitkatDevice.scanStopUnlock();

							reportError(FitkatState.Status.FAILED, "Communications: Connection Lost/Failed");

							threadState = THREAD_STATE.RESTARTING;

							synchronized (reconnectAttempt) {
								reconnectAttemptActive.set(false);
							}
						}
					}
					break;

					case RESTARTING:

                    	// Reset, disconnect and re-queue happen before the sleep, so stale
                    	// commands from the old link are never sent to the new one.
                    	monitorCenterReporter.reset(true);
						
                    	fitkatDevice.disconnectFromDevice();
						
						issueConnectStartupCommands();
						
                        if (safetylinkService != null) {
                            clearApplicationInformation();
                        }

						// Takes the scan lock again only when a device is selected; otherwise
						// STARTING will report the missing ID.
						if ( preferences_companion_select.get().length() != 0 && !companion_none.equalsIgnoreCase(preferences_companion_select.get())) {

							fitkatDevice.scanStartLock();
					    }

						threadState = THREAD_STATE.STARTING;

	                    	// If this sleep is interrupted, the loop ends through the
	                    	// InterruptedException handler and the timeout reset below is skipped.
	                    	Thread.sleep( DELAY_INTERVAL );

						// A restart begins a new overall connection timeout
						companionConnectionStarted = 0;
					break;

					case STOPPING:

						// Sets StopFlag itself, so the loop ends after this pass and the shared
						// cleanup below still runs.
						deviceReady.set(false);

	                    fitkatDevice.scanStopUnlock();
						
						fitkatDevice.disconnectFromDevice();
						
                        if (safetylinkService != null) {
                            clearApplicationInformation();
                        }

                        StopFlag.set(true);

						reportError(FitkatState.Status.STOPPING, "Shutting down");
					break;

					default:

                    	Thread.sleep( SLEEP_INTERVAL );
					break;
				}
			}
		
		} catch (InterruptedException error) {
		
		} catch (Exception error) {
		}

		// Cleanup runs after normal exit and after either exception; clearing deviceReady first
		// stops callbacks from queuing further notifications.
		deviceReady.set(false);

		reportError(FitkatState.Status.STOPPING, "Shutting down");

		if (safetylinkService != null) {
			clearApplicationInformation();
		}

		// Listeners are removed before safetylinkService is nulled, and callbacks that check it
		// for null then skip their UI updates.
		safetylinkService.removeSafetyLinkCommunicationsListener(this);
		safetylinkService.removeSafetyLinkUIRequestsListener(this);

		safetylinkService = null;

		fitkatDevice.release();
		
		deviceWasConnected = null;

		monitorCenterReporter.release();

		// STOPPED is reported last, after the device and the reporter have been released.
		threadState = THREAD_STATE.STOPPED;

		reportError(FitkatState.Status.STOPPED, "Shut down");
	}
	
	@Override
	public void interrupt () {

		// StopFlag is set before the state, so the loop condition fails on its next test;
		// super.interrupt() wakes a sleeping loop, and the STOPPING guard makes repeat calls only
		// set the flag.
		StopFlag.set(true);
		
		if ( threadState != THREAD_STATE.STOPPING ) {
			
			threadState = THREAD_STATE.STOPPING;
			
			super.interrupt();
		}
	}


    // Method to clear the USER displayed battery status and the Companion Device ID
    private void clearApplicationInformation () {
        // Passes null for the battery text, the device ID and the versions to clear what the user
        // sees.
        safetylinkService.PutCompanionBatteryLevelStatus(null);
        safetylinkService.PutCompanionSelectedId(null);
        safetylinkService.PutCompanionVersions(null);
    }

	/**
	 * The status is always stored, but the reason only when non-null, so reportStateUpdate keeps
	 * the last reason.
	 */
	private void reportError ( FitkatState.Status status, String reason ) {

        FitkatState.Status previousStatus = fitkatState.status.get();
        String previousReason = fitkatState.statusReason.get();

        fitkatState.status.set(status);

        if ( reason != null ) {
            fitkatState.statusReason.set(reason);
        }

        // Signal the service for updates
        if ( previousStatus != status ) {
            // The service is told only when the status value changes; two FAILED reports in a row
            // with different reasons update the stored reason but send just the first.
            callbackToService.reportingFitkatStatus(fitkatState.status.get(), fitkatState.statusReason.get(), fitkatState.fitkatPowerDown.get());

            // Entering ACTIVE also sends a local broadcast with companion_status set to true.
            if (status == FitkatState.Status.ACTIVE) {
                // Notify listeners that the Companion Status has transitioned to ACTIVE
                Intent intent = new Intent("com.cytetix.service.SafetyLinkService.companion_status");
                intent.putExtra("companion_status", true);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            }
        }
	}
	
	private void reportStateUpdate ( FitkatState.Status status ) {		
		reportError(status, null);
	}
	

    /**
     * Returns false only when too many battery queries went unanswered; every other path returns
     * true, including a skipped check.
     */
    private boolean checkBatteryLevel () {
        int level = fitkatState.fitkatBatteryCharge.get();
        boolean issueNotification = false;

        // An out-of-range level turns the check off and clears the warning without sending any
        // query.
        if ( (level < 0) || (level > 100) ) {
            // No battery percent from fitkat set, disable check and return
            LastBatteryCheckTime.set(0);
            LastBatteryWarning.set(false);

            return true;
        }

        if ((SystemClock.elapsedRealtime() - LastBatteryCheckTime.get()) < BATTERY_CHECK_INTERVAL ) {
            return true;
        }

        // A query goes out only while the device is ready and connected; the check time still
        // advances below, so the next try comes a full interval later.
        if ( deviceReady.get() && fitkatDevice.isConnected() ) {
            // Four unanswered queries at 60 s spacing make the next due check fail, after which
            // the run loop restarts the connection.
            if ( LastBatteryCheckcount.get() > BATTERY_CHECK_FAILED ) {

                return false;
            }

            issueAdditionalCommand(CommandToSend.GET_BATTERY_LEVEL);

            LastBatteryCheckcount.set(LastBatteryCheckcount.get() + 1);
        }

        // Update time stamp for battery check
        LastBatteryCheckTime.set(SystemClock.elapsedRealtime());

        // Only issue warning after companion waits for the interval (allows for the battery level to be
        // updated from the fitkat device).

        if ( LastBatteryWarning.get() == false ) {

            if ( level < companion_battery_threshold.get() ) {
                LastBatteryWarning.set(true);

                issueNotification = true;
            }

        } else if ( level > (companion_battery_threshold.get() + BATTERY_RECOVER_HYSTERESIS) ) {

            LastBatteryWarning.set(false);

            issueNotification = true;
        }

        if ( issueNotification ) {
            if (LastBatteryWarning.get()) {
                // The warning uses the level from before the query just queued; for threshold 25
                // and a reading of 20, it queues a device notification plus a 5000 ms spacing and
                // posts a clearable local notification.
                issueAdditionalCommandWithDelay(CommandToSend.SEND_NOTIFICATION,
                        FitkatDevice.NotificationMessageType.LowBattery, COMMAND_NOTIFICATION_DELAY);

                // Issue a clearable notification to notify the user that low battery alert was
                // sent to the Companion Device
                NotificationHelper.clearableNotification(null,"SL battery is below a safe level.",
                        "Fitkat Low Battery.", null, R.integer.notificationSLCBatteryWarningID, applicationContext, NotificationActivity.class);
            } else {
                // Recovery only cancels the local notification; nothing is sent to the device.
                clearNotification(R.integer.notificationSLCBatteryWarningID);
            }
        }

        return true;
    }

    // Method call to reset/enable battery level checks after a Companion Device restart
    private void checkBatteryLevelRestart () {
        // Run on each new connection, so warnings start over and the zero check time lets the
        // first check run without delay.
        clearNotification( R.integer.notificationSLCBatteryWarningID );

        LastBatteryCheckTime.set(0);
        LastBatteryCheckcount.set(0);
        LastBatteryWarning.set(false);
    }

    /**
     * Does nothing when the level is unchanged, so repeated reports of the same level do not
     * refresh the UI.
     */
    private void setBatteryLevel ( int level ) {
		// Update battery level if required
		if (fitkatState.fitkatBatteryCharge.get() != level) {
			
			fitkatState.fitkatBatteryCharge.set(level);
			
			String batteryMessage;
        	
        	// Values inside 0..100 show as a percentage such as 42%, and anything else, including
        	// the -1 placeholder, shows as --.
        	if ( level <= 100 && level >= 0 ) {
        		batteryMessage = level + "%";
        		
        	} else {
        		batteryMessage = "--";
        	}
			
        	// After shutdown the service reference is null and the stored level changes without a
        	// UI update.
        	if ( safetylinkService != null ) {
        			safetylinkService.PutCompanionBatteryLevelStatus(batteryMessage);
        	}
			
			return;
		}
	}
	
	/**
	 * Runs under the reconnectAttempt lock, so it cannot interleave with deviceDisconnected or
	 * deviceReady changing the reconnect flags.
	 */
	private boolean checkCommunications () throws InterruptedException {

		synchronized ( reconnectAttempt ) {

			// Takes a pending disconnect signal and reports it as a single failure, which the run
			// loop turns into RESTARTING.
			if (reconnectAttempt.compareAndSet(true, false)) {

				return false;
			}

			// Fails only when the device is neither ready nor connected and fitkatDevice also
			// reports no active connection.
			if (!deviceReady.get() && !deviceConnected.get() && !fitkatDevice.isConnectedActive()) {

				// Communications paths appears to have failed
				return false;

			} else if (commandList.isEmpty()) {
				// Communications active, no issues to report
				if (fitkatState.status.get() != FitkatState.Status.ACTIVE) {

					// ACTIVE is reported only after the queue drains, so a new link stays
					// CONNECTED until the startup commands have gone out.
					reportError(FitkatState.Status.ACTIVE, "Connected to Fitkat");
				}
			}

			return true;
		}
	}
	
	private void checkFactoryReset () {
		if ( CommandRequest_FactoryResetRequest.get() ) {

			// A request waits until the device is ready; it then marks the reset as sent and
			// queues it with a 4750 ms DELAY after it.
			if ( deviceReady.get() ) {
				
				CommandRequest_FactoryResetSent.set(true);
				CommandRequest_FactoryResetSentTime.set(SystemClock.elapsedRealtime());
				CommandRequest_FactoryResetRequest.set(false);
				
				issueAdditionalCommandWithDelay( CommandToSend.FACTORY_RESET, null, DELAY_INTERVAL);
			}
			
		} else if ( CommandRequest_FactoryResetSent.get() ) {

			// While no FactoryReset completion has cleared the sent flag, the command is queued
			// again each time more than 5000 ms have passed, but only when the queue is empty and
			// the device is ready.
			if ( deviceReady.get() && (SystemClock.elapsedRealtime() - CommandRequest_FactoryResetSentTime.get()) > DELAY_INTERVAL ) {
				
				CommandRequest_FactoryResetSentTime.set(SystemClock.elapsedRealtime());
				
				issueAdditionalCommandWithDelay( CommandToSend.FACTORY_RESET, null, DELAY_INTERVAL);
			}
		}
	}
	
	private boolean loadPreferences () throws InterruptedException {
        int batteryDefaultLevel = 25;

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);

		if (prefs != null) {

		    preferences_companion_enabled.set(prefs.getBoolean(applicationContext.getResources().getString(R.string.preferences_companion_enabled),
		        false));

		    preferences_companion_device.set(prefs.getString(applicationContext.getResources().getString(R.string.preferences_companion_device),
			   ""));
		    
		    // The default selection pairs the no-device string with itself, in the same list-item
		    // form that UtilitiesCompanion parses.
		    String companionDefault = applicationContext.getResources().getString(R.string.CompanionSelectNone) + "," + applicationContext.getResources().getString(R.string.CompanionSelectNone);

		    preferences_companion_select_full.set(prefs.getString(applicationContext.getResources().getString(R.string.preferences_companion_select),
		    		companionDefault));

		    preferences_companion_select.set(UtilitiesCompanion.getListItemAddress(preferences_companion_select_full.get()));

            preferences_companion_battery_level.set(prefs.getString(applicationContext.getResources().getString(R.string.preferences_companion_battery_level),
                    ""));

            // The threshold starts at 25, is replaced by the resource default if that parses, and
            // then by the stored preference if that parses; an empty stored value fails to parse
            // and keeps the earlier value.
            try {
                batteryDefaultLevel = Integer.parseInt(applicationContext.getResources().getString(R.string.CompanionBatteryLevelDefault));
            } catch(NumberFormatException nFE) {

            }

            try {
                batteryDefaultLevel = Integer.parseInt(preferences_companion_battery_level.get());

            } catch(NumberFormatException nFE) {

            }

            companion_battery_threshold.set(batteryDefaultLevel);

            preferences_companion_emergency_delay.set(prefs.getBoolean(applicationContext.getResources().getString(R.string.preferences_companion_emergency_delay),
			   false));
            
            preferences_companion_silent_emergency.set(prefs.getBoolean(applicationContext.getResources().getString(R.string.preferences_companion_silent_emergency),
    			   false));

		    // Returns false only when no preferences object is available.
		    return true;
		}
		
		return false;
	}
	

	/**
	 * WAITING means the device is not ready or a command or DELAY is still pending; EMPTY means
	 * the queue is drained and nothing is in progress.
	 */
	private enum CommandResult {
		SUCCESS,
		FAILED,
		TIMEOUT,
		WAITING,
		EMPTY
	}
	
	/**
	 * DELAY is a queue-only pause whose data is a Long in milliseconds and is never sent to the
	 * device; every other value maps to one device command string.
	 */
	private enum CommandToSend {
		GET_BATTERY_LEVEL,
		UPDATE_TIME,
		DISABLE_FITNESS,
		ENABLE_FITNESS,
		FACTORY_RESET,
		SEND_NOTIFICATION,
		DELAY,
		ENABLE_NOTIFICATIONS,
		DISABLE_NOTIFICATIONS
	}

	/**
	 * Sends at most one command per call. A sent command stays in progress until
	 * issuedCommandCompleted matches its type, and more than 5000 ms without that gives TIMEOUT. A
	 * DELAY sets commandSendTime into the future, so it never times out and clears once that time
	 * passes. Each send, or the end of a DELAY, is then followed by more than 250 ms before the
	 * next command.
	 */
	private CommandResult issueDeviceCommands () {
		
		long currentTime = SystemClock.elapsedRealtime(); 
	
		synchronized ( lockCommand ) {
			
			if ( !deviceReady.get() ) {
				
				return CommandResult.WAITING;
			}
			
			if ( commandInProgress != null ) {
				
				// Check for command timeout
				if ( (currentTime - commandSendTime) > COMMAND_SEND_TIMEOUT) {
	
					// A timed-out command is dropped rather than retried; the caller restarts the
					// whole link.
					commandInProgress = null;
					
					return CommandResult.TIMEOUT;
					
				} else {

					if ( commandInProgress.getCommand() != CommandToSend.DELAY ) {
						return CommandResult.WAITING;
					}
				
					// For a DELAY, commandSendTime holds its end time, so the wait lasts until the
					// clock passes it.
					if ( commandSendTime > currentTime ) {
						return CommandResult.WAITING;	
					}
					
					commandInProgress = null;
				}
			}
			
			// Check for command to command delay
			if ( (currentTime - commandSendTime) <= COMMAND_DELAY_TIME) {
				return CommandResult.WAITING;
			}
			
			// Reached only after more than 250 ms since the last send or DELAY end.
			if ( commandList.isEmpty() ) {
				return CommandResult.EMPTY;
			}
			
			// Takes the head of the queue, so commands go out in the order they were queued.
			commandInProgress = commandList.get(0);
			
			commandList.remove(0);
			
			switch ( commandInProgress.getCommand() ) {
			
				case DELAY:
					// Example: a 4750 ms DELAY taken at 10000 ms ends at 14750 ms, and the 250 ms
					// gap lets the next command go out a little after 15000 ms.
					commandSendTime = SystemClock.elapsedRealtime() + ((Long) commandInProgress.getCommandData()).longValue();
					
					return CommandResult.SUCCESS;
										
				case FACTORY_RESET:
					// Returns before the common timestamp below, so it sets the send time itself.
					commandSendTime = SystemClock.elapsedRealtime();

					fitkatDevice.sendCommand("FactoryReset", null);
					
					return CommandResult.SUCCESS;
					
				case SEND_NOTIFICATION:
									
					// A notification without a NotificationMessageType is dropped; with no command
					// in progress, the send time stays unchanged.
					if ( commandInProgress.getCommandData() instanceof FitkatDevice.NotificationMessageType ) {
	
						 FitkatDevice.NotificationMessageType messageType = (FitkatDevice.NotificationMessageType) commandInProgress.getCommandData();
						 
						 fitkatDevice.sendCommand("NotificationMessage", messageType);
					} else {
						commandInProgress = null;
					}
					break;
						
				case GET_BATTERY_LEVEL:
					
					fitkatDevice.sendCommand("Battery", null);
						
					break;
						
				case UPDATE_TIME:
					
					fitkatDevice.sendCommand("UpdateTime", null);
						
					break;
	
				case DISABLE_FITNESS:
					
					fitkatDevice.sendCommand("DisableAllFunction", null);
					
					break;
	
					
				case ENABLE_FITNESS:
					
					fitkatDevice.sendCommand("EnableAllFunction", null);
					
					break;

				case ENABLE_NOTIFICATIONS:
					
					fitkatDevice.sendCommand("EnableAllNotifications", null);
					
					break;	

					
				case DISABLE_NOTIFICATIONS:
					
					fitkatDevice.sendCommand("DisableAllNotifications", null);
					
					break;
					
				default:

					commandInProgress = null;
					
					break;
			}
	
			// Only a command actually sent starts the timeout and the gap clock.
			if ( commandInProgress != null ) {
			
				commandSendTime = SystemClock.elapsedRealtime();
			}
					
			return CommandResult.SUCCESS;
		}		
	}

	
	/**
	 * FIFO queue of pending commands; every access in these methods holds lockCommand.
	 */
	private List<CommandMessage> commandList = new ArrayList<CommandMessage>();
	
	/**
	 * The command awaiting completion or the active DELAY; null when nothing is pending.
	 */
	private CommandMessage commandInProgress;
	
	/**
	 * Time of the last send, the end time of an active DELAY, or the moment the device became
	 * ready; the timeout and the command gap are both measured from it.
	 */
	private long commandSendTime;
	
	private Object lockCommand = new Object();
	
	
	private void issueConnectStartupCommands () {

		synchronized ( lockCommand ) {
			// Resets the queue so that a restart drops anything left from the previous link; a
			// zero send time means no earlier send holds back the first command.
			commandList.clear();
			commandInProgress = null;
			commandSendTime = 0;

			// Startup order: a 2000 ms pause, notifications off, fitness on or off, time update,
			// then a battery query.
			commandList.add(new CommandMessage(CommandToSend.DELAY, Long.valueOf(DELAY_STARTUP)));

			commandList.add(new CommandMessage(CommandToSend.DISABLE_NOTIFICATIONS));

			if (preferences_companion_fitness_enable.get()) {
				// Fitness enabled
				commandList.add(new CommandMessage(CommandToSend.ENABLE_FITNESS));

			} else {
				// Fitness requires disable
				commandList.add(new CommandMessage(CommandToSend.DISABLE_FITNESS));
			}

			commandList.add(new CommandMessage(CommandToSend.UPDATE_TIME));
			commandList.add(new CommandMessage(CommandToSend.GET_BATTERY_LEVEL));
		}
	}

	/**
	 * Only a successful completion whose type matches the command in progress frees the queue; a
	 * failed or unmatched completion leaves the command to time out after 5000 ms, which restarts
	 * the link.
	 */
	private void issuedCommandCompleted ( boolean success, CommandToSend command ) {
		
		if ( success ) {
			
			if ( command != null ) {
				
				synchronized ( lockCommand ) {
					
					if ( ( commandInProgress != null ) && 
						 ( commandInProgress.getCommand() == command ) ) {
						
						if ( command == CommandToSend.FACTORY_RESET ) {
							
							if ( CommandRequest_FactoryResetSent.get() ) {
								CommandRequest_FactoryResetSent.set(false);
							}
						}
					
						commandInProgress = null;
					}
				}	
			}
		}
	}
	
	/**
	 * Pairs a command with optional data, a Long for DELAY or a NotificationMessageType for
	 * SEND_NOTIFICATION, both read by issueDeviceCommands.
	 */
	private class CommandMessage {
		
		private CommandToSend command;
		
		private Object commandData;
		
		public CommandMessage ( CommandToSend command ) {
			this.command = command;
			commandData = null;
		}
		
		public CommandMessage ( CommandToSend command, Object commandData ) {
			this.command = command;
			this.commandData = commandData;
		}	
		
		public CommandToSend getCommand () {
			return command;
		}
		
		public Object getCommandData () {
			return commandData;
		}
	}
	
	
	/**
	 * Appends to the tail of the queue under lockCommand; the return value is false in every case.
	 */
	private boolean issueAdditionalCommand ( CommandToSend cmd ) {
		
		synchronized ( lockCommand ) {
			
			commandList.add( new CommandMessage( cmd ) );

			return false;
		}		
	}

	private boolean issueAdditionalCommand ( CommandToSend cmd, Object commandData ) {
		
		synchronized ( lockCommand ) {
			
			commandList.add( new CommandMessage( cmd, commandData ) );

			return false;
		}		
	}	
	
	private boolean issueAdditionalCommandWithDelay ( CommandToSend cmd, Object commandData, long delayTime ) {
		
		synchronized ( lockCommand ) {
			
			commandList.add( new CommandMessage( cmd, commandData ) );
			
			// Example: a 5000 ms request becomes a DELAY of 4750 ms, which the 250 ms gap brings
			// back to 5000; a request of 250 ms or less adds no DELAY.
			delayTime -= COMMAND_DELAY_TIME;
			
			if ( delayTime > 0 ) {
				commandList.add( new CommandMessage( CommandToSend.DELAY, Long.valueOf(delayTime) ) );
			}
			
			return false;
		}
	}	
	


	@Override
	public void deviceBatteryChange(BluetoothDevice device, int level) {
		
		// Battery reports from any device other than the selected one are ignored.
		if ( preferences_companion_select.get().equalsIgnoreCase(device.getAddress()) ) {
			
			setBatteryLevel(level);
		}
	}

	@Override
	public void deviceCommandComplete(BluetoothDevice device, boolean success, String commandId) {

		if ( deviceReady.get() ) {

			// The command IDs are the same strings issueDeviceCommands passes to sendCommand;
			// completions are matched only while the device is ready.
			if (commandId.equalsIgnoreCase("Battery")) {

				LastBatteryCheckcount.set(0);
				// A Battery completion clears the unanswered-query count and takes the level from
				// fitkatDevice.batteryLevelPercentage.
				setBatteryLevel(fitkatDevice.batteryLevelPercentage);
				issuedCommandCompleted(success, CommandToSend.GET_BATTERY_LEVEL);

			} else if (commandId.equalsIgnoreCase("UpdateTime")) {

				issuedCommandCompleted(success, CommandToSend.UPDATE_TIME);

			} else if (commandId.equalsIgnoreCase("DisableAllFunction")) {

				issuedCommandCompleted(success, CommandToSend.DISABLE_FITNESS);

			} else if (commandId.equalsIgnoreCase("EnableAllFunction")) {

				issuedCommandCompleted(success, CommandToSend.ENABLE_FITNESS);

			} else if (commandId.equalsIgnoreCase("NotificationMessage")) {

				issuedCommandCompleted(success, CommandToSend.SEND_NOTIFICATION);

			} else if (commandId.equalsIgnoreCase("EnableAllNotifications")) {

				issuedCommandCompleted(success, CommandToSend.ENABLE_NOTIFICATIONS);

			} else if (commandId.equalsIgnoreCase("DisableAllNotifications")) {

				issuedCommandCompleted(success, CommandToSend.DISABLE_NOTIFICATIONS);

			}
		}
		
		// A FactoryReset completion is handled whether or not the device is ready and whether or
		// not it succeeded.
		if (commandId.equalsIgnoreCase("FactoryReset")) {

			synchronized ( lockCommand ) {
				commandInProgress = null;

				// Marking the device not ready and emptying the queue stops any further commands
				// to the device that was reset.
				deviceReady.set(false);

				commandList.clear();
			}

			CommandRequest_FactoryResetSent.set(false);
			
			// Changes only the in-memory flag, so the loop suspends on its next pass; the next
			// loadPreferences sets it from the stored preference again.
			preferences_companion_enabled.set(false);
		}
	}
	
	/**
	 * Raised by deviceDisconnected and taken by checkCommunications; the object itself is also the
	 * lock around all reconnect flag changes.
	 */
	private AtomicBoolean reconnectAttempt = new AtomicBoolean(false);

	/**
	 * While true, a disconnect does not raise reconnectAttempt.
	 */
	private AtomicBoolean reconnectAttemptActive = new AtomicBoolean(false);

	private AtomicBoolean deviceConnected = new AtomicBoolean(false);

	private AtomicBoolean deviceReady = new AtomicBoolean(false);

	/**
	 * The selected device as last seen disconnecting; cleared on reconnect and at shutdown.
	 */
	private BluetoothDevice deviceWasConnected = null;
	

	@Override
	public void deviceConnected(BluetoothDevice device) {
		
		if ( preferences_companion_select.get().equalsIgnoreCase(device.getAddress()) ) {

			// The device is connected but not yet ready; commands wait for deviceReady.
			deviceReady.set(false);
			deviceConnected.set(true);

			deviceWasConnected = null;
			
			// Storing the address here is what the preference-change check in run() compares
			// against.
			fitkatState.fitkatId.set(device.getAddress());

			fitkatState.fitkatName.set(UtilitiesCompanion.getListItemName( preferences_companion_select_full.get()));

			// Moves the -1 placeholder to 0 so that a connected device does not show as unknown.
			if ( fitkatState.fitkatBatteryCharge.get() == -1 ) {

				fitkatState.fitkatBatteryCharge.set(0);
			}
			
			if ( safetylinkService != null ) {
				safetylinkService.PutCompanionSelectedId(fitkatState.fitkatName.get());
			}

			if ( reconnectAttempt.get() ) {

				reconnectAttempt.set(false);
			}

			reportStateUpdate(FitkatState.Status.CONNECTED);

			fitkatDevice.scanStopUnlock();
		}
	}
	       
	@Override
	public void deviceReady(BluetoothDevice device) {
		
		if ( preferences_companion_select.get().equalsIgnoreCase(device.getAddress()) ) {

			synchronized ( reconnectAttempt ) {
				
				reconnectAttemptActive.set(false);
				reconnectAttempt.set(false);	
			}

			// Stamping the send time when the device becomes ready makes the first command wait
			// more than 250 ms, on top of the 2000 ms startup DELAY.
			commandSendTime = SystemClock.elapsedRealtime();

			// Set last, after the reconnect flags are cleared, so issueDeviceCommands starts on a
			// clean link.
			deviceReady.set(true);
		}
	}

	@Override
	public void deviceDisconnected(BluetoothDevice device) {
		
		synchronized ( reconnectAttempt ) {
		
			// Disconnects after a stop request are ignored, so shutdown does not trigger a
			// reconnect.
			if ( !StopFlag.get() ) {
				
				if ( preferences_companion_select.get().equalsIgnoreCase(device.getAddress()) ) {
		
					deviceWasConnected = device;
					
					deviceConnected.set(false);
	
					deviceReady.set(false);
	
					// The raised flag makes the next checkCommunications fail once, sending the
					// loop to RESTARTING.
					if ( !reconnectAttemptActive.get() )
						reconnectAttempt.set(true);
				}
			}
		}		
	}

	@Override
	public void deviceCritialError(BluetoothDevice device) {
	}

	@Override
	public void deviceSOS(BluetoothDevice device) {
		
		if ( preferences_companion_select.get().equalsIgnoreCase(device.getAddress()) ) {

			// An SOS from the selected device is passed to the reporter as an emergency event.
			monitorCenterReporter.reportDeviceEvent(MonitorCenterReporter.DeviceEvents.EmergencyEvent);
		}
	}
	
	@Override
	public void onCommunicationsConnectionStatusChange(ConnectionStatus status) {
		// IGNORED
	}

	@Override
	public void onCommunicationsTransmitResult(boolean completed, int retries, String error) {
		// IGNORED
	}

	@Override
	public void onCommunicationsStateChange(CommunicationsState currentState) {
		// IGNORED
	}

    @Override
    public void onCommunicationsStatusChange(CommunicationsState.Status status, String reason) {

        // Any status other than ACTIVE, STARTUP, STOPPING or STOPPED counts as a lost link.
        // compareAndSet sends one message per change, so ACTIVE, FAILED, FAILED sends one failure
        // notice, a later ACTIVE sends a restored notice, and an ACTIVE at startup sends nothing
        // because the flag starts true; a notice is dropped if the device is not ready, but the
        // flag still changes.
        if ( (status != CommunicationsState.Status.ACTIVE) && (status != CommunicationsState.Status.STARTUP) && (status != CommunicationsState.Status.STOPPING) && (status != CommunicationsState.Status.STOPPED) ) {
            if ( monitorCenterCommunicationsStatus.compareAndSet(true, false) ) {
                requestNotificationMessage(FitkatDevice.NotificationMessageType.MonitorCommunicationsFailed);
            }

        } else {
            if ( monitorCenterCommunicationsStatus.compareAndSet(false, true) ) {
                requestNotificationMessage(FitkatDevice.NotificationMessageType.MonitorCommunicationsRestored);
            }
        }
    }

	@Override
	public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE alone_messageType, Object object) {
		
		// Only monitor-state signals are used, and for that type the object is cast to
		// MonitorCenterState; the update runs while holding the reporter's monitor.
		if ( alone_messageType == CalAMP_Constants.ALONE_MESSAGE_TYPE.MONITOR_STATE ) {
			MonitorCenterState monitorCenterState = (MonitorCenterState) object;
			
        	synchronized ( monitorCenterReporter ) {
        		monitorCenterReporter.MonitorStateUpdate(monitorCenterState);
        	}
		}
	}

    @Override
    public CalAMP_Constants.MONITOR_CENTER_STATE getCurrentMonitorStateMC() {

        if (callbackToService != null) {
            // Returns INVALID when there is no service callback.
            return callbackToService.getCurrentMonitorState();
        }

        return CalAMP_Constants.MONITOR_CENTER_STATE.INVALID;
    }

    @Override
    public boolean getIsUseAllowedMC() {

        if ( callbackToService != null ) {
            return callbackToService.getIsUseAllowed();
        }

        return false;
    }

    @Override
    public boolean getIsMonitoringOnMC() {

        if ( callbackToService != null ) {
            return callbackToService.getIsMonitoringOn();
        }

        return false;
    }

    @Override
    public boolean requestApplicationStateChange(CalAMP_Constants.ALONE_ACTION_TYPE alone_action, String text) {

		if ( callbackToService != null ) {
			// Each MC proxy passes the call to the service; without a callback the boolean ones
			// return false and the send returns -1.
			return callbackToService.requestApplicationStateChange(alone_action, text);
		}

		return false;
	}

    @Override
    public int requestSendMessageToServerMC (CalAMP_Constants.ALONE_ACTION_TYPE alone_iActionType, List<ParameterPair> iValues) {

        if ( callbackToService != null ) {
            return callbackToService.requestSendMessageToServer(alone_iActionType,iValues);
        }

        return -1;
    }

	@Override
	public void transmittedMessageErrorMC(boolean messageFailed) {
		// IGNORED
	}

    @Override
    public void updateDeviceMC(MonitorCenterReporter.UPDATE_ACTION action, boolean alertEnabled) {
        // IGNORED
    }

    @Override
    public void updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE type) {

        if ( callbackToService != null ) {
            // Reports the current test-mode flag together with the activity type the reporter
            // gives.
            callbackToService.reportingTestModeActivity(CommandRequest_TestMode.get(), type);
        }
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    //
    // onActivityMessageRequest
    //
    // This method is invoked from the SafetyLinkService class when the activity message of a specified type has been set within the GUI
    // running in that class.
    //
    //     alone_iMessageType – Contains message type.
    //     inCause – Contains the cause of the message.
    //
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    //
    @Override
    public void onActivityMessageRequest(CalAMP_Constants.ALONE_ACTION_TYPE alone_iMessageType, SafetyLinkUIRequestsListener.RequestCause inCause) {
        // GUI activity requests go straight to the reporter, which decides what to send to the
        // monitor center.
        monitorCenterReporter.reportGuiEvent(alone_iMessageType, inCause);
    }

    @Override
    public void updateNotificationMessage(FitkatDevice.NotificationMessageType type) {
        // Uses the same path as requestNotificationMessage, so it is dropped unless the device is
        // ready.
        requestNotificationMessage(type);
    }
}
