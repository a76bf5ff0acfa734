/*
 * Supplies the pages of the dataset list tabs. Page 0 is the recommended tab, and each later page
 * i comes from mDatasetGroup.types[i - 1], translated from a dataset type code into a list
 * fragment tab type. getItem and getPageTitle both go through getTabType, so a type code with no
 * mapping gives tab type 0: getItem then returns null and getPageTitle throws. getCount gives one
 * page in intro mode, for a missing group or for the LOCAL group, and types.length + 1 otherwise.
 */
package com.quaratec.bioguide.datasets;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.DatasetGroupEnum;
import com.quaratec.bioguide.enumerated.DatasetTypeEnum;
import com.quaratec.bioguide.ui.BioGuideFragmentPagerAdapter;

class DatasetListPagerAdapter extends BioGuideFragmentPagerAdapter {

	public static final String TAG = "DatasetListPagerAdapter";

    private int mMode;
    private DatasetGroupEnum mDatasetGroup;

	DatasetListPagerAdapter(Context context, FragmentManager fm,
                            int mode, DatasetGroupEnum datasetGroup) {
		super(context, fm);
        mMode = mode;
        mDatasetGroup = datasetGroup;
	}

    // Tab types: 0 undefined, 1 recommended, 2 global, 3 by location, 4 by taxonomy
    private int getTabType(int i) {
        int tabType = 0;
        // Example: group types {REGIONAL_CHECKLIST, TAXONOMY} give page 1 the by-location tab and
        // page 2 the by-taxonomy tab.
        if (i == 0) {
            // Datasets will be recommended to the user in the first tab.
            tabType = DatasetListFragment.TAB_RECOMMENDED;
        } else {
            int tabTypeCode = 0;
            if (mDatasetGroup != null) {
                // The offset by one skips page 0; getCount keeps i - 1 within types, and with no
                // group every page after 0 maps to tab type 0.
                tabTypeCode = mDatasetGroup.types[i - 1];
            }
            switch (tabTypeCode) {
                case DatasetTypeEnum.REGIONAL_CHECKLIST:
                    tabType = DatasetListFragment.TAB_BY_LOCATION;
                    break;
                case DatasetTypeEnum.TAXONOMY:
                    tabType = DatasetListFragment.TAB_BY_TAXONOMY;
                    break;
                case DatasetTypeEnum.GLOBAL_CHECKLIST:
                    tabType = DatasetListFragment.TAB_GLOBAL;
                    break;
            }
        }
        return tabType;
    }

    @Override
	public Fragment getItem(int i) {
        // With no group, the fragments receive group id 0.
        int datasetGroupId = 0;
        if (mDatasetGroup != null) {
            datasetGroupId = mDatasetGroup.id;
        }
        int tabType = getTabType(i);
        if (tabType == 0) {
            return null;
        }
        return DatasetListFragment.newInstance(mMode, datasetGroupId, tabType);
	}

	@Override
	public int getCount() {
        // For Custom Datasets (group 9999) and the Intro screen, show a single page.
        if (mMode == DatasetListActivity.MODE_INTRO ||
                mDatasetGroup == null ||
                mDatasetGroup.id == DatasetGroupEnum.LOCAL) {
            // The single page is position 0, so it is always the recommended tab.
            return 1;
        }
        // An additional tab is added at the beginning for all other Dataset Groups.
        return mDatasetGroup.types.length + 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
        int resId;
        int tabType = getTabType(position);
        switch (tabType) {
            case DatasetListFragment.TAB_BY_LOCATION:
                resId = R.string.dataset_list_tab_by_location;
                break;
            case DatasetListFragment.TAB_BY_TAXONOMY:
                resId = R.string.dataset_list_tab_by_taxonomy;
                break;
            case DatasetListFragment.TAB_RECOMMENDED:
                resId = R.string.dataset_list_tab_recommended;
                break;
            case DatasetListFragment.TAB_GLOBAL:
                resId = R.string.dataset_list_tab_global;
                break;
            default:
                // Reached only for tab type 0; the message names the position, not the type code.
                throw new ArrayIndexOutOfBoundsException(
                        "There's no settings tab with index " + String.valueOf(position));
        }
        return mContext.getResources().getString(resId);
	}
}
