/*
 * Drives the four diagnostic screens the way a user reaches them and reads back what they display.
 * The System and log screens are built directly with Robolectric. The Communication and Location
 * screens are opened from the main screen's hidden menu through a LinkedScreenFixture whose
 * service and monitor centre are connected. Each grid assertion reads a label-to-value map that
 * grid() flattens from the screen's GridView. Screens registered with the service are closed
 * again, and the service's listener lists are then read by reflection to check that the closed
 * screen is no longer held.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.LinkedScreenFixture.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.cytetix.service.GlobalData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The diagnostic screens: System, Communication, Location and the log. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {
    /**
     * Set only by the tests that open the main screen through the fixture; the null check in
     * unlink lets the other tests skip closing it.
     */
    private LinkedScreenFixture f;

    /**
     * Closes the fixture after each test so the next test starts without the previous service and
     * centre link.
     */
    @After
    public void unlink() {
        if (f != null)
            f.close();
    }

    @Test
    public void systemFromTheLoginHiddenMenuShowsTheDeviceFacts() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The check before the click matters: without it, a visible item afterwards would not
        // prove that the click revealed it.
        assertFalse(menu(login).findItem(R.id.hidden_menu_system).isVisible());
        login.findViewById(R.id.textViewCallSign).performClick();     // the logo
        assertTrue(menu(login).findItem(R.id.hidden_menu_system).isVisible());
        shadowOf(login).clickMenuItem(R.id.hidden_menu_system);
        // The login screen starts the system screen by intent, and that intent is replayed into a
        // fresh build so the screen gets the same extras it would get in the app.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DiagnosticSystemActivity.class.getName(), next.getComponent().getClassName());

        DiagnosticSystemActivity system = Robolectric.buildActivity(DiagnosticSystemActivity.class, next).setup().get();
        Map<String, String> facts = grid(system, R.id.gridViewSystem);
        // Ten rows means twenty grid cells, because grid() pairs the cells two by two.
        assertEquals(10, facts.size());
        assertEquals(Build.MANUFACTURER, facts.get("Manufacturer"));
        assertEquals(Build.MODEL, facts.get("Model"));
        assertEquals(Build.VERSION.RELEASE, facts.get("Android Version"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), facts.get("API Level"));
        // Only the shape is checked, such as "(240)" at the end or "480 px x 800 px", because the
        // emulated display decides the digits.
        assertTrue(facts.get("Screen Density"), facts.get("Screen Density").matches(".*\\(\\d+\\)"));
        assertTrue(facts.get("Screen Dimension (WxH)"), facts.get("Screen Dimension (WxH)").matches("\\d+ px x \\d+ px"));
    }

    /** Tapping the call sign on the main screen shows its hidden group; the log items stay hidden. */
    @Test
    public void communicationFromTheMainHiddenMenuShowsTheLinkAndRefreshesItsCounters() throws Exception {
        // No extra options are passed, and the main screen comes up linked to the fixture's
        // centre.
        MainActivity main = (f = new LinkedScreenFixture("")).mainScreen();
        Menu hidden = new MenuBuilder(main);                            // a real menu: RoboMenu ignores setGroupVisible
        // onCreateOptionsMenu fills the real menu and onPrepareOptionsMenu re-applies visibility
        // after the click, so both calls are needed for the assertions to see the change.
        main.onCreateOptionsMenu(hidden);
        assertFalse(hidden.findItem(R.id.hidden_menu_communication).isVisible());
        main.findViewById(R.id.textViewCallSign).performClick();
        main.onPrepareOptionsMenu(hidden);
        for (int id : new int[] {R.id.hidden_menu_communication, R.id.hidden_menu_location, R.id.hidden_menu_system})
            assertTrue(hidden.findItem(id).isVisible());
        // The log items sit in the same hidden menu but stay invisible after the call-sign click,
        // unlike the three diagnostic items.
        assertFalse(hidden.findItem(R.id.hidden_menu_log).isVisible());
        assertFalse(hidden.findItem(R.id.hidden_menu_log_email).isVisible());
        shadowOf(main).clickMenuItem(R.id.hidden_menu_communication);
        DiagnosticCommunicationActivity communication = f.startChild(main, DiagnosticCommunicationActivity.class);

        // The grid updates as the service reports, so the test polls until the link shows Active
        // before reading the other rows.
        f.await("the link's state", () -> "Active".equals(grid(communication, R.id.gridViewCommunications).get("State")), 3000);
        Map<String, String> link = grid(communication, R.id.gridViewCommunications);
        assertEquals("Stand-in monitor centre", link.get("Server Name"));
        assertEquals("127.0.0.1", link.get("Server DNS"));
        // The port shown must match the port the fixture's centre listens on.
        assertEquals(String.valueOf(f.centre.getPort()), link.get("Server Port"));
        assertEquals("356938035643809", link.get("Device ID"));
        assertEquals("Yes", link.get("Data Connection"));
        // The totals are captured before the locate request so the later poll can demand strictly
        // larger values on both counters.
        int sent = Integer.parseInt(link.get("Tx Total"));
        int received = Integer.parseInt(link.get("Rx Total"));
        // The locate request is received and the position report is sent in answer, so both the Rx
        // and Tx totals must grow.
        assertTrue(f.centre.sendLocate());                              // answered with a position report
        f.await("the counters refreshed", () -> {
            Map<String, String> now = grid(communication, R.id.gridViewCommunications);
            return Integer.parseInt(now.get("Tx Total")) > sent && Integer.parseInt(now.get("Rx Total")) > received;
        }, 3000);
        // Finishing and returning to the parent stops the screen, after which the service's
        // communications listener list, read by reflection, must no longer hold it.
        shadowOf(communication).clickMenuItem(R.id.menu_finished);
        f.returnToParent(main, communication);
        assertFalse("the service lets the closed screen go", listeners("safetylinkCommunicationsListeners").contains(communication));
    }

    @Test
    public void locationFromTheMainHiddenMenuShowsGpsAndNetworkFixesInEachFormat() throws Exception {
        f = new LinkedScreenFixture("");
        // The network provider is switched on before the main screen is built, so it is already
        // enabled when the location screen starts listening.
        LocationManager locations = (LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = f.mainScreen();
        main.findViewById(R.id.textViewCallSign).performClick();
        shadowOf(main).clickMenuItem(R.id.hidden_menu_location);
        DiagnosticLocationActivity location = f.startChild(main, DiagnosticLocationActivity.class);
        // A registered GPS request on the shadow LocationManager shows that the screen is
        // listening; a fix simulated before this point could be missed.
        f.await("location started", () -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 3000);

        // Network fix at 51.0445, -114.0719 with 800 m accuracy, stamped with the current
        // wall-clock and elapsed-realtime values.
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(51.0445);
        network.setLongitude(-114.0719);
        network.setAccuracy(800);
        network.setTime(System.currentTimeMillis());
        network.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(network);
        // Valid reads "GPS | network" through grid()'s left/right join, so "No | Yes" means only
        // the network fix has arrived.
        f.await("the network fix", () -> grid(location, R.id.gridViewLocation).get("Valid").equals("No | Yes"), 3000);
        // The fixture's GPS fix arrives second; from now on GPS fills the left side of each row
        // and network the right side.
        f.gpsFix(51.0447, -114.0631);
        f.await("the GPS fix", () -> grid(location, R.id.gridViewLocation).get("Valid").equals("Yes | Yes"), 3000);
        Map<String, String> fixes = grid(location, R.id.gridViewLocation);
        // DMS worked example: 0.0447 × 60 = 2.682', giving 02' and 0.682 × 60 = 40.92"; for the
        // network fix, 0.0445 × 60 = 2.67', giving 40.20".
        assertEquals("51° 02' 40.92\" N | 51° 02' 40.20\" N", fixes.get("Latitude"));       // D M S to start
        assertEquals("5.0 m | 800.0 m", fixes.get("Accuracy"));
        // Each format item redraws the grid at once, so no wait is needed; D shows degrees to
        // eight decimal places.
        shadowOf(location).clickMenuItem(R.id.menu_location_d);
        assertEquals("114.06310000° W | 114.07190000° W", grid(location, R.id.gridViewLocation).get("Longitude"));
        // DM worked example: 0.0631 × 60 = 3.786' and 0.0719 × 60 = 4.314', each written to six
        // decimals.
        shadowOf(location).clickMenuItem(R.id.menu_location_dm);
        assertEquals("114° 03.786000' W | 114° 04.314000' W", grid(location, R.id.gridViewLocation).get("Longitude"));

        shadowOf(location).clickMenuItem(R.id.menu_finished);
        f.returnToParent(main, location);
        // Leaving the screen signs the location work off, which shows as the GPS request list
        // becoming empty again.
        f.await("location stopped (signed off)", () -> shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 3000);
        assertFalse("the service lets the closed screen go", listeners("safetylinkLocationListeners").contains(location));
    }

    @Test
    public void logScreenEnablesRefreshesClearsAndDisablesTheLog() {
        DiagnosticLogActivity log = Robolectric.buildActivity(DiagnosticLogActivity.class).setup().get();
        ListView list = log.findViewById(R.id.listViewLog);
        // Logging is off at this point, so this entry is dropped; the later count of one then
        // proves that only the enabled entry was kept.
        GlobalData.AddLogList("Comms", "before enabling");              // dropped: logging is off
        shadowOf(log).clickMenuItem(R.id.menu_enable);
        assertTrue(GlobalData.IsLoggingEnabled());
        GlobalData.AddLogList("Comms", "link up");
        // The adapter is a snapshot taken on refresh, so new entries appear only after the refresh
        // item is used.
        assertEquals(0, list.getAdapter().getCount());                  // shown only on refresh
        shadowOf(log).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.logListItem);
        // The row's leading prefix is not pinned down; only the ":: tag: message" ending is
        // checked.
        assertTrue(row.getText().toString(), row.getText().toString().endsWith(":: Comms: link up"));
        row.performClick();
        // Tapping a row shows its full text as a toast.
        assertEquals(row.getText().toString(), ShadowToast.getTextOfLatestToast());

        // Clear empties the list but leaves logging on.
        shadowOf(log).clickMenuItem(R.id.menu_clear);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(GlobalData.IsLoggingEnabled());

        // Enable-at-start stores a true flag in the log-at-start preferences; disable turns
        // logging off and removes the flag entirely rather than setting it false.
        shadowOf(log).clickMenuItem(R.id.menu_enable_start);
        assertTrue(logAtStart().getBoolean(DiagnosticLogActivity.LogAtStartTag, false));
        shadowOf(log).clickMenuItem(R.id.menu_disable);
        assertFalse(GlobalData.IsLoggingEnabled());
        assertFalse(logAtStart().contains(DiagnosticLogActivity.LogAtStartTag));
        GlobalData.AddLogList("Comms", "after disabling");
        // With logging off, the entry just added is dropped, so a refresh still shows nothing.
        shadowOf(log).clickMenuItem(R.id.menu_refresh);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** "Enable at start" holds for the next start of the app only. */
    @Test
    public void enableAtStartTurnsLoggingOnAtTheNextStartOnly() {
        DiagnosticLogActivity log = Robolectric.buildActivity(DiagnosticLogActivity.class).setup().get();
        shadowOf(log).clickMenuItem(R.id.menu_enable_start);
        // Logging is switched off here so that only the stored flag, not the earlier click, can
        // turn it back on at the next start.
        GlobalData.EnableLogging(false);                                // the app stops
        // The first StartupActivity create finds the flag, turns logging on and removes the flag;
        // the second create finds no flag, and logging ends up off.
        Robolectric.buildActivity(StartupActivity.class).create();
        assertTrue(GlobalData.IsLoggingEnabled());
        assertFalse(logAtStart().contains(DiagnosticLogActivity.LogAtStartTag));
        Robolectric.buildActivity(StartupActivity.class).create();
        assertFalse(GlobalData.IsLoggingEnabled());
    }

    /**
     * Reads a private list field of the service by its exact name through reflection, so renaming
     * that field breaks these checks.
     */
    private List<?> listeners(String field) {
        return ReflectionHelpers.getField(f.service, field);
    }

    /**
     * The preferences file named by DiagnosticLogActivity that holds the enable-at-start flag.
     */
    private static SharedPreferences logAtStart() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DiagnosticLogActivity.LogAtStartName, Context.MODE_PRIVATE);
    }

    /**
     * Reads a diagnostic grid: each row is a label cell and a value cell. Where the label cell also
     * holds a value (the location grid: GPS left, network right) the row reads "left | right".
     */
    private static Map<String, String> grid(Activity screen, int gridId) {
        GridView grid = screen.findViewById(gridId);
        Map<String, String> rows = new LinkedHashMap<>();
        // The condition i + 1 < count pairs cells (0,1), (2,3) and so on; with 21 cells the last,
        // unpaired one is skipped, and an empty grid gives an empty map.
        for (int i = 0; i + 1 < grid.getAdapter().getCount(); i += 2) {
            ViewGroup left = (ViewGroup) grid.getAdapter().getView(i, null, grid);
            ViewGroup right = (ViewGroup) grid.getAdapter().getView(i + 1, null, grid);
            // The value is taken from the right cell's last child, however many children that cell
            // has.
            String value = text(right, right.getChildCount() - 1);
            if (left.getChildCount() > 1)
                value = text(left, 1) + " | " + value;
            // The label is the left cell's first child; a repeated label overwrites the earlier
            // value but keeps its first position in the LinkedHashMap.
            rows.put(text(left, 0), value);
        }
        return rows;
    }

    private static String text(ViewGroup cell, int child) {
        return ((TextView) cell.getChildAt(child)).getText().toString();
    }
}
