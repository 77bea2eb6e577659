/*
 * Runs ConfigurationIntentService against the fixture's config server, with one fixture started
 * before each test and closed after it. The first test sends the request through the login screen,
 * so that the reply's expired licence surfaces as a dialog and RESULT_EXPIRED; it then reads every
 * shared-preferences file the reply filled. The other tests run the service directly through fetch
 * and compare only the result status. In the fallback test the calls must keep their order: a full
 * fetch stores a configuration, ForceGet is set afterwards, and the server is stopped last so that
 * the final fetch can only end in NO_SERVER.
 */
package com.cytetix.service;

import static com.cytetix.service.ConfigServerFixture.CALLSIGN;
import static com.cytetix.service.ConfigServerFixture.CALLSIGN_NO_EMAIL;
import static com.cytetix.service.ConfigServerFixture.DOMAIN;
import static com.cytetix.service.ConfigServerFixture.MONITOR_PORT;
import static com.cytetix.service.ConfigServerFixture.MY_KEY;
import static com.cytetix.service.ConfigServerFixture.SERVER_KEY;
import static com.cytetix.service.ConfigServerFixture.answer;
import static com.cytetix.service.ConfigServerFixture.configurationRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.cytetix.safetylink.LoginActivity;
import com.cytetix.service.IntentResultReceiver.INTENT_RESULT_STATUS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Fetch the configuration (ConfigurationIntentService with the extras LoginActivity gives
 * it): every section is stored; a reply lacking a required section fails, unless a configuration
 * is already stored, which then serves (SUCCESS_PARTIAL).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationFetchTest {
    private ConfigServerFixture f;

    @Before
    public void start() throws Exception {
        f = new ConfigServerFixture();
    }

    @After
    public void stop() {
        // The fixture's constructor can throw, for example when the JVM settings are missing or
        // the port stays taken past a minute, which leaves f null.
        if (f != null)
            f.close();
    }

    /**
     * The service answers through a receiver of the fixture's own, so no screen or looper is
     * involved, and only the status is kept.
     */
    private INTENT_RESULT_STATUS fetch(String callsign) {
        return ConfigServerFixture.runDirect(ConfigurationIntentService.class, configurationRequest(f.app, callsign)).status;
    }

    @Test
    public void everySectionIsStoredAndTheLoginRefusesItsPastExpiry() {
        ConfigServerFixture.Login login = f.launch();
        // The request goes out through an exchange bound to the login screen, so the service's
        // answer comes back to that screen. runStartedService then runs the service and idles the
        // main looper.
        new IntentMessageExchange(login.screen).issueIntent(configurationRequest(login.screen, CALLSIGN), ConfigurationIntentService.class);
        f.runStartedService(ConfigurationIntentService.class);

        // The reply's licence date lies in the past, so the screen refuses after it has stored the
        // reply; the positive button closes the dialog.
        assertEquals("SafetyLink License Expired", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.RESULT_EXPIRED, login.returnResult());
        // The launcher finishes on receiving RESULT_EXPIRED.
        assertTrue(login.startup.isFinishing());

        SharedPreferences comms = f.prefs("communications_options_shared");
        assertEquals("127.0.0.1", comms.getString("PrimaryServerDNS", null));
        assertEquals(MONITOR_PORT, comms.getInt("PrimaryServerPort", 0));
        assertEquals("Stand-in monitor centre", comms.getString("PrimaryServerName", null));
        assertEquals(20000, comms.getLong("ResponseTimeout", 0));
        assertFalse(comms.getBoolean("UseTLS", true));
        assertEquals(300000, f.prefs("location_options_shared").getLong("ReportRate", 0));
        SharedPreferences rcc = f.prefs("rcc_options_shared");
        assertEquals("https://config-server.example:2006/Service/EscalationList.aspx", rcc.getString("EscalationListsURL", null));
        assertEquals("5550100", rcc.getString("MonitorCenterPhoneNumber", null));
        assertTrue(rcc.getBoolean("AllowEditSignOffTime", false));
        assertEquals(10f, rcc.getFloat("DefaultShiftDuration", 0), 0);
        assertTrue(f.prefs("pendant_options_shared").getBoolean("AllowPendantUse", false));
        assertEquals(45, f.prefs("pendant_options_shared").getInt("MandownNoMotionTime", 0));
        assertTrue(f.prefs("journey_billing_options_shared").getBoolean("AllowBillingUse", false));
        assertEquals("aware360_commercial", f.prefs("theme_options_shared").getString("ThemeName", null));
        String phone = f.prefs("contact_information_options_shared").getString("Phone", "");
        // The phone entry is stored as JSON text, so only its display and value fields are
        // checked, not their order.
        assertTrue(phone, phone.contains("\"display\":\"555 0100\"") && phone.contains("\"value\":\"5550100\""));

        SharedPreferences credential = f.prefs("credential_options_shared");
        assertEquals(SERVER_KEY, credential.getString("ServerKey", null));
        assertEquals(MY_KEY, credential.getString("MyKey", null));
        // LicenseExpire holds epoch milliseconds of UTC midnight on the licence's last day.
        assertEquals(LocalDate.of(2024, 6, 30).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                credential.getLong("LicenseExpire", 0));
        SharedPreferences config = f.prefs("configurationdata_options_shared");
        assertEquals("3", config.getString("Version", null));
        assertTrue(config.getString("DeviceData", "").startsWith("<android><communicationsOptions>"));
        // A full store clears ForceGet, which is what lets later failed fetches fall back to this
        // configuration.
        assertFalse(config.getBoolean("ForceGet", true));
    }

    @Test
    public void replyWithoutARequiredSectionFailsAndStoresNothing() {
        ConfigServerFixture.Login login = f.launch();
        new IntentMessageExchange(login.screen).issueIntent(configurationRequest(login.screen, CALLSIGN_NO_EMAIL), ConfigurationIntentService.class);
        f.runStartedService(ConfigurationIntentService.class);
        // The error dialog comes first, and its negative button gives up instead of retrying; the
        // configuration error dialog follows.
        assertEquals("Error contacting server.", answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Configuration Error", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.RESULT_CONFIGURATION_ERROR, login.returnResult());

        // The sections that did parse are not stored either.
        assertNotEquals("127.0.0.1", f.prefs("communications_options_shared").getString("PrimaryServerDNS", null));
        // Even the sections of the failed reply that did parse are not kept, so Version stays
        // absent.
        assertFalse(f.prefs("configurationdata_options_shared").contains("Version"));
    }

    @Test
    public void storedConfigurationServesWhenAReplyFails() {
        // The first fetch stores a full configuration. The reply for the second callsign lacks
        // RCCOptions, and the unknown callsign gets no usable reply, yet both end in
        // SUCCESS_PARTIAL because the stored configuration serves.
        assertEquals(INTENT_RESULT_STATUS.SUCCESS, fetch(CALLSIGN));
        assertEquals(INTENT_RESULT_STATUS.SUCCESS_PARTIAL, fetch(CALLSIGN_NO_EMAIL));
        assertEquals(INTENT_RESULT_STATUS.SUCCESS_PARTIAL, fetch("NOBODY"));
        assertEquals("3", f.prefs("configurationdata_options_shared").getString("Version", null));
        assertTrue(f.prefs("rcc_options_shared").contains("EscalationListsURL"));

        // ...but not once a new one is demanded (a changed callsign sets ForceGet).
        f.prefs("configurationdata_options_shared").edit().putBoolean("ForceGet", true).commit();
        // With ForceGet set, the stored configuration no longer serves, so the same incomplete
        // reply ends in FAILED.
        assertEquals(INTENT_RESULT_STATUS.FAILED, fetch(CALLSIGN_NO_EMAIL));
        f.server.stop();
        // Once the server is stopped, even a callsign whose reply would be complete ends in
        // NO_SERVER.
        assertEquals(INTENT_RESULT_STATUS.NO_SERVER, fetch(CALLSIGN));
    }

    @Test
    public void emptyCallsignIsRefusedWithoutARequest() {
        // The server is stopped first, so ERROR rather than NO_SERVER shows that the empty
        // callsign is refused before any request is sent.
        f.server.stop();
        assertEquals(INTENT_RESULT_STATUS.ERROR, fetch(""));
    }
}
