package com.cytetix.fitkat;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.safetylink.R;
import com.cytetix.service.SafetyLinkUIRequestsListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MonitorCenterReporter
 *
 * Tracks pending emergency requests coming from the GUI, the device and the
 * monitor center, and updates the device state and notifications accordingly.
 */
public class MonitorCenterReporter {

    private static final String TAG = "MCReporting";
    private static final boolean EnableLog = false;

    // Device updates requested from the parent
    public enum UPDATE_ACTION {
        NONE,
        CLEAR_ALL,
        EMERGENCY_CLEAR,
        EMERGENCY_PENDING,
        EMERGENCY,
        EMERGENCY_CANCEL;
    }

    // Device Events and alarms the interface will request
    public enum DeviceEvents {
        EmergencyEvent,
        EmergencyCancelEvent,
    }

    // Monitor Center access over threads
    private MonitorCenterCallback callbackToParent;
    private Context applicationContext;

    // Variables set by distributed calls (non-gui)
    private AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * EmergencyActive and EmergencyCancelActive are kept mostly exclusive: setting one usually
     * clears the other.
     */
    private AtomicBoolean EmergencyActive = new AtomicBoolean(false);
    private AtomicBoolean EmergencyCancelActive = new AtomicBoolean(false);
    private AtomicBoolean CommandRequest_TestMode = new AtomicBoolean(false);

    /**
     * Constructor for Reporter
     * @param context
     * @param parentCallback
     */
    public MonitorCenterReporter(Context context, MonitorCenterCallback parentCallback) {
        applicationContext = context;
        callbackToParent = parentCallback;
    }

    public void enable() {
        if (callbackToParent != null) {
            ready.set(true);
        }
    }

    /** Called by distributed threads
     * @EmergencyActive indicates an emergency is pending and incoming commands
     * should be locked out until it has been acknowledged or errored
     */
    public boolean isBlockingRequired() {
        if (EmergencyActive.get()) {
            return true;
        }
        return false;
    }

    public synchronized void release() {
        ready.set(false);
        // After release the callback is null, so ready is cleared first and every entry point
        // checks ready before using it.
        applicationContext = null;
        callbackToParent = null;
    }

    /**
     * With clearAll false only readiness is dropped and pending emergency flags survive until the
     * next enable.
     */
    public void reset(boolean clearAll)
    {
        ready.set(false);
        if (clearAll) {
            EmergencyActive.set(false);
            EmergencyCancelActive.set(false);
        }
    }

    public void resetActiveFlags() {
        EmergencyActive.set(false);
        EmergencyCancelActive.set(false);
    }

    public void requestTestMode(boolean activate) {
        CommandRequest_TestMode.set(activate);
    }

    /**
     * Report the triggering of a GUI event
     * @param id
     * @param errorReason
     */
    public synchronized void reportGuiEvent(CalAMP_Constants.ALONE_ACTION_TYPE id, SafetyLinkUIRequestsListener.RequestCause errorReason) {
        if (ready.get() == false) {
            return;
        }

        // pending requests are ignored
        if (errorReason == SafetyLinkUIRequestsListener.RequestCause.PENDING) {
            return;
        }

        // Modify Active critical events from the users perspective (keypresses)
        // This provides the initial blocking of double clicks
        if (callbackToParent.getIsUseAllowedMC() == false) {
            return;
        }

        switch (id) {
            case EMERGENCY:
                EmergencyActive.set(true);
                callbackToParent.updateNotificationMessage(FitkatDevice.NotificationMessageType.SendingSOS);
                break;

            case EMERGENCY_CANCEL:
            // A cancel clears the pending emergency straight away and marks the cancel as awaiting
            // the monitor center's reply.
            case EMERGENCY_CANCEL_ASSIST:
                EmergencyActive.set(false);
                EmergencyCancelActive.set(true);
                break;

            default:
        }
    }

    /**
     * Report the triggering of a Device event (e.g. emergency push)
     * @param deviceEvent
     */
    public synchronized void reportDeviceEvent(DeviceEvents deviceEvent){
        if (ready.get() == false) {
            return;
        }

        // Discard if monitoring is not desired
        if (callbackToParent.getIsUseAllowedMC() == false) {
            return;
        }

        // Filter incoming Device Events when we are in display test mode
        if (CommandRequest_TestMode.get()) {
            switch (deviceEvent) {
                case EmergencyEvent:
                    // Bypass test mode display states only
                    callbackToParent.updateTestModeActivityStatus(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY);
                    break;

                case EmergencyCancelEvent:
                default:
            }
            return;
        }

        switch (deviceEvent) {
            case EmergencyEvent:
                // Acknowledge one detection at a time
                if (EmergencyActive.compareAndSet(false, true)) {
                    EmergencyCancelActive.set(false);

                    // Send it to the monitor center
                    callbackToParent.requestApplicationStateChange(CalAMP_Constants.ALONE_ACTION_TYPE.EMERGENCY,
                            "SL Companion initiated Emergency");

                    // Update the UI with the pending details
                    boolean useDelayedDispatching = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(
                            applicationContext.getResources().getString(R.string.preferences_companion_emergency_delay), true);

                    if (useDelayedDispatching) {
                        callbackToParent.updateNotificationMessage(FitkatDevice.NotificationMessageType.SendingSOS);
                    }
                }
                break;

            default:
        }
    }

