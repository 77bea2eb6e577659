/*
 * Tests the companion settings against a simulated Pendant, reached through the settings opened
 * from the fixture's main screen. setUp makes the pendant before the fixture and then opens the
 * Companion header. choosePendant switches the companion on, picks the pendant and returns the
 * progress dialog, whose closing marks the connection. After connecting, the settings picked in
 * the fragment are checked through the lines the pendant receives and the battery level the
 * service reports.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.PreferencesActivityTest.click;
import static com.cytetix.safetylink.PreferencesActivityTest.openFromMainScreen;
import static com.cytetix.safetylink.PreferencesActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;

import com.cytetix.pendant.PendantTest.Pendant;
import com.cytetix.service.SafetyLinkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The companion settings: enable, pick the paired pendant, and the service connects it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesCompanionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The simulated pendant that the service connects to; its battery field and its send method
     * drive the status messages.
     */
    private Pendant pendant;
    private LinkedScreenFixture link;
    /**
     * The Companion fragment opened in setUp and shared by both tests and by choosePendant.
     */
    private PreferenceFragment companion;

    @Before
    public void openTheCompanionSettingsFromTheMainScreen() throws Exception {
        pendant = new Pendant(app);
        link = new LinkedScreenFixture("");
        companion = openFromMainScreen(link, link.mainScreen(), "Companion");
    }

    @After
    public void close() {
        link.close();
    }

    @Test
    public void thePickedPendantConnectsAndItsFeedbackAndBatteryLevelSettingsReachIt() {
        Dialog progress = choosePendant();
        // The progress dialog closes once the service has connected, with up to 8 s allowed.
        link.await("connected", () -> !progress.isShowing(), 8000);
        View test = companion.getActivity().findViewById(R.id.buttonTestStepsStart);
        assertTrue(test.isShown() && test.isEnabled());
        // The battery level the pendant reports when it connects.
        assertEquals("75% +", link.service.GetCompanionBatteryLevel());
        pendant.battery = "00040";  // not charging, 40 %
        // Sends a status line carrying the new battery value, after which the service reports 40%.
        pendant.send("S00" + pendant.battery);
        link.await("40 % shown", () -> "40%".equals(link.service.GetCompanionBatteryLevel()), 3000);

        pick(companion, "preferences_companion_pendant_feedback", "Vibrate");
        // Picking the feedback setting locks the rows until the pendant answers, so the next pick
        // waits for the battery-level row to be enabled again.
        link.await("settings unlocked when the pendant is back", () -> companion.findPreference("preferences_companion_battery_level").isEnabled(), 4000);
        pick(companion, "preferences_companion_battery_level", "50 %");
        // man-down 0x08 | vibrate 0x04 | always 0x11; then the warning below the new level
        link.await("vibrate set on the pendant", () -> pendant.lines().stream().anyMatch(line -> line.matches("C\\d\\d001d,0301,.*")), 4000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pendant's 40% is below the 50% level just set, so the low-battery notification is
        // posted.
        link.await("low battery warning", () -> shadowOf(notifications).getNotification(R.integer.notificationSLCBatteryWarningID) != null, 4000);
    }

    @Test
    public void aPendantOutOfReachBringsTheRetryPrompt() throws Exception {
        // The pendant is made unreachable before the pick, so the connection attempt fails.
        pendant.outOfReach();
        choosePendant();
        link.idle();
        // Advances the main looper by 45 s of simulated time so the connection attempt gives up
        // and the retry prompt shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection failed", shadowOf(retry).getTitle());
        assertEquals("Retry?", shadowOf(retry).getMessage());

        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After retry is pressed, the progress dialog comes back within 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Connecting to companion.", shadowOf((AlertDialog) progress).getTitle());
        // The next service start queued is a companion-stop request.
        assertEquals(SafetyLinkService.ServiceRequestType.COMPANION_STOP, shadowOf(app).peekNextStartedService().getSerializableExtra("RequestType"));
        pendant.backInReach();
        // With the pendant back in reach, the retried connection closes the progress dialog within
        // 12 s.
        link.await("connected on the retry", () -> !progress.isShowing(), 12000);
    }

    /** Switches the companion on and picks the paired pendant; returns the progress dialog that shows. */
    private Dialog choosePendant() {
        click(companion, "preferences_companion_enabled");
        pick(companion, "preferences_companion_device", "Pendant");
        pick(companion, "preferences_companion_select", Pendant.NAME);
        // The dialog appears after the pick, so 600 ms of main-looper time is run before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Connecting to companion.", shadowOf((AlertDialog) progress).getTitle());
        return progress;
    }
}
