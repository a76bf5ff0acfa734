/*
 * Hosts the search tabs in a ViewPager with sliding tab headers and runs the combined search. The
 * expression from the intent extras goes to SearchPagerAdapter for the tabs. The search button
 * asks each tab for its own expression, merges them into one and starts TaxonListActivity with it,
 * and tabs report changes through onSearchExpressionChanged.
 */
package com.quaratec.bioguide.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.WebViewFromAssetsActivity;
import com.quaratec.bioguide.settings.SettingsActivity;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;
import com.example.android.common.view.SlidingTabLayout;

public class SearchActivity extends Activity implements SearchAbstractFragment.SearchCallback {

    /**
     * Same key string as the fragment's constant; here it is read from the starting intent's
     * extras.
     */
    public final static String EXTRA_SEARCH_EXPRESSION = "search_expression";

    private SearchExpression mSearchExpression;

    private SearchPagerAdapter mSearchPagerAdapter = null;
    private SlidingTabLayout mSlidingTabLayout;

    private void restoreInstanceState(Bundle inState) {
        if (inState != null) {
            // A missing extra leaves the field null, and the tabs then start from a null
            // expression.
            mSearchExpression = inState.getParcelable(EXTRA_SEARCH_EXPRESSION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreInstanceState(getIntent().getExtras());

        setContentView(R.layout.search_activity);

        mSearchPagerAdapter =
                new SearchPagerAdapter(this, getFragmentManager(), mSearchExpression);

        ViewPager viewPager = (ViewPager) findViewById(R.id.search_viewpager);
        // Every tab stays instantiated, so that after a rotation the search still finds the choices
        // of tabs not shown again.
        viewPager.setOffscreenPageLimit(mSearchPagerAdapter.getCount() - 1);
        viewPager.setAdapter(mSearchPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.search_sliding_tabs);
        mSlidingTabLayout.setViewPager(viewPager);
        mSlidingTabLayout.setCustomTabColorizer(mSearchPagerAdapter);

        Button searchButton = (Button) findViewById(R.id.search_ok);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(SearchActivity.this, TaxonListActivity.class);
                // Built at click time from the tabs' current state and passed as a Parcelable
                // under the key search.
                startIntent.putExtra("search", buildSearchExpression());
                startActivity(startIntent);
            }
        });

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.show();
            ab.setTitle(getResources().getString(android.R.string.search_go));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    /**
     * Merges every tab's expression; mergeWith throws IllegalArgumentException if two tabs write
     * one key with different values. A title is kept only if one tab supplies it and the result
     * has at most two keys: a title plus one trait keeps it (size 2), a title plus two criteria
     * drops it (size 3). Titles are also removed from the tabs' own expressions, which their next
     * build rewrites.
     */
    private SearchExpression buildSearchExpression() {
        SearchExpression result = new SearchExpression();
        SearchExpression subExpression;
        SearchAbstractFragment fragment;

        boolean removeTitles = false;
        for (int i = 0; i < mSearchPagerAdapter.getCount(); i++) {
            fragment = (SearchAbstractFragment) mSearchPagerAdapter.getFragment(i);

            // A tab for which no fragment is returned contributes nothing.
            if (fragment != null) {
                subExpression = fragment.buildSearchExpression();

                if (subExpression != null) {
                    if (result.containsKey(SearchExpression.SEARCH_TITLE)
                            && subExpression.containsKey(SearchExpression.SEARCH_TITLE)) {
                        result.remove(SearchExpression.SEARCH_TITLE);
                        // From here on every later tab's title is removed as well, so no title
                        // survives.
                        removeTitles = true;
                    }
                    if (removeTitles) {
                        subExpression.remove(SearchExpression.SEARCH_TITLE);
                    }

                    result.mergeWith(subExpression);
                }
            }
        }

        if (result.containsKey(SearchExpression.SEARCH_TITLE) && result.size() > 2) {
            result.remove(SearchExpression.SEARCH_TITLE);
        }
        mSearchExpression = result;
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        Intent startIntent;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                startIntent = new Intent(this, SettingsActivity.class);
                startActivity(startIntent);
                break;
            case R.id.action_about:
                startIntent = new Intent(this, WebViewFromAssetsActivity.class);
                // The about page is loaded from the app's assets at this path.
                startIntent.putExtra("asset", "http/about.html");
                startIntent.putExtra("title", getString(R.string.about_title));
                startActivity(startIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSearchExpressionChanged() {
        // Registers the adapter as colorizer again, the only response to a tab's change.
        mSlidingTabLayout.setCustomTabColorizer(mSearchPagerAdapter);
    }
}
