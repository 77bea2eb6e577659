/*
 * Tests the hazard timer screen, opened from the main screen through a LinkedScreenFixture that is
 * created before each test and closed after it. Each test fills in notes and a duration on
 * HazardActivity, presses send or cancel, and counts the HAZARD or HAZARD_CANCEL messages the
 * centre received. The send path checks for notes first and limits the seek bar to the configured
 * maximum. It warns when the timer would outlast the monitoring off time. After a send it stores
 * the duration and switches the buttons to Reset and End.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.AssistActivityTest.count;
import static com.cytetix.safetylink.LinkedScreenFixture.green;
import static com.cytetix.safetylink.LinkedScreenFixture.stateText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.DATA_TYPES;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.configuration.UserDefaultOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The hazard timer, from the signed-on main screen, linked to the monitor centre through the real SafetyLinkService. */
@RunWith(RobolectricTestRunner.class)
public class HazardActivityTest {
    private static final int HAZARD = 410, HAZARD_CANCEL = 411;
    private LinkedScreenFixture f;

    @Before
    public void link() throws Exception {
        f = new LinkedScreenFixture("");
    }

    @After
    public void unlink() {
        f.close();
    }

    @Test
    public void hazardNeedsNotesThenSendsTheMinutesChosenUpToTheMaximum() {
        // The four-hour maximum is stored before the screen opens, so the seek bar is built with
        // that limit.
        PreferenceManager.getDefaultSharedPreferences(f.app).edit()
                .putString(f.app.getString(R.string.preferences_hazard_maximum_duration), f.app.getString(R.string.Hours4Value)).commit();
        MainActivity main = f.signedOnMainScreen();             // off in 8 hours
        HazardActivity hazard = open(main);
        hazard.findViewById(R.id.imageButtonHazardSend).performClick();
        // Sending with empty notes is refused with a toast, and nothing is sent.
        assertEquals("You MUST enter Hazard Notes first.", ShadowToast.getTextOfLatestToast());

        SeekBar duration = hazard.findViewById(R.id.seekBarHazardTime);
        // Asking for 100 is clamped to the bar's maximum of 46; the two pairs asserted in this
        // file, 46 → 240 min and 22 → 120 min, fit minutes = 10 + 5 × progress.
        duration.setProgress(100);
        assertEquals(46, duration.getProgress());
        assertEquals("240 min", ((TextView) hazard.findViewById(R.id.textViewTimeHeaderValue)).getText().toString());
        ((EditText) hazard.findViewById(R.id.editTextHazardComments)).setText("Confined space entry, tank 3");
        // The time is taken just before the click so the centre's end time can be compared against
        // it.
        long sent = System.currentTimeMillis();
        hazard.findViewById(R.id.imageButtonHazardSend).performClick();
        assertFalse(hazard.findViewById(R.id.imageButtonHazardSend).isEnabled());
        f.await("Hazard", () -> stateText(hazard).equals("Hazard"), 5000);
        assertEquals(1, count(f.centre, HAZARD));
        assertEquals("Hazard Sent Successfully.", ShadowToast.getTextOfLatestToast());
        long ends = f.service.GetCurrentMonitorState().hazardTime;  // the centre's timer, from the minutes sent
        // Expected end: sent + 240 × 60,000 ms = sent + 14,400,000 ms, within a 5 s margin.
        assertTrue(ends + " vs " + sent, Math.abs(ends - (sent + 240 * 60000L)) < 5000);
        // The chosen minutes are saved as the user's default hazard duration.
        assertEquals(240, new UserDefaultOptions(hazard).getInt(UserDefaultOptions.Options.HazardDuration, 0));
        // After a send, Send becomes Reset and Cancel becomes End, and Send is enabled again.
        assertEquals("Reset", ((TextView) hazard.findViewById(R.id.textButtonHazardSend)).getText().toString());
        assertEquals("End", ((TextView) hazard.findViewById(R.id.textButtonHazardCancel)).getText().toString());
        assertTrue(hazard.findViewById(R.id.imageButtonHazardSend).isEnabled());
    }

    @Test
    public void hazardEndingAfterTheOffTimeWarnsBeforeItIsSent() {
        MainActivity main = f.mainScreen();
        // The off time is one hour (3600 s) from now, in epoch seconds, as MONITORING_ON's
        // stop-time parameter expects here.
        int off = (int) (System.currentTimeMillis() / 1000) + 3600;
        // Signs on directly through the service with this near stop time, instead of using
        // signedOnMainScreen with its later off time.
        f.service.requestSendMessageToServer(ALONE_ACTION_TYPE.MONITORING_ON,
                Collections.singletonList(new ParameterPair(DATA_TYPES.STOP_MONITORING_TIME, off)));
        f.await("Signed On", () -> stateText(main).equals("Signed On"), 3000);
        f.gpsFix(51.0447, -114.0719);
        HazardActivity hazard = open(main);
        f.await("a good fix", () -> green(hazard, R.id.imageGPS), 3000);
        ((SeekBar) hazard.findViewById(R.id.seekBarHazardTime)).setProgress(22);      // 120 min, past the off time
        ((EditText) hazard.findViewById(R.id.editTextHazardComments)).setText("Working alone at the river pump");
        hazard.findViewById(R.id.imageButtonHazardSend).performClick();
        // idle() lets the click's work finish, so the zero count shows that the warning holds the
        // send back.
        f.idle();
        assertEquals(0, count(f.centre, HAZARD));
        // Accepting the Sign Off Warning dialog lets the send go ahead.
        assertEquals("Sign Off Warning", f.answer(DialogInterface.BUTTON_POSITIVE));
        f.await("Hazard", () -> stateText(hazard).equals("Hazard"), 5000);
        assertEquals(1, count(f.centre, HAZARD));
    }

    @Test
    public void endAsksThenSendsHazardCancel() {
        MainActivity main = f.signedOnMainScreen();
        HazardActivity hazard = open(main);
        ((EditText) hazard.findViewById(R.id.editTextHazardComments)).setText("Confined space entry, tank 3");
        hazard.findViewById(R.id.imageButtonHazardSend).performClick();
        f.await("Hazard", () -> stateText(hazard).equals("Hazard"), 5000);
        // Back is refused while the timer runs.
        hazard.onBackPressed();
        assertEquals("You must use Cancel first.", ShadowToast.getTextOfLatestToast());
        hazard.findViewById(R.id.imageButtonHazardCancel).performClick();
        // Declining the Cancel Hazard Timer dialog sends nothing.
        assertEquals("Cancel Hazard Timer", f.answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(0, count(f.centre, HAZARD_CANCEL));

        hazard.findViewById(R.id.imageButtonHazardCancel).performClick();
        // Confirming sends one cancel and finishes the screen; the main screen stays Signed On
        // because only the timer has ended.
        assertEquals("Cancel Hazard Timer", f.answer(DialogInterface.BUTTON_POSITIVE));
        f.await("hazard ended", hazard::isFinishing, 5000);
        assertEquals(1, count(f.centre, HAZARD_CANCEL));
        f.returnToParent(main, hazard);
        f.await("Signed On on the main screen", () -> stateText(main).equals("Signed On"), 3000);
    }

    /**
     * Opens the hazard screen and waits until it shows Signed On, the state every test here starts
     * from.
     */
    private HazardActivity open(MainActivity main) {
        main.findViewById(R.id.imageButtonHazard).performClick();
        HazardActivity hazard = f.startChild(main, HazardActivity.class);
        f.await("Signed On on the hazard screen", () -> stateText(hazard).equals("Signed On"), 3000);
        return hazard;
    }
}
