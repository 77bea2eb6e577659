/*
 * Drives the manual-location screen the way a user would, through a LinkedScreenFixture that links
 * the main screen to a simulated centre and a GPS feed. Each test opens ManualLocationActivity
 * from the main screen's location label and acts on it. It then hands the result back with
 * returnToParent, so the main screen's label and the stored options can be checked. The first test
 * follows a live fix through the unit and format menus and saves a padded entry. The second builds
 * two recent entries with the enter helper and then erases them.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.JourneyStartActivityTest.recentText;
import static com.cytetix.safetylink.JourneyStartActivityTest.text;
import static com.cytetix.safetylink.LinkedScreenFixture.green;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetix.configuration.StorageRecentLocations;
import com.cytetix.configuration.UserDefaultOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Entering a manual location from the main screen, with the live fix, and its recent entries. */
@RunWith(RobolectricTestRunner.class)
public class ManualLocationActivityTest {
    /**
     * A fresh fixture for each test, made in link and closed in unlink, so no screen, service or
     * stored option carries over between tests.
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
    public void enteredWithTheLiveFixStoredOnDoneAndClearedByALongPress() {
        MainActivity main = f.signedOnMainScreen();         // the sign-on sent the fix at 51.0447, -114.0719
        TextView onMain = main.findViewById(R.id.textViewManualLocation);
        onMain.performClick();
        ManualLocationActivity screen = f.startChild(main, ManualLocationActivity.class);
        f.gpsFix(51.0537, -114.0719);                       // a kilometre north
        // The fix arrives asynchronously, so the test waits up to 3 s for the latitude to show it:
        // 0.0537° × 60 = 3.222 minutes, and 0.222 × 60 = 13.32 seconds.
        f.await("the live fix", () -> text(screen, R.id.textViewLatitude).equals("51° 03' 13.32\" N"), 3000);
        assertTrue(green(screen, R.id.imageGPS));
        // The same working for longitude: 0.0719° × 60 = 4.314 minutes, then 0.314 × 60 = 18.84
        // seconds, with W because the value is negative.
        assertEquals("114° 04' 18.84\" W", text(screen, R.id.textViewLongitude));
        assertEquals("3284.92 ft", text(screen, R.id.textViewDistance));   // from the fix the sign-on sent
        // The same 0.009° of latitude, about 1001 m, reads 1.00 km once the metric menu item
        // switches the units.
        shadowOf(screen).clickMenuItem(R.id.menu_metric);
        assertEquals("1.00 km", text(screen, R.id.textViewDistance));
        // In degrees and decimal minutes, 0.0537 × 60 = 3.222 minutes, shown to six places.
        shadowOf(screen).clickMenuItem(R.id.menu_location_dm);
        assertEquals("51° 03.222000' N", text(screen, R.id.textViewLatitude));
        shadowOf(screen).clickMenuItem(R.id.menu_location_d);
        assertEquals("51.05370000° N", text(screen, R.id.textViewLatitude));

        ((TextView) screen.findViewById(R.id.watchedEditTextManualLocation)).setText("  Gate 4, north yard  ");
        // Done finishes the screen with RESULT_OK, but the main screen only receives that result
        // when returnToParent runs below.
        shadowOf(screen).clickMenuItem(R.id.menu_done);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        f.returnToParent(main, screen);
        // The surrounding spaces typed above are trimmed before the text reaches the label and the
        // stored option.
        assertEquals("Gate 4, north yard", onMain.getText().toString());
        assertEquals("Gate 4, north yard", new UserDefaultOptions(main).getString(UserDefaultOptions.Options.ManualLocation, null));
        // A single done adds exactly one record to the recent-location store.
        assertEquals(1, new StorageRecentLocations(main).getRecords().size());

        // A long press clears the entry, leaving an empty string rather than null in both the
        // label and the stored option.
        onMain.performLongClick();
        assertEquals("", onMain.getText().toString());
        assertEquals("", new UserDefaultOptions(main).getString(UserDefaultOptions.Options.ManualLocation, null));
    }

    @Test
    public void recentEntriesAreKeptAndErased() {
        // Starts from the fixture's plain main screen, without signing on, because recent entries
        // do not need a fix.
        MainActivity main = f.mainScreen();
        // Each call saves one entry, so after these two lines the store holds two records.
        enter(main, "Gate 4");
        enter(main, "Pump house");
        main.findViewById(R.id.textViewManualLocation).performClick();
        ManualLocationActivity screen = f.startChild(main, ManualLocationActivity.class);
        ListView recent = screen.findViewById(R.id.listViewRecentLocationList);
        shadowOf(recent).populateItems();
        // Recent entries are listed newest first: the later "Pump house" is at position 0 and
        // "Gate 4" at position 1.
        assertEquals("Pump house", recentText(recent, 0, R.id.textViewRecentLocationItem));
        assertEquals("Gate 4", recentText(recent, 1, R.id.textViewRecentLocationItem));

        // Tapping a recent entry copies its text into the edit field.
        shadowOf(recent).performItemClick(1);
        assertEquals("Gate 4", text(screen, R.id.watchedEditTextManualLocation));
        View pumpHouse = recent.getChildAt(0);
        // The long-press listener is called directly with the row's own view, and that makes this
        // row's erase icon visible.
        recent.getOnItemLongClickListener().onItemLongClick(recent, pumpHouse, 0, recent.getItemIdAtPosition(0));
        View erase = pumpHouse.findViewById(R.id.imageViewEraseRecent);
        assertEquals(View.VISIBLE, erase.getVisibility());
        erase.performClick();
        // The rows are populated again after the erase, so the count and text reflect the
        // adapter's new contents.
        shadowOf(recent).populateItems();
        assertEquals(1, recent.getCount());
        assertEquals("Gate 4", recentText(recent, 0, R.id.textViewRecentLocationItem));
        shadowOf(screen).clickMenuItem(R.id.menu_delete_all);
        assertEquals(0, recent.getCount());
        // Cancel finishes without saving a new entry, yet the deletes above were already written
        // to storage, as the last assertion shows.
        shadowOf(screen).clickMenuItem(R.id.menu_cancel);
        f.returnToParent(main, screen);
        assertEquals("cancelled: the stored entry stays", "Pump house", ((TextView) main.findViewById(R.id.textViewManualLocation)).getText().toString());
        assertTrue(new StorageRecentLocations(main).getRecords().isEmpty());
    }

    /**
     * Opens the screen, types a location and presses done, then returns to the main screen, so the
     * entry is both stored and shown there.
     */
    private void enter(MainActivity main, String location) {
        main.findViewById(R.id.textViewManualLocation).performClick();
        ManualLocationActivity screen = f.startChild(main, ManualLocationActivity.class);
        ((TextView) screen.findViewById(R.id.watchedEditTextManualLocation)).setText(location);
        shadowOf(screen).clickMenuItem(R.id.menu_done);
        f.returnToParent(main, screen);
    }
}
