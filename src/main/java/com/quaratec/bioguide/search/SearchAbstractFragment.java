/*
 * Base for the search tabs: it keeps a list of search items, shows them in a ListView and turns
 * their state into a SearchExpression. Subclasses fill mSearchItems in onCreateView through
 * addSearchItemByTrait. They may also start a loader whose id is a trait group, so that
 * onLoadFinished appends one item per trait row and calls refresh. The expression arrives in the
 * arguments set by loadSearchExpression and is pushed into every item by onInitItems on each
 * resume. It is rebuilt from the items by buildSearchExpression on pause and when the host
 * activity collects all tabs; the host must implement SearchCallback, which refresh notifies.
 */
package com.quaratec.bioguide.search;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.SubjectEnum;
import com.quaratec.bioguide.enumerated.TraitEnum;
import com.quaratec.bioguide.enumerated.TraitGroupEnum;
import com.quaratec.bioguide.enumerated.TraitValueEnum;
import com.quaratec.bioguide.searchitem.SearchAbstractItem;
import com.quaratec.bioguide.searchitem.SearchAutocompleteTextItem;
import com.quaratec.bioguide.searchitem.SearchCheckboxItem;
import com.quaratec.bioguide.searchitem.SearchHeadingItem;
import com.quaratec.bioguide.searchitem.SearchHierarchicChoiceItem;
import com.quaratec.bioguide.searchitem.SearchLogRangeItem;
import com.quaratec.bioguide.searchitem.SearchMultipleChoiceItem;
import com.quaratec.bioguide.searchitem.SearchSimpleTextItem;
import com.quaratec.bioguide.ui.BioGuideAbstractFragment;

import java.util.ArrayList;

/**
 * Also acts as the loader callback for a Cursor of trait rows; the loader id doubles as the trait
 * group to query.
 */
