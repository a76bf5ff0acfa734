/*
 * Hosts the settings screen: a ViewPager filled by SettingsPagerAdapter, with a SlidingTabLayout
 * drawing its tab headers. The activity also owns one BioGuideDeployHelper, hands it to the tab
 * fragments through getDeployHelper, and disconnects it when it is destroyed.
 */
package com.quaratec.bioguide.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDeployHelper;
import com.example.android.common.view.SlidingTabLayout;

public class SettingsActivity
        extends Activity
        implements SettingsAbstractFragment.GetDeployHelperCallback {
    public static final String TAG = "SettingsActivity";

    BioGuideDeployHelper mDeployHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pref_viewpager);
        viewPager.setAdapter(new SettingsPagerAdapter(this, getFragmentManager()));

        SlidingTabLayout slidingTabLayout =
                (SlidingTabLayout) findViewById(R.id.pref_sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);

        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.show();
            ab.setTitle(getResources().getString(R.string.settings_activity_title));
        }

        // Assigned after the pager is set up. The general tab only asks for it in onResume, after
        // this onCreate has returned.
        mDeployHelper = new BioGuideDeployHelper();
    }

    public BioGuideDeployHelper getDeployHelper() {
        return mDeployHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper receives this activity as its context to disconnect from.
        mDeployHelper.disconnect(this);
    }
}
