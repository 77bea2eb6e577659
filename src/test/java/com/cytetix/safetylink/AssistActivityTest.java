/*
 * Drives the assist screen end to end against a running monitor centre: sending assist, checking
 * in, cancelling, escalating to emergency and retrying after a failed send. Each test builds a
 * main screen through the shared fixture, opens the assist screen from it with open or inAssist,
 * then clicks views and waits on screen state, toasts or the centre's recorded event codes. The
 * static helpers count, tryAgainWhileTheCentreIsDown and askTryAgainWithTheCentreDown are also
 * called from other test classes. Any centre started again during a test is kept in restarted so
 * that unlink can stop it as well as the fixture's own.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.LinkedScreenFixture.green;
import static com.cytetix.safetylink.LinkedScreenFixture.stateText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytetix.calamp.MonitorCentreFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import monitorcentre.MonitorCentre;

/** The assist screen, opened from the main screen, linked to the monitor centre through the real SafetyLinkService. */
@RunWith(RobolectricTestRunner.class)
public class AssistActivityTest {
    /**
     * Event codes as the centre records them; the tests match these against
     * MonitorCentre.getEventCodes().
     */
    private static final int MONITORING_ON = 403, ASSIST = 405, ASSIST_CANCEL = 406, EMERGENCY = 407;
    private static final long CHECK_IN = 60 * 60 * 1000L;     // UNIT7's check-in interval, stubs/monitorcentre/accounts.properties
    private LinkedScreenFixture f;
    private MonitorCentre restarted;

    @Before
    public void link() throws Exception {
        // A new fixture for every test, so no screen, service or centre state carries over from
        // one test to the next.
        f = new LinkedScreenFixture("");
    }

    @After
    public void unlink() {
        f.close();
        // Only set by the retry test, where the fixture's own centre has already been stopped and
        // replaced.
        if (restarted != null)
            restarted.stop();
    }

