/*
 * Supplies four search tabs to a pager and colors its sliding tab strip. getItem, getCount and
 * getPageTitle agree on indices 0 to 3 (general, animals, fungi, plants). Every tab fragment is
 * created from the one SearchExpression reference given to the constructor. The TabColorizer
 * methods return a faint divider derived from the theme and a fixed indicator color.
 */
package com.quaratec.bioguide.search;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.ui.BioGuideFragmentPagerAdapter;
import com.example.android.common.view.SlidingTabLayout;

public class SearchPagerAdapter extends BioGuideFragmentPagerAdapter
                                implements SlidingTabLayout.TabColorizer {

    private SearchExpression mSearchExpression;

    public SearchPagerAdapter(Context context, FragmentManager fm, SearchExpression searchExpression) {
        super(context, fm);

        mSearchExpression = searchExpression;
    }

    @Override
    public SearchAbstractFragment getItem(int i) {
        // Indices outside 0..3 fall through the switch and return null; getCount keeps the pager
        // within range.
        SearchAbstractFragment fragment = null;

        switch (i) {
            case 0: //search general
                fragment = SearchGeneralFragment.newInstance(mSearchExpression);
                break;
            case 1: //search animals
                fragment = SearchAnimalsFragment.newInstance(mSearchExpression);
                break;
            case 2: //search fungi
                fragment = SearchFungiFragment.newInstance(mSearchExpression);
                break;
            case 3: //search plants
                fragment = SearchPlantsFragment.newInstance(mSearchExpression);
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int resId;

        switch (position) {
            case 0: resId = R.string.search_general_tab_title; break;
            case 1: resId = R.string.search_animals_tab_title; break;
            case 2: resId = R.string.search_fungi_tab_title; break;
            case 3: resId = R.string.search_plants_tab_title; break;
            // Unlike getItem, an unknown position throws here instead of yielding null.
            default: throw new ArrayIndexOutOfBoundsException("There's no search tab with index "
                                                          + String.valueOf(position));
        }

        return mContext.getResources().getString(resId);
    }

    /**
     * Keeps the red, green and blue channels of color and puts the given alpha in place of its
     * own.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public int getDividerColor(int position) {
        TypedValue outValue = new TypedValue();
        // Passing true as resolveRefs follows attribute references, so outValue.data ends up
        // holding the final color value.
        mContext.getTheme().resolveAttribute(
                android.R.attr.colorForeground, outValue, true);

        // Alpha 0x20 is 32 of 255, about 12.5 percent, so the divider is a faint version of the
        // theme's foreground color.
        return setColorAlpha(outValue.data, (byte)0x20);
    }

    @Override
    public int getIndicatorColor(int position) {
        // Returns the same opaque color (alpha byte 0xff) for every tab.
        return 0xff33b5e5;
    }
}
