package com.cytetix.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cytetix.safetylink.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@SuppressWarnings({ "StringConcatenationMissingWhitespace", "UnusedDeclaration" })

public class Utilities {
	
	private static SimpleDateFormat sdf24Long = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static SimpleDateFormat sdf12Long = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss aa");
	private static SimpleDateFormat sdf24Short = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	private static SimpleDateFormat sdf12Short = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
	private static SimpleDateFormat sdfTime24Long = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat sdfTime12Long = new SimpleDateFormat("hh:mm:ss aa");
	private static SimpleDateFormat sdfTime24Short = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat sdfTime12Short = new SimpleDateFormat("hh:mm aa");

	public static String GetApplicationName(Context context) {
		
		String applicationName;

		try {
			applicationName = context.getString(context.getApplicationInfo().labelRes);
			} catch (Exception ex) {
				applicationName = null;
			}
		return applicationName;
	  }

	public static String GetApplicationVersion(Context context) {
		
		String applicationVersion;

		try {
			applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName +"."+ String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException ex) {
				applicationVersion = null;
			}
		return applicationVersion;
	  }

	/**
	 * Returns the application version from the manifest file.
	 * Parses the version code string and converts it to a long value.
	 * 
	 * The version code string should look like:
	 *   major.minor.revision[.build]
	 * where .build is optional and each of the four values is between 0 and 65535.
	 * 
	 * If the version string isn't valid for some reason then zero is returned.
	 * 
	 * @param context - Caller's context
	 * @return Version code as a long value or zero if error
	 */
	public static long getApplicationVersionAsLong(Context context) {
		// Any name that is not exactly three numeric parts yields 0 here once the version code is
		// appended as the fourth part.
		return convertVersionString(Utilities.GetApplicationVersion(context));
	}
	
	public static String GetAssetFileContents(String FileName, Context context) {
		
        String line = ""; 
        InputStream json = null;

        try {
            StringBuilder buf = new StringBuilder();
            json = context.getAssets().open(FileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(json));

            while ( (line = in.readLine()) != null ) {
                buf.append(line+"\n");
               }

            return buf.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (json != null) {
                try { json.close(); } catch (Exception e) { }
            }
        }
	}

	/**
	 * Converts the version code string to a single long value.
	 * See documentation for the getApplicationVersionAsLong function.
	 * 
	 * @param version Version code string
	 * @return Version code as a long value or zero if error
	 */
	private static long convertVersionString(String version) {
		// Count the dots
		int numDots = 0;
		// A null version, which GetApplicationVersion returns when the package can't be found, is
		// not handled before this loop.
		for (int i = 0; i < version.length(); i++) {
			if (version.charAt(i) == '.') {
				numDots++;
			}
		}
		
		// Only two or three dots are valid
		if (numDots < 2 || numDots > 3) {
			return 0;
		}
		
		// Missing the final .xxx?  Add a fake ".0"
		if (numDots == 2) {
			version += ".0";
		}
		
		// Start looping through the string 
		long code = 0;					// Final return value
		String stringValue;				// Substring representing the number being processed
		int startIndex = 0;
		for (int index = 0; index < 4; index++) {
			int dotIndex = version.indexOf('.', startIndex);
			
			if (index < 3) {
				// Before the final value, the dot is required
				if (dotIndex == -1) {
					return 0;
				}
				stringValue = version.substring(startIndex, dotIndex);
			} else {
				// This is the final value, so there shouldn't be another dot
				if (dotIndex != -1) {
					return 0;
				}
				// A trailing dot such as "1.2.3." leaves nothing for the last part, so it is
				// rejected here.
				if (startIndex >= version.length()) {
					return 0;
				}
				stringValue = version.substring(startIndex);
			}
			
			// Make sure the substring length is valid
			if ((stringValue.length() == 0) || (stringValue.length() > 5)) {
				return 0;
			}
			
			// Move to the next substring
			startIndex += (stringValue.length() + 1);	// Add one for the dot
			
			// Parse the value and make sure it fits in 16 bits
			long value;
			try {
				value = Long.parseLong(stringValue);
			} catch (NumberFormatException e) {
				return 0;
			}
			// A leading '-' passes the length check and parses to a negative number, so negatives
			// are rejected here along with values that need more than 16 bits.
			if ((value < 0) || (value > 0xFFFF)) {
				return 0;
			}
			
			// Append this number onto the final return value
			code = (code << 16) | value;
		}
		
		// Final check - String should be all used up
		if (startIndex < version.length()) {
			return 0;
		}
		
		// Looks good
		return code;
	}
	
