/*
 * Tests the companion test screen, where presses on a connected pendant tick off steps on screen
 * without reaching the monitor centre. Setup chooses a pendant, opens the Companion settings from
 * the main screen and presses its Test start button, then waits for the pendant to connect. It
 * then starts CompanionTestActivity with the exact intent the settings screen launched and lets
 * the service settle. The tests send pendant frames, watch the step indicators turn green, and
 * read the result from the title of the latest dialog.
 */
package com.cytetix.safetylink;

import static com.cytetix.pendant.PendantTest.settleService;
import static com.cytetix.safetylink.LinkedScreenFixture.green;
import static com.cytetix.safetylink.PreferencesActivityTest.openFromMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.pendant.PendantTest.Pendant;
import com.cytetix.service.GlobalData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** The companion test screen, opened with the Test button of the companion settings, against a connected pendant. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTestActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Pendant pendant;
    private LinkedScreenFixture link;
    private CompanionTestActivity test;

    @Before
    public void openTheTestScreenFromTheCompanionSettings() throws Exception {
        pendant = new Pendant(app);
        // The pendant is chosen before the fixture is built, so the linked service can find it
        // when the test starts.
        pendant.choose();
        link = new LinkedScreenFixture("");
        openFromMainScreen(link, link.mainScreen(), "Companion").getActivity().findViewById(R.id.buttonTestStepsStart).performClick();
        // A non-null pendant status means the connection has been made.
        link.await("pendant connected", () -> pendant.status() != null, 5000);
        // The intent the settings screen launched is taken as is, so the test screen gets its real
        // extras.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("Pendant", open.getStringExtra("RequestDeviceType"));
        test = link.start(CompanionTestActivity.class, open);  // it asks the service for test mode
        settleService();
    }

    @After
    public void close() {
        link.close();
    }

    @Test
    public void eachPendantButtonTicksItsStepAndNothingReachesTheCentre() throws Exception {
        // Events already at the centre; the test compares against this list at the end to show
        // that test mode sent nothing.
        List<Integer> before = link.centre.getEventCodes();
        pendant.send("E0500010");  // SOS
        link.await("SOS ticked", () -> green(test, R.id.imageSOS), 3000);
        pendant.send("E0600007");  // cancel
        pendant.send("E0700009");  // check-in
        pendant.send("E0800020");  // check-out
        link.await("all ticked", () -> green(test, R.id.imageSOSCancel) && green(test, R.id.imageCheckin) && green(test, R.id.imageCheckout), 3000);
        // Once all four steps are ticked, the screen reports Success in a dialog, and confirming
        // that dialog finishes the screen.
        link.await("test passed", () -> "Success".equals(dialogTitle()), 2000);
        link.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(test.isFinishing());
        assertEquals(before, link.centre.getEventCodes());
        // No state change is left requested after the test, so the button presses did not act as
        // real alerts.
        assertEquals(ALONE_ACTION_TYPE.NULL, GlobalData.GetStateChangeRequested());
    }

    @Test
    public void theTestEndsAtItsLimit() throws Exception {
        pendant.send("E0500010");
        link.await("SOS ticked", () -> green(test, R.id.imageSOS), 3000);
        // The Robolectric clock is moved 61 seconds past the last step, beyond the test's time
        // limit, without waiting in real time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        link.await("test timed out", () -> "Auto Cancel".equals(dialogTitle()), 3000);
    }

    private static String dialogTitle() {
        // String.valueOf turns a null title into "null", so the comparisons fail instead of
        // throwing.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }
}
