/*
 * Turns pendant button presses and app requests into monitor-center messages, tracks each
 * outstanding request, and drives the pendant's LEDs and buzzer or vibrator to show its progress.
 * reportPendantEvent and reportGuiEvent set a request's active flag, send it through the service
 * callback and store the returned transmit id. TransmitResultUpdate marks a failed send with id
 * -1, and checkReporting, called repeatedly, either resends or abandons requests whose id is -1 or
 * whose timer has expired. MonitorStateUpdate applies the server's confirmed state and clears the
 * matching flags. enable must succeed before most handlers do anything, and updatePendant chooses
 * one of two pendant command formats from the parent's protocol setting.
 */
package com.cytetix.pendant;

import android.content.Context;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.DATA_TYPES;
import com.cytetix.calamp.CalAMP_Constants.MONITOR_CENTER_STATE;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.calamp.PendantResponseRecord;
import com.cytetix.calamp.PendantResponseRecord.PendantResponseStatus;
import com.cytetix.common.SimpleElapsedTimer;
import com.cytetix.configuration.CommunicationsOptions;
import com.cytetix.configuration.PendantOptions;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.pendant.PendantThread.PendantAudibleStyle;
import com.cytetix.pendant.PendantThread.PendantEvent;
import com.cytetix.service.CompanionDeviceCallback;
import com.cytetix.service.SafetyLinkUIRequestsListener.RequestCause;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MonitorCenterReporter 
{
	private static final String TAG = "PendantMCReporting";
	private static final boolean EnableLog = false;

	/**
	 * Colour strings used only by the version 1 text commands, where sendVisual_1 inserts them
	 * into the message unchanged.
	 */
	private static final String LED_COLOR_RED = "FF0000";
	private static final String LED_COLOR_YELLOW = "FFFF00";
	private static final String LED_COLOR_GREEN = "00FF00";
	private static final String LED_COLOR_OFF = "000000";

	/**
	 * Duration codes written into version 1 audible messages.
	 */
	private static final String AUDIBLE_SHORT_DURATION = "03";
	private static final String AUDIBLE_LONG_DURATION = "0A";
	private static final String AUDIBLE_EXTRA_LONG_DURATION = "05";

	/**
	 * Millisecond durations returned by sendAudible_1, so the LED command that follows is delayed
	 * until the sound has finished.
	 */
	private static final int AUDIBLE_SHORT_DURATION_VALUE = 300;
	private static final int AUDIBLE_LONG_DURATION_VALUE = 1000;
	private static final int AUDIBLE_EXTRA_LONG_DURATION_VALUE = 3000;

	/**
	 * Bit masks for version 2 state requests. The high bits select a device and the low nibble
	 * selects an operation, and the two are combined with OR; for example, buzzer plus fast is
	 * 0x80 | 0x01 = 0x81.
	 */
	private static final int SELECT_BUZZER                 = 0x80;

	private static final int SELECT_TOP_RED_LED            = 0x10;
	private static final int SELECT_TOP_GREEN_LED          = 0x20;

	private static final int SELECT_VIBRATOR               = 0x40;

	private static final int SELECT_OPERATION_OFF    = 0x00;
	private static final int SELECT_OPERATION_FAST   = 0x01;
	private static final int SELECT_OPERATION_MEDIUM = 0x02;
	private static final int SELECT_OPERATION_SLOW   = 0x03;
	private static final int SELECT_OPERATION_BRIEF  = 0x04;
	private static final int SELECT_OPERATION_ON     = 0x08;

	/**
	 * Used to read option stores in the constructor and in reportPendantEvent; release sets it to
	 * null.
	 */
	private Context applicationContext;

	private PendantThread parent;
	private CompanionDeviceCallback callbackToService;

	/**
	 * Parameter lists are kept in fields so that checkReporting can resend exactly the same
	 * content on a retry.
	 */
	private List<ParameterPair> assignParameters;

	private List<ParameterPair> assistParameters;

	private List<ParameterPair> assistCancelParameters;

	private List<ParameterPair> emergencyCancelParameters;

	/**
	 * Transmit ids use three kinds of value: 0 means nothing outstanding or already acknowledged,
	 * -1 means the send failed and is due for handling in checkReporting, and any other value is
	 * the id returned by requestSendMessageToServer, which TransmitResultUpdate matches against
	 * incoming results.
	 */
	private int assignTransmitId;
	private int assistTransmitId;
	private int assistCancelTransmitId;
	private int checkinTransmitId;
	private int emergencyCancelTransmitId;
	private int SignOnTransmitId;
	private int SignOffTransmitId;

	/**
	 * Gates refreshVisuals, reportGuiEvent, reportPendantEvent, TransmitResultUpdate and
	 * MonitorStateUpdate. checkReporting, requestTestMode and MonitorPendantResponseUpdate do not
	 * check it.
	 */
	private AtomicBoolean ready = new AtomicBoolean(false);

	private AtomicBoolean AssignActive = new AtomicBoolean(false);
	/**
	 * Each request timer is 120000 ms (two minutes). It is started when the request is sent,
	 * checked in checkReporting and stopped when the server confirms the request.
	 */
	private SimpleElapsedTimer assignTimer = new SimpleElapsedTimer(120000);

	private AtomicBoolean AssistActive = new AtomicBoolean(false);
	private SimpleElapsedTimer assistTimer = new SimpleElapsedTimer(120000);

	private AtomicBoolean AssistCancelActive = new AtomicBoolean(false);
	private SimpleElapsedTimer assistCancelTimer = new SimpleElapsedTimer(120000);

	/**
	 * Emergency has no timer or transmit id here, because it is raised through
	 * requestApplicationStateChange. isBlockingRequired reports this flag.
	 */
	private AtomicBoolean EmergencyActive = new AtomicBoolean(false);

	private AtomicBoolean EmergencyCancelActive = new AtomicBoolean(false);
	private SimpleElapsedTimer emergencyCancelTimer = new SimpleElapsedTimer(120000);

	private AtomicBoolean CheckinActive = new AtomicBoolean(false);
	/**
	 * Created in the constructor, because its length depends on the configured response timeout.
	 */
	private SimpleElapsedTimer checkinTimer;
	
	private AtomicBoolean SignOffActive = new AtomicBoolean(false);
	private SimpleElapsedTimer SignOffTimer = new SimpleElapsedTimer(120000);
	
	private AtomicBoolean SignOnActive = new AtomicBoolean(false);
	private SimpleElapsedTimer SignOnTimer = new SimpleElapsedTimer(120000);
	
	/**
	 * Read once in the constructor. Together they decide whether a mandown becomes an emergency or
	 * an assist request.
	 */
	private AtomicBoolean MandownEnabled = new AtomicBoolean(true);
	private AtomicBoolean MandownReportAsEmergency = new AtomicBoolean(true);
	
	/**
	 * While set, reportPendantEvent only shows local feedback and sends nothing to the server.
	 */
	private AtomicBoolean CommandRequest_TestMode = new AtomicBoolean(false);

	/**
	 * Pendant display outcomes passed to updatePendant; each protocol version maps them to its own
	 * LED and audible commands.
	 */
	private enum UPDATE_ACTION		{NONE, CLEAR_ALL, ASSIST_CLEAR, ASSIST_PENDING, ASSIST, ASSIST_CANCEL,
								CHECK_CLEAR, CHECKIN_PENDING, CHECKIN_SUCCESS, CHECKOUT_PENDING, CHECKOUT_SUCCESS,
								EMERGENCY_CLEAR, EMERGENCY_PENDING, EMERGENCY, EMERGENCY_CANCEL}

	public MonitorCenterReporter(Context app, CompanionDeviceCallback callback, PendantThread parent)
	{
		applicationContext = app;
		callbackToService = callback;
		this.parent = parent;
		
		CommunicationsOptions commOptions = new CommunicationsOptions(applicationContext);
		long maximumTimeout = commOptions.getLong(CommunicationsOptions.Options.ResponseTimeout, 20000);
		// For example, the default 20000 ms timeout becomes 20000 * 150 / 100 = 30000 ms for the
		// check-in timer.
		maximumTimeout = maximumTimeout * 150 / 100;									// Used 150% of message timeout
		checkinTimer = new SimpleElapsedTimer(maximumTimeout);
		
		
		PendantOptions pendantOptions = new PendantOptions(applicationContext);

		MandownEnabled.set(pendantOptions.getBoolean(PendantOptions.Options.MandownEnable, true));
		String reportAsOption = pendantOptions.getString(PendantOptions.Options.MandownReportAs, "emergency");
		// Any value other than "emergency", compared without case, makes a mandown report as an
		// assist instead.
		MandownReportAsEmergency.set(reportAsOption.equalsIgnoreCase("emergency"));
	}

	public void enable()
	{
		// ready stays false unless both references are present, so every handler gated on ready
		// stays inert.
		if(parent == null || callbackToService == null)
		{
			// Can't be ready without both references
		}
		else
			ready.set(true);
	}
	
	public boolean isBlockingRequired()
	{
		return EmergencyActive.get();
	}

	/**
	 * Redraws the steady emergency or assist display from the server's current state, without
	 * sound. Assist is drawn only while this reporter has an assist or assist cancel of its own
	 * active; any other state leaves the LEDs unchanged.
	 */
	public void refreshVisuals()
	{
		if(!ready.get()) return;
		
		MONITOR_CENTER_STATE currentMonitorState = callbackToService.getCurrentMonitorState();
		if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY)
			updatePendant(UPDATE_ACTION.EMERGENCY, false);
		else if(currentMonitorState == MONITOR_CENTER_STATE.ASSIST &&
				(AssistActive.get() || AssistCancelActive.get()) )
			updatePendant(UPDATE_ACTION.ASSIST, false);
	}
	
	public void release()
	{
		// ready is cleared before the references are set to null, so handlers gated on ready
		// return before they touch them.
		ready.set(false);

		applicationContext = null;

		callbackToService = null;

		parent = null;
	}

	/**
	 * Also clears ready, so enable must be called again before events are handled. When
	 * verifyServerReports is false, the assist, assist cancel and emergency state survive the
	 * reset. Timers are not stopped here.
	 */
	public void reset(boolean verifyServerReports)
	{
		ready.set(false);

		AssignActive.set(false);
		assignTransmitId = 0;

		CheckinActive.set(false);
		checkinTransmitId = 0;
		
		if(verifyServerReports)
		{
			AssistActive.set(false);
			assistTransmitId = 0;

			AssistCancelActive.set(false);
			assistCancelTransmitId = 0;

			EmergencyActive.set(false);

			EmergencyCancelActive.set(false);
			emergencyCancelTransmitId = 0;
		}

		SignOffActive.set(false);
		SignOffTransmitId = 0;
		
		SignOnActive.set(false);
		SignOnTransmitId = 0;
	}

	/**
	 * Clears every request flag except assign, and leaves ready and all timers untouched.
	 */
	public void resetActiveFlags()
	{
		CheckinActive.set(false);
		checkinTransmitId = 0;

		AssistActive.set(false);
		assistTransmitId = 0;

		AssistCancelActive.set(false);
		assistCancelTransmitId = 0;

		EmergencyActive.set(false);

		EmergencyCancelActive.set(false);
		emergencyCancelTransmitId = 0;
		
		SignOffActive.set(false);
		SignOffTransmitId = 0;
		
		SignOnActive.set(false);
		SignOnTransmitId = 0;
	}

	/**
	 * Must be called periodically to drive retries. Assist, assist cancel, emergency cancel and
	 * assign are resent whenever their id is -1 or their timer has expired, and the timer is
	 * restarted. Sign on, sign off and check-in are abandoned instead: the flag is cleared and the
	 * display is reset with sound. Only an expiry is reported to the parent as an error, not a -1
	 * id. For example, a send that fails after 30 s is resent on the next call with no error
	 * reported, while a send left unanswered for 120 s is reported and then resent.
	 */
	public void checkReporting()
	{
		if(EmergencyCancelActive.get())
		{
			if(emergencyCancelTransmitId == -1 || emergencyCancelTimer.isExpired())
			{
				if(emergencyCancelTimer.isExpired()) parent.transmittedMessageError(true);

				// The timer is restarted before the send, so the next expiry is measured from this
				// attempt.
				emergencyCancelTimer.start();

				emergencyCancelTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.EMERGENCY_CANCEL, emergencyCancelParameters);
				
				// NONE only sends an empty request on version 2 pendants; version 1 has no case
				// for it.
				updatePendant(UPDATE_ACTION.NONE, false);
			}
		}

		if(AssistActive.get())
		{
			if(assistTransmitId == -1 || assistTimer.isExpired())
			{
				if(assistTimer.isExpired()) parent.transmittedMessageError(true);

				assistTimer.start();

				assistTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.ASSIST, assistParameters);
				
				updatePendant(UPDATE_ACTION.NONE, false);
			}
		}

		if(AssistCancelActive.get())
		{
			if(assistCancelTransmitId == -1 || assistCancelTimer.isExpired())
			{
				if(assistCancelTimer.isExpired()) parent.transmittedMessageError(true);

				assistCancelTimer.start();

				assistCancelTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.ASSIST_CANCEL, assistCancelParameters);
				
				updatePendant(UPDATE_ACTION.NONE, false);
			}
		}
		
		if(SignOffActive.get())
		{
			if(SignOffTransmitId == -1 || SignOffTimer.isExpired())
			{
				if(SignOffTimer.isExpired()) parent.transmittedMessageError(true);

				SignOffActive.set(false);
				SignOffTransmitId = 0;
				
				updatePendant(UPDATE_ACTION.CHECK_CLEAR, true);
			}
		}
		
		if(SignOnActive.get())
		{
			if(SignOnTransmitId == -1 || SignOnTimer.isExpired())
			{
				if(SignOnTimer.isExpired()) parent.transmittedMessageError(true);

				SignOnActive.set(false);
				SignOnTransmitId = 0;
				
				updatePendant(UPDATE_ACTION.CHECK_CLEAR, true);
			}
		}

		if(AssignActive.get())
		{
			if(assignTransmitId == -1 || assignTimer.isExpired())
			{
				// Assign is resent without reporting an error or updating the pendant, for as long
				// as AssignActive stays set.
				assignTimer.start();

				assignTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.ASSIGN_PENDANT_ID, assignParameters);
			}
		}

		// Check-in is not retried. The attempt ends, and the user has to press the button again.
		if(CheckinActive.get())
		{
			if(checkinTransmitId == -1 || checkinTimer.isExpired())
			{
				if(checkinTimer.isExpired()) parent.transmittedMessageError(true);

				CheckinActive.set(false);
				checkinTransmitId = 0;
				
				updatePendant(UPDATE_ACTION.CHECK_CLEAR, true);
			}
		}
	}
	
	public void requestTestMode(boolean enable)
	{
		CommandRequest_TestMode.set(enable);
	}

	/**
	 * Mirrors app-side emergency requests on the pendant. Only EMERGENCY and the two cancel
	 * actions are handled, and no message is sent to the server from here; only the flag and the
	 * pendant display change. PENDING requests are ignored.
	 */
	public void reportGuiEvent(ALONE_ACTION_TYPE action, RequestCause cause)
	{
		if(!ready.get()) return;

		if(cause == RequestCause.PENDING)
			return;
		
		if(!callbackToService.getIsUseAllowed()) return;
		
		MONITOR_CENTER_STATE currentMonitorState = callbackToService.getCurrentMonitorState();
		
		switch(action)
		{
		case EMERGENCY:
			// The first request sets the flag and shows a flashing pending display with sound.
			// Once the flag is set, later requests only redraw the display, and only after the
			// server reports EMERGENCY.
			if(!EmergencyActive.compareAndSet(false, true))
			{
				if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY)
				{
					updatePendant(UPDATE_ACTION.EMERGENCY, false);
				}
			}
			else
			{
				if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY)
				{
					updatePendant(UPDATE_ACTION.EMERGENCY, false);
				}
				else
				{
					updatePendant(UPDATE_ACTION.EMERGENCY_PENDING, true);
				}
			}
			break;
		case EMERGENCY_CANCEL:
		case EMERGENCY_CANCEL_ASSIST:
			// A cancel from the app clears the emergency and any pending cancel at once, and turns
			// the LEDs off without sound.
			EmergencyActive.set(false);
			emergencyCancelTimer.stop();
			emergencyCancelTransmitId = 0;
			EmergencyCancelActive.set(false);
			updatePendant(UPDATE_ACTION.EMERGENCY_CLEAR, false);
			break;
		}
	}

	public void reportPendantEvent(PendantEvent event)
	{
		if(!ready.get()) return;
		if(!callbackToService.getIsUseAllowed()) return;
		
		// In test mode, each button shows its feedback and is then followed at once by CLEAR_ALL.
		// The emergency button shows the EMERGENCY_CANCEL pattern. Mandown and assign events get
		// only CLEAR_ALL.
		if(CommandRequest_TestMode.get())
		{
			switch(event)
			{
			case EmergencyButton:
				parent.updateTestModeActivityStatus(ALONE_ACTION_TYPE.EMERGENCY);
				updatePendant(UPDATE_ACTION.EMERGENCY_CANCEL, false);
				break;
			case EmergencyCancelButton:
				parent.updateTestModeActivityStatus(ALONE_ACTION_TYPE.EMERGENCY_CANCEL);
				updatePendant(UPDATE_ACTION.EMERGENCY_CANCEL, false);
				break;
			case CheckinButton:
				parent.updateTestModeActivityStatus(ALONE_ACTION_TYPE.MONITORING_ON);
				updatePendant(UPDATE_ACTION.CHECKIN_SUCCESS, false);
				break;
			case CheckoutButton:
				parent.updateTestModeActivityStatus(ALONE_ACTION_TYPE.MONITORING_OFF);
				updatePendant(UPDATE_ACTION.CHECKOUT_SUCCESS, false);
				break;
			}
			updatePendant(UPDATE_ACTION.CLEAR_ALL, false);
			return;
		}
		
		List<ParameterPair> parameters;

		boolean monitoringOn = callbackToService.getIsMonitoringOn();
		// With monitoring on, the check-in button performs a check-in; with monitoring off, the
		// same button performs a sign on.
		boolean useCheckin = (monitoringOn && (event == PendantEvent.CheckinButton)); 
		
		MONITOR_CENTER_STATE currentMonitorState = callbackToService.getCurrentMonitorState();
		
		// The manual location is read on every event. When it is empty, it is left out of the
		// message parameters.
		UserDefaultOptions userOptions = new UserDefaultOptions(applicationContext);
		String manualLocation = userOptions.getString(UserDefaultOptions.Options.ManualLocation, "");
		
		switch(event)
		{
		case EmergencyButton:
			
			// The first press requests the emergency state change and shows a flashing display
			// with sound. While the server is not yet in EMERGENCY, repeated presses do nothing;
			// once it is, a press redraws the solid display.
			if(!EmergencyActive.compareAndSet(false, true))
			{
				if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY)
				{
					updatePendant(UPDATE_ACTION.EMERGENCY, false);
				}
			}
			else
			{
				if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY)
				{
					updatePendant(UPDATE_ACTION.EMERGENCY, false);
				}
				else
				{
					callbackToService.requestApplicationStateChange(ALONE_ACTION_TYPE.EMERGENCY, "SL Companion initiated Emergency");
					updatePendant(UPDATE_ACTION.EMERGENCY_PENDING, true);
				}
			}
			break;
		case EmergencyCancelButton:
			
			// The cancel button has layered meanings. With no local or server emergency, it
			// cancels an active mandown assist; otherwise it clears the LEDs, but only when no
			// check-in, sign on or sign off is pending. With an emergency present, it requests an
			// emergency cancel.
			if(!EmergencyActive.get() && currentMonitorState != MONITOR_CENTER_STATE.EMERGENCY)
			{
				if(AssistActive.get())
				{
					// On a repeat press while a cancel is pending, the display is cleared only
					// once the server has left ASSIST.
					if(!AssistCancelActive.compareAndSet(false, true))
					{
						if(currentMonitorState != MONITOR_CENTER_STATE.ASSIST)
						{
							updatePendant(UPDATE_ACTION.ASSIST_CLEAR, false);
						}
					}
					else
					{
						if(currentMonitorState != MONITOR_CENTER_STATE.ASSIST)
						{
							// The server is not in ASSIST, so there is nothing to cancel there.
							// The flag is dropped and the display cleared, and no message is sent.
							AssistCancelActive.set(false);
							updatePendant(UPDATE_ACTION.ASSIST_CLEAR, false);
						}
						else
						{
							// Shows the pending display with sound, then starts the timer and
							// sends. The stored id and parameters let TransmitResultUpdate and
							// checkReporting follow this request.
							assistCancelParameters = new ArrayList<ParameterPair>();
							if(!manualLocation.isEmpty())
								assistCancelParameters.add(new ParameterPair(DATA_TYPES.MANUAL_LOCATION, manualLocation));
							assistCancelParameters.add(new ParameterPair(DATA_TYPES.MONITOR_NOTE, "SL Companion initiated Mandown-Assist Cancel"));

							updatePendant(UPDATE_ACTION.ASSIST_PENDING, true);

							assistCancelTimer.start();
							assistCancelTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.ASSIST_CANCEL, assistCancelParameters);
						}
					}
				}
				else if(!CheckinActive.get() && !SignOnActive.get() && !SignOffActive.get())
				{
					updatePendant(UPDATE_ACTION.EMERGENCY_CLEAR, false);
				}
			}
			else
			{
				if(!EmergencyCancelActive.compareAndSet(false, true))		// Has a pending cancel request
				{
					if(currentMonitorState != MONITOR_CENTER_STATE.EMERGENCY)		// Is the cancel complete
					{
						updatePendant(UPDATE_ACTION.EMERGENCY_CLEAR, false);
					}
				}
				else
				{
					if(currentMonitorState != MONITOR_CENTER_STATE.EMERGENCY)
					{
						// The server is not in EMERGENCY, so no message is sent. Only the cancel
						// flag is dropped and the LEDs cleared; EmergencyActive keeps its value.
						EmergencyCancelActive.set(false);
						updatePendant(UPDATE_ACTION.EMERGENCY_CLEAR, false);
					}
					else
					{
						// The request stays tracked through emergencyCancelTransmitId until
						// MonitorStateUpdate receives EMERGENCY_CANCEL.
						emergencyCancelParameters = new ArrayList<ParameterPair>();
						if(!manualLocation.isEmpty())
							emergencyCancelParameters.add(new ParameterPair(DATA_TYPES.MANUAL_LOCATION, manualLocation));
						emergencyCancelParameters.add(new ParameterPair(DATA_TYPES.MONITOR_NOTE, "SL Companion initiated Emergency Cancel"));

						updatePendant(UPDATE_ACTION.EMERGENCY_PENDING, true);

						emergencyCancelTimer.start();
						emergencyCancelTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.EMERGENCY_CANCEL, emergencyCancelParameters);
					}
				}
			}

			break;
		case CheckinButton:
			
			if(useCheckin)
			{
				// The compareAndSet allows only one check-in at a time. The flag is dropped again
				// during a local emergency, when the safety time is not valid, or when the server
				// is in EMERGENCY or HAZARD.
				if(!CheckinActive.compareAndSet(false, true))
				{
					// Check-in already in progress
				}
				else
				{
					if(EmergencyActive.get())
					{
						CheckinActive.set(false);
					} 				 		 				 	
					else if(monitoringOn && callbackToService.getIsSafetyTimeValid())
					{	 	
						if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY || currentMonitorState == MONITOR_CENTER_STATE.HAZARD)
						{
							CheckinActive.set(false);
						}
						else
						{
							parameters = new ArrayList<ParameterPair>();
							if(!manualLocation.isEmpty())
								parameters.add(new ParameterPair(DATA_TYPES.MANUAL_LOCATION, manualLocation));
							parameters.add(new ParameterPair(DATA_TYPES.MONITOR_NOTE, "SL Companion initiated Check-in"));

							checkinTimer.start();
							checkinTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.MONITORING_ON, parameters);
							
							// The pending display is shown only for a positive id. With any other
							// id, the flag stays set until checkReporting clears it, either once
							// the id is -1 or once the timer expires.
							if(checkinTransmitId > 0)
							{
								updatePendant(UPDATE_ACTION.CHECKIN_PENDING, true);
							}
						}
					}
					else
					{
						CheckinActive.set(false);
					}
				}
			}
			else
			{
				// Sign on follows the same one-at-a-time rule as check-in, and is refused during a
				// local emergency.
				if(!SignOnActive.compareAndSet(false, true))
				{
					// Sign on already in progress
				}
				else
				{
					if(EmergencyActive.get())
					{
						SignOnActive.set(false);
					} 				 		 				 	
					else if(monitoringOn)
					{	 	
						SignOnActive.set(false);
					}
					else
					{
						parameters = new ArrayList<ParameterPair>();

						// A stored stop time of 0 means "unset" and becomes now plus 8 hours. A
						// stop time in the past is moved forward a day at a time: for example,
						// 17:30 three days ago, with now at 10:00, takes three additions to reach
						// 17:30 today. The result is then truncated to the minute and converted to
						// seconds; for example, 1700000123456 ms becomes 1700000100000 ms, which
						// becomes 1700000100 s.
						long stopTime = userOptions.getLong(UserDefaultOptions.Options.SignOffTime, 0);
						long nowTime = System.currentTimeMillis();
						nowTime = nowTime/60000;		// Eliminate seconds and milliseconds
						nowTime *= 60000;				// truncate to the current minute

						if(stopTime == 0) stopTime = nowTime + TimeUnit.HOURS.toMillis(8);		// default to 8 hours from now
						while(stopTime < nowTime)
							stopTime += TimeUnit.DAYS.toMillis(1);	// Add days to the stop time to as this time is in the past

						long stopMinutes = TimeUnit.MINUTES.convert(stopTime, TimeUnit.MILLISECONDS); 
						stopTime = TimeUnit.MILLISECONDS.convert(stopMinutes, TimeUnit.MINUTES);			// Eliminate extra second and milliseconds in the stop time

						stopTime = TimeUnit.MILLISECONDS.toSeconds(stopTime);

						parameters.add(new ParameterPair(DATA_TYPES.STOP_MONITORING_TIME, (int)stopTime));

						if(!manualLocation.isEmpty())
							parameters.add(new ParameterPair(DATA_TYPES.MANUAL_LOCATION, manualLocation));
						parameters.add(new ParameterPair(DATA_TYPES.MONITOR_NOTE, "SL Companion initiated Sign On"));

						SignOnTimer.start();
						SignOnTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.MONITORING_ON, parameters);
					
						if(SignOnTransmitId > 0)
						{
							updatePendant(UPDATE_ACTION.CHECKIN_PENDING, true);
						}
					}
				}
			}
			
			break;
		case CheckoutButton:
			
			// Sign off runs one at a time. It is refused during a local emergency, when monitoring
			// is off, and while the server is in EMERGENCY, ASSIST or HAZARD.
			if(!SignOffActive.compareAndSet(false, true))
			{
				// Sign off already in progress
			}
			else
			{
				if(EmergencyActive.get())
				{
					SignOffActive.set(false);
				} 				 		 				 	
				else if(!monitoringOn)
				{	 	
					SignOffActive.set(false);
				}
				else
				{
					if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY ||
							currentMonitorState == MONITOR_CENTER_STATE.ASSIST ||
							currentMonitorState == MONITOR_CENTER_STATE.HAZARD)
					{
						SignOffActive.set(false);
					}
					else
					{
						parameters = new ArrayList<ParameterPair>();
						if(!manualLocation.isEmpty())
							parameters.add(new ParameterPair(DATA_TYPES.MANUAL_LOCATION, manualLocation));
						parameters.add(new ParameterPair(DATA_TYPES.MONITOR_NOTE, "SL Companion initiated Sign Off"));

						SignOffTimer.start();
						SignOffTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.MONITORING_OFF, parameters);
					
						if(SignOffTransmitId > 0)
						{
							updatePendant(UPDATE_ACTION.CHECKOUT_PENDING, true);
						}
					}
				}
			}

			break;
		case MandownEvent:

			// When mandown is disabled, the event is dropped without any display change.
			if(!MandownEnabled.get())
			{
				return;
			}
			
			// A mandown becomes an emergency when configured that way or when the server is in
			// HAZARD; otherwise it becomes an assist request.
			if(MandownReportAsEmergency.get() || currentMonitorState == MONITOR_CENTER_STATE.HAZARD)
			{
				if(!EmergencyActive.compareAndSet(false, true))
				{
					if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY)
					{
						updatePendant(UPDATE_ACTION.EMERGENCY, false);
					}
				}
				else
				{
					if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY)
					{
						updatePendant(UPDATE_ACTION.EMERGENCY, false);
					}
					else
					{
						callbackToService.requestApplicationStateChange(ALONE_ACTION_TYPE.EMERGENCY, "SL Companion Mandown initiated Emergency");
						updatePendant(UPDATE_ACTION.EMERGENCY_PENDING, true);
					}
				}
			}
			else
			{
				// While an assist is already active, a repeat mandown only redraws the display,
				// and only when the server is in ASSIST. A new assist is refused while the server
				// is in EMERGENCY.
				if(!AssistActive.compareAndSet(false, true))
				{
					if(currentMonitorState == MONITOR_CENTER_STATE.ASSIST)
					{
						updatePendant(UPDATE_ACTION.ASSIST, false);
					}
				}
				else
				{
					if(currentMonitorState == MONITOR_CENTER_STATE.EMERGENCY)
					{
						AssistActive.set(false);
					}
					else
					{
						assistParameters = new ArrayList<ParameterPair>();
						if(!manualLocation.isEmpty())
							assistParameters.add(new ParameterPair(DATA_TYPES.MANUAL_LOCATION, manualLocation));
						assistParameters.add(new ParameterPair(DATA_TYPES.MONITOR_NOTE, "SL Companion Mandown initiated Assist"));

						updatePendant(UPDATE_ACTION.ASSIST_PENDING, true);

						assistTimer.start();
						assistTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.ASSIST, assistParameters);
					}
				}
			}
			break;
		case PendantAssignEvent:
			// A second assign event is ignored while one is active. The flag is cleared only by
			// MonitorPendantResponseUpdate or by reset.
			if(AssignActive.compareAndSet(false, true))
			{
				assignParameters = new ArrayList<ParameterPair>();
				String localPendantId = parent.getPendantState().pendantSafetyLinkId.get();
				localPendantId = PendantUtilities.makePendantIdString(localPendantId);
				assignParameters.add(new ParameterPair(DATA_TYPES.PENDANT_ID, localPendantId));
				String pendantSerialNumber = parent.getPendantState().pendantSafetyLinkSerialNumber.get();
				assignParameters.add(new ParameterPair(DATA_TYPES.PENDANT_SERIAL_NUMBER, pendantSerialNumber));

				assignTimer.start();

				assignTransmitId = callbackToService.requestSendMessageToServer(ALONE_ACTION_TYPE.ASSIGN_PENDANT_ID, assignParameters);
			}
			break;
		}
	}

	/**
	 * The id is matched against the stored ids in a fixed order, and the first match wins. A
	 * success sets assist-type ids to 0 but leaves their timers running, so checkReporting resends
	 * them after 120 s unless MonitorStateUpdate has stopped the timer first.
	 */
	public void TransmitResultUpdate(boolean success, int transmitId, String serverMessage)
	{
		if(!ready.get()) return;
		
		if(emergencyCancelTransmitId == transmitId)
		{
			parent.transmittedMessageError(!success);
			if(EmergencyCancelActive.get())
			{
				if(!success)
					emergencyCancelTransmitId = -1;		// Force retransmission
				else
					emergencyCancelTransmitId = 0;
			}
		}
		else if(assistTransmitId == transmitId)
		{
			parent.transmittedMessageError(!success);
			if(AssistActive.get())
			{
				if(!success)
					assistTransmitId = -1;		// Force retransmission
				else
					assistTransmitId = 0;
			}
		}
		else if(assistCancelTransmitId == transmitId)
		{
			parent.transmittedMessageError(!success);
			if(AssistCancelActive.get())
			{
				if(!success)
					assistCancelTransmitId = -1;		// Force retransmission
				else
					assistCancelTransmitId = 0;
			}
		}
		else if(checkinTransmitId == transmitId)
		{
			// A failed check-in is not retried: the timer is stopped, the flag cleared and the
			// display reset, unless an emergency is active. On success, the id is kept so that
			// MonitorStateUpdate can clear it.
			parent.transmittedMessageError(!success);
			if(CheckinActive.get())
			{
				if(!success)
				{
					checkinTimer.stop();
					CheckinActive.set(false);
					if(!EmergencyActive.get())
						updatePendant(UPDATE_ACTION.CLEAR_ALL, false);
				}
			}
		}
		else if(assignTransmitId == transmitId)
		{
			// A failed assign is marked for resend and is not reported to the parent as an error.
			if(AssignActive.get())
			{
				if(!success)
					assignTransmitId = -1;		// Force retransmission
			}
		}
		else if(SignOffTransmitId == transmitId)
		{
			parent.transmittedMessageError(!success);
			if(SignOffActive.get())
			{
				// A failed sign off ends the attempt: the timer is stopped and the flag cleared,
				// while the display is left as it is.
				if(!success)
				{
					SignOffTimer.stop();
					SignOffActive.set(false);
					SignOffTransmitId = -1;		// Force retransmission
				}
				else
					SignOffTransmitId = 0;
			}
				
		}
		else if(SignOnTransmitId == transmitId)
		{
			parent.transmittedMessageError(!success);
			if(SignOnActive.get())
			{
				if(!success)
				{
					SignOnTimer.stop();
					SignOnActive.set(false);
					SignOnTransmitId = -1;		// Force retransmission
				}
				else
					SignOnTransmitId = 0;
			}
				
		}
	}

	/**
	 * Applies the state the server has confirmed. Confirmations stop the matching timers and zero
	 * the ids so that checkReporting stops resending.
	 */
	public void MonitorStateUpdate(MonitorCenterState centerStates)
	{
		if(!ready.get()) return;
		
		switch(centerStates.actionRequested)
		{
		case EMERGENCY:
			// This reporter acts on an EMERGENCY confirmation only when it raised the emergency
			// itself. Any pending cancel is dropped, and the solid display is shown with sound.
			if(EmergencyActive.get())
			{
				emergencyCancelTimer.stop();
				emergencyCancelTransmitId = 0;
				EmergencyCancelActive.set(false);
				updatePendant(UPDATE_ACTION.EMERGENCY, true);
			}
			break;
		case EMERGENCY_CANCEL:
			// Clears all emergency state, whatever started it. The confirmation pattern is shown
			// only if the cancel came from this pendant; the display is then redrawn, so a running
			// assist becomes visible again.
			boolean wasCancelActive = EmergencyCancelActive.get();
			
			EmergencyActive.set(false);
			emergencyCancelTimer.stop();
			emergencyCancelTransmitId = 0;
			EmergencyCancelActive.set(false);
			if(wasCancelActive)
				updatePendant(UPDATE_ACTION.EMERGENCY_CANCEL, true);
			else
				updatePendant(UPDATE_ACTION.EMERGENCY_CLEAR, true);
			refreshVisuals();
			break;
		case MONITORING_ON:
			// A pending sign on takes precedence and also ends any check-in. The success display
			// is suppressed while an emergency or cancel is active.
			if(SignOnActive.get())
			{
				checkinTransmitId = 0;
				CheckinActive.set(false);
				checkinTimer.stop();
				SignOnTransmitId = 0;
				SignOnActive.set(false);
				SignOnTimer.stop();
				if(!EmergencyActive.get() && !EmergencyCancelActive.get())
					updatePendant(UPDATE_ACTION.CHECKIN_SUCCESS, true);
			}
			else if(CheckinActive.get())
			{
				checkinTransmitId = 0;
				CheckinActive.set(false);
				checkinTimer.stop();
				if(!EmergencyActive.get() && !EmergencyCancelActive.get())
				{
					updatePendant(UPDATE_ACTION.CHECKIN_SUCCESS, true);
					refreshVisuals();
				}
			}
			break;
		case MONITORING_OFF:
			if(SignOffActive.get())
			{
				checkinTransmitId = 0;
				CheckinActive.set(false);
				checkinTimer.stop();
				SignOffTransmitId = 0;
				SignOffActive.set(false);
				SignOffTimer.stop();
				if(!EmergencyActive.get() && !EmergencyCancelActive.get())
					updatePendant(UPDATE_ACTION.CHECKOUT_SUCCESS, true);
			}
			else if(CheckinActive.get())
			{
				checkinTransmitId = 0;
				CheckinActive.set(false);
				checkinTimer.stop();
				if(!EmergencyActive.get() && !EmergencyCancelActive.get())
					updatePendant(UPDATE_ACTION.CHECK_CLEAR, true);
			}
			break;
		case ASSIST:
			// The assist flag stays set, and any pending assist cancel is dropped because the
			// assist is now confirmed.
			if(AssistActive.get())
			{
				assistCancelTimer.stop();
				assistCancelTransmitId = 0;
				AssistCancelActive.set(false);
				assistTimer.stop();
				assistTransmitId = 0;
				updatePendant(UPDATE_ACTION.ASSIST, true);
			}
			break;
		case ASSIST_CANCEL:
			boolean wasAssistCancelActive = AssistCancelActive.get();
			
			assistTimer.stop();
			assistTransmitId = 0;
			AssistActive.set(false);
			assistCancelTimer.stop();
			assistCancelTransmitId = 0;
			AssistCancelActive.set(false);
			if(wasAssistCancelActive)
				updatePendant(UPDATE_ACTION.ASSIST_CANCEL, true);
			else
				updatePendant(UPDATE_ACTION.ASSIST_CLEAR, true);
			break;
		case MONITOR_CHANGE:
			// A change the monitor center accepts needs no action here; a refused change is
			// handled like a state request.
			if(centerStates.monitorAccepts)
				break;
			// Fall through
		case REQUEST_STATE:
			
			switch(centerStates.monitorState)
			{
			case EMERGENCY:
				// An EMERGENCY state cancels check-in, sign on and sign off. Assist is dropped
				// unless mandown reports as assist. EmergencyActive is then set even when the
				// emergency did not start here, which makes isBlockingRequired true.
				CheckinActive.set(false);
				checkinTransmitId = 0;
				checkinTimer.stop();
				
				SignOffActive.set(false);
				SignOffTransmitId = 0;
				SignOffTimer.stop();
				
				SignOnActive.set(false);
				SignOnTransmitId = 0;
				SignOnTimer.stop();
				if(MandownReportAsEmergency.get() || !MandownEnabled.get())
				{
					AssistCancelActive.set(false);
					assistCancelTransmitId = 0;
					assistCancelTimer.stop();
					AssistActive.set(false);
					assistTransmitId = 0;
					assistTimer.stop();
				}
				
				EmergencyCancelActive.set(false);
				emergencyCancelTransmitId = 0;
				emergencyCancelTimer.stop();
				EmergencyActive.set(true);

				updatePendant(UPDATE_ACTION.EMERGENCY, true);
				break;
			case ASSIST:
				CheckinActive.set(false);
				checkinTransmitId = 0;
				checkinTimer.stop();
				
				SignOffActive.set(false);
				SignOffTransmitId = 0;
				SignOffTimer.stop();
				
				SignOnActive.set(false);
				SignOnTransmitId = 0;
				SignOnTimer.stop();
				
				// Only a refused monitor change clears the emergency here. The assist is adopted
				// only when mandown is enabled and reports as assist.
				if(centerStates.actionRequested == ALONE_ACTION_TYPE.MONITOR_CHANGE)
				{
					EmergencyCancelActive.set(false);
					emergencyCancelTransmitId = 0;
					emergencyCancelTimer.stop();
					EmergencyActive.set(false);
					updatePendant(UPDATE_ACTION.CLEAR_ALL, false);
				}

				if(MandownEnabled.get() && !MandownReportAsEmergency.get())
				{
					AssistCancelActive.set(false);
					assistCancelTransmitId = 0;
					assistCancelTimer.stop();
					AssistActive.set(true);
					assistTransmitId = 0;
					assistTimer.stop();
					updatePendant(UPDATE_ACTION.ASSIST, true);
				}
				break;
			case HAZARD:
				CheckinActive.set(false);
				checkinTransmitId = 0;
				checkinTimer.stop();
				
				// The display is cleared unless an emergency or cancel is active locally. A
				// refused monitor change always resets the flags and clears the display.
				if((!EmergencyActive.get() && !EmergencyCancelActive.get()) || centerStates.actionRequested == ALONE_ACTION_TYPE.MONITOR_CHANGE)
				{
					if(centerStates.actionRequested == ALONE_ACTION_TYPE.MONITOR_CHANGE)
					{
						resetActiveFlags();
					}
					updatePendant(UPDATE_ACTION.CLEAR_ALL, false);
				}
				break;
			case ON:
				if(centerStates.actionRequested == ALONE_ACTION_TYPE.MONITOR_CHANGE)
				{
					// The reset is skipped while any local request or cancel is still pending, so
					// its own confirmation can still arrive.
					if(!CheckinActive.get() && !SignOnActive.get() && !EmergencyCancelActive.get() && !SignOffActive.get())
					{
						resetActiveFlags();
						updatePendant(UPDATE_ACTION.CLEAR_ALL, true);
					}
				}
				break;
			case OFF:
				if(centerStates.actionRequested == ALONE_ACTION_TYPE.MONITOR_CHANGE)
				{
					// Unlike ON, a pending check-in or sign on does not block this reset.
					if(!SignOffActive.get() && !EmergencyCancelActive.get())
					{
						resetActiveFlags();
						updatePendant(UPDATE_ACTION.CLEAR_ALL, true);
					}
				}
				break;
			}

			break;
		}
	}
	
	/**
	 * Ends the assign attempt whatever the outcome, and returns true only for a SUCCESS status. It
	 * is not gated by ready.
	 */
	public boolean MonitorPendantResponseUpdate(PendantResponseRecord pendantResponse)
	{
		boolean isValid;
		
		AssignActive.set(false);
		assignTransmitId = 0;
		assignTimer.stop();
		
		if(pendantResponse.getResponseStatus() == PendantResponseStatus.SUCCESS)
		{
			isValid = true;
		}
		else
		{
			isValid = false;
		}
		
		return isValid;
	}

	private void updatePendant(UPDATE_ACTION action, boolean withAudible)
	{
		// The protocol is read on every call. Any value other than the two versions leaves the
		// pendant unchanged.
		if (parent.getPendantState().pendantProtocol.get() == PendantState.PENDANT_PROTOCOL.VERSION_1) {
			updatePendant_Version_1(action, withAudible);
		}
		else if (parent.getPendantState().pendantProtocol.get() == PendantState.PENDANT_PROTOCOL.VERSION_2) {
			updatePendant_Version_2(action, withAudible);
		}
	}

	/**
	 * AUDIBLE_TYPE_1 serves version 1 and AUDIBLE_TYPE_2 serves version 2. LED_VISUAL.NONE and
	 * LED_COLOR_2.NONE add no bits in sendVisual_2, and LED_COLOR_2 ALL and ORANGE select the same
	 * two LEDs.
	 */
	private enum AUDIBLE_TYPE_1	{OFF, SHORT, LONG, EXTRA_LONG}
	private enum AUDIBLE_TYPE_2 {OFF, BRIEF, SLOW, MEDIUM, FAST, ON}
	private enum LED_MODE			{CONTINUOUS, ONCE, MOMENTARY}
	private enum LED_VISUAL		{OFF, FLASH, SOLID, NONE}
	private enum LED_COLOR_2	{ALL, GREEN, RED, ORANGE, NONE}

	// Code used to support Version 1 Pendant's visuals
	private void updatePendant_Version_1(UPDATE_ACTION action, boolean withAudible)
	{
		// On version 1, the audible goes out first, and its duration is passed to the LED command
		// as the minimum delay. CHECK_CLEAR shows the same green flash as a check-in. Checkout,
		// cancel, CLEAR_ALL and NONE send nothing.
		int delay;

		switch(action)
		{
		case ASSIST_CLEAR:
			delay = 0;
			if(withAudible)
				delay = sendAudible_1(AUDIBLE_TYPE_1.OFF);
			sendVisual_1(LED_COLOR_OFF, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, delay);
			break;
		case ASSIST_PENDING:
			delay = 0;
			if(withAudible)
				delay = sendAudible_1(AUDIBLE_TYPE_1.LONG);
			sendVisual_1(LED_COLOR_YELLOW, LED_MODE.CONTINUOUS, LED_VISUAL.FLASH, delay);
			break;
		case ASSIST:
			delay = 0;
			if(withAudible)
				delay = sendAudible_1(AUDIBLE_TYPE_1.EXTRA_LONG);
			sendVisual_1(LED_COLOR_YELLOW, LED_MODE.CONTINUOUS, LED_VISUAL.SOLID, delay);
			break;
		case CHECK_CLEAR:
		case CHECKIN_PENDING:
		case CHECKIN_SUCCESS:
			delay = 0;
			if(withAudible)
				delay = sendAudible_1(AUDIBLE_TYPE_1.SHORT);
			sendVisual_1(LED_COLOR_GREEN, LED_MODE.MOMENTARY, LED_VISUAL.FLASH, delay);
			break;
		case CHECKOUT_PENDING:
			break;
		case CHECKOUT_SUCCESS:
			break;
		case EMERGENCY_CLEAR:
			delay = 0;
			if(withAudible)
				delay = sendAudible_1(AUDIBLE_TYPE_1.OFF);
			sendVisual_1(LED_COLOR_OFF, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, delay);
			break;
		case EMERGENCY_PENDING:
			delay = 0;
			if(withAudible)
				delay = sendAudible_1(AUDIBLE_TYPE_1.LONG);
			sendVisual_1(LED_COLOR_RED, LED_MODE.CONTINUOUS, LED_VISUAL.FLASH, delay);
			break;
		case EMERGENCY:
			delay = 0;
			if(withAudible)
				delay = sendAudible_1(AUDIBLE_TYPE_1.EXTRA_LONG);
			sendVisual_1(LED_COLOR_RED, LED_MODE.CONTINUOUS, LED_VISUAL.SOLID, delay);
			break;
		case ASSIST_CANCEL:
		case EMERGENCY_CANCEL:
			break;
		case CLEAR_ALL:
			break;
		}
	}
	
	/**
	 * Returns 0 and sends nothing in silent style; otherwise the message starts with the beep or
	 * vibrate prefix. For example, SHORT in beep style gives "B" + "01FF" + "03" + CRLF and
	 * returns 300.
	 */
	private int sendAudible_1(AUDIBLE_TYPE_1 type)
	{
		PendantAudibleStyle audibleStyle = parent.getAudibleStyle();
		if(audibleStyle == PendantAudibleStyle.SILENT) return 0;

		int delay = 0;
		
		String msg = "";

		msg = audibleStyle == PendantAudibleStyle.BEEP ? "B" : "V";

		if(type == AUDIBLE_TYPE_1.OFF)
		{
			delay = 0;
			msg += "000000";
		}
		else if(type == AUDIBLE_TYPE_1.EXTRA_LONG)
		{
			delay = AUDIBLE_EXTRA_LONG_DURATION_VALUE;
			msg += "03FF05" + "0005";
		}
		else
		{
			delay = type == AUDIBLE_TYPE_1.SHORT ? AUDIBLE_SHORT_DURATION_VALUE : AUDIBLE_LONG_DURATION_VALUE;
			String length = type == AUDIBLE_TYPE_1.SHORT ? AUDIBLE_SHORT_DURATION : AUDIBLE_LONG_DURATION;
			msg += "01FF" + length;
		}
		
		msg += "\r\n";

		parent.SendPendantMessage_1(msg, 0);

		return(delay);
	}

	/**
	 * Builds "T", a two-character mode field, a pattern and CRLF. The mode field is "00" for
	 * continuous or off, and "01" for both ONCE and MOMENTARY. The final delay is the larger of
	 * the pattern's own delay and the requested one: a check-in with a short beep gives max(900,
	 * 300) = 900.
	 */
	private void sendVisual_1(String color, LED_MODE mode, LED_VISUAL visual, int requestedDelay)
	{
		int delay = 0;
		String msg = "T";

		if(mode == LED_MODE.CONTINUOUS || visual == LED_VISUAL.OFF)
			msg += "00";
		else if(mode == LED_MODE.ONCE)
			msg += "01";
		else if(mode == LED_MODE.MOMENTARY)
			msg += "01";

		if(visual == LED_VISUAL.SOLID)
		{
			msg += color + "00";
		}
		else if(visual == LED_VISUAL.FLASH)
		{
			if(mode == LED_MODE.MOMENTARY)
			{
				msg += "00" + "00" + "00" + "02" + color + "05" + "00" + "00" + "00" + "02";
				delay = 900;
			}
			else
			{
				msg += color + "05" + "0000" + "05";			// changes at .2 second increments - 5 is 1 second
				delay = 1000;
			}
		}
		else if(visual == LED_VISUAL.OFF)
		{
			delay = 0;
			msg += "00000000";
		}
		msg += "\r\n";

		parent.SendPendantMessage_1(msg, Math.max(delay, requestedDelay));
	}

	// Code used to support Version 2 Pendant's visuals
	private void updatePendant_Version_2(UPDATE_ACTION action, boolean withAudible)
	{
		// On version 2, each sound pattern is a FAST request with delay 300 followed by OFF.
		// Confirmation patterns send a solid LED with delay 5000 and then switch it off.
		switch(action)
		{
		case ASSIST_CLEAR:
			if(withAudible)
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, 0);
			break;
		case ASSIST_PENDING:
			if(withAudible)
			{
				sendAudible_2(AUDIBLE_TYPE_2.FAST, 300);
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			}
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.FLASH, 0);
			break;
		case ASSIST:
			if(withAudible)
				sendAudible_2(AUDIBLE_TYPE_2.SLOW, 0);
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.SOLID, 0);
			break;
		case CHECK_CLEAR:
			if(withAudible)
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, 0);
			break;
		case CHECKIN_PENDING:
			if(withAudible)
			{
				sendAudible_2(AUDIBLE_TYPE_2.FAST, 300);
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			}
			sendVisual_2(LED_COLOR_2.GREEN, LED_MODE.CONTINUOUS, LED_VISUAL.FLASH, 0);
			break;
		case CHECKIN_SUCCESS:
			if(withAudible)
			{
				sendAudible_2(AUDIBLE_TYPE_2.FAST, 300);
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			}
			sendVisual_2(LED_COLOR_2.GREEN, LED_MODE.CONTINUOUS, LED_VISUAL.SOLID, 5000);
			sendVisual_2(LED_COLOR_2.GREEN, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, 0);
			break;
		case EMERGENCY_CLEAR:
			if(withAudible)
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			sendVisual_2(LED_COLOR_2.ALL, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, 0);
			break;
		case EMERGENCY_PENDING:
			if(withAudible)
			{
				sendAudible_2(AUDIBLE_TYPE_2.FAST, 300);
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			}
			sendVisual_2(LED_COLOR_2.RED, LED_MODE.CONTINUOUS, LED_VISUAL.FLASH, 0);
			break;
		case EMERGENCY:
			if(withAudible)
				sendAudible_2(AUDIBLE_TYPE_2.SLOW, 0);
			sendVisual_2(LED_COLOR_2.RED, LED_MODE.CONTINUOUS, LED_VISUAL.SOLID, 0);
			break;
		case ASSIST_CANCEL:
			if(withAudible)
			{
				sendAudible_2(AUDIBLE_TYPE_2.FAST, 300);
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			}
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.SOLID, 5000);
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, 0);
			break;
		case CHECKOUT_PENDING:
			if(withAudible)
			{
				sendAudible_2(AUDIBLE_TYPE_2.FAST, 300);
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			}
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.FLASH, 0);
			break;
		case CHECKOUT_SUCCESS:
			if(withAudible)
			{
				sendAudible_2(AUDIBLE_TYPE_2.FAST, 300);
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			}
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.SOLID, 5000);
			sendVisual_2(LED_COLOR_2.ORANGE, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, 0);
			break;
		case EMERGENCY_CANCEL:
			if(withAudible)
			{
				sendAudible_2(AUDIBLE_TYPE_2.FAST, 300);
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			}
			sendVisual_2(LED_COLOR_2.RED, LED_MODE.CONTINUOUS, LED_VISUAL.SOLID, 5000);
			sendVisual_2(LED_COLOR_2.RED, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, 0);
			break;
		// NONE sends a request with no LED bits and leaves the current LEDs as they are.
		case NONE:
			sendVisual_2(LED_COLOR_2.NONE, LED_MODE.CONTINUOUS, LED_VISUAL.NONE, 0);
			break;
		case CLEAR_ALL:
			if(withAudible)
				sendAudible_2(AUDIBLE_TYPE_2.OFF, 0);
			sendVisual_2(LED_COLOR_2.ALL, LED_MODE.CONTINUOUS, LED_VISUAL.OFF, 0);
			break;
		}
	}
	
	private void sendAudible_2(AUDIBLE_TYPE_2 type, int requestedDelay)
	{
		PendantAudibleStyle audibleStyle = parent.getAudibleStyle();
		if(audibleStyle == PendantAudibleStyle.SILENT) return;

		// A negative delay is clamped to 0 before it is passed on.
		int delay = requestedDelay;
		if(delay < 0) delay = 0;
		
		// For example, vibrate style with SLOW gives 0x40 | 0x03 = 0x43.
		int key = audibleStyle == PendantAudibleStyle.BEEP ? SELECT_BUZZER : SELECT_VIBRATOR;

		switch(type)
		{
		case OFF:
			key |= SELECT_OPERATION_OFF;
			break;
		case BRIEF:
			key |= SELECT_OPERATION_BRIEF;
			break;
		case SLOW:
			key |= SELECT_OPERATION_SLOW;
			break;
		case MEDIUM:
			key |= SELECT_OPERATION_MEDIUM;
			break;
		case FAST:
			key |= SELECT_OPERATION_FAST;
			break;
		case ON:
			key |= SELECT_OPERATION_ON;
			break;
		}
		
		parent.SendPendantState2Request(key, delay);
	}
	
	/**
	 * The request combines LED select bits with operation bits. For example, red solid is 0x10 |
	 * 0x08 = 0x18, orange continuous flash is 0x30 | 0x01 = 0x31, and NONE with NONE is 0.
	 */
	private void sendVisual_2(LED_COLOR_2 color, LED_MODE mode, LED_VISUAL visual, int requestedDelay)
	{
		int delay = requestedDelay;
		if(delay < 0) delay = 0;

		int key = 0;
		
		switch(color)
		{
		case RED:
			key |= SELECT_TOP_RED_LED;
			break;
		case GREEN:
			key |= SELECT_TOP_GREEN_LED;
			break;
		case ORANGE:
			key |= SELECT_TOP_RED_LED | SELECT_TOP_GREEN_LED;
			break;
		case ALL:
			key |= SELECT_TOP_RED_LED | SELECT_TOP_GREEN_LED;
			break;
		}
		
		switch(visual)
		{
		// OFF adds no operation bits, so the selected LEDs receive operation 0.
		case OFF:
			key |= 0;
			break;
		case SOLID:
			key |= SELECT_OPERATION_ON;
			break;
		case FLASH:
			switch(mode)
			{
			case ONCE:
			case CONTINUOUS:
				// The 0x0f mask keeps only the low operation nibble.
				key |= (SELECT_OPERATION_FAST & 0x0f);
				break;
			case MOMENTARY:
				key |= (SELECT_OPERATION_SLOW & 0x0f);
				break;
			}
			break;
		}

		parent.SendPendantState2Request(key, delay);
	}
}
