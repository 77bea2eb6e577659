/*
 * Helpers for the tests. startCentre starts the server with the shared keys and an accounts file,
 * configure writes the settings and credentials the thread loads and gives the device a phone id,
 * await polls a condition, and Recorder collects everything the thread reports. RESPONSE_TIMEOUT
 * is both the configured setting and the unit of the tests' waiting times.
 */
package com.cytetix.calamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.SafetyLinkCommunicationsListener;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import monitorcentre.MonitorCentre;

/**
 * Shared set-up for the monitor-centre tests: the stand-in on a free loopback port, the settings
 * the configuration server would store (127.0.0.1, its port, the keys, a registered user), a device
 * id, and a recorder of what the link reports to the service or its listeners.
 */
public class MonitorCentreFixture {
    /**
     * Both keys are given to the centre and to the device, so the two sides of the handshake
     * agree.
     */
    static final String SERVER_KEY = "stand-in server key";
    static final String MY_KEY = "stand-in device key";
    public static final String CALLSIGN = "UNIT7";
    public static final String DOMAIN = "TESTDOMAIN";
    public static final String PASSWORD = "walrus-42";     // stubs/monitorcentre/accounts.properties
    static final long RESPONSE_TIMEOUT = 2000;      // the smallest CommunicationsOptions allows

    /** Starts the stand-in; a port given again after a restart may stay taken for a moment. */
    public static MonitorCentre startCentre(int port) throws IOException {
        // A BindException is retried every 100 ms, up to 30 attempts or about three seconds; each
        // attempt stops the failed centre and builds a new one.
        for (int attempt = 1; ; attempt++) {
            MonitorCentre centre = new MonitorCentre(port, SERVER_KEY, MY_KEY,
                    MonitorCentre.loadAccounts("stubs/monitorcentre/accounts.properties"), false);
            try {
                centre.start();
                return centre;
            } catch (BindException e) {
                centre.stop();
                if (attempt == 30)
                    throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stop) {
                    // An interrupted wait gives up with the bind error.
                    throw e;
                }
            }
        }
    }

    public static Context configure(int port, int retryToFail, String password) {
        Context context = RuntimeEnvironment.getApplication();
        // Written under the preference file names and keys that the tests expect the thread's
        // option classes to read.
        context.getSharedPreferences("communications_options_shared", Context.MODE_PRIVATE).edit()
                .putString("PrimaryServerName", "Stand-in monitor centre")
                .putString("PrimaryServerDNS", "127.0.0.1")
                .putInt("PrimaryServerPort", port)
                .putBoolean("UseTLS", false)
                .putInt("RetryToFail", retryToFail)
                .putLong("ResponseTimeout", RESPONSE_TIMEOUT)
                .putLong("KeepAliveInterval", 60000)
                .commit();
        // The stored password comes from the centre's registrationPassword applied to callsign,
        // domain and password, so a wrong password gives a value the centre does not accept.
        context.getSharedPreferences("credential_options_shared", Context.MODE_PRIVATE).edit()
                .putString("ServerKey", SERVER_KEY)
                .putString("MyKey", MY_KEY)
                .putString("Callsign", CALLSIGN)
                .putString("Domain", DOMAIN)
                .putString("EncryptedPassword", MonitorCentre.registrationPassword(CALLSIGN, DOMAIN, password))
                .commit();
        // The permission is granted and a telephony device id is set, so the device has an id to
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        return context;
    }

    /**
     * Polls every 20 ms and returns true as soon as the condition holds; the condition is checked
     * once more right before giving up.
     */
    static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long limit = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > limit)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Records what the thread reports, as its callback or as a listener of the service. */
    static class Recorder implements CommunicationsThreadCallback, SafetyLinkCommunicationsListener {
        /**
         * The lists are read and written only inside synchronized methods or under the recorder's
         * lock, because the thread reports from its own thread while the test polls.
         */
        final List<CommunicationsState.Status> statuses = new ArrayList<>();
        final List<String> results = new ArrayList<>();         // "ok messageId text"
        final List<Object> signals = new ArrayList<>();
        volatile CommunicationsState lastState;

        synchronized boolean hasStatus(CommunicationsState.Status status) { return statuses.contains(status); }

        synchronized CommunicationsState.Status lastStatus() { return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1); }

        /**
         * Matches the second space-separated field, which is the message id.
         */
        synchronized String result(int messageId) {
            for (String result : results)
                if (result.split(" ")[1].equals(String.valueOf(messageId)))
                    return result;
            return null;
        }

        /**
         * Callers include the trailing space in the prefix, so "true -1 " does not also match an
         * id such as -10.
         */
        synchronized long count(String resultPrefix) {
            return results.stream().filter(result -> result.startsWith(resultPrefix)).count();
        }

        /**
         * Returns the first MonitorCenterState body whose requested action matches, or null.
         */
        synchronized MonitorCenterState state(CalAMP_Constants.ALONE_ACTION_TYPE action) {
            for (Object signal : signals)
                if (signal instanceof MonitorCenterState && ((MonitorCenterState) signal).actionRequested == action)
                    return (MonitorCenterState) signal;
            return null;
        }

        synchronized boolean hasSignal(CalAMP_Constants.ALONE_MESSAGE_TYPE type) { return signals.contains(type); }

        @Override public synchronized void reportingStatus(CommunicationsState.Status status, String reason) { statuses.add(status); }

        @Override public synchronized void reportingTransmitResult(boolean ok, int messageId, String text) { results.add(ok + " " + messageId + " " + text); }

        /**
         * Type and body are stored as separate entries, so hasSignal finds the type and state
         * finds the body.
         */
        @Override public synchronized void SignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE type, Object body) {
            signals.add(type);
            if (body != null)
                signals.add(body);
        }

        /**
         * Not synchronized; the volatile field alone holds the latest snapshot.
         */
        @Override public void reportingState(CommunicationsState state) { lastState = state; }

        /**
         * The listener methods forward to the callback ones, so either reporting path lands in the
         * same lists.
         */
        @Override public void onCommunicationsStateChange(CommunicationsState state) { reportingState(state); }

        @Override public void onCommunicationsStatusChange(CommunicationsState.Status status, String message) { reportingStatus(status, message); }

        @Override public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE type, Object value) { SignalService(type, value); }

        @Override public void onCommunicationsTransmitResult(boolean ok, int messageId, String text) { reportingTransmitResult(ok, messageId, text); }

        @Override public void onCommunicationsConnectionStatusChange(ConnectionStatus status) { }
    }
}