	/**
	 * Converts a decimal position to a formatted location
	 * @param pos Decimal position
	 * @param islongitude True if longitude, False if latitude
	 * @param format 0 for decimal degrees, 1 for degrees and decimal minutes,
	 *               2 for degrees, minutes and seconds
	 * @return Formatted location, or an empty string for an unknown format
	 */
	public static String GetFormatedLocation(double pos, boolean islongitude, int format) {
		
		boolean negative;
		String formattedPos = "";
		
		// The sign is recorded here and then dropped, so the hemisphere letter carries it instead
		// of a minus sign.
		if (pos < 0) {
			negative = true;
		} else {
			negative = false;
		}
		
		pos = Math.abs(pos);
		
		switch (format) {
		case 2: {
			double degree;
			double minutes;
			double seconds;

			// Casting to int truncates toward zero. This is correct only because pos is already
			// non-negative.
			degree = (int) pos;
			minutes = ((pos % 1.0) * 60.0);
			// For example, 30.5125 gives 30 degrees, minutes 30.75 and seconds 45.0, which prints
			// as 30° 30' 45.00".
			seconds = ((minutes % 1.0) * 60.0);
			
			formattedPos = String.format("%d\u00B0 %02d' %05.2f\" ", (int) degree, (int) minutes, seconds);
			if(islongitude) {
				formattedPos += negative ? "W" : "E";
			} else {
				formattedPos += negative ? "S" : "N";
			}
		} break;

		case 1: {
			double degree;
			double minutes;

			degree = (int) pos;
			minutes = ((pos % 1.0) * 60.0);
			
			// For example, -122.5 as longitude prints as "122° 30.000000' W".
			formattedPos = String.format("%d\u00B0 %09.6f' ", (int) degree, minutes);
			if(islongitude) {
				formattedPos += negative ? "W" : "E";
			} else {
				formattedPos += negative ? "S" : "N";
			}
		} break;

		case 0: {
			formattedPos = String.format("%.8f\u00B0 ", pos);
			if(islongitude) {
				formattedPos += negative ? "W" : "E";
			} else {
				formattedPos += negative ? "S" : "N";
			}
		} break;

		} 
		
		// An unknown format value matches no case and returns the empty string.
		return formattedPos;
	}
	
	public static String GetPackageName(Context context) {
		String packageName = context.getApplicationInfo().packageName;
		return packageName;
	}
	
