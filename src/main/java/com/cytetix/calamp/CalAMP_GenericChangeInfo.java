/*
 * Builds the payload of an acknowledged generic-change-information event for one pendant. The
 * constructor gets each element's bytes from makeElementData and sizes eventData from the ID and
 * element lengths. It then writes a 2-byte ID length, the ID bytes, a 2-byte element count and
 * each non-empty element in turn.
 */
package com.cytetix.calamp;

import android.content.Context;

public class CalAMP_GenericChangeInfo extends CalAMP_EventBasic
	{
	public CalAMP_GenericChangeInfo(String pendantID,
			CalAMP_Constants.GENERIC_CHANGE_INFO_TYPE infoType, boolean value,
			Context context)
		{
		super(context);
		
		byte[][] infoData = {CalAMP_GenericChangeInfo.makeElementData(infoType, new Boolean(value)) };
		
		serviceType = CalAMP_Constants.SERVICE_TYPE.ACK;
		messageType = CalAMP_Constants.MESSAGE_TYPE.GENERIC_CHANGE_INFORMATION;
		
		// Generating Data
		int len = 2 + pendantID.length() + 2; // calculate length required
		// For a four-character ID and one Boolean element, len is 2 + 4 + 2 + 7 = 15; a null
		// element adds nothing.
		for (int i = 0; i < infoData.length; i++)
			{
			len += (infoData[i] == null)? 0: infoData[i].length;
			}

		eventData = new byte[len];
		int off = 0;
		off += saveAsShort(pendantID.length(), eventData, off);
		byte[] pid = pendantID.getBytes();
		System.arraycopy(pid, 0, eventData, off, pid.length); off+= pid.length;
		
		off += saveAsShort(infoData.length, eventData, off);

		for (int i = 0; i < infoData.length; i++)
			{
			if (infoData[i] == null || infoData[i].length == 0)
				{ continue; }
			System.arraycopy(infoData[i], 0, eventData, off, infoData[i].length);
			off += infoData[i].length;
			}
		}
	
	public static byte[] makeElementData(CalAMP_Constants.GENERIC_CHANGE_INFO_TYPE infoType, Object value)
		{
		if (value == null)
			{ return null; }
		
		switch (infoType)
			{
			// Need type check here, based off passed in type
			case SAFETY_TIMER_CONTROL:
    			{
    			if (!(value instanceof Boolean))
    				{ return null; }
    			// Layout is a 2-byte type, a 4-byte length of 1, then 0x01 for true or 0x00 for
    			// false.
    			byte[] data = new byte[2 + 4 + 1]; // Size of type plus, size and data = Boolean, 1 byte
    			int off = 0;
    			off += saveAsShort(infoType.value, data, off);
    			off += saveAsInt(1, data, off);
    			data[off] = (byte) ((((Boolean)value).booleanValue())?
    				0x01:
    				0x00);
    			return data;
    			}

			default:
				return null;
			}
		}
	}
