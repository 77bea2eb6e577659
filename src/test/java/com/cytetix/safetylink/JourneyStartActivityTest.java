/*
 * Tests the journey screens against the real service linked to a MonitorCentre through
 * LinkedScreenFixture. Each test gets a fresh fixture in link and releases it in unlink. The main
 * test walks from the main screen to JourneyStartActivity, then to the departure and destination
 * pickers and back, and counts the monitoring-on events the centre receives before and after each
 * start and end. The static helpers are package-visible so other picker tests can reuse them.
 * recentEntriesAreKept builds its screens directly with Robolectric rather than through the
 * fixture.
 */
package com.cytetix.safetylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetix.configuration.ThemeOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Journeys in the journey theme: started and ended from the main screen, and the destination picker. */
@RunWith(RobolectricTestRunner.class)
public class JourneyStartActivityTest {
    /**
     * Event code that sent() counts among the codes the centre received; a journey start and a
     * journey end each add one.
     */
    static final int MONITORING_ON = 403;
    private LinkedScreenFixture f;

    @Before
    public void link() throws Exception {
        // An empty string adds no RCCOptions elements, so only the fixture's default settings
        // apply.
        f = new LinkedScreenFixture("");
        // Stored after the fixture is built and before any test starts a screen.
        journeyTheme(f.app);
    }

    @After
    public void unlink() {
        f.close();
    }

