/*
 * Runs a background thread that turns Sonim hardware key intents into monitor-center events and
 * acts as the MonitorCenterReporter's bridge to the service callback. run() registers this object
 * with the SafetyLinkService, then resets and enables the reporter. It then polls every 250 ms: it
 * refreshes sign-in and safety-time state, ends test mode after 60 s and calls checkReporting. Key
 * intents arrive through updateKeyReceived, where a key-down starts a hold timer and the matching
 * key-up reports an event. interrupt() ends the loop, after which run() unregisters, releases the
 * reporter and nulls its references, so callback methods copy callbackToService to a local and
 * check it for null.
 */
package com.cytetix.sonim;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.common.IndicatorImageManager;
import com.cytetix.common.SimpleElapsedTimer;
import com.cytetix.service.CompanionDeviceCallback;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.IndicatorStatus;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkIndicatorStatusListener;
import com.cytetix.service.SafetyLinkService;
import com.cytetix.service.SafetyLinkSonimKeyListener;
import com.cytetix.service.SafetyLinkUIRequestsListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class SonimThread
        extends Thread
        implements 
        		SafetyLinkIndicatorStatusListener,
        		SafetyLinkCommunicationsListener,
        		MonitorCenterCallback, 
        		SafetyLinkUIRequestsListener,
        		SafetyLinkSonimKeyListener
{
	private static final String TAG = "SonimThread";
	private static final boolean EnableLog = false;
	private static final long SLEEP_INTERVAL = 250L;
	private static final String ThreadName = "slSonimThread";
	
    /**
     * Checked at the top of every loop pass; set by interrupt() and by the STOPPING branch, and
     * the loop exits once it is true.
     */
    public AtomicBoolean StopFlag = new AtomicBoolean(false);
    public AtomicReference<String> statusReason = new AtomicReference<String>();
    private enum THREAD_STATE
    {
        RUNNING,
        STOPPING,
        STOPPED
    }
    /**
     * Volatile because interrupt() writes it from another thread while the loop and
     * updateKeyReceived read it.
     */
    private volatile THREAD_STATE threadState = THREAD_STATE.STOPPED;
    private SafetyLinkService safetylinkService;
    private CompanionDeviceCallback callbackToService;
    private Context applicationContext;
    private MonitorCenterReporter monitorCenterReporter;

    // saved status as event happened
    private AtomicBoolean monitorCommunicationsGood = new AtomicBoolean(false);
    private AtomicBoolean monitorCommunicationsError = new AtomicBoolean(false);
    private AtomicBoolean CommandRequest_TestMode = new AtomicBoolean(false);

    // saved status as poller
    private Vibrator vibrator = null;
    private AtomicBoolean isSignedIn = new AtomicBoolean(false);
    private AtomicBoolean isSafetyTimeValid = new AtomicBoolean(false);
    /**
     * Hold timers: 3000 ms for the red and yellow keys and 1200 ms for PTT, started on key-down
     * and checked both by the loop, for vibration, and on key-up.
     */
    private SimpleElapsedTimer redTimerFirst = new SimpleElapsedTimer(3000L);
    private SimpleElapsedTimer yellowTimerFirst = new SimpleElapsedTimer(3000L);
    private SimpleElapsedTimer pttTimerFirst = new SimpleElapsedTimer(1200L);

    /**
     * Elapsed-realtime stamp of the last enable, read by the run loop only while test mode is set.
     */
    private long CommandRequest_TestModeStartTime;

    public SonimThread(Context appContext, CompanionDeviceCallback callback, SafetyLinkService safetylinkservice)
    {
        super.setName(ThreadName);

        applicationContext = appContext;
        callbackToService = callback;
        safetylinkService = safetylinkservice;

		monitorCenterReporter = new MonitorCenterReporter(applicationContext, this);
        // The vibrator is kept only if the device really has one, so later code needs just a null
        // check.
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (null != vibrator) {
	        if (!vibrator.hasVibrator()) {
	        	vibrator = null;
	        }
        }
    }

    public String getErrorReason() {
        return statusReason.get();
    }

    public void requestTestMode(boolean enable)
    {
        if (enable)
        {
            // Only enabling restamps the start time; the loop ignores the stamp while test mode is
            // off.
            CommandRequest_TestModeStartTime = SystemClock.elapsedRealtime();
        }
        CommandRequest_TestMode.set(enable);
        {
            monitorCenterReporter.requestTestMode(enable);
        }
    }

    public void run()
    {
        // RUNNING is set before listeners are registered, so key events that arrive at once pass
        // the state check in updateKeyReceived.
        threadState = THREAD_STATE.RUNNING;

        // register listeners
        safetylinkService.addSafetyLinkIndicatorStatusListener(this);
        safetylinkService.addSafetyLinkCommunicationsListener(this);
        safetylinkService.addSafetyLinkUIRequestsListener(this);
        
        callbackToService.requestIndicatorStatus();
        safetylinkService.addSafetyLinkSonimKeyListener(this);
        monitorCenterReporter.reset(true);
        monitorCenterReporter.enable();

        try
        {
            while (!StopFlag.get()) {
                isSignedIn.set(callbackToService.getIsMonitorSignedIn());
                isSafetyTimeValid.set(callbackToService.getIsSafetyTimeValid());

                // test mode ends by itself after one minute
                if (CommandRequest_TestMode.get())
				{
					// Example: enabled at 10000 ms; at 70250 ms the duration is 60250 > 60000, so
					// test mode is cleared and both the reporter and the service are told. At
					// exactly 60000 it stays on.
					long testModeDuration = SystemClock.elapsedRealtime() - CommandRequest_TestModeStartTime;
					if (testModeDuration > 60000) {
						CommandRequest_TestMode.set(false);
						monitorCenterReporter.requestTestMode(false);
						callbackToService.reportingTestModeActivity(false, CalAMP_Constants.ALONE_ACTION_TYPE.NULL);
					}
                }
                // While use is not allowed, timers and reporting are skipped, but sign-in state
                // and test-mode expiry are still refreshed each pass.
                if (!callbackToService.getIsUseAllowed()) {
                	Thread.sleep(SLEEP_INTERVAL);
                	continue;
                }
                switch (threadState) {
                case RUNNING:
                {
	                // isAnyKeyTimerExpired stops the timer it finds expired, so one held key gives
	                // a single 250 ms buzz.
	                if (isAnyKeyTimerExpired()) {
	                	if (vibrator != null) {
		                    vibrator.vibrate(250L);
	                	}
	            	}
	
	                monitorCenterReporter.checkReporting();
	                Thread.sleep(SLEEP_INTERVAL);
	                break;
                }
                case STOPPING:
                {
                	// Stopping here exits the loop on the next check without sleeping.
                	StopFlag.set(true);
                	Log.d(TAG, "Stopping");
                	break;
                }
                default:
                {
                	Thread.sleep(SLEEP_INTERVAL);
                	break;
                }
                }
            }
        }
        catch (Exception e)
        {
        }

    	// Reached when StopFlag is seen or when an exception leaves the loop, such as the
    	// InterruptedException that sleep throws after interrupt().
    	Log.d(TAG, "Shutting down");
        safetylinkService.removeSafetyLinkSonimKeyListener(this);
        safetylinkService.removeSafetyLinkIndicatorStatusListener(this);
        safetylinkService.removeSafetyLinkCommunicationsListener(this);
        safetylinkService.removeSafetyLinkUIRequestsListener(this);

        monitorCenterReporter.release();

        CommandRequest_TestMode.set(false);
        // do it last
        safetylinkService = null;
        callbackToService = null;
        applicationContext = null;

        // STOPPED is set only after all cleanup, so key events stay ignored from interrupt()
        // onward.
        threadState = THREAD_STATE.STOPPED;
    	Log.d(TAG, "Shut down");
    }

    /**
     * Sets StopFlag before anything else so the loop stops even if it is not sleeping; the thread
     * is interrupted only on the first call, while the state is not yet STOPPING.
     */
    public void interrupt()
    {
        StopFlag.set(true);
        if (THREAD_STATE.STOPPING != threadState)
        {
            threadState = THREAD_STATE.STOPPING;
            super.interrupt();
        }
    }

    //////////////////////////////
    // key events

    public void updateKeyReceived(String action) {
    	// Key intents are ignored unless the thread is RUNNING, that is between the start of run()
    	// and interrupt().
    	if (THREAD_STATE.RUNNING == threadState) {
			MonitorCenterReporter.SonimEvents event = makeKeyEvent(action);
			if (event != MonitorCenterReporter.SonimEvents.NoneEvent) {
				monitorCenterReporter.reportKeyEvent(event);
			}
	    }
    }

    /**
     * Checks red, then yellow, then PTT and handles only the first expired timer per call; the
     * others are caught on later passes.
     */
    private boolean isAnyKeyTimerExpired()
    {
        if (redTimerFirst.isExpired()) {
            redTimerFirst.stop();
            return true;
        } else if (yellowTimerFirst.isExpired()) {
            yellowTimerFirst.stop();
            return true;
        } else if (pttTimerFirst.isExpired()) {
            pttTimerFirst.stop();
            return true;
        }
    	return false;
	}
    
    // a key-down starts its hold timer; the key-up reports the event only if the key was held long enough
    private MonitorCenterReporter.SonimEvents makeKeyEvent(String action)
    {
    	long elapsedRealtime = SystemClock.elapsedRealtime();
    	MonitorCenterReporter.SonimEvents event = MonitorCenterReporter.SonimEvents.NoneEvent;

    	// A null, empty or unrecognised action yields NoneEvent, which updateKeyReceived does not
    	// report.
    	if ((null != action) && (!action.isEmpty())) {
		    if (action.equals("com.sonim.intent.action.SOS_KEY_DOWN")) {
	            redTimerFirst.start();
		    } else if (action.equals("com.sonim.intent.action.YELLOW_KEY_DOWN")) {
	            yellowTimerFirst.start();
		    } else if (action.equals("com.sonim.intent.action.PTT_KEY_DOWN")) {
			    // This key-down starts the PTT timer only when signed in with a valid safety time,
			    // or in test mode; otherwise a check-in cannot come from it.
			    if ((isSignedIn.get() && isSafetyTimeValid.get()) || CommandRequest_TestMode.get()) {
		            pttTimerFirst.start();
		        }
		    } else if (action.equals("com.sonim.intent.action.SOS_KEY_UP")) {
		        // Red key-up maps to EmergencyEvent, yellow to AssistEvent and PTT to
		        // CheckinEvent, each only when isExpiredAndStop on its timer returns true.
		        if (redTimerFirst.isExpiredAndStop()) {
		            event = MonitorCenterReporter.SonimEvents.EmergencyEvent;
		        }
		    } else if (action.equals("com.sonim.intent.action.YELLOW_KEY_UP")) {
		        if (yellowTimerFirst.isExpiredAndStop()) {
		            event = MonitorCenterReporter.SonimEvents.AssistEvent;
		        }
		    } else if (action.equals("com.sonim.intent.action.PTT_KEY_UP")) {
		        if (pttTimerFirst.isExpiredAndStop()) {
		            pttTimerFirst.stop();
		            event = MonitorCenterReporter.SonimEvents.CheckinEvent;
		        }
		    }
        }
    	return event;
    }
    
    //////////////////////////////
    // MonitorCenterCallback

	@Override
	public boolean requestApplicationStateChange(CalAMP_Constants.ALONE_ACTION_TYPE action, String nameForUI) {
		// Returns false once run() has cleared the callback during shutdown.
		boolean requestQued = false;
		CompanionDeviceCallback peek = callbackToService;
		if (null != peek) {
			requestQued = peek.requestApplicationStateChange(action, nameForUI);
		}
		return requestQued;
	}

	@Override
    public int requestSendMessageToServerMC(CalAMP_Constants.ALONE_ACTION_TYPE actionType, List<ParameterPair> params) {
        CompanionDeviceCallback peek = callbackToService;
        if (null != peek) {
        	return peek.requestSendMessageToServer(actionType, params);
        }
        // -1 is returned when the callback has already been cleared.
        return -1;
	}


    @Override
	public void transmittedMessageErrorMC(boolean isAsError) {
		monitorCommunicationsError.set(isAsError);
	}

	@Override
	public boolean getIsMonitoringOnMC() {
    	// Each MC getter below reads the service through a local copy and returns false, or
    	// INVALID for the state, after shutdown.
    	boolean reported = false;
		CompanionDeviceCallback callback = callbackToService;
		if (null != callback) {
			reported = callback.getIsMonitoringOn();
		}
		return reported;
	}

	@Override
	public boolean getIsSafetyTimeValidMC() {
    	boolean reported = false;
		CompanionDeviceCallback callback = callbackToService;
		if (null != callback) {
			reported = callback.getIsSafetyTimeValid();
		}
		return reported;
	}

	@Override
	public boolean getIsUseAllowedMC() {
    	boolean reported = false;
		CompanionDeviceCallback callback = callbackToService;
		if (null != callback) {
			reported = callback.getIsUseAllowed();
		}
		return reported;
	}
	
	@Override
	public CalAMP_Constants.MONITOR_CENTER_STATE getCurrentMonitorStateMC() {
		CalAMP_Constants.MONITOR_CENTER_STATE reported = CalAMP_Constants.MONITOR_CENTER_STATE.INVALID;
		CompanionDeviceCallback callback = callbackToService;
		if (null != callback) {
			reported = callback.getCurrentMonitorState();
		}
		return reported;
	}
	
	@Override
	public void onCommunicationsTransmitResult(boolean successful, int errorCode, String failureReason) {
		  // Locks the reporter so transmit results are applied one at a time with the
		  // monitor-state updates in onCommunicationsSignalService.
		  synchronized (monitorCenterReporter)
		  {
			monitorCenterReporter.TransmitResultUpdate(successful, errorCode, failureReason);
		  }
	}

	@Override
	public void onCommunicationsConnectionStatusChange(ConnectionStatus status) {
	}

	@Override
	public void onCommunicationsStateChange(CommunicationsState commState) {
	}

	@Override
	public void onCommunicationsStatusChange(CommunicationsState.Status status, String message) {
	}

	@Override
	public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE messageType, Object data) {
		if (messageType == CalAMP_Constants.ALONE_MESSAGE_TYPE.MONITOR_STATE) {
			// MONITOR_STATE messages are expected to carry a MonitorCenterState; other message
			// types are ignored.
			MonitorCenterState state = (MonitorCenterState) data;
			synchronized (monitorCenterReporter)
			{
				monitorCenterReporter.MonitorStateUpdate(state);
			}
		}
	}


	@Override
	public void updateDeviceMC(MonitorCenterReporter.UPDATE_ACTION action, boolean onOff) {
	}

	//////////////////////////////
	// SafetyLinkIndicatorStatusListener

	@Override
	public void updateIndicatorStatus(IndicatorStatus status)
	{
		IndicatorImageManager.IndicatorState stateMONSVR = status.statusOfMON();
		IndicatorImageManager.IndicatorState stateSVR = status.statusOfSVR();
		// Communications count as good only when both the MON and the SVR indicators are GOOD; any
		// other pair clears the flag.
		if ((stateMONSVR == IndicatorImageManager.IndicatorState.GOOD) && (stateSVR == IndicatorImageManager.IndicatorState.GOOD)) {
			monitorCommunicationsGood.set(true);
		} else {
			monitorCommunicationsGood.set(false);
		}
	}

	@Override
	public void updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE actionType) {
		CompanionDeviceCallback callback = callbackToService;
		if (null != callback) {
			// Forwards the action with the current test-mode flag, so the service learns whether
			// the activity happened in test mode.
			callback.reportingTestModeActivity(CommandRequest_TestMode.get(), actionType);
		}
	}

	@Override
	public void onActivityMessageRequest(CalAMP_Constants.ALONE_ACTION_TYPE actionType, SafetyLinkUIRequestsListener.RequestCause cause) {
		// GUI requests go straight to the reporter, whatever the thread state.
		monitorCenterReporter.reportGuiEvent(actionType, cause);
	}
}
