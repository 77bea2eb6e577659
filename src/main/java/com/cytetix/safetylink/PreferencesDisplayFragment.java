/*
 * Loads the display settings from XML and keeps each list preference's summary showing its current
 * value. onCreate looks up each list, writes its stored value as the summary and registers this
 * fragment as the change listener. onPreferenceChange then rewrites the summary with the incoming
 * value, and onDestroy clears the listeners. The text style list is removed from its category
 * unless the RCC options allow 10 codes.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.RCCOptions;

public class PreferencesDisplayFragment
        extends PreferenceFragment
        implements
        Preference.OnPreferenceChangeListener {

    // The text style preference field.
    private ListPreference displayTextStylePreference;

    // The theme style preference field.
    private ListPreference displayThemeStylePreference;

    // The location units preference field.
    private ListPreference displayUnitsLocationPreference;

    // The linear units preference field.
    private ListPreference displayUnitsLinearPreference;

    // The hazard maximum duration preference field.
    private ListPreference displayUnitsHazardMaximumDurationPreference;

    ////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_display);

        Activity activity = getActivity();
        // The activity title is replaced with this fragment's title, drawn in the themed regular
        // font.
        activity.getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_preferences_display_fragment, R.attr.SL_RegularFont, activity));

        // Get RCC options.
        RCCOptions         options = new RCCOptions(activity);
        // false is passed as the default, so the text style control is hidden unless the option is
        // set.
        boolean allow10Code      = options.getBoolean(RCCOptions.Options.Allow10CodeOption, false);

        // Text style
        displayTextStylePreference = (ListPreference) findPreference(this.getResources().getString(R.string.preferences_display_text_style));

        // Hide the text style control if 10 codes are not allowed by the RCC options.
        if (!allow10Code) {
            PreferenceGroup category = (PreferenceGroup) findPreference(
                    this.getResources().getString(R.string.preferences_display_text_style_category));

            if (category != null) {
                // The field is nulled only when the category is found, so onDestroy and
                // setListSummary then skip it. If the category is missing, the control stays but
                // gets no listener.
                category.removePreference(displayTextStylePreference);
                displayTextStylePreference = null;
            }
        } else {
            // Passing null makes setListSummary read the stored value as the starting summary.
            setListSummary(displayTextStylePreference, activity, null);

            if (displayTextStylePreference != null) {
                displayTextStylePreference.setOnPreferenceChangeListener(this);
            }
        }

        // Theme
        displayThemeStylePreference = (ListPreference) findPreference(this.getResources().getString(R.string.preferences_display_theme_style));

        // Each lookup may return null when the key is absent from the XML, and setListSummary and
        // the null checks tolerate that.
        setListSummary(displayThemeStylePreference, activity, null);

        if (displayThemeStylePreference != null) {
            displayThemeStylePreference.setOnPreferenceChangeListener(this);
        }

        // Location units
        displayUnitsLocationPreference = (ListPreference) findPreference(this.getResources().getString(R.string.preferences_display_units_location));

        setListSummary(displayUnitsLocationPreference, activity, null);

        if (displayUnitsLocationPreference != null) {
            displayUnitsLocationPreference.setOnPreferenceChangeListener(this);
        }

        // Linear units
        displayUnitsLinearPreference = (ListPreference) findPreference(this.getResources().getString(R.string.preferences_display_units_linear));

        setListSummary(displayUnitsLinearPreference, activity, null);

        if (displayUnitsLinearPreference != null) {
            displayUnitsLinearPreference.setOnPreferenceChangeListener(this);
        }

        // Hazard maximum duration
        displayUnitsHazardMaximumDurationPreference = (ListPreference) findPreference(this.getResources().getString(R.string.preferences_hazard_maximum_duration));

        setListSummary(displayUnitsHazardMaximumDurationPreference, activity, null);

        if (displayUnitsHazardMaximumDurationPreference != null) {
            displayUnitsHazardMaximumDurationPreference.setOnPreferenceChangeListener(this);
        }

        // The volume keys adjust the notification stream while this screen is shown.
        activity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears each listener that onCreate set, skipping any preference that was never found or
        // was removed.
        if (displayTextStylePreference != null) {
            displayTextStylePreference.setOnPreferenceChangeListener(null);
        }

        if (displayThemeStylePreference != null) {
            displayThemeStylePreference.setOnPreferenceChangeListener(null);
        }

        if (displayUnitsLocationPreference != null) {
            displayUnitsLocationPreference.setOnPreferenceChangeListener(null);
        }

        if (displayUnitsLinearPreference != null) {
            displayUnitsLinearPreference.setOnPreferenceChangeListener(null);
        }

        if (displayUnitsHazardMaximumDurationPreference != null) {
            displayUnitsHazardMaximumDurationPreference.setOnPreferenceChangeListener(null);
        }
    }

    /**
     * Notified when users change settings related to the display.
     *
     * @param preference  The preference changed.
     * @param newValue    The new value of the preference.
     *
     * @return  true to update the state of the Preference with the new value.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference instanceof ListPreference) {
            // The summary shows the raw new value as a string, not the entry label paired with it.
            setListSummary((ListPreference) preference, getActivity(), newValue.toString());
        }

        // Returning true lets the preference store the new value, so the summary and the saved
        // setting agree.
        return true;
    }

    private void setListSummary(ListPreference preference, Activity activity, String newValue) {
        if (preference == null) {
            return;
        }

        if (newValue == null) {
            SharedPreferences sharedPreferences = preference.getSharedPreferences();
            // A key with no saved value yields an empty string, so the summary is blank rather
            // than null.
            newValue = sharedPreferences.getString(preference.getKey(), "");
        }

        preference.setSummary(newValue);
    }
}
