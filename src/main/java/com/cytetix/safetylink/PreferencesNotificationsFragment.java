/*
 * Builds the notification settings screen from an XML preference resource and then adjusts it to
 * the device and configuration. Companion switches are disabled when there is no Bluetooth adapter
 * or no enabled companion, both vibrate switches are disabled when an escalation lists URL option
 * exists, and the Sonim SOS silent switch is removed on other devices. The repeat list preference
 * shows its current value as its summary. onCreate fills that summary from stored preferences, and
 * onPreferenceChange refreshes it with the incoming value while the fragment is registered as its
 * listener, a registration that onDestroy removes.
 */
package com.cytetix.safetylink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;

import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesCompanion;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.RCCOptions;

public class PreferencesNotificationsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Kept as a field so onDestroy can detach the change listener set in onCreate; it is null when
	 * the resource has no such key.
	 */
	private ListPreference eventsSoundRepeatPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceCategory emergencyCategory;
		SwitchPreference sos_preference;
		SwitchPreference vibrate_preference;
		
		// Must run before any findPreference call below, since the lookups only find items
		// inflated from this resource.
		addPreferencesFromResource(R.xml.preferences_notifications);
		Activity thisActivity = getActivity();
	    ActionBar ab = thisActivity.getActionBar();
	    CharSequence title = UtilitiesScreen.getTextWithFont(R.string.title_activity_preferences_notifications_fragment,R.attr.SL_RegularFont,thisActivity);
        ab.setTitle(title);

		//Disable the companion options when there is no Bluetooth adapter or the companion is not enabled
		if ((UtilitiesCompanion.getBluetoothAdapter(thisActivity) == null) ||
				(!UtilitiesCompanion.isCompanionConfiguredEnabled())) {
			// The category check guards against a resource without that group; only the switch
			// inside it is disabled, so it stays visible but cannot be toggled.
			if (( PreferenceGroup ) findPreference( this.getResources().getString(R.string.preferences_communication_events_category) ) != null ) {
				SwitchPreference companionEnabledPreference = (SwitchPreference) findPreference( this.getResources().getString( R.string.preferences_communication_events_companion_enabled ) );
				companionEnabledPreference.setEnabled(false);
			}
			if (( PreferenceGroup ) findPreference( this.getResources().getString(R.string.preferences_emergency_category) ) != null ) {
				SwitchPreference companionSilentEmergencyPreference = (SwitchPreference) findPreference( this.getResources().getString( R.string.preferences_companion_silent_emergency ) );
				companionSilentEmergencyPreference.setEnabled(false);
			}
		}
		//Check if EscalationListsURL is set - if set, disable the Emergency Alert and Notification Events vibrate options
		RCCOptions rccOptions = new RCCOptions( this.getActivity() );
		if ( rccOptions.optionExists( RCCOptions.Options.EscalationListsURL ) ) {
			vibrate_preference = (SwitchPreference) findPreference(this.getResources().getString(R.string.preferences_emergency_alert_vibrate));
			vibrate_preference.setEnabled(false);
			vibrate_preference = (SwitchPreference) findPreference(this.getResources().getString(R.string.preferences_notification_events_vibrate));
			vibrate_preference.setEnabled(false);
		}

		eventsSoundRepeatPreference = (ListPreference) findPreference( this.getResources().getString(R.string.preferences_notification_events_repeat) );
		// Passing null makes setListSummary read the saved value; it returns at once if the
		// preference was not found, which is why the listener below is also guarded.
		setListSummary( eventsSoundRepeatPreference, thisActivity, null );
		if ( eventsSoundRepeatPreference != null ) {
			eventsSoundRepeatPreference.setOnPreferenceChangeListener(this);
		}
		
		//check if we are not Sonim, if we're not then delete the Sonim related items
		if (!Utilities.isSonim()) {
			emergencyCategory = (PreferenceCategory) findPreference(this.getResources().getString(R.string.preferences_emergency_category));

			// Removal goes through the emergency category, so the switch disappears only if it
			// sits directly in that category.
			sos_preference = (SwitchPreference) findPreference(this.getResources().getString(R.string.preferences_sonim_sos_silent_emergency));
			if ( sos_preference != null ) {
				emergencyCategory.removePreference( sos_preference );
			}
		}
		
		//set the volume pane to NOTIFICATION on the hardware buttons...
		thisActivity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( eventsSoundRepeatPreference != null ) {
			eventsSoundRepeatPreference.setOnPreferenceChangeListener(null);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {

		if ( pref instanceof ListPreference ) {
			ListPreference listPreference = (ListPreference) pref;
			// The listener runs before the new value is stored, so the summary uses newValue
			// rather than rereading preferences, which would still hold the old value.
			setListSummary( listPreference, getActivity(), newValue.toString() );
		}

		// Returning true lets the framework save the new value; false would reject the change.
		return true;
	}

	private void setListSummary( ListPreference listPreference, Activity thisActivity, String value ) {
		String keyValue;

		if ( listPreference == null )
			return;

		if ( value == null ) {
			SharedPreferences mSharedPreferences = listPreference.getSharedPreferences();
			// An unset key gives an empty summary.
			keyValue = mSharedPreferences.getString(listPreference.getKey(), "");
		} else {
			keyValue = value;
		}

		// The raw stored value is shown, not the list's display entry, so a stored value of "3"
		// shows as 3 whatever label the list gives it.
		listPreference.setSummary(keyValue);

	}

}
