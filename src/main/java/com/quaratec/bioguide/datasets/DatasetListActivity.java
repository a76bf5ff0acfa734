package com.quaratec.bioguide.datasets;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDataset;
import com.quaratec.bioguide.database.BioGuideInfo;
import com.quaratec.bioguide.enumerated.DatasetGroupEnum;
import com.example.android.common.view.SlidingTabLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * List of current Datasets available to be downloaded and installed in BioGuide.
 */
public class DatasetListActivity extends Activity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "DatasetListActivity";

    // Activity mode
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_INTRO = 1;
    public static final int MODE_GROUP = 2;

    // Mode MODE_GROUP specific
    public static final String EXTRA_DATASET_GROUP = "dataset_group";

    private TextView mHeadingTextView;
    private int mMode;
    private int mDatasetGroupId;
    private DatasetGroupEnum mDatasetGroup;
    private int mInstalledDatasetsCount = -1;

    // The loader is started in onCreate and onResume will be called right after that
    private boolean mLoaderCalledInOnCreate = false;

    // Version code of the app whose changelog has already been handled, stored locally.
    private String mDisplayedChangeLog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dataset_list_activity);

        // Read mode from extras or instance state
        Bundle extras = getIntent().getExtras();
        // A mode in the launching intent takes precedence over saved state. Both use the same
        // keys, which onSaveInstanceState writes.
        if (extras != null && extras.containsKey(EXTRA_MODE)) {
            restoreInstanceState(extras);
        } else {
            restoreInstanceState(savedInstanceState); // Can be null for restoring default state
        }

        mHeadingTextView = (TextView)findViewById(R.id.dataset_list_heading);
        // Every mode other than MODE_INTRO gets the choose-dataset heading.
        if (mMode == MODE_INTRO) {
            mHeadingTextView.setText(R.string.dataset_list_intro_heading);
        } else {
            mHeadingTextView.setText(R.string.dataset_list_choose_dataset);
        }

        // Load dataset group information
        mDatasetGroup = DatasetGroupEnum.findByIdCached(this, mDatasetGroupId);
        if (mDatasetGroup == null) {
            // There's a problem with cached groups. Reload the cache
            if (mMode != MODE_INTRO) { // Don't reload if there's no tabs in this case
                DatasetGroupEnum.reload(this);
            }
        }

        // Load the ViewPager
        ViewPager viewPager = (ViewPager) findViewById(R.id.dataset_list_viewpager);
        // With a null group the adapter shows a single page.
        DatasetListPagerAdapter pagerAdapter = new DatasetListPagerAdapter(
                this, getFragmentManager(), mMode, mDatasetGroup);
        viewPager.setAdapter(pagerAdapter);

        SlidingTabLayout slidingTabLayout =
                (SlidingTabLayout) findViewById(R.id.dataset_list_sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);
        // 9999 is the custom datasets group
        if (mMode == MODE_INTRO || mDatasetGroupId == DatasetGroupEnum.LOCAL) {
            slidingTabLayout.setVisibility(View.GONE);
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.show(); // Make sure the ActionBar is visible
            String title = getResources().getString(R.string.uni_datasets);
            if (mMode == MODE_INTRO) {
                title = getResources().getString(R.string.app_name);
            } else {
                if (mMode == MODE_GROUP && mDatasetGroup != null) {
                    title = mDatasetGroup.title;
                }
            }
            ab.setTitle(title);
        }

        // Loader id 0 is the only loader this activity uses.
        getLoaderManager().restartLoader(0, null, this);
        // Lets the onResume that follows skip a second restart.
        mLoaderCalledInOnCreate = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loader was already started in onCreate, so only restart it on later resumes
        if (!mLoaderCalledInOnCreate) {
            getLoaderManager().restartLoader(0, null, this);
        }
        // Cleared after the first resume so every later resume reloads the installed count.
        mLoaderCalledInOnCreate = false;

        // Load changelog display memory from the database.
        int displayedChangeLogInt = 0;
        mDisplayedChangeLog = BioGuideInfo.findByKeyCached(
                this, BioGuideInfo.KEY_DISPLAYED_CHANGE_LOG);
        if (mDisplayedChangeLog != null) {
            try {
                // A non-numeric stored value throws and leaves 0, which counts as nothing handled
                // yet.
                displayedChangeLogInt = Integer.valueOf(mDisplayedChangeLog);
            } catch (Exception e) {
                // Ignore
            }
        }

        // Load app info to resolve version number and first install time
        PackageInfo packageInfo = null;
        try {
            // If the package is not found, packageInfo stays null and the changelog logic is
            // skipped.
            packageInfo = getPackageManager().getPackageInfo("com.quaratec", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        // 60 * 60 * 1000L is 3,600,000 ms, which is one hour.
        if (packageInfo != null && (packageInfo.firstInstallTime <
                System.currentTimeMillis() - 60 * 60 * 1000L)) {
            // Only for existing installs (earlier than 1 hour ago)

            Calendar baseTime = new GregorianCalendar();
            // set(year, month, day) keeps the current time-of-day fields, so the cutoff instant
            // moves within that day.
            baseTime.set(2016, Calendar.MAY, 3);
            // Once a value of 19 or more is stored, this block never runs again.
            if (packageInfo.firstInstallTime < baseTime.getTimeInMillis() &&
                    displayedChangeLogInt < 19) { // Installed before that date

                if (packageInfo.versionCode == 19 || packageInfo.versionCode == 21) {
                    // Versions that show the changelog dialog
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.app_version, packageInfo.versionName))
                            .setMessage(R.string.app_changelog_0_5)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }

                // Remember the version whose changelog was handled
                mDisplayedChangeLog = String.valueOf(packageInfo.versionCode);
                // Stored whether or not a dialog was shown. A stored value below 19 lets the block
                // run on the next resume.
                BioGuideInfo.upsert(
                        this,
                        BioGuideInfo.KEY_DISPLAYED_CHANGE_LOG,
                        mDisplayedChangeLog);
            }
        }
    }

    /**
     * A null bundle gives intro mode and group 0. A bundle without these keys reads 0 for both,
     * and 0 matches neither mode constant.
     */
    private void restoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            mMode = bundle.getInt(EXTRA_MODE);
            mDatasetGroupId = bundle.getInt(EXTRA_DATASET_GROUP);
        } else {
            mMode = MODE_INTRO;
            mDatasetGroupId = 0;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_MODE, mMode);
        outState.putInt(EXTRA_DATASET_GROUP, mDatasetGroupId);
    }

    /**
     * Loader of installed datasets
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort request every row and column the provider returns.
        String contentUri = BioGuideDataset.CONTENT_URI_LIST_INSTALLED;
        return new CursorLoader(this, Uri.parse(contentUri),
                null, null, null, null);
    }

    /**
     * Manage loaded installed datasets
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // -1 means no count has been loaded yet.
        mInstalledDatasetsCount = data.getCount();

        // Change heading in Intro screen depending on the number of datasets installed
        if (mMode != MODE_INTRO || mInstalledDatasetsCount == 0) {
            mHeadingTextView.setVisibility(View.VISIBLE);
        } else {
            mHeadingTextView.setVisibility(View.GONE);
        }

        data.close();
    }

    /**
     * Reset installed datasets count on loader reset
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mInstalledDatasetsCount = -1;
    }
}
