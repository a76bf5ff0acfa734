/*
 * Animals search tab: each time its view is created it rebuilds a fixed list of conservation,
 * physical and biogeography criteria. It then starts a loader that appends one item for every
 * behavioral trait.
 */
package com.quaratec.bioguide.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.bioguide.enumerated.SubjectEnum;
import com.quaratec.bioguide.enumerated.TraitEnum;
import com.quaratec.bioguide.enumerated.TraitGroupEnum;

public class SearchAnimalsFragment extends SearchAbstractFragment {

    /**
     * The expression is copied into the fragment arguments, which are kept when the system
     * re-creates the fragment.
     */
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

        // Cleared first so that a re-created view does not list the fixed items twice.
        mSearchItems.clear();

        addSearchItemByTrait(null, TraitGroupEnum.CONSERVATION, TraitEnum.CONSERVATION_EXTINCTION, SubjectEnum.ANY);
        addSearchItemByTrait(null, TraitGroupEnum.CONSERVATION, TraitEnum.CONSERVATION_TREND, SubjectEnum.ANY);
        addSearchItemByTrait(null, TraitGroupEnum.CONSERVATION_STATUS, TraitEnum.CONSERVATION_STATUS_IUCN_31, SubjectEnum.ANY);

        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL,
                TraitEnum.PHYSICAL_TYPE_SIZE, SubjectEnum.INDIVIDUAL);
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL,
                TraitEnum.PHYSICAL_LENGTH, SubjectEnum.INDIVIDUAL);
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL,
                TraitEnum.PHYSICAL_WEIGHT, SubjectEnum.INDIVIDUAL);
        // Same trait as the length above but with subject WING, which gives a distinct key and a
        // separate item.
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL,
                TraitEnum.PHYSICAL_LENGTH, SubjectEnum.WING);
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL,
                TraitEnum.PHYSICAL_SPECIAL_TRAITS, SubjectEnum.INDIVIDUAL);
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL,
                TraitEnum.PHYSICAL_VIVIPARY, SubjectEnum.ANY);
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL,
                TraitEnum.PHYSICAL_POSSIBLE_DANGER, SubjectEnum.ANY);
        addSearchItemByTrait(null, TraitGroupEnum.BIOGEOGRAPHY,
                TraitEnum.BIOGEOGRAPHY_TERRESTRIALITY, SubjectEnum.ANY);

        // The loader id is the behavioral trait group, which onCreateLoader turns into the query
        // URI; these items are added after the fixed ones when the cursor arrives.
        getLoaderManager().initLoader(TraitGroupEnum.BEHAVIORAL, null, this);
        return rootView;
    }
}
