/*
 * Decodes one received CalAMP frame, sends it to a handler chosen by message type, and answers the
 * sender through the callback. processFrame owns the int[2] cursor frameSize, where slot 0 is the
 * frame length and slot 1 is the bytes consumed so far. The options header and each body parser
 * advance that cursor as they read, so every reader starts where the previous one stopped.
 * Handlers pass decoded content to the service with SignalService and reply with SendMessage,
 * while server acknowledgements go to ReceivedAckNak. Frames that fail the early checks are
 * dropped without a reply; malformed or unsupported bodies usually get a NAK.
 */
package com.cytetix.calamp;

import android.content.Context;

import com.cytetix.common.DeviceUID;

public class CalAMP_RxParser {
    private static final boolean EnableLog = false;
    private static final String TAG = "CalAMP_RxParser";
    /**
     * Slot indexes into frameSize: BYTES_READ holds the frame length and BYTES_CONSUMED is the
     * read cursor that the parsers advance.
     */
    private static final int BYTES_READ = 0;
    private static final int BYTES_CONSUMED = 1;

    private CalAMP_RxPacketCallback callback;
    private CommunicationsState communicationsState;
    private Context applicationContext;
    /**
     * Shared by every call and rewritten at the start of each processFrame, so calls on one
     * instance must not overlap.
     */
    private int[] frameSize = new int[2];

    public CalAMP_RxParser(CalAMP_RxPacketCallback callback, CommunicationsState communicationsState, Context applicationContext) {
        this.callback = callback;
        this.communicationsState = communicationsState;
        this.applicationContext = applicationContext;
    }

