package com.quaratec.bioguide.taxon;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.settings.SettingsActivity;

/**
 * Hosts TaxonFragments in taxon_fragment_container. It relays loads and taxon requests to the
 * visible one and updates the action bar when a taxon arrives.
 */
public class TaxonActivity extends Activity
        implements TaxonAbstractFragment.TaxonCallback, TaxonFragment.OnTaxonLoadedCallback {

    public static final String EXTRA_TAXON_ID = "extra_taxon_id";
    public static final String EXTRA_SEARCH = "extra_search";
    public static final String EXTRA_SEARCH_CURSOR_POSITION = "extra_search_cursor_position";
    public static final String EXTRA_SEARCH_CURSOR_COUNT = "extra_search_cursor_count";

    private ShareActionProvider mShareActionProvider;
    private Intent mShareIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.taxon_activity);

        final Bundle args = getIntent().getExtras();
        // Missing int extras read as 0.
        final int taxonId = args.getInt(EXTRA_TAXON_ID);
        final SearchExpression expression = args.getParcelable(EXTRA_SEARCH);
        final int searchCursorPosition = args.getInt(EXTRA_SEARCH_CURSOR_POSITION);
        final int searchCursorCount = args.getInt(EXTRA_SEARCH_CURSOR_COUNT);

        // Main TaxonFragment not added if TaxonActivity being recreated from state
        if (savedInstanceState == null) {
            // The first fragment uses the intent's cursor position, no tab type and tab 0. It
            // skips the existence check because no fragment exists yet.
            loadTaxon(taxonId, expression, null, 0, searchCursorPosition, searchCursorCount, false);
        }

        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.taxon_menu, menu);

        final MenuItem shareItem = menu.findItem(R.id.taxon_share);
        // Kept for onTaxonLoaded(). A taxon loaded earlier left its intent in mShareIntent.
        mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        mShareActionProvider.setShareIntent(mShareIntent);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final TaxonFragment taxonFrag = (TaxonFragment) getFragmentManager()
                .findFragmentById(R.id.taxon_fragment_container);

        switch (item.getItemId()) {
        // Global
        case R.id.action_settings:
            final Intent startIntent = new Intent(this, SettingsActivity.class);
            startActivity(startIntent);
            return true;

        // Navigation items, handled by the TaxonFragment
        case R.id.taxon_previous:
        case R.id.taxon_next:
            if (taxonFrag != null) {
                return taxonFrag.onActivityOptionsItemSelected(item);
            }
            break;
        }

        // fall thru
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getTaxon(final TaxonFragment.OnTaxonLoadedCallback callback) {
        // Pass the request through to the attached fragment
        final TaxonFragment fragment
                = (TaxonFragment) getFragmentManager().findFragmentById(R.id.taxon_fragment_container);
        if (fragment != null) {
            fragment.getTaxon(callback);
        } else {
            // Fragments call this from onActivityCreated(), so a fragment must already be attached
            // to the container.
            throw new IllegalStateException("getTaxon() called when no TaxonFragment attached");
        }
    }

    @Override
    public void loadTaxon(final int taxonId, final SearchExpression search,
            final String tabType, final int tabNr,
            final int searchCursorPosition, final int searchCursorCount,
            final boolean firstCheckIfExists) {
        TaxonFragment fragment
                = (TaxonFragment) getFragmentManager().findFragmentById(R.id.taxon_fragment_container);

        // The fragment checks the taxon first. The Runnable reloads with firstCheckIfExists false, so
        // the check runs once and cannot recurse.
        if (firstCheckIfExists && (fragment != null)) {
            fragment.checkIfTaxonExists(this, taxonId, new Runnable() {
                @Override
                public void run() {
                    loadTaxon(taxonId, search, tabType, tabNr,
                            searchCursorPosition, searchCursorCount, false);
                }
            }, null);
            return;
        }

        final Bundle args = new Bundle();
        args.putInt(EXTRA_TAXON_ID, taxonId);
        args.putParcelable(EXTRA_SEARCH, search);
        args.putString("extra_tab_type", tabType);
        args.putInt("extra_tab_nr", tabNr);
        args.putInt(EXTRA_SEARCH_CURSOR_POSITION, searchCursorPosition);
        args.putInt(EXTRA_SEARCH_CURSOR_COUNT, searchCursorCount);

        fragment = TaxonFragment.newInstance(args);

        // With a search cursor position the fragment replaces the current one directly; otherwise
        // it replaces it and goes onto the back stack.
        if (searchCursorPosition >= 0) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.taxon_fragment_container, fragment, "TaxonFragment")
                    .commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.taxon_fragment_container, fragment, "TaxonFragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onTaxonLoaded(final FullTaxon taxon) {
        // A new taxon was loaded into TaxonFragment
        final ActionBar ab = getActionBar();
        // A null taxon leaves the title and share intent unchanged.
        if ((ab != null) && (taxon != null)) {
            ab.setTitle(taxon.bestName);

            final Intent intent = mShareIntent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, taxon.bestName);
            // The shared text is only the taxon's best name.
            intent.putExtra(Intent.EXTRA_TEXT, taxon.bestName);
            intent.setType("text/plain");
            if (mShareActionProvider != null) {
                mShareActionProvider.setShareIntent(intent);
            }
        }
    }
}
