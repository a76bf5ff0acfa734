/*
 * Builds the general search tab. newInstance loads the given expression before any view exists,
 * and onCreateView, after the superclass view, refills mSearchItems with a fixed sequence of
 * items. Each item is bound to a search expression key such as "datasets", "text" or "has_image",
 * which it reads in init and writes back through writeSearchExpression. The items cover dataset
 * and rank pick lists, name and fulltext fields, list and ancestor autocompletes, location, audio
 * and image checkboxes, and habitat and color trait items.
 */
package com.quaratec.bioguide.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.SubjectEnum;
import com.quaratec.bioguide.enumerated.TraitEnum;
import com.quaratec.bioguide.enumerated.TraitGroupEnum;
import com.quaratec.bioguide.searchitem.SearchAutocompleteTextItem;
import com.quaratec.bioguide.searchitem.SearchCheckboxItem;
import com.quaratec.bioguide.searchitem.SearchMultipleChoiceItem;
import com.quaratec.bioguide.searchitem.SearchSimpleTextItem;

public class SearchGeneralFragment extends SearchAbstractFragment {
    /**
     * These fields keep typed references to items that are also held in mSearchItems; this class
     * only assigns them.
     */
    private SearchSimpleTextItem mSearchNameItem;
    private SearchSimpleTextItem mSearchFulltextItem;
    private SearchAutocompleteTextItem mSearchListItem;
    private SearchAutocompleteTextItem mSearchDescendantItem;
    private SearchMultipleChoiceItem mSearchRankItem;
    private SearchMultipleChoiceItem mSearchDatasetItem;
    private SearchCheckboxItem mHereItem;
    private SearchCheckboxItem mSearchHasAudioItem;
    private SearchCheckboxItem mSearchHasImageItem;

    public static SearchGeneralFragment newInstance(SearchExpression searchExpression){
        SearchGeneralFragment result = new SearchGeneralFragment();
        result.loadSearchExpression(searchExpression);
        return result;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // onCreateView can run again on the same instance when its view is rebuilt, so the list is
        // emptied first. Otherwise each rebuild would append a second copy of every item.
        mSearchItems.clear();

        //Dataset selection item
        mSearchDatasetItem = new SearchMultipleChoiceItem(
                this,
                "datasets",
                getString(R.string.uni_datasets),
                "content://bioguide/bioguide_dataset_installed",
                "name",
                "id",
                "thumbnail",
                "blob://thumbnails/",
                0.3
        );
        mSearchItems.add(mSearchDatasetItem);

        //adds the search by name item
        mSearchNameItem = new SearchSimpleTextItem(this, "text",
                getString(R.string.search_text_name_title));
        mSearchItems.add(mSearchNameItem);

        //adds the search by fulltext item
        mSearchFulltextItem = new SearchSimpleTextItem(this, "fulltext",
                getString(R.string.search_text_fulltext_title));
        mSearchItems.add(mSearchFulltextItem);

        //adds the search by list item
        mSearchListItem = new SearchAutocompleteTextItem(this,
                "list", getString(R.string.search_text_list_item_title),
                getString(R.string.search_by_name_hint),
                "content://bioguide/list/name_like/",
                "id",
                "name",3);
        mSearchItems.add(mSearchListItem);

        //adds the search by rank item
        mSearchRankItem = new SearchMultipleChoiceItem(
                this,
                "rank",
                getString(R.string.uni_taxonomic_rank),
                "content://bioguide/enum/name/enum_taxonomic_rank",
                "name",
                "id",
                null,
                "",
                1.0
        );
        mSearchItems.add(mSearchRankItem);

        //adds the search by descendant of item
        mSearchDescendantItem = new SearchAutocompleteTextItem(this,
                "descendant_of",
                getString(R.string.search_taxonomy_descendant_item_title),
                getString(R.string.search_by_name_hint),
                "content://bioguide/search/quick_search=",
                "id",
                "common_name",3);
        mSearchItems.add(mSearchDescendantItem);

        //adds the distribution here item
        mHereItem = new SearchCheckboxItem(this, "here",
                getString(R.string.search_distribution_here_title));
        mSearchItems.add(mHereItem);

        //adds additional search traits
        addSearchItemByTrait(null, TraitGroupEnum.BIOGEOGRAPHY, TraitEnum.BIOGEOGRAPHY_HABITAT, SubjectEnum.ANY);
        addSearchItemByTrait(null, TraitGroupEnum.PHYSICAL, TraitEnum.PHYSICAL_COLOR, SubjectEnum.ANY);

        //adds the image / audio search items
        mSearchHasAudioItem = new SearchCheckboxItem(this, "has_audio",
                getString(R.string.search_text_has_audio));
        mSearchItems.add(mSearchHasAudioItem);

        mSearchHasImageItem = new SearchCheckboxItem(this, "has_image",
                getString(R.string.search_text_has_image));
        mSearchItems.add(mSearchHasImageItem);

        return rootView;
    }
}
