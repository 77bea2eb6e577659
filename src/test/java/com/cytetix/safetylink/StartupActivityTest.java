/*
 * Checks the launch path: with the phone-state permission granted, StartupActivity starts
 * LoginActivity. LoginActivity is then built from that same intent and checked for its empty and
 * default fields. The print helpers write the login screen's title and visible text to standard
 * output, walking the view tree recursively from the content view.
 */
package com.cytetix.safetylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start job: the launcher runs and opens the login screen with its fields. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void launcherOpensLoginScreen() {
        // Granted before the launcher is built; the test expects the launcher to open
        // LoginActivity while this permission is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent, so any extras the launcher passed reach the login
        // screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        print(login);
        assertEquals("", ((EditText) login.findViewById(R.id.editTextCallSign)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextDomain).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextPassword).getVisibility());
        assertFalse(((Switch) login.findViewById(R.id.switchRemember)).isChecked());
        assertTrue(login.findViewById(R.id.buttonConfirm) instanceof Button);
        assertTrue(((TextView) login.findViewById(R.id.textViewVersion)).getText().toString().startsWith("1.0.0"));
        assertFalse(((TextView) login.findViewById(R.id.textViewID)).getText().toString().isEmpty());
    }

    /** Prints the screen an activity shows: its title and the text of each visible view. */
    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getActionBar().getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons, edit fields and switches extend TextView, so they are printed as well.
        if (view instanceof TextView) {
            // A view whose id is not positive prints an empty name; the others print their
            // resource entry name.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Each level of children is indented two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
