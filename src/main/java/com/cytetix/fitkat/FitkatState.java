/*
 * Holds a device's status, names, identifiers, power-down flag and battery charge in atomic
 * containers, so threads can read or set each field without a lock. Both constructors first build
 * fresh containers with default values. The copy constructor then fills them through copyTo, which
 * writes into the target's existing containers rather than replacing them.
 */
package com.cytetix.fitkat;

import com.cytetix.common.IndicatorImageManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class holding general Fitkat state information
 */
public class FitkatState {

    /**
     * Each status carries a display label, an alarm flag and the indicator state shown for it.
     * Only FAILED is an alarm. ACTIVE shows GOOD, CONNECTING and CONNECTED show ACTIVE, and the
     * rest show BAD.
     */
    public enum Status {
        STARTUP("Startup",false, IndicatorImageManager.IndicatorState.BAD),
        SUSPENDED("Disabled",false, IndicatorImageManager.IndicatorState.BAD),
        RESTARTING("Restart",false, IndicatorImageManager.IndicatorState.BAD),
        CONNECTING("Connecting",false, IndicatorImageManager.IndicatorState.ACTIVE),
        CONNECTED("Connected",false, IndicatorImageManager.IndicatorState.ACTIVE),
        ACTIVE("Active",false, IndicatorImageManager.IndicatorState.GOOD),
        STOPPING("Stopping",false, IndicatorImageManager.IndicatorState.BAD),
        STOPPED("Stopped",false, IndicatorImageManager.IndicatorState.BAD),
        FAILED("Failed",true, IndicatorImageManager.IndicatorState.BAD);

        public String label;
        public boolean isAlarm;
        public IndicatorImageManager.IndicatorState indicatorState;

        Status(String olabel, boolean oisAlarm, IndicatorImageManager.IndicatorState oindicatorState) {
            label = olabel;
            isAlarm = oisAlarm;
            indicatorState = oindicatorState;
        }
    }

    public AtomicReference<Status> status;
    public AtomicReference<String> statusReason;
    public AtomicReference<String> fitkatId;
    public AtomicReference<String> fitkatName;
    public AtomicReference<String> fitkatSafetyLinkId;
    public AtomicReference<String> fitkatSafetyLinkSerialNumber;
    public AtomicReference<String> fitkatSafetyLinkSequenceNumber;
    public AtomicBoolean fitkatPowerDown;
    public AtomicInteger fitkatBatteryCharge;

    // Constructor for FitkatState
    public FitkatState() {
        createContainers();
    }

    /**
     * Constructor to create a copy of the details of a FitkatState
     * @param original
     */
    public FitkatState(FitkatState original) {
        // This must run before copyTo, because copyTo calls set on this object's containers, which
        // would otherwise be null.
        createContainers();
        original.copyTo(this);
    }

    /**
     * CopyTo
     * Copys the current contents of this Fitkat State into a new containing state
     * @param copy
     */
    public void copyTo(FitkatState copy) {
        copy.status.set( status.get());
        // The string fields must never hold null, because new String(null) throws.
        // createContainers starts each of them at the empty string.
        copy.statusReason.set(new String(statusReason.get()));
        copy.fitkatId.set( new String(fitkatId.get()));
        copy.fitkatName.set(new String(fitkatName.get()));
        copy.fitkatSafetyLinkId.set( new String(fitkatSafetyLinkId.get()));
        copy.fitkatSafetyLinkSerialNumber.set(new String(fitkatSafetyLinkSerialNumber.get()));
        copy.fitkatSafetyLinkSequenceNumber.set(new String(fitkatSafetyLinkSequenceNumber.get()));
        copy.fitkatPowerDown.set( fitkatPowerDown.get());
        copy.fitkatBatteryCharge.set( fitkatBatteryCharge.get());
    }

    /**
     * Create the containers for the values
     */
    private void createContainers() {
        // The defaults are STARTUP status, empty strings, power-down off and a battery charge of
        // -1 until a value is set.
        status = new AtomicReference<>(Status.STARTUP);
        statusReason = new AtomicReference<>("");
        fitkatId = new AtomicReference<>("");
        fitkatName = new AtomicReference<>("");
        fitkatSafetyLinkId = new AtomicReference<>("");
        fitkatSafetyLinkSerialNumber = new AtomicReference<>("");
        fitkatSafetyLinkSequenceNumber = new AtomicReference<>("");
        fitkatPowerDown = new AtomicBoolean(false);
        fitkatBatteryCharge = new AtomicInteger(-1);
    }
}
