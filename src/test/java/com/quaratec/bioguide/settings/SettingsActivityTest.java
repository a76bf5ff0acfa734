/*
 * Tests the settings screen, which is opened from the search screen's settings menu item, through
 * its Display and General tabs. Helpers find a tab's PreferenceFragment, tap a preference row so
 * its dialog opens, and pick a list entry by its stored value. The tests cover reading language
 * and unit preferences, moving media files to another storage, and a refused licence code. Each
 * step idles the main looper, and work that finishes on other threads is polled with short sleeps.
 */
package com.quaratec.bioguide.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.database.BioGuideDeployHelper;
import com.quaratec.bioguide.enumerated.LanguageEnum;
import com.quaratec.bioguide.search.SearchActivity;
import com.quaratec.bioguide.utils.FileUtils;
import com.quaratec.bioguide.utils.Quantity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static void idle() {
        // Runs everything queued on the main looper, so dialogs and preference callbacks take
        // effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity openSettings() {
        // Settings has no entry of its own here; it is reached through the search screen's menu.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        shadowOf(search).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(search).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private PreferenceFragment tab(SettingsActivity settings, Class<?> type) {
        // Returns the first attached fragment of the given class, or fails with that class in the
        // message.
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (PreferenceFragment) f;
        }
        throw new AssertionError(type);
    }

    /** Taps the preference in the tab's list, which opens its dialog. */
    private Preference tap(PreferenceFragment tab, String key) {
        Preference pref = tab.findPreference(key);
        ListView list = (ListView) tab.getView();
        // Finds the preference's position by identity in the fragment's list and clicks that
        // position; clicking the row is what opens the preference's dialog.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == pref) list.performItemClick(null, i, i);
        }
        idle();
        return pref;
    }

    /** Taps the preference, then the entry with this value in its list dialog. */
    private ListPreference pick(PreferenceFragment tab, String key, String value) {
        ListPreference pref = (ListPreference) tap(tab, key);
        // findIndexOfValue maps the stored value, e.g. "de", to its position among the dialog's
        // entries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pref.findIndexOfValue(value));
        idle();
        return pref;
    }

    /**
     * The Display tab offers the languages and the chosen primary language and unit system are
     * what the app then uses.
     */
    @Test
    public void uiTabListsLanguagesAndTheChosenOnesAreRead() {
        SettingsActivity settings = openSettings();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.pref_sliding_tabs)).getChildAt(0);
        assertEquals("Display", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("General", ((TextView) tabs.getChildAt(1)).getText().toString());

        PreferenceFragment ui = tab(settings, SettingsUIFragment.class);
        ListPreference tertiary = (ListPreference) ui.findPreference("pref_ui_tertiary_language");
        assertArrayEquals(new CharSequence[]{"English", "Deutsch", "Čeština"}, tertiary.getEntries());
        // With nothing chosen yet, the tertiary language holds "en".
        assertEquals("en", tertiary.getValue());

        pick(ui, "pref_ui_primary_language", "de");
        assertEquals("de", LanguageEnum.getPreferredLanguage(0, settings).iso_639_1);
        pick(ui, "pref_ui_system_of_measurement", "us");
        // With US units, 0.5 m becomes 0.5 / 0.3048 = 1.64 ft.
        assertEquals("1.64 ft", Quantity.convertQuantity(settings, 0.5, null, Quantity.UNIT_LENGTH, -1));
    }

    /**
     * Choosing external storage, after confirming, moves the media files from internal storage and
     * updates the preference.
     */
    @Test
    public void choosingAnotherStorageMovesTheBlobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the files directory's stats; the 5120 available blocks give the "20 MB free"
        // in the internal storage entry below.
        ShadowStatFs.registerStats(app.getFilesDir(), 10000, 5120, 5120);
        // Adds a blob row whose file name matches the file created below, so there is one file to
        // move.
        BioGuideDbHelper.getInstance(app).getWritableDatabase().execSQL(
                "INSERT INTO data.taxon_blob (id, formal_type, source, filename) VALUES (?, ?, ?, ?)",
                new Object[]{7, 3, 17, "t7.png"});
        File blob = new File(app.getFilesDir(), "thumbnails/t7.png");
        assertTrue(blob.getParentFile().mkdirs() && blob.createNewFile());

        SettingsActivity settings = openSettings();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.pref_sliding_tabs)).getChildAt(0);
        // Opens the General tab so its fragment is created.
        tabs.getChildAt(1).performClick();
        PreferenceFragment general = tab(settings, SettingsGeneralFragment.class);
        ListPreference location = (ListPreference) general.findPreference("pref_general_blobs_location");
        assertEquals("internal", location.getValue());
        assertEquals("Internal storage\n" + app.getFilesDir() + "\n20 MB free", location.getEntries()[0].toString());

        pick(general, "pref_general_blobs_location", "external");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Move the media files to the new location?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The move finishes off the main thread; polls up to 100 times at 50 ms, about five
        // seconds, idling so the result reaches the preference.
        for (int i = 0; i < 100 && !"external".equals(location.getValue()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("external", location.getValue());
        File moved = new File(FileUtils.getBlobStorageDirs(app, "external")[0], "thumbnails/t7.png");
        // The file must exist under the first external blob directory and no longer exist in
        // internal storage.
        assertTrue(moved.exists() && !blob.exists());
    }

    /**
     * A licence code the server refuses is kept as typed, is not marked verified, and does not
     * unlock the full deploy level.
     */
    @Test
    public void aLicenceCodeTheServerRefusesIsIncorrectAndTheQuotaStays() throws Exception {
        // Prepares the host the licence check talks to before the screen opens.
        standin.Host.setUp();
        SettingsActivity settings = openSettings();
        EditTextPreference code = (EditTextPreference) tap(tab(settings, SettingsGeneralFragment.class), "pref_general_license_code");
        code.getEditText().setText("ABC 123");
        ((AlertDialog) code.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer arrives asynchronously and sets the summary; polls for up to about five
        // seconds.
        for (int i = 0; i < 100 && code.getSummary() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Incorrect licence code", code.getSummary().toString());
        assertEquals("Incorrect licence code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("ABC 123", prefs.getString("pref_general_license_code", null));
        // The verified value is the empty string, not null, after a refusal.
        assertEquals("", prefs.getString("pref_general_license_code_verified", null));
        assertNotEquals(BioGuideDeployHelper.CHARM_FULL, settings.getDeployHelper().askLicenseCode(settings, null));
    }
}
