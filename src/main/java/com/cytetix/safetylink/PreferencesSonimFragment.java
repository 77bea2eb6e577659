/*
 * Builds the Sonim button settings screen and keeps its layout and a test button in step with
 * three switches: SOS, assist and check-in. The SOS switch decides whether its delay and silent
 * emergency switches are shown; updateScreenLayout removes them from the emergency category or
 * adds them back. onCreateView appends a layout holding the test button under the preference list.
 * onStart looks that button up, wires its click to launch the companion test activity, and shows
 * and enables it only when at least one of the three switches is on. onPreferenceChange,
 * registered for those three switches, applies each new state and reruns these updates.
 */
package com.cytetix.safetylink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.control.MySwitchPreference;

public class PreferencesSonimFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	private static final long CHANGE_TIME_FILTER = 500;
	private long           lastChangeTime=0;
	
	/**
	 * Set once in onStart and reused on later starts; it is null before the first onStart, which
	 * setTestButtonVisibility tolerates.
	 */
	private Button TestSonimButton;
	private MySwitchPreference preferences_sonim_sos_enabled;
	/**
	 * The delay and silent switch fields keep their objects even while removed from the screen, so
	 * updateScreenLayout can add the same instances back.
	 */
	private MySwitchPreference preferences_sonim_sos_emergency_delay;
	private MySwitchPreference preferences_sonim_sos_silent_emergency;
	private MySwitchPreference preferences_sonim_assist_enabled;
	private MySwitchPreference preferences_sonim_checkin_enabled;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_sonim);
		Activity thisActivity = getActivity();
		ActionBar ab = thisActivity.getActionBar();
		CharSequence title = UtilitiesScreen.getTextWithFont(R.string.title_activity_preferences_sonim_fragment,R.attr.SL_RegularFont,thisActivity);
        ab.setTitle(title);

		preferences_sonim_sos_enabled = (MySwitchPreference) findPreference(this.getResources().getString(R.string.preferences_sonim_sos_enabled));
		preferences_sonim_sos_enabled.setEnabled( true );
		preferences_sonim_sos_enabled.setOnPreferenceChangeListener(this);

		preferences_sonim_sos_emergency_delay = (MySwitchPreference) findPreference(this.getResources().getString(R.string.preferences_sonim_sos_emergency_delay));
		preferences_sonim_sos_emergency_delay.setEnabled( true );

		preferences_sonim_sos_silent_emergency = (MySwitchPreference) findPreference(this.getResources().getString(R.string.preferences_sonim_sos_silent_emergency));
		preferences_sonim_sos_silent_emergency.setEnabled(true);
		
		preferences_sonim_assist_enabled = (MySwitchPreference) findPreference(this.getResources().getString(R.string.preferences_sonim_assist_enabled));
		preferences_sonim_assist_enabled.setEnabled( true );
		preferences_sonim_assist_enabled.setOnPreferenceChangeListener(this);
		
		preferences_sonim_checkin_enabled = (MySwitchPreference) findPreference(this.getResources().getString(R.string.preferences_sonim_checkin_enabled));
		preferences_sonim_checkin_enabled.setEnabled( true );
		preferences_sonim_checkin_enabled.setOnPreferenceChangeListener(this);
		
		// Reads the stored SOS flag, false when never saved, so the first layout hides the delay
		// and silent switches unless SOS was left on.
		boolean isEnabled = preferences_sonim_sos_enabled.getSharedPreferences().getBoolean(preferences_sonim_sos_enabled.getKey(), false);
		updateScreenLayout(isEnabled);
		
		//set the volume pane to NOTIFICATION on the hardware buttons...
		thisActivity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout mainLayout;
		mainLayout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent and appended last, so the test button sits below the
		// preference list; the cast expects the base view to be a LinearLayout.
		View testLayout = inflater.inflate(R.layout.layout_preference_test_button, null);
		mainLayout.addView(testLayout);
		
		return mainLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The null check makes the lookup and click wiring happen only on the first start; the
		// button lives in the layout added by onCreateView, so it is found through the activity's
		// view hierarchy.
		if ( TestSonimButton == null ) {
			TestSonimButton = (Button) this.getActivity().findViewById(R.id.buttonTestStepsStart);
			TestSonimButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The button is hidden when no switch is on, but the click still rechecks and
					// shows a centred toast instead of opening the test.
					if (!isSonimSetupComplete()){
						Toast noSonimButtons = Utilities.ScreenCenteredToast(getActivity(), "You MUST have one or more buttons enabled.", Toast.LENGTH_SHORT);
						noSonimButtons.show();
						return;
					}
						
					Intent companionStepIntent = new Intent(getActivity().getApplicationContext(), CompanionTestActivity.class);
					
					// Tags the request with the Sonim device type string under the shared device
					// type extra key.
					companionStepIntent.putExtra(ScreenConstants.EXTRA_REQUEST_DEVICE_TYPE, getActivity().getResources().getString(R.string.CompanionDeviceSonim));
					startActivity(companionStepIntent);
				}
			});
		}
		
		// Refreshes visibility and enabled state on every start, so returning from another screen
		// reflects the current switches.
		setTestButtonVisibility();
		setupTestSonimButton();
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if ( preferences_sonim_sos_enabled != null ){
			preferences_sonim_sos_enabled.setOnPreferenceChangeListener(null);
		}
	}
	
	private void updateScreenLayout(boolean companionEnabled){
		PreferenceCategory emergencyCategory;
		
		// Each call also resyncs the SOS switch with its stored value.
		preferences_sonim_sos_enabled.setEnabled(true);
		boolean isChecked = preferences_sonim_sos_enabled.getSharedPreferences().getBoolean(preferences_sonim_sos_enabled.getKey(), false);
		preferences_sonim_sos_enabled.setChecked(isChecked);
		emergencyCategory = (PreferenceCategory) findPreference(this.getResources().getString(R.string.preferences_sonim_emergency_category));
		
		if (!companionEnabled){
			//remove delay emergency
			if (preferences_sonim_sos_emergency_delay != null){
				emergencyCategory.removePreference(preferences_sonim_sos_emergency_delay);
			}
				
			//remove silent emergency
			if (preferences_sonim_sos_silent_emergency != null){
				emergencyCategory.removePreference(preferences_sonim_sos_silent_emergency);				
			}
		}else{
			//add delay emergency
			Preference delayEmergencyPreference = findPreference(this.getResources().getString(R.string.preferences_sonim_sos_emergency_delay));
			// findPreference returns null only when the switch is not on screen, so re-adding
			// happens once after a removal, and a repeated call with true leaves the screen
			// unchanged; the checked state is then reloaded from stored preferences.
			if (delayEmergencyPreference == null){
				emergencyCategory.addPreference(preferences_sonim_sos_emergency_delay);
				preferences_sonim_sos_emergency_delay.setEnabled(true);
				isChecked = preferences_sonim_sos_emergency_delay.getSharedPreferences().getBoolean(preferences_sonim_sos_emergency_delay.getKey(), false);
				preferences_sonim_sos_emergency_delay.setChecked(isChecked);
			}
			
			//add silent emergency
			Preference silentEmergencyPreference = findPreference(this.getResources().getString(R.string.preferences_sonim_sos_silent_emergency));
			if (silentEmergencyPreference == null){
				emergencyCategory.addPreference(preferences_sonim_sos_silent_emergency);				
				preferences_sonim_sos_silent_emergency.setEnabled(true);
				isChecked = preferences_sonim_sos_silent_emergency.getSharedPreferences().getBoolean(preferences_sonim_sos_silent_emergency.getKey(), false);
				preferences_sonim_sos_silent_emergency.setChecked(isChecked);
			}
		}
		
		
	}
	
	private boolean isSonimSetupComplete() {
		// True when at least one of the three switches is on; for example SOS off, assist on and
		// check-in off gives true.
		return preferences_sonim_sos_enabled.isChecked()
				|| preferences_sonim_assist_enabled.isChecked()
				|| preferences_sonim_checkin_enabled.isChecked();
	}

	private void setTestButtonVisibility(){
		if (TestSonimButton != null){
			if (isSonimSetupComplete()) {
				TestSonimButton.setVisibility(View.VISIBLE);
			}else{
				TestSonimButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Unlike setTestButtonVisibility it does not check for a null button, so it must run after
	 * onStart has looked the button up.
	 */
	private void setupTestSonimButton(){
		if (isSonimSetupComplete()){
			TestSonimButton.setEnabled(true);
		}else{
			TestSonimButton.setEnabled(false);
		}
	}
	
	/**
	 * PreferenceChange Event handler - applies the new switch state and refreshes the layout and test button
	 */
	 @Override
		public boolean onPreferenceChange( Preference pref, Object object ) {
		     if ( pref instanceof MySwitchPreference ) {
		    	
		    	 MySwitchPreference switchPreference = (MySwitchPreference) pref;
		    	 // The cast relies on every registered switch sending a Boolean.
		    	 boolean newValue = (Boolean) object;
		    	 // The change has not been stored yet, so isChecked still gives the old state.
		    	 boolean currentValue = switchPreference.isChecked();
		    	 
		    	 if (switchPreference == preferences_sonim_sos_enabled){
		    		 if (newValue != currentValue){
		    			 // Setting the new state first matters because isSonimSetupComplete reads
		    			 // isChecked and would otherwise see the old value. Example: with SOS on
		    			 // alone, the user turns it off, so newValue false differs from
		    			 // currentValue true; the delay and silent switches are removed, and the
		    			 // test button is disabled and hidden.
		    			 preferences_sonim_sos_enabled.setChecked(newValue);
		    			 updateScreenLayout(newValue);
		    			 setupTestSonimButton();
		    			 setTestButtonVisibility();
		    		 }
		    	 }else if (switchPreference == preferences_sonim_assist_enabled){
		    		 if (newValue != currentValue){
		    			 preferences_sonim_assist_enabled.setChecked(newValue);
		    			 setupTestSonimButton();
		    			 setTestButtonVisibility();
		    		 }
		    	 }else if (switchPreference == preferences_sonim_checkin_enabled){
		    		 if (newValue != currentValue){
		    			 preferences_sonim_checkin_enabled.setChecked(newValue);
		    			 setupTestSonimButton();
		    			 setTestButtonVisibility();
		    		 }
		    	 }
		     }
		    
			// Returning true lets the framework accept and store the change.
			return true;
		}

}
