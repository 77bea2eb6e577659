/*
 * Decodes a template-response parameter write into three escalation contacts, an alert schedule
 * and an escalation ID. The constructor reads a 5-byte header at the shared cursor index[1]: an
 * action byte, a 16-bit parameter ID and a 16-bit length. It then copies the parameter bytes, and
 * extractData walks them as a 0xff marker followed by length-prefixed strings. getElementData
 * leaves each string in elementData, which extractData must read before the next call overwrites
 * it. valid becomes true only when every element decodes and passes its own isValid check.
 */
package com.cytetix.calamp;

public class CalAMP_TemplateResponseMessage {
    public static byte ParameterWriteRequest     = 1;
    public static byte ParameterReadRequest      = 0;
    public static byte ParameterNoRequest        = -1;
    public static byte ParameterReadReport       = 2;
    public static byte ParameterWriteReport      = 3;

    /**
     * Reset to ParameterNoRequest on any length failure, so a caller that checks for a write
     * request rejects frames that are too short or badly sized.
     */
    private byte actionRequest = ParameterNoRequest;
    private int parameterID;
    private byte[] templateData;
    private boolean valid;

    private EscalationContactInformation level2Contact;
    private EscalationContactInformation level3Contact;
    private EscalationContactInformation level4Contact;
    private EscalationAlertSchedule alertSchedule;
    private String escalationID;
    // local usage
    private String elementData;

    public CalAMP_TemplateResponseMessage(byte[] msg, int[] index) {
        parameterID = 0;
        templateData = null;
        valid = false;

        // index[0] is the frame length and index[1] is the read cursor, which this constructor
        // advances.
        if (index[0] - index[1] < 5) {
            return;     // Insufficient buffer to read header
        }
        actionRequest = msg[index[1]++];
        parameterID = ((msg[index[1]] & 0xff) << 8) | (msg[index[1] + 1] & 0xff);
        index[1] += 2;
        int paramLen = ((msg[index[1]] & 0xff) << 8) | (msg[index[1] + 1] & 0xff);
        index[1] += 2;

        // paramLen must be at least 2 and fit in the frame, and exactly 4 bytes must remain after
        // the data. For example, paramLen 20 passes with 24 bytes left after the header but fails
        // with 25.
        if ((paramLen > index[0] - index[1]) || (paramLen < 2)) {
            // Would read past buffer
            actionRequest = ParameterNoRequest;
            return;
        } else if ((paramLen == 0) || (index[0] - index[1] - paramLen != 4)) {
            // Does not have sufficient size for entire message
            actionRequest = ParameterNoRequest;
            return;
        }

        // read data
        templateData = new byte[paramLen];
        for (int i = 0; i < paramLen; i++) {
            templateData[i] = msg[index[1]++];
        }
        valid = extractData();
    }

    public byte getActionRequested() {
        return actionRequest;
    }

    public int getParameterID() {
        return parameterID;
    }

    public byte[] getParameterData() {
        return templateData;
    }

    public boolean isValid() {
        return valid;
    }

    public EscalationContactInformation getLevel2Contact() {
        return level2Contact;
    }

    public EscalationContactInformation getLevel3Contact() {
        return level3Contact;
    }

    public EscalationContactInformation getLevel4Contact() {
        return level4Contact;
    }

    public EscalationAlertSchedule getAlertSchedule() {
        return alertSchedule;
    }

    public String getEscalationID() {
        return escalationID;
    }

    /**
     * Elements are read in a fixed order. The first failure returns false and leaves every later
     * field null; bytes after the escalation ID are ignored.
     */
    private boolean extractData() {
        int currentPos = 0, dataLength;

        // Check if valid - must be sequential table
        if (templateData[currentPos++] != (byte)0xff) {
            return false;
        }

        // try to extract Level 2 Contact
        if ((dataLength = getElementData(templateData, currentPos)) <= 0) {
            return false;
        }
        currentPos += dataLength;
        level2Contact = new EscalationContactInformation(elementData);
        if (!level2Contact.isValid()) {
            return false;
        }

        // try to extract Level 3 Contact
        if ((dataLength = getElementData(templateData, currentPos)) <= 0) {
            return false;
        }
        currentPos += dataLength;
        level3Contact = new EscalationContactInformation(elementData);
        if (!level3Contact.isValid()) {
            return false;
        }

        // try to extract Level 4 Contact
        if ((dataLength = getElementData(templateData, currentPos)) <= 0) {
            return false;
        }
        currentPos += dataLength;
        level4Contact = new EscalationContactInformation(elementData);
        if (!level4Contact.isValid()) {
            return false;
        }

        // try to extract Alert Schedule
        if ((dataLength = getElementData(templateData, currentPos)) <= 0) {
            return false;
        }
        currentPos += dataLength;
        alertSchedule = new EscalationAlertSchedule(elementData);
        if (!alertSchedule.isValid()) {
            return false;
        }

        // try to extract Escalation ID
        if (getElementData(templateData, currentPos) <= 0) {
            return false;
        }
        escalationID = elementData;

        return true;
    }

    /**
     * Returns the bytes used, including the 2-byte length, or -1 when the length or value would
     * run past the array. For example, at offset 1 with bytes 00 05 the length is 5, the array
     * needs at least 8 bytes, and the result is 7. A zero length returns 2 with an empty
     * elementData, so empty elements pass the caller's check.
     */
    private int getElementData(byte[] dataToParse, int offset) {
        if ((dataToParse == null) || (dataToParse.length <= offset) || (dataToParse.length < offset + 2)) {
            return -1;
        }
        int dataLength = ((dataToParse[offset] & 0xff) << 8) | (dataToParse[offset + 1] & 0xff);
        if (dataToParse.length < offset + 2 + dataLength) {
            return -1;
        }
        offset += 2;
        elementData = "";
        // One char is added per byte, so the string length equals the encoded length.
        for (int i = 0; i < dataLength; i++) {
            elementData += (char) dataToParse[offset + i];
        }
        return dataLength + 2;
    }


}
