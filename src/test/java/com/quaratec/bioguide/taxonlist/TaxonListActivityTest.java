/*
 * Drives TaxonListActivity under Robolectric with the sample birds dataset and checks what the
 * list shows. It covers the count line, row names, ranks and thumbnails, quick search, the four
 * sort modes, the collapsible taxonomy tree, favourites and descendants from the long-press menu,
 * the empty state with no dataset, and a wide landscape layout with a detail pane. Each test first
 * installs or downloads the dataset and opens a list. It then acts through menu items, clicks or
 * dialog items. Before asserting, it lets background work settle through Sample.idle, waitFor or
 * the count helper.
 */
package com.quaratec.bioguide.taxonlist;

import static com.quaratec.bioguide.Sample.waitFor;
import static com.quaratec.bioguide.Taxa.list;
import static com.quaratec.bioguide.Taxa.menu;
import static com.quaratec.bioguide.Taxa.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.Taxa;
import com.quaratec.bioguide.datasets.DatasetDetailActivity;
import com.quaratec.bioguide.datasets.DatasetListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TaxonListActivityTest {

    /**
     * Casts whatever view has this id inside the row to TextView, so the id must name a TextView
     * in that row; an id the row lacks gives a null view and a NullPointerException on getText.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The count line once a (re)load has ended. */
    private static String count(TaxonListActivity list) throws Exception {
        // Looked up once, so the lambda below polls the same view while a load runs.
        TextView count = list.findViewById(R.id.taxon_list_count);
        // Passes a non-empty count text to waitFor as the condition, which the helper treats as
        // the end of a load.
        waitFor(() -> count.length() > 0);
        return count.getText().toString();
    }

    /** The common names of the first rows. */
    private static String names(TaxonListActivity list, int rows) {
        ListView view = list.findViewById(R.id.taxon_list);
        // Builds a comma-joined string, for example "Eurasian blue tit, Great tit, Tits" for three
        // rows; zero rows gives an empty string.
        String names = "";
        for (int i = 0; i < rows; i++) {
            // The separator is added only before the second and later names, so there is no
            // leading or trailing comma.
            names += (i > 0 ? ", " : "") + text(row(view, i), R.id.taxon_list_common_name);
        }
        return names;
    }

    private static SearchView search(TaxonListActivity list) {
        // The menu item is looked up afresh on each call, so repeated calls in one test reach the
        // same search item.
        MenuItem item = menu(list).findItem(R.id.menu_taxon_list_search);
        // Expands the action view before fetching it, so the SearchView is open when the test sets
        // a query.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void browsingADatasetListsItsTaxaWithThumbnailNamesRankAndCount() throws Exception {
        // Takes the full path from dataset detail to the list: start, download the birds data,
        // then press browse.
        Sample.start();
        DatasetDetailActivity dataset = Sample.detail(Sample.BIRDS);
        Sample.download(dataset, R.id.dataset_detail_download_data_button);
        dataset.findViewById(R.id.dataset_detail_browse_button).performClick();
        // Opens the list from the intent the detail screen started, rather than with a null intent
        // as the other tests do.
        TaxonListActivity list = list(shadowOf(dataset).getNextStartedActivity());
        assertEquals("Taxon list", list.getActionBar().getTitle());
        // Read directly rather than through count(), so this assertion relies on the load having
        // ended once the download step returns.
        assertEquals("7 taxa found", ((TextView) list.findViewById(R.id.taxon_list_count)).getText().toString());
        View row = row(list.findViewById(R.id.taxon_list), 3);
        assertEquals("Great tit", text(row, R.id.taxon_list_common_name));
        assertEquals("Parus major", text(row, R.id.taxon_list_scientific_name));
        assertEquals("species", text(row, R.id.taxon_list_rank));
        ImageView thumbnail = row.findViewById(R.id.taxon_list_image);
        // The thumbnail carries its blob path as its view tag, which identifies the image before
        // any bitmap arrives.
        assertEquals("blob://thumbnails/parus_major.png", thumbnail.getTag());
        // The cast assumes the drawable is a BitmapDrawable on every poll of the condition.
        waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() > 1); // fetched online
        // A freshly downloaded dataset has no favourites, so the favourite marker on the row is
        // hidden.
        assertEquals(View.GONE, row.findViewById(R.id.taxonlist_favourite).getVisibility());
    }

    @Test
    public void quickSearchFiltersOnSubmitOrAsTyped() throws Exception {
        Sample.install(false, Sample.BIRDS);
        // A null intent opens the list as a plain search, hence the "Search results" title rather
        // than "Taxon list".
        TaxonListActivity list = list(null);
        assertEquals("Search results", list.getActionBar().getTitle());
        // Passing false only sets the text, without submitting the query.
        search(list).setQuery("tit", false);
        Sample.idle();
        assertEquals("7 taxa found", count(list)); // typing alone does not search
        // Passing true submits, which narrows the seven taxa to the three matching "tit".
        search(list).setQuery("tit", true);
        assertEquals("3 taxa found", count(list));
        // commit() writes synchronously, so the preference is in place before the next setQuery
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("pref_ui_search_as_you_type", true).commit();
        search(list).setQuery("black", false);
        // With search-as-you-type on, the unsubmitted query now filters by itself.
        assertEquals("1 taxon found", count(list));
        assertEquals("Common blackbird", names(list, 1));
    }

    @Test
    public void sortModesOrderTheRows() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonListActivity list = list(null);
        search(list).setQuery("tit", true);
        assertEquals("3 taxa found", count(list));
        assertEquals("Eurasian blue tit, Great tit, Tits", names(list, 3));
        shadowOf(list).clickMenuItem(R.id.menu_taxonlist_mode_list_scientific);
        // Called only to wait for the reload; the count text is not checked here.
        count(list);
        assertEquals("Eurasian blue tit, Tits, Great tit", names(list, 3)); // Cyanistes, Paridae, Parus
        shadowOf(list).clickMenuItem(R.id.menu_taxonlist_mode_list_score);
        count(list);
        assertEquals("Tits, Great tit, Eurasian blue tit", names(list, 3)); // the shortest name matches best
        shadowOf(list).clickMenuItem(R.id.menu_taxonlist_mode_list_common);
        count(list);
        // Returning to common-name order gives back the order first seen after the search.
        assertEquals("Eurasian blue tit, Great tit, Tits", names(list, 3));
    }

    @Test
    public void taxonomyTreeBranchesCollapseAndExpand() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonListActivity list = list(null);
        shadowOf(list).clickMenuItem(R.id.menu_taxonlist_mode_list_taxonomy);
        // Switching to the tree view reloads the list, so this waits for the count line before
        // reading rows.
        count(list);
        ListView view = list.findViewById(R.id.taxon_list);
        View family = row(view, 2);
        assertEquals("Tits (Paridae) - Family", text(family, R.id.taxonlist_name));
        // Robolectric's default mdpi density makes one dp one pixel, so depth 2 at 16 dp a step
        // gives 32 pixels of left padding.
        assertEquals(2 * 16, family.getPaddingLeft()); // depth 2, 16 dp a step
        family.findViewById(R.id.taxonlist_expand).performClick();
        Sample.idle();
        // After the collapse, position 3 no longer holds a species row, so it has no common-name
        // view.
        assertNull(row(view, 3).findViewById(R.id.taxon_list_common_name)); // Parus major hidden
        assertEquals("Thrushes (Turdidae) - Family", text(row(view, 5), R.id.taxonlist_name));
        // Row 2 is looked up again because the list may have rebuilt its row views after the
        // collapse.
        row(view, 2).findViewById(R.id.taxonlist_expand).performClick();
        Sample.idle();
        assertEquals("Great tit", text(row(view, 3), R.id.taxon_list_common_name));
    }

    @Test
    public void longPressAddsToAndRemovesFromFavourites() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonListActivity list = list(null);
        // In the default common-name order, position 3 is the great tit.
        row(list.findViewById(R.id.taxon_list), 3).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Great tit", shadowOf(menu).getTitle().toString());
        // Outside the tree view the long-press menu has two entries, and the first adds a
        // favourite.
        assertArrayEquals(new CharSequence[]{"Add to favourites", "Show descendants"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        Sample.idle();
        // The row is fetched again after idling, because the list redraws its rows once the change
        // is stored.
        assertEquals(View.VISIBLE, row(list.findViewById(R.id.taxon_list), 3).findViewById(R.id.taxonlist_favourite).getVisibility());
        // A second activity shows the marker too, which proves the favourite is read back from
        // storage and not kept only in the first list.
        TaxonListActivity again = list(null); // stored
        View row = row(again.findViewById(R.id.taxon_list), 3);
        assertEquals(View.VISIBLE, row.findViewById(R.id.taxonlist_favourite).getVisibility());
        row.performLongClick();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        // For a taxon that is already a favourite, the first menu entry turns into removal.
        assertEquals("Remove from favourites", shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(0);
        Sample.idle();
        // Clicking that entry hides the marker again in the second list.
        assertEquals(View.GONE, row(again.findViewById(R.id.taxon_list), 3).findViewById(R.id.taxonlist_favourite).getVisibility());
    }

    @Test
    public void longPressInTheTreeCollapsesAndExpandsAllDescendants() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonListActivity list = list(null);
        shadowOf(list).clickMenuItem(R.id.menu_taxonlist_mode_list_taxonomy);
        count(list);
        ListView view = list.findViewById(R.id.taxon_list);
        row(view, 1).performLongClick(); // Passeriformes
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // In the tree view the long-press menu gains the collapse and expand entries between the
        // favourite and descendants entries.
        assertArrayEquals(new CharSequence[]{"Add to favourites", "Collapse all", "Expand all", "Show descendants"},
                shadowOf(menu).getItems());
        // Entry 1 is "Collapse all".
        shadowOf(menu).clickOnItem(1);
        Sample.idle();
        // With every branch below Passeriformes collapsed, none of positions 2 to 6 carries an
        // expand control.
        for (int i = 2; i < 7; i++) {
            assertNull(row(view, i).findViewById(R.id.taxonlist_expand));
        }
        row(view, 1).performLongClick();
        // Entry 2 is "Expand all", which reopens every branch below Passeriformes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Sample.idle();
        // The blackbird is back at position 6 only when the whole subtree is expanded again.
        assertEquals("Common blackbird", text(row(view, 6), R.id.taxon_list_common_name));
    }

    @Test
    public void showDescendantsListsThemUnderTheTaxonsName() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonListActivity list = list(null);
        // In the default common-name order, position 6 is the Tits family.
        row(list.findViewById(R.id.taxon_list), 6).performLongClick(); // Tits
        // Entry 1 is "Show descendants", since the menu outside the tree view has only two
        // entries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The descendants open in a new list activity started from this one.
        TaxonListActivity descendants = list(shadowOf(list).getNextStartedActivity());
        assertEquals("Tits", descendants.getActionBar().getTitle());
        assertEquals("3 taxa found", count(descendants)); // the family and its two species
        assertEquals("Eurasian blue tit, Great tit, Tits", names(descendants, 3));
    }

    @Test
    public void withNoDatasetTheEmptyListLinksToTheDatasetList() throws Exception {
        // No dataset is installed here; setup() drives the activity through create, start and
        // resume.
        TaxonListActivity list = Robolectric.buildActivity(TaxonListActivity.class).setup().get();
        TextView empty = list.findViewById(R.id.taxon_list_empty_view);
        // The empty view's text appears only after the load finds nothing, so the test waits for
        // any text first.
        waitFor(() -> empty.length() > 0);
        assertEquals("No dataset installed. Tap here to get one.", empty.getText().toString());
        empty.performClick();
        // Tapping the empty view starts DatasetListActivity.
        assertEquals(DatasetListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void wideLandscapeShowsEachChosenTaxonBesideTheMarkedRow() throws Exception {
        // The qualifiers give a 960 dp wide landscape screen, so the chosen taxon opens in the
        // detail container beside the list.
        Sample.install(false, Sample.BIRDS);
        Taxa.sound();
        TaxonListActivity list = list(null);
        ListView view = list.findViewById(R.id.taxon_list);
        row(view, 3).performClick();
        // The action bar title switches to the chosen taxon's name once the detail has loaded.
        waitFor(() -> "Great tit".equals(list.getActionBar().getTitle()));
        ViewGroup detail = list.findViewById(R.id.container_detail);
        assertNotNull(detail.findViewById(R.id.taxon_sliding_tabs));
        // The clicked row becomes the checked item and is also shown as activated.
        assertEquals(3, view.getCheckedItemPosition());
        assertTrue(row(view, 3).isActivated());
        row(view, 2).performClick(); // a second taxon replaces the first in the pane
        waitFor(() -> "Eurasian blue tit".equals(list.getActionBar().getTitle()));
        // The sliding tabs view holds its tab strip as its first child, whose children are the
        // individual tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) list.findViewById(R.id.taxon_sliding_tabs)).getChildAt(0);
        waitFor(() -> tabs.getChildCount() > 0);
        ListView summary = list.findViewById(R.id.taxon_summary_listview);
        waitFor(() -> summary.getCount() > 0);
        // The first summary row of the blue tit gives its scientific name with authority.
        assertEquals("Cyanistes caeruleus (Linnaeus, 1758)", text(row(summary, 0), R.id.taxon_summary_item_value_textview));
    }
}
