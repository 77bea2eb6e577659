package com.cytetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.DATA_TYPES;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.safetylink.LinkedScreenFixture;
import com.cytetix.safetylink.MainActivity;
import com.cytetix.safetylink.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalTime;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import configserver.ConfigServer;

/**
 * The escalation schedule of a template response: at each boundary, while signed on, the service
 * raises its notification and broadcasts the alert, which the open screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class EscalationAlertTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final TimeZone zone = TimeZone.getDefault();
    private LinkedScreenFixture f;

    @After
    public void unlink() {
        TimeZone.setDefault(zone);
        if (f != null)
            f.close();
    }

    @Test
    public void boundaryRaisesTheNotificationAndTheOpenScreenShowsIt() throws Exception {
        f = new LinkedScreenFixture("<escalationlisturl>https://" + ConfigServer.HOST + ":2006" + ConfigServer.ESCALATION_PATH + "</escalationlisturl>");
        MainActivity main = f.mainScreen();
        // The centre answers with the account's template (stubs/monitorcentre/accounts.properties), whose
        // schedule the link hands to the service before the state that answers the sign-on
        f.service.ActivitySendMessageToServer(ALONE_ACTION_TYPE.REQUEST_TEMPLATE, null);
        int offTime = (int) (System.currentTimeMillis() / 1000) + 3600;
        f.service.ActivitySendMessageToServer(ALONE_ACTION_TYPE.MONITORING_ON,
                Collections.singletonList(new ParameterPair(DATA_TYPES.STOP_MONITORING_TIME, offTime)));
        f.await("signed on", () -> LinkedScreenFixture.stateText(main).equals("Signed On"), 5000);

        localTimeIn(LocalTime.of(7, 0), 300);      // the first option: the service's first check looks back to midnight
        NotificationManager notifications = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        long limit = System.currentTimeMillis() + 7000;     // the service checks every 5 s
        Notification raised;
        while ((raised = shadowOf(notifications).getNotification(R.integer.notificationSafetyLinkScheduleBoundaryWarningID)) == null) {
            assertTrue("no boundary notification", System.currentTimeMillis() < limit);
            Thread.sleep(20);
        }
        assertEquals("Day desk takes over", raised.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        f.await("the alert on the open screen", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Day desk takes over".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 2000);
        assertNull("acknowledged by the screen", shadowOf(notifications).getNotification(R.integer.notificationSafetyLinkScheduleBoundaryWarningID));
        assertFalse(GlobalData.GetEscalationAlertStatus());
    }

    /** Sets the device's time zone so that the local time reaches timeOfDay in inMillis from now. */
    private static void localTimeIn(LocalTime timeOfDay, long inMillis) {
        long offset = Math.floorMod(timeOfDay.toSecondOfDay() * 1000L - (System.currentTimeMillis() + inMillis), DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "Test"));
    }
}
