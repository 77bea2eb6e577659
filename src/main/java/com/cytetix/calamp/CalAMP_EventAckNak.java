package com.cytetix.calamp;

import android.content.Context;

import com.cytetix.common.Utilities;

/*
ACK/NAK typedef struct
{
uint8 type_of_message;  		** The event_message_type being ACK'd/NAK'd **
uint8 ack_nak_reason;   		** Optional reason for a NAK **
uint8 sequence_number;      ** The event_sequence_number being ACK'd/NAK'd **
} ack_nak_event_type;
*
ACK/NAK with CalAmp Version contained in the Data Array.
*/
public class CalAMP_EventAckNak extends CalAMP_EventBasic
{
	/**
	 * Builds an unacknowledged ACK/NAK. Bytes 0..2 follow the ack_nak struct; bytes 3..5 hold the
	 * app version.
	 */
	public CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE ackNakCode, CalAMP_Constants.MESSAGE_TYPE ackNakMessageType, int sequenceNumber,Context appContext) {
		super(appContext);
		this.serviceType=CalAMP_Constants.SERVICE_TYPE.NO_ACK;
		this.messageType=CalAMP_Constants.MESSAGE_TYPE.ACK_NAK;
		this.sequenceNumber=sequenceNumber;
		eventData = new byte[6];
		// The (byte) cast keeps the low 8 bits, so message ids 129..136 are sent as their unsigned
		// byte values.
		eventData[0] = (byte) ackNakMessageType.value;
		eventData[1] = (byte) ackNakCode.value;
		// Reason slot of the struct left as 0.
		eventData[2] = 0;
		long versionAsLong=Utilities.getApplicationVersionAsLong(appContext);
		// Each version part is taken from its own 16-bit group of the long and masked to 15 bits,
		// e.g. 0x0002_0005_0001_0000 gives 2.5.1.
		int major =((int) (versionAsLong >> 48)) & 0x7FFF,
				minor =((int) (versionAsLong >> 32)) & 0x7FFF,
				maintenance =((int) (versionAsLong >> 16)) & 0x7FFF;
				// When major exceeds 255, all three version bytes are sent as 0xFF; otherwise each
				// part goes out as its own byte.
				eventData[3]=(byte) (major>255 ? 0xFF:major);
				eventData[4]=(byte) (major>255 ? 0xFF:minor);
				eventData[5]=(byte) (major>255 ? 0xFF:maintenance);		
	}
}
