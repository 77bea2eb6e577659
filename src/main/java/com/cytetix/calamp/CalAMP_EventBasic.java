/*
 * Holds the fields shared by outgoing event messages and serializes them into a send buffer.
 * Subclasses fill serviceType, messageType and eventData. buildMessage then patches the historic
 * bit inside eventData at offsetToFixStatus, prefixes an options header, the service type, the
 * message type and a 16-bit sequence number, and records which sequence number it used. The static
 * save helpers write scaled values big-endian into an array at an offset and return the number of
 * bytes written, so callers chain them by adding each result to a running index.
 */
package com.cytetix.calamp;

import android.content.Context;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.EVENT_CODE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.MESSAGE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.SERVICE_TYPE;
import com.cytetix.location.LocationPosition;

public class CalAMP_EventBasic {
  /**
   * Value held in messageId until setMessageId is called.
   */
  private static final int  UNDEFINED_MESSAGE_ID  = -1;
  
	protected SERVICE_TYPE			serviceType = SERVICE_TYPE.UNDEFINED;
	protected MESSAGE_TYPE			messageType = MESSAGE_TYPE.UNDEFINED;
  protected int               sequenceNumber = -1;
  /**
   * Set by buildMessage to the sequence number written in the last successful build, and stays -1
   * until then.
   */
  protected int               sequenceNumberUsed = -1;
	protected byte[]    	      eventData = null;
	/**
	 * Creation time in epoch milliseconds, captured when the object is built; subclasses may
	 * serialize it as whole seconds.
	 */
	protected long              eventTime = System.currentTimeMillis();
	/**
	 * Index into eventData of the byte holding the historic flag; -1 means
	 * there is none to patch.
	 */
	protected int               offsetToFixStatus = -1;
	/**
	 * Chooses whether buildMessage sets or clears the historic bit; nothing in this class resets
	 * it once setHistoric has been called.
	 */
	protected boolean           markAsHistoric = false;
	protected ALONE_ACTION_TYPE aloneActionType = ALONE_ACTION_TYPE.NULL;
  protected EVENT_CODE_TYPE   eventType = EVENT_CODE_TYPE.UNKNOWN;  
  protected int               messageId = UNDEFINED_MESSAGE_ID;
  protected LocationPosition	eventLocation = null;
  /**
   * Returned by getUnitStatus; no code in this class assigns it, so it stays 0 unless a subclass
   * does.
   */
  protected int               eventUnitStatus = 0;
  
	public CalAMP_EventBasic(Context context) {
	}
	
	public EVENT_CODE_TYPE getEventType() {
	  return eventType;
  }
  
  public SERVICE_TYPE getServiceType() {
    return serviceType;
  }

