package com.cytetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.cytetix.safetylink.LoginActivity;
import com.cytetix.safetylink.R;
import com.cytetix.safetylink.StartupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.BindException;

import configserver.ConfigServer;

/**
 * The config-server stand-in (stubs/configserver) on the app's fixed port 2006, a phone with a
 * device id and READ_PHONE_STATE, and the app's HTTP services run as Android runs them: the intent
 * a screen passed to startService is handed to its IntentService, and its ResultReceiver answers on
 * the main looper. Needs the JVM settings of stubs/configserver/ConfigServer.java (hosts file and
 * trust store). Close it in @After.
 */
public class ConfigServerFixture {
    // stubs/configserver/data.properties: UNIT7 has a licence that has expired, an e-mail and the
    // full configuration; UNIT8 has a suspended licence, no e-mail and a configuration without RCCOptions.
    public static final String DOMAIN = "TESTDOMAIN";
    public static final String CALLSIGN = "UNIT7", PASSWORD = "walrus-42";
    public static final String CALLSIGN_NO_EMAIL = "UNIT8", PASSWORD_NO_EMAIL = "heron-17";
    public static final String SERVER_KEY = "stand-in server key", MY_KEY = "stand-in device key";
    public static final int MONITOR_PORT = 7100;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ConfigServer server;

    public ConfigServerFixture() throws Exception {
        assertNotNull("run with the JVM settings named in stubs/configserver/ConfigServer.java",
                System.getProperty("jdk.net.hosts.file"));
        server = startOnFixedPort();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    /** The app's port is fixed, so a run in another JVM holding it is waited for (up to a minute). */
    private static ConfigServer startOnFixedPort() throws Exception {
        for (long limit = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                return ConfigServer.start(2006, new File("stubs/configserver/data.properties"),
                        new File("target/configserver.p12"), "configserver", "127.0.0.1", MONITOR_PORT, SERVER_KEY, MY_KEY);
            } catch (BindException e) {
                if (System.currentTimeMillis() > limit)
                    throw e;
            }
        }
    }

    public void close() {
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the IntentService the app started last with that intent, then the main looper; returns the intent. */
    public Intent runStartedService(Class<? extends IntentService> service) {
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        idle();
        return intent;
    }

    /** What a service answered through its ResultReceiver. */
    public static final class Answer {
        public IntentResultReceiver.INTENT_RESULT_STATUS status;
        public Bundle data;
    }

    /** Runs an IntentService on an intent with a receiver of its own, and returns its answer. */
    public static Answer runDirect(Class<? extends IntentService> service, Intent intent) {
        Answer answer = new Answer();
        intent.putExtra("Receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer.status = IntentResultReceiver.INTENT_RESULT_STATUS.getEnum(resultCode);
                answer.data = resultData;
            }
        });
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        return answer;
    }

    /** The configuration request LoginActivity.receiveResultRegistration makes. */
    public static Intent configurationRequest(Context context, String callsign) {
        return new Intent(context, ConfigurationIntentService.class)
                .putExtra("Action", ConfigurationIntentService.CONFIGURATION_REQUEST_TYPE.GET_CONFIGURATION)
                .putExtra("Callsign", callsign.toLowerCase())
                .putExtra("Domain", DOMAIN)
                .putExtra("UserName", "");
    }

    /** The launcher started, and the login screen it opens for a result. */
    public static final class Login {
        public final StartupActivity startup;
        public final LoginActivity screen;
        private final Intent intent;

        Login(StartupActivity startup, ShadowActivity.IntentForResult next) {
            this.startup = startup;
            this.intent = next.intent;
            assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
            screen = controller.get();
        }

        /** Types callsign, domain and password, sets Remember me, and presses Log in. */
        public void logIn(String callsign, String domain, String password, boolean remember) {
            ((EditText) screen.findViewById(R.id.editTextCallSign)).setText(callsign);
            ((EditText) screen.findViewById(R.id.editTextDomain)).setText(domain);
            ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
            ((Switch) screen.findViewById(R.id.switchRemember)).setChecked(remember);
            screen.findViewById(R.id.buttonConfirm).performClick();
        }

        /** Hands the login screen's result back to the launcher, as Android does when it finishes. */
        public int returnResult() {
            idle();
            int code = shadowOf(screen).getResultCode();
            shadowOf(startup).receiveResult(intent, code, shadowOf(screen).getResultIntent());
            return code;
        }
    }

    public Login launch() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        return new Login(startup, shadowOf(startup).getNextStartedActivityForResult());
    }

    /**
     * The login with the right password, ended at its licence refusal: what the login stored from the
     * server's answer (callsign, domain, the password hash it sent, name and e-mail) stays.
     */
    public void logInUntilTheLicenceRefusal(String callsign, String password) {
        Login login = launch();
        login.logIn(callsign, DOMAIN, password, false);
        runStartedService(RegistrationIntentService.class);
        assertEquals("License Expired", answer(android.content.DialogInterface.BUTTON_POSITIVE));
        login.returnResult();
    }

    /** The dialog on top. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Answers the dialog on top with a button (DialogInterface.BUTTON_POSITIVE, ...) and returns its title. */
    public static String answer(int button) {
        AlertDialog dialog = dialog();
        String title = title(dialog);
        dialog.getButton(button).performClick();
        idle();
        return title;
    }

    /** The first visible view of a screen showing this text. */
    public static View viewWithText(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    public SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
