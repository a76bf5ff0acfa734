/*
 * Robolectric tests of the dataset list screens: the home screen with its installed datasets, the
 * group screens reached from its grid, their tabs, region picker and quick search, and where
 * tapping a row leads. A screen is opened by clicking a grid button and building a new activity
 * from the intent that click started. The list of the pager's current page is then read back
 * through its adapter as dataset names. rows waits until loading has finished, so assertions see
 * either real rows or the final empty text. texts, list, rows and row are package-visible.
 */
package com.quaratec.bioguide.datasets;

import static com.quaratec.bioguide.Sample.BIRDS;
import static com.quaratec.bioguide.Sample.idle;
import static com.quaratec.bioguide.Sample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.database.BioGuideDataset;
import com.quaratec.bioguide.database.BioGuideInfo;
import com.quaratec.bioguide.search.SearchActivity;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatasetListScreensTest {

    /** The home screen's group button at this position tapped: the group's screen it starts. */
    private static DatasetListActivity group(int position) throws Exception {
        // The activity returned by Sample.start serves as the home screen whose grid is clicked.
        return group(Sample.start(), position);
    }

    private static DatasetListActivity group(DatasetListActivity home, int position) throws Exception {
        GridLayout grid = home.findViewById(R.id.dataset_list_group_grid_layout);
        grid.getChildAt(position).findViewById(R.id.intro_item_image_view).performClick();
        // Robolectric does not start the next activity by itself, so the intent recorded by the
        // click is taken and a new activity is built and set up from it.
        DatasetListActivity group = Robolectric.buildActivity(DatasetListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waiting for the rows here means every caller gets a group screen whose first page has
        // finished loading.
        rows(group);
        return group;
    }

    /** The texts of a view group's children (or of their dataset_list_title). */
    static List<String> texts(ViewGroup parent) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Children that are TextViews give their own text, as tab and dialog rows do in these
            // tests; any other child has to contain a dataset_list_title view.
            TextView title = child instanceof TextView ? (TextView) child : child.findViewById(R.id.dataset_list_title);
            texts.add(title.getText().toString());
        }
        return texts;
    }

    /** The list of the screen's current page. */
    static ListView list(DatasetListActivity screen) {
        ViewPager pager = screen.findViewById(R.id.dataset_list_viewpager);
        // The pager adapter holds the page fragments, so the list is looked up in the view of the
        // fragment at the current item.
        return ((DatasetListPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView()
                .findViewById(R.id.dataset_list_dataset_list_view);
    }

    /** The dataset names the current page lists once loaded, or its empty text. */
    static List<String> rows(DatasetListActivity screen) throws Exception {
        ListView list = list(screen);
        TextView empty = (TextView) list.getEmptyView();
        // The loading text and the getting-position text are both interim states of the empty
        // view. The wait ends when the list shows, or when the empty text has moved past both of
        // them.
        String loading = screen.getString(R.string.uni_loading), position = screen.getString(R.string.uni_getting_position);
        waitFor(() -> list.getVisibility() == View.VISIBLE
                || !empty.getText().toString().equals(loading) && !empty.getText().toString().equals(position));
        List<String> names = new ArrayList<>();
        // When the list is hidden, the empty text becomes the only entry, so a page without data
        // reads as a one-element list holding, for example, the no-data string.
        if (list.getVisibility() != View.VISIBLE) {
            names.add(empty.getText().toString());
        }
        // Header and footer views are skipped. With one header, one footer and two datasets,
        // getCount is 4 and i takes the values 1 and 2.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so it exists even if
            // the list never laid it out.
            names.add(name(list.getAdapter().getView(i, null, list)));
        }
        return names;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.dataset_list_title)).getText().toString();
    }

    /** The list's row of the dataset of this name, as the list's adapter makes it. */
    static View row(ListView list, String name) {
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name(row).equals(name)) return row;
        }
        // No match fails the test, with the missing name as the message.
        throw new AssertionError(name);
    }

    @Test
    public void groupShowsRecommendedAndOneTabPerTypeOfTheGroup() throws Exception {
        DatasetListActivity birds = group(0);
        assertEquals("Birds", birds.getActionBar().getTitle());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) birds.findViewById(R.id.dataset_list_sliding_tabs)).getChildAt(0);
        assertEquals(Arrays.asList("Recommended", "By location", "By taxonomy", "Global"), texts(tabs));
        assertEquals(Arrays.asList("Garden birds"), rows(birds));
        tabs.getChildAt(1).performClick(); // by location: regional checklists (type 3)
        // Idling lets the tab change reach the pager before rows reads the page.
        idle();
        assertEquals(Arrays.asList("Garden birds"), rows(birds));
        tabs.getChildAt(3).performClick(); // global checklists (type 5): none of birds
        idle();
        assertEquals(Arrays.asList(birds.getString(R.string.uni_no_data)), rows(birds));
    }

    /** Picks the region at this position in the region dialog of the local group's screen. */
    private static void pickRegion(DatasetListActivity local, int position) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(local).clickMenuItem(R.id.dataset_list_region);
        // The wait compares against the dialog seen before the click, since the region dialog
        // appears asynchronously and a stale dialog would otherwise be used.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Czech Republic", "Germany"), texts(dialog.getListView()));
        // A negative position presses the dialog's negative button instead of picking a region;
        // the local test uses this to go back to the position-based list.
        if (position < 0) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            shadowOf(dialog).clickOnItem(position);
        }
        idle();
    }

    @Test
    public void localGroupListsTheDatasetsOfThePickedRegion() throws Exception {
        DatasetListActivity local = group(3);
        // The local group has no tabs; its list depends on a region or a position, and neither is
        // known at first.
        assertEquals(View.GONE, local.findViewById(R.id.dataset_list_sliding_tabs).getVisibility());
        assertEquals(Arrays.asList(local.getString(R.string.uni_no_data)), rows(local)); // no position known
        pickRegion(local, 0);
        assertEquals("Czech Republic", local.getActionBar().getTitle());
        assertEquals(Arrays.asList("Garden birds", "Mushrooms"), rows(local));
        pickRegion(local, -1); // the group's own button: back to the position
        assertEquals("Local", local.getActionBar().getTitle());
        assertEquals(Arrays.asList(local.getString(R.string.uni_no_data)), rows(local));
    }

    @Test
    public void quickSearchNarrowsTheListAndTheCloseButtonClearsIt() throws Exception {
        DatasetListActivity local = group(3);
        pickRegion(local, 0);
        SearchView search = (SearchView) shadowOf(local).getOptionsMenu().findItem(R.id.dataset_list_search).getActionView();
        // The search view is expanded first, and queries are set with submit false, so the list
        // has to filter on text changes alone.
        search.setIconified(false);
        search.setQuery("mush", false);
        assertEquals(Arrays.asList("Mushrooms"), rows(local));
        // One extra character leaves no match, so the page falls back to its no-data text.
        search.setQuery("mushx", false);
        assertEquals(Arrays.asList(local.getString(R.string.uni_no_data)), rows(local));
        // The close button belongs to the platform's SearchView layout, so its id is resolved by
        // name at run time. Clearing the query brings both datasets back.
        search.findViewById(local.getResources().getIdentifier("android:id/search_close_btn", null, null)).performClick();
        assertEquals(Arrays.asList("Garden birds", "Mushrooms"), rows(local));
    }

    /** The launcher screen once its list of installed datasets has loaded (its empty text starts blank). */
    private static DatasetListActivity home() throws Exception {
        // The test waits on the list becoming visible rather than calling rows, so a blank empty
        // text cannot end the wait before loading has finished.
        DatasetListActivity home = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        ListView list = list(home);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        return home;
    }

    @Test
    public void homeListsTheInstalledDatasetsWhoseHeaderBrowsesAndFiltersThemAll() throws Exception {
        Sample.install(false, BIRDS);
        DatasetListActivity home = home();
        assertEquals(Arrays.asList("Garden birds"), rows(home));
        // With a dataset installed, the intro heading hides and the all-datasets header shows.
        assertEquals(View.GONE, home.findViewById(R.id.dataset_list_heading).getVisibility());
        View header = home.findViewById(R.id.dataset_list_all_datasets_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(TaxonListActivity.class.getName(), browse.getComponent().getClassName());
        assertFalse(browse.hasExtra("search")); // all installed datasets
        header.findViewById(R.id.dataset_list_filter).performClick();
        Intent filter = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), filter.getComponent().getClassName());
        // Neither intent carries a search extra, so browsing and filtering both start over all
        // installed datasets.
        assertFalse(filter.hasExtra("search_expression"));

        ListView list = list(home);
        assertEquals(home.getString(R.string.dataset_list_rate_google),
                ((TextView) home.findViewById(R.id.dataset_list_rate_banner_caption)).getText().toString());
        // Closing the banner drops the list's footer count to zero and stores closed under
        // reacted_on_rating_banner.
        home.findViewById(R.id.dataset_list_rate_banner_close_button).performClick();
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("closed", BioGuideInfo.findByKeyCached(home, "reacted_on_rating_banner"));
    }

    @Test
    public void rowOpensAnInstalledDatasetsTaxaOrAnothersDetail() throws Exception {
        Sample.install(false, BIRDS);
        DatasetListActivity home = home();
        // The row comes from the adapter, so its click, filter and settings handlers act as they
        // would on screen, and each starts an activity that the shadow records.
        View birds = row(list(home), "Garden birds");
        birds.performClick();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(TaxonListActivity.class.getName(), browse.getComponent().getClassName());
        // The datasets filter in both intents is the string 1, the same id the settings intent
        // carries in whole_dataset.
        assertEquals("1", ((SearchExpression) browse.getParcelableExtra("search")).get("datasets"));
        birds.findViewById(R.id.dataset_list_filter).performClick();
        Intent filter = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals("1", ((SearchExpression) filter.getParcelableExtra("search_expression")).get("datasets"));
        birds.findViewById(R.id.dataset_list_settings).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(1, ((BioGuideDataset) settings.getParcelableExtra("whole_dataset")).id);

        // The group is opened from this home screen, which still has the birds dataset installed;
        // grid position 1 opens the plants group.
        DatasetListActivity plants = group(home, 1);
        View row = row(list(plants), "Forest trees");
        // Forest trees is not installed here, so its row hides filter and settings, and a click
        // opens the detail screen of dataset 2 instead of its taxa.
        assertEquals(View.GONE, row.findViewById(R.id.dataset_list_filter).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.dataset_list_settings).getVisibility());
        row.performClick();
        Intent detail = shadowOf(plants).getNextStartedActivity();
        assertEquals(DatasetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, ((BioGuideDataset) detail.getParcelableExtra("whole_dataset")).id);
    }
}
