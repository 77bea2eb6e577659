/*
 * Tests signing on, signing off and changing the off time, each started from the fixture's main
 * screen through SignOnActivity and handed back with returnToParent. The fixture's simulated
 * centre records each event code it receives, and the tests read these through SIGN_ON and
 * SIGN_OFF. The fixture's GPS feed supplies the fix that sign-on needs. The pick helper sets the
 * off time through the screen's date and time pickers. Afterwards the main screen is checked for
 * its state text, off time, check-in button and menu.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.LinkedScreenFixture.green;
import static com.cytetix.safetylink.LinkedScreenFixture.stateText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.cytetix.common.Utilities;
import com.cytetix.configuration.UserDefaultOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

/** Signing on, signing off and changing the off time, from the main screen through SignOnActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignOnActivityTest {
    /**
     * The event codes the centre receives for sign-on and sign-off; an off-time change arrives as
     * a further sign-on code.
     */
    private static final int SIGN_ON = 403, SIGN_OFF = 404;
    /**
     * Made for each test in link and closed in unlink.
     */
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
    public void signOnWithAnOffTimeWithin24HoursAndAGoodFix() {
        MainActivity main = f.mainScreen();
        Menu menu = LinkedScreenFixture.menu(main);
        // While signed off, the menu offers sign-on only.
        assertTrue(menu.findItem(R.id.menu_signon).isVisible() && menu.findItem(R.id.menu_signon).isEnabled());
        assertFalse(menu.findItem(R.id.menu_signoff).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_signon);
        SignOnActivity signOn = f.startChild(main, SignOnActivity.class);

        Calendar off = Calendar.getInstance();
        off.add(Calendar.DATE, 2);
        // Two days ahead is refused, because the off time must fall within 24 hours.
        pick(signOn, off);
        signOn.findViewById(R.id.buttonSignOn).performClick();
        assertEquals("Sign Off time MUST be within 24 hours from now.", ShadowToast.getTextOfLatestToast());
        // Moves the time back to three hours from now, which is inside the limit.
        off.add(Calendar.DATE, -2);
        off.add(Calendar.HOUR_OF_DAY, 3);
        pick(signOn, off);

        signOn.findViewById(R.id.buttonSignOn).performClick();      // no fix yet, no manual location
        // With neither a GPS fix nor a manual location, sign-on is refused.
        assertEquals("Manual Location is Required when GPS is abnormal.", ShadowToast.getTextOfLatestToast());
        f.gpsFix(51.0447, -114.0719);
        f.await("GPS indicator green", () -> green(signOn, R.id.imageGPS), 3000);
        // The refused attempts sent nothing to the centre.
        assertFalse(f.centre.getEventCodes().contains(SIGN_ON));

        signOn.findViewById(R.id.buttonSignOn).performClick();
        // The screen finishes once the centre confirms, with up to 5 s allowed.
        f.await("confirmed", signOn::isFinishing, 5000);
        assertEquals(SignOnActivity.RESULT_SIGNED_ON, shadowOf(signOn).getResultCode());
        assertTrue(f.centre.getEventCodes().contains(SIGN_ON));
        // The fix given above is the one stored as the last location.
        assertEquals(51.0447, f.service.GetLastLocation().GetPosition().getLatitude(), 1e-9);
        f.returnToParent(main, signOn);

        f.await("Signed On", () -> stateText(main).equals("Signed On"), 3000);
        String offText = ((TextView) main.findViewById(R.id.textViewSignOffTime)).getText().toString();
        assertTrue(offText, offText.endsWith(Utilities.formatTime(off.getTimeInMillis(), false, main)));
        // The stored off time is the picked time cut to whole minutes, because the pickers set
        // only hours and minutes; for example, 10:15:42.500 is stored as 10:15:00.000.
        assertEquals(off.getTimeInMillis() / 60000 * 60000, new UserDefaultOptions(main).getLong(UserDefaultOptions.Options.SignOffTime, 0));
        assertTrue(green(main, R.id.imageGPS));
        assertTrue(main.findViewById(R.id.imageButtonCheckin).isEnabled());
        assertTrue(LinkedScreenFixture.menu(main).findItem(R.id.menu_signoff).isVisible());
    }

    /** The centre out of reach: the send fails after its retry, and declining to try again leaves the worker signed off. */
    @Test
    public void signOnTheCentreNeverGetsIsDeclinedOnRetry() {
        MainActivity main = f.mainScreen();
        // The fixture's sign-on screen, opened from this main screen.
        SignOnActivity signOn = f.signOnScreen(main);
        // Stopping the centre makes every send fail.
        f.centre.stop();
        signOn.findViewById(R.id.buttonSignOn).performClick();
        // The retry question appears after the send and its retry have both failed, with up to 8 s
        // allowed.
        f.await("the retry question", () -> "Error sending request to the server.".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())), 8000);
        // Declining the retry ends sign-on with RESULT_NOT_SIGNED_ON.
        f.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SignOnActivity.RESULT_NOT_SIGNED_ON, shadowOf(signOn).getResultCode());
        f.returnToParent(main, signOn);
        assertTrue(LinkedScreenFixture.menu(main).findItem(R.id.menu_signon).isVisible());
        LocationManager locations = (LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE);
        // After the refused sign-on, the GPS location requests are removed.
        f.await("location released", () -> shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 2000);
    }

    @Test
    public void signOffFromTheMenu() {
        MainActivity main = f.signedOnMainScreen();
        shadowOf(main).clickMenuItem(R.id.menu_signoff);
        SignOnActivity signOff = f.startChild(main, SignOnActivity.class);
        // For sign-off, the off-time row is hidden.
        assertEquals(View.GONE, signOff.findViewById(R.id.linearLayoutSignOffTime).getVisibility());
        signOff.findViewById(R.id.buttonSignOn).performClick();
        f.await("confirmed", signOff::isFinishing, 5000);
        assertEquals(SignOnActivity.RESULT_SIGNED_OFF, shadowOf(signOff).getResultCode());
        assertTrue(f.centre.getEventCodes().contains(SIGN_OFF));
        f.returnToParent(main, signOff);

        f.await("Signed Off", () -> stateText(main).equals("Signed Off"), 3000);
        // Once signed off, the off time reads "Not set" and check-in is disabled.
        assertEquals("Not set", ((TextView) main.findViewById(R.id.textViewSignOffTime)).getText().toString());
        assertFalse(main.findViewById(R.id.imageButtonCheckin).isEnabled());
        assertTrue(LinkedScreenFixture.menu(main).findItem(R.id.menu_signon).isVisible());
    }

    @Test
    public void tappingTheOffTimeChangesIt() {
        MainActivity main = f.signedOnMainScreen();
        TextView offTime = main.findViewById(R.id.textViewSignOffTime);
        // Tapping the off-time label opens SignOnActivity to change the time.
        offTime.performClick();
        SignOnActivity change = f.startChild(main, SignOnActivity.class);
        Calendar off = Calendar.getInstance();
        off.add(Calendar.HOUR_OF_DAY, 5);
        pick(change, off);
        change.findViewById(R.id.buttonSignOn).performClick();
        f.await("confirmed", change::isFinishing, 5000);
        assertEquals("Update Off Time Sent Successfully.", ShadowToast.getTextOfLatestToast());
        f.returnToParent(main, change);

        f.await("the new off time", () -> offTime.getText().toString().endsWith(Utilities.formatTime(off.getTimeInMillis(), false, main)), 3000);
        // The change is sent as a sign-on code, so the centre holds two of them, one from the
        // first sign-on and one from this update, and the state stays Signed On.
        assertEquals(2, Collections.frequency(f.centre.getEventCodes(), SIGN_ON));
        assertEquals("Signed On", stateText(main));
    }

    /** Picks the off time with the screen's date and time pickers. */
    private void pick(SignOnActivity screen, Calendar time) {
        screen.findViewById(R.id.textViewSignOffDateField).performClick();
        // Idling lets the date dialog show before it is read as the latest dialog; the time dialog
        // below works the same way.
        f.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so the fields pass straight
        // through.
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.textViewSignOffTimeField).performClick();
        f.idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picked time reach the screen before the caller presses the button.
        f.idle();
    }
}
