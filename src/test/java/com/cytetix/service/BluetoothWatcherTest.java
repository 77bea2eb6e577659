/*
 * Runs the link service through one Bluetooth off-and-on cycle with a connected pendant and an
 * open main screen. Turning Bluetooth off must close the pendant link, post the in-use
 * notification with the Bluetooth message and hide the companion indicator. Turning it on again,
 * with the pendant back in reach, must restart the pendant thread and show the indicator again.
 * The bluetooth helper sets the adapter's state before it broadcasts the change, so a service that
 * reads the adapter on receipt sees the new state.
 */
package com.cytetix.service;

import static com.cytetix.safetylink.LinkedScreenFixture.green;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.cytetix.pendant.PendantTest.Pendant;
import com.cytetix.safetylink.LinkedScreenFixture;
import com.cytetix.safetylink.MainActivity;
import com.cytetix.safetylink.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's Bluetooth watcher: Bluetooth off stops the companion thread and says so, Bluetooth on starts it again. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothWatcherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Pendant pendant;
    private LinkedScreenFixture link;

    @After
    public void close() {
        // Shuts down the service and screen that the test linked, so that the next test starts
        // without them.
        link.close();
    }

    @Test
    public void bluetoothOffStopsThePendantAndOnRestartsIt() throws Exception {
        pendant = new Pendant(app);
        pendant.choose();
        link = new LinkedScreenFixture("");
        MainActivity main = link.mainScreen();
        // A green SLC image on the main screen shows that the service reached the pendant; this
        // waits up to 5 s for it.
        link.await("pendant connected", () -> green(main, R.id.imageSLC), 5000);

        bluetooth(BluetoothAdapter.STATE_OFF);
        link.await("link to the pendant closed", () -> !pendant.connected(), 3000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is waited for rather than read at once, because the service reacts to the
        // broadcast on its own thread.
        link.await("Bluetooth notice", () -> shadowOf(notifications).getNotification(R.integer.notificationSLCInUseID) != null, 3000);
        assertFalse(link.service.GetCurrentIndicatorStatus().ShowCompanion());
        Notification notice = shadowOf(notifications).getNotification(R.integer.notificationSLCInUseID);
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Bluetooth must be active for Companion"));

        // The pendant must be reachable before Bluetooth comes back, or the restarted thread would
        // have nothing to connect to.
        pendant.backInReach();
        bluetooth(BluetoothAdapter.STATE_ON);
        // Both checks must hold together: a non-null status shows the thread runs again, and green
        // shows it connected.
        link.await("pendant thread started again", () -> pendant.status() != null && green(main, R.id.imageSLC), 5000);
        assertTrue(link.service.GetCurrentIndicatorStatus().ShowCompanion());
    }

    private void bluetooth(int state) {
        // The adapter is enabled only for STATE_ON, so STATE_OFF or any other state leaves it
        // disabled.
        shadowOf(pendant.adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
