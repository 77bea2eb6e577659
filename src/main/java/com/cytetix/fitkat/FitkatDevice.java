package com.cytetix.fitkat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.cytetix.common.Utilities;
import com.cytetix.service.GlobalData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class FitkatDevice
{
    private static final String TAG = "FitkatDevice";
    private static final boolean EnableLog = false;

    // debug helpers
    private static final String SPECIAL_TAG = "";
    private static final boolean EnableSpecialLog = false;

    public static final long CONNECTION_TIMEOUT_ANDROID = 40000L;
    public static final long CONNECTION_TIMEOUT_BLACKBERRY = 70000L;

    public static final String READ_BATTERY_CMD = "Battery";
    public static final String FACTORY_RESET_CMD = "FactoryReset";
    public static final String UPDATE_TIME_CMD  = "UpdateTime";
    public static final String DISABLE_FITNESS_CMD = "DisableAllFunction";
    public static final String ENABLE_FITNESS_CMD = "EnableAllFunction";
    public static final String DISABLE_NOTIFICATIONS = "DisableAllNotifications";
    public static final String ENABLE_NOTIFICATIONS = "EnableAllNotifications";
    public static final String NOTIFICATION_MESSAGE_CMD = "NotificationMessage";

    public enum NotificationMessageType
    {
        SendingSOS                      (0),
        SOSDelivered                    (1),
        SOSAcknowledged                 (2),
        LowBattery                      (3),
        MonitorCommunicationsFailed     (4),
        MonitorCommunicationsRestored   (5),
        SafetyLinkMessage               (6),
        OverdueWarning                  (7),
        Overdue                         (8),
        SOS                             (9),
        SafetyLinkIntervalChanged       (10),

        NONE                            (255);

        private int value;

        private NotificationMessageType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
        
        public static NotificationMessageType getEnum(int value)
        {
            for(NotificationMessageType enumValue : NotificationMessageType.values())
            {
                if (enumValue.value == value) return enumValue;
            }
            return NONE;
        }
    }

    private static final String BAND_USER_SETTINGS_CHARACTERISTIC = "";

    private static final String BAND_ACTIVITIES_SERVICE_PROFILE ="";
    private static final String BAND_BATTERY_SERVICE_PROFILE = "";

    private static final String BAND_BATTERY_STATUS_CHARACTERISTIC = "";
    private static final String BAND_HISTORY_DATA_CHARACTERISTIC = "";

    private static final String BAND_NOTIFICATION_SERVICE_PROFILE = "";
    private static final String BAND_NOTIFICATION_SOS_CHARACTERISTIC = "";

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;

    private Object lockNotifications = new Object();

    private FitkatDeviceCallback deviceNotifications = null;

    public int batteryLevel;
    public int batteryLevelPercentage;
    private long lastSOStime;
    private long connectionRequestTime;

    private boolean bluetoothDeviceIsConnected;

    private BluetoothAdapter.LeScanCallback LeScanCallback;
    private FitkatDeviceList deviceList;

    private Context context;

    private AtomicBoolean lockScanningOn = new AtomicBoolean(false);

    private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();

    private AtomicBoolean scanningActive = new AtomicBoolean(false);

    private BluetoothGattService service_fed0;
    private BluetoothGattService service_f000;
    private BluetoothGattService service_f002;
    private BluetoothGattService service_battery;
    private BluetoothGattCharacteristic char_fed1;
    private BluetoothGattCharacteristic char_fed2;
    private BluetoothGattCharacteristic char_f800;
    private BluetoothGattCharacteristic char_battery;

    private String commandname;

    public final BluetoothGattCallback bluetoothGattCallback =  new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                closeGatt(gatt);
                return;
            }
            
            if ((bluetoothGatt != null) && (bluetoothDevice != null))
            {
                        
                if (gatt.getDevice().getAddress().equalsIgnoreCase(bluetoothDevice.getAddress().trim()))
                {
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        bluetoothDeviceIsConnected = true;
                        lastSOStime = 0L;
                        gatt.discoverServices();
        
                        synchronized(lockNotifications)
                        {
                            if (deviceNotifications != null) deviceNotifications.deviceConnected(gatt.getDevice());
                        }
                    }
                    else
                    if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        closeGatt(gatt);
                    }
                }
            }
        }

        private void closeGatt(BluetoothGatt gatt)
        {

            refreshDeviceCache(gatt);

            if (descriptorWriteQueue != null)
            {
                if (descriptorWriteQueue.size() > 0) descriptorWriteQueue.clear();
            }
            

            clearService();
            
            bluetoothDeviceIsConnected = false;
            gatt.close();
            bluetoothGatt = null;
            bluetoothDevice = null;
            lastSOStime = 0L;

            commandname = "";
            
            synchronized(lockNotifications)
            {
                if (deviceNotifications != null) deviceNotifications.deviceDisconnected(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            
            if ((bluetoothGatt != null) && (bluetoothDevice != null))
            {
                if (gatt.getDevice().getAddress().equalsIgnoreCase(bluetoothDevice.getAddress().trim()))
                {
                    final List<BluetoothGattService> services = gatt.getServices();
                    processDiscoveredServices(gatt, services);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            
            String caddr = characteristic.getUuid().toString();
            if (caddr.equalsIgnoreCase(BAND_BATTERY_STATUS_CHARACTERISTIC))
            {
                try
                {
                    batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    batteryLevelPercentage = convertBatteryLevel(batteryLevel);
                }
                catch (Exception e)
                {
                    return;
                }

                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceCommandComplete(gatt.getDevice(), true, READ_BATTERY_CMD);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (commandname == null) return;
            
            if (commandname.equalsIgnoreCase(DISABLE_FITNESS_CMD))
            {
                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceCommandComplete(gatt.getDevice(), true, DISABLE_FITNESS_CMD);
                }
            }
            else
            if (commandname.equalsIgnoreCase(ENABLE_FITNESS_CMD))
            {
                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceCommandComplete(gatt.getDevice(), true, ENABLE_FITNESS_CMD);
                }
            }
            else
            if (commandname.equalsIgnoreCase(UPDATE_TIME_CMD))
            {
                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceCommandComplete(gatt.getDevice(), true, UPDATE_TIME_CMD);
                }
            }
            else
            if (commandname.equalsIgnoreCase(NOTIFICATION_MESSAGE_CMD))
            {
                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceCommandComplete(gatt.getDevice(), true, NOTIFICATION_MESSAGE_CMD);
                }
            }
            else
            if (commandname.equalsIgnoreCase(FACTORY_RESET_CMD))
            {
                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceCommandComplete(gatt.getDevice(), true, FACTORY_RESET_CMD);
                }
            }
            else
            if (commandname.equalsIgnoreCase(ENABLE_NOTIFICATIONS))
            {
                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceCommandComplete(gatt.getDevice(), true, ENABLE_NOTIFICATIONS);
                }
            }
            else
            if (commandname.equalsIgnoreCase(DISABLE_NOTIFICATIONS))
            {
                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceCommandComplete(gatt.getDevice(), true, DISABLE_NOTIFICATIONS);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);

            String caddr = characteristic.getUuid().toString();
            if (caddr.equalsIgnoreCase(BAND_BATTERY_STATUS_CHARACTERISTIC))
            {
                try
                {
                    batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    batteryLevelPercentage = convertBatteryLevel(batteryLevel);
                }
                catch (Exception e)
                {
                    return;
                }

                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceBatteryChange(gatt.getDevice(), batteryLevelPercentage);
                }
            }
                
            if (caddr.equalsIgnoreCase(BAND_NOTIFICATION_SOS_CHARACTERISTIC))
            {
                long currentTime = SystemClock.elapsedRealtime();
                if ((currentTime - lastSOStime) < 1000L)
                {
                    return;
                }

                lastSOStime = currentTime;

                synchronized(lockNotifications)
                {
                    if (deviceNotifications != null) deviceNotifications.deviceSOS(gatt.getDevice());
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (status == 133)
            {
                disconnectFromDevice();
            }
            else
            if (descriptorWriteQueue != null)
            {
                if (descriptorWriteQueue.size() > 0)
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (Exception e){}

                    if (descriptorWriteQueue.size() > 0)  descriptorWriteQueue.remove();
                    if (descriptorWriteQueue.size() > 0)
                    {
                        BluetoothGattDescriptor nextDescriptor = descriptorWriteQueue.element();
                        writeGattDescriptor(gatt, nextDescriptor);
                    }
                    else
                    {
                        synchronized(lockNotifications)
                        {
                            if (deviceNotifications != null) deviceNotifications.deviceReady(gatt.getDevice());
                        }
                    }
                }
            }
        }
    };

    private static FitkatDevice instance = null;

    private FitkatDevice()
    {
        context = GlobalData.GetApplicationContext();
        bluetoothDeviceIsConnected = false;
        
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        
        deviceNotifications = null;

        batteryLevel = -1;
        batteryLevelPercentage = -1;
        lastSOStime = 0L;
        
        deviceList = new FitkatDeviceList();

    }

    public static FitkatDevice getInstance()
    {
        if (instance == null) instance = new FitkatDevice();
        return instance;
    }

    public static FitkatDevice getInstance(FitkatDeviceCallback cb)
    {
        if (instance == null) instance = new FitkatDevice();
        instance.deviceNotifications = cb;
        return instance;
    }

    public void release()
    {
        scanStopUnlock();
        synchronized(lockNotifications)
        {
            deviceNotifications = null;
        }
        disconnectFromDevice();
        bluetoothDevice = null;
        bluetoothAdapter = null;

        batteryLevel = -1;
        batteryLevelPercentage = -1;
        lastSOStime = 0L;
        LeScanCallback = null;
    
        deviceList.clear();
        
        context = null;
        instance = null;
    }
    
    public boolean readyForCommands()
    {

        if (!isConnected()) return false;
        
        if (descriptorWriteQueue == null) return false;
    
        if (descriptorWriteQueue.size() > 0) return false;
        
        if (service_fed0 == null) return false;

        return true;
    }

    public void scanStart()
    {
        if (!isBluetoothAllowed()) return;

        synchronized(scanningActive)
        {
            if (scanningActive.compareAndSet(false, true))
            {
                deviceList.clear();

                /* can reuse */
                if (LeScanCallback == null)
                {
                    setupLeScanCallback();
                }
                
                try{bluetoothAdapter.startLeScan(LeScanCallback);}catch (Exception e){}
            }
        }
    }

    public void scanStop()
    {
        if (!(bluetoothAdapter == null))
        {
            synchronized(scanningActive)
            {
                if (!(lockScanningOn.get()))
                {
                    if (scanningActive.compareAndSet(true, false))
                    {
                        try{bluetoothAdapter.stopLeScan(LeScanCallback);}catch(Exception e){}
                    }
                }
            }
        }
    }

    public void scanStartLock()
    {
        if (!isBluetoothAllowed()) return;

        synchronized(scanningActive)
        {
            lockScanningOn.set(true);
            if (scanningActive.compareAndSet(false, true))
            {
            
                deviceList.clear();

                /* can reuse */
                if (LeScanCallback == null)
                {
                    setupLeScanCallback();
                }
                
                try{bluetoothAdapter.startLeScan(LeScanCallback);}catch (Exception e){}
            }
        }
    }

    public void scanStopUnlock()
    {
        if (!(bluetoothAdapter == null))
        {
            synchronized(scanningActive)
            {
                if (scanningActive.compareAndSet(true, false))
                {
                    try
                    {
                        bluetoothAdapter.stopLeScan(LeScanCallback);
                    }
                    catch(Exception e){}
                }
                lockScanningOn.set(false);
            }
        }
    }
    
    public boolean sendCommand(String command, Object arg)
    {
        if (!isBluetoothAllowed()) return false;

        if (!isConnected()){
            return false;
        } 

        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) return false;
        
        return performCommand(gatt, command, arg);
    }

    public String [] getScanAddresses()
    {
        if(deviceList == null) return null;
        
        return deviceList.getListByNameAddress();
    }

    public BluetoothDevice isDeviceConnected(String address)
    {
        if (address == null) return null;
        
        address = address.trim();
        if (address.length() == 0) return null;
        
        if (!isBluetoothAllowed()) return null;

        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        
        if ((devices == null) || (devices.size() == 0) ) return null;
        
        for(int i = 0; i < devices.size(); i++)
        {
            BluetoothDevice device = devices.get(i);
            if (device.getAddress().equalsIgnoreCase(address))
            {
                /* device found */
                return device;
            }
        }
            
        return null;
    }
    
    
    public boolean connectToDevice(String address)
    {
        bluetoothDeviceIsConnected = false;
        if (address == null) return false;

        address = address.trim();
        if (address.length() == 0) return false;

        if (!isBluetoothAllowed()) return false;

        /* is the device already connected to the system */
        BluetoothDevice device = isDeviceConnected(address);
        if (device != null)
        {
            bluetoothDevice = device;

            connectionRequestTime = SystemClock.elapsedRealtime();

            bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
            
            return true;
        }

        connectionRequestTime = SystemClock.elapsedRealtime();
        
        bluetoothDevice = deviceList.getDevice(address);
        if (bluetoothDevice == null) return false;

        bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);

        return true;
    }
    
    public boolean reconnectToDevice(BluetoothDevice device)
    {
        bluetoothDeviceIsConnected = false;
        if (device == null) return false;

        if (!isBluetoothAllowed()) return false;

        connectionRequestTime = SystemClock.elapsedRealtime();

        bluetoothDevice = device;
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);

        return true;
    }

    public void disconnectFromDevice()
    {
        if (bluetoothGatt != null)
        {
            bluetoothGatt.close();
        
            bluetoothGatt = null;
            bluetoothDevice = null;

            if (descriptorWriteQueue != null)
            {
                if (descriptorWriteQueue.size() > 0) descriptorWriteQueue.clear();
            }

            clearService();
        }
        
        bluetoothDeviceIsConnected = false;
        
        batteryLevel = -1;
        batteryLevelPercentage = -1;
        lastSOStime = 0L;
    }

    public boolean isConnected()
    {
        return (bluetoothDeviceIsConnected);
    }
    
    public boolean isConnectedActive()
    {
        if (isConnected()) return true;
        
        if (bluetoothGatt == null) return false;
        if (bluetoothDevice == null) return false;

        if (!isBluetoothAllowed()) return false;
        
        long connectTimeoutMS = CONNECTION_TIMEOUT_ANDROID;
        if (Utilities.isBlackBerry()) connectTimeoutMS = CONNECTION_TIMEOUT_BLACKBERRY;
        
        long currentTime = SystemClock.elapsedRealtime();
        
        if ((currentTime - connectionRequestTime) <= connectTimeoutMS) return true;
        else return false;
    }

    public static long ConnectionTimeout()
    {
        long connectTimeoutMS = CONNECTION_TIMEOUT_ANDROID;
        if (Utilities.isBlackBerry()) connectTimeoutMS = CONNECTION_TIMEOUT_BLACKBERRY;
        
        return connectTimeoutMS;
    }

    public byte [] buildUpdateTime()
    {
        byte[] commandBytes = new byte[19];

        // bit 7 of the hour byte flags the 24 hour display format
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;

        int height = 170;

        //work out an interval step
        double intervalFitnessValue = 0.40;
        double interval = ((double)height * intervalFitnessValue);

        int strideLength = (int)(interval * 62.1371192);
        
        byte stepLength0 = (byte) (strideLength & 0xFF);
        byte stepLength1 = (byte) (((strideLength >> 8) & 0xFF));
        byte stepLength2 = (byte) (((strideLength >> 16) & 0xFF));

        commandBytes[0] = (byte) (hour & 0xFF);
        if(DateFormat.is24HourFormat(context))
        {
            commandBytes[0] =(byte) ((commandBytes[0] & 0x7F) | 0x80);
        }
        
        commandBytes[1] = (byte) (minute & 0xFF);
        commandBytes[2] = (byte) (second & 0xFF);
        commandBytes[3] = (byte) ((year - 2015) & 0xFF);
        commandBytes[4] = (byte) (month & 0xFF);
        commandBytes[5] = (byte) (day & 0xFF); // The offset for day is -1

        commandBytes[6] = 'p';
        commandBytes[7] = 23;

        commandBytes[8] = (byte)0;
        commandBytes[9] = stepLength0;
        commandBytes[10] = stepLength1;
        commandBytes[11] = (byte) (0xD8);
        commandBytes[12] = (byte) (0x90);

        commandBytes[13] = 0x00;
        commandBytes[14] = 0x00;

        commandBytes[15] = stepLength0;
        commandBytes[16] = stepLength1;
        commandBytes[17] = stepLength2;
        commandBytes[18] = 0x00;

        return commandBytes;
    }
    
    private boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        try
        {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null)
            {
                boolean bool = ((Boolean) localMethod.invoke(gatt)).booleanValue();
                return bool;
            }
        }
        catch (Exception localException)
        {
        }

        return false;
    }    
    
    private boolean isBluetoothAllowed()
    {
        if (bluetoothAdapter == null || !(bluetoothAdapter.isEnabled()) || !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
        {
            return false;
        }
        
        return true;
    }

    private boolean performCommand(BluetoothGatt gatt, String command, Object arg)
    {
        commandname = command;
        BluetoothGattService service;
        BluetoothGattCharacteristic rchar;

        if (gatt == null) return false;
        if (command == null) return false;
        
        if (command.equalsIgnoreCase(READ_BATTERY_CMD))
        {
            if (service_battery == null) return false;
            if (char_battery == null) return false;

            if (!gatt.readCharacteristic(char_battery)) return false;

            return true;
        }

        if (command.equalsIgnoreCase(FACTORY_RESET_CMD))
        {
            byte[] commandBytes = new byte[]
            {
            };

            service = gatt.getService(UUID.fromString(BAND_ACTIVITIES_SERVICE_PROFILE));
            if (service == null) return false;

            rchar = service.getCharacteristic(UUID.fromString(BAND_USER_SETTINGS_CHARACTERISTIC));
            if (rchar == null) return false;

            rchar.setValue(commandBytes);
            rchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            if (!gatt.writeCharacteristic(rchar)) return false;

            return true;
        }

        if (command.equalsIgnoreCase(UPDATE_TIME_CMD))
        {
            byte[] commandBytes = buildUpdateTime();

            service = gatt.getService(UUID.fromString(BAND_ACTIVITIES_SERVICE_PROFILE));
            if (service == null) return false;

            rchar = service.getCharacteristic(UUID.fromString(BAND_USER_SETTINGS_CHARACTERISTIC));
            if (rchar == null) return false;

            rchar.setValue(commandBytes);
            rchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            if (!gatt.writeCharacteristic(rchar)) return false;

            return true;
        }

        if (command.equalsIgnoreCase(DISABLE_FITNESS_CMD))
        {
            byte[] commandBytes = new byte[]
            {
            };

            service = gatt.getService(UUID.fromString(BAND_ACTIVITIES_SERVICE_PROFILE));
            if (service == null) return false;

            rchar = service.getCharacteristic(UUID.fromString(BAND_USER_SETTINGS_CHARACTERISTIC));
            if (rchar == null) return false;

            rchar.setValue(commandBytes);
            rchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            if (!gatt.writeCharacteristic(rchar)) return false;

            return true;
        }

        if (command.equalsIgnoreCase(ENABLE_FITNESS_CMD))
        {
            byte[] commandBytes = new byte[]
            {
            };

            service = gatt.getService(UUID.fromString(BAND_ACTIVITIES_SERVICE_PROFILE));
            if (service == null) return false;

            rchar = service.getCharacteristic(UUID.fromString(BAND_USER_SETTINGS_CHARACTERISTIC));
            if (rchar == null) return false;

            rchar.setValue(commandBytes);
            rchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            if (!gatt.writeCharacteristic(rchar)) return false;

            return true;
        }

        if (command.equalsIgnoreCase(DISABLE_NOTIFICATIONS))
        {
            byte[] commandBytes = new byte[]
            {
            };

            service = gatt.getService(UUID.fromString(BAND_NOTIFICATION_SERVICE_PROFILE));
            if (service == null) return false;

            rchar = service.getCharacteristic(UUID.fromString(BAND_NOTIFICATION_SOS_CHARACTERISTIC));
            if (rchar == null) return false;

            rchar.setValue(commandBytes);
            rchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            gatt.writeCharacteristic(rchar);

            return true;
        }

        if (command.equalsIgnoreCase(ENABLE_NOTIFICATIONS))
        {
            byte[] commandBytes = new byte[]
            {
            };

            service = gatt.getService(UUID.fromString(BAND_NOTIFICATION_SERVICE_PROFILE));
            if (service == null) return false;

            rchar = service.getCharacteristic(UUID.fromString(BAND_NOTIFICATION_SOS_CHARACTERISTIC));
            if (rchar == null) return false;

            rchar.setValue(commandBytes);
            rchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            gatt.writeCharacteristic(rchar);

            return true;
        }

        if (command.equalsIgnoreCase(NOTIFICATION_MESSAGE_CMD))
        {
            if (!(arg instanceof NotificationMessageType)) return false;

            NotificationMessageType notification = (NotificationMessageType)arg;
            if (notification == NotificationMessageType.NONE) return false;

            byte[] commandBytes = new byte[]
            {
                    0x20, (byte)notification.getValue()
            };

            service = gatt.getService(UUID.fromString(BAND_NOTIFICATION_SERVICE_PROFILE));
            if (service == null) return false;

            rchar = service.getCharacteristic(UUID.fromString(BAND_NOTIFICATION_SOS_CHARACTERISTIC));
            if (rchar == null) return false;

            rchar.setValue(commandBytes);
            rchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            if (!gatt.writeCharacteristic(rchar)) return false;

            return true;
        }

        /* nothing found */
        return false;
    }

    private void processDiscoveredServices(BluetoothGatt gatt, List<BluetoothGattService> services)
    {
        if (gatt == null) return;
        if (services == null) return;
        
        if (services.size() == 0) return;
       
        service_fed0 = gatt.getService(UUID.fromString(BAND_ACTIVITIES_SERVICE_PROFILE));
        if (service_fed0 != null)
        {
            char_fed1 = service_fed0.getCharacteristic(UUID.fromString(BAND_USER_SETTINGS_CHARACTERISTIC));
            if (char_fed1 != null)
            {
                gatt.setCharacteristicNotification(char_fed1, true);
            
                ArrayList<BluetoothGattDescriptor> descriptors = (ArrayList<BluetoothGattDescriptor>) char_fed1.getDescriptors();
                int totalDescriptors = descriptors.size();
                for (int i = 0; i < totalDescriptors; i++)
                {
                    BluetoothGattDescriptor nextDescriptor = descriptors.get(i);
                    descriptorWriteQueue.add(nextDescriptor);
                }
            }
        }

        service_f000 = gatt.getService(UUID.fromString(BAND_BATTERY_SERVICE_PROFILE));
        if (service_f000 != null)
        {
            char_f800 = service_f000.getCharacteristic(UUID.fromString(BAND_BATTERY_STATUS_CHARACTERISTIC));
            if (char_f800 != null)
            {
                gatt.setCharacteristicNotification(char_f800, true);
            
                ArrayList<BluetoothGattDescriptor> descriptors = (ArrayList<BluetoothGattDescriptor>) char_f800.getDescriptors();
                int totalDescriptors = descriptors.size();
                for (int i = 0; i < totalDescriptors; i++)
                {
                    BluetoothGattDescriptor nextDescriptor = descriptors.get(i);
                    descriptorWriteQueue.add(nextDescriptor);
                }
            }
        }

        service_battery = gatt.getService(UUID.fromString(BAND_BATTERY_SERVICE_PROFILE.trim()));
        if (service_battery != null)
        {
            char_battery = service_battery.getCharacteristic(UUID.fromString(BAND_BATTERY_STATUS_CHARACTERISTIC.trim()));
            if (char_battery != null)
            {
                gatt.setCharacteristicNotification(char_battery, true);
            
                ArrayList<BluetoothGattDescriptor>  descriptors = (ArrayList<BluetoothGattDescriptor>) char_battery.getDescriptors();
                int totalDescriptors = descriptors.size();
                for (int i = 0; i < totalDescriptors; i++)
                {
                    BluetoothGattDescriptor nextDescriptor = descriptors.get(i);
                    descriptorWriteQueue.add(nextDescriptor);
                }
            }
        }

        if (descriptorWriteQueue.size() > 0)
        {
            BluetoothGattDescriptor firstDescriptor = descriptorWriteQueue.element();
            writeGattDescriptor(gatt, firstDescriptor);
        }
        else
        {
            synchronized(lockNotifications)
            {
                if (deviceNotifications != null) deviceNotifications.deviceReady(gatt.getDevice());
            }
        }
    }

    public void writeGattDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor)
    {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void clearService()
    {
        service_fed0 = null;
        service_f000 = null;
        service_f002 = null;
        service_battery = null;
        
        char_fed1 = null;
        char_fed2 = null;
        char_f800 = null;
        char_battery = null;
    }
    
    private void setupLeScanCallback()
    {
        LeScanCallback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord)
            {
                if (device == null)
                {
                    return;
                }

                final String name = device.getName();
                if (name == null)
                {
                    return;
                }

                if (!(name.startsWith("")))
                {
                    return;
                }
                
                String shortMAC = getShortMac(device.getAddress());
                if (shortMAC == null)
                {
                    return;
                }

                if (name.contains(shortMAC))
                {
                    if (deviceList != null) deviceList.setDevice(device);
                }
            }
        };
    }

    private String getShortMac(String MAC)
    {
        if (MAC == null) return null;
        
        String[] tempMac = MAC.split(":");
        if (tempMac.length < 2) return null;
        
        int num = tempMac.length - 1;
        
        MAC = tempMac[num-1] + tempMac[num];
        
        return MAC.toUpperCase();
    }
    
    private int convertBatteryLevel(int level)
    {
        if (level >= 60)
        {
            return 100;
        }
        else if (level >= 56)
        {
            return 80;
        }
        else if (level >= 49)
        {
            return 60;
        }
        else if (level >= 44)
        {
            return 40;
        }
        else if (level >= 37)
        {
            return 20;
        }
        else if (level >= 10)
        {
            return 10;
        }
        else
        {
            return 1;
        }
    }
}