	public static Toast screenCenteredToast(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
	
	/**
	 * Returns the name of the underlying OS used by the device.
	 * 
	 * @return OS name
	 */
	public static String GetOSName() {
		// Note that System.getProperty("os.name") returns "Linux" for Android.
		String name = System.getProperty("os.name");
		return name;
	}
	
	/**
	 * Returns true if the current device is a BlackBerry.
	 * 
	 * @return True if BlackBerry
	 */
	public static boolean isBlackBerry() {

		return GetOSName().equalsIgnoreCase("qnx");
	}
	
	/**
	 * Checks if a string is a valid email address.
	 * 
	 * @param email Email address 
	 * @return True if email address is valid
	 */
	public static boolean isEmailAddressValid(String email) {
		String regPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		return Pattern.compile(regPattern, Pattern.CASE_INSENSITIVE).matcher(email).matches();
	}
	
	/**
	 * Checks if the device is a ruggedized Sonim model.
	 * 
	 * @return True if Sonim device
	 */
	public static boolean isSonim() {
		if (Build.MANUFACTURER.equalsIgnoreCase("sonimtech")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Formats a millisecond interval as a time string. Days are prepended
	 * onto the time if interval is 24 hours or more.
	 * 
	 * @param interval Time period in milliseconds
	 * @return String with formatted time
	 */
	public static String formatInterval(long interval) {
		// First calculate the number of days
		long days = TimeUnit.MILLISECONDS.toDays(interval);
		
		// Next, the number of hours
		long hours = TimeUnit.MILLISECONDS.toHours(interval
				- TimeUnit.DAYS.toMillis(days));
		
		// Next, the number of minutes
		long minutes = TimeUnit.MILLISECONDS.toMinutes(interval
				- TimeUnit.DAYS.toMillis(days)
				- TimeUnit.HOURS.toMillis(hours));
		
		// Next, the number of seconds
		long seconds = TimeUnit.MILLISECONDS.toSeconds(interval
				- TimeUnit.DAYS.toMillis(days)
				- TimeUnit.HOURS.toMillis(hours)
				- TimeUnit.MINUTES.toMillis(minutes));
		
		// Format the result
		if (days > 0) {
			// The day count has no padding or upper limit. Hours are always below 24 here because
			// whole days have already been removed.
			return (String.format("%d %02d:%02d:%02d", days, hours, minutes, seconds));
		} else {
			return (String.format("%02d:%02d:%02d", hours, minutes, seconds));
		}
	}
	
	/**
	 * Returns true if airplane mode is currently on.  Turning on airplane
	 * mode will disable any and all radio transmissions from the device,
	 * including telephone and wireless.
	 * 
	 * @param context Context
	 * @return True if airplane mode is on
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAirplaneMode(Context context) {
		//
		// The setting to read depends on the API level of the underlying OS,
		// so the API level is checked first.
		//
		int airplaneState = 0;	// Not found
		// The airplane mode setting moved to Settings.Global at API 17, so older devices read it
		// from Settings.System.
		if (Build.VERSION.SDK_INT < 17) {
			// API level is lower than 17, so call the Settings.System version
			airplaneState = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
			// On the older path any non-zero value counts as on. On the newer path only 1 counts
			// as on.
			return airplaneState != 0;
		} else {
			// API level is 17 or higher, so call the Settings.Global version directly
			airplaneState = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
		}
        return airplaneState == 1;
	}
	
	/**
	 * Returns true if telephony is available.
	 * 
	 * @param context Context
	 * @return True if telephony is available
	 */
	public static boolean isPhoneAvailable(Context context) {
		// All checks must pass: airplane mode off, a telephony feature, a known network type, a
		// phone type other than none, and a ready SIM.
		boolean telephonyAvailable = false;
		
		// 1.  Airplane mode should ideally be off
		if (!isAirplaneMode(context)) {
			// 2.  Device should have a telephony transceiver
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				// 3.  Get various telephony states and check them
				TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
				int networkType = telephonyManager.getNetworkType();
				int phoneType = telephonyManager.getPhoneType();
				int simState = telephonyManager.getSimState();
				
				if (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
						if (simState == TelephonyManager.SIM_STATE_READY) {
							telephonyAvailable = true;
						}
					}
				}
			}
		}
		
		return telephonyAvailable;
	}
	
	/**
	 * Utility function that returns true if the specified action/intent is available.
	 * For example, set the action to ACTION_CALL to check if the device supports
	 * placing phone calls.
	 * 
	 * @param context Context
	 * @param action Intent to resolve
	 * @return True if specified action is available
	 */
	public static boolean isActionAvailable(Context context, Intent action) {
		return action.resolveActivity(context.getPackageManager()) != null;
	}
	
	/**
	 * This function uses the current runtime permissions (Marshmallow and newer) to determine
	 * which call action to use:  CALL or DIAL.
	 *
	 * @param context Context
	 * @param number String with phone number
	 * @return True if the call activity was started
	 */
	public static boolean startCall(Context context, String number) {
		// Check context validity
		if (context == null) {return false;}

		// Use runtime permissions to determine what call action to use
		Intent call;
		// Without CALL_PHONE the user only gets the dialer with the number filled in, so the call
		// still needs a manual tap.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
				== PackageManager.PERMISSION_GRANTED) {
			call = new Intent(Intent.ACTION_CALL);
		} else {
			call = new Intent(Intent.ACTION_DIAL);
		}
		// The intent is built before the checks because isActionAvailable needs it in order to
		// resolve an activity for it.
		call.setData(Uri.parse("tel:" + number));

		// Make sure telephony is available
		if (!Utilities.isPhoneAvailable(context)) {
			return false;
		}

		// Verify that call action is supported
		if (!Utilities.isActionAvailable(context, call)) {
			return false;
		}

		// Check phone number
		if (number == null || number.isEmpty()) {
			return false;
		}

		// Okay to make call
		boolean success = true;
		try {
			context.startActivity(call);
		} catch (SecurityException se) {
			se.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Returns true if there is an active phone call.
	 * 
	 * @param context Context
	 * @return True if phone call is currently active
	 */
	public static boolean isPhoneCallActive(Context context) {
		boolean phoneCallAvailable = false;
		
		// 1.  Airplane mode should ideally be off
		if (!isAirplaneMode(context)) {
			// 2.  Device should have a telephony transceiver
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				// 3.  Get various telephony states and check them
				TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
				int networkType = telephonyManager.getNetworkType();
				int phoneType = telephonyManager.getPhoneType();
				int simState = telephonyManager.getSimState();
				int callState = telephonyManager.getCallState();
				
				if (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
						if (simState == TelephonyManager.SIM_STATE_READY) {
							// Both ringing and off-hook count as active, since any state other
							// than idle passes.
							if (callState != TelephonyManager.CALL_STATE_IDLE) {
								phoneCallAvailable = true;
							}
						}
					}
				}
			}
		}		
		return phoneCallAvailable;
	}	
	
