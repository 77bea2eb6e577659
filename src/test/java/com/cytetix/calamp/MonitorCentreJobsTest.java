package com.cytetix.calamp;

import static com.cytetix.calamp.MonitorCentreFixture.PASSWORD;
import static com.cytetix.calamp.MonitorCentreFixture.RESPONSE_TIMEOUT;
import static com.cytetix.calamp.MonitorCentreFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.ALONE_MESSAGE_TYPE;
import com.cytetix.calamp.CommunicationsState.Status;
import com.cytetix.safetylink.R;
import com.cytetix.service.SafetyLinkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import monitorcentre.MonitorCentre;

/** The monitoring jobs, through the app's SafetyLinkService started for communications, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MonitorCentreJobsTest {
    private static final int RETRY_TO_FAIL = 1;

    private MonitorCentre centre;
    private ServiceController<SafetyLinkService> controller;
    private SafetyLinkService service;
    private final MonitorCentreFixture.Recorder recorder = new MonitorCentreFixture.Recorder();

    @Before
    public void startLink() throws Exception {
        centre = MonitorCentreFixture.startCentre(0);
        Context context = MonitorCentreFixture.configure(centre.getPort(), RETRY_TO_FAIL, PASSWORD);
        Intent start = new Intent(context, SafetyLinkService.class)
                .putExtra("RequestType", SafetyLinkService.ServiceRequestType.START_COMMUNICATIONS);
        controller = Robolectric.buildService(SafetyLinkService.class, start).create();
        service = controller.get();
        service.addSafetyLinkCommunicationsListener(recorder);
        controller.startCommand(0, 1);
        assertTrue("link active", await(() -> recorder.hasStatus(Status.ACTIVE), 5000));
    }

    @After
    public void stopLink() {
        controller.destroy();
        centre.stop();
    }

    @Test
    public void sendFailsAfterItsRetriesWhenTheCentreIsDown() throws Exception {
        centre.stop();
        assertTrue(await(() -> recorder.lastStatus() != Status.ACTIVE, 2000));
        long start = System.currentTimeMillis();
        int id = service.ActivitySendMessageToServer(ALONE_ACTION_TYPE.ASSIST, null);
        assertTrue(id > 0);
        assertTrue(await(() -> recorder.result(id) != null, (RETRY_TO_FAIL + 2) * RESPONSE_TIMEOUT));
        assertTrue(recorder.result(id), recorder.result(id).startsWith("false"));
        assertTrue("failed only after its retries", System.currentTimeMillis() - start >= (RETRY_TO_FAIL + 1) * RESPONSE_TIMEOUT - 200);
    }

    @Test
    public void textMessageFromTheCentreIsStoredAndNotified() throws Exception {
        assertTrue(centre.sendText("Dispatch", "Call the desk when you can"));
        assertTrue(await(() -> service.GetMessagesReceived() != null, 3000));    // null while there are none
        MessageRecord message = service.GetMessagesReceived().get(0);
        assertEquals("Dispatch", message.getFrom());
        assertEquals("Call the desk when you can", message.getText());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> shadowOf(notifications).getNotification(R.integer.notificationSafetyLinkTextMessageID) != null, 2000));
    }

    @Test
    public void locateRequestGetsAPositionReport() throws Exception {
        assertTrue(centre.sendLocate());
        assertTrue(centre.awaitEvent(CalAMP_Constants.EVENT_CODE_TYPE.POSITION_UPDATE.value, 3000));
        assertTrue(recorder.hasSignal(ALONE_MESSAGE_TYPE.LOCATE_REQUEST));
    }

    @Test
    public void linkComesBackAfterTheCentreRestarts() throws Exception {
        int port = centre.getPort();
        centre.stop();
        assertTrue(await(() -> recorder.lastStatus() != Status.ACTIVE, 2000));
        centre = MonitorCentreFixture.startCentre(port);
        assertTrue(await(() -> recorder.lastStatus() == Status.ACTIVE, 3 * RESPONSE_TIMEOUT));
        int id = service.ActivitySendMessageToServer(ALONE_ACTION_TYPE.ASSIST, null);
        assertTrue(await(() -> recorder.state(ALONE_ACTION_TYPE.ASSIST) != null, 2 * RESPONSE_TIMEOUT));
        assertNotNull(recorder.result(id));
        assertTrue(recorder.result(id).startsWith("true"));
    }
}