    public void checkReporting() {
        return;
    }

    /**
     * Transmission result message from the layers below
     * @param okResponse result from calamp response
     * @param sequenceNumber Identity of message
     * @param request Name of message
     */
    public void TransmitResultUpdate(boolean okResponse, int sequenceNumber, String request)
    {
    }

    /**
     * Monitor Center state status change (this is returned from other requests before changed states are committed)
     * and thus represents a user action sequence from another source
     * @param mcState
     */
    public synchronized void MonitorStateUpdate(MonitorCenterState  mcState) {
        if (!ready.get()) {
            return;
        }

        switch (mcState.actionRequested) {
            case EMERGENCY:
                // Delivery is confirmed only if this side still holds a pending emergency; a late
                // reply after a cancel is ignored.
                if (EmergencyActive.get()) {
                    EmergencyCancelActive.set(false);

                    // Ensure display has been updated
                    callbackToParent.updateDeviceMC(UPDATE_ACTION.EMERGENCY, true);
                    callbackToParent.updateNotificationMessage(FitkatDevice.NotificationMessageType.SOSDelivered);
                }
                break;

            case EMERGENCY_CANCEL:
                // The cancel flag is read before clearing so a cancel raised here gets
                // EMERGENCY_CANCEL, while one from elsewhere gets EMERGENCY_CLEAR.
                boolean priorActive = EmergencyCancelActive.get();
                EmergencyActive.set(false);
                EmergencyCancelActive.set(false);

                if (priorActive) {
                    callbackToParent.updateDeviceMC(UPDATE_ACTION.EMERGENCY_CANCEL, true);
                } else {
                    // If this were a broadcast from another source we would want to
                    // turn the alarm off
                    callbackToParent.updateDeviceMC(UPDATE_ACTION.EMERGENCY_CLEAR, true);
                }
                break;

            case MONITOR_CHANGE: //  This should be where everything synchronizes with other third party.
                // An accepted monitor change only acknowledges a pending emergency and stops; an
                // unaccepted one falls through to the state handling below.
                if (mcState.monitorAccepts) {
                    // If this were broadcast we need to make sure the button is clear and reported
                    if (EmergencyActive.get() && (mcState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.EMERGENCY)) {
                        callbackToParent.updateNotificationMessage(FitkatDevice.NotificationMessageType.SOSAcknowledged);
                    }
                    break;
                }
                // not accepted: handled like a state request below

            case REQUEST_STATE:
                // This can be a customer initiated request to be
                switch (mcState.monitorState) {
                    case EMERGENCY:
                        // need to generate a monitoring change
                        EmergencyCancelActive.set(false);
                        // The SOS notice is shown only when the emergency starts from the other
                        // side, not when this side already raised it.
                        if (!EmergencyActive.get()) {
                            // Notify user
                            callbackToParent.updateNotificationMessage(FitkatDevice.NotificationMessageType.SOS);
                        }
                        // The device is always updated to EMERGENCY, even if the flag was already
                        // set.
                        EmergencyActive.set(true);
                        callbackToParent.updateDeviceMC(UPDATE_ACTION.EMERGENCY, true);
                        break;

                    case ASSIST:
                        // Make sure this is a change
                        if (mcState.actionRequested == CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE) {
                            EmergencyCancelActive.set(false);
                            EmergencyActive.set(false);
                            // Only ASSIST passes false as the acceptance flag to the parent.
                            callbackToParent.updateDeviceMC(UPDATE_ACTION.CLEAR_ALL, false);
                        }
                        break;

                    case ON:
                        if (mcState.actionRequested == CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE) {
                            resetActiveFlags();
                            callbackToParent.updateDeviceMC(UPDATE_ACTION.CLEAR_ALL, true);
                        }
                        break;

                    // Normal State that the MC will return
                    case OFF:
                        // Need to force a message to occur so the button can be cleared and companion text noted
                        if (mcState.actionRequested == CalAMP_Constants.ALONE_ACTION_TYPE.MONITOR_CHANGE) {
                            // While a cancel is pending the flags and device are left as they are.
                            if (!EmergencyCancelActive.get()) {
                                // ensure that if there was this /and/ cancel triggered the UI was sent earlier
                                resetActiveFlags();
                                callbackToParent.updateDeviceMC(UPDATE_ACTION.CLEAR_ALL, true);
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
}