	/**
	 * Formats the date portion of a GPS fix's timestamp  for display.
	 * Returns a standard yyyy/MM/dd string.
	 * 
	 * @param fixTimestamp Fix timestamp
	 * @return String with the formatted date
	 */
	public static String formatDate(long fixTimestamp, Context context) {
		// Format the date
		Date useDate = new Date(fixTimestamp);
		 // The shared formatters are created once using the default locale and time zone that
		 // apply when the class loads.
		 return sdfDate.format(useDate);
	}

	/**
	 * Formats the date and time portion of a GPS fix's timestamp  for display.
	 * Handles the difference between 24-hour and 12-hour formats based on
	 * Android's phone settings.  Can also format a short time string that
	 * excludes seconds.
	 * 
	 * @param fixTimestamp Fix timestamp
	 * @param longTime If true, display seconds
	 * @return String with the formatted date and time 
	 */
	public static String formatDateTime(long fixTimestamp, boolean longTime, Context context) {
		// Format the date and time
		Date useDate = new Date(fixTimestamp);
		if (DateFormat.is24HourFormat(context)) {
			if (longTime) {
				return sdf24Long.format(useDate);
			} else {
				return sdf24Short.format(useDate);
			}
		} else {
			if (longTime) {
				return sdf12Long.format(useDate);
			} else {
				return sdf12Short.format(useDate);
			}
		}
	}
	
	/**
	 * Formats the elements of a byte array as a standard hex string for
	 * text-based display.  An optional maximum variable allows you to
	 * include only a certain number of elements in the returned string.
	 * 
	 * @param array Byte array -- Null returns empty string
	 * @param maxElements Maximum elements to include (zero returns all)
	 * @return Byte array as formatted hex string
	 */
	public static String formatPrintHex(byte[] array, int maxElements) {
		// Check parameters
		if (array == null || array.length == 0) {return "";}
		// Zero means "all". A negative value still emits exactly one byte, because the decrement
		// hits zero or below after the first byte.
		if (maxElements == 0) {maxElements = array.length;}

		Formatter hexFormat = new Formatter();
		for (byte item : array) {
			// Each byte is followed by a space, so the result has a trailing space. For example,
			// {0x0A, 0xFF} with 0 gives "0a ff ".
			hexFormat.format("%02x ", item);
			if (--maxElements <= 0) {break;}
		}
		
		return hexFormat.toString();
	}

