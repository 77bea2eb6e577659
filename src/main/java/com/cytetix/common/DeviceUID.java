package com.cytetix.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.math.BigInteger;

public class DeviceUID
    {
    // Device Id enumeration
    public static enum DEVICE_ID_TYPE // enum of device ID codes
    {
        NONE(0),        // None.
        ESN(1),         // Electronic Serial Number.
        IMEI(2),        // International Mobile Equipment Identity
        CALLSIGN(3),    // 8 character call sign.
        MAC(4),         // MAC address.
        UNDEFINED(-1);  // Undefined value.
        public int value; // Constructor argument as enum value.
        private DEVICE_ID_TYPE(int value) { this.value = value; } // Enum constructor.
        public static DEVICE_ID_TYPE getEnum(int Value)
            {
            DEVICE_ID_TYPE[] enumArray;

            enumArray = DEVICE_ID_TYPE.values();
            for (DEVICE_ID_TYPE myType : enumArray)
                {
                if (myType.value == Value)
                    return (myType);
                }
            return (UNDEFINED);
            }
        } 

    public DEVICE_ID_TYPE DeviceIdType = DEVICE_ID_TYPE.NONE;
    /**
     * Stays "0" when neither source yields an id.
     */
    public String DeviceId = "0";
    public BigInteger DeviceIdBig = null;

    // Constructor.
    public DeviceUID(Context mContext)
        {
        // Get the devices actual IMEI or possibly ESN.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();

        // Only checks for a non-empty string with at least one character other than '0'. Lengths
        // other than 10 or 15 keep type NONE but still set DeviceIdBig.
        if (isIMEIvalid(deviceId) == true)
            {
            // A 10 digit id is taken as an ESN, a 15 digit id as an IMEI.
            if (deviceId.length() == 10)
                {
                DeviceIdType = DEVICE_ID_TYPE.ESN;
                DeviceId = deviceId;
                }  
            else
            if (deviceId.length() == 15)
                {
                DeviceIdType = DEVICE_ID_TYPE.IMEI;
                DeviceId = deviceId;
                }  
            // Parsing fails if the id holds non-decimal characters, for example hex digits in some
            // ESNs; the Android id is then used instead.
            try
                {
                DeviceIdBig = new BigInteger(deviceId);
                }
            catch (NumberFormatException e)
                {
                DeviceIdType = DEVICE_ID_TYPE.NONE;
                DeviceId = "0";
                }
            }

        // Also reached when a valid id has an unexpected length, and then DeviceIdBig is
        // overwritten.
        if (DeviceIdType == DEVICE_ID_TYPE.NONE)
        { // means that the IMEI was invalid; fall back to the Android id as an alternate UID
          String mac = Settings.Secure.getString(mContext.getContentResolver(),
              android.provider.Settings.Secure.ANDROID_ID);

          try
          {
              // The Android id is parsed as hex and stored as its decimal string under type MAC. A
              // null or non-hex value leaves type NONE.
              DeviceIdBig = new BigInteger(mac, 16);
              DeviceId = DeviceIdBig.toString();
              DeviceIdType = DEVICE_ID_TYPE.MAC;
          }
          catch (Exception e)
          {
              DeviceIdType = DEVICE_ID_TYPE.NONE;
          }
      }
    }


    // Private method used to determined whether the IMEI is in a valid format.
    private boolean isIMEIvalid(String IMEI)
        {
        boolean retCode = false;  // Return value

        if (IMEI != null)
            if (IMEI.length() != 0)
                {
                int i;
    
                for (i = 0; i < IMEI.length(); i++)
                    {
                    if (IMEI.charAt(i) != '0')
                        {
                        // At least one non-zero digit.  It must be a valid number.
                        retCode = true;
                        break;
                        }
                    }
                }
    
        return (retCode);
        }

    }
