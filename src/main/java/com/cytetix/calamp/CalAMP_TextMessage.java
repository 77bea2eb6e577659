/*
 * Carries a SafetyLink text message in both directions. One constructor decodes a received body
 * into a MessageRecord, and the other encodes a recipient and text into eventData for sending.
 * Both use key/length/value parts, each with a 16-bit key and a 16-bit length, where key 1 is the
 * time, key 2 the name field and key 3 the text. Decoding advances the shared cursor frameIndex[1]
 * through extractPart and the getUINT and getString readers.
 */
package com.cytetix.calamp;

import android.content.Context;

public class CalAMP_TextMessage extends CalAMP_EventBasic {
    // Contents of message field (key)
    public static final int MESSAGE_TIME    = 1;    // Time of message
    public static final int MESSAGE_FROM    = 2;    // Origin of message
    public static final int MESSAGE_TEXT    = 3;    // Message text

    /**
     * isValid reports this record, which the decoding constructor marks valid only after every
     * part has been read.
     */
    private MessageRecord messageRecord = new MessageRecord(false, 0, 0, null, null, true);

    // used to create this event
    public CalAMP_TextMessage(byte[] frame, int[] frameIndex, Context applicationContext) {
        super(applicationContext);
        // Four bytes are needed for even one part header, so a shorter body leaves the message
        // invalid.
        if (frameIndex[0] - frameIndex[1] < 4) {
            return;
        }

        // Loops while more than one byte remains, so a single trailing byte is left unread. Any
        // failing part aborts with the record still invalid. There is no check that all three keys
        // appear, and a repeated key overwrites the earlier value.
        while (frameIndex[0] - frameIndex[1] > 1) {
            if (!extractPart(frame, frameIndex)) {
                return;
            }
        }
        // The id comes from the local clock, not from the frame.
        messageRecord.setId(System.currentTimeMillis());
        messageRecord.setValidity(true);
    }

    // used when sending a new message
    public CalAMP_TextMessage(String to, String text, Context applicationContext) {
        super(applicationContext);

        messageRecord.set(true, System.currentTimeMillis(), eventTime, to, text, true);
        serviceType = CalAMP_Constants.SERVICE_TYPE.ACK;
        messageType = CalAMP_Constants.MESSAGE_TYPE.SAFETYLINK_TEXT_MESSAGE;

        // Compute length of message
        int msgLen = (2 + 2 + 4) + (2 + 2 + to.length()) + (2 + 2 + text.length());
        eventData =  new byte[msgLen];
        int offset = 0;

        // time, origin and text fields, each as key, length, value
        offset += saveAsShort(1, eventData, offset);
        offset += saveAsShort(4, eventData, offset);
        offset += saveTimeAsScaledInt(eventTime, eventData, offset);

        // Key 2 carries the recipient here, while the decoder stores key 2 through setFrom.
        offset += saveAsShort(2, eventData, offset);
        offset += saveAsShort(to.length(), eventData, offset);
        offset += saveArrayBytes(getBytes(to), eventData, offset);

        offset += saveAsShort(3, eventData, offset);
        offset += saveAsShort(text.length(), eventData, offset);
        saveArrayBytes(getBytes(text), eventData, offset);
    }

    public boolean isValid() {
        return messageRecord.isValid();
    }

    public MessageRecord getMessage() {
        return new MessageRecord(messageRecord);
    }

    public long getMessageDate() {
        return messageRecord.getDate();
    }

    public String getMessageFrom() {
        return messageRecord.getFrom();
    }

    public String getMessageText() {
        return messageRecord.getText();
    }

    /**
     * Reading key and length moves the cursor 4 bytes, then the value must fit in what remains.
     * Any key other than 1, 2 or 3 rejects the whole message.
     */
    private boolean extractPart(byte[] data, int[] frameIndex) {
        if (frameIndex[0] - frameIndex[1] < 4) {
            return false;       // Insufficent buffer
        }
        int messageKey = getUINT_16(data, frameIndex, 2);
        int valueLen = getUINT_16(data, frameIndex, 2);

        if (frameIndex[0] - frameIndex[1] < valueLen) {
            return false;
        }
        switch (messageKey) {
            case MESSAGE_TIME:
                // The time is sent in seconds and scaled to milliseconds. For example, bytes 00 00
                // 01 2C give 300, stored as 300000.
                messageRecord.setDate(getUINT_32(data, frameIndex, valueLen) * 1000L);
                break;

            case MESSAGE_FROM:
                messageRecord.setFrom(getString(data, frameIndex, valueLen));
                break;

            case MESSAGE_TEXT:
                messageRecord.setText(getString(data, frameIndex, valueLen));
                break;

            default:
                // Unknown key, reject the message
                return false;
        }
        return true;
    }

    /**
     * Reads the given number of bytes big-endian, advancing the shared cursor by each byte read.
     */
    private int getUINT_16(byte[] buf, int[] index, int bytes) {
        int res = 0;

        for (int i = 0; i < bytes; i++) {
            res = (res << 8) | (((int) buf[index[1]++]) & 0xff);
        }
        return res;
    }

    /**
     * Reads at most 4 bytes, because more would not fit in the int result.
     */
    private int getUINT_32(byte[] buf, int[] index, int bytes) {
        int res = 0;

        if (bytes > 4) {
            bytes = 4;
        }
        for (int i = 0; i < bytes; i++) {
            res = (res << 8) | (((int) buf[index[1]++]) & 0xff);
        }
        return res;
    }

    /**
     * Each byte is masked to 0..255 before conversion, so byte values map one-to-one to chars 0 to
     * 255.
     */
    private String getString(byte[] buf, int[] index, int bytes) {
        String res = "";

        if (bytes == 0) {
            return "";
        }
        for (int i = 0; i < bytes; i++) {
            res += (char) (buf[index[1]++] & 0xff);
        }
        return res;
    }

    /**
     * Keeps only the low 8 bits of each char, giving one byte per char to match the lengths
     * computed from length(). Null or empty input returns null.
     */
    private byte[] getBytes(String msg) {
        if ((msg == null) || (msg.length() == 0)) {
            return null;
        }
        byte[] res = new byte[msg.length()];

        for (int i = 0; i < msg.length(); i++) {
            res[i] = (byte)msg.charAt(i);
        }
        return res;
    }
}
