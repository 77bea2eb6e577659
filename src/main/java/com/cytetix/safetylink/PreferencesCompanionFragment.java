/*
 * Settings screen for a companion Bluetooth device (pendant or band) that passes the user's
 * choices to the background service. onCreate loads the preference XML and caches each row. It
 * copies the enable switch, the device type and the selected device into fields, then shows or
 * hides the rows that depend on them. onPreferenceChange updates those copies, marks the settings
 * as changed and asks for a menu rebuild. The rebuild in onCreateOptionsMenu sends a reconfigure
 * request to SafetyLinkService; when setup is complete it also locks the controls behind a timed
 * progress dialog, which ends on a local companion_status broadcast or through the retry dialog.
 * The selection list is rebuilt each time its dialog opens, and band scanning is started and
 * stopped around that dialog.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.common.DelayedProgressWithTimeoutDialog;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.common.ProgressDialogResultListener;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesCompanion;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.common.Utils;
import com.cytetix.control.ListPreferenceRefresh;
import com.cytetix.control.ListPreferenceRefresh_Listener;
import com.cytetix.control.MySwitchPreference;
import com.cytetix.fitkat.FitkatDevice;
import com.cytetix.pendant.PendantUtilities;
import com.cytetix.service.SafetyLinkService;

import java.util.ArrayList;

/**
 * Acts as four listeners at once: preference changes, selection-dialog events, progress-dialog
 * results and retry-dialog answers all call back into this one instance.
 */
