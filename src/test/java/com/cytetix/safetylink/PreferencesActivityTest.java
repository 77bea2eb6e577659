/*
 * Tests the settings screen, PreferencesActivity, built directly with Robolectric and driven
 * through its header list and its fragments. The static helpers at the end reproduce a user's
 * taps: headers reads the header titles, openHeader taps one and returns the fragment it shows,
 * click taps a row, and pick with choose selects a list entry in its dialog. Each helper idles the
 * main looper after its tap, so fragment changes and dialog callbacks have run before the caller
 * reads the default shared preferences or a row's summary. Other test classes reuse these helpers.
 */
package com.cytetix.safetylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cytetix.common.Utilities;
import com.cytetix.configuration.PendantOptions;
import com.cytetix.configuration.RCCOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The settings screens: the display and notification fragments opened from their headers, and the rules that shape them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * The application context; the preferences below are its default shared preferences, which the
     * settings rows write to.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void displaySettingsAreStoredAndScreensTakeTheTheme() {
        // Allowing the 10-code option makes the text-style row appear in the display fragment, and
        // the loop below needs that row.
        RCCOptions rcc = new RCCOptions(context, false);
        rcc.putBoolean(RCCOptions.Options.Allow10CodeOption, true);
        rcc.commit();
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Before any theme is chosen, the screen starts with the light style.
        assertEquals(R.style.Aware360Default_Light, (int) shadowOf(screen).callGetThemeResId());
        PreferenceFragment display = openHeader(screen, "Display");
        // Each entry holds the key suffix, the entry label to pick, and the value that should be
        // both stored and shown as the row's summary.
        String[][] choices = {{"text_style", "10-codes", "codes"}, {"theme_style", "Dark", "dark"},
                {"units_location", "Degrees, minutes and seconds", "dms"}, {"units_linear", "Imperial", "imperial"}};
        for (String[] choice : choices) {
            pick(display, "preferences_display_" + choice[0], choice[1]);
            assertEquals(choice[2], prefs.getString("preferences_display_" + choice[0], null));
            assertEquals(choice[2], display.findPreference("preferences_display_" + choice[0]).getSummary());
        }
        pick(display, "preferences_hazard_maximum_duration", "4 hours");
        // The label "4 hours" is stored as the value "4".
        assertEquals("4", prefs.getString("preferences_hazard_maximum_duration", null));
        // A new screen built after the dark theme was picked takes the non-light style.
        assertEquals(R.style.Aware360Default, (int) shadowOf(Robolectric.buildActivity(PreferencesActivity.class).setup().get()).callGetThemeResId());
    }

    @Test
    public void notificationSwitchesAreStoredAndTheRepeatCountPicksItsSound() throws Exception {
        PreferenceFragment notifications = openHeader(Robolectric.buildActivity(PreferencesActivity.class).setup().get(), "Notifications");
        click(notifications, "preferences_notification_events_vibrate");
        click(notifications, "preferences_communication_events_server_enabled");
        // The repeat count decides which raw sound the event notifications use, and that choice is
        // checked below.
        pick(notifications, "preferences_notification_events_repeat", "10 times");
        assertTrue(prefs.getBoolean("preferences_notification_events_vibrate", false));
        assertTrue(prefs.getBoolean("preferences_communication_events_server_enabled", false));
        assertEquals("10", notifications.findPreference("preferences_notification_events_repeat").getSummary());

        // From API 26 the notification channel carries the sound, so the app's choice is read where it is made.
        Method eventSound = Utilities.class.getDeclaredMethod("getEventSound", Context.class);
        eventSound.setAccessible(true);
        // The returned sound URI ends with a resource id, so its last path segment is parsed and
        // the resource name checked: "10 times" selects event_repeat10.
        int id = Integer.parseInt(((Uri) eventSound.invoke(null, context)).getLastPathSegment());
        assertEquals("com.cytetix.safetylink:raw/event_repeat10", context.getResources().getResourceName(id));
    }

    @Test
    public void headersAndRowsFollowTheConfigurationAndThePhone() {
        // Without the 10-code option in the configuration, the text-style row is absent.
        assertNull("text style needs the 10-code option", openHeader(Robolectric.buildActivity(PreferencesActivity.class).setup().get(),
                "Display").findPreference("preferences_display_text_style"));
        // Companion use barred by the configuration, escalation lists configured, on a Sonim phone
        PendantOptions pendant = new PendantOptions(context, false);
        pendant.putBoolean(PendantOptions.Options.AllowPendantUse, false);
        pendant.commit();
        RCCOptions rcc = new RCCOptions(context, false);
        rcc.putString(RCCOptions.Options.EscalationListsURL, "https://escalations.example/list");
        rcc.commit();
        // The manufacturer that Build reports decides whether the extra button header and its
        // notification row appear.
        ShadowBuild.setManufacturer("sonimtech");
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The exact header list and order: with pendant use barred no companion header appears,
        // and this manufacturer adds its own buttons header.
        assertEquals(List.of("Display", "Notifications", "Sonim Buttons", "Application Information", "Contact Information"), headers(screen));
        PreferenceFragment notifications = openHeader(screen, "Notifications");
        // Barred pendant use leaves the companion switch present but disabled.
        assertFalse(notifications.findPreference("preferences_communication_events_companion_enabled").isEnabled());
        assertFalse(notifications.findPreference("preferences_emergency_alert_vibrate").isEnabled());
        assertTrue(notifications.findPreference("preferences_sonim_sos_silent_emergency").isEnabled());

        ShadowBuild.setManufacturer("other");
        // A new screen is built so that the changed manufacturer is read again.
        screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // With any other manufacturer, that button row is dropped.
        assertNull(openHeader(screen, "Notifications").findPreference("preferences_sonim_sos_silent_emergency"));
    }

    // Driving the settings as the user does (also used by the companion, band and key tests)

    static List<String> headers(PreferencesActivity screen) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((PreferenceActivity.Header) adapter.getItem(i)).getTitle(screen.getResources()).toString());
        return titles;
    }

    /** The settings opened from the main screen (the worker past login), at the header with this title. */
    public static PreferenceFragment openFromMainScreen(LinkedScreenFixture link, MainActivity main, String title) {
        shadowOf(main).clickMenuItem(R.id.menu_preferences);
        return openHeader(link.startChild(main, PreferencesActivity.class), title);
    }

    /** Taps the header with this title and returns the fragment it shows. */
    public static PreferenceFragment openHeader(PreferencesActivity screen, String title) {
        // An unknown title gives indexOf -1, so the title must be one that headers lists.
        shadowOf(screen.getListView()).performItemClick(headers(screen).indexOf(title));
        // Idling lets the fragment transaction started by the tap commit before the fragment is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment shown for the tapped header is taken to be the first one the fragment
        // manager holds.
        return (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
    }

    /** Taps the fragment's row for this setting. */
    public static void click(PreferenceFragment fragment, String key) {
        // Searches the fragment's list for the adapter item that is the very Preference object for
        // this key, and taps every position that matches.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == fragment.findPreference(key))
                shadowOf(list).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a list setting's dialog and picks the entry with this label. */
    public static void pick(PreferenceFragment fragment, String key, String entry) {
        // Tapping the row opens the list setting's dialog, which choose then answers.
        click(fragment, key);
        choose((ListPreference) fragment.findPreference(key), entry);
    }

    /** Picks the entry with this label in the list setting's open dialog. */
    public static void choose(ListPreference preference, String entry) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position is the label's index among the preference's entries, so the label must
        // match an entry exactly; the view passed is null.
        dialog.getListView().performItemClick(null, List.of(preference.getEntries()).indexOf(entry), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