  public MESSAGE_TYPE getMessageType() {
    return messageType;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public int getSequenceNumberUsed() {
    return sequenceNumberUsed;
  }

  public byte[] getEventData() {
    return eventData;
  }

  public long getEventTime() {
    return eventTime;
  }
  
  public int getMessageId() {
    return messageId;
  }

  public int getUnitStatus() {
    return this.eventUnitStatus;
  }

  public ALONE_ACTION_TYPE getAloneActionType() {
    return aloneActionType;
  }
  
  /**
   * Returns a LocationPosition newly constructed from the stored one rather than the field itself,
   * or null when no location was recorded.
   */
  public LocationPosition getEventLocation() {
    if (eventLocation == null)
      return null;
    
    return new LocationPosition(eventLocation);
  }
  
  public void setHistoric() {
    markAsHistoric = true;
  }

  public void setMessageId(int mId) {
    messageId = mId;
  }

	/**
	 * Writes the whole message into buffer and returns its byte count. It returns 0 when the
	 * service or message type is undefined or the buffer is too small, and in those cases buffer
	 * and sequenceNumberUsed are not touched. Layout: the options header or a single 0x00, then
	 * the service type, the message type, the sequence number high byte then low byte, and then
	 * eventData. Example: with no options header and 52 bytes of eventData, the total is 4 + 1 +
	 * 52 = 57.
	 */
	public int buildMessage(int newSequenceNumber, CalAMP_OptionsHeader optionsHeader, byte[] buffer) {
	  int totalBytes = 0;
	  
	  if ((serviceType == SERVICE_TYPE.UNDEFINED) || (messageType == MESSAGE_TYPE.UNDEFINED))
	    return 0;
	  
	  // The flag is set in eventData, to which the offset is relative, before it is copied in.
	  if (this.offsetToFixStatus != -1) {
  	  // The historic flag sits at a different bit for each message type: 0x80 for MINI_EVENT, and
  	  // 0x20 for EVENT, LOCATE and SAFETYLINK_EVENT. Other message types are left unchanged.
  	  switch (messageType) {
        case MINI_EVENT 				:
  	      if (this.offsetToFixStatus >= 0) {
            if (markAsHistoric)
              eventData[this.offsetToFixStatus] = (byte)(eventData[this.offsetToFixStatus] | 0x80);
            else
              eventData[this.offsetToFixStatus] = (byte)(eventData[this.offsetToFixStatus] & ~0x80);
  	      }
  	      break;
  	    case EVENT  							:
        case LOCATE                         :
        case SAFETYLINK_EVENT				:
  	      if (this.offsetToFixStatus >= 0) {
            if (markAsHistoric)
              eventData[this.offsetToFixStatus] = (byte)(eventData[this.offsetToFixStatus] | 0x20);
            else
              eventData[this.offsetToFixStatus] = (byte)(eventData[this.offsetToFixStatus] & ~0x20);
  	      }
  	      break;  	      
  	    default             							:
  	      break;
  	  }
	  }
	  
    // The 4 bytes cover the service type, the message type and the two sequence-number bytes. The
    // options header adds its own length, or 1 for the placeholder byte.
    int overhead = 4;
    overhead += (optionsHeader != null) ? optionsHeader.getLength() : 1;
    
    int len = (eventData != null) ? eventData.length : 0;
    totalBytes += overhead + len;
    
    if (totalBytes > buffer.length) {
      // this is an error
      return 0;
    }
      
    int index = 0;
    
    // index advances by the count that getCopy returns, so the fixed fields follow directly after
    // the header.
    if (optionsHeader != null)
      index += optionsHeader.getCopy(buffer);
    else
      buffer[index++] = 0x00; // assume length zero options header
    
    buffer[index++] = (byte)serviceType.value;
    
    buffer[index++] = (byte)messageType.value;

    // Only the low 16 bits of newSequenceNumber are sent; for example, 0x12345 is written as 0x23,
    // 0x45.
    buffer[index++] = (byte)((newSequenceNumber >> 8) & 0x0ff);
    buffer[index++] = (byte)(newSequenceNumber & 0x0ff);
    
    if (len > 0) {
      for (int i = 0; i < len; i++) {
        buffer[index++] = (byte)eventData[i];
      }
    }
    
    this.sequenceNumberUsed = newSequenceNumber;
    
    return totalBytes;
	}
	
  /**
   * Writes value as four big-endian bytes and returns 4; for example, 0x01020304 becomes 01 02 03
   * 04.
   */
  protected static int saveAsInt(int value, byte[] buf, int offset) {
    int index = 0;
    buf[offset + index++] = (byte)((value >> 24) & 0xff);    
    buf[offset + index++] = (byte)((value >> 16) & 0xff);
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Copies all of value into buf starting at offset and returns value.length, so buf needs that
   * many free bytes after offset.
   */
  protected static int saveArrayBytes(byte[] value, byte[] buf, int offset) {
    int totalBytes = value.length;
    int index = 0;
    
    while (index < totalBytes) {
      buf[offset] = value[index++];
      offset++;
    }
    
    return totalBytes;         
  }

  /**
   * Writes value as eight big-endian bytes, most significant first, and returns 8.
   */
  protected static int saveAsLong(long value, byte[] buf, int offset) {
    int index = 0;
    buf[offset + index++] = (byte)((value >> 56) & 0xff);    
    buf[offset + index++] = (byte)((value >> 48) & 0xff);
    buf[offset + index++] = (byte)((value >> 40) & 0xff);
    buf[offset + index++] = (byte)((value >> 32) & 0xff);
    buf[offset + index++] = (byte)((value >> 24) & 0xff);    
    buf[offset + index++] = (byte)((value >> 16) & 0xff);
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }
  
  /**
   * Writes the low 16 bits big-endian and returns 2; any higher bits are dropped.
   */
  protected static int saveAsShort(int value, byte[] buf, int offset) {
    int index = 0;
    
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Stores accuracy in hundredths and keeps only the low 16 bits; for example, 3.5 becomes 350,
   * written as 0x01 0x5E. Returns 2.
   */
  protected static int saveAccuracyAsScaledUShort(float accuracy, byte[] buf, int offset) {
    int value;
    
    // 0xffff marks an unknown accuracy
    if (Float.isNaN(accuracy))
      value = 0xffff;
    else
      value = (int)(accuracy * 100.0F);      
    
    int index = 0;
    
    buf[offset + index++] = (byte)((value >>> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Writes altitude in hundredths as a signed 32-bit value, with NaN written as 0; for example,
   * 150.5 becomes 15050.
   */
  protected static int saveAltitudeAsScaledInt(double altitude, byte[] buf, int offset) {
    if (Double.isNaN(altitude))
      altitude = 0.0;
    
    int value = (int)(altitude * 100.0);
    
    int index = 0;
    
    buf[offset + index++] = (byte)((value >> 24) & 0xff);
    buf[offset + index++] = (byte)((value >> 16) & 0xff);
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Writes degrees times 10^7 as a signed 32-bit value, with NaN written as 0. For example, 45.0
   * becomes 450000000, and 180 degrees (1.8e9) still fits in an int.
   */
  protected static int saveCoordinateAsScaledInt(double coordinate, byte[] buf, int offset) {
    if (Double.isNaN(coordinate))
      coordinate = 0.0;
    
    int value = (int)(coordinate * 1E07);      
    
    int index = 0;
    
    buf[offset + index++] = (byte)((value >> 24) & 0xff);
    buf[offset + index++] = (byte)((value >> 16) & 0xff);
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Writes tenths of HDOP in one byte, clamped to 0..255; for example, 2.5 becomes 25. NaN is
   * mapped to 25.5, which gives 255.
   */
  protected static int saveHDOPAsScaledByte(float hdop, byte[] buf, int offset) {
    if (Float.isNaN(hdop))
      hdop = 25.5F;
    
    int value = (int)(hdop * 10.0F);      

    if (value < 0)
      value = 0;
    else if (value > 0x0ff)
      value = 0x0ff;
    
    int index = 0;
    
    buf[offset + index++] = (byte)(value & 0x0ff);
    
    return index;         
  }

  /**
   * Writes whole degrees, truncated toward zero, in two bytes, with NaN written as 0.
   */
  protected static int saveHeadingAsScaledShort(float heading, byte[] buf, int offset) {
    int value;
    
    if (Float.isNaN(heading))
      value = 0;
    else
      value = (int)heading;
    
    int index = 0;
    
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Writes tenths of a degree in two bytes, with NaN written as 0; for example, 90.5 becomes 905.
   */
  protected static int saveHeading2AsScaledShort(float heading, byte[] buf, int offset) {
    int value;
    
    if (Float.isNaN(heading))
      value = 0;
    else
      value = (int)(heading * 10.0F);
    
    int index = 0;
    
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Scales speed by 3.6 into one byte. Any product above 127, such as 50 × 3.6, is written as 127.
   */
  protected static int saveSpeedAsScaledByte(float speed, byte[] buf, int offset) {
    int value = Float.isNaN(speed)
                  ? 0
                  : (int)(speed * 3.6F);
    
    if (value > 0x07f)
      value = 0x07f;
    else if (value < -128)
      value = (byte)-128;
    
    int index = 0;
    
    buf[offset + index++] = (byte)(value & 0x0ff);
    
    return index;         
  }

  /**
   * Writes speed in hundredths as a signed 32-bit value, with NaN written as 0; for example, 2.5
   * becomes 250.
   */
  protected static int saveSpeedAsScaledInt(float speed, byte[] buf, int offset) {
    if (Float.isNaN(speed))
      speed = 0;
    
    int value = (int)(speed * 100.0F);
    
    int index = 0;
    
    buf[offset + index++] = (byte)((value >> 24) & 0xff);
    buf[offset + index++] = (byte)((value >> 16) & 0xff);
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Converts milliseconds to whole seconds by truncation, then writes the low 32 bits big-endian;
   * for example, 1500 becomes 1.
   */
  protected static int saveTimeAsScaledInt(long time, byte[] buf, int offset) {
    int value = (int)(time / 1000);
    
    int index = 0;
    
    buf[offset + index++] = (byte)((value >> 24) & 0xff);
    buf[offset + index++] = (byte)((value >> 16) & 0xff);
    buf[offset + index++] = (byte)((value >> 8) & 0xff);
    buf[offset + index++] = (byte)(value & 0xff);
    
    return index;         
  }

  /**
   * Returns 0 in this class; subclasses may override it.
   */
  protected int getCalAMPUnitStatus() {
    return 0;
  }

  protected int getCalAMPCommunicationsStatus() {
    return 0;
  }
  
}
