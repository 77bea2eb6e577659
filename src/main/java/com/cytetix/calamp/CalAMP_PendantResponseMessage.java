package com.cytetix.calamp;

import android.content.Context;

public class CalAMP_PendantResponseMessage extends CalAMP_EventBasic
	{
	// Shared Fields
	private PendantResponseRecord pendantResponseRecord = new PendantResponseRecord(0, "", PendantResponseRecord.PendantResponseStatus.UNKNOWN, -1);
	
	public static final int PENDANT_TRANSMIT_SEQUENCE_NUMBER = 1;	// 16Bit INT
	public static final int PENDANT_SAFETYLINK_ID = 2;				// String same length as data
	public static final int PENDANT_RESPONSE_STATUS = 3;			// 8Bit INT
	
	/**
	 * pos[0] is the end of the data and pos[1] the read position, advanced as fields are read.
	 */
	public CalAMP_PendantResponseMessage(byte[] data, int[] pos, Context context)
		{
		super(context);
		
		if ((pos[0] - pos[1]) < (2 + 2))
			{ return; };

		// Reads ID, length, value fields until at most one byte is left; any bad field leaves the
		// record invalid.
		while ((pos[0] - pos[1]) > 1)
			{
			if (!extractPart(data, pos))
				{ return; }
			}

		pendantResponseRecord.setValidity(true);
		}
	
	// Returns a copy of the internal record
	public PendantResponseRecord getMessage()
		{ return new PendantResponseRecord(pendantResponseRecord); }
	
	public boolean isValid()
		{ return pendantResponseRecord.isValid(); }
	
	// checks the field id/length and extracts if length okay. Will return with error
	// if any of it fails
	private boolean extractPart(byte[] data, int[] position)
		{
		// Each field needs 2 bytes of ID and 2 bytes of length before its value.
		if ((position[0] - position[1]) < (2 + 2))
			{ return false; } // no room for id and length
		
		int localID = 0;
		int myLength = 0;
		localID = getUINT_16(data, position, 2);
		myLength = getUINT_16(data, position, 2);
		
		// The length check guards only against running past the end; the readers below decide how
		// many bytes they take.
		if (myLength > (position[0] - position[1]))
			{ return false; } // not enough data for indicated length
		
		switch (localID)
			{
			case PENDANT_TRANSMIT_SEQUENCE_NUMBER:
				pendantResponseRecord.setTransmitSequenceNumber(getUINT_16(data, position, myLength));
				break;
			case PENDANT_SAFETYLINK_ID:
				pendantResponseRecord.setPendantSafetyLinkPendantId(getString(data, position, myLength));
				break;
			case PENDANT_RESPONSE_STATUS:
				pendantResponseRecord.setResponseStatus(getUINT_8(data, position, myLength));
				break;
				
			default:
				// Unknown field IDs stop parsing, since their length cannot be trusted.
				return false;
			}
		
		return true;
		}
	
	private int getUINT_16(byte[] data, int[] pos, int len)
		{
		int retVal = 0;
		for (int count = 0; count < len; count++)
			{
			// Big endian; len above 4 shifts earlier bytes out of the int.
			retVal = ((retVal << 8) | (0x00FF & data[pos[1]]));
			++pos[1];
			}
		
		return retVal;
		}
	
	// reads a single byte, whatever the given length
	private byte getUINT_8(byte[] data, int[] pos, int len)
		{
		// Only one byte is consumed, so a longer length leaves the extra bytes to be read as the
		// next field.
		byte retVal = (byte) (0x00FF & data[pos[1]]);
		++pos[1];
		return retVal;
		}
	
	private String getString(byte[] data, int[] pos, int len)
		{
		String retVal = "";
		
		if (len == 0)
			{ return retVal; }
		
		while (len > 0)
			{
			--len;
			// Each byte becomes one char, with no multi byte decoding.
			retVal += (char)(data[pos[1]]);
			++pos[1];
			}
		
		return retVal;
		}
	}