	/**
	 * Formats the time portion of a GPS fix's timestamp  for display.
	 * Handles the difference between 24-hour and 12-hour formats based on
	 * Android's phone settings.  Can also format a short time string that
	 * excludes seconds.
	 * 
	 * @param fixTimestamp Fix timestamp
	 * @param longTime If true, display seconds
	 * @return String with the formatted time 
	 */
	public static String formatTime(long fixTimestamp, boolean longTime, Context context) {
		// Format the time
		Date useDate = new Date(fixTimestamp);
		if (DateFormat.is24HourFormat(context)) {
			if (longTime) {
				return sdfTime24Long.format(useDate);
			} else {
				return sdfTime24Short.format(useDate);
			}
		} else {
			if (longTime) {
				return sdfTime12Long.format(useDate);
			} else {
				return sdfTime12Short.format(useDate);
			}
		}
	}

	/**
	 * Hides the keyboard on the specified activity.  There must
	 * be an available view in the activity.
	 * 
	 * @param activity Activity
	 */
	public static void hideKeyboard(Activity activity) {
		// Tell the activity's window to hide the keyboard by default 
		Window window = activity.getWindow();
		// This sets the default state for later focus changes. The explicit hide below handles a
		// keyboard that is already showing.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Tell the input method manager for the activity to explicitly hide it
		InputMethodManager imm;
		imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token, so only the default soft input mode is
		// changed.
		if (view != null) {
			IBinder token = view.getWindowToken();
			imm.hideSoftInputFromWindow(token, 0);
		}
	}

	/**
	 * Creates a toast and centers it on the screen.
	 * 
	 * @param context Context
	 * @param text Text to display
	 * @param duration Amount of time to display it
	 */
	public static Toast ScreenCenteredToast(Context context, CharSequence text, int duration) {
		Toast toastMessage = Toast.makeText(context, text, duration);
		toastMessage.setGravity(Gravity.CENTER, 0, 0);
		return toastMessage;
	}

	/**
	 * Creates a screen centered toast. Unlike ScreenCenteredToast, this method
	 * can be called from a background thread: the toast is created and shown
	 * through a handler on the main looper.
	 * 
	 * @param context Context
	 * @param Text Text to display
	 * @param Duration Amount of time to display it
	 */
	public static void BackgroundScreenCenteredToast(final Context context, final CharSequence Text, final int Duration){
		// Toasts must be created on a thread with a looper, so creation and show() are both posted
		// to the main looper.
		Handler mHandler = new Handler(context.getMainLooper());
		
		mHandler.post(new Runnable() {
           @Override
           public void run() {
               Utilities.ScreenCenteredToast(context, Text, Duration).show();
           }
		});
	}
	
    /**
     * Creates a clearable notification, which removes itself
     * when the user clicks it.
     *  
     * @param m_Notification_Title - This is the main big title of the notification
     * @param m_Notification_Message - This is the message displayed in the notification 
     * 								   when it is expanded.
     * @param m_Notification_ticker - This is the text shown in the collapsed notification;
     * 								  the message is shown instead when it is null.
     * @param m_Notification_Video_Message - Not used.
     * @param m_NotificationID - This is the notification id, which should match
     * 							 the id that is used to remove it later.
     * @param context - The context of the activity creating the notifcation (this)
     * @param clazz - The activity class that will be launched when the user clicks 
     *                on the notification.
     */
	public static void ClearableNotification(String m_Notification_Title, String m_Notification_Message,
                                             String m_Notification_ticker, String m_Notification_Video_Message,
                                             int m_NotificationID, Context context, Class<?> clazz) {
        ClearableNotificationWithLED(m_Notification_Title, m_Notification_Message, m_Notification_ticker,
                m_Notification_Video_Message, m_NotificationID, context,
                clazz, -1, -1, -1);
	}

