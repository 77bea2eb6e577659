package com.cytetix.fitkat;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Devices are kept in a static map, so every instance shares one list keyed by trimmed address;
 * all access goes through lockDevices.
 */
public class FitkatDeviceList {
    private static final boolean EnableLog = false;
    private static final String TAG = "FitkatDeviceList";
    private static Map<String, BluetoothDevice> listDevices = new HashMap<>();
    private static Object lockDevices = new Object();

    public void clear() {
        synchronized (lockDevices) {
            listDevices.clear();
        }
    }

    public BluetoothDevice getDevice(String id) {
        // id is the MAC address
        BluetoothDevice device = null;

        // safety checks
        if (id == null) {
            return null;
        }

        // Surrounding whitespace is dropped so lookups match the trimmed keys stored by setDevice.
        id = id.trim();

        if (id.length() == 0) {
            return null;
        }
        // attempt to retrieve the matching device
        synchronized (lockDevices) {
            if (listDevices.containsKey(id)) {
                device = listDevices.get(id);
            }
            return device;
        }
    }

    public boolean setDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        // A device with a null address would throw here, as only the device itself is checked for
        // null.
        String id = device.getAddress().trim();
        if (id.length() == 0) {
            return false;
        }

        // got the device and the ID, add to the list
        synchronized (lockDevices) {
            // store the item; true only if no entry with the same address existed before
            try {
                // A repeat address replaces the stored device but returns false, so callers can
                // tell new entries from refreshes.
                return listDevices.put(id, device) == null;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Returns null rather than an empty array when no devices are stored; each entry is
     * "name,address".
     */
    public String[] getListByNameAddress() {
        String result[] = null;
        String name="";
        synchronized (lockDevices) {
            if (listDevices.isEmpty()) {
                return result;
            }
            // since this is a list with the ID as the address
            // generate List of names for each device
            result = new String[listDevices.size()];
            int index = 0;
            // SLBAND specific transmission of Name where Name is the last four characters in the address
            for ( Map.Entry<String, BluetoothDevice> listData: listDevices.entrySet()) {
                BluetoothDevice device = listData.getValue();
                String id = device.getAddress();
                String stripped = id.replace(":","").trim();
                // An address shorter than four characters once colons are removed would throw
                // here; "AA:BB:CC:DD:1E:2F" gives "SL Band 1E2F".
                name = "SL Band "+stripped.substring(stripped.length()-4).toUpperCase();
                result[index] = name+","+device.getAddress();
                index++;
            }
        }
        return result;
    }
}
