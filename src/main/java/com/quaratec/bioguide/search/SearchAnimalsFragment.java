package com.quaratec.bioguide.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animal search tab: a fixed set of traits followed by every trait in group 22.
 */
public class SearchAnimalsFragment extends SearchAbstractFragment {

    public static SearchAnimalsFragment newInstance(SearchExpression aSearchExpression) {
        SearchAnimalsFragment result = new SearchAnimalsFragment();
        result.loadSearchExpression(aSearchExpression);
        return result;
    }

    public SearchAnimalsFragment() {
        restoreInstanceState(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The list is rebuilt on each view creation, so recreating the view does not duplicate
        // items.
        mSearchItems.clear();

        addSearchItemByTrait(null, 10, 1, -1);
        addSearchItemByTrait(null, 10, 2, -1);
        addSearchItemByTrait(null, 11, 1, -1);

        addSearchItemByTrait(null, 40,
                4, 2);
        addSearchItemByTrait(null, 40,
                2, 2);
        addSearchItemByTrait(null, 40,
                1, 2);
        // The same trait as 40-2 above, but with subject 101, so it gets its own key and its own
        // item.
        addSearchItemByTrait(null, 40,
                2, 101);
        addSearchItemByTrait(null, 40,
                5, 2);
        addSearchItemByTrait(null, 40,
                6, -1);
        addSearchItemByTrait(null, 40,
                7, -1);
        addSearchItemByTrait(null, 21,
                3, -1);

        // Id 22 is the trait group whose traits are appended after the fixed ones when loading
        // finishes.
        getLoaderManager().initLoader(22, null, this);
        return rootView;
    }
}
