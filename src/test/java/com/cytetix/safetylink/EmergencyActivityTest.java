/*
 * Exercises the emergency screen end to end through a LinkedScreenFixture, opening
 * EmergencyActivity from the main screen or by intent. Each test checks what the monitor centre
 * received by counting EMERGENCY or EMERGENCY_CANCEL messages. Alarm effects are read from
 * Robolectric shadows: every MediaPlayer created is captured through a create listener, and the
 * vibrator reports its last duration. Settings are written to the default shared preferences
 * before the screen is opened. A second centre may be started by the retry test, and it is stopped
 * after each test along with the fixture.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.AssistActivityTest.count;
import static com.cytetix.safetylink.LinkedScreenFixture.green;
import static com.cytetix.safetylink.LinkedScreenFixture.stateText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monitorcentre.MonitorCentre;

/** The emergency screen linked to the monitor centre through the real SafetyLinkService, and the service's alarm. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyActivityTest {
    /**
     * Message type numbers passed to count() when tallying what the centre received.
     */
    private static final int EMERGENCY = 407, EMERGENCY_CANCEL = 408;
    private LinkedScreenFixture f;
    /**
     * The centre returned by the retry helper, kept so that unlink can stop it.
     */
    private MonitorCentre restarted;
    /**
     * A copy-on-write list lets await's predicate read it while the create listener may be
     * appending to it.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    private MainActivity linkedMainScreen(String rccOptions) throws Exception {
        f = new LinkedScreenFixture(rccOptions);
        // Registered before the main screen starts so that no player the screens create is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return f.mainScreen();
    }

    @After
    public void unlink() {
        if (f != null)
            f.close();
        if (restarted != null)
            restarted.stop();
    }

    @Test
    public void sentEmergencyCallsTheEmergencyNumberAndSoundsTheAlarm() throws Exception {
        // The option element sets the number the screen dials after the send.
        MainActivity main = linkedMainScreen("<emergencyPhoneNumber>4035550911</emergencyPhoneNumber>");
        f.phoneService();
        shadowOf(f.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Vibration alert is turned on, so the alarm check below can expect 500 ms.
        settings().putBoolean(f.app.getString(R.string.preferences_emergency_alert_vibrate), true).commit();
        f.gpsFix(51.0447, -114.0719);
        EmergencyActivity emergency = open(main);
        // Waiting for the green GPS icon makes the send carry this fix, which is then checked
        // through the service's last location.
        f.await("a good fix", () -> green(emergency, R.id.imageGPS), 3000);
        ((EditText) emergency.findViewById(R.id.watchedEditTextComments)).setText("Fell from the loading dock");
        emergency.findViewById(R.id.imageButtonEmergencySend).performClick();
        // Send disables itself at once, so a second tap cannot send again while the first send is
        // in progress.
        assertFalse(emergency.findViewById(R.id.imageButtonEmergencySend).isEnabled());
        f.await("Emergency", () -> stateText(emergency).equals("Emergency"), 5000);
        assertEquals(1, count(f.centre, EMERGENCY));
        assertEquals(51.0447, f.service.GetLastLocation().GetPosition().getLatitude(), 1e-9);
        assertEquals("Emergency Sent Successfully.", ShadowToast.getTextOfLatestToast());
        // The dial shows up as an ACTION_CALL intent with a tel: URI built from the configured
        // number.
        Intent call = shadowOf(emergency).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4035550911", call.getDataString());
        assertTrue(emergency.findViewById(R.id.imageButtonEmergencyCancel).isEnabled());
        assertFalse(emergency.findViewById(R.id.imageButtonEmergencySend).isEnabled());

        Vibrator vibrator = (Vibrator) f.app.getSystemService(Context.VIBRATOR_SERVICE);
        // The alarm comes after the send, so the test polls for both the 500 ms vibration and the
        // first captured player reaching STARTED.
        f.await("the alarm", () -> shadowOf(vibrator).getMilliseconds() == 500 && !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 3000);
        assertEquals(DataSource.toDataSource(f.app, Uri.parse("android.resource://" + f.app.getPackageName() + "/" + R.raw.emergencysound)),
                players.get(0).getDataSource());
    }

    /** A companion's emergency opens the screen with reason 203; with its delay switched off the screen sends at once, silently if so set. */
    @Test
    public void countdownSendsOnItsOwnAfterACompanionAlarm() throws Exception {
        linkedMainScreen("");
        // Companion on, its delay off, silent on and vibrate on: the combination under test here.
        settings().putBoolean(f.app.getString(R.string.preferences_companion_enabled), true)
                .putBoolean(f.app.getString(R.string.preferences_companion_emergency_delay), false)
                .putBoolean(f.app.getString(R.string.preferences_companion_silent_emergency), true)
                .putBoolean(f.app.getString(R.string.preferences_emergency_alert_vibrate), true).commit();
        // Reason 203 and its cause string arrive as extras, the same way a companion alarm opens
        // the screen.
        EmergencyActivity emergency = f.start(EmergencyActivity.class, new Intent(f.app, EmergencyActivity.class)
                .putExtra("requestreason", 203).putExtra("RequestCause", "SL Companion initiated Emergency"));
        // Moves the clock 200 ms forward so that time-driven work the screen posted can run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        f.await("sent on its own", () -> stateText(emergency).equals("Emergency"), 5000);
        assertEquals(1, count(f.centre, EMERGENCY));
        Vibrator vibrator = (Vibrator) f.app.getSystemService(Context.VIBRATOR_SERVICE);
        // The sleep gives any late alarm time to appear before silence is asserted; because
        // vibrate was set on, a silent result proves the silent option works rather than a
        // switched-off vibrate.
        Thread.sleep(300);
        assertTrue("silent", players.isEmpty() && shadowOf(vibrator).getMilliseconds() == 0);
    }

    /** Opened by a tap, the screen sends by itself 20 s after the last key typed. */
    @Test
    public void countdownOfATappedOpenRestartsWithEachKey() throws Exception {
        MainActivity main = linkedMainScreen("");
        EmergencyActivity emergency = open(main);
        TextView notice = emergency.findViewById(R.id.textViewNotice);
        // 15 of the 20 s have passed; the notice may read 4 or 5 s depending on how the tick
        // rounds, hence the pattern 0[45].
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        f.await("5 s left", () -> notice.getText().toString().matches("Time till Emergency send:  00:00:0[45]"), 3000);
        ((EditText) emergency.findViewById(R.id.watchedEditTextComments)).append("T");
        // Another 15 s makes 30 s since opening, past the original 20 s, yet 5 s still remain and
        // nothing has been sent, which proves the countdown restarted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        f.await("5 s left again", () -> notice.getText().toString().matches("Time till Emergency send:  00:00:0[45]"), 3000);
        assertEquals(0, count(f.centre, EMERGENCY));
        // The final 5 s make 20 s since the key was typed, and the screen sends by itself.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        f.await("sent on its own", () -> stateText(emergency).equals("Emergency"), 5000);
        assertEquals(1, count(f.centre, EMERGENCY));
    }

    @Test
    public void cancelAsksThenSendsEmergencyCancel() throws Exception {
        MainActivity main = linkedMainScreen("");
        EmergencyActivity emergency = open(main);
        emergency.findViewById(R.id.imageButtonEmergencySend).performClick();
        f.await("Emergency", () -> stateText(emergency).equals("Emergency"), 5000);
        // While an emergency is active, Back is refused with a toast.
        emergency.onBackPressed();
        assertEquals("You must use Cancel first.", ShadowToast.getTextOfLatestToast());
        emergency.findViewById(R.id.imageButtonEmergencyCancel).performClick();
        // The confirmation dialog is titled Cancel Emergency, and declining it sends no cancel.
        assertEquals("Cancel Emergency", f.answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(0, count(f.centre, EMERGENCY_CANCEL));

        emergency.findViewById(R.id.imageButtonEmergencyCancel).performClick();
        assertEquals("Cancel Emergency", f.answer(DialogInterface.BUTTON_POSITIVE));
        // Confirming sends one cancel and finishes the screen, after which the main screen reports
        // Signed Off.
        f.await("emergency cancelled", emergency::isFinishing, 5000);
        assertEquals(1, count(f.centre, EMERGENCY_CANCEL));
        f.returnToParent(main, emergency);
        f.await("Signed Off on the main screen", () -> stateText(main).equals("Signed Off"), 3000);
    }

    /** "Try again? Yes" after a failed send sends it again (it returned at once while the first send was marked in progress). */
    @Test
    public void failedEmergencyIsSentAgainOnTryAgain() throws Exception {
        MainActivity main = linkedMainScreen("");
        EmergencyActivity emergency = open(main);
        // The shared helper presses send while the centre is down and returns the centre that
        // receives the retry; the 12 s wait allows for that.
        restarted = AssistActivityTest.tryAgainWhileTheCentreIsDown(f, emergency.findViewById(R.id.imageButtonEmergencySend));
        f.await("Emergency", () -> stateText(emergency).equals("Emergency"), 12000);
        assertEquals(1, count(restarted, EMERGENCY));
    }

    /**
     * Opens the screen from the main screen's emergency button and waits until it shows Signed
     * Off, the state every test here starts from.
     */
    private EmergencyActivity open(MainActivity main) {
        main.findViewById(R.id.imageButtonEmergency).performClick();
        EmergencyActivity emergency = f.startChild(main, EmergencyActivity.class);
        f.await("Signed Off on the emergency screen", () -> stateText(emergency).equals("Signed Off"), 3000);
        return emergency;
    }

    /**
     * Returns an editor on the default preferences; each caller commits its own changes.
     */
    private android.content.SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(f.app).edit();
    }
}
