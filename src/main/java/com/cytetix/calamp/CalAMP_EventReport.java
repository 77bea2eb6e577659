/*
 * Builds the payload of a SAFETYLINK_EVENT message. The payload is a fixed 36-byte block with
 * times, position, accuracy, fix details, unit status and event code, then eight identity records
 * taken from stored credential and user settings, then any records the caller supplies. Each
 * record is a 2-byte type, a 2-byte length and the value, produced by makeEventData from a
 * DATA_TYPES entry. Both constructors pass through makeEvent, which also points offsetToFixStatus
 * at the fix-type byte so that buildMessage can later set or clear its historic bit.
 */
package com.cytetix.calamp;

import android.content.Context;

import com.cytetix.calamp.CalAMP_Constants.DATA_TYPES;
import com.cytetix.calamp.CalAMP_Constants.EVENT_CODE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.MESSAGE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.SERVICE_TYPE;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.UserInformationOptions;
import com.cytetix.location.LocationPosition;

import java.util.List;

public class CalAMP_EventReport extends CalAMP_EventBasic {
  private static final String TAG = "CalAMP_EventReport";

    private static final boolean EnableLog = false;

  /**
   * Bytes in front of each record's value: 2 for the type and 2 for the length.
   */
  private static final int					DATA_OVERHEAD = 4;
  /**
   * Slot 0 holds the fixed block and slots 1 to 8 hold the identity records.
   */
  private static final int					STANDARD_PARTS = 9;
  /**
   * Adds up to 36 bytes. The fields are written in this order, so the fix-quality byte lands at
   * offset 30 and the fix-type byte at offset 31.
   */
  private static final int					EVENT_REPORT_DATA_SIZE = 
      4 +     // epoch time
      4 +     // location fix time
      4 +     // latitude
      4 +     // longitude
      4 +     // altitude
      4 +     // speed
      2 +     // heading
      2 +     // horizontal accuracy
      2 +     // altitude accuracy
      1 +     // fix quality
      1 +     // fix type
      2 +     // calamp unit status
      2;      // event code

  /**
   * initEventTime chooses whether the first time field holds this object's creation time or the
   * fix time of locationPosition. The partData records are appended as given, and null entries are
   * skipped.
   */
  public CalAMP_EventReport(EVENT_CODE_TYPE eventType, LocationPosition locationPosition, byte[][] partData, boolean initEventTime, Context context) {
    super(context);
    
    makeEvent(eventType, locationPosition, partData, initEventTime, context);
  }

  /**
   * Turns each ParameterPair into a record with makeEventData and always uses the creation time as
   * the event time. A null or empty list appends nothing.
   */
  public CalAMP_EventReport(EVENT_CODE_TYPE eventType, LocationPosition locationPosition, List<ParameterPair> params, Context context) {
    super(context);
    
    int n = params != null ? params.size() : 0;
    byte[][] partData = n != 0 ? new byte[n][] : null;
    
    for (int i = 0; i < n; ++i) {
      ParameterPair param = params.get(i);
      partData[i] = makeEventData(param.getType(), param.getValue());
    }
    
    makeEvent(eventType, locationPosition, partData, true, context);
  }
  
