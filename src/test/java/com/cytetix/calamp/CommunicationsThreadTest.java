/*
 * Runs the real thread against a monitor-centre server on a loopback port, configured through
 * shared preferences. Each test starts both with start(), sets how the centre answers with
 * setAcknowledge, and then polls with await on what the recorder received and what the centre
 * counted; stop() ends both after every test.
 */
package com.cytetix.calamp;

import static com.cytetix.calamp.MonitorCentreFixture.PASSWORD;
import static com.cytetix.calamp.MonitorCentreFixture.RESPONSE_TIMEOUT;
import static com.cytetix.calamp.MonitorCentreFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.EVENT_CODE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.MONITOR_CENTER_STATE;
import com.cytetix.calamp.CommunicationsState.Status;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import monitorcentre.MonitorCentre;

/** The link's own rules, with the thread reporting straight to a recorder instead of the service. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationsThreadTest {
    private MonitorCentre centre;
    private CommunicationsThread thread;
    private final MonitorCentreFixture.Recorder recorder = new MonitorCentreFixture.Recorder();

    /**
     * The default keep-alive of one minute keeps idle traffic out of the tests' timing.
     */
    private Context start(int retryToFail, String password, boolean waitActive) throws Exception {
        return start(retryToFail, password, waitActive, 60000);
    }

    /**
     * KeepAliveInterval is written after configure, which sets it to 60000, so this value is the
     * one loaded.
     */
    private Context start(int retryToFail, String password, boolean waitActive, long keepAlive) throws Exception {
        centre = MonitorCentreFixture.startCentre(0);
        Context context = MonitorCentreFixture.configure(centre.getPort(), retryToFail, password);
        context.getSharedPreferences("communications_options_shared", Context.MODE_PRIVATE).edit()
                .putLong("KeepAliveInterval", keepAlive).commit();
        thread = new CommunicationsThread(context, recorder);
        assertTrue(thread.getLoadedFlag());
        thread.start();
        if (waitActive)
            assertTrue("link active", await(() -> recorder.hasStatus(Status.ACTIVE), 5000));
        return context;
    }

    /**
     * Counts every arrival of an event code at the centre, resends included.
     */
    private int count(int eventCode) {
        return Collections.frequency(centre.getEventCodes(), eventCode);
    }

    /** Ends the way the service ends it: StopFlag, interrupt, join; it must not hang. */
    @After
    public void stop() throws Exception {
        // StopFlag comes first, so the socket closed by interrupt ends the loop instead of
        // reopening the link; a thread still alive after 2 s fails the test.
        if (thread != null) {
            thread.StopFlag.set(true);
            thread.interrupt();
            thread.join(2000);
            assertFalse("thread ended", thread.isAlive());
        }
        if (centre != null)
            centre.stop();
    }

    /** With no retries allowed, the message fails after one response time although ACKs arrive. */
    @Test
    public void acknowledgementOfAnotherSequenceNumberIsNoConfirmation() throws Exception {
        // RetryToFail 0 gives one attempt, so the failure is due one RESPONSE_TIMEOUT after
        // sending; the wait allows twice that.
        Context context = start(0, PASSWORD, true);
        centre.setAcknowledge("wrong-sequence");
        thread.requestTransmission(new CalAMP_EventReport(EVENT_CODE_TYPE.ASSIST, null, (byte[][]) null, true, context), 11);
        assertTrue(centre.awaitEvent(EVENT_CODE_TYPE.ASSIST.value, RESPONSE_TIMEOUT));
        assertTrue(await(() -> recorder.result(11) != null, 2 * RESPONSE_TIMEOUT));
        assertTrue(recorder.result(11), recorder.result(11).startsWith("false"));
    }

    @Test
    public void nakFailsTheMessageAtOnceWithoutRetry() throws Exception {
        // Two resends are allowed, yet the NAK must end the message within one response time, with
        // no retry and a single arrival at the centre.
        Context context = start(2, PASSWORD, true);
        centre.setAcknowledge("nak 3");
        long sent = System.currentTimeMillis();
        thread.requestTransmission(new CalAMP_EventReport(EVENT_CODE_TYPE.HAZARD_TIMER, null, (byte[][]) null, true, context), 21);
        assertTrue(await(() -> recorder.result(21) != null, RESPONSE_TIMEOUT));
        assertTrue(System.currentTimeMillis() - sent < RESPONSE_TIMEOUT);
        assertTrue(recorder.result(21), recorder.result(21).startsWith("false 21 Rejected"));
        CommunicationsState state = thread.requestState();
        assertEquals(1, state.rxNACKCount.get());
        assertEquals(CalAMP_Constants.ACK_NAK_TYPE.OPERATION, state.rxNACKReason.get());
        assertEquals(0, state.txRetry.get());
        assertEquals(1, count(EVENT_CODE_TYPE.HAZARD_TIMER.value));
    }

    @Test
    public void unknownAccountIsRefusedAsNotRegistered() throws Exception {
        // configure gets the wrong password, so the centre refuses the account; there is no wait
        // for ACTIVE, because it must never come.
        start(1, "not-the-password", false);
        assertTrue(await(() -> recorder.hasStatus(Status.ACCESS_DENIED), 5000));
        assertFalse(recorder.hasStatus(Status.ACTIVE));
        // The refusal is also expected as a state signal for the NULL action carrying
        // NOT_REGISTERED.
        assertTrue(await(() -> recorder.state(ALONE_ACTION_TYPE.NULL) != null
                && recorder.state(ALONE_ACTION_TYPE.NULL).monitorState == MONITOR_CENTER_STATE.NOT_REGISTERED, 2000));
        assertEquals(CalAMP_Constants.ACK_NAK_TYPE.AUTHENTICATION, thread.requestState().rxNACKReason.get());
    }

    @Test
    public void unansweredMessageIsSentAgainThenFailsAndTheLinkIsReopened() throws Exception {
        // With RetryToFail 1, the message is sent at t, sent again at t+2000 and failed at t+4000;
        // the 200 ms allows for timer slack.
        Context context = start(1, PASSWORD, true);
        centre.setAcknowledge("none");
        long sent = System.currentTimeMillis();
        thread.requestTransmission(new CalAMP_EventReport(EVENT_CODE_TYPE.EMERGENCY, null, (byte[][]) null, true, context), 31);
        assertTrue(await(() -> recorder.result(31) != null, 3 * RESPONSE_TIMEOUT));
        assertTrue(recorder.result(31), recorder.result(31).startsWith("false"));
        assertTrue(System.currentTimeMillis() - sent >= 2 * RESPONSE_TIMEOUT - 200);
        assertEquals("sent once and retried once", 2, count(EVENT_CODE_TYPE.EMERGENCY.value));
        assertEquals(1, thread.requestState().txRetry.get());
        // FAILED follows the failed result closely, since the thread closes the link right after
        // reporting it.
        assertTrue(await(() -> recorder.lastStatus() == Status.FAILED, 500));

        centre.setAcknowledge("ack");
        // Cleared under the recorder's lock, because its methods run on the communications thread.
        synchronized (recorder) {
            recorder.statuses.clear();
        }
        // The thread reconnects ResponseTimeout after closing; ACTIVE needs the first ACK on the
        // new link, and that ACK also resets outageStart.
        assertTrue("reconnected", await(() -> recorder.hasStatus(Status.ACTIVE), 3 * RESPONSE_TIMEOUT));
        assertTrue(recorder.hasStatus(Status.CONNECTING));
        assertEquals(0, thread.requestState().outageStart.get());
    }

    /** KeepAliveInterval is stored directly here, below the 10 s the XML configuration allows. */
    @Test
    public void idleLinkIsKeptAliveAndDroppedWhenTheKeepAliveGoesUnanswered() throws Exception {
        // With a 1 s keep-alive and no retries, answered null messages report as id -1; once the
        // centre stops answering, the next one fails within a second plus one response time.
        start(0, PASSWORD, true, 1000);
        assertTrue("answered keep-alives", await(() -> recorder.count("true -1 ") >= 3, 3000));
        centre.setAcknowledge("none");
        assertTrue(await(() -> recorder.hasStatus(Status.HEARTBEAT_FAILED), 1000 + 2 * RESPONSE_TIMEOUT));
        assertTrue(recorder.count("false -1 ") >= 1);
    }

    /** An event queued during an outage goes out with the historic bit in its fix status. */
    @Test
    public void historicEventCarriesTheFlagInItsFixStatus() {
        CalAMP_EventReport report = new CalAMP_EventReport(EVENT_CODE_TYPE.POSITION_UPDATE, null, (byte[][]) null, true,
                RuntimeEnvironment.getApplication());
        byte[] frame = new byte[512];
        report.buildMessage(1, null, frame);
        assertEquals(0x08, frame[5 + 31]);      // no fix; header 5 bytes, fix status at payload offset 31
        report.setHistoric();
        report.buildMessage(2, null, frame);
        // Marking the report historic adds 0x20 to the fix status byte, turning 0x08 into 0x28.
        assertEquals(0x28, frame[5 + 31]);
    }
}
