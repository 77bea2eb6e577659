/*
 * Tests MainActivity against the real SafetyLinkService and a MonitorCentre through
 * LinkedScreenFixture. Each test calls link with the RCCOptions elements it needs before reaching
 * the main screen, signed off or signed on, and unlink closes whatever fixture was made. Some
 * tests act on the screen and check toasts, dialogs and indicators. Others drive the service
 * directly with requestSendMessageToServer, as a companion's alarm would, and wait for the screen
 * to react. The exit test checks that closing the screen leads the fixture to destroy the service
 * and that the location updates and centre link end.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.LinkedScreenFixture.green;
import static com.cytetix.safetylink.LinkedScreenFixture.stateText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.DATA_TYPES;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.service.SafetyLinkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The main screen linked to the monitor centre through the real SafetyLinkService, and the jobs run from it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same code the journey test counts as monitoring on; here sign-on and check-in are both
     * expected to send it.
     */
    private static final int SIGN_ON = 403;
    private LinkedScreenFixture f;

    private LinkedScreenFixture link(String rccOptions) throws Exception {
        // Assigns the field as well as returning it, so unlink can close a fixture even when the
        // test fails partway.
        return f = new LinkedScreenFixture(rccOptions);
    }

    @After
    public void unlink() {
        // f stays null if the LinkedScreenFixture constructor throws, so there is nothing to
        // close.
        if (f != null)
            f.close();
    }

    @Test
    public void comesUpLinkedWithTheStateTheCentreSends() throws Exception {
        MainActivity main = link("").mainScreen();
        Notification running = shadowOf(f.service).getLastForegroundNotification();
        // The service runs in the foreground with the running notification, whose text repeats the
        // monitor state.
        assertEquals(R.integer.notificationSafetyLinkRunningID, shadowOf(f.service).getLastForegroundNotificationId());
        assertEquals("Signed Off", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        f.await("MON and SVR indicators green", () -> green(main, R.id.imageMON) && green(main, R.id.imageSVR), 2000);
        // GPS stays grey while signed off, even though the MON and SVR indicators turn green.
        assertFalse("no location while signed off", green(main, R.id.imageGPS));
        assertTrue(main.findViewById(R.id.imageButtonAssist).isEnabled());
        assertTrue(main.findViewById(R.id.imageButtonEmergency).isEnabled());
        // Hazard and check-in need a sign-on; assist and emergency are available right away.
        assertFalse(main.findViewById(R.id.imageButtonHazard).isEnabled());
        assertFalse(main.findViewById(R.id.imageButtonCheckin).isEnabled());
        assertFalse("no monitor centre number configured", main.findViewById(R.id.imageButtonPhone).isEnabled());
        Menu menu = LinkedScreenFixture.menu(main);
        assertTrue(menu.findItem(R.id.menu_signon).isVisible() && menu.findItem(R.id.menu_signon).isEnabled());
        assertFalse(menu.findItem(R.id.menu_signoff).isVisible());
    }

    @Test
    public void checkInWithAComment() throws Exception {
        MainActivity main = link("").signedOnMainScreen();
        ((EditText) main.findViewById(R.id.watchedEditTextComments)).setText("All clear at the pump house");
        main.findViewById(R.id.imageButtonCheckin).performClick();
        // Checked before any idle, so the disabled state comes from the tap itself and not from
        // the reply.
        assertFalse("buttons wait for the result", main.findViewById(R.id.imageButtonCheckin).isEnabled());
        // The sign-on sent one event with this code and the check-in sends a second, so the count
        // reaches 2. The buttons coming back marks the end of the wait.
        f.await("check-in confirmed", () -> Collections.frequency(f.centre.getEventCodes(), SIGN_ON) == 2
                && main.findViewById(R.id.imageButtonCheckin).isEnabled(), 5000);
        assertEquals("Check-in Sent Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Signed On", stateText(main));
    }

    /** Signed on, the centre runs this account's 60-minute safety timer; tapping it disables it, tapping again enables it. */
    @Test
    public void safetyTimerIsDisabledThenEnabledByTappingIt() throws Exception {
        MainActivity main = link("").signedOnMainScreen();
        TextView safety = main.findViewById(R.id.textViewSafetyTime);
        // The timer starts at 01:00:00 and may have ticked once by the time it is read.
        assertTrue(safety.getText().toString(), safety.getText().toString().matches("00:59:\\d\\d|01:00:00"));

        f.centre.setAcknowledge("nak 3");       // refused: "Try again? Yes" sends it again
        safety.performClick();
        // answer confirms the dialog and returns its title, which names the action being asked
        // for.
        assertEquals("Disable Safety Timer", f.answer(DialogInterface.BUTTON_POSITIVE));
        f.await("the retry prompt", () -> "Error sending request to the server.".equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 3000);
        f.centre.setAcknowledge("ack");
        // With the centre now answering ack, "Yes" on the retry prompt resends the request.
        f.answer(DialogInterface.BUTTON_POSITIVE);
        f.await("Disabled", () -> safety.getText().toString().equals("Disabled"), 3000);
        assertEquals("Disable Safety Timer Sent Successfully.", ShadowToast.getTextOfLatestToast());
        f.await("buttons back", () -> main.findViewById(R.id.imageButtonCheckin).isEnabled(), 2000);

        safety.performClick();
        assertEquals("Enable Safety Timer", f.answer(DialogInterface.BUTTON_POSITIVE));
        f.await("the timer running again", () -> safety.getText().toString().matches("00:59:\\d\\d|01:00:00"), 3000);
        assertEquals("Enable Safety Timer Sent Successfully.", ShadowToast.getTextOfLatestToast());
        f.await("buttons back", () -> main.findViewById(R.id.imageButtonCheckin).isEnabled(), 2000);
    }

    @Test
    public void callTheMonitorCentreFromTheMenu() throws Exception {
        // The centre number arrives as an RCCOptions element. phoneService gives the device
        // telephony and a dialer for ACTION_CALL on tel: URIs; without them the phone button stays
        // disabled.
        link("<monitorCenterPhoneNumber>4035550199</monitorCenterPhoneNumber>").phoneService();
        shadowOf(f.app).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = f.mainScreen();
        assertTrue(main.findViewById(R.id.imageButtonPhone).isEnabled());
        assertTrue(LinkedScreenFixture.menu(main).findItem(R.id.menu_phone_monitor).isEnabled());
        shadowOf(main).clickMenuItem(R.id.menu_phone_monitor);
        assertEquals("Contact Monitor Center", f.answer(DialogInterface.BUTTON_POSITIVE));
        // The call goes straight out as ACTION_CALL with the configured number, not through the
        // dialer's ACTION_DIAL.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4035550199", call.getDataString());
    }

    /** Alarms a companion reports come back from the centre as states this screen did not ask for. */
    @Test
    public void statesTheCentreSendsOpenTheirScreens() throws Exception {
        MainActivity main = link("").signedOnMainScreen();
        opens(main, ALONE_ACTION_TYPE.HAZARD, "Hazard", HazardActivity.class, new ParameterPair(DATA_TYPES.HAZARD_TIMER_DURATION, 30));
        opens(main, ALONE_ACTION_TYPE.EMERGENCY, "Emergency", EmergencyActivity.class);
        opens(main, ALONE_ACTION_TYPE.ASSIST, "Assist", AssistActivity.class);
    }

    private void opens(MainActivity main, ALONE_ACTION_TYPE alarm, String state, Class<?> screen, ParameterPair... values) {
        // Sends the alarm through the service as if it came from elsewhere; the test requires a
        // positive return before it waits.
        assertTrue(f.service.requestSendMessageToServer(alarm, Arrays.asList(values)) > 0);
        // Both the state text and the requested child screen must appear, since the screen opens
        // the alarm screen after the state arrives.
        f.await(state, () -> stateText(main).equals(state) && shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the comparison.
        assertEquals(200, opened.intent.getIntExtra("requestreason", -1));
    }

    /** Signed on by a companion with the off time 64 s away, outside the one-minute warning until a later watchdog check. */
    @Test
    public void watchdogWarnsOfTheComingOffTime() throws Exception {
        MainActivity main = link("<signOffPreWarn1>1</signOffPreWarn1><signOffPreWarn2>0</signOffPreWarn2>").mainScreen();
        // Epoch seconds 64 s ahead. The screen is signed on with this off time through the
        // service, not through SignOnActivity.
        int off = (int) (System.currentTimeMillis() / 1000) + 64;
        f.service.requestSendMessageToServer(ALONE_ACTION_TYPE.MONITORING_ON,
                Collections.singletonList(new ParameterPair(DATA_TYPES.STOP_MONITORING_TIME, off)));
        f.await("Signed On", () -> stateText(main).equals("Signed On"), 3000);
        NotificationManager notifications = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Right after sign-on no warning exists, since the off time is still more than a minute
        // away.
        assertNull(shadowOf(notifications).getNotification(R.integer.notificationSafetyLinkWarningSignOffID));
        f.await("the sign-off warning", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));      // the watchdog checks each 5 s of uptime
            return shadowOf(notifications).getNotification(R.integer.notificationSafetyLinkWarningSignOffID) != null;
        }, 10000);
        Notification warning = shadowOf(notifications).getNotification(R.integer.notificationSafetyLinkWarningSignOffID);
        assertEquals("Sign off approaching", warning.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void exitAsksWhileSignedOnThenStopsTheServiceAndItsThreads() throws Exception {
        MainActivity main = link("").signedOnMainScreen();
        LocationManager locations = (LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE);
        // Signed on, the service holds GPS location requests; the last check shows they are
        // removed after exit.
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        main.onBackPressed();
        assertEquals("You are Signed In, please Sign Off or use Exit.", ShadowToast.getTextOfLatestToast());
        // Back while signed on only shows a toast and leaves the screen running.
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.menu_exit);
        assertEquals("Monitoring remains Active!", f.answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
        // Closing the screen unbinds it, so the fixture's await destroys the service once its last
        // start has stopped it and nothing is bound.
        f.close(main);
        f.await("service destroyed", () -> shadowOf(f.service).isForegroundStopped(), 5000);
        // After destruction the service reports no communications state.
        assertNull("no link", f.service.GetCurrentCommunicationsState());
        // The centre side sees the link drop shortly after the service ends.
        f.await("the centre lost the link", () -> !f.centre.sendState(), 2000);
        f.await("no location updates", () -> shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 2000);
    }
}
