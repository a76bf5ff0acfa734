/*
 * Builds the general settings tab from XML. Once the activity exists, it fills the blob-location
 * list with the storage options from FileUtils and selects the first one if nothing is stored. On
 * every resume, it gives the host's deploy helper to the license-code preference and records that
 * preference's current text.
 */
package com.quaratec.bioguide.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.utils.FileUtils;

import java.util.ArrayList;

/**
 * Fragment for general settings tab.
 */
public class SettingsGeneralFragment extends SettingsAbstractFragment {
    /**
     * Set on each resume to the license preference's text, or to null when that preference is
     * absent from the screen.
     */
    private String mOldLicenseCode;

    public static SettingsGeneralFragment newInstance() {
        return new SettingsGeneralFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_general);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_general_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // populate options for "blobs location"
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final ArrayList<String> entries = new ArrayList<>();
        final ArrayList<String> entryValues = new ArrayList<>();
        // The two lists are output parameters filled in matching order, so label i describes value
        // i once both are turned into arrays.
        FileUtils.getBlobStorageOptions(getActivity(), false, entryValues, entries);
        final String[] entriesArray = entries.toArray(new String[entries.size()]);
        final String[] entryValuesArray = entryValues.toArray(new String[entryValues.size()]);
        final String preferenceName = "pref_general_blobs_location";
        final StorageListPreference lp = (StorageListPreference)
                preferenceScreen.findPreference(preferenceName);
        lp.setEntries(entriesArray);
        lp.setEntryValues(entryValuesArray);
        // Requires at least one storage option; with an empty list this [0] index throws
        // ArrayIndexOutOfBoundsException.
        lp.setDefaultValue(entryValuesArray[0]);
        String currentValue = lp.getValue();
        if (currentValue == null || currentValue.equals("")) {
            // Goes through StorageListPreference.setValue, but its dialog has not been opened, so
            // the value is only stored and no files move.
            lp.setValue(entryValuesArray[0]);
        }

        // Called after the list is filled, so the preference already has entries when the base
        // class continues.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        final LicenseCodeEditTextPreference licenseCodePreference =
                (LicenseCodeEditTextPreference) getPreferenceScreen().findPreference(
                        "pref_general_license_code");
        if (licenseCodePreference != null) {
            // Repeated on every resume, so the locked or editable state is checked again each time
            // the tab returns.
            licenseCodePreference.setDeployHelper(mGetDeployHelperCallback.getDeployHelper());
            mOldLicenseCode = licenseCodePreference.getText();
        } else {
            mOldLicenseCode = null;
        }
    }


}