    @Test
    public void journeyStartedWithDepartureAndDestinationThenEnded() {
        MainActivity main = f.signedOnMainScreen();
        main.findViewById(R.id.imageButtonJourney).performClick();
        JourneyStartActivity start = f.startChild(main, JourneyStartActivity.class);
        // Before a journey the button reads Start; the same screen reopened during a journey reads
        // End.
        assertEquals("Start", text(start, R.id.buttonJourneyStart));

        enterDeparture(start, "North gate");
        start.findViewById(R.id.textViewJourneyDestination).performClick();
        JourneyDestinationActivity destination = f.startChild(start, JourneyDestinationActivity.class);
        ((TextView) destination.findViewById(R.id.watchedEditTextJourneyDestination)).setText("Depot 4");
        shadowOf(destination).clickMenuItem(R.id.menu_done);
        f.returnToParent(start, destination);
        assertEquals("Depot 4", text(start, R.id.textViewJourneyDestination));

        // Sign-on may send events with this code too, so later checks compare against this count
        // instead of a fixed number.
        long sent = sent(MONITORING_ON);
        start.findViewById(R.id.buttonJourneyStart).performClick();
        // Finishing is the screen's sign that the centre confirmed the start; the toast and result
        // code are only checked after it.
        f.await("journey start confirmed", start::isFinishing, 5000);
        assertEquals("Start Journey Sent Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(JourneyStartActivity.RESULT_JOURNEY_STARTED, shadowOf(start).getResultCode());
        assertEquals(sent + 1, sent(MONITORING_ON));
        f.returnToParent(main, start);
        assertEquals("On Journey", text(main, R.id.textViewOptionState));
        // The journey flag stays in shared preferences while the journey runs; the key is read
        // exactly as the app writes it.
        assertTrue("kept for a restart", f.app.getSharedPreferences("journey_storage_shared", 0).getBoolean("journay", false));

        shadowOf(main).clickMenuItem(R.id.menu_signoff);
        // Sign-off is refused during a journey. The idle and null check confirm that no
        // SignOnActivity was requested after the toast.
        assertEquals("You must Stop Journey First!", ShadowToast.getTextOfLatestToast());
        f.idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        main.findViewById(R.id.imageButtonJourney).performClick();
        JourneyStartActivity end = f.startChild(main, JourneyStartActivity.class);
        assertEquals("End", text(end, R.id.buttonJourneyStart));
        // The reopened screen shows the destination kept from the start.
        assertEquals("Depot 4", text(end, R.id.textViewJourneyDestination));
        end.findViewById(R.id.buttonJourneyStart).performClick();
        f.await("journey end confirmed", end::isFinishing, 5000);
        assertEquals("Stop Journey Sent Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(JourneyStartActivity.RESULT_JOURNEY_ENDED, shadowOf(end).getResultCode());
        assertEquals(sent + 2, sent(MONITORING_ON));
        f.returnToParent(main, end);
        assertEquals("", text(main, R.id.textViewOptionState));
        // Ending the journey clears the whole preferences file, not just the flag.
        assertTrue(f.app.getSharedPreferences("journey_storage_shared", 0).getAll().isEmpty());
        shadowOf(main).clickMenuItem(R.id.menu_signoff);
        // With the journey over, sign-off goes on to request SignOnActivity, which startChild
        // asserts.
        f.startChild(main, SignOnActivity.class);
    }

    /** Without a good GPS fix the journey needs a departure: the first tap sends nothing. */
    @Test
    public void withoutAGoodFixTheDepartureIsRequired() {
        f.mainScreen();
        // Started directly, without sign-on or a GPS fix, so the screen has no good fix to use as
        // the departure.
        JourneyStartActivity start = f.start(JourneyStartActivity.class, new Intent(f.app, JourneyStartActivity.class).putExtra("requestcode", 300));
        start.findViewById(R.id.buttonJourneyStart).performClick();
        assertEquals("Manual Location is Required when GPS is abnormal.", ShadowToast.getTextOfLatestToast());
        enterDeparture(start, "North gate");
        start.findViewById(R.id.buttonJourneyStart).performClick();
        f.await("journey start confirmed", start::isFinishing, 5000);
        // Exactly 1, because the main screen was never signed on and no earlier event with this
        // code was sent.
        assertEquals(1, sent(MONITORING_ON));
    }

    @Test
    public void destinationsAreKeptAsRecentEntries() {
        recentEntriesAreKept(JourneyDestinationActivity.class, R.id.watchedEditTextJourneyDestination,
                R.id.listViewRecentJourneyDestinationList, R.id.textViewRecentJourneyDestinationItem);
    }

    /**
     * The recent list of a picker screen (journey destination, billing information): entries are kept
     * newest first, trimmed to three lines, a repeat differing only in case replaces the older one, a tap
     * fills the field, and a long press shows the erase mark that removes the entry.
     */
    static void recentEntriesAreKept(Class<? extends Activity> picker, int field, int list, int item) {
        // Three entries, each saved by leaving the picker with back. The second entry has edge
        // spaces, a blank line and four lines. The third differs from the first only in case.
        enter(picker, field, "Depot 4");
        enter(picker, field, " Line one\n\nline two \nline three\nline four");
        enter(picker, field, "DEPOT 4");
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(picker).setup();
        ListView recent = screen.get().findViewById(list);
        shadowOf(recent).populateItems();
        // Two entries remain: "DEPOT 4" replaced "Depot 4" and moved to the top, then comes the
        // trimmed multi-line entry. Its spaces and blank line are dropped and the fourth line is
        // cut.
        assertEquals(2, recent.getCount());
        assertEquals("DEPOT 4", recentText(recent, 0, item));
        assertEquals("Line one\nline two\nline three", recentText(recent, 1, item));

        shadowOf(recent).performItemClick(1);
        assertEquals("Line one\nline two\nline three", text(screen.get(), field));
        View first = recent.getChildAt(0);
        // The long-click listener is called directly with the first row's view; the erase mark
        // must then appear on that row.
        recent.getOnItemLongClickListener().onItemLongClick(recent, first, 0, recent.getItemIdAtPosition(0));
        View erase = first.findViewById(R.id.imageViewEraseRecent);
        assertEquals(View.VISIBLE, erase.getVisibility());
        erase.performClick();
        // The list is repopulated before counting, because the erase changes the adapter's rows.
        shadowOf(recent).populateItems();
        assertEquals(1, recent.getCount());
        screen.pause().stop().destroy();
        // A new instance of the picker still shows one entry, so the erase was persisted and not
        // only removed from the adapter.
        assertEquals(1, ((ListView) Robolectric.buildActivity(picker).setup().get().findViewById(list)).getCount());
    }

    /** Stores the theme section of a journey configuration as the configuration fetch does. */
    static void journeyTheme(Context context) {
        // parseXML must return true, or the theme was not stored and the journey screens would be
        // tested under a different theme.
        assertTrue(new ThemeOptions(context, false).parseXML("<theme><themename>telelink_journey</themename></theme>", "theme", true));
    }

    private void enterDeparture(JourneyStartActivity start, String location) {
        start.findViewById(R.id.textViewManualLocation).performClick();
        ManualLocationActivity departure = f.startChild(start, ManualLocationActivity.class);
        // The same ManualLocationActivity serves as the departure picker; its label confirms which
        // role it was opened for.
        assertEquals("Departure Location", text(departure, R.id.textViewManualLocationLabel));
        ((TextView) departure.findViewById(R.id.watchedEditTextManualLocation)).setText(location);
        shadowOf(departure).clickMenuItem(R.id.menu_done);
        f.returnToParent(start, departure);
        assertEquals(location, text(start, R.id.textViewManualLocation));
    }

    private static void enter(Class<? extends Activity> picker, int field, String value) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(picker).setup();
        ((TextView) screen.get().findViewById(field)).setText(value);
        // Back is how the picker hands back the typed value; a RESULT_OK result shows it accepted
        // the entry.
        screen.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        screen.pause().stop().destroy();
    }

    static String recentText(ListView recent, int position, int item) {
        // getChildAt only returns rows after populateItems has laid them out, so callers populate
        // the list first.
        return ((TextView) recent.getChildAt(position).findViewById(item)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private long sent(int eventCode) {
        // Counts every occurrence of the code in the centre's received list, so repeated events
        // are each counted.
        return f.centre.getEventCodes().stream().filter(code -> code == eventCode).count();
    }
}
