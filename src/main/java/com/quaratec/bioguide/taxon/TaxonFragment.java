/*
 * Shows one taxon in a tabbed pager and builds its data from several asynchronous cursor loaders
 * on the bioguide content provider. loadTaxon clears the partsLoaded flags, creates a fresh
 * FullTaxon and starts nine part loaders keyed by mTaxonId. onLoadFinished copies each cursor into
 * the matching FullTaxon field and marks that part. Once all eleven flags are set, it posts
 * FullTaxon.loadRest with this fragment as its callback. onTaxonLoaded then passes the result to
 * the host context, the pager adapter and any callbacks queued by getTaxon, and selects the wanted
 * tab. The previous/next menu items step through a search result, either in the held search cursor
 * or by first loading it through the SEARCH_PREV/SEARCH_NEXT loaders, and then reload for the new
 * taxon id.
 */
package com.quaratec.bioguide.taxon;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.DatasetDescription;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.ListTable;
import com.quaratec.bioguide.tables.Taxon;
import com.quaratec.bioguide.tables.TaxonAbstract;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.tables.TaxonConcept;
import com.quaratec.bioguide.tables.TaxonName;
import com.quaratec.bioguide.tables.TaxonReference;
import com.quaratec.bioguide.tables.TaxonRelation;
import com.quaratec.bioguide.tables.TaxonText;
import com.quaratec.bioguide.tables.TaxonTrait;
import com.quaratec.bioguide.ui.BioGuideAbstractFragment;
import com.example.android.common.view.SlidingTabLayout;

import java.util.ArrayList;

public class TaxonFragment extends BioGuideAbstractFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, FullTaxon.OnTaxonLoadedCallback {

    /**
     * Also the value getFragmentType returns, and the log tag.
     */
    public final static String TAG = "TaxonFragment";

    /**
     * Loader ids for the FullTaxon parts. Each also indexes partsLoaded, so the ids must run
     * without gaps from 0 to PART_COUNT - 1.
     */
    private static final int PART_TAXON = 0;
    private static final int PART_TAXON_BLOB = 1;
    private static final int PART_TAXON_CONCEPT = 2;
    private static final int PART_TAXON_NAME = 3;
    private static final int PART_TAXON_REFERENCE = 4;
    private static final int PART_TAXON_RELATION = 5;
    private static final int PART_TAXON_RELATION_ABSTRACTS = 6;
    private static final int PART_TAXON_TEXT = 7;
    private static final int PART_TAXON_TRAIT = 8;
    private static final int PART_LIST = 9;
    private static final int PART_DATASET = 10;

    /**
     * Sizes partsLoaded and bounds every loop over it. onLoaderReset uses it to tell part loaders
     * from search loaders.
     */
    private static final int PART_COUNT = 11;

    /**
     * Search loader ids start above the part ids, so they never index partsLoaded. Both load the
     * same search URI; only the step direction applied in onLoadFinished differs.
     */
    private static final int SEARCH_PREV = 12;
    private static final int SEARCH_NEXT = (SEARCH_PREV+1);

    /**
     * Mandatory argument for the newInstance() factory method: id
     */
    public static final String EXTRA_TAXON_ID = "extra_taxon_id";
    /**
     * Mandatory argument for the newInstance() factory method: search expression
     */
    public static final String EXTRA_SEARCH = "extra_search";
    /**
     * Mandatory argument for the newInstance() factory method: position in search cursor
     */
    public static final String EXTRA_SEARCH_CURSOR_POSITION = "extra_search_cursor_position";
    /**
     * Mandatory argument for the newInstance() factory method: number of items in search cursor
     */
    public static final String EXTRA_SEARCH_CURSOR_COUNT = "extra_search_cursor_count";
    /**
     * Mandatory argument for the newInstance() factory method: type of tab to initially show
     */
    public static final String EXTRA_TAB_TYPE = "extra_tab_type";
    /**
     * Key for the tab index to show. It is used when EXTRA_TAB_TYPE is absent or not found among
     * the pager's pages.
     */
    public static final String EXTRA_TAB_NR = "extra_tab_nr";

