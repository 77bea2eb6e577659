/*
 * Records one ACK/NAK request: when it was made, its ack type, and the sequence number and message
 * type it refers to. deltaTime gives the time elapsed since then.
 */
package com.cytetix.calamp;

// tracks a CalAMP ACK/NAK request

public class CalAMP_AckNakData {

    public long messageTime;
    public CalAMP_Constants.ACK_NAK_TYPE ackType;
    public int requestMessageSequenceNumber;
    public CalAMP_Constants.MESSAGE_TYPE requestMessageType;

    public CalAMP_AckNakData( long currentTime,
                              CalAMP_Constants.ACK_NAK_TYPE requestType,
                              int messageSequenceNumber,
                              CalAMP_Constants.MESSAGE_TYPE messageType ) {

        messageTime = currentTime;
        ackType = requestType;
        requestMessageSequenceNumber = messageSequenceNumber;
        requestMessageType = messageType;
    }

    // returns absolute difference between the given time and messageTime
    public long deltaTime( long time1 ) {
        // Taking max minus min keeps the result non-negative whichever time is later; 1000 and
        // 1250 give 250 either way.
        long max = Math.max( time1, messageTime );
        long min = Math.min( time1, messageTime );
        return ( max - min );
    }
}