  /**
   * Builds eventData in three stages: the fixed block, the identity records, then the extra
   * records. All lengths are totalled first so that one exactly sized array holds everything.
   */
  private void makeEvent(EVENT_CODE_TYPE eventType, LocationPosition locationPosition, byte[][] partData, boolean initEventTime, Context context) {
    serviceType = SERVICE_TYPE.ACK;
    messageType = MESSAGE_TYPE.SAFETYLINK_EVENT;
    this.eventType = eventType;

    aloneActionType = EVENT_CODE_TYPE.getAloneActionType(eventType);
    
    int index = 0;
    
    int len = 0;

    // The extra records are totalled before anything is built; null entries count as zero here and
    // are skipped later during copying.
    if (partData != null) {
      for (int i = 0; i < partData.length; ++i) {
        len += (partData[i] == null) ? 0 : partData[i].length;
      }
    }
      
    byte[][] data = new byte[STANDARD_PARTS][];
    
    data[0] = new byte[EVENT_REPORT_DATA_SIZE];
    
    if (locationPosition != null) {
      int unitStatus;
      
      // Kept as a separate object so that later changes to the caller's position do not reach the
      // event.
      this.eventLocation = new LocationPosition(locationPosition);        

      //
      // The event time is either the creation time of this event or the GPS fix time;
      // the GPS fix time always follows it.
      //
      index += (initEventTime)
                ? saveTimeAsScaledInt(eventTime, data[0], index)
                : saveTimeAsScaledInt(locationPosition.GetPosition().getTime(), data[0], index);
                  
      index += saveTimeAsScaledInt(locationPosition.GetPosition().getTime(), data[0], index);
      
      index += saveCoordinateAsScaledInt(locationPosition.GetPosition().getLatitude(), data[0], index);
      index += saveCoordinateAsScaledInt(locationPosition.GetPosition().getLongitude(), data[0], index);
      index += saveAltitudeAsScaledInt(locationPosition.GetPosition().getAltitude(), data[0], index);
      index += saveSpeedAsScaledInt(locationPosition.GetPosition().getSpeed(), data[0], index);
      index += saveHeading2AsScaledShort(locationPosition.GetPosition().getBearing(), data[0], index);
      index += saveAccuracyAsScaledUShort(locationPosition.GetPosition().getAccuracy(), data[0], index);
      index += saveAccuracyAsScaledUShort(locationPosition.GetPosition().getAccuracy(), data[0], index);
      // The satellite count goes into the fix-quality byte and is truncated to 8 bits.
      data[0][index++] = (byte)locationPosition.GetSatelliteCount();     // fix quality 
      // index is 31 at this point: the fix-type byte that buildMessage patches with the 0x20
      // historic bit for SAFETYLINK_EVENT.
      offsetToFixStatus = index;

      // The flag bits are 0x10 for no altitude, 0x04 for a last-known position that is valid and
      // accurate, and 0x08 for a fix that is invalid or has bad accuracy. For example, a valid,
      // accurate last-known fix without altitude gives 0x14.
      int fixType = 0;
      if (locationPosition.GetPosition().hasAltitude() == false)
        fixType |= 0x10; 

      if ((locationPosition.IsValid()) && (!locationPosition.IsAccuracyBad())) {
        if (locationPosition.IsLastKnown())
          fixType |= 0x04;
      }
      else {
        fixType |= 0x08;
      }

      data[0][index++] = (byte)fixType;

      // Reads eventUnitStatus through the base getter.
      unitStatus = super.getUnitStatus();
      index += saveAsShort(unitStatus, data[0], index);  
      
      index += saveAsShort(eventType.value, data[0], index);
    }
    else {
      // No location: the time and event code are sent with zeroed position fields
      index += saveTimeAsScaledInt(eventTime, data[0], index);
      // The fix time and all position fields are zero, and both accuracies are written as 0 rather
      // than the NaN marker.
      index += saveTimeAsScaledInt(0, data[0], index);
      index += saveCoordinateAsScaledInt(0.0, data[0], index);
      index += saveCoordinateAsScaledInt(0.0, data[0], index);
      index += saveAltitudeAsScaledInt(0.0, data[0], index);
      index += saveSpeedAsScaledInt(0.0f, data[0], index);
      index += saveHeading2AsScaledShort(0.0f, data[0], index);
      index += saveAccuracyAsScaledUShort(0.0f, data[0], index);
      index += saveAccuracyAsScaledUShort(0.0f, data[0], index);
      data[0][index++] = 0;     // fix quality 
      // Same offset, 31, as in the located branch, so buildMessage patches the same byte whether
      // or not a location was given.
      offsetToFixStatus = index;
      // 8 is the same bit that marks an invalid fix in the located branch.
      data[0][index++] = 8;     // fix type
      
      int unitStatus = super.getUnitStatus();
      index += saveAsShort(unitStatus, data[0], index);  
      
      index += saveAsShort(eventType.value, data[0], index);
    }

    
    //
    // "Identity" data such as callsign, username, device details...
    //
    index = 1;
    // Slots 1 to 8 are filled in this fixed order; text values are cut and encoded by
    // makeEventData.
    CredentialOptions cred = new CredentialOptions(context);
    UserInformationOptions user = new UserInformationOptions(context);
    
    data[index++] = makeEventData(CalAMP_Constants.DATA_TYPES.CALLSIGN, cred.getString(CredentialOptions.Options.Callsign, ""));
    data[index++] = makeEventData(CalAMP_Constants.DATA_TYPES.USER_NAME, user.getString(UserInformationOptions.Options.UserName, ""));
    data[index++] = makeEventData(CalAMP_Constants.DATA_TYPES.VEHICLE_ID, user.getString(UserInformationOptions.Options.VehicleId, ""));
    data[index++] = makeEventData(CalAMP_Constants.DATA_TYPES.PHONE_NUMBER, user.getString(UserInformationOptions.Options.PhoneNumber, ""));
    data[index++] = makeEventData(CalAMP_Constants.DATA_TYPES.REGISTRATION_DOMAIN, cred.getString(CredentialOptions.Options.Domain, ""));
    data[index++] = makeEventData(CalAMP_Constants.DATA_TYPES.REGISTRATION_ID, cred.getString(CredentialOptions.Options.Callsign, ""));
    data[index++] = makeEventData(CalAMP_Constants.DATA_TYPES.REGISTRATION_PASSWORD, cred.getString(CredentialOptions.Options.EncryptedPassword, ""));
    data[index++] = makeEventData(CalAMP_Constants.DATA_TYPES.DEVICE_TYPE, "SP");

    // Every one of the nine slots has to hold an array here, because each length is read.
    int dataLen = 0;
    
    for (int i = 0; i < data.length; ++i) {
      dataLen += data[i].length;
    }
    
    // The array is sized to the standard parts plus the extra records counted earlier, so the
    // copies below fill it exactly.
    eventData = new byte[dataLen + len];
      
    index = 0;

    for (int i = 0; i < data.length; ++i) {
      index += saveArrayBytes(data[i], eventData, index);
    }
    
    if (partData != null) {
      for (int i = 0, length = partData.length; i < length; ++i) {
        if (partData[i] != null) {
          index += saveArrayBytes(partData[i], eventData, index);
        }
      }
    }
  }
  