public class PreferencesCompanionFragment extends PreferenceFragment
	implements Preference.OnPreferenceChangeListener, ListPreferenceRefresh_Listener, ProgressDialogResultListener, DialogResultListener{

	/**
	 * Retry dialog shown when the progress dialog reports result 1; kept so onDestroy can cancel
	 * it, and cleared as soon as its answer arrives.
	 */
	private Dialog_YesNoOK repeatDialog;
	
	/**
	 * Set in onPreferenceChange and cleared only by serviceReconfigure; onCreateOptionsMenu and
	 * onDestroy read it, so one reconfigure request goes out per batch of changes.
	 */
	private boolean preferenceChanged;
	/**
	 * Gate for the factory-reset menu item; set by tapping the action bar title, cleared in onStop
	 * and after the reset is requested.
	 */
	private boolean enableHiddenMenuItems;
	/**
	 * Found through the activity in onStart rather than in onCreateView, and looked up only once.
	 */
	private Button TestCompanionButton;
	private Activity theActivity;
	
	/**
	 * Root screen that updateScreenLayout adds rows to or removes them from; the cached preference
	 * fields keep removed rows alive so they can be added back.
	 */
	PreferenceScreen preferenceScreen;
	private MySwitchPreference preferences_companion_enabled;
	private ListPreference preferences_companion_device;
	private ListPreferenceRefresh preferences_companion_select;
	private MySwitchPreference preferences_companion_emergency_delay;
	private ListPreference preferences_companion_battery_level;
	private ListPreference preferences_companion_pendant_feedback;
	private MySwitchPreference preferences_companion_silent_emergency;
	
	/**
	 * These three copies are updated in onPreferenceChange before the framework stores the new
	 * value, so layout, menu and setup checks already see the pending value.
	 */
	private String currentDevice;
	private String currentSelect;
	private boolean currentEnable;
	
	// fragment startFitkatScanning when dialog is created
	// fragment stopFitkatScanning when dialog is closed (not new dialog)
	
	private static final int PROGRESS_TIMEOUT = 45000;
	/**
	 * Start delay handed to every DelayedProgressWithTimeoutDialog this class creates, together
	 * with the current COMPANION_PROGRESS_TIMEOUT.
	 */
	private static final int PROGRESS_DELAY_START = 500;
	private DelayedProgressWithTimeoutDialog progressDialog;
	/**
	 * Timeout actually used for progress dialogs; it starts at PROGRESS_TIMEOUT and
	 * setProgressTimeout recomputes it whenever the device type changes.
	 */
	private int COMPANION_PROGRESS_TIMEOUT = PROGRESS_TIMEOUT;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    
		// The preferences must be inflated before any findPreference call below; otherwise those
		// lookups find nothing.
		addPreferencesFromResource(R.xml.preferences_companion);

		theActivity = getActivity();

		theActivity.getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_preferences_companion_fragment, R.attr.SL_RegularFont, theActivity));

	    preferenceChanged = false;	// this is the flag that tells onDestroy() to reconfigure the service
	    enableHiddenMenuItems = false;	// this allows selecting the menu item
	    
	    preferenceScreen = this.getPreferenceScreen();

	    preferences_companion_enabled = (MySwitchPreference) findPreference(getResources().getString(R.string.preferences_companion_enabled));
   		preferences_companion_enabled.setOnPreferenceChangeListener(this);
   		// The switch is read once here; after that onPreferenceChange keeps currentEnable in step.
   		currentEnable = preferences_companion_enabled.isChecked();
   		
	    preferences_companion_device = (ListPreference) findPreference(getResources().getString(R.string.preferences_companion_device));
	    // Without Bluetooth LE, the device list uses the alternate entry and value arrays from
	    // resources.
	    if ( !UtilitiesCompanion.isBluetoothLEAvailable()) {
	    	preferences_companion_device.setEntries(R.array.companion_device_alt);
	    	preferences_companion_device.setEntryValues(R.array.companion_device_values_alt);
	    }
	    // Passing null makes setListSummary show the stored value.
	    setListSummary(preferences_companion_device, null);
	    preferences_companion_device.setOnPreferenceChangeListener(this);
	    currentDevice = preferences_companion_device.getValue();
	    // Must come after currentDevice is read, since the timeout depends on the device type.
	    setProgressTimeout();
	    
	    preferences_companion_select = (ListPreferenceRefresh) findPreference(getResources().getString(R.string.preferences_companion_select));
	    setListSummary(preferences_companion_select, null);
	    preferences_companion_select.setOnPreferenceChangeListener(this);
	    // Registers for the selection dialog's create, neutral-click and close events, which start
	    // and stop band scanning.
	    preferences_companion_select.setOnListener((ListPreferenceRefresh_Listener) this);
	    currentSelect = preferences_companion_select.getValue();
	    
	    preferences_companion_emergency_delay = (MySwitchPreference) findPreference(getResources().getString(R.string.preferences_companion_emergency_delay));
	    preferences_companion_emergency_delay.setOnPreferenceChangeListener(this);

	    preferences_companion_silent_emergency = (MySwitchPreference) findPreference(getResources().getString(R.string.preferences_companion_silent_emergency));
	    preferences_companion_silent_emergency.setOnPreferenceChangeListener(this);

	    preferences_companion_battery_level = (ListPreference) findPreference(getResources().getString(R.string.preferences_companion_battery_level));
	    setListSummary(preferences_companion_battery_level, null);
	    preferences_companion_battery_level.setOnPreferenceChangeListener(this);

	    preferences_companion_pendant_feedback = (ListPreference) findPreference(getResources().getString(R.string.preferences_companion_pendant_feedback));
	    setListSummary(preferences_companion_pendant_feedback, null);
	    preferences_companion_pendant_feedback.setOnPreferenceChangeListener(this);
	    
	    // Both calls need the copies above: updateSelectionList fills the entries from the stored
	    // selection and any known addresses, and updateScreenLayout hides rows that don't apply.
	    updateSelectionList(null);
	    updateScreenLayout();
    
	    setHasOptionsMenu(true);		// let the fragment know that it has Menu items

		// On this screen the volume keys adjust the notification stream.
		theActivity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		
		// make the Title respond to clicks
		int mTitle  = this.getResources().getIdentifier("action_bar_title", "id", "android");
		// getIdentifier looks up the platform's action bar title view by name; tapping it reveals
		// the hidden menu items.
		TextView mTitlebut = (TextView) this.getActivity().findViewById(mTitle);
		if (mTitlebut != null) mTitlebut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableHiddenMenuItems = true;
				// Rebuilding the menu makes onCreateOptionsMenu and onPrepareOptionsMenu run
				// again, so the factory-reset item's visibility is checked anew.
				getActivity().invalidateOptionsMenu();
			}
		});
	    // respond to connection status
	    IntentFilter filter = new IntentFilter("com.cytetix.service.SafetyLinkService.companion_status");
	    // Both action spellings are registered, but onReceive acts only on the full action name.
	    filter.addAction("companion_status");
	    // Registered in onCreate and unregistered in onDestroy, so status broadcasts still arrive
	    // while the fragment is stopped.
	    LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(localAlertBroadcastReceiver, filter);

	  	
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast expects the PreferenceFragment root to be a LinearLayout; the footer view is
		// appended after the preference list.
		LinearLayout v = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

		View footer = inflater.inflate(R.layout.layout_preference_test_button, null);
		v.addView(footer);
		return v;
    }
	
	@Override
	public void onStart() {
		super.onStart();

	    // pop up a message if Bluetooth is not enabled while the companion is enabled
		if ( !UtilitiesCompanion.isBluetoothEnabbled() ) {
			if (currentEnable ) {
	    		Utilities.ScreenCenteredToast(this.getActivity(), "Bluetooth must be enabled.", Toast.LENGTH_SHORT).show();
	    	}
	   }
		// The click listener is attached once; later onStart calls only refresh the button's
		// visibility and enabled state.
		if (TestCompanionButton == null) {
	        TestCompanionButton = (Button) this.getActivity().findViewById(R.id.buttonTestStepsStart);
	        TestCompanionButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
					// The test activity gets the raw device type value but only the name part of
					// the selection, as split by UtilitiesCompanion.getListItemName.
					Intent intent = new Intent(PreferencesCompanionFragment.this.getActivity().getApplicationContext(), CompanionTestActivity.class);
					intent.putExtra("RequestDeviceType", preferences_companion_device.getValue());
					intent.putExtra("RequestSelectedDevice", UtilitiesCompanion.getListItemName(preferences_companion_select.getValue()));
					PreferencesCompanionFragment.this.startActivity(intent);
		    	}
	        });        	
		}
		// Visibility is set here and the enabled state in setupTestCompanionButton; both come from
		// isCompanionSetupComplete.
		setTestButtonVisibility();
		setupTestCompanionButton();
	}


	  
	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen hides the factory-reset item again until the title is tapped once
		// more.
		enableHiddenMenuItems = false;
	    
		// Warns when the companion is enabled but no device type or no device has been chosen;
		// leaving the screen is not blocked.
		if (currentEnable) {
		    // send message to user indicating setup is not complete
	    	if (getResources().getString(R.string.CompanionDeviceDefault).equalsIgnoreCase(currentDevice) || 
	    			getResources().getString(R.string.CompanionSelectNoneNone).equalsIgnoreCase(currentSelect)
	    		) {
	    		Utilities.ScreenCenteredToast(this.getActivity(), "Companion setup is NOT complete.", Toast.LENGTH_SHORT).show();
	    	} 
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered first, so no status broadcast reaches the fragment while it is torn down.
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(localAlertBroadcastReceiver);	// stop service notifications
		if (progressDialog != null) {
			progressDialog.cancel(true);
			progressDialog = null;									
		}
		if (repeatDialog != null) {
			repeatDialog.Cancel();
			repeatDialog = null;
		}
		// Stops any scan still running, for example one kept alive by a neutral click in the
		// selection dialog.
		stopFitkatScanning();
		
		// clean up handlers
		if (preferences_companion_enabled != null) {
			preferences_companion_enabled.setOnPreferenceChangeListener(null);
		}
		if (preferences_companion_device != null) {
			preferences_companion_device.setOnPreferenceChangeListener(null);
		}
		if (preferences_companion_select != null) {
			preferences_companion_select.setOnListener(null);		// listens for the selection dialog's events
			preferences_companion_select.setOnPreferenceChangeListener(null);
		}

		if (preferences_companion_emergency_delay != null) {
			preferences_companion_emergency_delay.setOnPreferenceChangeListener(null);
		}
		if (preferences_companion_silent_emergency != null) {
			preferences_companion_silent_emergency.setOnPreferenceChangeListener(null);
		}
		if (preferences_companion_battery_level != null) {
			preferences_companion_battery_level.setOnPreferenceChangeListener(null);
		}
		if (preferences_companion_pendant_feedback != null) {
			preferences_companion_pendant_feedback.setOnPreferenceChangeListener(null);
		}
		if (TestCompanionButton != null) {
			TestCompanionButton.setOnClickListener(null);
		}

		// Last point at which pending changes are sent. serviceReconfigure clears the flag, so a
		// request already sent from onCreateOptionsMenu is not repeated unless settings changed
		// since then.
		if (preferenceChanged) {
			serviceReconfigure();		// only if the preference changed
		}
	}
	
	private void clearProgressDialog() {progressDialog = null;}
	/**
	 * Called from the receiver's runnable on the UI thread; OnProgressDialogResult also clears
	 * this same field.
	 */
	private DelayedProgressWithTimeoutDialog getProgressDialog() {return progressDialog;}

	/**
	 * The flag is cleared before the COMPANION_RECONFIGURE request is sent, so later checks see no
	 * pending change.
	 */
	private void serviceReconfigure() {
		preferenceChanged = false;
		Intent intent = new Intent(this.getActivity(), SafetyLinkService.class);
	    intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.COMPANION_RECONFIGURE);
	    Utils.startService(this.getActivity(),intent);
		// Here only a disabled companion cancels the in-use notification; serviceCompanionStop
		// cancels it in every case.
		if ( !currentEnable) {		// if disabled, kill the notification
		    NotificationManager notificationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		    notificationManager.cancel(R.integer.notificationSLCInUseID);
		}
	}
	
	/**
	 * Sends COMPANION_STOP when the user retries, ahead of a reconfigure, and always cancels the
	 * in-use notification.
	 */
	private void serviceCompanionStop() {
		Intent intent = new Intent(this.getActivity(), SafetyLinkService.class);
	    intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.COMPANION_STOP);
	    Utils.startService(this.getActivity(),intent);
	    NotificationManager notificationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancel(R.integer.notificationSLCInUseID);
	}
	
	private void setTestButtonVisibility() {
        // The null check covers calls from onCreate, which runs before onStart finds the button.
        if (TestCompanionButton == null) {
        	return;
        }
        if ( isCompanionSetupComplete()) {
        	TestCompanionButton.setVisibility(View.VISIBLE);
        } else {
        	TestCompanionButton.setVisibility(View.GONE);	
        }
	}
	
	// the fragment gets its' own Menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu. This adds items to the action bar if it is present.
		inflater.inflate(R.menu.preferences_companion_fragment, menu);
		// onCreateOptionsMenu runs again on every invalidateOptionsMenu, which onPreferenceChange
		// calls after each list or enable change; this is where pending changes reach the service
		// while the screen is open.
		super.onCreateOptionsMenu(menu,inflater);
		// settings changed: reconfigure the service, showing progress while the companion connects
		if (preferenceChanged) {
			// The progress dialog and locked controls appear only for a complete setup; an
			// incomplete setup is still sent to the service, but nothing waits for a connection.
			if (isCompanionSetupComplete()) {
		        disableUserControls();
				progressDialog = new DelayedProgressWithTimeoutDialog("Connecting to companion.", null, 
						PROGRESS_DELAY_START, COMPANION_PROGRESS_TIMEOUT, this, this.getActivity());
				progressDialog.execute(null, null, null);	// will request a call to 'OnProgressDialogResult' to signal completion/cancellation
			}
			serviceReconfigure();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {		// called every time the menu is shown
		// All four must hold: companion enabled, title tapped, device type is the band, and the
		// selection doesn't contain the CompanionSelectNone text, checked case-insensitively as a
		// substring.
		if (currentEnable && enableHiddenMenuItems && currentDevice.equalsIgnoreCase(getResources().getString(R.string.CompanionDeviceFitkatBand)) &&
				!currentSelect.toLowerCase().contains(getResources().getString(R.string.CompanionSelectNone).toLowerCase())) {
			MenuItem item = menu.findItem(R.id.menu_factory_reset_companion);
			item.setVisible(true);
		} else {
			MenuItem item = menu.findItem(R.id.menu_factory_reset_companion);
			item.setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itemSelected) {
		switch (itemSelected.getItemId()) {
			case R.id.menu_factory_reset_companion:
				// Clearing the gate hides the item at the next menu preparation, so each reset
				// needs another title tap.
				enableHiddenMenuItems = false;
				Intent intent = new Intent(this.getActivity(), SafetyLinkService.class);
			    intent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.COMPANION_RECONFIGURE);
			    // The reset is sent as a reconfigure request carrying the FITKAT_FACTORY_RESET
			    // cause, not as a request type of its own.
			    intent.putExtra("RequestCause", SafetyLinkService.ServiceRequestCause.FITKAT_FACTORY_RESET);
			    Utils.startService(this.getActivity(),intent);
				return true;
			default:
			    break;
		}
		// Returning false lets other handlers deal with menu items this fragment doesn't own.
		return false;
	}
	
	
	/**
	 * Rebuilds the selection dialog's entries. The none entry comes first, then the current
	 * selection unless its name is the none name, then scanned band addresses or known pendant
	 * addresses whose address part differs from the selection's. Values keep the full string,
	 * while entries show only the name part. Example: a stored selection plus three scanned bands,
	 * one sharing its address, gives four entries: none, the selection and two bands.
	 */
	private void updateSelectionList(String Select) {
		if ( Select == null ) {
	        // null means use the stored selection, defaulting to the none-none value.
	        Select = preferences_companion_select.getSharedPreferences().getString(preferences_companion_select.getKey(), getResources().getString(R.string.CompanionSelectNoneNone));				
		}
		String listItemName = UtilitiesCompanion.getListItemName(Select);
		
		String fitkatAddresses[] = {};
		String pendantAddresses[] = {};
		ArrayList<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.CompanionSelectNoneNone));
		// An empty stored value adds nothing after the none entry.
		if (!Select.isEmpty()) {
			if ( !listItemName.equalsIgnoreCase(getResources().getString(R.string.CompanionSelectNone)) ) {
				list.add(Select);
			}
		}
        // The device type comes from shared preferences rather than currentDevice; any type other
        // than band or pendant adds no addresses.
        String deviceSelect = preferences_companion_device.getSharedPreferences().getString(preferences_companion_device.getKey(), getResources().getString(R.string.CompanionDeviceDefault));
        if (deviceSelect.equalsIgnoreCase(getResources().getString(R.string.CompanionDeviceFitkatBand))) {
        	fitkatAddresses = FitkatDevice.getInstance().getScanAddresses();
        	// A null address array leaves only the none entry and the selection.
        	if (fitkatAddresses != null) {
		        for (int i = 0; i < fitkatAddresses.length; i++) {
		            String add1, add2;
		            add1 = UtilitiesCompanion.getListItemAddress(fitkatAddresses[i]);
		            add2 = UtilitiesCompanion.getListItemAddress(Select);
		            // Skipping a matching address keeps the current selection from appearing
		            // twice.
		            if( !add1.equalsIgnoreCase(add2)) {
		            	list.add(fitkatAddresses[i]);
		            }
		        }
        	}
        }
        else if (deviceSelect.equalsIgnoreCase(getResources().getString(R.string.CompanionDevicePendant))) {
        	pendantAddresses = PendantUtilities.getPendantAddresses();
        	if (pendantAddresses != null) {
		        for (int i = 0; i < pendantAddresses.length; i++) {
		            String add1, add2;
		            add1 = UtilitiesCompanion.getListItemAddress(pendantAddresses[i]);
		            add2 = UtilitiesCompanion.getListItemAddress(Select);
		            if( !add1.equalsIgnoreCase(add2)) {
		            	list.add(pendantAddresses[i]);
		            }
		        }
        	}
        }
        
        // sa and sb stay index-aligned, so each shown name maps to its full stored value.
        String[] sa = new String[list.size()];
        String[] sb = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
        	sb[i] = list.get(i);
        	sa[i] = UtilitiesCompanion.getListItemName(sb[i]);
        }
        preferences_companion_select.setEntries(sa);
        preferences_companion_select.setEntryValues(sb);
	}
	
	// set the selection 'summary' - the value displayed to the right of the list header
	private void setListSummary(ListPreference l, String string) {
		if (l == null) {
			return;
		}
	    // A null argument means show the stored value, or an empty string if nothing is stored.
	    if (string == null) {
	    	string = l.getSharedPreferences().getString(l.getKey(), "");
	    }
	    if (l == preferences_companion_battery_level) {	 // the double % is reduced to a single % on display
	    	string = string + " %%";
	    } else if (l == preferences_companion_select){		// show only the device name
	    	string = UtilitiesCompanion.getListItemName(string);
	    }
		l.setSummary(string);		
	}
    
    /**
     * Adds or removes the dependent rows to match the copied fields. Each add is guarded by
     * findPreference, so repeated calls never add a row twice. Pendant shows all five dependent
     * rows, band shows four and removes pendant feedback, and disabled or the default type removes
     * all five. A type that is neither leaves the rows as they are.
     */
    private void updateScreenLayout() {		
	    // show the device settings only when enabled and a device type is chosen
	    if (currentEnable && !currentDevice.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDeviceDefault))) {
	    	if (currentDevice.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDevicePendant))) {
	    		if (findPreference(getResources().getString(R.string.preferences_companion_select)) == null) {
	    			preferenceScreen.addPreference(preferences_companion_select);
	    		}
				preferences_companion_select.setTitle(this.getResources().getString(R.string.CompanionDevicePendant));
				// The selection dialog's title follows the device type.
				preferences_companion_select.setDialogTitle("Connect to a " + this.getResources().getString(R.string.CompanionDevicePendant));
				if (findPreference(getResources().getString(R.string.preferences_companion_emergency_delay)) == null) {
					preferenceScreen.addPreference(preferences_companion_emergency_delay);
				}
				if (findPreference(getResources().getString(R.string.preferences_companion_silent_emergency)) == null) {
					preferenceScreen.addPreference(preferences_companion_silent_emergency);
				}
				if (findPreference(getResources().getString(R.string.preferences_companion_battery_level)) == null) {
					preferenceScreen.addPreference(preferences_companion_battery_level);
		    	}
				if (findPreference(getResources().getString(R.string.preferences_companion_pendant_feedback)) == null) {
					preferenceScreen.addPreference(preferences_companion_pendant_feedback);
		    	}
	    	}
	    	else if (currentDevice.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDeviceFitkatBand))) {
	    		if (findPreference(getResources().getString(R.string.preferences_companion_select)) == null) {
	    			preferenceScreen.addPreference(preferences_companion_select);
	    		}
				preferences_companion_select.setTitle(this.getResources().getString(R.string.CompanionDeviceFitkatBand));
				preferences_companion_select.setDialogTitle("Connect to a " + this.getResources().getString(R.string.CompanionDeviceFitkatBand));
				if (findPreference(getResources().getString(R.string.preferences_companion_emergency_delay)) == null) {
					preferenceScreen.addPreference(preferences_companion_emergency_delay);
				}
				if (findPreference(getResources().getString(R.string.preferences_companion_silent_emergency)) == null) {
					preferenceScreen.addPreference(preferences_companion_silent_emergency);
				}
				if (findPreference(getResources().getString(R.string.preferences_companion_battery_level)) == null) {
					preferenceScreen.addPreference(preferences_companion_battery_level);
		    	}
				if (findPreference(getResources().getString(R.string.preferences_companion_pendant_feedback)) != null) {
					preferenceScreen.removePreference(preferences_companion_pendant_feedback);
		    	}
	    	}
	    } else {
	    	// Removing a row that is already absent leaves the screen unchanged, so this branch
	    	// can run repeatedly.
	    	preferenceScreen.removePreference(preferences_companion_select);
			preferenceScreen.removePreference(preferences_companion_emergency_delay);
			preferenceScreen.removePreference(preferences_companion_silent_emergency);
			preferenceScreen.removePreference(preferences_companion_battery_level);
			preferenceScreen.removePreference(preferences_companion_pendant_feedback);
	    }
	    // Refreshed on every layout change because it depends on the same copied fields.
	    setTestButtonVisibility();
    }

   	/**
   	 * Scans only for an enabled band with Bluetooth LE; the pendant list comes from
   	 * PendantUtilities instead.
   	 */
   	private void startFitkatScanning() {
    	if (UtilitiesCompanion.isBluetoothLEAvailable() && currentEnable &&
   				currentDevice.equalsIgnoreCase(this.getResources().getString(R.string.CompanionDeviceFitkatBand))) {
        	FitkatDevice.getInstance().scanStart();
    	}
	}
    
    /**
     * Stopping checks only Bluetooth LE, so it also ends a scan left over after the type changed
     * or the companion was disabled.
     */
    private void stopFitkatScanning() {
    	if (UtilitiesCompanion.isBluetoothLEAvailable()) {
	        FitkatDevice.getInstance().scanStop();
	    }
    }

    
    // create and register a receiver that will give this app notification that a service reporting a change in status
  	private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
  	
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			
  			// companion connected - close the progress dialog
  			if ("com.cytetix.service.SafetyLinkService.companion_status".equals(intent.getAction())) {
  				// The extra must be true; a false status leaves the progress dialog in place.
  				if (intent.getBooleanExtra("companion_status", false)) {
  	  				// Runs on the UI thread because it touches the dialog and the preference
  	  				// controls.
  	  				theActivity.runOnUiThread(new Runnable() { 	  					
  	  					@Override
  	  		  			public void run() {
  	  	  					DelayedProgressWithTimeoutDialog t = getProgressDialog();
  	  	  					// A null dialog means it has already ended, so a late broadcast
  	  	  					// changes nothing.
  	  	  					if (t!= null) {
  	  	  						t.cancel(true);
  	  	  						clearProgressDialog();
  	  	  				        enableUserControls();
  	  	  					}
  	  					}
  	  				});
  				}
  			}

  	    }
  	};
 
	
    
  	/**
  	 * Set by onNeutralClicked and used by the next onDialogClosed, which resets it whatever the
  	 * result.
  	 */
  	private boolean NeutralClicked = false;
  	
  	// ************* ListPreferenceRefresh_Listener ********************* //

  	@Override
	public void onDialogClosed(boolean positiveResult) {		// called when dialog is closed. (not new dialog)
		if (positiveResult == false) { 		// stop fitkatScanning if cancelled
			if (!NeutralClicked) {		// don't stop if neutral is clicked
				stopFitkatScanning();
			}
		}
		NeutralClicked = false;
	}

	@Override
	public void onDialogCreate() {		// called when dialog is created
		// Scanning starts before the list is built, so the entries come from the addresses
		// FitkatDevice holds at that moment; for pendants startFitkatScanning does nothing.
		startFitkatScanning();
		updateSelectionList(null);
	}

	@Override
	public void onNeutralClicked() {
		NeutralClicked = true;		// keeps scanning running when the dialog closes
	}
	
    
 	// ************* OnPreferenceChangeListener ********************* //

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Returning false rejects the new value; returning true lets the framework store it.
		if (preference instanceof MySwitchPreference) {
			// Set before the Bluetooth check, so even a rejected enable toggle counts as a change;
			// the other switches only set this flag.
			preferenceChanged = true;
			MySwitchPreference mswPreference;
			mswPreference = (MySwitchPreference) preference;		// downcast
			if (mswPreference == preferences_companion_enabled) {
	    	    if ( !UtilitiesCompanion.isBluetoothEnabbled() ) {		// not enabled - done
		    		Utilities.ScreenCenteredToast(this.getActivity(), "Bluetooth must be enabled.", Toast.LENGTH_SHORT).show();
		    		return false;
	    	    }
	    	    // bluetooth is enabled.
				boolean b = (Boolean) newValue;
				// isChecked still holds the old state here, so the comparison detects a real
				// toggle.
				if(b != mswPreference.isChecked()) {
					currentEnable = b;
					updateScreenLayout();
					// The menu rebuild runs onCreateOptionsMenu, which sends the pending
					// reconfigure.
					getActivity().invalidateOptionsMenu();
		    		setupTestCompanionButton();
				}
			}
		} else if (preference instanceof ListPreference || preference instanceof ListPreferenceRefresh ) {		
			// both types have 'setSummary', etc.
			preferenceChanged = true;
			ListPreference prefs;
			// The cast works for both types, since a ListPreferenceRefresh is accepted wherever a
			// ListPreference is expected.
			prefs = (ListPreference) preference;		// downcast
			String summary = newValue.toString();
			if (preference == preferences_companion_device) {
				currentDevice = summary;
				// Recomputed at once, so a progress dialog started by the next menu rebuild uses
				// the new device's timeout.
				setProgressTimeout();
				String noneValue = getResources().getString(R.string.CompanionSelectNoneNone);
				// A new device type voids the old selection; storing none-none here leaves setup
				// incomplete until a device is picked.
				preferences_companion_select.setValue(noneValue);		// add the NONE value as the selection - unconditionally
				setListSummary(preferences_companion_select, noneValue);
				currentSelect = noneValue;
				updateScreenLayout();
	    		setupTestCompanionButton();
			}  else if (preference == preferences_companion_select) {
				preferenceChanged = true;
				currentSelect = summary;	    				
				// summary now holds only the name; setListSummary applies the name split again for
				// the select row.
				summary = UtilitiesCompanion.getListItemName(summary);		// the name
				// A confirmed pick ends band scanning.
				stopFitkatScanning();
				updateScreenLayout();		// shows the Test Companion Button when appropriate
	    		setupTestCompanionButton();
			}
			// For the device row the summary is the raw new value.
			setListSummary(prefs, summary);
			getActivity().invalidateOptionsMenu();
		}
		return true;
	}

    private boolean isCompanionSetupComplete() {
    	// Example: enabled, type pendant and selection none-none gives false; picking any device
    	// makes it true.
    	return currentEnable && !getResources().getString(R.string.CompanionDeviceDefault).equalsIgnoreCase(currentDevice) && 
    			!getResources().getString(R.string.CompanionSelectNoneNone).equalsIgnoreCase(currentSelect);
    }
    
	/**
	 * Sets only the enabled state and expects onStart to have found the button.
	 */
	private void setupTestCompanionButton() {
		if(isCompanionSetupComplete()) {
			TestCompanionButton.setEnabled(true);
		} else {
			TestCompanionButton.setEnabled(false);
		}
	}
	
	/**
	 * Locks every row and the test button while the progress dialog waits for a connection.
	 */
	private void disableUserControls() {
		preferences_companion_enabled.setEnabled(false);
		preferences_companion_device.setEnabled(false);
		preferences_companion_select.setEnabled(false);
		preferences_companion_emergency_delay.setEnabled(false);
		preferences_companion_silent_emergency.setEnabled(false);
		preferences_companion_battery_level.setEnabled(false);
		preferences_companion_pendant_feedback.setEnabled(false);
   		TestCompanionButton.setEnabled(false);
	}

	private void enableUserControls() {
		preferences_companion_enabled.setEnabled(true);
		preferences_companion_device.setEnabled(true);
		preferences_companion_select.setEnabled(true);
		preferences_companion_emergency_delay.setEnabled(true);
		preferences_companion_silent_emergency.setEnabled(true);
		preferences_companion_battery_level.setEnabled(true);
		preferences_companion_pendant_feedback.setEnabled(true);
		// The test button is re-enabled only when setup is complete.
		setupTestCompanionButton();
	}
	
	// the connection progress timeout depends on the device type
	private void setProgressTimeout() {
		if (currentDevice != null && currentDevice.equalsIgnoreCase(getResources().getString(R.string.CompanionDeviceFitkatBand))) {
			// The long arithmetic keeps the multiplication from overflowing an int before the
			// division; for example, a ConnectionTimeout of 20000 gives 30000.
			COMPANION_PROGRESS_TIMEOUT = (int) (FitkatDevice.ConnectionTimeout() * 150L / 100L);		// one and a half times straight connection
		} else {
			COMPANION_PROGRESS_TIMEOUT = PROGRESS_TIMEOUT;
		}	
	}

	// ********************** ProgressDialogResultListener ***************************
	@Override
	public void OnProgressDialogResult(int resultCode) {
		// The dialog has ended, so its reference is dropped; a later broadcast then finds null and
		// doesn't re-enable the controls.
		progressDialog = null;
		// After result 1 the controls stay disabled until the retry dialog is answered.
		if (resultCode == 1) {		// connection not confirmed - offer a retry
			// Posted to the UI thread because it creates a dialog.
			theActivity.runOnUiThread(new Runnable() { 	  					
				public void run() {
					// put up a dialog box asking to retry
					repeatDialog = new Dialog_YesNoOK(PreferencesCompanionFragment.this, getActivity());
					repeatDialog.adviseUser("Connection failed", "Retry?", Dialog_YesNoOK.DialogType.YES_NO, 99);
				}
			});
		}
	}
	
	// **** DialogResultListener (triggered when the 'try again' dialog box response comes in) ****
	@Override
	public void OnDialogResult(int requestCode, int resultCode, Context context) {
		// The answer ends the retry dialog, so its reference is dropped before the code decides
		// anything.
		repeatDialog = null;
		if (requestCode == 0) {		// then it was a 'RETRY'
	        // COMPANION_STOP goes out before COMPANION_RECONFIGURE, and the new progress dialog
	        // then waits for the next connected broadcast.
	        serviceCompanionStop();
	        serviceReconfigure();
			progressDialog = new DelayedProgressWithTimeoutDialog("Connecting to companion.", null, 
					PROGRESS_DELAY_START, COMPANION_PROGRESS_TIMEOUT, this, getActivity());
			progressDialog.execute(null, null, null);	// will request a call to 'OnProgressDialogResult' to signal completion/cancellation
		} else {
			// Any other answer unlocks the rows that were disabled when the first progress
			// dialog started.
			enableUserControls();
		}

	}
	

}