    /**
     * Frames shorter than 9 bytes are ignored before any counting, so rxTotal and rxTime only
     * reflect frames of at least 9 bytes.
     */
    public void processFrame(byte[] frame, int frameLen) throws InterruptedException {
        // Read once so that the statistics and the ack record handed to ReceivedAckNak carry the
        // same arrival time.
        long time = System.currentTimeMillis();
        if (frameLen < 9) {
            return;
        }
        // The statistics update is skipped when no state object was supplied.
        if (communicationsState != null) {
            communicationsState.rxTotal.incrementAndGet();
            communicationsState.rxTime.set(time);
        }

        // The cursor is reset from frameLen rather than frame.length, because the buffer may be
        // longer than the frame, and header parsing starts at byte 0.
        frameSize[CalAMP_RxParser.BYTES_READ] = frameLen;
        frameSize[CalAMP_RxParser.BYTES_CONSUMED] = 0;
        CalAMP_OptionsHeader optionsHeader;
        try {
            // Any exception while parsing the header drops the frame with no NAK.
            optionsHeader = new CalAMP_OptionsHeader(frame, frameSize);
        } catch (Exception e) {
            return;
        }
        if ((optionsHeader.getTypeEnum() == DeviceUID.DEVICE_ID_TYPE.UNDEFINED) || (optionsHeader.getID() == null)) {
            return;            // Bad ID length
        }
        // If the header consumed nothing, the position of the service-type byte is unknown, so the
        // frame is dropped.
        if (frameSize[CalAMP_RxParser.BYTES_CONSUMED] == 0) {
            return;
        }

        // Get service type and message type from header
        if (frameSize[CalAMP_RxParser.BYTES_READ] - frameSize[CalAMP_RxParser.BYTES_CONSUMED] - 4 < 0) {
            return;
        }
        // Each handled case clears this flag. If it is still set after the switch and the sender
        // asked for acknowledgement, a MESSAGE NAK is sent.
        boolean doAck = true; // Set non-correct message reception to force Ack sending
        CalAMP_Constants.SERVICE_TYPE serviceType = CalAMP_Constants.SERVICE_TYPE.getEnum(frame[(frameSize[CalAMP_RxParser.BYTES_CONSUMED]++)] & 0xff);
        CalAMP_Constants.MESSAGE_TYPE messageType = CalAMP_Constants.MESSAGE_TYPE.getEnum(frame[(frameSize[CalAMP_RxParser.BYTES_CONSUMED]++)] & 0xff);
        // The sequence number is big-endian. For example, bytes 0x01 0x2C give (1 << 8) | 44 =
        // 300.
        int sequenceNo = ((frame[frameSize[CalAMP_RxParser.BYTES_CONSUMED]] & 0xff) << 8) | (frame[frameSize[CalAMP_RxParser.BYTES_CONSUMED] + 1] & 0xff);
        frameSize[CalAMP_RxParser.BYTES_CONSUMED] += 2;
        // The ID is compared only after the header fields are consumed, and a mismatch drops the
        // frame silently rather than answering it.
        if (!optionsHeader.validateID(communicationsState.deviceId.get(), communicationsState.deviceIdType.get())) {
            return;
        }

        // process received message according to message type
        switch (messageType) {
            case ACK_NAK:
                calAMP_AckNak(frame, frameSize, messageType, sequenceNo, time);
                doAck = false;
                break;

            // A unit request whose action is not locate/report keeps doAck set and is answered
            // with a MESSAGE NAK.
            case UNIT_REQUEST:
                // Reads the action byte only when the body holds one; the bound check above only
                // guarantees the 4 header bytes.
                if ((frameSize[CalAMP_RxParser.BYTES_CONSUMED] < frameSize[CalAMP_RxParser.BYTES_READ]) && (frame[frameSize[CalAMP_RxParser.BYTES_CONSUMED]] == CalAMP_Constants.UNIT_ACTION_TYPE.LOCATE_REPORT.value)) {
                    // locate/report request
                    calAMP_InstantLocate(serviceType, messageType, sequenceNo);
                    doAck = false;
                }
                break;


            case SAFETYLINK_CONFIGURATION_PARAMETER:
                calAMP_SafetyLinkParameter(frame, frameSize, serviceType, messageType, sequenceNo, time);
                doAck = false;
                break;

            case SAFETYLINK_CONFIGURATION_INFO:
                calAMP_SafetyLinkConfigurationInfo(frame, frameSize, serviceType, messageType, sequenceNo, time);
                doAck = false;
                break;

            case SAFETYLINK_TEXT_MESSAGE:
                calAMP_SafetyLinkTextMessage(frame, frameSize, serviceType, messageType, sequenceNo, time);
                doAck = false;
                break;

            case SAFETYLINK_PENDANT_RESPONSE:
                calAMP_SafetyLinkPendantResponseMessage(frame, frameSize, serviceType, messageType, sequenceNo, time);
                doAck = false;
                break;

            case SAFETYLINK_TEMPLATE_RESPONSE:
                calamp_SafetyLinkTemplateResponseMessage(frame, frameSize, serviceType, messageType, sequenceNo, time);
                doAck = false;
                break;
        }
        // This NAK is sent only when the sender's service type requests acknowledgement. An
        // unacknowledged request that goes unhandled gets no reply.
        if (doAck && (serviceType == CalAMP_Constants.SERVICE_TYPE.ACK)) {
            // Unknown or incorrect message received
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.MESSAGE, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
        }
    }

