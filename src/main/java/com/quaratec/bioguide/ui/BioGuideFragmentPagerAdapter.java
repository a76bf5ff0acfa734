package com.quaratec.bioguide.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.example.android.common.fragment.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Abstract base class for Android Fragment pager adapters.
 */
public abstract class BioGuideFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * The fragment manager.
     */
    protected final FragmentManager mFragmentManager;

    /**
     * The context.
     */
    protected final Context mContext;
    /**
     * List of Fragment tags
     */
    protected final ArrayList<String> mFragmentTagList;
    private static final String TAG = "BGFragmentPagerAdapter";

    /**
     * Constructor.
     *
     * @param context         The {@link android.content.Context}.
     * @param fragmentManager A compatible fragment manager.
     */
    protected BioGuideFragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        mFragmentManager = fragmentManager;
        mContext = context;
        mFragmentTagList = new ArrayList<>();
    }

    /**
     * Appends the tags to a list
     *
     * @param container View
     * @param position  Int
     * @return Object.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {


        // Returns the fragment already held by the manager for this position, or a new one from
        // getItem().
        Fragment f = (Fragment) super.instantiateItem(container, position);

        //ensure list is big enough
        for (int i = mFragmentTagList.size(); i <= position; i++) {
            mFragmentTagList.add(i, null);
        }
        // Records the tag so getFragment() can find the fragment again. Positions never
        // instantiated stay null.
        mFragmentTagList.set(position, f.getTag());

        return f;
    }

    /**
     * Retrieve a fragment from the FragmentManager by its tag. Any non-null
     * fragment that is returned will be cast to a BioGuideAbstractFragment. If this cast
     * fails, a casting exception will be propagated to the caller.
     *
     * @param position The position of the fragment to retrieve.
     * @return The fragment if available, or null otherwise.
     * @throws ClassCastException
     */
    public BioGuideAbstractFragment getFragment(int position) {

        BioGuideAbstractFragment fragment = null;
        // Positions past the list, or not yet instantiated, give null.
        if (position < mFragmentTagList.size()) {
            String tag = mFragmentTagList.get(position);
            if (tag != null && mFragmentManager != null) {
                fragment = (BioGuideAbstractFragment) mFragmentManager.findFragmentByTag(tag);
            }
        }
        return fragment;
    }

    /**
     * Finds the index of a tab based on tag and type
     *
     * @return The index of the tab, or -2 if none matches
     * @throws ClassCastException
     */
    public int findPositionByTagAndType(String tag, String type) {

        // When both are null, nothing is searched and -2 is returned. A null argument matches any
        // value.
        if (tag != null || type != null) {
            for (int i = 0; i < getCount(); i++) {
                BioGuideAbstractFragment fragment = getFragment(i);
                if (fragment == null) {
                    // A fragment from getItem() has not been added, so its tag is null and only a
                    // type-only search can match it.
                    fragment = (BioGuideAbstractFragment) getItem(i);
                }

                if (fragment != null
                        && (tag == null || tag.equals(fragment.getTag()))
                        && (type == null || type.equals(fragment.getFragmentType()))
                        ) {
                    Log.d(TAG, "Found tab " + tag + ", " + type + " at position " + String.valueOf(i));
                    return i;
                }
            }
        }
        return -2;
    }


}//end class
