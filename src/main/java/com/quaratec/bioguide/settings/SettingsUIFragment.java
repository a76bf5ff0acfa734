/*
 * Builds the UI settings tab from XML and removes the taxon-list view mode option before its view
 * is inflated. Once the activity exists, it fills the primary, secondary and tertiary language
 * lists from the LanguageEnum rows and writes a default to each list that has no value yet. It
 * does the same for the system of measurement, using the default from Quantity.
 */
package com.quaratec.bioguide.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.LanguageEnum;
import com.quaratec.bioguide.utils.Quantity;

import java.util.Locale;

/**
 * Fragment for UI settings tab.
 */
public class SettingsUIFragment extends SettingsAbstractFragment {
    public static final String TAG = "SettingsUIFragment";

    public static SettingsUIFragment newInstance() {
        return new SettingsUIFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_ui);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // hide the taxon list view mode option
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final Preference p = preferenceScreen.findPreference("pref_ui_taxon_list_view_mode");
        // Only removes the option from the displayed screen.
        preferenceScreen.removePreference(p);
        return inflater.inflate(R.layout.settings_ui_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        // populate language options
        final Cursor langEnumCursor = LanguageEnum.listAll(getActivity());
        // An empty cursor makes moveToFirst false, so no language list is filled, but the cursor
        // is still closed below.
        if (langEnumCursor.moveToFirst()) {
            // Both arrays are sized by the row count. The do-while writes one slot per row, and i
            // advances only after the value is set, so a label and its value always share an
            // index.
            final int nLangs = langEnumCursor.getCount();
            final String entries[] = new String[nLangs];
            final String entryValues[] = new String[nLangs];
            int i = 0;
            do {
                final LanguageEnum language = LanguageEnum.fromCursor(langEnumCursor);
                // add substantivum to dropdown
                entries[i] = language.substantivum;
                // add iso_639_1 as value
                entryValues[i++] = String.valueOf(language.iso_639_1);
            } while (langEnumCursor.moveToNext());

            // Write language options to PreferenceScreen

            final String[] preferenceNames = {
                    "pref_ui_primary_language",
                    "pref_ui_secondary_language",
                    "pref_ui_tertiary_language"
            };
            // All three lists get the same entries. Each cast assumes the named preference exists
            // in the XML.
            for (String preferenceName : preferenceNames) {
                final ListPreference lp = (ListPreference)
                        preferenceScreen.findPreference(preferenceName);
                lp.setEntries(entries);
                lp.setEntryValues(entryValues);
                // Uses the device locale's two-letter code, so a German locale gives "de" for the
                // primary and secondary lists. The tertiary list always gets "en".
                String defaultLanguage = Locale.getDefault().getLanguage();
                if (defaultLanguage == null || defaultLanguage.equals("")
                        || preferenceName.equals("pref_ui_tertiary_language")) {
                    // tertiary language will also fall back to english if it hasn't been set before
                    defaultLanguage = "en";
                }
                lp.setDefaultValue(defaultLanguage);
                // A default is written only when nothing is stored, so an earlier user choice is
                // kept.
                if (lp.getValue() == null) {
                    Log.d(TAG, "Writing default language: " + defaultLanguage);
                    lp.setValue(defaultLanguage);
                }
            }
        }
        // Runs whether or not rows were found.
        langEnumCursor.close();

        final ListPreference lp = (ListPreference)
                preferenceScreen.findPreference("pref_ui_system_of_measurement");
        // Unlike the language lists, this preference may be missing; it is then skipped.
        if (lp != null) {
            // ListPreference values are strings, so the integer default system is converted with
            // Quantity.intToStr.
            final String defaultValue = Quantity.intToStr(Quantity.getDefaultSystem(getActivity()));
            lp.setDefaultValue(defaultValue);
            if (lp.getValue() == null) {
                Log.d(TAG, "Writing default system of measurement: " + defaultValue);
                lp.setValue(defaultValue);
            }
        }
        // The base class is called last, after every list has entries and values.
        super.onActivityCreated(savedInstanceState);
    }
}
