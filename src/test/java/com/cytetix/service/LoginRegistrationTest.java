/*
 * Drives the launcher and its login screen through registration with RegistrationIntentService
 * against the fixture's config server. Each test types the credentials, runs the started service
 * with runStartedService so that its answer reaches the screen on the main looper, then answers
 * the dialogs in the order the screen raises them. returnResult then hands the screen's result
 * code back to the launcher. Afterwards the tests read shared preferences to see what the login
 * stored and what it left out. The last test seeds a stored callsign and configuration before
 * launch, to show that logging in with another callsign clears that configuration.
 */
package com.cytetix.service;

import static com.cytetix.service.ConfigServerFixture.CALLSIGN;
import static com.cytetix.service.ConfigServerFixture.CALLSIGN_NO_EMAIL;
import static com.cytetix.service.ConfigServerFixture.DOMAIN;
import static com.cytetix.service.ConfigServerFixture.PASSWORD;
import static com.cytetix.service.ConfigServerFixture.PASSWORD_NO_EMAIL;
import static com.cytetix.service.ConfigServerFixture.answer;
import static com.cytetix.service.ConfigServerFixture.dialog;
import static com.cytetix.service.ConfigServerFixture.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.cytetix.safetylink.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in: LoginActivity (opened by the launcher) registers with the config server. A wrong
 * password ends in "Registration Failed" and the app closing; the right one reaches the licence
 * check, which the stand-in always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRegistrationTest {
    private ConfigServerFixture f;

    @Before
    public void start() throws Exception {
        f = new ConfigServerFixture();
    }

    @After
    public void stop() {
        // The constructor can throw before f is set, for example when the port stays taken, so f
        // may still be null here.
        if (f != null)
            f.close();
    }

    @Test
    public void rightPasswordReachesTheLicenceCheckWhichRefusesAndTheAppCloses() {
        ConfigServerFixture.Login login = f.launch();
        // Lowercase callsign and domain are typed with Remember me on, so the checks below show
        // they are stored as typed and the password is kept.
        login.logIn(CALLSIGN.toLowerCase(), DOMAIN.toLowerCase(), PASSWORD, true);
        f.runStartedService(RegistrationIntentService.class);

        assertEquals("License Expired", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.RESULT_EXPIRED, login.returnResult());
        assertTrue("the launcher ends", login.startup.isFinishing());
        // The refusal ends the flow, so the app starts no further service after registration.
        assertNull("no configuration is fetched past the refusal", shadowOf(f.app).getNextStartedService());

        // What the app keeps from the exchange: the credentials as typed, the hash it sent, the
        // user details the server gave and the (past) licence date.
        SharedPreferences credential = f.prefs("credential_options_shared");
        assertEquals("unit7", credential.getString("Callsign", null));
        assertEquals(PASSWORD, credential.getString("PasswordRemembered", null));
        assertTrue(credential.getBoolean("RememberMe", false));
        // Only the length of the hash the app sent is checked, not its value.
        assertEquals(11, credential.getString("EncryptedPassword", "").length());
        long expire = credential.getLong("LicenseExpire", 0);
        // The stored licence date must be set and lie before now, which is why the login refused
        // it.
        assertTrue(expire > 0 && expire < System.currentTimeMillis());
        assertEquals("Alex Rivers", f.prefs("userinformation_options_shared").getString("UserName", null));
        // ForceGet is set, so a configuration will be demanded on a later login.
        assertTrue(f.prefs("configurationdata_options_shared").getBoolean("ForceGet", false));
    }

    @Test
    public void wrongPasswordEndsInRegistrationFailedAndTheAppCloses() {
        ConfigServerFixture.Login login = f.launch();
        login.logIn(CALLSIGN, DOMAIN, "walrus-41", false);
        f.runStartedService(RegistrationIntentService.class);
        // The wrong password comes back as an error dialog whose message names the password
        // failure.
        assertEquals("Error contacting server.", title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Password Fail"));

        // Yes sends the same request again, which fails the same way; No gives up.
        answer(DialogInterface.BUTTON_POSITIVE);
        // The Yes answer restarted the service with the same intent, so it has to be run again
        // before the second dialog appears.
        f.runStartedService(RegistrationIntentService.class);
        assertEquals("Error contacting server.", answer(DialogInterface.BUTTON_NEGATIVE));
        // After No, a result dialog reports the FAILED status; its positive button then raises
        // Registration Failed.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Result: FAILED"));
        assertEquals("Registration Failed", answer(DialogInterface.BUTTON_POSITIVE));

        assertEquals(LoginActivity.RESULT_NOT_AUTHENTICATED, login.returnResult());
        assertTrue(login.startup.isFinishing());
        // A refused password leaves no hash in the credential preferences.
        assertFalse("nothing stored", f.prefs("credential_options_shared").contains("EncryptedPassword"));
    }

    @Test
    public void suspendedLicenceIsRefusedBeforeAnyCredentialIsStored() {
        ConfigServerFixture.Login login = f.launch();
        login.logIn(CALLSIGN_NO_EMAIL, DOMAIN, PASSWORD_NO_EMAIL, false);
        f.runStartedService(RegistrationIntentService.class);
        // The suspended licence is reported in the same error dialog; No ends the flow with
        // Registration Failed.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("License Suspended"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Registration Failed", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.RESULT_NOT_AUTHENTICATED, login.returnResult());
        // The refusal comes before anything is stored, so not even the callsign is kept.
        assertFalse(f.prefs("credential_options_shared").contains("Callsign"));
    }

    @Test
    public void emptyCallsignGivesItsToastAndSendsNothing() {
        ConfigServerFixture.Login login = f.launch();
        // A callsign of only spaces counts as empty, so the screen rejects it before sending
        // anything.
        login.logIn("  ", DOMAIN, PASSWORD, false);
        assertEquals("Callsign and Reg Domain can NOT be empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(f.app).getNextStartedService());
        // The screen stays open for another try, and no service is started.
        assertFalse(login.screen.isFinishing());
    }

    @Test
    public void unreachableServerIsReportedAsNoServer() {
        // The server is stopped before launch, so the registration request finds nothing
        // listening.
        f.server.stop();
        ConfigServerFixture.Login login = f.launch();
        login.logIn(CALLSIGN, DOMAIN, PASSWORD, false);
        f.runStartedService(RegistrationIntentService.class);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("No Server."));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // After No, the result dialog reports NO_SERVER.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Result: NO_SERVER"));
    }

    @Test
    public void anotherCallsignDropsTheStoredConfiguration() {
        // The stored callsign differs from the one about to be typed, and the configuration is
        // marked current (ForceGet false), so only the change of callsign can clear it.
        f.prefs("credential_options_shared").edit().putString("Callsign", CALLSIGN_NO_EMAIL).putString("Domain", DOMAIN).commit();
        f.prefs("configurationdata_options_shared").edit().putString("Version", "1")
                .putString("DeviceData", "<android></android>").putBoolean("ForceGet", false).commit();
        ConfigServerFixture.Login login = f.launch();
        login.logIn(CALLSIGN, DOMAIN, PASSWORD, false);

        SharedPreferences config = f.prefs("configurationdata_options_shared");
        // The clearing is already done when Log in is pressed, before the registration service
        // runs.
        assertEquals("", config.getString("Version", null));
        assertEquals("", config.getString("DeviceData", null));
        assertTrue(config.getBoolean("ForceGet", false));
        // ...and the request says it holds no configuration version.
        assertEquals("", f.runStartedService(RegistrationIntentService.class).getStringExtra("Version"));
        // The expired licence is still refused afterwards, as in the first test.
        assertEquals("License Expired", title(dialog()));
    }
}