    /**
     * Creates a clearable notification, which removes itself
     * when the user clicks it, optionally flashing the LED.
     *
     * @param m_Notification_Title - This is the main big title of the notification
     * @param m_Notification_Message - This is the message displayed in the notification
     * 								   when it is expanded.
     * @param m_Notification_ticker - This is the text shown in the collapsed notification;
     * 								  the message is shown instead when it is null.
     * @param m_Notification_Video_Message - Not used.
     * @param m_NotificationID - This is the notification id, which should match
     * 							 the id that is used to remove it later.
     * @param context - The context of the activity creating the notifcation (this)
     * @param clazz - The activity class that will be launched when the user clicks
     *                on the notification.
     * @param m_LED_COLOR - LED color, or -1 for no LED
     * @param m_LED_ON - LED on time in milliseconds (500 is used if below 100)
     * @param m_LED_OFF - LED off time in milliseconds (500 is used if below 100)
     */
    public static void ClearableNotificationWithLED(String m_Notification_Title, String m_Notification_Message,
                                                    String m_Notification_ticker, String m_Notification_Video_Message,
                                                    int m_NotificationID, Context context, Class<?> clazz,
                                                    int m_LED_COLOR, int m_LED_ON, int m_LED_OFF) {
        Notification notification;

        Context appContext = context.getApplicationContext();
        PendingIntent contentIntent;

        if(!isBlackBerry()) {
            Intent notificationIntent = new Intent(appContext,clazz);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // SINGLE_TOP together with MAIN/LAUNCHER brings an existing instance of clazz forward
            // instead of stacking a new copy when it is already on top.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this method
            // shares one PendingIntent. The latest call's intent replaces the earlier ones.
            contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent notificationIntent = new Intent();
            // On BlackBerry the notification gets an empty intent, so tapping it only dismisses it
            // and launches nothing.
            contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String tickerText = m_Notification_ticker;
        String notificationText = m_Notification_Message;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Both branches set the same fields. Below API 16 the compat builder is used instead of
        // the platform Notification.Builder.
        if(Build.VERSION.SDK_INT < 16) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            if(m_Notification_Title == null || m_Notification_Title.isEmpty()) {
                builder.setContentTitle(appContext.getResources().getString(R.string.notificationSafetyLinkTitle));
                bigTextStyle.setBigContentTitle(appContext.getResources().getString(R.string.notificationSafetyLinkTitle));
            } else {
                builder.setContentTitle(m_Notification_Title);
                bigTextStyle.setBigContentTitle(m_Notification_Title);
            }

            // The ticker, when present, replaces the message in the collapsed view. The full
            // message appears only in the expanded big text.
            builder.setContentText(((tickerText != null) ? tickerText : notificationText));
            bigTextStyle.bigText(notificationText);
            builder.setStyle(bigTextStyle);

            if ( Build.VERSION.SDK_INT < 21) {
                builder.setSmallIcon(R.drawable.ic_notification_colored);
            } else {
                builder.setSmallIcon(R.drawable.ic_notification);
            }

            builder.setContentIntent(contentIntent);

            if(m_LED_COLOR != -1) {
                // If either time is below 100 ms, both times are reset to 500 ms, so a valid on
                // time is lost when the off time is too short.
                if(m_LED_ON < 100 || m_LED_OFF < 100) {
                    m_LED_ON = 500;
                    m_LED_OFF = 500;
                }

                // Maximum priority is applied only when an LED colour is given, so plain
                // notifications keep the default priority.
                builder.setLights(m_LED_COLOR, m_LED_ON, m_LED_OFF).setPriority(Notification.PRIORITY_MAX);
            }

            // The sound depends on the repeat preference read in getEventSound.
            builder.setSound(getEventSound(appContext), AudioManager.STREAM_NOTIFICATION);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(appContext);
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

            if(m_Notification_Title == null || m_Notification_Title.isEmpty()) {
                builder.setContentTitle(appContext.getResources().getString(R.string.notificationSafetyLinkTitle));
                bigTextStyle.setBigContentTitle(appContext.getResources().getString(R.string.notificationSafetyLinkTitle));
            } else {
                builder.setContentTitle(m_Notification_Title);
                bigTextStyle.setBigContentTitle(m_Notification_Title);
            }

            builder.setContentText(((tickerText != null) ? tickerText : notificationText));
            bigTextStyle.bigText(notificationText);
            builder.setStyle(bigTextStyle);

            if ( Build.VERSION.SDK_INT < 21) {
                builder.setSmallIcon(R.drawable.ic_notification_colored);
            } else {
                builder.setSmallIcon(R.drawable.ic_notification);
            }

            builder.setContentIntent(contentIntent);

            if(m_LED_COLOR != -1) {
                if(m_LED_ON < 100 || m_LED_OFF < 100) {
                    m_LED_ON = 500;
                    m_LED_OFF = 500;
                }

                builder.setLights(m_LED_COLOR, m_LED_ON, m_LED_OFF).setPriority(Notification.PRIORITY_MAX);
            }

            builder.setSound(getEventSound(appContext), AudioManager.STREAM_NOTIFICATION);
            notification = builder.build();
        }

        if(sharedPreferences.getBoolean(appContext.getResources().getString(R.string.preferences_notification_events_vibrate), false)) {
            // Assignment replaces any default flags instead of adding to them. It runs after
            // build() so it applies to both builder paths.
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }


        // Auto cancel removes the notification when the user taps it. Posting again with the same
        // ID replaces the existing notification instead of adding a second one.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(m_NotificationID, notification);

    }

