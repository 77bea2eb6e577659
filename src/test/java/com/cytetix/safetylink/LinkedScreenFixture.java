package com.cytetix.safetylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.cytetix.calamp.MonitorCentreFixture;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.service.SafetyLinkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import monitorcentre.MonitorCentre;

/**
 * Screens run with the real SafetyLinkService bound to them, linked to the monitor-centre stand-in:
 * the stand-in on a free loopback port, the settings the configuration fetch stores (with any
 * RCCOptions elements given), a device id, the permissions the main screen asks for, and the
 * service created and bindable as BIND_AUTO_CREATE creates it. Every startService the screens make
 * reaches the service's onStartCommand, as it would in the app. Close it in @After.
 */
public class LinkedScreenFixture {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MonitorCentre centre;
    public final SafetyLinkService service;
    private final ServiceController<SafetyLinkService> serviceController;
    private final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();
    private int startId;
    private Intent lastStarted;
    private boolean serviceDestroyed;

    /** @param rccOptions RCCOptions elements as the configuration server sends them, e.g. "<lite>1</lite>", or "" */
    public LinkedScreenFixture(String rccOptions) throws IOException {
        centre = MonitorCentreFixture.startCentre(0);
        MonitorCentreFixture.configure(centre.getPort(), 1, MonitorCentreFixture.PASSWORD);
        if (!rccOptions.isEmpty())
            assertTrue(new RCCOptions(app, false).parseXML("<RCCOptions>" + rccOptions + "</RCCOptions>", "RCCOptions", true));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // On its charger, so the location thread takes every fix as it comes (no battery saving)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // The emergency alarm's sound, playable for a second
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.emergencysound)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        serviceController = Robolectric.buildService(SafetyLinkService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SafetyLinkService.class), service.onBind(null));
    }

    /** Starts a screen (created, started, resumed, visible) and runs what it sets off at once. */
    public <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Starts the screen the parent asked for with startActivityForResult, the parent going to the back. */
    public <T extends Activity> T startChild(Activity parent, Class<T> screen) {
        await(screen.getSimpleName() + " asked for", () -> shadowOf(parent).peekNextStartedActivityForResult() != null, 4000);
        ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        screens.get(parent).pause();
        T child = start(screen, next.intent);
        screens.get(parent).stop();
        return child;
    }

    /** Hands a finished child's result back to its parent, which comes to the front, and ends the child. */
    public void returnToParent(Activity parent, Activity child) {
        idle();
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        screens.get(child).pause();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        screens.get(parent).restart().resume();
        close(child);
    }

    /** Ends a screen through its lifecycle. */
    public void close(Activity screen) {
        screens.remove(screen).close();
        idle();
    }

    /**
     * Runs the main looper and passes each startService of the screens to the service. Robolectric
     * lists bindService intents among the started ones: those carry no RequestType, except
     * MainActivity's, which it then reuses (the same object) for START_COMMUNICATIONS.
     */
    public void idle() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;
            if (intent.hasExtra("RequestType") && intent != lastStarted && !serviceDestroyed)
                service.onStartCommand(intent, 0, ++startId);
            lastStarted = intent;
        }
    }

    /**
     * Idles until the condition holds, failing after timeoutMillis. A service stopped by its last
     * start with no screen bound to it is destroyed meanwhile, as Android destroys it.
     */
    public void await(String what, BooleanSupplier condition, long timeoutMillis) {
        long limit = System.currentTimeMillis() + timeoutMillis;
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (!serviceDestroyed && shadowOf(service).getStopSelfId() == startId && shadowOf(app).getBoundServiceConnections().isEmpty())
                destroyService();
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < limit);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Answers the dialog on top with one of its buttons (DialogInterface.BUTTON_POSITIVE, ...) and returns its title. */
    public String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(button).performClick();
        idle();
        return title;
    }

    /** A GPS fix from Robolectric's LocationManager, as the location thread receives it. */
    public void gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The main screen as a worker reaches it after login, showing the monitor state the centre sent. */
    public MainActivity mainScreen() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        await("the monitor state on the main screen", () -> stateText(main).equals("Signed Off"), 5000);
        return main;
    }

    /** SignOnActivity opened from the main screen's menu, with a good GPS fix. */
    public SignOnActivity signOnScreen(MainActivity main) {
        gpsFix(51.0447, -114.0719);
        shadowOf(main).clickMenuItem(R.id.menu_signon);
        SignOnActivity signOn = startChild(main, SignOnActivity.class);
        await("GPS indicator green", () -> green(signOn, R.id.imageGPS), 3000);
        return signOn;
    }

    /** The main screen signed on through its menu and SignOnActivity. */
    public MainActivity signedOnMainScreen() {
        MainActivity main = mainScreen();
        SignOnActivity signOn = signOnScreen(main);
        signOn.findViewById(R.id.buttonSignOn).performClick();
        await("signed on", signOn::isFinishing, 5000);
        returnToParent(main, signOn);
        await("Signed On on the main screen", () -> stateText(main).equals("Signed On"), 3000);
        return main;
    }

    /** A phone with service and a dialer, for the call jobs. */
    public void phoneService() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addAction(Intent.ACTION_DIAL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, calls);
    }

    /** The screen's options menu (a real one: RoboMenu ignores groups) as its onCreate/onPrepareOptionsMenu make it. */
    public static Menu menu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The monitor state a screen shows. */
    public static String stateText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.textViewSafetyLinkState)).getText().toString();
    }

    /** Whether a status indicator (R.id.imageGPS, imageMON, imageSVR, imageSLC) shows green. */
    public static boolean green(Activity screen, int indicator) {
        return shadowOf(((ImageView) screen.findViewById(indicator)).getDrawable()).getCreatedFromResId() == R.drawable.sphere_green;
    }

    /** Ends the screens left, then the service and its threads, then the stand-in. */
    public void close() {
        List<ActivityController<?>> left = new ArrayList<>(screens.values());
        for (int i = left.size() - 1; i >= 0; i--)
            left.get(i).close();
        screens.clear();
        idle();
        if (!serviceDestroyed)
            destroyService();
        centre.stop();
    }

    private void destroyService() {
        serviceController.destroy();
        serviceDestroyed = true;
    }
}
