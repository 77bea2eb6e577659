/*
 * Drives the two manifest receivers with Robolectric by sending each broadcast through the
 * application and then advancing the main looper's fake clock. The tests check three results:
 * which activity the receiver started, its "requestreason" extra, and the state change requested
 * in GlobalData. Whether the app counts as running depends on whether the test created a
 * MainActivity or StartupActivity first. The SOS tests fake the maker through ShadowBuild and
 * switch the SOS key on through the real preferences screen. GlobalData's values are static, so
 * the @After step puts them back after every test.
 */
package com.cytetix.service;

import static com.cytetix.safetylink.PreferencesActivityTest.click;
import static com.cytetix.safetylink.PreferencesActivityTest.openHeader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.MonitorCentreFixture;
import com.cytetix.safetylink.LoginActivity;
import com.cytetix.safetylink.MainActivity;
import com.cytetix.safetylink.NotificationActivity;
import com.cytetix.safetylink.PreferencesActivity;
import com.cytetix.safetylink.StartupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/**
 * The two receivers of the manifest: SystemBroadcastReceiver brings the app back after an upgrade if it was
 * running; SonimSOSBroadcastReceiver raises an emergency when a Sonim phone's SOS key is held 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestReceiverTest {
    /**
     * The shadow of this application records granted permissions and started activities, and every
     * broadcast here is sent through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Without this reset, an emergency or an active flag left by one test could be read by the
     * next, for example by the NULL check in the short-press test.
     */
    @After
    public void clearThePendingRequest() {
        GlobalData.SetStateChangeRequested(ALONE_ACTION_TYPE.NULL, null);
        GlobalData.SetApplicationIsActive(false);
    }

    @Test
    public void packageReplacedWhileRunningRestartsTheAppWithReason202() {
        // The permission is granted before MainActivity is created, so the screen is built with
        // the phone-state permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(MainActivity.class).create();  // a running main screen marks the app as running
        // This drops the activities that MainActivity's creation started, so the next
        // getNextStartedActivity returns the one the receiver started.
        shadowOf(app).clearNextStartedActivities();

        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED, 0);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        // A default of -1 makes a missing extra fail visibly instead of reading as 0.
        assertEquals(202, restart.getIntExtra("requestreason", -1));
        // setup() runs create, start and resume, so StartupActivity handles the restart intent
        // before the marker and the follow-up login screen are checked.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, restart).setup().get();
        assertFalse("the marker is cleared", app.getSharedPreferences("killed_destroyed_shared", Context.MODE_PRIVATE).contains("killed"));
        assertEquals(LoginActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void packageReplacedAfterTheAppExitedStartsNothing() {
        // No activity is created here, and the @After step has set the app inactive, so the
        // receiver has nothing to restart.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sosHeldWhileTheAppRunsRaisesTheEmergency() {
        sonimPhoneWithTheSosKeyOn();
        Robolectric.buildActivity(StartupActivity.class).create();  // the app is running
        shadowOf(app).clearNextStartedActivities();

        // Holding for 3100 ms takes the key past the 3 s hold before the release.
        holdSos(3100);
        assertEquals(NotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ALONE_ACTION_TYPE.EMERGENCY, GlobalData.GetStateChangeRequested());
        assertEquals("Sonim SOS Button initiated Emergency", GlobalData.GetStateChangedRequestedCause());
        // The vibrator shadow records the length of the last vibration; 250 ms is the buzz that
        // confirms the long press.
        assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void sosHeldWhileTheAppIsClosedStartsItWithReason204PastTheLogin() {
        sonimPhoneWithTheSosKeyOn();
        MonitorCentreFixture.configure(4242, 1, MonitorCentreFixture.PASSWORD);  // the configuration as fetched

        holdSos(3100);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(204, start.getIntExtra("requestreason", -1));
        assertEquals(ALONE_ACTION_TYPE.EMERGENCY, GlobalData.GetStateChangeRequested());
        // With a configuration stored, StartupActivity moves on to MainActivity rather than the
        // login, and it passes reason 204 along.
        Intent main = shadowOf(Robolectric.buildActivity(StartupActivity.class, start).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(204, main.getIntExtra("requestreason", -1));
    }

    @Test
    public void aShortSosPressOrAnotherMakersPhoneRaisesNothing() {
        sonimPhoneWithTheSosKeyOn();
        // 2500 ms is under the 3 s hold, so nothing is raised; the second hold lasts long enough
        // but on another maker's phone. Both happen before the checks, so the single assertNull
        // covers both cases.
        holdSos(2500);
        ShadowBuild.setManufacturer("othermaker");
        holdSos(3100);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(ALONE_ACTION_TYPE.NULL, GlobalData.GetStateChangeRequested());
    }

    /**
     * The preference is ticked under the "Sonim Buttons" header. Any activity the preferences
     * screen started is then cleared, so the test later sees only the receiver's launches.
     */
    private void sonimPhoneWithTheSosKeyOn() {
        ShadowBuild.setManufacturer("sonimtech");
        click(openHeader(Robolectric.buildActivity(PreferencesActivity.class).setup().get(), "Sonim Buttons"), "preferences_sonim_sos_enabled");
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * After the release the looper advances another 4 s, so any timer still pending from the press
     * has run before the test asserts.
     */
    private void holdSos(long millis) {
        broadcast(SonimSOSBroadcastReceiver.INTENT_ACTION_SOS_KEY_DOWN, millis);
        broadcast(SonimSOSBroadcastReceiver.INTENT_ACTION_SOS_KEY_UP, 4000);
    }

    /**
     * sendBroadcast only queues delivery on the main looper. idleFor then runs that delivery and
     * every task due within thenMillis of fake time; with 0 it runs only the tasks due now.
     */
    private void broadcast(String action, long thenMillis) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMillis));
    }
}
