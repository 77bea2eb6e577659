/*
 * Tracks pending sign-on, sign-off, check-in, assist and emergency requests raised by Sonim key or
 * GUI events, and keeps them in step with what the monitor center reports. reportKeyEvent claims a
 * pending flag with compareAndSet, asks the parent callback to send, and stores the returned
 * transmit id. TransmitResultUpdate matches later send results against those ids, and
 * MonitorStateUpdate clears or sets flags from the center's state. checkReporting, when polled,
 * resends a failed or timed-out assist and drops other stale requests. enable must run after
 * construction, since ready gates the report and update methods; release and reset turn it off
 * again.
 */
package com.cytetix.sonim;

import android.content.Context;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.common.SimpleElapsedTimer;
import com.cytetix.configuration.CommunicationsOptions;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.service.SafetyLinkUIRequestsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MonitorCenterReporter {
    private static final boolean EnableLog=false;
    private final static String TAG="SonimCReporting";

    /* enums */
    public enum SonimEvents {
        NoneEvent,
        EmergencyEvent,
        AssistEvent,
        CheckinEvent,
        CheckoutEvent
    }

    public enum UPDATE_ACTION {
        NONE,
        CLEAR_ALL,
        ASSIST_CLEAR,
        ASSIST_PENDING,
        ASSIST,
        CHECK_CLEAR,
        CHECKIN_PENDING,
        CHECKIN_SUCCESS,
        CHECKOUT_PENDING,
        CHECKOUT_SUCCESS
    }

    /* class fields */
    private Context applicationContext;

    private MonitorCenterCallback callbackToParent;

    /**
     * Gates reportGuiEvent, reportKeyEvent, TransmitResultUpdate and MonitorStateUpdate. Only
     * enable sets it, and only when a callback is present; release and reset clear it, so calls
     * before enable or after either of those return at once.
     */
    private AtomicBoolean ready=new AtomicBoolean(false);

    /**
     * Set by a GUI emergency or by a center EMERGENCY state; while true, new assist, check-in,
     * sign-on and sign-off key events are refused.
     */
    private AtomicBoolean EmergencyActive =new AtomicBoolean(false);

    /**
     * Assist stays pending even after a successful send and is cleared only by ASSIST_CANCEL, a
     * center EMERGENCY state, resetActiveFlags or reset.
     */
    private AtomicBoolean AssistActive =new AtomicBoolean(false);
    /**
     * Built with 12*10*1000 = 120000 ms, the same span as the sign-on and sign-off timers.
     */
    private SimpleElapsedTimer assistTimer=new SimpleElapsedTimer(12*10*1000);
    /**
     * 0 means no send is outstanding, -1 is set after a failed result, and any other value is what
     * requestSendMessageToServerMC returned.
     */
    private int assistTransmitId;
    /**
     * Kept so that checkReporting can resend exactly the parameters of the original request.
     */
    private List<ParameterPair> assistParameters;

    private AtomicBoolean CheckinActive=new AtomicBoolean(false);
    /**
     * Built in the constructor from the response timeout rather than the fixed 120000 ms used by
     * the other timers.
     */
    private SimpleElapsedTimer checkinTimer;
    private int checkinTransmitId;

    private AtomicBoolean SignOffActive =new AtomicBoolean(false);
    private SimpleElapsedTimer SignOffTimer=new SimpleElapsedTimer(12*10*1000);
    private int SignOffTransmitId;

    private AtomicBoolean SignOnActive =new AtomicBoolean(false);
    private SimpleElapsedTimer SignOnTimer=new SimpleElapsedTimer(12*10*1000);
    private int SignOnTransmitId;

    /**
     * Set by requestTestMode; while true, GUI events are ignored and key events only update
     * test-mode status through the callback.
     */
    private AtomicBoolean CommandRequest_TestMode =new AtomicBoolean(false);

    /* constructor */
    public MonitorCenterReporter(Context androidApplicationContext,MonitorCenterCallback parentCallback ) {
        applicationContext =androidApplicationContext;
        callbackToParent =parentCallback;
        CommunicationsOptions comOptions=new CommunicationsOptions(androidApplicationContext);
        long replyTimeout=comOptions.getLong(CommunicationsOptions.Options.ResponseTimeout,20000);
        // With the 20000 ms default, checkPause is 20000*150/100 = 30000 ms. Multiplying first
        // keeps precision: 15001 gives 22501, where dividing first would give 22500.
        long checkPause=(replyTimeout*150)/100;
        checkinTimer=new SimpleElapsedTimer(checkPause);
    }

    /* useful methods */

    public void enable() {
        // The report methods call through callbackToParent right after the ready check, so without
        // a callback the reporter stays disabled.
        if (callbackToParent != null) ready.set(true);
    }
    public void release() {
        ready.set(false);
        // With the callback now null, a later enable leaves ready false, so a released reporter
        // stays disabled.
        applicationContext =null;
        callbackToParent =null;
    }
    /**
     * Clears pending flags and ids and disables reporting, but does not stop the timers. Because
     * assist is cleared again after the fully branch, fully only decides whether EmergencyActive
     * is cleared too.
     */
    public void reset(boolean fully) {
        ready.set(false);
        CheckinActive.set(false); checkinTransmitId=0;

        if(fully) {
            AssistActive.set(false); assistTransmitId=0;
            EmergencyActive.set(false);
        }

        AssistActive.set(false); assistTransmitId=0;
        SignOffActive.set(false); SignOffTransmitId=0;
        SignOnActive.set(false); SignOnTransmitId=0;
    }

    /**
     * Clears every pending flag and id but leaves ready and the timers as they are;
     * MonitorStateUpdate calls it for a monitor change reporting OFF, HAZARD or ON under the
     * conditions checked there.
     */
    public void resetActiveFlags() {
        CheckinActive.set(false); checkinTransmitId=0;
        AssistActive.set(false); assistTransmitId=0;
        EmergencyActive.set(false);
        SignOffActive.set(false); SignOffTransmitId=0;
        SignOnActive.set(false); SignOnTransmitId=0;
    }

    // check for failed or timed out in-progress operations: re-sends a pending assist, clears pending sign off, sign on and checkin.
    public void checkReporting() {
        // Assist is the only operation retried: a -1 id or an expired timer restarts the timer,
        // sends again with the saved parameters and stores the new id, while AssistActive stays
        // true.
        if ((AssistActive.get())&&
                ((assistTransmitId==-1)||(assistTimer.isExpired()))) {

            // Only a timeout reports an error here, because a failed result reaching
            // TransmitResultUpdate has already been reported there.
            if (assistTimer.isExpired())
                callbackToParent.transmittedMessageErrorMC(true);

            assistTimer.start();
            assistTransmitId = callbackToParent.requestSendMessageToServerMC(CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST,assistParameters);
        }


        // Sign off is not resent; a -1 id or an expiry just frees the slot so a later key press
        // can try again.
        if ((SignOffActive.get())&&
                ((SignOffTransmitId==-1)||(SignOffTimer.isExpired()))) {

            if (SignOffTimer.isExpired())
                callbackToParent.transmittedMessageErrorMC(true);

            SignOffActive.set(false);
            SignOffTransmitId=0;
        }

        // Sign on follows the same rule as sign off.
        if ((SignOnActive.get())&&
        ((SignOnTransmitId==-1)||(SignOnTimer.isExpired()))) {

            if (SignOnTimer.isExpired())
                callbackToParent.transmittedMessageErrorMC(true);

            SignOnActive.set(false);
            SignOnTransmitId=0;
        }

        // Check-in expiry uses the checkPause timer, which is 30000 ms with the default response
        // timeout.
        if ((CheckinActive.get())&&
                ((checkinTransmitId==-1)||(checkinTimer.isExpired()))){

            if (checkinTimer.isExpired())
                callbackToParent.transmittedMessageErrorMC(true);

            CheckinActive.set(false);
            checkinTransmitId=0;
        }

    }


    // control monitor center reporting while in test mode
    public void requestTestMode(boolean enableTestMode) {
        CommandRequest_TestMode.set(enableTestMode);
    }


    // report a gui event requested by the user on one of the main activity screens
    // this is used to track the emergency state set or cleared from the gui.
    public void reportGuiEvent(CalAMP_Constants.ALONE_ACTION_TYPE atype, SafetyLinkUIRequestsListener.RequestCause requestCause) {
        if (!ready.get()) return;

        // block entirely if Safety Link use is not allowed
        if (!callbackToParent.getIsUseAllowedMC()) return;

        // block entirely if the monitor has requested Test Mode
        if(CommandRequest_TestMode.get()) return;

        CalAMP_Constants.MONITOR_CENTER_STATE monitorState=callbackToParent.getCurrentMonitorStateMC();

        // conduct the requested action in the gui, setting and clearing active pending flags appropriately
        if (atype== CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY) {
            // compareAndSet makes a repeated EMERGENCY a no-op; either cancel type clears the flag
            // so key events can be sent again.
            EmergencyActive.compareAndSet(false,true);
        }
        else if ((atype== CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY_CANCEL)||
                (atype== CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY_CANCEL_ASSIST)) {
            EmergencyActive.compareAndSet(true,false);
        }
    }

    /**
     * Each non-emergency event claims its pending flag with compareAndSet(false,true), so a
     * repeated press while a request is pending returns at once; if a later check refuses the
     * request, the flag is released before returning.
     */
    public void reportKeyEvent(SonimEvents event) {
        if (!ready.get()) return;

        // block entirely if Safety Link use is not allowed
        if (!callbackToParent.getIsUseAllowedMC()) return;

        // block entirely if the monitor has requested Test Mode
        if(CommandRequest_TestMode.get()) {
            // In test mode each key is mapped to an action type for updateTestModeActivityStatus
            // and nothing is sent to the server.
            switch(event) {
                case EmergencyEvent:
                    callbackToParent.updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY);
                    break;
                case AssistEvent:
                    callbackToParent.updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST);
                    break;
                case CheckinEvent:
                    callbackToParent.updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON);
                    break;
                case CheckoutEvent:
                    callbackToParent.updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_OFF);
                    break;
                default:
                    break;
            }
            return;
        }

        // emergency key events are not reported from here.
        if (event==SonimEvents.EmergencyEvent) {
            return;
        }

        boolean monitorIsOn=callbackToParent.getIsMonitoringOnMC();

        int checkinChange=0; // 0 = sign on
        // 1 = checkin while monitoring is on

        if(!monitorIsOn&&((event==SonimEvents.CheckinEvent)))
            return; //throw away the checkin while monitoring is off

        // With monitoring on, a check-in key is sent as a check-in rather than a sign on.
        if (monitorIsOn&&(event==SonimEvents.CheckinEvent))
            checkinChange=1;

        CalAMP_Constants.MONITOR_CENTER_STATE currentMonitorState=callbackToParent.getCurrentMonitorStateMC();

        UserDefaultOptions options=new UserDefaultOptions(applicationContext);
        // The manual location is read once; when it is non-empty it is added as a MANUAL_LOCATION
        // parameter to each request sent below.
        String optionValue=options.getString(UserDefaultOptions.Options.ManualLocation,"");

        List<ParameterPair> txParamPairs=new ArrayList<ParameterPair>(); // may not be used by Emergency reports

        switch (event) {
            case EmergencyEvent:
                /* The pending emergency state blocks new requests until it is cleared. */
                EmergencyActive.compareAndSet(false,true);
                break;

            case AssistEvent:
                if (!AssistActive.compareAndSet(false,true)) return;
                // Assist is refused while an emergency is pending locally or the center already
                // reports EMERGENCY.
                if (EmergencyActive.get()==true) {
                    AssistActive.set(false); return;
                }
                if (currentMonitorState==CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY) {
                    AssistActive.set(false);return;
                }

                // A fresh list is stored in the field so that checkReporting resends what is sent
                // here.
                assistParameters=new ArrayList<ParameterPair>();
                if(!optionValue.isEmpty())
                    assistParameters.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION, optionValue));

                // The timer starts before the send, so checkReporting measures the 120000 ms from
                // this request.
                assistTimer.start();
                assistTransmitId=callbackToParent.requestSendMessageToServerMC(CalAMP_Constants.ALONE_ACTION_TYPE.ASSIST, assistParameters);
                break;

            case CheckinEvent:
                if(checkinChange!=0) {
                    /* Send a checkin while monitoring is on; a failure or timeout clears the pending checkin.
                     */

                    if (!CheckinActive.compareAndSet(false, true)) return;
                    if (EmergencyActive.get() == true) {
                        CheckinActive.set(false);
                        return;
                    }
                    // A check-in also needs a valid safety time from the parent, and it is refused
                    // while the center state is EMERGENCY or HAZARD.
                    if (!monitorIsOn||!callbackToParent.getIsSafetyTimeValidMC()) {
                        CheckinActive.set(false);
                        return;
                    }
                    if ((currentMonitorState == CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY)||
                            (currentMonitorState==CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD)) {
                        CheckinActive.set(false);
                        return;
                    }

                    if(!optionValue.isEmpty())
                        txParamPairs.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION,optionValue));

                    checkinTimer.start();
                    // Check-ins and sign ons are both sent as MONITORING_ON; MonitorStateUpdate
                    // clears whichever is pending when a MONITORING_ON state comes back.
                    checkinTransmitId = callbackToParent.requestSendMessageToServerMC(CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON, txParamPairs);
                }
                else {
                    if (!SignOnActive.compareAndSet(false, true)) return;
                    if (EmergencyActive.get() == true) {
                        SignOnActive.set(false);
                        return;
                    }
                    if (monitorIsOn) {
                        SignOnActive.set(false);
                        return;
                    }


                    // default stop time is eight hours from now; a past stop time moves forward by whole days
                    long currentTimeInMillis = System.currentTimeMillis();
                    // Example: a current time of 10:15:42.500 becomes 10:15:00.000.
                    long roundedCurrentTime = ((currentTimeInMillis / 60000) * 60000); // zero out the seconds for comparisons
                    long stopTimeInMillis = options.getLong(UserDefaultOptions.Options.SignOffTime, 0);
                    // With no stored sign-off time, the stop time is the rounded current time plus
                    // 8 h = 28,800,000 ms.
                    if (stopTimeInMillis==0) stopTimeInMillis=roundedCurrentTime+TimeUnit.MILLISECONDS.convert(8,TimeUnit.HOURS);

                    // Example: a stored time 26 hours before now moves forward one day to 2 hours
                    // before now, which is still past, and a second day to 22 hours ahead.
                    while (stopTimeInMillis < roundedCurrentTime)
                        stopTimeInMillis += TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);


                    // Truncates to whole minutes and converts to seconds: 1,000,000,059,999 ms
                    // gives 16,666,667 minutes, then 1,000,000,020,000 ms, then 1,000,000,020 s,
                    // which is narrowed to int for STOP_MONITORING_TIME.
                    long minutes=TimeUnit.MINUTES.convert(stopTimeInMillis,TimeUnit.MILLISECONDS);
                    minutes=TimeUnit.MILLISECONDS.convert(minutes,TimeUnit.MINUTES);
                    long seconds=TimeUnit.MILLISECONDS.toSeconds(minutes);

                    txParamPairs.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.STOP_MONITORING_TIME,(int)seconds));

                    if (!optionValue.isEmpty())
                        txParamPairs.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION,optionValue));

                    txParamPairs.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MONITOR_NOTE,"SL Companion initiated Sign On"));

                    SignOnTimer.start();
                    SignOnTransmitId=callbackToParent.requestSendMessageToServerMC(CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_ON,txParamPairs);
                }

                break;

            case CheckoutEvent:
                    if (!SignOffActive.compareAndSet(false,true)) return;
                            if (EmergencyActive.get()==true) {
                                SignOffActive.set(false);
                                return;
                            }
                    // Sign off needs monitoring on and is refused while the center is in
                    // EMERGENCY, ASSIST or HAZARD.
                    if (!monitorIsOn) {
                        SignOffActive.set(false);
                        return;
                    }
                    if ((currentMonitorState==CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY)||
                            (currentMonitorState==CalAMP_Constants.MONITOR_CENTER_STATE.ASSIST)||
                            (currentMonitorState==CalAMP_Constants.MONITOR_CENTER_STATE.HAZARD)) {
                        SignOffActive.set(false);
                        return;
                    }

                    if(!optionValue.isEmpty())
                        txParamPairs.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MANUAL_LOCATION,optionValue));

                    txParamPairs.add(new ParameterPair(CalAMP_Constants.DATA_TYPES.MONITOR_NOTE,"SL Companion initiated Sign Off"));

                    SignOffTimer.start();
                    // Sent as MONITORING_OFF; a returning MONITORING_OFF state clears the pending
                    // sign off together with any pending check-in.
                    SignOffTransmitId=callbackToParent.requestSendMessageToServerMC(CalAMP_Constants.ALONE_ACTION_TYPE.MONITORING_OFF,txParamPairs);
                break;

            default:
                break;
        }
    }


    // report that the outgoing message reported the transmission result to the parent
    public void TransmitResultUpdate(boolean success,int serverTransmitId, String error) {
        if (!ready.get()) return;

        // Results are matched in the order assist, check-in, sign off, sign on, and only the first
        // match is handled, so an id of 0 matches whichever cleared slot comes first; the error
        // flag sent to the parent is the inverse of success.
        if ((assistTransmitId==serverTransmitId)) {
            callbackToParent.transmittedMessageErrorMC(success ? false : true);

            if (AssistActive.get()) {
                if (success == false) {
                    assistTransmitId = -1; // keep active with invalid ID so checkReporting resends it.
                } else {
                    // A successful assist clears the id but keeps AssistActive and leaves the
                    // timer running; MonitorStateUpdate stops the timer when the center reports
                    // ASSIST.
                    assistTransmitId = 0;
                }
            }
        }
        else if ((checkinTransmitId==serverTransmitId)) {
            callbackToParent.transmittedMessageErrorMC(success?false:true);

            if(CheckinActive.get()) {
                // Only a failure clears a check-in here; a successful one stays pending until a
                // MONITORING_ON state or the checkPause timeout clears it.
                if (success == false) {
                    checkinTimer.stop();
                    CheckinActive.set(false);
                }
            }
        }
        else if ((SignOffTransmitId==serverTransmitId)) {
            callbackToParent.transmittedMessageErrorMC(success?false:true);

            if(SignOffActive.get()) {
                if (success == false) {
                    SignOffTimer.stop();
                    SignOffActive.set(false);
                    // On failure the slot is freed at once; on success the sign off stays pending
                    // until a MONITORING_OFF state or checkReporting's timeout clears it.
                    SignOffTransmitId=-1;
                }
                else {
                    SignOffTransmitId=0;
                }
            }
        }
        else if ((SignOnTransmitId==serverTransmitId)) {
            callbackToParent.transmittedMessageErrorMC(success?false:true);

            if(SignOnActive.get()) {
                if (success == false) {
                    SignOnTimer.stop();
                    SignOnActive.set(false);
                    // Same handling for sign on, which a MONITORING_ON state clears after a
                    // successful send.
                    SignOnTransmitId=-1;
                }
                else {
                    SignOnTransmitId=0;
                }
            }
        }
    }

    // receive a new Monitor state from the contact center
    public void MonitorStateUpdate(MonitorCenterState state) {
        if(!ready.get()) return;

        // MONITORING_ON and MONITORING_OFF are handled here and return; every other action goes on
        // to the second switch.
        switch(state.actionRequested) {
            case MONITORING_ON:
                // A pending sign on takes precedence, and the returned MONITORING_ON answers it
                // and any pending check-in together; otherwise it answers a pending check-in
                // alone.
                if (SignOnActive.get()) {
                    checkinTransmitId=0;
                    CheckinActive.set(false); checkinTimer.stop();
                    SignOnTransmitId=0;
                    SignOnActive.set(false); SignOnTimer.stop();
                }
                else if (CheckinActive.get()) {
                    checkinTransmitId=0;
                    CheckinActive.set(false); checkinTimer.stop();
                }
                return;

            case MONITORING_OFF:
                // Same precedence for a pending sign off.
                if (SignOffActive.get()) {
                    checkinTransmitId = 0;
                    CheckinActive.set(false);
                    checkinTimer.stop();
                    SignOffTransmitId = 0;
                    SignOffActive.set(false);
                    SignOffTimer.stop();
                } else if (CheckinActive.get()) {
                    checkinTransmitId = 0;
                    CheckinActive.set(false);
                    checkinTimer.stop();
                }
                return;
        }

        switch (state.actionRequested) {
            case EMERGENCY_CANCEL:
                // A center cancel clears the emergency block so key events can be sent again.
                EmergencyActive.set(false);
                break;
            case ASSIST:
                // The center confirming ASSIST stops the resend timer and clears the id, but
                // AssistActive stays set until ASSIST_CANCEL.
                if (AssistActive.get()) {
                    assistTimer.stop();
                    assistTransmitId=0;
                }
                break;
            case ASSIST_CANCEL:
                assistTimer.stop();
                assistTransmitId=0;
                AssistActive.set(false);
                break;
            case MONITOR_CHANGE:
                // a monitor change only updates the pending flags when it is not accepted
                if (state.monitorAccepts)
                    break;
            // An unaccepted MONITOR_CHANGE falls through to here, so the inner switch sees only
            // MONITOR_CHANGE or REQUEST_STATE as actionRequested.
            case REQUEST_STATE:
                // cancel any pending and treat this as either a Monitor State change or as a response to a request state
                switch (state.monitorState) {
                    // A center EMERGENCY cancels every pending request and sets the local
                    // emergency block.
                    case EMERGENCY:
                        CheckinActive.set(false);
                        checkinTransmitId = 0;
                        checkinTimer.stop();
                        SignOffActive.set(false);
                        SignOffTransmitId = 0;
                        SignOffTimer.stop();
                        SignOnActive.set(false);
                        SignOnTransmitId = 0;
                        SignOnTimer.stop();

                        AssistActive.set(false);
                        assistTransmitId = 0;
                        assistTimer.stop();
                        EmergencyActive.set(true);
                        break;

                    case OFF:
                        // A pending sign off is left alone so that MONITORING_OFF or its timeout
                        // can answer it.
                        if ((state.actionRequested == CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE) &&
                                (SignOffActive.get() == false)) {
                            resetActiveFlags();
                        }
                        break;

                    case HAZARD:
                        // HAZARD always drops a pending check-in; for REQUEST_STATE with an
                        // emergency pending the other flags are kept, and for a monitor change
                        // every flag is reset, including the emergency.
                        CheckinActive.set(false); checkinTransmitId=0; checkinTimer.stop();

                        if(EmergencyActive.get()&&(state.actionRequested!=CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE))
                                break;


                        if(state.actionRequested==CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE) {
                            resetActiveFlags();
                        }
                        break;

                    case ON:
                        // Resets only when no check-in, sign on or sign off is pending, so an
                        // answer still outstanding is not dropped.
                        if ((state.actionRequested == CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE) &&
                                (CheckinActive.get() == false) && (SignOnActive.get() == false) && (SignOffActive.get() == false) ) {
                            resetActiveFlags();
                        }

                        break;

                    case ASSIST:
                        // ASSIST drops check-in, sign on and sign off but leaves the assist flag;
                        // the emergency block is cleared only on a monitor change.
                        CheckinActive.set(false); checkinTransmitId=0; checkinTimer.stop();
                        SignOffActive.set(false); SignOffTransmitId=0; SignOffTimer.stop();
                        SignOnActive.set(false); SignOnTransmitId=0; SignOnTimer.stop();
                        if (state.actionRequested==CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE)
                            EmergencyActive.set(false);
                        break;

                 }
            // Ends the REQUEST_STATE case; actions with no case here change no flags.
            break;
        }
    }
}
