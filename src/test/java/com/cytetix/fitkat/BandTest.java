package com.cytetix.fitkat;

import static com.cytetix.safetylink.PreferencesActivityTest.choose;
import static com.cytetix.safetylink.PreferencesActivityTest.click;
import static com.cytetix.safetylink.PreferencesActivityTest.openFromMainScreen;
import static com.cytetix.safetylink.PreferencesActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.cytetix.safetylink.LinkedScreenFixture;
import com.cytetix.safetylink.R;
import com.cytetix.service.SafetyLinkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/**
 * The band (BLE): found by the settings' scan, picked, connected by the service's FitkatThread.
 * Its GATT service and characteristic ids are blank in the app, so the job stops at service discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class BandTest {
    private static final String NAME = "SL Band 5566", ADDRESS = "00:11:22:33:55:66";
    private final Application app = RuntimeEnvironment.getApplication();
    private LinkedScreenFixture link;

    @After
    public void close() {
        link.close();
    }

    @Test
    public void theBandIsFoundAndConnectedThenStopsAtItsBlankServiceIds() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice band = adapter.getRemoteDevice(ADDRESS);
        shadowOf(band).setName(NAME);
        link = new LinkedScreenFixture("");
        PreferenceFragment companion = openFromMainScreen(link, link.mainScreen(), "Companion");
        click(companion, "preferences_companion_enabled");
        pick(companion, "preferences_companion_device", "Band");
        click(companion, "preferences_companion_select");  // the list opens and the scan starts
        advertise(adapter, band);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();  // Refresh
        shadowOf(Looper.getMainLooper()).idle();
        choose((ListPreference) companion.findPreference("preferences_companion_select"), NAME);
        // The refreshed list stays open after the tap (the first list's dismissal, delivered late, cleared the
        // preference's dialog); closing it keeps the choice.
        ShadowDialog.getLatestDialog().cancel();
        link.idle();
        assertEquals(NAME, companion.findPreference("preferences_companion_select").getSummary());

        // The service's FitkatThread scans (it clears the list first, then retries after 5 s) and connects.
        link.await("GATT connection asked for", () -> { advertise(adapter, band); return !shadowOf(band).getBluetoothGatts().isEmpty(); }, 8000);
        link.await("connected", () -> {  // (once the thread holds the GATT it asked for)
            shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            return NAME.equals(link.service.GetCompanionSelectedId());
        }, 3000);

        // The hidden factory reset: tap the title, and the menu item shows; its request reaches the thread.
        Activity screen = companion.getActivity();
        screen.findViewById(app.getResources().getIdentifier("action_bar_title", "id", "android")).performClick();
        link.idle();
        Menu menu = new MenuBuilder(screen);  // with the fragment's items
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.menu_factory_reset_companion).isVisible());
        shadowOf(screen).clickMenuItem(R.id.menu_factory_reset_companion);
        assertEquals(SafetyLinkService.ServiceRequestCause.FITKAT_FACTORY_RESET, shadowOf(app).peekNextStartedService().getSerializableExtra("RequestCause"));
        link.idle();

        // Where it stops: the band's services cannot be matched (blank ids), so nothing is ever written to it.
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        IllegalArgumentException blank = assertThrows(IllegalArgumentException.class, gatt::discoverServices);
        assertEquals("Invalid UUID string: ", blank.getMessage());
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    private static void advertise(BluetoothAdapter adapter, BluetoothDevice band) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks())
            scan.onLeScan(band, -60, new byte[0]);
    }
}