    private ViewPager mViewPager = null;
    private TaxonPagerAdapter mTaxonPagerAdapter = null;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * The taxon being assembled. loadTaxon replaces it with a new object, so parts of a previously
     * shown taxon are never mixed in.
     */
    private FullTaxon mFullTaxon;

    /**
     * Callback (the containing context) that gets notified when the taxon data is loaded and available.
     */
    protected OnTaxonLoadedCallback mOnTaxonLoadedContextCallback;
    /**
     * Callbacks queued by getTaxon while no taxon is loaded. onTaxonLoaded clears the list after
     * notifying, so each queued callback is called once.
     */
    private ArrayList<OnTaxonLoadedCallback> mOnTaxonLoadedRegisteredCallbacks = new ArrayList<>();
    /**
     * Id of the shown taxon, put at the end of every part URI. 0 means none, and loadTaxon then
     * starts nothing.
     */
    private int mTaxonId;
    /**
     * Fragment type of the tab to select after a load. setCurrentTab prefers it over mToBeTabNr
     * whenever the adapter finds a page of that type.
     */
    private String mToBeTabType;
    private int mToBeTabNr;

    private SearchExpression mSearchExpression;
    /**
     * Full search result, kept open after a search loader delivers it so later previous/next steps
     * can move within it without a new query.
     */
    private Cursor mSearchCursor;
    /**
     * Row of the shown taxon in the search result. -1 means the taxon was not reached through a
     * search, which disables both navigation items.
     */
    private int mSearchCursorPosition;
    /**
     * Result count passed in with the arguments. It decides whether "next" is enabled while no
     * search cursor is held.
     */
    private int mSearchCursorCount;

    /**
     * Boxed flags start as null. The constructor must fill them before the && loops unbox them, or
     * unboxing would throw.
     */
    private Boolean[] partsLoaded = new Boolean[PART_COUNT];

    /**
     * Activities that contain this fragment must implement this interface
     * in order to be notified of load state of taxon.
     */
    public interface OnTaxonLoadedCallback {
        /**
         * Receives the assembled taxon once all parts and FullTaxon.loadRest have completed.
         */
        void onTaxonLoaded(FullTaxon fullTaxon);
    }

    @Override
    public String getFragmentType() {
        return TAG;
    }

    public TaxonFragment() {
        for (int index = 0; index < PART_COUNT; index ++) {
            partsLoaded[index] = false;
        }
    }

