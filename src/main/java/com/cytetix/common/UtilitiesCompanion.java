package com.cytetix.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cytetix.configuration.PendantOptions;
import com.cytetix.safetylink.R;
import com.cytetix.service.GlobalData;

public class UtilitiesCompanion {
	private UtilitiesCompanion() {super();}

	public static String getCompanionDevice() {
		// Every method in this class that uses GlobalData's application context needs it to be set
		// before the method is called.
		Context context = GlobalData.GetApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(context.getResources().getString(R.string.preferences_companion_device),
				context.getResources().getString(R.string.CompanionDeviceDefault));
	}

	/**
	 * Returns true if companion use is enabled in the preferences and the phone
	 * supports the selected companion device.
	 * @param bluetoothMustBeEnabled If true, the bluetooth adapter must also be enabled.
	 * @param useAdvertisedSupport If true, only a recognized companion device type is allowed.
	 * @return True if the companion device is allowed
	 */
	public static boolean isCompanionAllowed(boolean bluetoothMustBeEnabled, boolean useAdvertisedSupport ) {
		Context context = GlobalData.GetApplicationContext();

		// Check that companion use is enabled in the preferences
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Checks run from cheapest to costliest. If companion use is disabled, Bluetooth is never
		// queried.
		boolean preferenceCompanionEnabled = sharedPreferences.getBoolean(
				context.getResources().getString(R.string.preferences_companion_enabled), false);
		if (!preferenceCompanionEnabled) {
			return false;
		}
		String companionType = sharedPreferences.getString(
				context.getResources().getString(R.string.preferences_companion_device),
				context.getResources().getString(R.string.CompanionDeviceDefault));
		// If no companion is selected, return
		if (useAdvertisedSupport && companionType.equalsIgnoreCase(
				context.getResources().getString(R.string.CompanionDeviceDefault))) {
			return false;
		}

		// Get the bluetooth adapter
		BluetoothAdapter bluetoothAdapter = UtilitiesCompanion.getBluetoothAdapter(context);
		// The adapter will be non-null if the user has bluetooth capability
		if (bluetoothAdapter == null) {
			// This device doesn't support any bluetooth device
			return false;
		}
		// The user has bluetooth, but it might not be on
		if (bluetoothMustBeEnabled) {
			if (!bluetoothAdapter.isEnabled()) {
				return false;
			}
		}

		// Check for pendant
		boolean companionPresent = companionType.equalsIgnoreCase(
				context.getResources().getString(R.string.CompanionDevicePendant));
		// A pendant needs only a Bluetooth adapter. It does not need Bluetooth LE.
		if (companionPresent) {
			return true;
		}
		companionPresent = companionType.equalsIgnoreCase(
				context.getResources().getString(R.string.CompanionDeviceFitkatBand));
		if (companionPresent) {
			// The band needs the Bluetooth LE feature and API 18 or higher, matching
			// isBluetoothLEAvailable.
			boolean useBluetoothLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
					&& Build.VERSION.SDK_INT >= 18;
			return useBluetoothLE;
		}
		// Any other companion type is only allowed when advertised support isn't required
		return !useAdvertisedSupport;
	}

	/**
	 * Returns true if pendant use is allowed by the configuration (allowed by default).
	 * @return True if companion use is allowed by the configuration
	 */
	public static boolean isCompanionConfiguredEnabled() {
		PendantOptions pendantOptions = new PendantOptions(GlobalData.GetApplicationContext());
		// If the option is not present in the configuration, pendant use is allowed.
		return pendantOptions.getBoolean(PendantOptions.Options.AllowPendantUse, true);
	}

	/**
	 * Checks if the bluetooth Adapter is enabled
	 * @return True if bluetooth is available and enabled
	 */
	public static boolean isBluetoothEnabbled() {
		boolean enabled = false;
		
		// Get the bluetooth adapter
		BluetoothAdapter bluetoothAdapter = UtilitiesCompanion.getBluetoothAdapter(GlobalData.GetApplicationContext());
		// The adapter will be non-null if the user has bluetooth capability
		if (bluetoothAdapter == null) {
			// This device doesn't support any bluetooth device
			return false;
		}
		// The user has bluetooth, but it might not be on
		if (bluetoothAdapter.isEnabled()) {
			enabled = true;
		}
		return enabled;
	}
	
