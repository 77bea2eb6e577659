/*
 * Holds the status and identity of one pendant connection. Each field sits in its own atomic
 * holder, so threads can read or set a single field without locking. A read that spans several
 * fields is not atomic as a group. The copy constructor builds fresh holders and fills them
 * through copyTo, so a copy never shares a holder with its source. Status pairs each connection
 * phase with a display label, an alarm flag and an indicator state.
 */
package com.cytetix.pendant;

import com.cytetix.common.IndicatorImageManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class PendantState
{

    public AtomicReference<Status> status;
    public AtomicReference<String> statusReason;
    public AtomicReference<String> pendantId;
    public AtomicReference<String> pendantName;
    public AtomicReference<String> pendantSafetyLinkId;
    public AtomicReference<String> pendantSafetyLinkSerialNumber;
    public AtomicReference<String> pendantSafetyLinkSequenceNumber;
    public AtomicReference<PENDANT_PROTOCOL> pendantProtocol;
    public AtomicBoolean pendantPowerDown;
    public AtomicInteger pendantBatteryFlags;
    public AtomicInteger pendantBatteryCharge;
    public AtomicBoolean pendantFirstReceive;

    public PendantState()
    {
        createContainers();
    }

    public PendantState(PendantState other)
    {
        createContainers();
        other.copyTo(this);
    }

    private void createContainers()
    {
        // Every holder starts non-null: status STARTUP, strings empty and protocol
        // VERSION_UNKNOWN, so readers never need to check for a missing holder.
        status = new AtomicReference<Status>(Status.STARTUP);
        statusReason = new AtomicReference<String>("");
        pendantId = new AtomicReference<String>("");
        pendantName = new AtomicReference<String>("");
        pendantSafetyLinkId = new AtomicReference<String>("");
        pendantSafetyLinkSerialNumber = new AtomicReference<String>("");
        pendantSafetyLinkSequenceNumber = new AtomicReference<String>("");
        pendantProtocol = new AtomicReference<PENDANT_PROTOCOL>(PENDANT_PROTOCOL.VERSION_UNKNOWN);
        pendantPowerDown = new AtomicBoolean(false);
        // Battery values start at -1, which stays distinct from a real zero reading until they are
        // set.
        pendantBatteryFlags = new AtomicInteger(-1);
        pendantBatteryCharge = new AtomicInteger(-1);
        pendantFirstReceive = new AtomicBoolean(false);
    }

    /**
     * Copies values into other's existing holders and does not replace those holders, so anyone
     * holding a reference to a holder of other sees the new values. new String throws on null, so
     * any string field set to null makes this fail partway, leaving earlier fields copied.
     */
    public void copyTo(PendantState other)
    {
        other.status.set(status.get());
        other.statusReason.set(new String(statusReason.get()));
        other.pendantId.set(new String( pendantId.get()));
        other.pendantName.set(new String( pendantName.get()));
        other.pendantSafetyLinkId.set(new String( pendantSafetyLinkId.get()));
        other.pendantSafetyLinkSerialNumber.set(new String(pendantSafetyLinkSerialNumber.get()));
        other.pendantSafetyLinkSequenceNumber.set(new String(pendantSafetyLinkSequenceNumber.get()));
        other.pendantProtocol.set(pendantProtocol.get());
        other.pendantBatteryFlags.set(pendantBatteryFlags.get());
        other.pendantBatteryCharge.set(pendantBatteryCharge.get());
        other.pendantFirstReceive.set(pendantFirstReceive.get());
    }
    public enum PENDANT_PROTOCOL
    {
        VERSION_UNKNOWN,
        VERSION_1,
        VERSION_2
    }

    public enum Status
    {
        /**
         * Only FAILED raises isAlarm. ACTIVE alone shows a GOOD indicator. RESTARTING,
         * CONNECTING_PENDANT_ON, CONNECTED and PENDANT_OFF show ACTIVE, and every other status
         * shows BAD.
         */
        STARTUP("Startup", false, IndicatorImageManager.IndicatorState.BAD),
        SUSPENDED("Disabled", false, IndicatorImageManager.IndicatorState.BAD),
        RESTARTING("Restart", false, IndicatorImageManager.IndicatorState.ACTIVE),
        CONNECTING("Connecting", false, IndicatorImageManager.IndicatorState.BAD),
        CONNECTING_PENDANT_ON("Waiting for Pendant On", false, IndicatorImageManager.IndicatorState.ACTIVE),
        CONNECTED("Connected", false, IndicatorImageManager.IndicatorState.ACTIVE),
        ACTIVE("Active", false, IndicatorImageManager.IndicatorState.GOOD),
        PENDANT_OFF("Pendant Powered Off", false, IndicatorImageManager.IndicatorState.ACTIVE),
        STOPPING("Stopping", false, IndicatorImageManager.IndicatorState.BAD),
        STOPPED("Stopping", false, IndicatorImageManager.IndicatorState.BAD),
        FAILED("Failed", true, IndicatorImageManager.IndicatorState.BAD);

        /**
         * Fields are public and not final, so any code can change a constant's label, alarm flag
         * or indicator for all users.
         */
        public IndicatorImageManager.IndicatorState indicatorState;
        public boolean isAlarm;
        public String label;

        private Status(String label, boolean isAlarm, IndicatorImageManager.IndicatorState indicatorState)
        {
            this.label = label;
            this.isAlarm = isAlarm;
            this.indicatorState = indicatorState;
        }
    }
}
