/*
 * Search tab for fungi. newInstance builds the fragment and loads the given search expression into
 * it. onCreateView empties the inherited item list and starts a loader keyed by the mycology trait
 * group, with the fragment itself as the callbacks. It adds no items directly.
 */
package com.quaratec.bioguide.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.bioguide.enumerated.TraitGroupEnum;

public class SearchFungiFragment extends SearchAbstractFragment {

    public static SearchFungiFragment newInstance(SearchExpression searchExpression){
        SearchFungiFragment result = new SearchFungiFragment();
        result.loadSearchExpression(searchExpression);
        return result;
    }

    @Override
    @Nullable
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mSearchItems.clear();

        //load all data for ranks to insert
        getLoaderManager().initLoader(TraitGroupEnum.MYCOLOGY, null, this);

        return rootView;
    }

}