public abstract class SearchAbstractFragment extends BioGuideAbstractFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Key under which the expression sits both in the fragment arguments and in saved instance
     * state, so restoreInstanceState can read either bundle.
     */
    public static final String EXTRA_SEARCH_EXPRESSION = "search_expression";
    public static final String TAG = "SearchAbstractFragment";

    /**
     * Implemented by the host activity and called from refresh once the list of items has been
     * rebuilt.
     */
    public interface SearchCallback {
        void onSearchExpressionChanged();
    }

    protected ListView mListView;
    protected ListAdapter mAdapter;

    private SearchCallback mSearchCallback;
    /**
     * Created in onCreate and shared with the ItemsAdapter, which holds this same list rather than
     * a copy, so items appended after onCreateView show up on the next refresh.
     */
    protected ArrayList<SearchAbstractItem> mSearchItems;
    /**
     * Restored from arguments or saved state, rebuilt from the items by buildSearchExpression and
     * pushed back into them by onInitItems; may stay null until the first build.
     */
    protected SearchExpression mSearchExpression;

    /**
     * Meant for a new instance before it is added, as the subclasses' newInstance does; a null
     * expression is stored as null and leaves mSearchExpression unset.
     */
    protected void loadSearchExpression(SearchExpression aSearchExpression) {
        Bundle args = new Bundle(1);
        // A copy each, as every tab clears and rewrites its own expression.
        args.putParcelable(EXTRA_SEARCH_EXPRESSION, aSearchExpression == null ? null : new SearchExpression(aSearchExpression));
        setArguments(args);
    }

    @Override
    public String getFragmentType() {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When this runs after onPause, the saved expression holds the choices that
        // buildSearchExpression collected there.
        outState.putParcelable(EXTRA_SEARCH_EXPRESSION, mSearchExpression);
    }

    /**
     * Leaves mSearchExpression untouched when the bundle is null or lacks the key, so a later call
     * with no data does not wipe an earlier result.
     */
    public void restoreInstanceState(Bundle inState) {
        if (inState != null) {
            if (inState.containsKey(EXTRA_SEARCH_EXPRESSION)) {
                mSearchExpression = inState.getParcelable(EXTRA_SEARCH_EXPRESSION);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first and saved state second, so after a re-creation the user's saved
        // choices override the expression the tab was created with.
        restoreInstanceState(getArguments());
        restoreInstanceState(savedInstanceState);
        // Must exist before onCreateView, which hands this list to the adapter and where
        // subclasses add their items.
        mSearchItems = new ArrayList<SearchAbstractItem>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read again here; with a null bundle this keeps whatever onCreate restored.
        restoreInstanceState(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.search_universal_fragment, container, false);

        mAdapter = new ItemsAdapter(getActivity(), mSearchItems);
        mListView = (ListView) rootView.findViewById(R.id.search_universal_listview);
        // Tie listview
        mListView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onAttachFragment(Context context) {
        try {
            // refresh calls mSearchCallback without a null check, so the host context has to
            // implement SearchCallback; otherwise this fails at once with a message naming the
            // context.
            mSearchCallback = (SearchCallback)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SearchCallback");
        }
    }

    @Override
    public void onPause() {
        // Collects the items' current state before pausing, so the expression that is saved or
        // read by the activity is up to date.
        buildSearchExpression();
        super.onPause();
    }

    public void refresh() {
        // Setting the same adapter again makes the ListView drop its rows and bind every item
        // anew, so newly appended items appear.
        mListView.setAdapter(mAdapter);
        mSearchCallback.onSearchExpressionChanged();
    }

    /**
     * Reuses one expression object: it clears the plain keys (extras are kept) and lets every
     * item, in list order, write its criteria. An item may return a different object, which then
     * replaces the field, and with no items the result is empty. Callers get the field itself, so
     * changes they make to it stay until the next build.
     */
    public SearchExpression buildSearchExpression() {
        if (mSearchExpression == null) {
            mSearchExpression = new SearchExpression();
        } else {
            mSearchExpression.clear();
        }

        for (SearchAbstractItem item : mSearchItems) {
            mSearchExpression =  item.writeSearchExpression(mSearchExpression);
        }
        return mSearchExpression;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int traitGroup, Bundle args) {
        Uri traitsUri = Uri.parse("content://bioguide/enum/name/enum_trait/trait_group/"
                + String.valueOf(traitGroup));
        return new CursorLoader(getActivity(), traitsUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Find classes.
        if (data.moveToFirst()) {
            // Each row becomes a trait; the 0,0 group and id are ignored because the trait is
            // given, and subject -1 is passed on. An empty cursor adds nothing and skips refresh.
            do {
                TraitEnum trait = TraitEnum.fromCursor(data);
                addSearchItemByTrait(trait, 0,0,-1);
            } while (data.moveToNext());
            // Update user interface
            refresh();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops every item, including those a subclass added by hand in onCreateView, not just the
        // loaded ones.
        mSearchItems.clear();
        refresh();
    }

    /**
     * Adds one item for either the given trait, whose group and id then replace the arguments, or
     * one looked up by group and id. Missing traits are logged, experimental ones are skipped
     * unless the preference is on, and data types other than enum and float add nothing. The key
     * comes from getTraitKey, so one trait with two subject ids gives two separate criteria.
     */
    protected void addSearchItemByTrait(TraitEnum trait,
                                        int aTraitGroup, int aTraitId, int aSubjectId) {
        if (trait == null) {
            trait = TraitEnum.findByIdCached(getActivity(), aTraitGroup, aTraitId);
        } else {
            aTraitGroup = trait.traitGroup;
            aTraitId = trait.id;
        }

        if (trait == null) {
            Log.e(TAG, "Failed to load trait "
                    + String.valueOf(aTraitGroup)
                    + "-"
                    + String.valueOf(aTraitId));
        } else if (trait.isExperimental
                && !PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("pref_general_use_experimental_features", false)) {
            return;
        } else {
            String newName = SubjectEnum.formatTraitName(getActivity(),
                    aSubjectId, trait.name);
            switch (trait.dataType) {
                case TraitEnum.DATA_TYPE_ENUM:
                    SearchMultipleChoiceItem newItem;
                    // Hierarchic traits get a tree chooser that also reads each value's parent id,
                    // child flag and depth columns.
                    if (trait.isHierarchic) {
                        newItem = new SearchHierarchicChoiceItem(this,
                                SearchExpression.getTraitKey(aTraitGroup, aTraitId, aSubjectId),
                                newName,
                                TraitValueEnum.getListContentUri(aTraitGroup, aTraitId),
                                "value_name",
                                "value_id",
                                "value_icon",
                                "value_parent_id",
                                "value_has_children",
                                "value_hierarchy_depth");
                    } else {
                        // Handed to the choice item; it stays 1.0 for every trait except the two
                        // matched below.
                        double shrinkFactor = 1.0;
                        if (aTraitGroup == TraitGroupEnum.CONSERVATION_STATUS
                                && aTraitId == TraitEnum.CONSERVATION_STATUS_IUCN_31) {
                            shrinkFactor = 0.6;
                        } else if (aTraitGroup == TraitGroupEnum.CONSERVATION
                                && aTraitId == TraitEnum.CONSERVATION_TREND) {
                            shrinkFactor = 0.4;
                        }

                        newItem =
                                new SearchMultipleChoiceItem(this,
                                        SearchExpression.getTraitKey(aTraitGroup,
                                                aTraitId, aSubjectId),
                                        newName,
                                        TraitValueEnum.
                                                getListContentUri(aTraitGroup, aTraitId),
                                        "value_name",
                                        "value_id",
                                        "value_icon",
                                        "icon_or_color://",
                                        shrinkFactor);
                    }
                    // Choice items take the current expression at once; range items get theirs
                    // only when onInitItems runs in onResume.
                    newItem.init(mSearchExpression);
                    mSearchItems.add(newItem);
                    break;
                case TraitEnum.DATA_TYPE_FLOAT:
                    // Find value range according to trait
                    double rangeMin;
                    double rangeMax;

                    // Bounds are fixed per trait here, not read from data; only these four
                    // physical traits get a range item, and any other float trait is logged and
                    // gets none.
                    if (aTraitGroup == TraitGroupEnum.PHYSICAL) {
                        if (aTraitId == TraitEnum.PHYSICAL_WEIGHT) {
                            rangeMin = 0.001;
                            rangeMax = 50000;
                        } else if (aTraitId == TraitEnum.PHYSICAL_LENGTH) {
                            rangeMin = 0.01;
                            rangeMax = 10;
                        } else if (aTraitId == TraitEnum.PHYSICAL_WINGSPAN) {
                            rangeMin = 0.01;
                            rangeMax = 3;
                        } else if (aTraitId == TraitEnum.PHYSICAL_HEIGHT) {
                            rangeMin = 0.02;
                            rangeMax = 80;
                        } else {
                            Log.e(TAG, "Unknown float-type trait: "
                                    + String.valueOf(aTraitGroup)
                                    + "-"
                                    + String.valueOf(aTraitId)
                            );
                            // Leaves the switch without adding an item.
                            break;
                        }

                        SearchLogRangeItem rangeItem =
                                new SearchLogRangeItem(this,
                                        SearchExpression.getTraitKey(aTraitGroup, aTraitId, aSubjectId),
                                        newName,
                                        rangeMin,
                                        rangeMax,
                                        trait.unit
                                );
                        mSearchItems.add(rangeItem);
                    } else {
                        Log.e(TAG, "Unknown float-type trait: "
                                + String.valueOf(aTraitGroup)
                                + "-"
                                + String.valueOf(aTraitId)
                        );
                    }
                    break;
            }
        }
    }

    /**
     * Pushes mSearchExpression into each item as it is, even when it is still null.
     */
    protected void onInitItems() {
        for (SearchAbstractItem item : mSearchItems) {
            item.init(mSearchExpression);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so items created with a new view show the restored expression.
        onInitItems();
    }

    /**
     * Rows are built by the items themselves: getView inflates the item's own layout and lets the
     * item bind it.
     */
    public class ItemsAdapter extends ArrayAdapter<SearchAbstractItem> {

        public static final int VIEW_TYPE_SIMPLE_TEXT_ITEM = 0;
        public static final int VIEW_TYPE_CHECKBOX_ITEM = 1;
        public static final int VIEW_TYPE_MULTIPLE_CHOICE_ITEM = 2;
        public static final int VIEW_TYPE_AUTOCOMPLETE_TEXT_ITEM = 3;
        public static final int VIEW_TYPE_HIERARCHIC_CHOICE_ITEM = 4;
        public static final int VIEW_TYPE_LOG_RANGE_ITEM = 5;
        public static final int VIEW_TYPE_HEADING_ITEM = 6;
        /**
         * Must stay larger than the highest type constant, since ListView keeps one recycle pool
         * per type up to this count.
         */
        public static final int VIEW_TYPE_COUNT = 7;

        /**
         * Parallel by position to the adapter's items; filled from the list at construction and by
         * add only, so items appended straight to the shared list get no entry.
         */
        private ArrayList<Integer> mViewTypes;

        public ItemsAdapter(Context context,
                ArrayList<SearchAbstractItem> items) {
            super(context, 0, items);
            mViewTypes = new ArrayList<Integer>(items.size());
            for (SearchAbstractItem item : items) {
                mViewTypes.add(getItemViewType(item));
            }
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past mViewTypes report -1, which ListView treats as
            // AdapterView.ITEM_VIEW_TYPE_IGNORE and never recycles.
            if (position >= mViewTypes.size()) {
                return -1;
            } else {
                return mViewTypes.get(position);
            }
        }

        /**
         * SearchHierarchicChoiceItem is tested before SearchMultipleChoiceItem because it is a
         * subtype, assigned to a SearchMultipleChoiceItem variable in addSearchItemByTrait, and
         * would otherwise match the broader check.
         */
        private int getItemViewType(SearchAbstractItem item) {
            if (item instanceof SearchSimpleTextItem) {
                return VIEW_TYPE_SIMPLE_TEXT_ITEM;
            } else if (item instanceof SearchCheckboxItem) {
                return VIEW_TYPE_CHECKBOX_ITEM;
            } else if (item instanceof SearchHierarchicChoiceItem) {
                return VIEW_TYPE_HIERARCHIC_CHOICE_ITEM;
            } else if (item instanceof SearchMultipleChoiceItem) {
                return VIEW_TYPE_MULTIPLE_CHOICE_ITEM;
            } else if (item instanceof SearchAutocompleteTextItem) {
                return VIEW_TYPE_AUTOCOMPLETE_TEXT_ITEM;
            } else if (item instanceof SearchLogRangeItem) {
                return VIEW_TYPE_LOG_RANGE_ITEM;
            } else if (item instanceof SearchHeadingItem) {
                return VIEW_TYPE_HEADING_ITEM;
            } else {
                return -1;
            }
        }

        @Override
        public void add(SearchAbstractItem item) {
            super.add(item);
            mViewTypes.add(getItemViewType(item));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchAbstractItem searchItem = getItem(position);
            // A recycled view only comes from a row of the same view type, so its layout already
            // matches this item.
            if(convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(searchItem.getLayout(), parent, false);
            }
            searchItem.bindView(position, convertView);
            return convertView;
        }
    }
}