    @Test
    public void assistNeedsALocationWithoutAGoodFixThenIsTimed() {
        MainActivity main = f.mainScreen();
        // The screen starts without a GPS fix, so the first send must be refused.
        AssistActivity assist = open(main);
        ((EditText) assist.findViewById(R.id.watchedEditTextComments)).setText("Flat tyre on the haul road");
        assist.findViewById(R.id.imageButtonAssistSend).performClick();
        assertEquals("Manual Location is Required when GPS is abnormal.", ShadowToast.getTextOfLatestToast());
        // A refused send leaves the send button enabled, so nothing has been marked in progress.
        assertTrue("not sent", assist.findViewById(R.id.imageButtonAssistSend).isEnabled());

        goodFix(assist);
        assist.findViewById(R.id.imageButtonAssistSend).performClick();
        // The button turns off as soon as the send is accepted, before the centre's answer comes
        // back.
        assertFalse(assist.findViewById(R.id.imageButtonAssistSend).isEnabled());
        f.await("Assist", () -> stateText(assist).equals("Assist"), 5000);
        assertEquals("Assist Sent Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(f.centre, ASSIST));
        TextView notice = assist.findViewById(R.id.textViewNotice);
        // The "00:00:" prefix holds only while less than a minute has passed in assist, so this
        // also checks that the timer started from zero.
        f.await("the time in assist", () -> notice.getText().toString().startsWith("Time in Assist:  00:00:"), 3000);
        assertTrue(assist.findViewById(R.id.imageButtonAssistCancel).isEnabled());
        assertFalse(assist.findViewById(R.id.imageButtonAssistSend).isEnabled());
        assertEquals("no safety time from the centre, no check-in", View.INVISIBLE, assist.findViewById(R.id.checkinButton).getVisibility());
        assist.onBackPressed();
        // Back is refused while in assist: the toast shows and the activity does not finish.
        assertEquals("You must use Cancel first.", ShadowToast.getTextOfLatestToast());
        assertFalse(assist.isFinishing());
    }

    /** Signed on with the centre's safety timer running, the check-in row shows in ASSIST and restarts the timer. */
    @Test
    public void checkInFromTheAssistScreen() {
        MainActivity main = f.signedOnMainScreen();
        AssistActivity assist = inAssist(main);
        assertEquals(View.VISIBLE, assist.findViewById(R.id.checkinButton).getVisibility());
        long due = f.service.GetCurrentMonitorState().safetyTime;
        // Waits until the current time cut to whole seconds plus the check-in interval passes the
        // current due time, so a timer restarted now must land later. Example: if due is T plus
        // one hour and the time is T + 0.4 s, the sum equals due; from T + 1 s on it is larger, so
        // the check at the safetyTime assertion can pass.
        f.await("a second on from the sign-on", () -> System.currentTimeMillis() / 1000 * 1000 + CHECK_IN > due, 1500);

        assist.findViewById(R.id.imageButtonCheckin).performClick();
        assertFalse("buttons wait for the result", assist.findViewById(R.id.imageButtonCheckin).isEnabled());
        // The check-in counts as a second MONITORING_ON at the centre. The button turning on again
        // shows that the result has come back to the screen.
        f.await("check-in confirmed", () -> count(f.centre, MONITORING_ON) == 2 && assist.findViewById(R.id.imageButtonCheckin).isEnabled(), 5000);
        assertEquals("Check-in Sent Successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue("the timer restarted", f.service.GetCurrentMonitorState().safetyTime > due);
        assertEquals("Assist", stateText(assist));
        assertFalse(assist.isFinishing());

        // "Try again? No" after a failed check-in leaves the assist buttons as ASSIST has them.
        askTryAgainWithTheCentreDown(f, assist.findViewById(R.id.imageButtonCheckin));
        f.answer(DialogInterface.BUTTON_NEGATIVE);
        f.await("the check-in given up", () -> assist.findViewById(R.id.imageButtonCheckin).isEnabled(), 3000);
        assertTrue(assist.findViewById(R.id.imageButtonAssistCancel).isEnabled());
        assertFalse("already in assist", assist.findViewById(R.id.imageButtonAssistSend).isEnabled());
    }

    @Test
    public void cancelAsksThenSendsAssistCancel() {
        MainActivity main = f.mainScreen();
        AssistActivity assist = inAssist(main);
        assist.findViewById(R.id.imageButtonAssistCancel).performClick();
        // f.answer returns the dialog's title. Answering No leaves the state and the cancel button
        // as they were.
        assertEquals("Cancel Assist", f.answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Assist", stateText(assist));
        assertTrue(assist.findViewById(R.id.imageButtonAssistCancel).isEnabled());

        assist.findViewById(R.id.imageButtonAssistCancel).performClick();
        assertEquals("Cancel Assist", f.answer(DialogInterface.BUTTON_POSITIVE));
        // A confirmed cancel finishes the assist screen once the centre has answered.
        f.await("assist cancelled", assist::isFinishing, 5000);
        assertEquals(1, count(f.centre, ASSIST_CANCEL));
        f.returnToParent(main, assist);
        // Cancelling assist takes the main screen back to Signed Off, not to some earlier option
        // state.
        f.await("Signed Off on the main screen", () -> stateText(main).equals("Signed Off"), 3000);
    }

    @Test
    public void emergencyFromTheAssistScreenEscalates() {
        MainActivity main = f.mainScreen();
        AssistActivity assist = inAssist(main);
        assist.findViewById(R.id.imageButtonEmergency).performClick();
        EmergencyActivity emergency = f.startChild(assist, EmergencyActivity.class);
        assertEquals(6, emergency.getIntent().getIntExtra("requestreason", -1));
        // Before its own send, the emergency screen shows the state it was opened from.
        assertEquals("Assist", stateText(emergency));
        emergency.findViewById(R.id.imageButtonEmergencySend).performClick();
        f.await("Emergency on both screens", () -> stateText(emergency).equals("Emergency") && stateText(assist).equals("Emergency"), 5000);
        assertEquals(1, count(f.centre, EMERGENCY));
        // The escalation reaches the assist screen's state text too, but that screen stays open
        // beneath.
        assertFalse("the assist screen waits under the emergency screen", assist.isFinishing());
    }

    /** "Try again? Yes" after a failed send sends it again (it returned at once while the first send was marked in progress). */
    @Test
    public void failedAssistIsSentAgainOnTryAgain() throws Exception {
        MainActivity main = f.mainScreen();
        AssistActivity assist = open(main);
        goodFix(assist);
        // Events sent after the restart land in the new centre, so the count below is taken from
        // restarted and not from f.centre.
        restarted = tryAgainWhileTheCentreIsDown(f, assist.findViewById(R.id.imageButtonAssistSend));
        // The longer limit covers reconnecting to the restarted centre and sending again.
        f.await("Assist", () -> stateText(assist).equals("Assist"), 12000);
        assertEquals(1, count(restarted, ASSIST));
    }

    /**
     * Opens the assist screen from the main screen's Assist button, then waits until it shows the
     * same state text as the main screen.
     */
    private AssistActivity open(MainActivity main) {
        main.findViewById(R.id.imageButtonAssist).performClick();
        AssistActivity assist = f.startChild(main, AssistActivity.class);
        f.await("the main screen's state on the assist screen", () -> stateText(assist).equals(stateText(main)), 3000);
        return assist;
    }

    /**
     * Gets into the Assist state: opens the screen, gives it a good fix and sends, then waits for
     * the centre's answer to show.
     */
    private AssistActivity inAssist(MainActivity main) {
        AssistActivity assist = open(main);
        goodFix(assist);
        assist.findViewById(R.id.imageButtonAssistSend).performClick();
        f.await("Assist", () -> stateText(assist).equals("Assist"), 5000);
        return assist;
    }

    /**
     * Feeds one fix through the fixture, then waits for the screen's GPS indicator to turn green,
     * which the send needs.
     */
    private void goodFix(AssistActivity assist) {
        f.gpsFix(51.0447, -114.0719);
        f.await("a good fix", () -> green(assist, R.id.imageGPS), 3000);
    }

    /**
     * Counts how many times eventCode appears among the centre's events; 0 if it never does.
     */
    static long count(MonitorCentre centre, int eventCode) {
        return centre.getEventCodes().stream().filter(code -> code == eventCode).count();
    }

    /**
     * Sends with the centre down until the send fails and asks "Try again?", answers Yes while it
     * is still down (no state has come since to end the first send), and starts the centre again
     * on its port. Returns the new centre.
     */
    static MonitorCentre tryAgainWhileTheCentreIsDown(LinkedScreenFixture f, View send) throws IOException {
        int port = askTryAgainWithTheCentreDown(f, send);
        f.answer(DialogInterface.BUTTON_POSITIVE);
        // The new centre listens on the old port, the one the app is still set up to reach.
        return MonitorCentreFixture.startCentre(port);
    }

    /** Stops the centre and sends until the send fails and asks "Try again?". Returns the centre's port. */
    static int askTryAgainWithTheCentreDown(LinkedScreenFixture f, View send) {
        // The port is read before stopping, so the same port can be handed back to a new centre
        // later.
        int port = f.centre.getPort();
        f.centre.stop();
        send.performClick();
        // Waits up to 8 s for a shown alert whose title is the send-error text; that dialog
        // carries the Try again question.
        f.await("Try again?", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Error sending request to the server.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 8000);
        return port;
    }
}
