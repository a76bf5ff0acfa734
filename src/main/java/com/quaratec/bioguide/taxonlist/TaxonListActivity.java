/*
 * Hosts the taxon list and, on wide landscape screens, a detail pane, choosing the layout in
 * onCreate from the screen width. The search expression from the launching intent is passed to the
 * list fragment and also sets the action bar title. As TaxonCallback the activity loads taxa into
 * the detail pane, optionally after an existence check, and it throws if asked to do so in the
 * single-pane layout. onSaveInstanceState removes the detail fragment before state is saved, so it
 * is never restored.
 */
package com.quaratec.bioguide.taxonlist;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.WebViewFromAssetsActivity;
import com.quaratec.bioguide.search.SearchActivity;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.settings.SettingsActivity;
import com.quaratec.bioguide.taxon.TaxonAbstractFragment;
import com.quaratec.bioguide.taxon.TaxonFragment;

/**
 * Activity for a list of taxa
 */
public class TaxonListActivity extends Activity
        implements TaxonAbstractFragment.TaxonCallback,
        TaxonFragment.OnTaxonLoadedCallback {
    public final static String EXTRA_SEARCH = "search";
    public final static String EXTRA_POSITION = "position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras the search expression stays null. The fragment then receives null, and
        // the title falls back to the search title.
        Bundle bundle = getIntent().getExtras();
        SearchExpression searchExpression = null;
        if (bundle != null) {
            searchExpression = bundle.getParcelable(EXTRA_SEARCH);
        }

        boolean dualPane;
        // Minimal screen width in dp for the dual pane layout
        Configuration config = getResources().getConfiguration();
        // The limit dimension is in pixels, and dividing by density turns it into dp to compare
        // with screenWidthDp. For example, 1200px at density 2.0 gives 600dp, so a 640dp-wide
        // landscape screen gets two panes, while portrait never does.
        int limitWidthDp =
            Math.round(
                getResources().getDimension(R.dimen.taxonlist_two_fragments_limit)
                / getResources().getDisplayMetrics().density
            );
        dualPane = (config.screenWidthDp >= limitWidthDp && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (dualPane) {
            setContentView(R.layout.taxonlist_activity_with_detail);
        } else {
            setContentView(R.layout.taxonlist_activity_only_list);
        }

        Bundle fragmentArgs = new Bundle(1);
        fragmentArgs.putParcelable(EXTRA_SEARCH, searchExpression);

        TaxonListFragment taxonListFragment = TaxonListFragment.newInstance(fragmentArgs);
        // This runs on every onCreate, recreation included, so any restored list fragment is
        // replaced by a new one built from the intent's search.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container_list, taxonListFragment, "TaxonListFragment")
                .commit();

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.show();
            if (searchExpression == null) {
                ab.setTitle(getResources().getString(R.string.taxonlist_activity_title_search));
            } else {
                // A "search_title" entry in the expression overrides the generic title.
                if (searchExpression.containsKey("search_title")) {
                    ab.setTitle(searchExpression.get("search_title"));
                } else {
                    ab.setTitle(getResources().getString(R.string.taxonlist_activity_title_other));
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Remove TaxonFragment from the screen if loaded (attached) previously
        FragmentManager fragmentManager = getFragmentManager();
        // The detail fragment is removed, and the transaction executed at once, before super saves
        // state. Otherwise the saved state would keep it, and restoring it into a single-pane
        // layout would find no container_detail.
        Fragment detailFragment = fragmentManager.findFragmentById(R.id.container_detail);
        if (detailFragment != null) {
            fragmentManager.beginTransaction().remove(detailFragment).commit();
            fragmentManager.executePendingTransactions();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                Intent startIntent = new Intent(this, SettingsActivity.class);
                startActivity(startIntent);
                break;
            case R.id.action_about:
                startIntent = new Intent(this, WebViewFromAssetsActivity.class);
                startIntent.putExtra("asset", "http/about.html");
                startIntent.putExtra("title", getString(R.string.about_title));
                startActivity(startIntent);
                break;
            case R.id.menu_taxon_list_filter:
                startIntent = new Intent(this, SearchActivity.class);
                startActivity(startIntent);
                break;
            default:
                // Unrecognised menu ids go to the base class, which decides the returned value.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void getTaxon(TaxonFragment.OnTaxonLoadedCallback callback) {
        TaxonFragment taxonFragment = (TaxonFragment) getFragmentManager().findFragmentById(R.id.container_detail);
        if (taxonFragment != null) {
            taxonFragment.getTaxon(callback);
        } else {
            // Only valid in the dual-pane layout after a taxon has been loaded into the detail
            // pane.
            throw new IllegalStateException("getTaxon() called when no TaxonFragment attached");
        }
    }

    @Override
    public void loadTaxon(final int taxonId, final SearchExpression searchExpression, final String tabType, final int tabNr, final int searchCursorPosition, final int searchCursorCount, boolean firstCheckIfExists) {
        TaxonFragment taxonFragment = (TaxonFragment) getFragmentManager().findFragmentById(R.id.container_detail);

        // When a check is asked for and a detail fragment exists, that fragment checks the id. On
        // success the runnable calls back with false, so the second pass builds the fragment. The
        // very first taxon, with no fragment yet, loads without a check.
        if (firstCheckIfExists && taxonFragment != null) {
            // Check the taxon first, then load it without checking again
            taxonFragment.checkIfTaxonExists(this, taxonId, new Runnable() {
                @Override
                public void run() {
                    loadTaxon(taxonId, searchExpression, tabType, tabNr, searchCursorPosition, searchCursorCount, false);
                }
            }, null);
        } else {
            // Each load builds a fresh fragment. Nothing carries over from the previous one except
            // what these arguments hold.
            Bundle args = new Bundle();
            args.putInt("extra_taxon_id", taxonId);
            args.putParcelable("extra_search", searchExpression);
            args.putString("extra_tab_type", tabType);
            args.putInt("extra_tab_nr", tabNr);
            args.putInt("extra_search_cursor_position", searchCursorPosition);
            args.putInt("extra_search_cursor_count", searchCursorCount);

            taxonFragment = TaxonFragment.newInstance(args);
            FragmentManager fragmentManager = getFragmentManager();

            // The detail container must be in the layout. Its absence means the single pane
            // layout.
            if (findViewById(R.id.container_detail) == null ) {
                // Checked after the fragment is built but before any transaction, so nothing is
                // committed into a missing container.
                throw new RuntimeException("TaxonListActivity.loadTaxon() was called in single pane layout.");
            }

            // A non-negative cursor position replaces the fragment without a back stack entry. A
            // negative one, such as -1 from a link, replaces it and records the step so Back
            // returns to the previous taxon.
            if (searchCursorPosition >= 0) {
                fragmentManager.beginTransaction()
                    .replace(R.id.container_detail, taxonFragment, "TaxonFragment")
                    .commit();
            } else {
                fragmentManager.beginTransaction()
                    .replace(R.id.container_detail, taxonFragment, "TaxonFragment")
                    .addToBackStack(null)
                    .commit();
            }

        }
    }

    /**
     * Called when the taxon is loaded; shows its name as the title
     */
    @Override
    public void onTaxonLoaded(FullTaxon taxon) {
        // A null taxon leaves the current title unchanged.
        ActionBar ab = getActionBar();
        if (ab != null) {
            if (taxon != null) {
                ab.setTitle(taxon.bestName);
            }
        }
    }
}
