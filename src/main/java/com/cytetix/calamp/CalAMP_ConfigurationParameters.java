/*
 * Parses one configuration-parameter record from a message buffer. The record holds an action
 * byte, a big-endian two-byte parameter ID, a big-endian two-byte length, and then that many data
 * bytes. The constructor advances the caller's offset as it reads. On any failed length check it
 * leaves actionRequest as ParameterNoRequest, so callers should test getActionRequested before
 * trusting the ID or data.
 */
package com.cytetix.calamp;

public class CalAMP_ConfigurationParameters {
    public static byte ParameterNoRequest	= (byte) 0xFF;
    public static byte ParameterReadRequest = 0x00;
    public static byte ParameterWriteRequest = 0x01;
    public static byte ParameterReadReport = 0x02;
    public static byte ParameterWriteReport = 0x03;

    private byte[] parameterData = null;
    private byte actionRequest = ParameterNoRequest;
    private int parameterID = 0;

    /**
     * Fewer than five bytes cannot hold the action, ID and length, so nothing is read; the offset
     * in indexes[1] is shared with the caller.
     */
    CalAMP_ConfigurationParameters( byte[] buffer, int[] indexes ) {
        // indexes[0] : message end
        // indexes[1] : offset

        if ( ( indexes[0] - indexes[1] ) < 5 )
            return;

        // get action
        actionRequest = buffer[indexes[1]++];

        // get parameter ID
        parameterID = ( ( buffer[indexes[1]] & 0xFF ) << 8 ) | ( buffer[indexes[1] + 1] & 0xFF );
        indexes[1] += 2;

        // get parameter length
        int parameterLength = ( ( buffer[indexes[1]] & 0xFF ) << 8 ) | ( buffer[indexes[1] + 1] & 0xFF );
        indexes[1] += 2;

        // make sure our length doesn't extend beyond end of message and length is two byte or more
        if( parameterLength > ( indexes[0] - indexes[1] ) || ( parameterLength < 2 )) {
            actionRequest = ParameterNoRequest;
            return;
        }

        // exactly four bytes must remain after the parameter data
        if ( parameterLength == 0 || ( ( indexes[0] - indexes[1] ) - parameterLength ) != 4 ) {
            actionRequest = ParameterNoRequest;
            return;
        }

        // now get parameter data
        parameterData = new byte[parameterLength];
        for ( int index = 0; index < parameterLength; index++ )
            parameterData[index] = buffer[indexes[1]++];
    }

    byte getActionRequested() {
        return actionRequest;
    }

    int getParameterID() {
        return parameterID;
    }

    byte[] getParameterData() {
        return parameterData;
    }
}
