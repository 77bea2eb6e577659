/*
 * Holds one snapshot of the communications link: its status and reason, the server endpoint, the
 * device identity, an outage start time and transmit and receive counters. Every field sits in its
 * own atomic container, so threads can read or update single fields without locks. copyTo, the
 * copy constructor and the Parcel constructor all fill an instance field by field. The Parcel path
 * works only because readFromParcel reads fields in exactly the order and types that writeToParcel
 * writes them. Each constructor calls createContainers first, because every field starts out null
 * until it runs.
 */
package com.cytetix.calamp;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytetix.common.DeviceUID;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class CommunicationsState implements Parcelable {

    /**
     * Each link state has a display label, an alarm flag and an indicator colour. For example,
     * CONNECTING is an alarm shown as ORANGE, while ACTIVE is not an alarm and is shown as GREEN.
     */
    public enum Status {
        STARTUP( "Startup", false, IndicatorColor.YELLOW ),
        RESTARTING( "Restart", true, IndicatorColor.RED ),
        SUSPENDING( "Suspend", true, IndicatorColor.RED ),
        CONNECTING( "Connecting", true, IndicatorColor.ORANGE ),
        CONNECTED( "Connected", false, IndicatorColor.YELLOW ),
        AUTHENTICATING( "Authenticating", true, IndicatorColor.ORANGE ),
        AUTHENTICATED( "Authenticated", false, IndicatorColor.YELLOW ),
        ACTIVE( "Active", false, IndicatorColor.GREEN ),
        CONFIGURING("Configuring", false, IndicatorColor.YELLOW ),
        CONFIGURED("Configured", false, IndicatorColor.YELLOW ),
        ACCESS_DENIED("Denied", false, IndicatorColor.RED ),
        INITIALIZING( "Initializing", false, IndicatorColor.YELLOW ),
        INITIALIZED( "Initialized", false, IndicatorColor.YELLOW ),
        STOPPING( "Stopping", false, IndicatorColor.RED ),
        STOPPED( "Stopped", false, IndicatorColor.RED ),
        FAILED( "Failed", false, IndicatorColor.RED ),
        HEARTBEAT_FAILED( "Heatbeat Failed", false, IndicatorColor.RED );

        public String label;
        public boolean isAlarm;
        public IndicatorColor indicatorColor;
        Status( String label, boolean isAlarm, IndicatorColor indicatorColor ) {
            this.label = label;
            this.isAlarm = isAlarm;
            this.indicatorColor = indicatorColor;
        }

        /**
         * Holds only for CONNECTING, which is flagged as an alarm. RESTARTING and SUSPENDING are
         * also alarms but return false, as does every state that is not an alarm.
         */
        public boolean isDelayedAlarm() {
            return isAlarm && ( this == CONNECTING );
        }
    }

    public enum IndicatorColor {
        RED,
        ORANGE,
        YELLOW,
        GREEN
    }

    /**
     * Pairs each data path with a numeric code from 0 to 2 and a display label.
     */
    public enum DATA_PATH {
        NONE( 0, "None" ),
        MOBILE( 1, "Mobile" ),
        WIFI( 2, "Wifi");

        public int value;
        public String label;

        DATA_PATH( int value, String label ) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Each container is atomic on its own, but reading several of them in a row is not one
     * consistent snapshot. copyTo and writeToParcel can therefore mix values from before and after
     * another thread's update.
     */
    public AtomicReference<Status> status;
    public AtomicReference<String> statusReason;
    public AtomicReference<String> serverHostName;
    public AtomicReference<String> serverHost;
    public AtomicReference<String> deviceId;
    public AtomicReference<DeviceUID.DEVICE_ID_TYPE> deviceIdType;
    public AtomicInteger serverPort;
    public AtomicBoolean serverTLS;

    public AtomicLong outageStart;

    public AtomicInteger txTotal;
    public AtomicInteger txRetry;
    public AtomicInteger txPending;
    public AtomicBoolean txState;
    public AtomicInteger txSequence;
    public AtomicInteger txSequenceSaved;
    public AtomicInteger rxTotal;
    public AtomicInteger rxNACKCount;
    public AtomicReference<CalAMP_Constants.ACK_NAK_TYPE> rxNACKReason;
    public AtomicLong rxTime;
    public AtomicLong rxACKLatency;

    /**
     * Starts with STARTUP, empty strings, NONE enum values and zero counters and flags.
     */
    public CommunicationsState() {
        createContainers();
    }

    /**
     * The containers must exist before copyTo writes into them, so createContainers runs first.
     */
    public CommunicationsState( CommunicationsState rhs ) {
        createContainers();
        rhs.copyTo( this );
    }

    /**
     * Copies this object into the argument, so the argument is the target despite its name. The
     * string fields must be non-null, because the String copy constructor throws
     * NullPointerException on null. Enum values are shared, not copied. Each field is set through
     * its own container, which keeps the target's containers in place for any thread holding them.
     */
    public void copyTo( CommunicationsState rhs ) {
        rhs.status.set( this.status.get() );
        rhs.statusReason.set( new String( this.statusReason.get() ) );
        rhs.serverHostName.set( new String( this.serverHostName.get() ) );
        rhs.serverHost.set( new String( this.serverHost.get() ) );
        rhs.serverPort.set( this.serverPort.get() );
        rhs.serverTLS.set( this.serverTLS.get() );
        rhs.deviceId.set( new String( this.deviceId.get() ) );
        rhs.deviceIdType.set( this.deviceIdType.get() );
        rhs.outageStart.set( this.outageStart.get() );
        rhs.txTotal.set( this.txTotal.get() );
        rhs.txRetry.set( this.txRetry.get() );
        rhs.txPending.set( this.txPending.get() );
        rhs.txState.set( this.txState.get() );
        rhs.txSequence.set( txSequence.get() );
        rhs.txSequenceSaved.set( this.txSequenceSaved.get() );
        rhs.rxTotal.set( this.rxTotal.get() );
        rhs.rxNACKCount.set( this.rxNACKCount.get() );
        rhs.rxNACKReason.set( this.rxNACKReason.get() );
        rhs.rxTime.set( this.rxTime.get() );
        rhs.rxACKLatency.set( this.rxACKLatency.get() );
    }

    /*************************************************************************************************************************************************
     * Parcelable implementation
     *************************************************************************************************************************************************/
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int flags ) {
        // Booleans are written as 1 or 0 and enums as Serializable. Any change to this order or
        // these types must be made in readFromParcel as well.
        parcel.writeSerializable( this.status.get() );
        parcel.writeString( this.statusReason.get() );
        parcel.writeString( this.serverHostName.get() );
        parcel.writeString( this.serverHost.get() );
        parcel.writeString( this.deviceId.get() );
        parcel.writeSerializable( this.deviceIdType.get() );
        parcel.writeInt( this.serverPort.get() );
        parcel.writeInt( this.serverTLS.get() ? 1 : 0 );
        parcel.writeLong( this.outageStart.get() );
        parcel.writeInt( this.txTotal.get() );
        parcel.writeInt( this.txRetry.get() );
        parcel.writeInt( this.txPending.get() );
        parcel.writeInt( this.txState.get() ? 1 : 0 );
        parcel.writeInt( this.txSequence.get() );
        parcel.writeInt( this.txSequenceSaved.get() );
        parcel.writeInt( this.rxTotal.get() );
        parcel.writeInt( this.rxNACKCount.get() );
        parcel.writeSerializable( this.rxNACKReason.get() );
        parcel.writeLong( this.rxTime.get() );
        parcel.writeLong( this.rxACKLatency.get() );
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds the object from
     * a Parcel or makes typed arrays of it.
     */
    public static final Parcelable.Creator<CommunicationsState> CREATOR = new Parcelable.Creator<CommunicationsState>() {
        @Override
        public CommunicationsState createFromParcel( Parcel in ) {
            return new CommunicationsState( in );
        }

        @Override
        public CommunicationsState[] newArray( int size ) {
            return new CommunicationsState[ size ];
        }
    };

    public CommunicationsState( Parcel parcel ) {
        createContainers();
        readFromParcel( parcel );
    }

    /**
     * Reads fields in the same order as writeToParcel. Any nonzero int becomes true. Strings and
     * enums are taken as read, so a null written into the parcel comes back as null.
     */
    private void readFromParcel( Parcel parcel ) {
        status.set( (Status)parcel.readSerializable() );
        statusReason.set( parcel.readString() );
        serverHostName.set( parcel.readString() );
        serverHost.set( parcel.readString() );
        deviceId.set( parcel.readString() );
        deviceIdType.set( (DeviceUID.DEVICE_ID_TYPE) parcel.readSerializable() );
        serverPort.set( parcel.readInt() );
        serverTLS.set( parcel.readInt() != 0 );
        outageStart.set( parcel.readLong() );
        txTotal.set( parcel.readInt() );
        txRetry.set( parcel.readInt() );
        txPending.set( parcel.readInt() );
        txState.set( parcel.readInt() != 0 );
        txSequence.set( parcel.readInt() );
        txSequenceSaved.set( parcel.readInt() );
        rxTotal.set( parcel.readInt() );
        rxNACKCount.set( parcel.readInt() );
        rxNACKReason.set( (CalAMP_Constants.ACK_NAK_TYPE) parcel.readSerializable() );
        rxTime.set( parcel.readLong() );
        rxACKLatency.set( parcel.readLong() );
    }

    /**
     * Replaces every container with a new one holding its default value. Calling it on a live
     * object would cut it off from threads that still hold the old containers.
     */
    private void createContainers() {
        status = new AtomicReference<>(Status.STARTUP);
        statusReason = new AtomicReference<>( "" );
        serverHostName = new AtomicReference<>( "" );
        serverHost = new AtomicReference<>( "" );
        deviceId = new AtomicReference<>( "" );
        deviceIdType = new AtomicReference<>( DeviceUID.DEVICE_ID_TYPE.NONE );
        serverPort = new AtomicInteger( 0 );
        serverTLS = new AtomicBoolean( false );
        outageStart = new AtomicLong( 0 );
        txTotal = new AtomicInteger( 0 );
        txRetry = new AtomicInteger( 0 );
        txPending = new AtomicInteger( 0 );
        txState = new AtomicBoolean( false );
        txSequence = new AtomicInteger( 0 );
        txSequenceSaved = new AtomicInteger( 0 );
        rxTotal = new AtomicInteger( 0 );
        rxNACKCount = new AtomicInteger( 0 );
        rxNACKReason = new AtomicReference<>( CalAMP_Constants.ACK_NAK_TYPE.NONE );
        rxTime = new AtomicLong( 0 );
        rxACKLatency = new AtomicLong( 0 );
    }
}
