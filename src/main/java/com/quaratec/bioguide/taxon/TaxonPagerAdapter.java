/*
 * Decides which tabs a taxon page has and in what order: summary, media when the taxon has blobs,
 * taxonomy, one full-text tab per text, and finally a links tab. getFragmentType maps a position
 * to one of these, and getItem, getPageTitle and getCount all derive from it, so the order is
 * defined in that one method. onTaxonLoaded swaps in a new taxon, removes the fragments of the old
 * pages and passes the taxon to those of the new ones.
 */
package com.quaratec.bioguide.taxon;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.tables.TaxonName;
import com.quaratec.bioguide.tables.TaxonText;
import com.quaratec.bioguide.ui.BioGuideAbstractFragment;
import com.quaratec.bioguide.ui.BioGuideFragmentPagerAdapter;

class TaxonPagerAdapter extends BioGuideFragmentPagerAdapter {
    private static final int FRAGMENT_NO = 1;
    private static final int FRAGMENT_LIST = 2;
    private static final int FRAGMENT_SUMMARY = 3;
    private static final int FRAGMENT_MEDIA = 4;
    private static final int FRAGMENT_TAXONOMY = 5;
    private static final int FRAGMENT_LINKS = 6;

    public static final String TAG = "TaxonPagerAdapter";
    private FullTaxon mFullTaxon = null;
    private Boolean mIsListVisible = true;

    TaxonPagerAdapter(Context context, FragmentManager fm, Boolean isListVisible) {
        super(context, fm);

        mIsListVisible = isListVisible;
    }

    // full text fragments are returned as negated text indexes
    private int getFragmentType(int position) {
        // Example with blobs and two texts: position 0 is the summary, 1 media, 2 taxonomy, 3
        // gives zero for the first text, 4 gives -1, 5 is the links tab, and 6 or more is
        // FRAGMENT_NO. Without a taxon every position is FRAGMENT_NO. Text results are zero or
        // negative, so they never clash with the positive constants.
        int fragmentType = FRAGMENT_NO;

        if (mFullTaxon != null) {

            int remaining = position;
            if (remaining == 0) {
                fragmentType = FRAGMENT_SUMMARY;
            } else {
                remaining--;

                // Media takes a slot only when blobs exist, so all later positions shift by one.
                if (mFullTaxon.mTaxonBlobs != null && mFullTaxon.mTaxonBlobs.size() > 0) {
                    if (remaining == 0) {
                        return FRAGMENT_MEDIA;
                    }
                    remaining--;
                }

                if (remaining == 0) {
                    fragmentType = FRAGMENT_TAXONOMY;
                } else {
                    remaining--;
                    if (mFullTaxon.mTaxonTexts != null) {
                        if (remaining < mFullTaxon.mTaxonTexts.size()) {
                            return -remaining;
                        }
                        // Past the texts, the next slot is links and anything beyond stays
                        // FRAGMENT_NO.
                        remaining -= mFullTaxon.mTaxonTexts.size();
                    }

                    if (remaining == 0) {
                        fragmentType = FRAGMENT_LINKS;
                    }
                }
            }

        }
        return fragmentType;
    }

    @Override
    public TaxonAbstractFragment getItem(int i) {
        TaxonAbstractFragment f;
        switch (getFragmentType(i)) {
            case FRAGMENT_SUMMARY:
                f = TaxonSummaryFragment.newInstance();
                break;
            case FRAGMENT_MEDIA:
                f = TaxonMediaFragment.newInstance();
                break;
            case FRAGMENT_TAXONOMY:
                f = TaxonTaxonomyFragment.newInstance();
                break;
            case FRAGMENT_NO:
            case FRAGMENT_LIST:
                // Positions past the end have no page.
                throw new IndexOutOfBoundsException("There's no fragment with index " + String.valueOf(i));
            case FRAGMENT_LINKS:
                // Index -1 makes the full-text fragment build its links page.
                f = TaxonFulltextFragment.newInstance(-1);
                break;
            default:
                // Negates the result again, so 0 and -1 become text indexes 0 and 1.
                f = TaxonFulltextFragment.newInstance(- getFragmentType(i));
                break;
        }

        return f;
    }

    @Override
    public int getCount() {
        int count = 0;
        // Counts positions up to the first FRAGMENT_NO, so a missing taxon gives zero pages and
        // the example above gives six.
        while (getFragmentType(count) != FRAGMENT_NO) {
            count++;
        }
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title;
        int fragmentType = getFragmentType(position);
        switch (fragmentType) {
            case FRAGMENT_SUMMARY:
                title = mContext.getResources().getString(R.string.taxon_summary_tab_title);
                break;
            case FRAGMENT_MEDIA:
                title = mContext.getResources().getString(R.string.taxon_media_tab_title);
                break;
            case FRAGMENT_TAXONOMY:
                title = mContext.getResources().getString(R.string.taxon_taxonomy_tab_title);
                break;
            case FRAGMENT_NO:
            case FRAGMENT_LIST:
                throw new IndexOutOfBoundsException("There's no fragment with index " + String.valueOf(position));
            case FRAGMENT_LINKS:
                title = mContext.getResources().getString(R.string.taxon_fulltext_tab_title);
                break;
            default:
                // Title order: the text's own name, then the taxon's name for the text's language,
                // then the fallback name lookup, and finally the fixed label "Wiki".
                TaxonText taxonText = mFullTaxon.mTaxonTexts.get(-fragmentType);
                if (taxonText.name != null && !taxonText.name.equals("")) {
                    title = taxonText.name;
                } else {
                    TaxonName taxonName = mFullTaxon.getName(3, taxonText.language);
                    if (taxonName == null) {
                        taxonName = mFullTaxon.getName(1, -1);
                    }

                    if (taxonName != null) {
                        title = taxonName.formatName();
                    } else {
                        title = "Wiki";
                    }
                }
                break;
        }
        return title;
    }

    @Override
    public int getItemPosition(Object object) {
        int position;
        if (object instanceof BioGuideAbstractFragment) {
            // Returning POSITION_NONE for these fragments makes the pager drop and rebuild them
            // after notifyDataSetChanged, since the tab set changes with each taxon.
            position = POSITION_NONE;
        } else {
            position = POSITION_UNCHANGED;
        }
        return position;
    }

    void onTaxonLoaded(FullTaxon fullTaxon) {
        // remove all stored fragments
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // Removal runs while the old taxon is still set, so getCount covers the old pages; the new
        // taxon is assigned only after the commit.
        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = getFragment(i);
            if (fragment != null) {
                ft.remove(fragment);
            }
        }

        ft.commit();

        mFullTaxon = fullTaxon;
        // After the change notice, fragments at the new positions receive the taxon directly; each
        // one is cast to TaxonAbstractFragment.
        notifyDataSetChanged();

        for (int i = 0; i < getCount(); i++) {
            TaxonAbstractFragment fragment = (TaxonAbstractFragment) getFragment(i);
            if (fragment != null) {
                fragment.onTaxonLoaded(mFullTaxon);
            }
        }
    }
}
