/*
 * Finds bonded Bluetooth devices whose names start with "SL Pendant" and turns the text fields a
 * pendant reports into numbers. Device lookup first gets the adapter from getBluetoothAdapter and
 * then scans the bonded devices. getPendantDeviceList feeds isPendantIdPaired, while
 * getPendantAddresses repeats the same scan and flattens each match to a string. The parsing
 * methods share no state: they convert time of day, degree-minute coordinates, fix status,
 * satellite count and HDOP, and throw on malformed text rather than return a default.
 */
package com.cytetix.pendant;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.cytetix.service.GlobalData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Set;

public class PendantUtilities {
	
	/**
	 * Private constructor, since the class is used only through its static methods.
	 */
	private PendantUtilities() {
	}

	/**
	 * Returns null, never an empty list, when there is no adapter or when no bonded device's name
	 * starts with the prefix; devices with no name are skipped.
	 */
	private static ArrayList<PendantDevice> getPendantDeviceList(Context context) {
		BluetoothAdapter bt = getBluetoothAdapter(context);
		if(bt == null) {
			return null;
		}
		Set<BluetoothDevice> devices = null;
		devices = bt.getBondedDevices();
		ArrayList<PendantDevice> deviceList = new ArrayList<PendantDevice>();
		for (BluetoothDevice device : devices) {
			String name = device.getName();
			if ((name != null) && (!name.isEmpty())) {
				if (name.startsWith("SL Pendant")) {
					deviceList.add(new PendantDevice(device.getName(),device.getAddress()));
				}
			}
		}
		if (deviceList.size() < 1) {
			return null;
		}
		return deviceList;
	}

	
	/**
	 * Uses the same scan as getPendantDeviceList, but with the application context from
	 * GlobalData, and returns each match as "name,address", for example "SL Pendant
	 * 1,00:11:22:33:44:55"; returns null when nothing matches.
	 */
	public static String[] getPendantAddresses() {
		BluetoothAdapter bt = getBluetoothAdapter(GlobalData.GetApplicationContext());
		if(bt == null) {
			return null;
		}
		Set<BluetoothDevice> devices = null;
		devices = bt.getBondedDevices();
		ArrayList<PendantDevice> deviceList = new ArrayList<PendantDevice>();
		for (BluetoothDevice device : devices) {
			String name = device.getName();
			if ((name != null) && (!name.isEmpty())) {
				if (name.startsWith("SL Pendant")) {
					deviceList.add(new PendantDevice(device.getName(),device.getAddress()));
				}
			}
		}
		if (deviceList.size() < 1) {
			return null;
		}
		
		String[] deviceStrings = new String[deviceList.size()];

		for (int i = 0; i < deviceList.size(); ++i) {
			deviceStrings[i] = deviceList.get(i).name + "," + deviceList.get(i).address;
		}
		return deviceStrings;
	}
	
