/*
 * Shows biological datasets either as an intro screen or as the list for one dataset group, and
 * keeps the server's dataset list in step with the local database. Four CursorLoaders, keyed by
 * the loader ids below, get their content URIs from onCreateLoader, and onLoadFinished routes
 * their cursors into a group adapter (icon grid in a list header) and a dataset adapter (list
 * rows). On each resume, refresh decides from stored timestamps whether to contact the server.
 * onRefresh takes the single semaphore permit and starts CheckForUpdateTask, which may chain into
 * DownloadAndUpdateDatasetsTask and an asynchronous database write. Each ending of that chain
 * shown here stops the swipe spinner and releases the permit.
 */
package com.quaratec.bioguide.datasets;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.Space;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.WebViewFromAssetsActivity;
import com.quaratec.bioguide.database.BioGuideDataset;
import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.database.BioGuideDeployHelper;
import com.quaratec.bioguide.database.BioGuideInfo;
import com.quaratec.bioguide.database.BioGuideServerHelper;
import com.quaratec.bioguide.database.DatasetDescription;
import com.quaratec.bioguide.database.DatasetText;
import com.quaratec.bioguide.enumerated.DatasetGroupEnum;
import com.quaratec.bioguide.enumerated.DatasetTypeEnum;
import com.quaratec.bioguide.search.SearchActivity;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.settings.SettingsActivity;
import com.quaratec.bioguide.tables.Region;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;
import com.quaratec.bioguide.ui.BioGuideAbstractFragment;
import com.quaratec.bioguide.ui.ImageLoadingAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;

/**
 * Acts as its own loader callback, search-text listener and swipe-refresh listener, so one
 * instance receives all three kinds of events and shares the fields below between them.
 */
