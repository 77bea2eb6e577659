package com.cytetix.calamp;

import com.cytetix.common.DeviceUID.DEVICE_ID_TYPE;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * Options header holding a BCD packed device ID, its type and an optional application name, built
 * from values or parsed from received bytes.
 */
public class CalAMP_OptionsHeader
	{
	// Shared Fields	
	private String id;
	private DEVICE_ID_TYPE type = DEVICE_ID_TYPE.UNDEFINED;
	private String applicationName;

	private byte[] header;

    public CalAMP_OptionsHeader(String idIn, DEVICE_ID_TYPE typeIn, String applicationNameIn)
    	{
		int slen = idIn.length();
		if (slen < 1)
			{ return; }
		
		if (typeIn == DEVICE_ID_TYPE.IMEI)
			{
			// strip out decimal points
			int position = 0;
			// Each dot is removed; a trailing dot is cut off instead of joined.
			while ((position = idIn.indexOf('.')) >= 0)
				{
				if (position == (idIn.length() - 1))
					{
					idIn = idIn.substring(0, position);
					}
				else
					{
					idIn = (idIn.substring(0, position) +
							idIn.substring(position + 1));
					}
				}
			}
		slen = idIn.length(); // in case this has changed
		
		if ((
			(typeIn != DEVICE_ID_TYPE.ESN) &&
			(typeIn != DEVICE_ID_TYPE.IMEI) &&
			(typeIn != DEVICE_ID_TYPE.MAC)
			))
			{
			// For any other ID type the header is a single zero mask byte and the fields stay
			// unset.
			header = new byte[1]; // If we do not know the ID, leave with an empty header
			header[0] = 0x00;
			return;
			}
		
		// Odd digit counts round up so the last byte can be padded with 0x0F; for example 15
		// digits take 8 bytes.
		if ((slen & 0x01) != 0)  // need an extra byte if it is an odd number of digits
			{ ++slen;	}
		
		int headerLen = (slen / 2) + 4; // mask, ID length, type length and type value plus the digits
		
		if ((applicationNameIn != null) &&
			(applicationNameIn.length() > 0))
			{
             // length byte plus the name
             headerLen += applicationNameIn.length() + 1;
			}
		
		header = new byte[headerLen];
		
		// 0x83 sets the ID and type bits; 0xC3 also sets the application name bit.
		if (applicationNameIn == null)
			{ header[0] = (byte) 0x83; }
		else if (applicationNameIn.length() > 0)
			{ header[0] = (byte) 0xC3; }
		else
			{ header[0] = (byte) 0x83; }
		
		header[1] = (byte) (slen / 2);
		
		
		int iterator = 0; // string index
		int myLoop = 0; // header index
		while (myLoop < (slen / 2))
			{
			// Any non digit character discards the whole header, so getLength returns 0
			// afterwards.
			byte datum = (byte) idIn.charAt(iterator++);
			if ((datum < '0') || (datum > '9'))
				{
				header = null;
				return; // did not process whole header!
				}
			
			// Digits go high nibble first; "35" packs to 0x35.
			datum = (byte) ((datum & 0x0F) << 4);
			
			if (iterator >= idIn.length())
				{ datum = (byte) (datum | 0x0F); }
			else
				{
				byte temp = (byte) idIn.charAt(iterator++);
				if ((temp < '0') || (temp > '9'))
					{
					header = null;
					return; // did not process whole header!
					}
				datum = (byte) (datum | (temp & 0x0F));
				}
			
			header[2 + myLoop++] = datum;;
			}
		
		// Type field is a length byte of 1 followed by the type value.
		header[2 + myLoop] = 0x01; // adding type
		header[2 + myLoop + 1] = (byte) typeIn.value;
		
		if ((applicationNameIn != null) &&
			(applicationNameIn.length() > 0))
			{
			iterator = 2 + myLoop + 2;
			// Name length is stored in one byte, so names over 255 characters wrap the length.
			header[iterator] = (byte) applicationNameIn.length();
			for (int count = 0; count < applicationNameIn.length(); count++)
				{
				header[++iterator] = (byte) applicationNameIn.charAt(count);
				}
			}
		
		id = idIn;
		type = typeIn;
		applicationName = applicationNameIn;
    	}
    
    
    /**
     * pos[0] is the number of bytes available and pos[1] receives how many bytes this header used.
     */
    public CalAMP_OptionsHeader(byte[] data, int[] pos)
		{
		if ((data == null) || (pos[0] < 2))
			{ return; }
		
		// With the top bit clear the byte is only a mask and the header is one byte long.
		if ((data[0] & 0x80) == 0x00)
			{
			// no dataMask means no ID
			header = new byte[1];
			header[0] = data[0];
			type = DEVICE_ID_TYPE.NONE;
			++pos[1];
			return;
			}
			
		int loopLim = 1;
		// Check for and step past ID
		byte dataMask = (byte) (data[0] & 0x7F);
		// Each set mask bit from bit 0 up stands for a field prefixed by its own length byte,
		// skipped here to find the header end.
		while (dataMask != 0)
			{
			if ((dataMask & 0x01) != 0)
				{
				try {
					loopLim += (data[loopLim] & 0xFF) + 1;
					}
				catch (Exception e)
					{ return; //processing failed
					}
				// Stops without a header when a field runs past the available data.
				if ((pos[0] < loopLim) || (data.length < loopLim))
					{ return; //processing failed
					}
				}
			dataMask >>= 1;
			}
		
		pos[1] = loopLim;
		header = new byte[loopLim];
		for (int count = 0; count < loopLim; count++)
			{
			header[count] = data[count];
			}
		
		
		loopLim = 1; // reused as index of the next unread byte in header
		if ((header[0] & 0x01) != 0)
			{
			int byteLoop = header[1] & 0xFF;
			byte[] stringBuilder = new byte[byteLoop * 2];
			int edex = 0;
			++loopLim; // step past the ID length
			for (int loop = 0; loop < byteLoop; loop++)
				{
				byte pair = header[loopLim++];
				
				// 0x30 turns each nibble into its ASCII digit.
				stringBuilder[edex++] = (byte) (0x30 | ((pair >> 4) & 0x0F));
				
				pair = (byte)(pair & 0x0F);
				
				if (pair == 0x0F)
					{ break; } // 0x0F pads an odd number of digits
				
				stringBuilder[edex++] = (byte) (0x30 | pair);
				}
	
			try {
				id = new String(stringBuilder, 0, edex, "UTF-8");
				} catch (UnsupportedEncodingException e1)
					{/* UTF-8 is always supported */}
			}
		
		// Reads the type only when bit 1 is set; the byte after the length byte is the type value.
		if ((header[0] &0x02) != 0)
			{
			if ((loopLim + 1) >= header.length)
				{ return; } // type does not fit in the header
			type = DEVICE_ID_TYPE.getEnum(header[++loopLim]); // skips the type length byte
			++loopLim;
			}
		
		// Bit 6 marks an application name stored as a length byte followed by one byte per
		// character.
		if ((header[0] &0x40) != 0)
			{
			if (loopLim >= header.length)
				{ return; } // name length does not fit in the header
			int len = header[loopLim++] & 0xFF;
			if (len > (header.length - loopLim))
				{ return; } // name does not fit in the header
			applicationName = "";
			for (int count = 0; count < len; count++)
				{
				applicationName += (char) header[loopLim++];
				}
			}
		}

    public String getApplicationName() {
		return applicationName;
	}
	
	public String getESN()
		{
		if (type != DEVICE_ID_TYPE.ESN)
			{ return null; }
		
		return id;
		}
	
	public String getID()
		{ return id; }
	
	
	public String getIMEI()
		{
		if (type != DEVICE_ID_TYPE.IMEI)
			{ return null; }
		
		return id;
		}

	public String getMAC()
		{
		if (type != DEVICE_ID_TYPE.MAC)
			{ return null; }
		
		return id;
		}
	
    public short getType() {
		return ((short) type.value);
	}
    
    public DEVICE_ID_TYPE getTypeEnum() {
		return type;
	}
	
	public int getLength()
		{
		if (header == null)
			{ return 0; }
		else
			{ return header.length; }
		}
	
	/**
	 * Returns 0 if data is too short, though bytes already copied stay written.
	 */
	public int getCopy(byte[] data)
		{
		for (int count = 0; count < header.length; count++)
			{
			try {
				data[count] = header[count];
				} catch (Exception e)
					{ return 0; }
			}

		return header.length;
		}
	
	public int getCopy(byte[] data, int start)
		{
		for (int count = 0; count < header.length; count++)
			{
			try {
				data[start++] = header[count];
				} catch (Exception e)
					{ return 0; }
			}
		return header.length;
		}
	
	/**
	 * Compares IDs as numbers, so leading zeros do not matter; typeIn is not checked.
	 */
	public boolean validateID(String idIn, DEVICE_ID_TYPE typeIn)
    	{
		try {
		
		if ((new BigInteger(id)).equals(new BigInteger(idIn)))
			{ return true; }
		
		} catch (NumberFormatException f)
			{/* not a number, will not match */}
		catch (NullPointerException g)
			{/* number null, something is wrong, but will not match */}

		return false;
    	}
	}