	/**
	 * Returns true if the device supports bluetooth LE technology and
	 * the API level is 18 or higher.
	 * @return True if bluetooth LE device is available
	 */
	public static boolean isBluetoothLEAvailable() {
		boolean useBluetoothLE = GlobalData.GetApplicationContext()
				.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		// API 18 is the level at which the LE APIs used here appear, so the feature flag alone is
		// not enough.
		useBluetoothLE &= Build.VERSION.SDK_INT >= 18;
		
		return useBluetoothLE;
	}
	
	/**
	 * In any OS before 4.3 this function returns the same result as BluetoothAdapter.getDefaultAdapter().
	 * In 4.3 and newer it gets the adapter through the BluetoothManager system service.
	 * @param context The context of the current activity or service
	 * @return Bluetooth adapter or null if not available
	 */
	@SuppressWarnings("deprecation")
	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		BluetoothAdapter bluetoothAdapter = null;
		
		// The way to get the adapter depends on the API level
		if (Build.VERSION.SDK_INT < 18) {
			// This code still needs to be compatible with APIs below 18
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			// Starting with API level 18, you must get the bluetooth adapter using
			// the Bluetooth Manager system service
			try {
				// On API 18 and above the adapter comes from BluetoothManager. A
				// ClassCastException leaves it null, which callers treat as "no Bluetooth".
				BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = manager.getAdapter();
			} catch (ClassCastException cex) {
				// No adapter available
			}
		}
		
		return bluetoothAdapter;
	}
	
	/**
	 * Returns the name in the specified string.  Strings are formatted with a
	 * comma-delimited format as [name,address].  If no comma is found, then
	 * the entire string is treated as the name with no address.
	 * 
	 * @param string String with name field
	 * @return String with name field or null if error
	 */
	public static String getListItemName(String string) {
		// Check string
		if (string == null || string.isEmpty()) {return null;}

		// Get the name
		String[] split = string.split(",");
		// For example, "Band,AA:BB" gives "Band", a string with no comma gives the whole string,
		// and ",AA:BB" gives an empty name.
		return split[0];
	}

	/**
	 * Returns the address in the specified string.  Strings are formatted with a
	 * comma-delimited format as [name,address].  If no comma is found, then
	 * the entire string is treated as the address.
	 * 
	 * @param string String with address field
	 * @return String with address field or null if error
	 */
	public static String getListItemAddress(String string) {
		// Check string
		if (string == null || string.isEmpty()) {return null;}

		// Get the address
		String address;
		String[] split = string.split(",");
		// With no comma, the whole string is returned as the address. For "a,b,c" only "b" is
		// returned and later fields are ignored.
		if (split.length > 1) {
			address = split[1];
		} else {
			address = split[0];
		}
		return address;
	}
	
	/**
	 * Returns the address of the companion device selected in the
	 * preferences.
	 * 
	 * @return Selected device address or null if none is selected
	 */
	public static String isCompanionSelectIDValid(Context context) {
		// Get the selected device
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Despite its name, this method returns the selected address or null rather than a
		// boolean. The stored value is expected in the "name,address" form.
		String compantionAddress = preferences.getString(
				context.getResources().getString(R.string.preferences_companion_select), "");
		if (compantionAddress.isEmpty()) {
			// No device selected in app preferences
			return null;
		}

		// Get address portion of selected device
		String address = getListItemAddress(compantionAddress);
		if (address.isEmpty()) {
			// Selected device has no address
			return null;
		}
		
		// Check if "none" item is set
		if (address.equalsIgnoreCase(context.getResources().getString(R.string.CompanionSelectNone))) {
			//No selected companion.
			return null;
		}
		return address;
	}
}