  /**
   * Encodes one record as a 2-byte type code, a 2-byte length and then the value. It returns null
   * for a null value or for a type not handled below. The cast applied to value depends on the
   * type and must match it: byte[] for DATA_UINT8, String for the other text types, and the
   * numeric box types in the later cases.
   */
  private byte[] makeEventData(DATA_TYPES eventDataType, Object value) {
    byte[]	eventData;
    
    if (value == null)
      return null;

    switch(eventDataType) {
      case REGISTRATION_DOMAIN					:
      case REGISTRATION_ID					    :
      case REGISTRATION_PASSWORD        :
      case CALLSIGN                     :
      case VEHICLE_ID							      :
      case PHONE_NUMBER							    :
      case PENDANT_ID							      :
      case PENDANT_SERIAL_NUMBER        :
      case HAZARD_COMMENTS              :
      case USER_NAME                    :
      case MANUAL_LOCATION              :
      case MONITOR_NOTE                 :
      case DEVICE_TYPE                  :
      case DATA_CHAR                    :
      case DATA_UINT8										:
      case LEVEL_2_CONTACT              :
      case LEVEL_3_CONTACT              :
      case LEVEL_4_CONTACT              :    
        byte[]	data;
        int length;

        // Text and byte values are cut to the type's maximumSize. For example, a 30-character
        // value with a maximumSize of 20 keeps its first 20 characters and writes a length of 20.
        length = eventDataType.maximumSize;
        if (eventDataType == DATA_TYPES.DATA_UINT8)
          length = Math.min(((byte[])value).length, length);
        else if (eventDataType == DATA_TYPES.MANUAL_LOCATION) {
          // Manual location text is trimmed and its newlines are turned into spaces before it is
          // measured.
          value = cleanString((String)value);
          length = Math.min(((String)value).length(), length);
        }
        else if ((eventDataType == DATA_TYPES.CALLSIGN) || (eventDataType == DATA_TYPES.REGISTRATION_DOMAIN) || (eventDataType == DATA_TYPES.REGISTRATION_ID)) {
          // These identifiers are upper-cased before they are measured and copied.
          value = ((String)value).toUpperCase();
          length = Math.min(((String)value).length(), length);
        }
        else
          length = Math.min(((String)value).length(), length);
          
          
        data = new byte[length + DATA_OVERHEAD];
        
        int index = 0;
        
        index += saveAsShort(eventDataType.value, data, index);
        index += saveAsShort(length, data, index);
        
        // Each char is narrowed to its low byte, so characters above 0xFF are not kept intact.
        for (int i = 0; i < length; ++i) {
          if (eventDataType == DATA_TYPES.DATA_UINT8)
            data[index++] = ((byte[])value)[i];
          else
            data[index++] = (byte)((String)value).charAt(i);
        }
        
        eventData = data;
        break;
      // Fixed-size numbers write dataSize as the length. The (int) cast unboxes value, so it must
      // be an Integer here.
      case HAZARD_TIMER_DURATION		:
      case DATA_UINT16							:
      case DATA_INT16								:
      	index = 0;
      	
      	data = new byte[eventDataType.dataSize + DATA_OVERHEAD];
      	
      	index += saveAsShort(eventDataType.value, data, index);
        index += saveAsShort(eventDataType.dataSize, data, index);

        index += saveAsShort((int)value, data, index);
        
        eventData = data;
        break;
      case STOP_MONITORING_TIME	:
      case DATA_INT32						:
      case DATA_UINT32					:
      case TZ_OFFSET_SECONDS 		:
      	index = 0;
      	
      	data = new byte[eventDataType.dataSize + DATA_OVERHEAD];
      	
      	index += saveAsShort(eventDataType.value, data, index);
        index += saveAsShort(eventDataType.dataSize, data, index);

        index += saveAsInt((int)value, data, index);
        
        eventData = data;
        break;
      // value must be a Long, and it is written as eight big-endian bytes.
      case DATA_INT64						:
      case DATA_UINT64					:
        index = 0;
        
        data = new byte[eventDataType.dataSize + DATA_OVERHEAD];
        
        index += saveAsShort(eventDataType.value, data, index);
        index += saveAsShort(eventDataType.dataSize, data, index);

        index += saveAsLong(((Long)value).longValue(), data, index);
        
        eventData = data;
        break;
      // Sends the raw IEEE 754 bits of the Float as a 4-byte integer.
      case DATA_FLOAT						:
        index = 0;
        
        data = new byte[eventDataType.dataSize + DATA_OVERHEAD];
        
        index += saveAsShort(eventDataType.value, data, index);
        index += saveAsShort(eventDataType.dataSize, data, index);

        index += saveAsInt(Float.floatToIntBits(((Float)value).floatValue()), data, index);
        
        eventData = data;
        break;
      case DATA_DOUBLE					:
        index = 0;
        
        data = new byte[eventDataType.dataSize + DATA_OVERHEAD];
        
        index += saveAsShort(eventDataType.value, data, index);
        index += saveAsShort(eventDataType.dataSize, data, index);

        // Sends the raw IEEE 754 bits of the Double as an 8-byte long.
        index += saveAsLong(Double.doubleToLongBits((Double)value), data, index);
        
        eventData = data;
        break;
      default										:
      	return null;
    }
    
    return eventData;
  }
  
  /**
   * A null value becomes the empty string; otherwise the text is trimmed and its newlines are
   * replaced by spaces.
   */
  private static String cleanString(String value) {
    if (value != null)
      value = value.trim().replace('\n', ' ');
    else
      value = "";
    
    return value;
  }
  
}