	/**
	 * Compares the id against the colon-separated hardware address, ignoring case, so a decimal id
	 * from makePendantIdString will not match.
	 */
	public static boolean isPendantIdPaired(String pendantId, Context context) {
		if((pendantId == null) || (pendantId.isEmpty())) {
			return false;
		}
		ArrayList<PendantDevice> deviceList = getPendantDeviceList(context);
		if(deviceList == null) {
			return false;
		}
		for(PendantDevice device : deviceList) {			
			if(pendantId.equalsIgnoreCase(device.address)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Below API 18 the static default adapter is used; from API 18 on, the adapter comes from the
	 * system Bluetooth service, and a failed cast leaves it null.
	 */
	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		BluetoothAdapter bluetoothAdapter = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			BluetoothManager btManager = null;
			try {
				btManager = (BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE);
				if (btManager != null) {
					bluetoothAdapter = btManager.getAdapter();
				}

			} catch (ClassCastException e) {
				// adapter stays null
			}
		}
		if (bluetoothAdapter != null) {
			return bluetoothAdapter;
		}
		return null;
	}
	
	/**
	 * Strips the colons, reads what is left as hexadecimal and returns its decimal value as a
	 * string; null, empty or non-hex input gives "0". Example: "00:11:22:33:44:55" is read as hex
	 * 001122334455 and returned as "73588229205".
	 */
	public static String makePendantIdString(String address) {
		if((address == null) || (address.isEmpty())) {
			return "0";
		}		
		String based13Address;
		if(address.contains(":")) {
			String[] chunks = address.split(":");
			String base16Address = "";
			for(int i = 0; i < chunks.length; ++i) {
				base16Address += chunks[i];
			} 
			if(base16Address.isEmpty()) {
				return "0";
			}
			BigInteger base16Value = new BigInteger("0");
			try {
				base16Value = new BigInteger(base16Address.toLowerCase(),16);
			} catch(NumberFormatException nfe) {}
			based13Address = String.valueOf(base16Value);
		}
		else {
			BigInteger base16Value = new BigInteger("0");
			try {
				base16Value = new BigInteger(address.toLowerCase(),16);
			} catch(NumberFormatException nfe) {}
			based13Address = String.valueOf(base16Value);			
		}
		return based13Address;
	}
	
	/**
	 * Parses hhmmss with optional fractional seconds, which are truncated, and places the result
	 * on the UTC day of currentTime, because a day is taken as a whole multiple of 86400000 ms
	 * since the epoch.
	 */
	public static long getPendantTime(String pendantTime, long currentTime) throws NumberFormatException, IndexOutOfBoundsException {
		long dayTime = (currentTime / 86400000L);
		long dayTimeStart = dayTime * 86400000L;
		
		String hoursString = pendantTime.substring(0, 2);
		String minutesString = pendantTime.substring(2, 4);
		String secondsString = pendantTime.substring(4);

		double secondsDouble = Double.parseDouble(secondsString);
		
		int seconds = (int) secondsDouble;
		int minutes = Integer.parseInt(minutesString);
		int hours = Integer.parseInt(hoursString);
		
		seconds = seconds + (60 * minutes) + (3600 * hours);
		
		long pendantTimeMilliseconds = dayTimeStart + (seconds * 1000L);
		long difference = pendantTimeMilliseconds - currentTime;
		/*
		 * if time is more than 22 hours in the future, then it is yesterday and should be subtracted
		 */ 
		if(difference > 79200000L) {
			// Example: at 00:30 (1800000 ms into the day), a pendant time of "235959" gives
			// 86399000 ms, which is 84599000 ms ahead of now, so it is moved back one day.
			pendantTimeMilliseconds = pendantTimeMilliseconds - 86400000L;
		}
		return pendantTimeMilliseconds;
	}
	/**
	 * The split falls two characters before the point: "4807.038" becomes "48" and "07.038", so
	 * the result is 48 + 7.038/60 = 48.1173. "S" in either case negates the result, and fewer than
	 * two digits before the point makes substring throw.
	 */
	public static double getPendantLatitude(String pendantLat, String NS) throws NumberFormatException {
		int decimalPointIndex = pendantLat.indexOf('.');
		if(decimalPointIndex < 0) {
			throw new NumberFormatException("Invalid latitude format");
		}
		decimalPointIndex -= 2;
		String degreesString = pendantLat.substring(0, decimalPointIndex);
		String minutesString = pendantLat.substring(decimalPointIndex);
		double degrees = Double.parseDouble(degreesString);
		double minutes = Double.parseDouble(minutesString);
		double latitude = minutes / 60;
		latitude = latitude + degrees;
		if(NS.equalsIgnoreCase("s")) {
			latitude = -latitude;
		}
		return latitude;
	}

	/**
	 * Uses the same split as latitude, with "W" negating the result: "01131.000" gives 11 + 31/60
	 * = 11.5167.
	 */
	public static double getPendantLongitude(String pendantLon, String EW) throws NumberFormatException {
		int decimalPointIndex = pendantLon.indexOf('.');
		if(decimalPointIndex < 0) {
			throw new NumberFormatException("Invalid latitude format");
		}
		decimalPointIndex -= 2;
		String degreesString = pendantLon.substring(0, decimalPointIndex);
		String minutesString = pendantLon.substring(decimalPointIndex);
		double degrees = Double.parseDouble(degreesString);
		double minutes = Double.parseDouble(minutesString);
		double longitude = minutes / 60;
		longitude = longitude + degrees;
		if(EW.equalsIgnoreCase("w")) {
			longitude = -longitude;
		}
		return longitude;
	}

	public static int getPendantFixStatus(String pendantFix) throws NumberFormatException {
		int fixStatus = Integer.parseInt(pendantFix);
		return fixStatus;
	}
	public static int getPendantSatellites(String pendantSats) throws NumberFormatException {
		int satellites = Integer.parseInt(pendantSats);
		return satellites;
	}

	public static double getPendantHDOP(String pendantHDOP) throws NumberFormatException {
		double hdop = Double.parseDouble(pendantHDOP);
		return hdop;
	}
}