    /**
     * The body must be exactly 6 bytes. Byte 0 is the message type being acknowledged and byte 1
     * is the ack type; the cursor is not advanced and the other 4 bytes are not read.
     */
    private void calAMP_AckNak(byte[] frame, int[] frameSize, CalAMP_Constants.MESSAGE_TYPE messageType, int sequenceNo, long time) throws InterruptedException {
        if ((frameSize[CalAMP_RxParser.BYTES_READ] - frameSize[CalAMP_RxParser.BYTES_CONSUMED]) != 6) {
            return;
        }
        CalAMP_Constants.ACK_NAK_TYPE ackType = CalAMP_Constants.ACK_NAK_TYPE.getEnum(frame[frameSize[CalAMP_RxParser.BYTES_CONSUMED] + 1] & 0xff);
        CalAMP_Constants.MESSAGE_TYPE messageTypeReply = CalAMP_Constants.MESSAGE_TYPE.getEnum(((short) frame[frameSize[CalAMP_RxParser.BYTES_CONSUMED]]) & 0xff);
        // BAD_ID and AUTHENTICATION map to NOT_REGISTERED and DISABLED maps to DISABLED. The state
        // change is signalled before the ack record, so the service sees it first.
        if ((ackType == CalAMP_Constants.ACK_NAK_TYPE.BAD_ID) || (ackType == CalAMP_Constants.ACK_NAK_TYPE.DISABLED) || (ackType == CalAMP_Constants.ACK_NAK_TYPE.AUTHENTICATION)) {
            CalAMP_Constants.MONITOR_CENTER_STATE monitorCenterState = CalAMP_Constants.MONITOR_CENTER_STATE.DISABLED;
            if ((ackType == CalAMP_Constants.ACK_NAK_TYPE.BAD_ID) || (ackType == CalAMP_Constants.ACK_NAK_TYPE.AUTHENTICATION)) {
                // If Bad Id or Unit is not registered on server
                monitorCenterState = CalAMP_Constants.MONITOR_CENTER_STATE.NOT_REGISTERED;
            }
            MonitorCenterState newMonitorCenterState = new MonitorCenterState(monitorCenterState);
            callback.SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE.MONITOR_STATE, newMonitorCenterState);
        }
        // signal activity ack message reception from server
        CalAMP_AckNakData calAMP_AckNakData = new CalAMP_AckNakData(time, ackType, sequenceNo, messageTypeReply);
        callback.ReceivedAckNak(calAMP_AckNakData);
    }

    /**
     * The locate signal carries no payload and is raised whether or not an acknowledgement was
     * requested.
     */
    private void calAMP_InstantLocate(CalAMP_Constants.SERVICE_TYPE serviceType, CalAMP_Constants.MESSAGE_TYPE messageType, int sequenceNo) {
        // Send reply first, then signal the locate request
        if (serviceType == CalAMP_Constants.SERVICE_TYPE.ACK) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.ACK, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
        }
        callback.SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE.LOCATE_REQUEST, null);
    }

    /**
     * The information object parses from the current cursor. An invalid body is answered with a
     * MESSAGE NAK even when the service type does not ask for acknowledgement. A valid body is
     * signalled first and acknowledged afterwards, and only if requested.
     */
    private void calAMP_SafetyLinkConfigurationInfo(byte[] frame, int[] frameSize, CalAMP_Constants.SERVICE_TYPE serviceType,
            CalAMP_Constants.MESSAGE_TYPE messageType, int sequenceNo, long time) throws InterruptedException {
        MonitorCenterConfigurationInformation monitorCenterConfigurationInformation = new MonitorCenterConfigurationInformation(frame, frameSize);
        if (!monitorCenterConfigurationInformation.isValid()) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.MESSAGE, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
            return;
        }

        // valid entry, send it to activity
        callback.SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE.CONFIGURATION_INFO, monitorCenterConfigurationInformation);
        // Reply to unit
        if (serviceType == CalAMP_Constants.SERVICE_TYPE.ACK) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.ACK, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
        }
    }

    /**
     * Two kinds of NAK are possible here: MESSAGE when the action or parameter ID is wrong, and
     * OPERATION when the parameter data decodes to an INVALID monitor state.
     */
    private void calAMP_SafetyLinkParameter(byte[] frame, int[] frameSize, CalAMP_Constants.SERVICE_TYPE serviceType,
            CalAMP_Constants.MESSAGE_TYPE messageType, int sequenceNo, long time) throws InterruptedException {
        // The only message processed is ParameterWriteRequest - ParameterID=9999 - SafetyLinkState
        // All other messages result in a Nak
        CalAMP_ConfigurationParameters calAMP_configurationParameters = new CalAMP_ConfigurationParameters(frame, frameSize);
        if ((calAMP_configurationParameters.getActionRequested() != CalAMP_ConfigurationParameters.ParameterWriteRequest) || (calAMP_configurationParameters.getParameterID() != CalAMP_Constants.LMU_ACTION_RESPONSE_ID)) {
            // Nak reply
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.MESSAGE, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
            return;
        }
        // check that state is valid
        MonitorCenterState monitorCenterState = new MonitorCenterState(calAMP_configurationParameters.getParameterData());
        if (monitorCenterState.monitorState == CalAMP_Constants.MONITOR_CENTER_STATE.INVALID) {
            // Nak reply
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.OPERATION, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
            return;
        }

        // valid entry, send it to activity
        callback.SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE.MONITOR_STATE, monitorCenterState);
        // Reply to unit
        if (serviceType == CalAMP_Constants.SERVICE_TYPE.ACK) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.ACK, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
        }
    }

    /**
     * Follows the same order as the other handlers: NAK on an invalid body, otherwise signal the
     * decoded message and then ACK only if requested.
     */
    private void calAMP_SafetyLinkPendantResponseMessage(byte[] frame, int[] frameSize, CalAMP_Constants.SERVICE_TYPE serviceType,
            CalAMP_Constants.MESSAGE_TYPE messageType, int sequenceNo, long time) throws InterruptedException {
        CalAMP_PendantResponseMessage calAMP_pendantResponseMessage = new CalAMP_PendantResponseMessage(frame, frameSize, applicationContext);
        if (!calAMP_pendantResponseMessage.isValid()) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.MESSAGE, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
            return;
        }

        // valid pendant message, send it to activity
        callback.SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE.PENDANT_RESPONSE, calAMP_pendantResponseMessage.getMessage());
        // Reply to unit
        if (serviceType == CalAMP_Constants.SERVICE_TYPE.ACK) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.ACK, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
        }
    }

    /**
     * An invalid text body is answered with a MESSAGE NAK regardless of service type. A valid one
     * is passed on as its MessageRecord before any ACK.
     */
    private void calAMP_SafetyLinkTextMessage(byte[] frame, int[] frameSize, CalAMP_Constants.SERVICE_TYPE serviceType,
            CalAMP_Constants.MESSAGE_TYPE messageType, int sequenceNo, long time) throws InterruptedException {
        CalAMP_TextMessage calAMP_textMessage = new CalAMP_TextMessage(frame, frameSize, applicationContext);
        if (!calAMP_textMessage.isValid()) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.MESSAGE, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
            return;
        }

        // valid entry, send it to activity
        callback.SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE.TEXT_MESSAGE, calAMP_textMessage.getMessage());
        // Reply to unit
        if (serviceType == CalAMP_Constants.SERVICE_TYPE.ACK) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.ACK, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
        }
    }

    /**
     * Two checks must pass, each answered with a MESSAGE NAK on failure. The template parser
     * resets the action to no-request when lengths don't fit, so a frame with bad lengths fails
     * the first check.
     */
    private void calamp_SafetyLinkTemplateResponseMessage(byte[] frame, int[] frameSize, CalAMP_Constants.SERVICE_TYPE serviceType,
            CalAMP_Constants.MESSAGE_TYPE messageType, int sequenceNo, long time) throws InterruptedException {
        CalAMP_TemplateResponseMessage calAMP_templateResponseMessage = new CalAMP_TemplateResponseMessage(frame, frameSize);
        if ((calAMP_templateResponseMessage.getActionRequested() != CalAMP_ConfigurationParameters.ParameterWriteRequest) || (calAMP_templateResponseMessage.getParameterID() != CalAMP_Constants.LMU_ACTION_RESPONSE_ID)) {
            // Nak reply
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.MESSAGE, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
            return;
        }

        // Validate message
        if (!calAMP_templateResponseMessage.isValid()) {
            // Nak reply
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.MESSAGE, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
            return;
        }

        // The record is assembled from the five decoded fields and marked valid because isValid
        // has already passed.
        EscalationInformationRecord escalationInformationRecord = new EscalationInformationRecord();
        escalationInformationRecord.setLevel2Contact(calAMP_templateResponseMessage.getLevel2Contact());
        escalationInformationRecord.setLevel3Contact(calAMP_templateResponseMessage.getLevel3Contact());
        escalationInformationRecord.setLevel4Contact(calAMP_templateResponseMessage.getLevel4Contact());
        escalationInformationRecord.setAlertSchedule(calAMP_templateResponseMessage.getAlertSchedule());
        escalationInformationRecord.setEscalationID(calAMP_templateResponseMessage.getEscalationID());
        escalationInformationRecord.setValidity(true);
        callback.SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE.TEMPLATE_RESPONSE, escalationInformationRecord);
        // Reply to unit
        if (serviceType == CalAMP_Constants.SERVICE_TYPE.ACK) {
            CalAMP_EventAckNak calAMP_eventAckNak = new CalAMP_EventAckNak(CalAMP_Constants.ACK_NAK_TYPE.ACK, messageType, sequenceNo, applicationContext);
            callback.SendMessage(calAMP_eventAckNak);
        }
    }
}