public class DatasetListFragment extends BioGuideAbstractFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "DatasetListFragment";

    /**
     * Keys used both for fragment arguments and saved state, and as intent extras when a group
     * button opens another DatasetListActivity.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_DATASET_GROUP_ID = "dataset_group";
    public static final String EXTRA_TAB_TYPE = "tab_type";

    /**
     * Loader ids; onCreateLoader, onLoadFinished and onLoaderReset each throw
     * UnsupportedOperationException for any id outside these four.
     */
    private static final int LOADER_GROUPS = 0;
    private static final int LOADER_INSTALLED_DATASETS = 1;
    private static final int LOADER_DATASETS = 2;
    private static final int LOADER_REGIONS = 3;

    /**
     * Button types dispatched by onDatasetClick; any other value makes it throw
     * NoSuchElementException.
     */
    private static final int BUTTON_TYPE_SETTINGS = 1;
    private static final int BUTTON_TYPE_FILTER = 2;
    private static final int BUTTON_TYPE_BROWSE = 3;

    /**
     * Tab types pick the URI shape in group mode for non-local groups; an unknown value makes
     * onCreateLoader throw Resources.NotFoundException.
     */
    public static final int TAB_RECOMMENDED = 1;
    public static final int TAB_GLOBAL = 2;
    public static final int TAB_BY_LOCATION = 3;
    public static final int TAB_BY_TAXONOMY = 4;

    private BioGuideServerHelper mServerHelper;
    private BioGuideDbHelper mDbHelper;
    private BioGuideDeployHelper mDeployHelper;

    private DatasetListAdapter mDatasetAdapter;
    private ResourceCursorAdapter mGroupAdapter;
    private GridLayout mGroupGridLayout;
    private ListView mDatasetListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private String mQuickSearchFilter;
    private LinearLayout mAllDatasetsHeaderView;
    private TextView mEmptyTextView;

    /**
     * Compared with DatasetListActivity.MODE_INTRO and MODE_GROUP; any other value is treated like
     * intro when building the dataset URI.
     */
    private int mMode;
    private int mDatasetGroupId;
    private DatasetGroupEnum mDatasetGroup;
    /**
     * Region id appended to the local-group URI; 0 is what the dialog's negative button sets to
     * drop the region choice.
     */
    private int mRegion = 0;
    private int mTabType;

    /**
     * Holds a request to show the refresh menu item when refresh runs before the options menu
     * exists; onCreateOptionsMenu applies it and clears it.
     */
    private boolean mShouldShowRefreshButton;
    private MenuItem mRefreshMenuItem;

    /**
     * One permit, taken with tryAcquire in onRefresh, so a second refresh while the server check
     * or download chain is running does nothing.
     */
    Semaphore mUpdateIsRunningSemaphore;

    /**
     * Set just before the reload in onActivityCreated so the refresh from the first onResume skips
     * a second, back-to-back restart of the same loaders.
     */
    private boolean reloadCalledInOnCreate;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, compared against the stored last-check time
     * in refresh.
     */
    private static final long UPDATE_LIMIT = 1000 * 60 * 60 * 24;    // 24 hours


    @Override
    public String getFragmentType() {
        return TAG;
    }

    /**
     * The framework recreates fragments through this no-argument constructor; the fields it leaves
     * empty are filled back from the arguments bundle in onCreate.
     */
    public DatasetListFragment() {
    }


    /**
     * Sets the fields directly and also copies them into the arguments bundle, so an instance
     * recreated by the framework reads back the same mode, group and tab in onCreate. The group
     * object stays null until onActivityCreated resolves it from the id.
     */
    public static DatasetListFragment newInstance(int mode, int datasetGroupId, int tabType) {
        DatasetListFragment result = new DatasetListFragment();

        result.mMode = mode;
        result.mDatasetGroupId = datasetGroupId;
        result.mDatasetGroup = null;
        result.mTabType = tabType;

        Bundle args = new Bundle(3);
        args.putInt(DatasetListFragment.EXTRA_MODE, mode);
        args.putInt(DatasetListFragment.EXTRA_DATASET_GROUP_ID, datasetGroupId);
        args.putInt(DatasetListFragment.EXTRA_TAB_TYPE, tabType);
        result.setArguments(args);

        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first; onActivityCreated reads the saved-state bundle again, which
        // wins when one exists.
        restoreInstanceState(getArguments());

        setHasOptionsMenu(true);
    }

    /**
     * A null bundle leaves the fields as they are; a present bundle without a key sets that field
     * to 0, since getInt defaults to 0.
     */
    private void restoreInstanceState(Bundle inState) {
        if (inState != null) {
            mMode = inState.getInt(EXTRA_MODE);
            mDatasetGroupId = inState.getInt(EXTRA_DATASET_GROUP_ID);
            mTabType = inState.getInt(EXTRA_TAB_TYPE);
        }
    }

    /**
     * Written under the same keys as the arguments so restoreInstanceState can read either bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_MODE, mMode);
        outState.putInt(EXTRA_DATASET_GROUP_ID, mDatasetGroupId);
        outState.putInt(EXTRA_TAB_TYPE, mTabType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // With no container nothing is inflated and the view fields stay null, so the later
        // lifecycle methods depend on a container having been given.
        if (container != null) {
            view = inflater.inflate(R.layout.dataset_list_fragment, container, false);

            // A fresh permit for each created view, so a new view starts with no update marked as
            // running.
            mUpdateIsRunningSemaphore = new Semaphore(1);

            mShouldShowRefreshButton = false;
            // Starts as the empty string so onQueryTextChange can call equals on it, and so URIs
            // end with an encoded empty filter, that is just the trailing slash.
            mQuickSearchFilter = "";

            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.dataset_list_swipe_refresh_layout);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            // Pull-to-refresh is off on the intro screen; refresh from onResume and the menu item
            // can still start the same update.
            if (mMode == DatasetListActivity.MODE_INTRO) {
                mSwipeRefreshLayout.setEnabled(false);
            }

            mDatasetListView = (ListView) view.findViewById(R.id.dataset_list_dataset_list_view);
            // Hidden until a dataset loader returns rows; onLoadFinished makes it visible again.
            mDatasetListView.setVisibility(View.GONE);

            mEmptyTextView = ((TextView) view.findViewById(R.id.dataset_list_empty_view));
            // The empty view shows the loading text set in onCreateLoader and the no-data text set
            // in onLoadFinished.
            mDatasetListView.setEmptyView(mEmptyTextView);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreInstanceState(savedInstanceState);

        final Activity activity = getActivity();

        // Resolved here because it needs a context; its title labels the region dialog's negative
        // button and the action bar.
        mDatasetGroup = DatasetGroupEnum.findByIdCached(activity, mDatasetGroupId);

        mServerHelper = new BioGuideServerHelper(activity);
        mDbHelper = BioGuideDbHelper.getInstance(activity);
        mDeployHelper = new BioGuideDeployHelper();

        // Both adapters start with no cursor and get their data only through swapCursor in the
        // loader callbacks.
        mGroupAdapter = new DatasetGroupAdapter(activity, R.layout.dataset_list_group_item, null, 0);
        mDatasetAdapter = new DatasetListAdapter(activity, R.layout.dataset_list_dataset_item, null, 0);

        // Lets the filter and settings buttons inside each row take focus and clicks alongside the
        // row's own click listener.
        mDatasetListView.setItemsCanFocus(true);

        // The flag must be set before reloadLoaders so the next refresh knows the loaders were
        // just started.
        reloadCalledInOnCreate = true;
        reloadLoaders();
    }

    @Override
    public void onDestroy() {
        // Null when the view never reached onActivityCreated, hence the check.
        if (mDeployHelper != null) {
            mDeployHelper.disconnect(getActivity());
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from settings or detail screens re-evaluates the
        // server check and restarts the loaders.
        refresh();
    }


    /**
     * Decides, from the stored last-check time and the app's last update time, whether to fetch
     * the server list now, offer the refresh menu item, or do nothing, and then restarts the
     * loaders.
     */
    private void refresh() {
        long now = new Date().getTime();

        // The value is the epoch-millisecond string written by CheckForUpdateTask after a
        // successful server query.
        String lastUpdateStr = BioGuideInfo.findByKeyCached(getActivity(), BioGuideInfo.KEY_LAST_DATASETS_LIST_CHECK);
        int shouldCheck;
        if (lastUpdateStr == null) {
            shouldCheck = 2;           // never checked before
        } else {
            long lastListCheck = 0;
            try {
                // An unparsable stored value leaves 0, which is older than now minus 24 hours, so
                // the interval rule then asks for a refresh.
                lastListCheck = Long.valueOf(lastUpdateStr);
            } catch (NumberFormatException ex) {
                // leave lastListCheck = 0
            }

            long lastAppUpgrade = 0;
            try {
                // If the package cannot be found, lastAppUpgrade stays 0 and only the interval
                // rule below applies.
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo("com.quaratec", 0);
                if (packageInfo != null) {
                    lastAppUpgrade = packageInfo.lastUpdateTime;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // leave lastAppUpgrade = 0;
            }

            // Ranking: 2 means an app upgrade happened after the last list check, or no check was
            // ever stored, and it always refreshes. 1 means refresh only on wifi, otherwise show
            // the refresh menu item. 0 means do nothing. The 24-hour rule applies whenever no app
            // upgrade came after the last list check.
            if (lastAppUpgrade > lastListCheck) {
                // we have just upgraded the app!
                shouldCheck = 2;
            } else if (lastListCheck < now - UPDATE_LIMIT) {
                // it is a long time since last datasets list check:
                shouldCheck = 1;
            } else {
                // Example: with no app upgrade since the last check and a check three hours ago,
                // lastListCheck is greater than now minus 86,400,000, so nothing is scheduled; at
                // twenty-five hours it would become 1.
                shouldCheck = 0;
            }
        }

        // Level 2 refreshes on any network; onRefresh itself stops at once when there is no
        // connection.
        if (shouldCheck == 2) {
            Log.d(TAG, "Just upgraded the app -> checking for new dataset list");
            onRefresh();
        } else if (shouldCheck > 0 && BioGuideServerHelper.areWeOnWifi(getActivity())) {
            Log.d(TAG, "It's a long time since last checked whether dataset list update is available, connected to wifi -> downloading");
            onRefresh();
        } else if (shouldCheck > 0) {
            // When the menu has not been created yet, the flag lets onCreateOptionsMenu show the
            // item instead.
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setVisible(true);
            } else {
                mShouldShowRefreshButton = true;
            }
        }

        // Group mode never shows the group icon grid, even when a header was built earlier.
        if (mMode == DatasetListActivity.MODE_GROUP && mGroupGridLayout != null) {
            mGroupGridLayout.setVisibility(View.GONE);
        }

        // The reload is skipped only once, right after onActivityCreated; the flag is then cleared
        // so later resumes reload.
        if (!reloadCalledInOnCreate) {
            reloadLoaders();
        }
        reloadCalledInOnCreate= false;
    }

    /**
     * Restarting a loader throws away its previous cursor and builds a new query from the current
     * mode, group, tab, region and filter fields. Nothing happens while the fragment is not
     * attached.
     */
    private void reloadLoaders() {
        if (isAdded()) {
            LoaderManager lm = getLoaderManager();

            // The intro screen loads groups and installed datasets; the dataset loader runs there
            // only as the fallback started when no installed datasets come back.
            if (mMode == DatasetListActivity.MODE_INTRO) {
                if (mGroupGridLayout != null) {
                    mGroupGridLayout.setVisibility(View.VISIBLE);
                }
                lm.restartLoader(LOADER_GROUPS, null, this);
                lm.restartLoader(LOADER_INSTALLED_DATASETS, null, this);
            } else {
                lm.restartLoader(LOADER_DATASETS, null, this);
            }
        }
    }




    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.dataset_list_menu, menu);

        // The item is stored so refresh can show it later, and the pending flag is consumed here
        // so it is applied once.
        mRefreshMenuItem = menu.findItem(R.id.dataset_list_refresh);
        mRefreshMenuItem.setVisible(mShouldShowRefreshButton);
        mShouldShowRefreshButton = false;

        // Search and region choice are hidden on the intro screen, and no query listener is
        // attached there.
        if (mMode == DatasetListActivity.MODE_INTRO) {
            menu.findItem(R.id.dataset_list_search).setVisible(false);
            menu.findItem(R.id.dataset_list_region).setVisible(false);
        } else if (mMode == DatasetListActivity.MODE_GROUP) {
            menu.findItem(R.id.action_about).setVisible(false);
            // The region option only applies to the local group; onOptionsItemSelected also
            // ignores it for other groups.
            if (mDatasetGroupId != DatasetGroupEnum.LOCAL) {
                menu.findItem(R.id.dataset_list_region).setVisible(false);
            }

            final MenuItem searchMenu = menu.findItem(R.id.dataset_list_search);

            SearchView searchView = (SearchView) searchMenu.getActionView();
            searchView.setOnQueryTextListener(this);

            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            // The close button is found by the platform's resource name; if it is not found, the
            // SearchView keeps its default close behaviour.
            int searchCloseButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // clear the quick search filter when the search closes
                        onQueryTextChange("");
                        searchMenu.collapseActionView();
                    }
                });
            }
        }


        super.onCreateOptionsMenu(menu, inflater);

    }


    /**
     * Shows the region list from the regions loader as a dialog using the cursor's "name" column.
     * A null cursor, as passed from onLoaderReset, shows nothing. Both choices restart the dataset
     * loader so the list follows the new region, and they set the action bar title to match.
     */
    protected void onSearchByRegionSelected(final Cursor cursor) {
        if (cursor != null) {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dataset_list_select_region)
                .setCursor(cursor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog reports the clicked row index, so the cursor is moved there
                        // before the row is read into a Region.
                        cursor.moveToPosition(which);
                        final Region region = Region.fromCursor(cursor);
                        mRegion = region.id;
                        getLoaderManager().restartLoader(LOADER_DATASETS, null, DatasetListFragment.this);
                        ActionBar ab = getActivity().getActionBar();
                        if (ab != null) {
                            ab.setTitle(region.name);
                        }
                    }
                }, "name")
                .setNegativeButton(mDatasetGroup.title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRegion = 0;
                        getLoaderManager().restartLoader(LOADER_DATASETS, null, DatasetListFragment.this);
                        ActionBar ab = getActivity().getActionBar();
                        if (ab != null) {
                            ab.setTitle(mDatasetGroup.title);
                        }
                    }
                })
                .create()
                .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.dataset_list_refresh:
                onRefresh();
                return true;
            case R.id.dataset_list_region:
                // For non-local groups this returns false without passing the item on to the
                // superclass.
                if (mDatasetGroupId == DatasetGroupEnum.LOCAL) {
                    getLoaderManager().restartLoader(LOADER_REGIONS, null, DatasetListFragment.this);
                    return true;
                }
                return false;
            case R.id.action_settings:
                Intent startIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(startIntent);
                return true;
            case R.id.action_about:
                startIntent = new Intent(getActivity(), WebViewFromAssetsActivity.class);
                startIntent.putExtra(WebViewFromAssetsActivity.EXTRA_ASSET_PATH, "http/about.html");
                startIntent.putExtra(WebViewFromAssetsActivity.EXTRA_ASSET_TITLE, getString(R.string.about_title));
                startActivity(startIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the header with the group icon grid and the installed datasets bar, at most once:
     * only while the list has no header and the group adapter has rows. Columns are the list width
     * divided by the button size, floored, with a minimum of two; for example a 1080-pixel list
     * and 300-pixel buttons give 3 columns, and 7 groups then need ceil(7 / 3) = 3 rows.
     */
    private void addHeaderViewToDatasetListView(Activity activity) {
        if (mDatasetListView.getHeaderViewsCount() <= 0
                && mGroupAdapter != null && mGroupAdapter.getCount() != 0) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.dataset_list_header, null);

            mGroupGridLayout = (GridLayout) view.findViewById(R.id.dataset_list_group_grid_layout);

            int colCount = (int) Math.floor(mDatasetListView.getWidth() / getResources().getDimension(R.dimen.dataset_list_group_button_size));
            // A width of 0, before the list is laid out, or a very narrow list would give 0 or 1
            // column, so two columns are used instead.
            if (colCount <= 1) {
                colCount = 2;
            }

            int rowCount = (int) Math.ceil((double) mGroupAdapter.getCount() / colCount);
            mGroupGridLayout.setColumnCount(colCount);
            mGroupGridLayout.setRowCount(rowCount);

            for (int i = 0; i < mGroupAdapter.getCount(); i++) {
                // A null convertView makes the adapter create a new view for each group, since
                // these views live in the grid rather than being recycled by a list.
                View item = mGroupAdapter.getView(i, null, null);
                try {
                    mGroupGridLayout.addView(item);
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "IllegalArgumentException, row span probably exceeds the row count, whatever that means...");
                    return;
                }
            }

            mGroupGridLayout.requestLayout();

            Space space = (Space) view.findViewById(R.id.dataset_list_space);
            // The spacer is only shown on the intro screen.
            if (mMode == DatasetListActivity.MODE_INTRO) {
                space.setVisibility(View.VISIBLE);
            } else {
                space.setVisibility(View.GONE);
            }

            mAllDatasetsHeaderView = (LinearLayout) view.findViewById(R.id.dataset_list_all_datasets_header);
            // A null dataset makes onDatasetClick open the taxon list without a dataset
            // restriction.
            mAllDatasetsHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDatasetClick(null, null, BUTTON_TYPE_BROWSE);
                }
            });

            TextView titleView = ((TextView) mAllDatasetsHeaderView.findViewById(R.id.dataset_list_title));
            titleView.setText(R.string.dataset_list_installed_datasets);

            ImageButton filterButton = (ImageButton) mAllDatasetsHeaderView.findViewById(R.id.dataset_list_filter);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no dataset, the search screen opens without a preset search expression.
                    onDatasetClick(null, null, BUTTON_TYPE_FILTER);
                }
            });

            try {
                // If the list refuses the header, the failure is only logged and the header count
                // stays zero.
                mDatasetListView.addHeaderView(view);
            } catch (IllegalStateException ex) {
                Log.e(TAG, "IllegalStateException when adding header view!");
            }
        }
    }


    /**
     * Adds the rating banner as the list footer. onLoadFinished calls this only when the list has
     * no footer and no reaction is stored, so after either click below stores a value the banner
     * never comes back. A click opens the market URL when one exists and records "followed"; the
     * close button records "closed"; both hide and remove the footer.
     */
    private void addFooterViewToDatasetListView(Activity activity) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dataset_list_rate_banner, null);


        TextView titleView = ((TextView) view.findViewById(R.id.dataset_list_rate_banner_caption));
        titleView.setText(BioGuideDeployHelper.getLikelyMarketBanner());

        final String url = BioGuideDeployHelper.getLikelyMarketUrl();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    Intent startIntent = new Intent(Intent.ACTION_VIEW);
                    startIntent.setData(Uri.parse(url));
                    startActivity(startIntent);
                }

                BioGuideInfo.upsert(activity, BioGuideInfo.KEY_REACTED_ON_RATING_BANNER, "followed");

                view.setVisibility(View.GONE);
                mDatasetListView.removeFooterView(view);
            }
        });

        ImageView closeButton = (ImageView) view.findViewById(R.id.dataset_list_rate_banner_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BioGuideInfo.upsert(activity, BioGuideInfo.KEY_REACTED_ON_RATING_BANNER, "closed");

                view.setVisibility(View.GONE);
                mDatasetListView.removeFooterView(view);
            }
        });

        mDatasetListView.addFooterView(view);
    }


    /**
     * Chooses the screen to open by button type: details for settings, search for filter, taxon
     * list for browse. A non-null dataset limits search and browse to that one dataset's id, while
     * a null dataset, as from the header bar, opens them unrestricted.
     */
    private void onDatasetClick(BioGuideDataset dataset, DatasetDescription datasetDescription, int buttonType) {
        Intent intent;
        switch (buttonType) {
            case BUTTON_TYPE_SETTINGS:
                intent = new Intent(getActivity(), DatasetDetailActivity.class);
                if (dataset != null) intent.putExtra(DatasetDetailActivity.EXTRA_WHOLE_DATASET, dataset);
                if (datasetDescription != null) intent.putExtra(DatasetDetailActivity.EXTRA_WHOLE_DATASET_DESCRIPTION, datasetDescription);
                break;
            case BUTTON_TYPE_FILTER:
                intent = new Intent(getActivity(), SearchActivity.class);
                if (dataset != null) {
                    SearchExpression se = new SearchExpression();
                    se.put(SearchExpression.DATASETS, String.valueOf(dataset.id));
                    intent.putExtra(SearchActivity.EXTRA_SEARCH_EXPRESSION, se);
                }
                break;
            case BUTTON_TYPE_BROWSE:
                intent = new Intent(getActivity(), TaxonListActivity.class);
                if (dataset != null) {
                    SearchExpression se = new SearchExpression();
                    se.put(SearchExpression.DATASETS, String.valueOf(dataset.id));
                    intent.putExtra(TaxonListActivity.EXTRA_SEARCH, se);
                }
                break;
            default:
                throw new NoSuchElementException("Unknown button type: " + String.valueOf(buttonType));
        }

        startActivity(intent);
    }
    

    /**
     * Builds a content URI string per loader id and wraps it in a CursorLoader with no projection,
     * selection or sort order, so all filtering is carried in the URI path.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String uriString;

        switch (id) {
            case LOADER_GROUPS:
                uriString = DatasetGroupEnum.CONTENT_URI;
                break;
            case LOADER_INSTALLED_DATASETS:
                uriString = BioGuideDataset.CONTENT_URI_LIST_INSTALLED;
                break;
            case LOADER_DATASETS:
                // Each new dataset query hides the list and puts a waiting message in the empty
                // view until onLoadFinished decides what to show.
                mDatasetListView.setVisibility(View.GONE);
                if (mMode == DatasetListActivity.MODE_GROUP && mDatasetGroupId == DatasetGroupEnum.LOCAL) {
                    // this message is shown until the position is known
                    mEmptyTextView.setText(R.string.uni_getting_position);
                } else {
                    mEmptyTextView.setText(R.string.uni_loading);
                }

                switch (mMode) {
                    case DatasetListActivity.MODE_INTRO:
                        uriString = "content://bioguide/bioguide_dataset_recommended/group/0/";
                        if (mQuickSearchFilter != null) {
                            uriString += Uri.encode(mQuickSearchFilter);
                        }
                        break;
                    case DatasetListActivity.MODE_GROUP:
                        uriString = "content://bioguide/bioguide_dataset";
                        if (mDatasetGroupId == DatasetGroupEnum.LOCAL) {
                            uriString += "_local/region/" + mRegion;
                        } else {
                            switch (mTabType) {
                                case TAB_RECOMMENDED:
                                    uriString += "_recommended/group/" + mDatasetGroupId;
                                    break;
                                case TAB_GLOBAL:
                                    uriString += "/group/" + mDatasetGroupId;
                                    uriString += "/5";
                                    break;
                                case TAB_BY_LOCATION:
                                    uriString += "/group/" + mDatasetGroupId;
                                    uriString += "/3";
                                    break;
                                case TAB_BY_TAXONOMY:
                                    uriString += "/group/" + mDatasetGroupId;
                                    uriString += "/4";
                                    break;
                                default:
                                    throw new Resources.NotFoundException("Unknown tab tag: " + mTabType);
                            }
                        }
                        // The trailing slash is always written, so an empty filter still leaves a
                        // path ending in a slash.
                        uriString += "/";
                        if (mQuickSearchFilter != null) {
                            uriString += Uri.encode(mQuickSearchFilter);
                        }
                        break;
                    default:
                        // Any other mode queries the same recommended path as the intro screen.
                        uriString = "content://bioguide/bioguide_dataset_recommended/group/0/";
                        if (mQuickSearchFilter != null) {
                            uriString += Uri.encode(mQuickSearchFilter);
                        }
                        break;
                }
                break;
            case LOADER_REGIONS:
                uriString = "content://bioguide/region";
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + String.valueOf(id));
        }

        Uri uri = Uri.parse(uriString);
        Log.d(TAG, "Creating loader " + String.valueOf(id) + ": " + uriString);
        return new CursorLoader(getActivity(), uri, null, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "Loader " + String.valueOf(loader.getId()) + " finished");
        switch (loader.getId()) {
            case LOADER_GROUPS:
                // The header can only be built once the group cursor is in the adapter, because
                // the grid size depends on its row count.
                mGroupAdapter.swapCursor(data);
                addHeaderViewToDatasetListView(getActivity());
                break;
            case LOADER_INSTALLED_DATASETS:
                // fall through...
            case LOADER_DATASETS:
                if (data.getCount() == 0) {
                    // fallback for no installed datasets
                    if (loader.getId() == LOADER_INSTALLED_DATASETS) {
                        // On the intro screen an empty installed list starts the dataset loader,
                        // which there queries the recommended datasets; the break skips the
                        // adapter swap so the empty cursor is never shown.
                        getLoaderManager().restartLoader(LOADER_DATASETS, null, this);
                        break;
                    }

                    mDatasetListView.setVisibility(View.GONE);
                    mDatasetListView.setHeaderDividersEnabled(false);
                    if (mAllDatasetsHeaderView != null) {
                        mAllDatasetsHeaderView.setVisibility(View.GONE);
                    }

                    if (mEmptyTextView != null) {
                        // A non-empty search filter or group mode shows the no-data text; an intro
                        // screen with no filter shows an empty message.
                        if (mQuickSearchFilter != null && !mQuickSearchFilter.equals("")) {
                            mEmptyTextView.setText(R.string.uni_no_data);
                        } else if (mMode != DatasetListActivity.MODE_INTRO) {
                            mEmptyTextView.setText(R.string.uni_no_data);
                        } else {
                            mEmptyTextView.setText("");
                        }
                    }
                } else {
                    mDatasetListView.setVisibility(View.VISIBLE);
                    mDatasetListView.setHeaderDividersEnabled(true);
                    if (mAllDatasetsHeaderView != null) {
                        // The installed datasets bar is shown only above installed datasets, and
                        // hidden when the list holds the recommended or group results.
                        if (loader.getId() == LOADER_INSTALLED_DATASETS) {
                            mAllDatasetsHeaderView.setVisibility(View.VISIBLE);
                        } else if (mAllDatasetsHeaderView != null) {
                            mAllDatasetsHeaderView.setVisibility(View.GONE);
                        }
                    }

                    // The rating banner is added at most once and only while no reaction to it has
                    // been stored.
                    if ((mDatasetListView.getFooterViewsCount() == 0) &&
                            (BioGuideInfo.findByKeyCached(getActivity(), BioGuideInfo.KEY_REACTED_ON_RATING_BANNER) == null)) {
                        addFooterViewToDatasetListView(getActivity());
                    }
                }

                mDatasetAdapter.swapCursor(data);
                // The adapter is set again on every load, after any header or footer has been
                // added above.
                mDatasetListView.setAdapter(mDatasetAdapter);
                break;

            case LOADER_REGIONS:
                // The region cursor arrives only after the menu item starts this loader, and opens
                // the selection dialog.
                onSearchByRegionSelected(data);
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + String.valueOf(loader.getId()));
        }
    }

    /**
     * Detaches cursors from the adapters when a loader is reset, so no adapter keeps a cursor the
     * loader no longer owns.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "Loader " + String.valueOf(loader.getId()) + " reset");
        switch (loader.getId()) {
            case LOADER_GROUPS:
                mGroupAdapter.swapCursor(null);
                break;
            case LOADER_DATASETS:
                // fall through
            case LOADER_INSTALLED_DATASETS:
                mDatasetAdapter.swapCursor(null);
                break;
            case LOADER_REGIONS:
                onSearchByRegionSelected(null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + String.valueOf(loader.getId()));
        }
    }


    /**
     * Without a connection this only stops the spinner. Otherwise tryAcquire takes the permit
     * without waiting; when it is already taken, the call does nothing and the running chain keeps
     * the spinner.
     */
    @Override
    public void onRefresh() {
        if (!BioGuideServerHelper.isConnected(getActivity())) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else if (mUpdateIsRunningSemaphore.tryAcquire()) {
            mSwipeRefreshLayout.setRefreshing(true);
            new CheckForUpdateTask().execute();
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each text change.
        return false;
    }

    /**
     * The dataset loader is restarted only when the text really changes, so repeated events with
     * the same text cause no new query; true reports that the change was handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        boolean result = false;

        if (!mQuickSearchFilter.equals(newText)) {
            mQuickSearchFilter = newText;
            Log.d(TAG, "quick search: " + newText);
            getLoaderManager().restartLoader(LOADER_DATASETS, null, this);
            result = true;
        }

        return result;
    }


    /**
     * Fetches the server info in the background and stores the structure version, the list date
     * and the check time. On the main thread it compares the stored values and either ends the
     * chain or starts the download task.
     */
    private class CheckForUpdateTask extends AsyncTask<Void, Void, Boolean> {

        HashMap<String, String> mServerBioguideInfo;

        CheckForUpdateTask() {
            mServerBioguideInfo = new HashMap<>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "Downloading bioguide_info JSON update");
            // The helper fills the map; on a false result nothing is stored, so the last-check
            // time does not advance and the next resume may try again.
            boolean result = mServerHelper.requestBioguideInfo(mServerBioguideInfo);

            if (result) {
                String serverStructureVersion = mServerBioguideInfo.get(BioGuideInfo.KEY_SERVER_STRUCTURE_VERSION);
                if (serverStructureVersion != null) {
                    BioGuideInfo.upsert(getActivity(), BioGuideInfo.KEY_SERVER_STRUCTURE_VERSION, serverStructureVersion);
                }

                String serverDatasetsListDateStr = mServerBioguideInfo.get(BioGuideInfo.KEY_SERVER_DATASETS_LIST_DATE);
                if (serverDatasetsListDateStr != null) {
                    BioGuideInfo.upsert(getActivity(), BioGuideInfo.KEY_SERVER_DATASETS_LIST_DATE, serverDatasetsListDateStr);
                }

                // The check time is written only after a successful request and feeds the 24-hour
                // rule in refresh.
                long now = new Date().getTime();
                BioGuideInfo.upsert(getActivity(), BioGuideInfo.KEY_LAST_DATASETS_LIST_CHECK, String.valueOf(now));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A failed request ends the chain here, so the spinner stops and the permit is
            // released.
            if (!success) {
                mSwipeRefreshLayout.setRefreshing(false);
                mUpdateIsRunningSemaphore.release();
            } else {
                String serverStructureVersion = BioGuideInfo.findByKeyCached(getActivity(), BioGuideInfo.KEY_SERVER_STRUCTURE_VERSION);
                String serverDatasetsListDateStr = BioGuideInfo.findByKeyCached(getActivity(), BioGuideInfo.KEY_SERVER_DATASETS_LIST_DATE);
                String lastStructureVersion = BioGuideInfo.findByKeyCached(getActivity(), BioGuideInfo.KEY_LAST_STRUCTURE_VERSION);
                String lastUpdateStr = BioGuideInfo.findByKeyCached(getActivity(), BioGuideInfo.KEY_LAST_DATASETS_LIST_UPDATE);
                long serverDatasetsListDate, lastUpdate;
                if (serverDatasetsListDateStr == null) {
                    // A missing server date becomes Long.MAX_VALUE, which no stored update time
                    // can reach, so the list is downloaded.
                    serverDatasetsListDate = Long.MAX_VALUE;
                } else {
                    serverDatasetsListDate = Long.valueOf(serverDatasetsListDateStr);
                }
                if (lastUpdateStr == null) {
                    lastUpdate = 0;
                } else {
                    lastUpdate = Long.valueOf(lastUpdateStr);
                }

                // Both must hold to skip the download: the last local update is not older than the
                // server list date, and the stored structure version equals the server's. For
                // example, lastUpdate 1000, server date 900 and equal versions skip it; a null
                // stored version always downloads.
                if (lastUpdate >= serverDatasetsListDate && lastStructureVersion != null &&
                        lastStructureVersion.equals(serverStructureVersion)) {
                    // update not needed
                    mSwipeRefreshLayout.setRefreshing(false);
                    mUpdateIsRunningSemaphore.release();
                } else {
                    new DownloadAndUpdateDatasetsTask().execute();
                }
            }
        }
    }


    /**
     * Downloads the datasets with their descriptions, texts and blobs into the lists below, stamps
     * the update time and structure version on success, and then hands the lists to the database
     * helper.
     */
    private class DownloadAndUpdateDatasetsTask extends AsyncTask<Void, Void, Boolean> {

        List<BioGuideDataset> mDatasets = new ArrayList<>();
        List<DatasetDescription> mDatasetDescriptions = new ArrayList<>();
        List<DatasetText> mDatasetTexts = new ArrayList<>();
        List<TaxonBlob> mBlobs = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "Downloading bioguide_dataset JSON update");
            boolean result = mServerHelper.requestBioguideDatasetArray(mDatasets, mDatasetDescriptions,
                    mDatasetTexts, mBlobs);

            if (result) {
                long now = new Date().getTime();
                // These two values are the ones CheckForUpdateTask compares on the next check, so
                // storing them only on success keeps a failed download from marking the list as
                // current.
                BioGuideInfo.upsert(getActivity(), BioGuideInfo.KEY_LAST_DATASETS_LIST_UPDATE, String.valueOf(now));
                BioGuideInfo.upsert(getActivity(), BioGuideInfo.KEY_LAST_STRUCTURE_VERSION, String.valueOf(6));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                mSwipeRefreshLayout.setRefreshing(false);
                mUpdateIsRunningSemaphore.release();
            } else {
                // The database write runs asynchronously, and the callback ends the chain whatever
                // success value it receives. refresh runs before the release, so the permit is
                // still held and any onRefresh it triggers is refused; it also restarts the
                // loaders to show the new rows.
                mDbHelper.updateDatasetsAsync(mDatasets, mDatasetTexts, mDatasetDescriptions, mBlobs,
                        new BioGuideDbHelper.OnUpdateDatasetsFinishedCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                refresh();
                                mSwipeRefreshLayout.setRefreshing(false);
                                mUpdateIsRunningSemaphore.release();
                            }
                        });
            }
        }
    }


    /**
     * Binds one dataset row from the joined dataset and description columns of the cursor and
     * wires the row, filter and settings clicks to onDatasetClick.
     */
    private class DatasetListAdapter extends ResourceCursorAdapter {

        DatasetListAdapter(Context context, int layout, Cursor cursor, int flags) {
            super(context, layout, cursor, flags);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            final BioGuideDataset dataset = BioGuideDataset.fromCursor(cursor);
            final DatasetDescription datasetDescription = DatasetDescription.fromCursor(cursor);

            ImageView imageView = (ImageView) view.findViewById(R.id.dataset_list_thumbnail);
            // A blank 1x1 bitmap replaces whatever image a recycled row view still showed before
            // the thumbnail task runs.
            imageView.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

            if (dataset.thumbnail != null) {
                // The tag is set before the task starts on this view; without a thumbnail it is
                // cleared, so a recycled view keeps no tag from an earlier row.
                imageView.setTag(dataset.getThumbTag());
                new ImageLoadingAsyncTask(context, imageView, ImageLoadingAsyncTask.MODE_LIST_THUMBNAIL).execute();
            } else {
                imageView.setTag(null);
            }

            TextView titleView = ((TextView) view.findViewById(R.id.dataset_list_title));
            titleView.setText(datasetDescription.name);

            TextView subtitleView = ((TextView) view.findViewById(R.id.dataset_list_subtitle));
            // The star marks a local copy whose publish date is earlier than the server's.
            if (dataset.localDatePublished != null && dataset.localDatePublished.before(dataset.serverDatePublished)) {
                subtitleView.setText(datasetDescription.description + " *");
            } else {
                subtitleView.setText(datasetDescription.description);
            }


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Custom or downloaded datasets open the taxon list for that dataset; any
                    // other dataset opens its detail screen so it can be obtained first.
                    if (dataset.type == DatasetTypeEnum.CUSTOM || dataset.localDateDownloaded != null) {
                        onDatasetClick(dataset, datasetDescription, BUTTON_TYPE_BROWSE);
                    } else {
                        onDatasetClick(dataset, datasetDescription, BUTTON_TYPE_SETTINGS);
                    }
                }
            });

            ImageButton filterButton = ((ImageButton) view.findViewById(R.id.dataset_list_filter));

            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDatasetClick(dataset, datasetDescription, BUTTON_TYPE_FILTER);
                }
            });
            // Filter is shown when the dataset is downloaded or custom; for a dataset that is
            // neither, only the row click to details is offered.
            filterButton.setVisibility(dataset.localDateDownloaded == null && dataset.type != DatasetTypeEnum.CUSTOM ? View.GONE : View.VISIBLE);

            ImageButton settingsButton = ((ImageButton) view.findViewById(R.id.dataset_list_settings));
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDatasetClick(dataset, datasetDescription, BUTTON_TYPE_SETTINGS);
                }
            });
            // Settings is shown only for downloaded, non-custom datasets, so a custom dataset
            // shows the filter button but never the settings button.
            settingsButton.setVisibility(dataset.localDateDownloaded == null || dataset.type == DatasetTypeEnum.CUSTOM ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Binds one group as an icon button whose tag names the icon for the image task; a click opens
     * another DatasetListActivity in group mode with this group's id.
     */
    private class DatasetGroupAdapter extends ResourceCursorAdapter {

        DatasetGroupAdapter(Context context, int layout, Cursor cursor, int flags) {
            super(context, layout, cursor, flags);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            final DatasetGroupEnum group = DatasetGroupEnum.fromCursor(cursor);

            ImageButton button = ((ImageButton) view.findViewById(R.id.intro_item_image_view));
            button.setContentDescription(group.title);
            button.setTag("icon://" + group.icon);
            (new ImageLoadingAsyncTask(context, button, ImageLoadingAsyncTask.MODE_LIST_THUMBNAIL)).execute();

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DatasetListActivity.class);
                    intent.putExtra(DatasetListFragment.EXTRA_MODE, DatasetListActivity.MODE_GROUP);
                    intent.putExtra(DatasetListFragment.EXTRA_DATASET_GROUP_ID, group.id);
                    getActivity().startActivity(intent);
                }
            });
        }
    }

}
