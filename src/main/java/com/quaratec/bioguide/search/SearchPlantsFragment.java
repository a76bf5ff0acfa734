/*
 * Search tab for plants. newInstance loads the given expression. onCreateView empties the
 * inherited item list, starts a loader keyed by the botany trait group with the fragment as
 * callbacks, and then adds color trait items.
 */
package com.quaratec.bioguide.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.bioguide.enumerated.SubjectEnum;
import com.quaratec.bioguide.enumerated.TraitEnum;
import com.quaratec.bioguide.enumerated.TraitGroupEnum;

public class SearchPlantsFragment extends SearchAbstractFragment {

    public static SearchPlantsFragment newInstance(SearchExpression searchExpression){
        SearchPlantsFragment result = new SearchPlantsFragment();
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
        getLoaderManager().initLoader(TraitGroupEnum.BOTANY, null, this);

        //adds plant-specific search items
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL, TraitEnum.PHYSICAL_COLOR, SubjectEnum.FLOWER);
        // The color trait is added twice, once with the flower subject and once with the fruit
        // subject, so each gets its own search item.
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL, TraitEnum.PHYSICAL_COLOR, SubjectEnum.FRUIT);

        return rootView;
    }

}