	/**
	 * This function will create an alert dialog popup. Pressing OK also
	 * cancels the text message notification.
	 * @param context Context
	 * @param message Message to display
	 */
	public static void generateAlertDialog(final Context context, String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		String title = "Alert";
		
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Pressing OK also clears the text message notification, so acknowledging the
				// dialog clears both.
				notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
				dialog.cancel();
			}
		});

		dialogBuilder.show();
	}

	/**
	 * This function will create an alert dialog popup. Pressing OK also
	 * cancels the schedule boundary warning notification.
	 * @param context Context
	 * @param message Message to display
	 */
	public static void generateMessageAlertDialog(final Context context, String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		String title = "Message Received";
		
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);

		dialogBuilder.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Pressing OK also clears the schedule boundary warning notification.
				notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
				dialog.cancel();
			}
		});
		
		dialogBuilder.show();
	}
	
	static Uri getEventSound(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String preferenceNotificationEventsRepeat = sharedPreferences.getString(context.getResources().getString(R.string.preferences_notification_events_repeat), context.getResources().getString(R.string.Repeat1TimeValue));
		Uri myUri = Uri.parse("android.resource://" + context.getPackageName() + "/");
		
		// Each repeat choice maps to its own sound resource ID. The values are compared against
		// string resources, so they must match the preference's stored values exactly.
		if(preferenceNotificationEventsRepeat.equals(context.getResources().getString(R.string.Repeat1TimeValue))) {
			return Uri.parse(myUri + "" + R.raw.event_repeat1);
		}
		if(preferenceNotificationEventsRepeat.equals(context.getResources().getString(R.string.Repeat2TimeValue))) {
			return Uri.parse(myUri + "" + R.raw.event_repeat2);
		}
		if(preferenceNotificationEventsRepeat.equals(context.getResources().getString(R.string.Repeat3TimeValue))) {
			return Uri.parse(myUri + "" + R.raw.event_repeat3);
		}
		if(preferenceNotificationEventsRepeat.equals(context.getResources().getString(R.string.Repeat4TimeValue))) {
			return Uri.parse(myUri + "" + R.raw.event_repeat4);
		}
		if(preferenceNotificationEventsRepeat.equals(context.getResources().getString(R.string.Repeat5TimeValue))) {
			return Uri.parse(myUri + "" + R.raw.event_repeat5);
		}
		if(preferenceNotificationEventsRepeat.equals(context.getResources().getString(R.string.Repeat10TimeValue))) {
			return Uri.parse(myUri + "" + R.raw.event_repeat10);
		}
		if(preferenceNotificationEventsRepeat.equals(context.getResources().getString(R.string.Repeat15TimeValue))) {
			return Uri.parse(myUri + "" + R.raw.event_repeat15);
		}
		if(preferenceNotificationEventsRepeat.equals(context.getResources().getString(R.string.Repeat20TimeValue))) {
			return Uri.parse(myUri + "" + R.raw.event_repeat20);
		}
		// An unrecognised preference value falls back to the same sound as the Repeat1TimeValue
		// choice, which is also the preference default.
		return Uri.parse(myUri + "" + R.raw.event_repeat1);
	}
}
