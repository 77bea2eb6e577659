/*
 * Tests the billing start and stop flow from the main screen's menu against a running centre,
 * along with how the billing permission shows up in that menu. allowBilling stores a
 * JourneyBilling section that turns billing on; the tests then open BillingOnActivity, which is
 * launched for both start and stop. Each send is checked by counting MONITORING_ON events, so the
 * sent helper gives the baseline before a send and the count after it. They also check the
 * persisted billing flag, the stored billing information and the menu items that swap between
 * start and stop.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.JourneyStartActivityTest.MONITORING_ON;
import static com.cytetix.safetylink.JourneyStartActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import com.cytetix.configuration.JourneyBillingOptions;
import com.cytetix.configuration.UserDefaultOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Billing from the main menu when the configuration allows it, and the billing information picker. */
@RunWith(RobolectricTestRunner.class)
public class BillingOnActivityTest {
    private LinkedScreenFixture f;

    @Before
    public void link() throws Exception {
        // An empty string passes no extra configuration into the fixture.
        f = new LinkedScreenFixture("");
    }

    @After
    public void unlink() {
        f.close();
    }

    @Test
    public void billingStartedWithItsInformationThenStopped() {
        allowBilling();
        MainActivity main = f.signedOnMainScreen();
        Menu menu = LinkedScreenFixture.menu(main);
        // Billing start is offered and usable only because billing is allowed and the user is
        // signed on; stop stays hidden until billing runs.
        assertTrue(menu.findItem(R.id.menu_billingstart).isVisible() && menu.findItem(R.id.menu_billingstart).isEnabled());
        assertFalse(menu.findItem(R.id.menu_billingstop).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_billingstart);
        BillingOnActivity start = f.startChild(main, BillingOnActivity.class);
        assertEquals("Start", text(start, R.id.buttonBillingOn));
        // Tapping the information field opens the picker as a child screen; Done sends the text
        // back, and the start screen then shows it.
        start.findViewById(R.id.textViewBillingInformation).performClick();
        BillingInformationActivity information = f.startChild(start, BillingInformationActivity.class);
        ((TextView) information.findViewById(R.id.watchedEditTextBillingInformation)).setText("Job 1142 Acme pumps");
        shadowOf(information).clickMenuItem(R.id.menu_done);
        f.returnToParent(start, information);
        assertEquals("Job 1142 Acme pumps", text(start, R.id.textViewBillingInformation));
        ((TextView) start.findViewById(R.id.watchedEditTextComments)).setText("Seal replacement");

        // The centre records both billing start and billing stop as MONITORING_ON, so the sends
        // are counted against this baseline.
        long sent = sent();
        start.findViewById(R.id.buttonBillingOn).performClick();
        f.await("billing start confirmed", start::isFinishing, 5000);
        assertEquals("Start Billing Sent Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(BillingOnActivity.RESULT_BILLING_STARTED, shadowOf(start).getResultCode());
        assertEquals(sent + 1, sent());
        f.returnToParent(main, start);
        assertEquals("Billing ($)", text(main, R.id.textViewOptionState));
        // The billing flag is stored in shared preferences, so a restart can find that billing is
        // on.
        assertTrue("kept for a restart", f.app.getSharedPreferences("billing_storage_shared", 0).getBoolean("billing", false));
        menu = LinkedScreenFixture.menu(main);
        assertFalse(menu.findItem(R.id.menu_billingstart).isVisible());
        assertTrue(menu.findItem(R.id.menu_billingstop).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_signoff);
        // Sign-off is refused while billing runs: the toast shows, and after idling no sign-off
        // screen has been started.
        assertEquals("You must Stop Billing First!", ShadowToast.getTextOfLatestToast());
        f.idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(main).clickMenuItem(R.id.menu_billingstop);
        BillingOnActivity stop = f.startChild(main, BillingOnActivity.class);
        assertEquals("Stop", text(stop, R.id.buttonBillingOn));
        TextView information2 = stop.findViewById(R.id.textViewBillingInformation);
        // The stop screen starts with the information entered at start.
        assertEquals("Job 1142 Acme pumps", information2.getText().toString());
        // A long press clears the field and also the stored BillingInformation option, which
        // becomes an empty string rather than being removed.
        information2.performLongClick();
        assertEquals("", information2.getText().toString());
        assertEquals("", new UserDefaultOptions(stop).getString(UserDefaultOptions.Options.BillingInformation, null));
        stop.findViewById(R.id.buttonBillingOn).performClick();
        f.await("billing stop confirmed", stop::isFinishing, 5000);
        assertEquals("Stop Billing Sent Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(BillingOnActivity.RESULT_BILLING_STOPPED, shadowOf(stop).getResultCode());
        assertEquals(sent + 2, sent());
        f.returnToParent(main, stop);
        assertEquals("", text(main, R.id.textViewOptionState));
        // Stopping clears the billing preferences entirely, not just the flag.
        assertTrue(f.app.getSharedPreferences("billing_storage_shared", 0).getAll().isEmpty());
        assertTrue(LinkedScreenFixture.menu(main).findItem(R.id.menu_billingstart).isVisible());
    }

    /** Allowed billing waits for signing on. */
    @Test
    public void billingMenuIsDisabledWhileSignedOff() {
        allowBilling();
        Menu menu = LinkedScreenFixture.menu(f.mainScreen());
        assertTrue(menu.findItem(R.id.menu_billingstart).isVisible());
        // Shown but disabled: billing needs a signed-on user as well as the permission.
        assertFalse(menu.findItem(R.id.menu_billingstart).isEnabled());
    }

    /** The journey theme has no billing, whatever the configuration allows. */
    @Test
    public void theJourneyThemeHasNoBilling() {
        allowBilling();
        // Switching to the journey theme hides billing start even though billing was allowed just
        // above.
        JourneyStartActivityTest.journeyTheme(f.app);
        assertFalse(LinkedScreenFixture.menu(f.mainScreen()).findItem(R.id.menu_billingstart).isVisible());
    }

    @Test
    public void billingInformationIsKeptAsRecentEntries() {
        // Reuses the journey test's check of the recent-entries list, here on the billing
        // information screen and its list view ids.
        JourneyStartActivityTest.recentEntriesAreKept(BillingInformationActivity.class, R.id.watchedEditTextBillingInformation,
                R.id.listViewRecentBillingInformationList, R.id.textViewRecentBillingInformationItem);
    }

    /** Stores the JourneyBilling section as the configuration fetch does. */
    private void allowBilling() {
        // parseXML must return true, otherwise the permission was not stored and the menu
        // assertions would test the wrong setup.
        assertTrue(new JourneyBillingOptions(f.app, false).parseXML(
                "<JourneyBilling><allowBillingUse>1</allowBillingUse></JourneyBilling>", "JourneyBilling", true));
    }

    private long sent() {
        // Counts MONITORING_ON at the centre, the code that both billing start and billing stop
        // produce.
        return f.centre.getEventCodes().stream().filter(code -> code == MONITORING_ON).count();
    }
}