    /**
     * Loading of the FullTaxon is done using a set of asynchronous cursor loaders.
     * @param id - the type of FullTaxon part to load, see PART_... defines
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri dbUri;
        switch(id) {
            case PART_TAXON:
                dbUri = Uri.parse("content://bioguide/taxon/id/" + String.valueOf(mTaxonId));
                break;
            case PART_TAXON_BLOB:
                dbUri = Uri.parse("content://bioguide/taxon_blob/id/" + String.valueOf(mTaxonId));
                break;
            case PART_TAXON_CONCEPT:
                dbUri = Uri.parse("content://bioguide/taxon_concept/id/" + String.valueOf(mTaxonId));
                break;
            case PART_TAXON_NAME:
                dbUri = Uri.parse("content://bioguide/taxon_name/id/" + String.valueOf(mTaxonId));
                break;
            case PART_TAXON_REFERENCE:
                dbUri = Uri.parse("content://bioguide/taxon_reference/id/" + String.valueOf(mTaxonId));
                break;
            case PART_TAXON_RELATION:
                dbUri = Uri.parse("content://bioguide/taxon_relation/id/" + String.valueOf(mTaxonId));
                break;
            case PART_TAXON_TEXT:
                dbUri = Uri.parse("content://bioguide/taxon_text/id/" + String.valueOf(mTaxonId));
                break;
            case PART_TAXON_TRAIT:
                dbUri = Uri.parse("content://bioguide/taxon_trait/id/" + String.valueOf(mTaxonId));
                break;
            case PART_TAXON_RELATION_ABSTRACTS:
                // Relation abstracts come through the search path with a related_to filter rather
                // than through an id path.
                dbUri = Uri.parse("content://bioguide/search/related_to=" + String.valueOf(mTaxonId));
                break;
            case PART_LIST:
                dbUri = Uri.parse("content://bioguide/list/taxon_id/" + String.valueOf(mTaxonId));
                break;
            case PART_DATASET:
                dbUri = Uri.parse("content://bioguide/dataset_primary/taxon_id/" + String.valueOf(mTaxonId));
                break;
            // Both search ids query the whole result of mSearchExpression, which must be non-null
            // here; the step is applied later in onLoadFinished.
            case SEARCH_PREV:
                dbUri = Uri.parse("content://bioguide/search/" + mSearchExpression.toUri());
                break;
            case SEARCH_NEXT:
                dbUri = Uri.parse("content://bioguide/search/" + mSearchExpression.toUri());
                break;
            default:
                throw new IndexOutOfBoundsException("Unknown FullTaxon loader index.");
        }
        // Needs an attached activity, because getActivity supplies the loader's context.
        return new CursorLoader(getActivity(), dbUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        boolean result;

        // The loader id decides which FullTaxon field this cursor fills.
        int loaderId = loader.getId();
        // A null cursor leaves its part unmarked, so the all-loaded check below cannot pass for
        // this load.
        if (data != null) {
            if (data.getCount() > 0) {
                switch (loaderId) {
                    case PART_TAXON:
                        data.moveToFirst();
                        mFullTaxon.mTaxon = Taxon.fromCursor(data);
                        break;
                    case PART_TAXON_BLOB:
                        mFullTaxon.mTaxonBlobs = TaxonBlob.listFromCursor(data);
                        break;
                    case PART_TAXON_CONCEPT:
                        mFullTaxon.mTaxonConcepts = TaxonConcept.listFromCursor(data);
                        break;
                    case PART_TAXON_NAME:
                        mFullTaxon.mTaxonNames = TaxonName.listFromCursor(data);
                        break;
                    case PART_TAXON_REFERENCE:
                        mFullTaxon.mTaxonReferences = TaxonReference.listFromCursor(data);
                        break;
                    case PART_TAXON_RELATION:
                        mFullTaxon.mTaxonRelations = TaxonRelation.listFromCursor(data);
                        break;
                    case PART_TAXON_RELATION_ABSTRACTS:
                        mFullTaxon.mTaxonRelationAbstracts = TaxonAbstract.listFromCursor(data);
                        break;
                    case PART_TAXON_TEXT:
                        mFullTaxon.mTaxonTexts = TaxonText.listFromCursor(data);
                        break;
                    case PART_TAXON_TRAIT:
                        mFullTaxon.mTaxonTraits = TaxonTrait.listFromCursor(data);
                        break;
                    case PART_LIST:
                        mFullTaxon.mLists = ListTable.listFromCursor(data);
                        break;
                    case PART_DATASET:
                        mFullTaxon.mDatasetDescriptions = DatasetDescription.listFromCursor(data);
                        break;
                    case SEARCH_PREV:
                    case SEARCH_NEXT:
                        // This cursor is kept, not closed, and the return below skips the close
                        // further down, so later steps can reuse it.
                        mSearchCursor = data;
                        // Goes back to the shown row, then moves one step. For example, position 3
                        // with SEARCH_NEXT moves to row 4, reads its "id" column and records 4. At
                        // either end the move fails and nothing changes.
                        mSearchCursor.moveToPosition(mSearchCursorPosition);
                        if (loaderId == SEARCH_PREV) {
                            result = mSearchCursor.moveToPrevious();
                        } else {
                            result = mSearchCursor.moveToNext();
                        }
                        if (result) {
                            mTaxonId = mSearchCursor.getInt(mSearchCursor.getColumnIndexOrThrow("id"));
                            mSearchCursorPosition = mSearchCursor.getPosition();
                            // loadTaxon is posted so the loaders restart after this loader
                            // callback has returned, not from inside it.
                            new Handler().post (new Runnable() {
                                @Override
                                public void run() {
                                    loadTaxon();
                                }
                            });
                        }
                        // Search loaders are not parts, so the partsLoaded bookkeeping below is
                        // skipped.
                        return;
                    default:
                        throw new IndexOutOfBoundsException("Unknown FullTaxon loader index.");
                }
            } else {
                // An empty cursor for any part falls through: its FullTaxon field keeps its
                // default and the part still counts as loaded.
                if (loaderId == SEARCH_PREV || loaderId == SEARCH_NEXT) {
                    // Empty search result: nothing to move to
                    return;
                }
            }
            // The cursor's contents are already copied into FullTaxon, so each part cursor is
            // closed here.
            if (loaderId == PART_TAXON) {
                if (data.getCount() == 0) {
                    Toast.makeText(loader.getContext(), getResources().getText(R.string.taxon_not_found), Toast.LENGTH_SHORT).show();
                    data.close();
                    // Finishing is posted and checks for a null activity, because the fragment may
                    // be detached before the runnable runs.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });
                } else {
                    data.close();
                    // With position -1 the taxon is not part of a search, so a leftover search
                    // cursor is closed and dropped. The runnable checks again because the cursor
                    // may change before it runs.
                    if (mSearchCursorPosition == -1 && mSearchCursor != null && ! mSearchCursor.isClosed()) {
                        new Handler().post(new Runnable() {
                            @Override
                                public void run() {
                                if (mSearchCursor != null && ! mSearchCursor.isClosed()) {
                                    mSearchCursor.close();
                                }
                                mSearchCursor = null;
                            }
                        });
                    }
                }
            } else {
                data.close();
            }

            // The relation parts are not started by loadTaxon(), so count them as loaded
            partsLoaded[PART_TAXON_RELATION] = true;
            partsLoaded[PART_TAXON_RELATION_ABSTRACTS] = true;

            // ANDs all eleven flags. The nine started parts plus the two preset relation flags
            // reach true only after every started loader has delivered a non-null cursor.
            partsLoaded[loaderId] = true;
            boolean allLoaded = true;
            for (int index = 0; index < PART_COUNT; index ++) {
                allLoaded = allLoaded && partsLoaded[index];
            }
            if (allLoaded) {
                // Posted so loadRest starts after the current loader callback. It receives the
                // activity and this fragment as its completion callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mFullTaxon.loadRest(getActivity(), TaxonFragment.this);
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only part ids have a flag and a FullTaxon field. Resets of the search loaders leave
        // mSearchCursor untouched.
        if (loader.getId() < PART_COUNT) {
            partsLoaded[loader.getId()] = false;
            switch (loader.getId()) {
                case PART_TAXON:
                    mFullTaxon.mTaxon = null;
                    break;
                case PART_TAXON_BLOB:
                    mFullTaxon.mTaxonBlobs = null;
                    break;
                case PART_TAXON_CONCEPT:
                    mFullTaxon.mTaxonConcepts = null;
                    break;
                case PART_TAXON_NAME:
                    mFullTaxon.mTaxonNames = null;
                    break;
                case PART_TAXON_REFERENCE:
                    mFullTaxon.mTaxonReferences = null;
                    break;
                case PART_TAXON_RELATION:
                    mFullTaxon.mTaxonRelations = null;
                    break;
                case PART_TAXON_RELATION_ABSTRACTS:
                    mFullTaxon.mTaxonRelationAbstracts = null;
                    break;
                case PART_TAXON_TEXT:
                    mFullTaxon.mTaxonTexts = null;
                    break;
                case PART_TAXON_TRAIT:
                    mFullTaxon.mTaxonTraits = null;
                    break;
                case PART_LIST:
                    mFullTaxon.mLists = null;
                    break;
                case PART_DATASET:
                    mFullTaxon.mDatasetDescriptions = null;
                    break;
            }
        }
    }

    /**
     * Looks up the taxon row with the given id through the activity's LoaderManager, which is
     * separate from this fragment's own, and posts exactly one of the two runnables; either may be
     * null.
     */
    public void checkIfTaxonExists(final Activity activity, final int taxonId, final Runnable ifExistsCallback, final Runnable ifNotExistsCallback) {
        LoaderManager loaderManager = activity.getLoaderManager();

        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Uri dbUri = Uri.parse("content://bioguide/taxon/id/" + String.valueOf(taxonId));

                return new CursorLoader(activity, dbUri, null, null, null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                if (data.getCount() > 0) {
                    if (ifExistsCallback != null) {
                        // Posted rather than run, so the callback executes after the loader
                        // callback returns.
                        new Handler().post(ifExistsCallback);
                    }
                } else {
                    if (ifNotExistsCallback != null) {
                        new Handler().post(ifNotExistsCallback);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };
        // An existing loader under this id is restarted, so the new callbacks and taxonId take
        // effect; initLoader would reuse the old loader and its result.
        Loader<Cursor> loader = loaderManager.getLoader(PART_TAXON_BLOB);
        if (loader != null) {
            loaderManager.restartLoader(PART_TAXON_BLOB, null, loaderCallbacks);
        } else {
            loaderManager.initLoader(PART_TAXON_BLOB, null, loaderCallbacks);
        }
    }

    @Override
    public void onTaxonLoaded() {
        if (mTaxonPagerAdapter != null && mViewPager != null) {
            if (mFullTaxon != null && mFullTaxon.mTaxon != null) {
                Log.d(TAG, "onTaxonLoaded, id = " + mFullTaxon.mTaxon.id);
            } else {
                Log.d(TAG, "onTaxonLoaded, null");
            }
            mOnTaxonLoadedContextCallback.onTaxonLoaded(mFullTaxon);
            mTaxonPagerAdapter.onTaxonLoaded(mFullTaxon);
            for (OnTaxonLoadedCallback onTaxonLoadedCallback: mOnTaxonLoadedRegisteredCallbacks) {
                if (onTaxonLoadedCallback != null) {
                    onTaxonLoadedCallback.onTaxonLoaded(mFullTaxon);
                }
            }
            mOnTaxonLoadedRegisteredCallbacks.clear();
            // The current page index is the fallback. If mToBeTabType is not found, the user stays
            // on the same tab number.
            mToBeTabNr = mViewPager.getCurrentItem();
            setCurrentTab();
            // The tabs are bound to the pager again so they take their titles from the adapter's
            // pages for the new taxon.
            mSlidingTabLayout.setViewPager(mViewPager);
            // Invalidating the menu makes onPrepareOptionsMenu re-evaluate previous/next for the
            // new search position.
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }


    /**
     * Create a new instance of TaxonFragment, initialized from
     * the given taxon bundle.
     * To enable saving and restoring of state, all arguments are
     * also saved and restored into fragment arguments bundle.
     */
    public static TaxonFragment newInstance(Bundle taxonBundle) {
        // With a null bundle no arguments are set, so onCreate restores nothing, mTaxonId stays 0
        // and loadTaxon returns -1.
        TaxonFragment taxonFragment = new TaxonFragment();

        if (taxonBundle != null) {
            // Missing ints read as 0, and a missing string or parcelable reads as null. A search
            // position missing from the bundle becomes 0, not -1, so callers must pass -1
            // explicitly to disable navigation.
            int taxonId = taxonBundle.getInt(EXTRA_TAXON_ID);
            SearchExpression searchExpression = taxonBundle.getParcelable(EXTRA_SEARCH);
            int searchCursorPosition = taxonBundle.getInt(EXTRA_SEARCH_CURSOR_POSITION);
            int searchCursorCount = taxonBundle.getInt(EXTRA_SEARCH_CURSOR_COUNT);
            String tabType = taxonBundle.getString(EXTRA_TAB_TYPE);
            int tabNumber = taxonBundle.getInt(EXTRA_TAB_NR);

            Bundle fragmentArguments = new Bundle(6);
            fragmentArguments.putInt(EXTRA_TAXON_ID, taxonId);
            fragmentArguments.putString(EXTRA_TAB_TYPE, tabType);
            fragmentArguments.putInt(EXTRA_TAB_NR, tabNumber);
            fragmentArguments.putParcelable(EXTRA_SEARCH, searchExpression);
            fragmentArguments.putInt(EXTRA_SEARCH_CURSOR_POSITION, searchCursorPosition);
            fragmentArguments.putInt(EXTRA_SEARCH_CURSOR_COUNT, searchCursorCount);

            taxonFragment.setArguments(fragmentArguments);
        }

        return taxonFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tab type is saved only when the current index is within the adapter's count and the
        // adapter returns a fragment. The tab number is saved whenever the pager exists and the
        // index is not negative.
        outState.putInt(EXTRA_TAXON_ID, mTaxonId);
        if (mViewPager != null) {
            int currentItem = mViewPager.getCurrentItem();
            if (currentItem >= 0) {
                if (mTaxonPagerAdapter != null) {
                    if (currentItem < mTaxonPagerAdapter.getCount()) {
                        BioGuideAbstractFragment fragment = mTaxonPagerAdapter.getItem(currentItem);
                        if (fragment != null) {
                            outState.putString(EXTRA_TAB_TYPE, fragment.getFragmentType());
                        }
                    }
                }
                outState.putInt(EXTRA_TAB_NR, currentItem);
            }
        }
        // Only the search expression, position and count are saved, not the cursor. After a
        // restore, "next" is decided from mSearchCursorCount until a search loader runs.
        outState.putParcelable(EXTRA_SEARCH, mSearchExpression);
        outState.putInt(EXTRA_SEARCH_CURSOR_POSITION, mSearchCursorPosition);
        outState.putInt(EXTRA_SEARCH_CURSOR_COUNT, mSearchCursorCount);
    }

    private boolean setCurrentTab() {
        boolean result = false;

        // mTaxonPagerAdapter is created right after mViewPager in onActivityCreated, so this check
        // also covers the adapter. When called from onCreate, before the views exist, the method
        // returns false.
        if (mViewPager != null) {
            if (mToBeTabType != null) {
                int position = mTaxonPagerAdapter.findPositionByTagAndType(null, mToBeTabType);
                // Both -1 and -2 count as no match and leave mToBeTabNr as it was. For example, a
                // type found at page 2 overrides a saved tab number of 0.
                if (position != -2 && position != -1) {
                    mToBeTabNr = position;
                }
            }
            mViewPager.setCurrentItem(mToBeTabNr, false);
            result = true;
        }
        return result;
    }

    private void restoreInstanceState(Bundle inState) {
        if (inState != null) {
            // Runs twice: first from onCreate with the arguments, then from onActivityCreated with
            // saved state, which overwrites them. Any non-null bundle also triggers loadTaxon,
            // which restarts existing loaders with a fresh FullTaxon.
            mTaxonId = inState.getInt(EXTRA_TAXON_ID);
            mToBeTabNr = inState.getInt(EXTRA_TAB_NR);
            mToBeTabType= inState.getString(EXTRA_TAB_TYPE);
            mSearchExpression = inState.getParcelable(EXTRA_SEARCH);
            mSearchCursorPosition = inState.getInt(EXTRA_SEARCH_CURSOR_POSITION);
            mSearchCursorCount = inState.getInt(EXTRA_SEARCH_CURSOR_COUNT);
            loadTaxon();
            setCurrentTab();
        }
    }

    @Override
    public void onAttachFragment(Context context) {
        try {
            mOnTaxonLoadedContextCallback = (OnTaxonLoadedCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onTaxonLoaded");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing the taxon makes getTaxon queue callbacks until a load completes.
        mFullTaxon = null;

        setHasOptionsMenu(true);

        // Arguments from newInstance supply the taxon id, search state and wanted tab.
        restoreInstanceState(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View response = null;

        // Without a container no view is inflated, getView returns null, and onActivityCreated
        // skips all setup and loading.
        if (container != null) {
            response = inflater.inflate(R.layout.taxon_fragment, container, false);
        }

        return response;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up in this fragment's own view (an outgoing TaxonFragment's view may
        // still be in the container). Without the pager nothing is set up or loaded.
        View view = getView();
        mViewPager = view == null ? null : (ViewPager) view.findViewById(R.id.taxon_viewpager);
        if (mViewPager != null) {
            FragmentManager fragmentManager;
            // Child fragment managers exist from API 17. Older versions host the pager pages in
            // this fragment's own manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fragmentManager = getChildFragmentManager();
            } else {
                fragmentManager = getFragmentManager();
            }
            mTaxonPagerAdapter = new TaxonPagerAdapter(getActivity(), fragmentManager, false);
            mViewPager.setAdapter(mTaxonPagerAdapter);

            /* Sliding tabs must be given children *after* they are created (after mTaxonPagerAdapter),
               because that is where they get their titles from ... */

            mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.taxon_sliding_tabs);
            mSlidingTabLayout.setViewPager(mViewPager);

            // Saved state is restored only after the adapter exists, so setCurrentTab can resolve
            // the saved tab type.
            restoreInstanceState(savedInstanceState);

            loadTaxon();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item;
        boolean enabled;

        // A disabled item shows an empty icon instead of disappearing. Only when both are disabled
        // are both hidden, below.
        int disabledItemIcon = R.drawable.ic_action_empty;

        int navigationIconsCount = 0;
        item = menu.findItem(R.id.taxon_previous);
        if (item != null) {
            enabled = false;

            // "Previous" needs a search position above 0. For example, position 4 of count 5
            // enables "previous" but not "next", since 4 < 4 is false.
            if (mSearchCursorPosition != -1) {
                if (mSearchCursorPosition > 0) {
                    enabled = true;
                }
            }

            item.setEnabled(enabled);
            item.setIcon(enabled ? R.drawable.ic_action_previous_item : disabledItemIcon);
            if (enabled) {
                navigationIconsCount ++;
            }
        }
        item = menu.findItem(R.id.taxon_next);
        if (item != null) {
            enabled = false;

            // A held cursor's own count takes precedence over the count passed in the arguments.
            if (mSearchCursor != null) {
                if (mSearchCursorPosition != -1) {
                    if (mSearchCursorPosition < (mSearchCursor.getCount() - 1)) {
                        enabled = true;
                    }
                }
            } else {
                if (mSearchCursorPosition != -1) {
                    if (mSearchCursorPosition < (mSearchCursorCount - 1)) {
                        enabled = true;
                    }
                }
            }
            item.setEnabled(enabled);
            item.setIcon(enabled ? R.drawable.ic_action_next_item : disabledItemIcon);
            if (enabled) {
                navigationIconsCount++;
            }
        }
        // Neither step is possible, for example with no search or a one-item result, so both items
        // are hidden.
        if (navigationIconsCount == 0) {
            item = menu.findItem(R.id.taxon_previous);
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.taxon_next);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }


    /**
     * Adds 'item-loaded-callback' to list of callbacks to call when full taxon is loaded.
     * If full taxon is already loaded, calls the callback right away with the full taxon.
     */
    public void getTaxon(OnTaxonLoadedCallback callback) {
        // "Loaded" means the taxon row is present. In that case the callback runs at once, on the
        // caller's thread, instead of being queued.
        if (mFullTaxon != null && mFullTaxon.mTaxon != null) {
            callback.onTaxonLoaded(mFullTaxon);
        } else {
            mOnTaxonLoadedRegisteredCallbacks.add(callback);
        }
    }

    public int loadTaxon() {
        int response = 0;

        // Returns -1 without an id, and 0 once the loaders are started. The two relation parts are
        // never started here.
        if (mTaxonId == 0) {
            response = -1;
        } else {
            for (int index = 0; index < PART_COUNT; index ++) {
                partsLoaded[index] = false;
            }
            mFullTaxon = new FullTaxon();
            // The PART_TAXON loader decides for all nine parts. Existing loaders must be
            // restarted, because initLoader would hand back the previous taxon's cursors.
            Loader<Cursor> loader = getLoaderManager().getLoader(PART_TAXON);
            if (loader == null) {
                getLoaderManager().initLoader(PART_TAXON, null, this);
                getLoaderManager().initLoader(PART_TAXON_BLOB, null, this);
                getLoaderManager().initLoader(PART_TAXON_CONCEPT, null, this);
                getLoaderManager().initLoader(PART_TAXON_NAME, null, this);
                getLoaderManager().initLoader(PART_TAXON_REFERENCE, null, this);
                getLoaderManager().initLoader(PART_TAXON_TEXT, null, this);
                getLoaderManager().initLoader(PART_TAXON_TRAIT, null, this);
                getLoaderManager().initLoader(PART_LIST, null, this);
                getLoaderManager().initLoader(PART_DATASET, null, this);
            } else {
                getLoaderManager().restartLoader(PART_TAXON, null, this);
                getLoaderManager().restartLoader(PART_TAXON_BLOB, null, this);
                getLoaderManager().restartLoader(PART_TAXON_CONCEPT, null, this);
                getLoaderManager().restartLoader(PART_TAXON_NAME, null, this);
                getLoaderManager().restartLoader(PART_TAXON_REFERENCE, null, this);
                getLoaderManager().restartLoader(PART_TAXON_TEXT, null, this);
                getLoaderManager().restartLoader(PART_TAXON_TRAIT, null, this);
                getLoaderManager().restartLoader(PART_LIST, null, this);
                getLoaderManager().restartLoader(PART_DATASET, null, this);
            }
        }

        return response;
    }

    public boolean onActivityOptionsItemSelected(MenuItem item) {
        boolean response = true;

        // The item goes first to the current page's fragment, which must be a
        // TaxonAbstractFragment. Only if that page does not handle it is navigation considered.
        TaxonAbstractFragment abstractFragment = (TaxonAbstractFragment) mTaxonPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (abstractFragment != null) {
            if (abstractFragment.onOptionsItemSelected(item)) {
                response = true;
            } else {
                // Navigation is refused, returning false, while any part is still loading, so a
                // new load is never started over a running one.
                boolean allLoaded = true;
                for (int i = 0; i < PART_COUNT; i++) {
                    allLoaded = allLoaded && partsLoaded[i];
                }
                switch (item.getItemId()) {
                    case R.id.taxon_previous:
                        if (allLoaded) {
                            // With an open search cursor the step happens directly. Otherwise the
                            // search loader is run and onLoadFinished steps from
                            // mSearchCursorPosition.
                            if (mSearchCursor != null && !mSearchCursor.isClosed()) {
                                if (mSearchCursor.moveToPrevious()) {
                                    // The current tab's type is recorded so the same kind of tab
                                    // is selected for the next taxon.
                                    BioGuideAbstractFragment fragment = mTaxonPagerAdapter.getItem(mViewPager.getCurrentItem());
                                    if (fragment != null) {
                                        mToBeTabType = fragment.getFragmentType();
                                    }
                                    mSearchCursorPosition = mSearchCursor.getPosition();
                                    mTaxonId = mSearchCursor.getInt(mSearchCursor.getColumnIndexOrThrow("id"));
                                    loadTaxon();
                                }
                            } else {
                                getLoaderManager().restartLoader(SEARCH_PREV, null, this);
                            }
                        } else {
                            response = false;
                        }
                        break;
                    case R.id.taxon_next:
                        if (allLoaded) {
                            if (mSearchCursor != null && !mSearchCursor.isClosed()) {
                                if (mSearchCursor.isBeforeFirst()) {
                                    // Move to first so we can move to next ...
                                    mSearchCursor.moveToFirst();
                                }
                                if (mSearchCursor.isAfterLast()) {
                                    // Move to last to avoid extra re-load ...
                                    mSearchCursor.moveToLast();
                                }
                                if (mSearchCursor.moveToNext()) {
                                    BioGuideAbstractFragment fragment = mTaxonPagerAdapter.getItem(mViewPager.getCurrentItem());
                                    if (fragment != null) {
                                        mToBeTabType = fragment.getFragmentType();
                                    }
                                    mSearchCursorPosition = mSearchCursor.getPosition();
                                    mTaxonId = mSearchCursor.getInt(mSearchCursor.getColumnIndexOrThrow("id"));
                                    loadTaxon();
                                }
                            } else {
                                getLoaderManager().restartLoader(SEARCH_NEXT, null, this);
                            }
                        } else {
                            response = false;
                        }
                        break;
                    default:
                        response = false;
                        break;
                }
            }
        } else {
            response = false;
        }

        return response;
    }
}
