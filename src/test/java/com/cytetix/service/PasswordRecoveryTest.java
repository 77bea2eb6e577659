/*
 * Exercises password recovery from the login screen against ConfigServerFixture, which is built
 * fresh for each test and closed after it. forgotPassword types a callsign and domain and presses
 * the link. Each test then runs the RegistrationIntentService that the click started and checks
 * the toasts, dialogs and the SetPasswordActivity round trip. The CALLSIGN_NO_EMAIL account takes
 * the path where the server has no address, and the stored "EmailAddress" in
 * userinformation_options_shared shows whether an address was kept.
 */
package com.cytetix.service;

import static com.cytetix.service.ConfigServerFixture.CALLSIGN;
import static com.cytetix.service.ConfigServerFixture.CALLSIGN_NO_EMAIL;
import static com.cytetix.service.ConfigServerFixture.DOMAIN;
import static com.cytetix.service.ConfigServerFixture.answer;
import static com.cytetix.service.ConfigServerFixture.dialog;
import static com.cytetix.service.ConfigServerFixture.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cytetix.safetylink.R;
import com.cytetix.safetylink.SetPasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Forgotten password (LoginActivity's "Forgot password?"): the server mails the account's
 * address, or, when it has none, SetPasswordActivity asks for one, which goes back in a second
 * request and is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {
    private ConfigServerFixture f;

    @Before
    public void start() throws Exception {
        f = new ConfigServerFixture();
    }

    /**
     * JUnit makes a new instance for every test, so f is still null here when the fixture's
     * constructor threw in start().
     */
    @After
    public void stop() {
        if (f != null)
            f.close();
    }

    /** The login screen with callsign and domain typed and "Forgot password?" pressed. */
    private ConfigServerFixture.Login forgotPassword(String callsign, String domain) {
        // The login is returned so that tests can read its screen after the request.
        ConfigServerFixture.Login login = f.launch();
        ((EditText) login.screen.findViewById(R.id.editTextCallSign)).setText(callsign);
        ((EditText) login.screen.findViewById(R.id.editTextDomain)).setText(domain);
        viewWithText(login.screen, "Forgot password?").performClick();
        return login;
    }

    @Test
    public void knownAddressGetsTheRecoveryMail() {
        ConfigServerFixture.Login login = forgotPassword(CALLSIGN, DOMAIN);
        // The click only starts the service; the request is made and answered when the fixture
        // runs it.
        f.runStartedService(RegistrationIntentService.class);

        assertEquals("Recovery email sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.screen.isFinishing());
        // When the server already has an address, no address is stored on the device.
        assertFalse(f.prefs("userinformation_options_shared").contains("EmailAddress"));
    }

    @Test
    public void noAddressOpensSetPasswordWhoseAddressIsSentAndKept() {
        ConfigServerFixture.Login login = forgotPassword(CALLSIGN_NO_EMAIL, DOMAIN);
        f.runStartedService(RegistrationIntentService.class);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("No Email to use for Recovery"));
        // The negative button of the no-email dialog is the one that leads to SetPasswordActivity,
        // started for a result.
        answer(DialogInterface.BUTTON_NEGATIVE);

        ShadowActivity.IntentForResult next = shadowOf(login.screen).getNextStartedActivityForResult();
        assertEquals(SetPasswordActivity.class.getName(), next.intent.getComponent().getClassName());
        SetPasswordActivity setPassword = Robolectric.buildActivity(SetPasswordActivity.class, next.intent).setup().get();
        EditText email = setPassword.findViewById(R.id.editTextEmail);
        // An address with nothing after the @ fails validation, so a toast appears and the screen
        // stays open.
        email.setText("sam.lake@");
        viewWithText(setPassword, "Confirm").performClick();
        assertEquals("Email address does not appear to be valid", ShadowToast.getTextOfLatestToast());
        assertFalse(setPassword.isFinishing());
        // The surrounding spaces are accepted here; the next request shows them trimmed.
        email.setText(" sam.lake@example.org ");
        viewWithText(setPassword, "Confirm").performClick();
        assertTrue(setPassword.isFinishing());

        // Robolectric does not hand results back by itself. This passes SetPasswordActivity's
        // result code and intent into the login screen, which then starts the second recovery
        // request.
        shadowOf(login.screen).receiveResult(next.intent, shadowOf(setPassword).getResultCode(), shadowOf(setPassword).getResultIntent());
        assertEquals("sam.lake@example.org", f.runStartedService(RegistrationIntentService.class).getStringExtra("EmailAddress"));
        assertEquals("Recovery email sent.", ShadowToast.getTextOfLatestToast());
        // After the second answer the login's confirm button is enabled again.
        assertTrue(login.screen.findViewById(R.id.buttonConfirm).isEnabled());
        assertEquals("sam.lake@example.org", f.prefs("userinformation_options_shared").getString("EmailAddress", null));
    }

    @Test
    public void setPasswordCancelledSendsNothingMore() {
        ConfigServerFixture.Login login = forgotPassword(CALLSIGN_NO_EMAIL, DOMAIN);
        f.runStartedService(RegistrationIntentService.class);
        answer(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult next = shadowOf(login.screen).getNextStartedActivityForResult();
        // A cancelled result with no data must not start another request. idle() lets anything
        // queued run first, so the null check is meaningful.
        shadowOf(login.screen).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        ConfigServerFixture.idle();
        assertNull(shadowOf(f.app).getNextStartedService());
        assertFalse(login.screen.isFinishing());
    }

    @Test
    public void emptyDomainGivesItsToastAndSendsNothing() {
        // The empty domain is caught on the login screen itself, before any service is started.
        forgotPassword(CALLSIGN, "");
        assertEquals("Callsign and/or Reg Domain can NOT be empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(f.app).getNextStartedService());
    }
}
