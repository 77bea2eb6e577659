/*
 * Checks the confirm-details screen with the account state a real log-in leaves behind. In @Before
 * the fixture logs in until the licence refusal, storing the server's name and e-mail, and then
 * opens UserInformationActivity with EXTRA_CALLSIGN_CHANGED set. confirm() fills the three fields
 * and presses Confirm. Each test then checks whether RegistrationIntentService was started, runs
 * it through the fixture, and reads userinformation_options_shared. The vehicle-id tests open
 * VehicleIDActivity for a result from the screen and feed its result code back by hand.
 */
package com.cytetix.service;

import static com.cytetix.service.ConfigServerFixture.CALLSIGN;
import static com.cytetix.service.ConfigServerFixture.PASSWORD;
import static com.cytetix.service.ConfigServerFixture.answer;
import static com.cytetix.service.ConfigServerFixture.dialog;
import static com.cytetix.service.ConfigServerFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetix.safetylink.R;
import com.cytetix.safetylink.UserInformationActivity;
import com.cytetix.safetylink.VehicleIDActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Confirm user details: UserInformationActivity as LoginActivity opens it behind the
 * licence check, after the log-in stored what the server answered. A changed name or e-mail goes
 * to the server as UPDATE_USER and is stored on UPDATE_SUCCESS. VehicleIDActivity picks the
 * vehicle id and keeps the recent ones.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {
    private ConfigServerFixture f;
    private UserInformationActivity screen;

    @Before
    public void start() throws Exception {
        f = new ConfigServerFixture();
        f.logInUntilTheLicenceRefusal(CALLSIGN, PASSWORD);
        // The extra is set as LoginActivity sets it when the callsign has changed.
        Intent intent = new Intent(f.app, UserInformationActivity.class).putExtra(UserInformationActivity.EXTRA_CALLSIGN_CHANGED, true);
        screen = Robolectric.buildActivity(UserInformationActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        // f is null only when the fixture's constructor threw, because JUnit makes a new instance
        // for each test.
        if (f != null)
            f.close();
    }

    private void confirm(String name, String email, String phone) {
        ((EditText) screen.findViewById(R.id.editTextName)).setText(name);
        ((EditText) screen.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.editTextPhoneNumber)).setText(phone);
        screen.findViewById(R.id.buttonConfirm).performClick();
    }

    private SharedPreferences user() {
        return f.prefs("userinformation_options_shared");
    }

    @Test
    public void changedNameGoesToTheServerAndIsStoredOnSuccess() {
        // Both fields are pre-filled with what the log-in stored from the server's answer.
        assertEquals("Alex Rivers", ((EditText) screen.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("alex.rivers@example.com", ((EditText) screen.findViewById(R.id.editTextEmail)).getText().toString());

        // Only the name differs from the stored one, yet that alone is enough to send UPDATE_USER.
        confirm("Alex Rivers-Stone", "alex.rivers@example.com", "555 0123");
        Intent update = f.runStartedService(RegistrationIntentService.class);
        assertEquals(RegistrationIntentService.REGISTRATION_REQUEST_TYPE.UPDATE_USER, update.getSerializableExtra("Action"));

        assertEquals("Update successful.", ShadowToast.getTextOfLatestToast());
        // The screen closes with RESULT_OK only after the server's UPDATE_SUCCESS has come back
        // through the service.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Alex Rivers-Stone", user().getString("UserName", null));
        assertEquals("555 0123", user().getString("PhoneNumber", null));
    }

    @Test
    public void updateRefusedByTheServerKeepsTheScreenAndStoresNothing() {
        // The hash of a password the server no longer has.
        f.prefs("credential_options_shared").edit().putString("EncryptedPassword", "AAAAAAAAAAA").commit();
        // The e-mail differs from the stored one so that the update goes to the server at all; an
        // unchanged name and e-mail never reach it.
        confirm("Alex Rivers", "a.rivers@example.com", "5550123");
        f.runStartedService(RegistrationIntentService.class);
        // The error dialog comes first; the two answers then walk the failure path to its "Update
        // Failed" outcome.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("User Update Error"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Update Failed", answer(DialogInterface.BUTTON_POSITIVE));

        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.buttonConfirm).isEnabled());
        // The refused update leaves the stored address as it was. The phone stays the empty string
        // the log-in left, because nothing is written on failure.
        assertEquals("alex.rivers@example.com", user().getString("EmailAddress", null));
        assertEquals("", user().getString("PhoneNumber", null));
    }

    @Test
    public void nameValidEmailAndPhoneAreRequired() {
        // Three refusals in turn: an empty phone, a name of only a space (so the name is trimmed
        // before the check), and an address whose domain has no dot.
        confirm("Alex Rivers", "alex.rivers@example.com", "");
        assertEquals("Name, Email and Phone Number can NOT be empty", ShadowToast.getTextOfLatestToast());
        confirm(" ", "alex.rivers@example.com", "5550123");
        assertEquals("Name, Email and Phone Number can NOT be empty", ShadowToast.getTextOfLatestToast());
        confirm("Alex Rivers", "alex.rivers@example", "5550123");
        assertEquals("Email address does not appear to be valid", ShadowToast.getTextOfLatestToast());
        // idle() runs anything queued, so a service started late would still be caught by the null
        // check.
        idle();
        assertNull(shadowOf(f.app).getNextStartedService());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unchangedNameAndEmailAreStoredWithoutTheServer() {
        // The same name and e-mail as stored skip the server. The result is set at once and only
        // the phone is saved.
        confirm("Alex Rivers", "alex.rivers@example.com", "5550123");
        idle();
        assertNull(shadowOf(f.app).getNextStartedService());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("5550123", user().getString("PhoneNumber", null));
    }

    /** Opens VehicleIDActivity from the screen's vehicle id, types an id unless null, and presses Done. */
    private VehicleIDActivity pickVehicle(String typed) {
        return pickVehicle(typed, -1);
    }

    /** The same, tapping the recent id at a position (unless -1) after typing. */
    private VehicleIDActivity pickVehicle(String typed, int tap) {
        // A click on the vehicle id opens the picker for a result; its intent is reused to build
        // the picker and later to return the result.
        screen.findViewById(R.id.textViewVehicleId).performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(VehicleIDActivity.class.getName(), next.intent.getComponent().getClassName());
        ActivityController<VehicleIDActivity> controller = Robolectric.buildActivity(VehicleIDActivity.class, next.intent).setup();
        VehicleIDActivity picker = controller.get();
        if (typed != null)
            ((EditText) picker.findViewById(R.id.watchedEditTextVehicleID)).setText(typed);
        if (tap >= 0) {
            ListView list = picker.findViewById(R.id.listViewRecentVehicleIDList);
            list.performItemClick(null, tap, list.getAdapter().getItemId(tap));
            assertEquals(recent(picker, tap), ((EditText) picker.findViewById(R.id.watchedEditTextVehicleID)).getText().toString());
        }
        shadowOf(picker).clickMenuItem(R.id.menu_done);
        assertTrue(picker.isFinishing());
        // The picker is taken through the rest of its lifecycle before its result reaches the
        // screen, as a finishing activity would be.
        controller.pause().stop().destroy();
        // Only the result code is forwarded, with null data. The screen must therefore take the
        // chosen id without result extras, which the next assertions check.
        shadowOf(screen).receiveResult(next.intent, shadowOf(picker).getResultCode(), null);
        return picker;
    }

    /**
     * Position 0 of the adapter is the newest recent id.
     */
    private static String recent(Activity picker, int position) {
        ListView list = picker.findViewById(R.id.listViewRecentVehicleIDList);
        return ((com.cytetix.configuration.RecentVehicleIDRecord) list.getAdapter().getItem(position)).getText();
    }

    @Test
    public void vehicleIdPickerStoresTheIdAndKeepsTheRecentOnes() {
        // The padded id is stored and shown trimmed.
        pickVehicle(" TRUCK-12 ");
        assertEquals("TRUCK-12", ((TextView) screen.findViewById(R.id.textViewVehicleId)).getText().toString());
        assertEquals("TRUCK-12", user().getString("VehicleId", null));

        pickVehicle("VAN-3");
        // Ids are matched ignoring case: after TRUCK-12, VAN-3 and truck-12, the list is
        // [truck-12, VAN-3]. The repeat replaces the older entry with its latest spelling, moved
        // to the front.
        VehicleIDActivity picker = pickVehicle("truck-12");       // the same id again, newest now
        ListView list = picker.findViewById(R.id.listViewRecentVehicleIDList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("truck-12", recent(picker, 0));
        assertEquals("VAN-3", recent(picker, 1));

        // Tapping a recent id picks it.
        pickVehicle(null, 1);
        // Tapping position 1 copies that id into the field, and pressing Done stores it.
        assertEquals("VAN-3", user().getString("VehicleId", null));

        // At most R.integer.MaximumRecentVehicleIDs (10) are kept, the oldest going first.
        for (int i = 1; i <= 10; i++)
            picker = pickVehicle("CAR-" + i);
        // Pressing Done with nothing typed adds no recent entry and keeps the stored id. The list
        // stays at 10 with CAR-10 first, and the earlier truck-12 and VAN-3 have been pushed out.
        picker = pickVehicle(null);
        list = picker.findViewById(R.id.listViewRecentVehicleIDList);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("CAR-10", recent(picker, 0));
        assertEquals("CAR-1", recent(picker, 9));

        // Confirming unchanged details leaves the picked vehicle id as stored.
        confirm("Alex Rivers", "alex.rivers@example.com", "5550123");
        assertEquals("CAR-10", user().getString("VehicleId", null));
    }
}
