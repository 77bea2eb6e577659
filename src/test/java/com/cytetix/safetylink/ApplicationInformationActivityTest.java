package com.cytetix.safetylink;

import static com.cytetix.safetylink.JourneyStartActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.cytetix.configuration.ConfigurationDataOptions;
import com.cytetix.configuration.ContactInformationOptions;
import com.cytetix.configuration.CredentialOptions;

import org.apache.http.client.utils.DateUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The two information screens the preference headers open. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInformationActivityTest {
    private LinkedScreenFixture f;

    @After
    public void unlink() {
        if (f != null)
            f.close();
    }

    @Test
    public void applicationInformationShowsWhatIsStoredAndTheLinkedService() throws Exception {
        f = new LinkedScreenFixture("<monitorCenterPhoneNumber>1-555-010-0111</monitorCenterPhoneNumber>"
                + "<emergencyPhoneNumber>1-555-010-0112</emergencyPhoneNumber>");
        // The rest of what the configuration fetch stores, with a licence date that has passed
        Date expired = DateUtils.parseDate("2020-01-31", new String[] {"yyyy-MM-dd"});
        CredentialOptions credentials = new CredentialOptions(f.app, false);
        credentials.putLong(CredentialOptions.Options.LicenseExpire, expired.getTime());
        credentials.commit();
        ConfigurationDataOptions data = new ConfigurationDataOptions(f.app, false);
        data.putString(ConfigurationDataOptions.Options.Version, "17");
        data.putString(ConfigurationDataOptions.Options.RegistrationServer, "https://config-server.example:2006/Service/GetConfig.aspx");
        data.commit();
        PreferenceManager.getDefaultSharedPreferences(f.app).edit()
                .putBoolean(f.app.getString(R.string.preferences_companion_enabled), true).commit();
        MainActivity main = f.mainScreen();
        f.service.PutCompanionSelectedId("SLC-0042");                   // as a companion thread reports it
        f.service.PutCompanionVersions("FW 2.1");
        f.service.PutCompanionBatteryLevelStatus("80%");
        f.await("the companion reported", () -> f.service.GetCompanionBatteryLevel() != null, 2000);

        shadowOf(main).clickMenuItem(R.id.menu_preferences);
        ApplicationInformationActivity info = f.startChild(header(f.startChild(main, PreferencesActivity.class),
                "Application Information"), ApplicationInformationActivity.class);
        StartupActivityTest.print(info);
        assertEquals("UNIT7", text(info, R.id.textViewCallsign));
        assertEquals("TESTDOMAIN", text(info, R.id.textViewDomain));
        assertEquals("356938035643809", text(info, R.id.textViewLicenseID));
        assertTrue(text(info, R.id.textViewLicenseExpires).startsWith(new SimpleDateFormat("yyyy/MM/dd ").format(expired)));
        assertEquals("1-555-010-0111", text(info, R.id.textViewMonitorPhone));
        assertEquals("1-555-010-0112", text(info, R.id.textViewEmergencyPhone));
        assertEquals(View.GONE, info.findViewById(R.id.linearLayoutEscalationListsUrl).getVisibility());
        assertEquals("17", text(info, R.id.textViewConfigVersion));
        assertEquals("https://config-server.example:2006/Service/GetConfig.aspx", text(info, R.id.textViewRegServer));
        assertEquals("Signed Off", text(info, R.id.textViewMonitorStatus));
        assertEquals("Stand-in monitor centre", text(info, R.id.textViewServerName));
        assertEquals("127.0.0.1:" + f.centre.getPort(), text(info, R.id.textViewServerIP));
        assertEquals("SLC-0042\nFW 2.1", text(info, R.id.textViewCompanionId));
        assertEquals("80%", text(info, R.id.textViewCompanionBatteryLevel));
    }

    @Test
    public void contactInformationShowsTheConfiguredDetailsAndOpensThem() throws Exception {
        storeContactInformation("<phone display='555 | 010 | 0177' value='1-555-010-0177'/>"
                + "<tollfree display='800 | 555 | 0177' value='1-800-555-0177'/><fax display='555 | 010 | 0178'/>"
                + "<address display='7 Test Street\\nTestville'/><website display='Our web site' value='http://help.test.example'/>"
                + "<email display='Write to us' value='desk@test.example'/>");
        f = new LinkedScreenFixture("");
        f.phoneService();
        ContactInformationActivity contact = f.startChild(header(f.start(PreferencesActivity.class, null), "Contact Information"),
                ContactInformationActivity.class);
        StartupActivityTest.print(contact);
        assertEquals("555 | 010 | 0177", text(contact, R.id.textViewPhoneValue));
        assertEquals("800 | 555 | 0177", text(contact, R.id.textViewTollFreeValue));
        assertEquals("555 | 010 | 0178", text(contact, R.id.textViewFaxValue));
        assertEquals("7 Test Street\nTestville", text(contact, R.id.textViewAddressValue));
        assertEquals("Our web site", text(contact, R.id.textViewWebSiteValue));
        assertEquals("Write to us", text(contact, R.id.textViewEmailValue));

        assertEquals(Intent.ACTION_DIAL + " tel:1-555-010-0177", tap(contact, R.id.textViewPhoneValue));
        assertEquals(Intent.ACTION_DIAL + " tel:1-800-555-0177", tap(contact, R.id.textViewTollFreeValue));
        assertEquals(Intent.ACTION_VIEW + " http://help.test.example", tap(contact, R.id.textViewWebSiteValue));
        assertEquals(Intent.ACTION_SENDTO + " mailto:desk@test.example", tap(contact, R.id.textViewEmailValue));
    }

    /** No fax number hides its row; without a phone service, or with no value behind the text, taps do nothing. */
    @Test
    public void missingDetailsAreHiddenOrInert() {
        storeContactInformation("<phone display='555 | 010 | 0177' value='1-555-010-0177'/>"
                + "<tollfree display='800 | 555 | 0177' value='1-800-555-0177'/><fax display=''/>"
                + "<address display='7 Test Street'/><website display='Our web site'/><email display='Write to us'/>");
        ContactInformationActivity contact = Robolectric.buildActivity(ContactInformationActivity.class).setup().get();
        assertEquals(View.GONE, contact.findViewById(R.id.textViewFaxLabel).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.textViewFaxValue).getVisibility());
        for (int id : new int[] {R.id.textViewPhoneValue, R.id.textViewWebSiteValue, R.id.textViewEmailValue})
            assertNull(tap(contact, id));
    }

    /** Stores a contactinfo section the way the configuration fetch stores it. */
    private static void storeContactInformation(String elements) {
        assertTrue(new ContactInformationOptions(RuntimeEnvironment.getApplication(), false)
                .parseXML("<android><contactinfo>" + elements + "</contactinfo></android>", "contactinfo", true));
    }

    /** Taps the preference header with this title; returns the preferences screen. */
    private static PreferencesActivity header(PreferencesActivity prefs, String title) {
        ListView headers = prefs.getListView();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            if (title.equals(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(prefs.getResources()))) {
                shadowOf(headers).performItemClick(i);
                return prefs;
            }
        }
        fail("no header " + title);
        return null;
    }

    /** Taps a view; returns "action scheme:part" of the activity it started, or null. */
    private static String tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started == null)
            return null;
        Uri data = started.getData();
        return started.getAction() + " " + data.getScheme() + ":" + data.getSchemeSpecificPart();
    }
}
