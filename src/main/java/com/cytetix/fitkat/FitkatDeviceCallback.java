package com.cytetix.fitkat;

import android.bluetooth.BluetoothDevice;

/**
 * Callback to the FitkatManager and then to the GUI setting monitors
 * to on screen notifications and alarms.
 *
 */
public interface FitkatDeviceCallback {
    /**
     * The Device has a Battery charge change
     * @param device
     * @param batteryLevel
     */
    void deviceBatteryChange(BluetoothDevice device, int batteryLevel);

    /**
     * Communication with the device has been detected and system just
     * needs to request information to determine what to do
     * @param device
     */
    void deviceConnected(BluetoothDevice device);

    /**
     * The SOS indicator is sensed as being pushed
     * @param device
     */
    void deviceSOS(BluetoothDevice device);

    /**
     * A command sent to the device has completed
     * @param device
     * @param status
     * @param errorMessage
     */
    public void deviceCommandComplete(BluetoothDevice device, boolean status, String errorMessage);

    /**
     * Communication has started and the device is ready for transmission from the Band to the app
     * @param device
     */
    void deviceReady(BluetoothDevice device);

    /**
     * Device communication has dropped
     * @param device
     */
    void deviceDisconnected(BluetoothDevice device);

    /**
     * One of the known critical error occurred
     * @param device
     */
    void deviceCritialError(BluetoothDevice device);
}
