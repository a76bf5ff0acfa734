/*
 * Supplies the fixed two settings tabs to the pager: index 0 is the UI tab and index 1 the general
 * tab. Fragment instances come from each class's newInstance, and tab titles come from string
 * resources.
 */
package com.quaratec.bioguide.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.ui.BioGuideFragmentPagerAdapter;

public class SettingsPagerAdapter extends BioGuideFragmentPagerAdapter {
    public static final String TAG = "SettingsPagerAdapter";


    public SettingsPagerAdapter(Context context, FragmentManager fm) {
        super(context, fm);
    }

    @Override
    public Fragment getItem(int i) {
        // Any index other than 0 or 1 returns null. getCount keeps the pager within that range.
        SettingsAbstractFragment fragment = null;
        switch (i) {
            case 0:
                fragment = SettingsUIFragment.newInstance();
            break;
            case 1:
                fragment = SettingsGeneralFragment.newInstance();
            break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        final int resId;
        switch (i) {
            case 0:
                resId = R.string.settings_ui_tab_title;
            break;
            case 1:
                resId = R.string.settings_general_tab_title;
            break;
            default:
                // Unlike getItem, an out-of-range index here throws instead of returning null.
                throw new ArrayIndexOutOfBoundsException(
                        "There's no settings tab with index " + String.valueOf(i));
        }
        // mContext is inherited from the base adapter and is used to resolve the title resource.
        return mContext.getResources().getString(resId);
    }
}
