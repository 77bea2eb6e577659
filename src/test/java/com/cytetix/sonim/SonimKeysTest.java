package com.cytetix.sonim;

import static com.cytetix.pendant.PendantTest.settleService;
import static com.cytetix.safetylink.PreferencesActivityTest.click;
import static com.cytetix.safetylink.PreferencesActivityTest.openFromMainScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.cytetix.calamp.CalAMP_Constants.EVENT_CODE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.MONITOR_CENTER_STATE;
import com.cytetix.safetylink.LinkedScreenFixture;
import com.cytetix.service.SafetyLinkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** The keys of a Sonim phone, watched by the service's SonimThread and reported to the monitor centre. */
@RunWith(RobolectricTestRunner.class)
public class SonimKeysTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LinkedScreenFixture link;

    @Before
    public void sonimPhone() throws Exception {
        // The maker is set before the fixture is built, so the phone is already a Sonim one when
        // the service comes up.
        ShadowBuild.setManufacturer("sonimtech");
        link = new LinkedScreenFixture("");
    }

    @After
    public void close() {
        link.close();
    }

    @Test
    public void yellowKeyHeldSendsAssist() throws Exception {
        click(openFromMainScreen(link, link.mainScreen(), "Sonim Buttons"), "preferences_sonim_assist_enabled");
        hold(SafetyLinkService.INTENT_ACTION_YELLOW_KEY_DOWN, SafetyLinkService.INTENT_ACTION_YELLOW_KEY_UP, 3100);
        // Both the ASSIST event code at the centre and the service's own state must show assist
        // within 4 s.
        link.await("assist at the centre", () -> link.centre.getEventCodes().contains(EVENT_CODE_TYPE.ASSIST.value)
                && link.service.getCurrentMonitorState() == MONITOR_CENTER_STATE.ASSIST, 4000);
        assertEquals("felt when held long enough", 250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void pttKeyHeldWhileSignedOnChecksIn() throws Exception {
        click(openFromMainScreen(link, link.signedOnMainScreen(), "Sonim Buttons"), "preferences_sonim_checkin_enabled");
        // START_MONITORING codes are counted before the hold, because the sign-on may already have
        // sent one. The wait then looks for exactly one more.
        long signOns = starts();
        hold(SafetyLinkService.INTENT_ACTION_PTT_KEY_DOWN, SafetyLinkService.INTENT_ACTION_PTT_KEY_UP, 1300);
        link.await("check-in at the centre", () -> starts() == signOns + 1, 4000);
        assertEquals(MONITOR_CENTER_STATE.ON, link.service.getCurrentMonitorState());
    }

    @Test
    public void aShortPressOrASwitchedOffKeySendsNothing() throws Exception {
        click(openFromMainScreen(link, link.signedOnMainScreen(), "Sonim Buttons"), "preferences_sonim_assist_enabled");
        List<Integer> before = link.centre.getEventCodes();
        // 1000 ms is too short for the assist key. The check-in key is held for 1500 ms, long
        // enough, but it was never switched on.
        hold(SafetyLinkService.INTENT_ACTION_YELLOW_KEY_DOWN, SafetyLinkService.INTENT_ACTION_YELLOW_KEY_UP, 1000);
        hold(SafetyLinkService.INTENT_ACTION_PTT_KEY_DOWN, SafetyLinkService.INTENT_ACTION_PTT_KEY_UP, 1500);  // check-in key off
        // Half a second of real time lets the key thread send anything it was going to before the
        // codes are compared.
        Thread.sleep(500);
        assertEquals(before, link.centre.getEventCodes());
    }

    private long starts() {
        return link.centre.getEventCodes().stream().filter(code -> code == EVENT_CODE_TYPE.START_MONITORING.value).count();
    }

    /** Presses a key, keeps it down for the given time and lets it go, as the phone broadcasts it. */
    static void hold(String down, String up, long millis) throws InterruptedException {
        // hold is static so other tests in the package can press keys the same way.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(down));
        settleService();
        // The key thread measures the hold on the system clock, so advancing the shadow clock
        // stands for the time held without waiting for it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        Thread.sleep(300);  // one pass of the key thread while still down
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(up));
        // Settling after the release lets the service act on key-up before the caller checks the
        // centre.
        settleService();
    }
}
