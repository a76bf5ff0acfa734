/*
 * Drives the search screen as a user would and checks the search expression it hands to the taxon
 * list. The static helpers open the screen, switch tabs, scroll to rows, open choice dialogs, tick
 * choices and confirm them; SearchItemsTest reuses them. Most steps wait or idle the main looper
 * because tab contents, dialogs and lists fill asynchronously. `search` taps the Search button and
 * checks that the taxon list is started. `expression` then turns the intent's SearchExpression
 * into a key-sorted string, so tests can compare it with one literal.
 */
package com.quaratec.bioguide.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.database.BioGuideContentProvider;
import com.quaratec.bioguide.datasets.DatasetListActivity;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.TreeMap;

/** The search screen (helpers also used by searchitem.SearchItemsTest). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** The search screen as the taxon list's filter menu opens it. */
    public static ActivityController<SearchActivity> openFromTaxonList() {
        // Opens the real path into the search screen: the taxon list's filter menu item starts an
        // intent, and the search activity is built from that intent, so it receives whatever
        // extras the list passes.
        TaxonListActivity list = Robolectric.buildActivity(TaxonListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_taxon_list_filter);
        // setup() runs create, start, resume and visible, so the returned controller holds a
        // screen that is already laid out.
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /** Taps a tab's title and returns its item list once it has at least the given rows. */
    public static ListView tab(SearchActivity search, int position, int rows) throws Exception {
        ((ViewGroup) ((ViewGroup) search.findViewById(R.id.search_sliding_tabs)).getChildAt(0)).getChildAt(position).performClick();
        // The click only asks the pager to switch; the fragment's view may not exist yet, and its
        // list may still be filling, so the helper asks the adapter for the fragment directly.
        SearchPagerAdapter adapter = (SearchPagerAdapter) ((ViewPager) search.findViewById(R.id.search_viewpager)).getAdapter();
        // Polls until the fragment has a view and that list holds at least `rows` items; a smaller
        // count would let a test read rows that are not loaded yet.
        Sample.waitFor(() -> adapter.getFragment(position).getView() != null
                && ((ListView) adapter.getFragment(position).getView()).getCount() >= rows);
        return (ListView) adapter.getFragment(position).getView();
    }

    /** Scrolls the item list to a row and returns the row's view. */
    public static View row(ListView list, int position) {
        // setSelection scrolls so the row is laid out, and idling runs the pending layout pass;
        // without it the row's view may not exist yet.
        list.setSelection(position);
        Sample.idle();
        // A ListView only has child views for visible rows, so the child index is the adapter
        // position minus the first visible position. For example, position 8 with first visible 5
        // is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The label and the value text of a row. */
    public static String text(View row) {
        ViewGroup group = (ViewGroup) row;
        // Gives "label: value" from the row's first two TextViews, e.g. "Cap shape: Any" for an
        // untouched choice row.
        return ((TextView) group.getChildAt(0)).getText() + ": " + ((TextView) group.getChildAt(1)).getText();
    }

    /** Taps a choice row and returns the choice list of the dialog it opens. */
    public static ListView choices(View row) throws Exception {
        // Remembers the current latest dialog, so the wait below ends only when the tap has opened
        // a new one, not on a dialog left from an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row.performClick();
        Sample.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        Sample.idle();
        // The dialog's choices are the first child of its custom content frame.
        return (ListView) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** Checks the choice at a position of an open choice list. */
    public static CheckBox check(ListView choices, int position) {
        // performClick toggles the box, so calling this twice on one position leaves it unchecked
        // again.
        CheckBox box = row(choices, position).findViewById(R.id.search_item_multiple_choice_item_checkbox);
        box.performClick();
        Sample.idle();
        return box;
    }

    /** Drags a range bar's thumb from its right end to the middle. */
    public static void dragMaxToMiddle(View bar) {
        // Touches 16 dp in from the right edge, converted to pixels with the display density, to
        // land on the max thumb rather than the min one; y = 10 is inside the bar.
        float right = bar.getWidth() - 16 * bar.getResources().getDisplayMetrics().density; // the max thumb
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, 10, 0));
        // DOWN, MOVE and UP share one timestamp; the bar only sees the sequence of positions,
        // ending at half the width.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 10, 0));
    }

    /**
     * Confirms the latest dialog with its positive button, then idles so the row's summary and the
     * stored choice update before the next step.
     */
    public static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sample.idle();
    }

    /** Taps Search; returns the intent it starts (the taxon list with the expression). */
    public static Intent search(SearchActivity search) {
        search.findViewById(R.id.search_ok).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        // Fails at once if Search started anything other than the taxon list.
        assertEquals(TaxonListActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The expression the taxon list is started with, sorted by key. */
    public static String expression(Intent list) {
        // Copying the entries into a TreeMap makes toString list keys in sorted order, so the
        // result does not depend on the expression's own iteration order.
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> entry
                : ((SearchExpression) list.getParcelableExtra(TaxonListActivity.EXTRA_SEARCH)).entrySet()) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted.toString();
    }

    /**
     * Checks the title, the item rows of the fungi and plants tabs in their untouched "Any" state,
     * and that the About menu starts a screen with the about page's asset and title extras.
     */
    @Test
    public void fourTabsWithTheirItemsAndTheAboutMenu() throws Exception {
        SearchActivity search = openFromTaxonList().get();
        assertEquals(search.getString(android.R.string.search_go), search.getActionBar().getTitle());
        // Tab 2 must reach 2 rows and tab 3 must reach 3 before their rows are read.
        ListView fungi = tab(search, 2, 2);
        assertEquals("Cap shape: Any", text(row(fungi, 0)));
        assertEquals("Hymenophore: Any", text(row(fungi, 1)));
        ListView plants = tab(search, 3, 3);
        assertEquals("Flower - Colour: Any", text(row(plants, 0)));
        assertEquals("Fruit - Colour: Any", text(row(plants, 1)));
        assertEquals("Growth habit: Any", text(row(plants, 2)));

        shadowOf(search).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(search).getNextStartedActivity();
        assertEquals("http/about.html", about.getStringExtra("asset"));
        assertEquals(search.getString(R.string.about_title), about.getStringExtra("title"));
    }

    /**
     * Text typed on the general tab and a choice ticked on another tab must end up in one
     * expression; the taxon list opened with it must then find exactly one taxon.
     */
    @Test
    public void searchMergesTheTabsAndOpensTheTaxonListWithTheMatchingTaxa() throws Exception {
        Sample.install(false, Sample.BIRDS, Sample.TREES);
        DatasetListActivity home = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        // The dataset list fills asynchronously, so the filter button is only tapped once it
        // exists.
        Sample.waitFor(() -> home.findViewById(R.id.dataset_list_filter) != null);
        home.findViewById(R.id.dataset_list_filter).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView general = tab(search, 0, 11);
        ((TextView) row(general, 1).findViewById(R.id.search_item_simple_text_value)).setText("tit");
        check(choices(row(tab(search, 1, 11), 1)), 1); // Population trend: Stable
        ok();

        Intent intent = search(search);
        // Both tabs contribute to one map: the typed "tit" under text and the ticked choice under
        // its trait key.
        assertEquals("{text=tit, trait10,2,-1=2}", expression(intent));
        TaxonListActivity list = Robolectric.buildActivity(TaxonListActivity.class, intent).setup().get();
        TextView count = list.findViewById(R.id.taxon_list_count);
        // The count label is empty until the asynchronous query finishes.
        Sample.waitFor(() -> count.getText().length() > 0);
        assertEquals("1 taxon found", count.getText().toString());
        Cursor taxon = (Cursor) ((ListView) list.findViewById(R.id.taxon_list)).getAdapter().getItem(0);
        assertEquals("Great tit", taxon.getString(taxon.getColumnIndexOrThrow("common_name")));
    }

    /**
     * A dataset row's own filter button must open the search with that dataset preselected, and
     * the choices must survive the activity going to the background and coming back.
     */
    @Test
    public void aDatasetsFilterOpensWithThatDatasetChosenAndEveryTabKeepsItsChoices() throws Exception {
        Sample.install(false, Sample.TREES);
        DatasetListActivity home = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        ListView datasets = home.findViewById(R.id.dataset_list_dataset_list_view);
        // Waits for more than one row, because the test taps the second child.
        Sample.waitFor(() -> datasets.getChildCount() > 1);
        datasets.getChildAt(1).findViewById(R.id.dataset_list_filter).performClick(); // Forest trees
        ActivityController<SearchActivity> controller =
                Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ListView general = tab(controller.get(), 0, 11);
        // The preselection is applied asynchronously, so the test waits until the row's summary
        // names the dataset.
        Sample.waitFor(() -> text(row(general, 0)).equals("Datasets: Forest trees"));
        ListView installed = choices(row(general, 0)); // with their thumbnails
        assertEquals("Forest trees", ((TextView) installed.getChildAt(0).findViewById(R.id.search_item_multiple_choice_item_textview)).getText());
        assertTrue(((CheckBox) installed.getChildAt(0).findViewById(R.id.search_item_multiple_choice_item_checkbox)).isChecked());
        ok();
        check(choices(row(tab(controller.get(), 1, 11), 2)), 0); // IUCN status: Least concern
        ok();
        assertEquals("{datasets=2, trait11,1,-1=1}", expression(search(controller.get())));

        // Runs the lifecycle the activity goes through when the user returns from the taxon list;
        // the expression must be unchanged, with no choice lost or added twice.
        controller.pause().stop().restart().start().resume(); // back from the taxon list
        Sample.idle();
        assertEquals("{datasets=2, trait11,1,-1=1}", expression(search(controller.get())));
    }

    /**
     * Choices made on several tabs must survive switching tabs, because pages are recreated, and a
     * full recreate as on rotation.
     */
    @Test
    public void choicesAreKeptAcrossTabsAndOnRotation() throws Exception {
        ActivityController<SearchActivity> controller = openFromTaxonList();
        ListView general = tab(controller.get(), 0, 11);
        check(choices(row(general, 8)), 0); // Colour: Black
        ok();
        row(general, 6).findViewById(R.id.search_item_checkbox_value).performClick(); // Occurs here
        ((TextView) row(general, 1).findViewById(R.id.search_item_simple_text_value)).setText("oak");
        check(choices(row(tab(controller.get(), 3, 3), 2)), 0); // Growth habit
        ok();
        // Dragging the length bar's max thumb to the middle gives the "to0.316" entry checked
        // below.
        dragMaxToMiddle(row(tab(controller.get(), 1, 11), 4).findViewById(R.id.search_item_range_value)); // Length
        general = tab(controller.get(), 0, 11);
        assertEquals("oak", ((TextView) row(general, 1).findViewById(R.id.search_item_simple_text_value)).getText().toString());
        assertEquals("Colour: Black", text(row(general, 8)));

        // recreate() destroys the activity and builds a new one from its saved state, as a
        // rotation does.
        controller.recreate();
        Sample.idle();
        general = tab(controller.get(), 0, 11);
        assertEquals("oak", ((TextView) row(general, 1).findViewById(R.id.search_item_simple_text_value)).getText().toString());
        // The regex cuts the max length after 0.316 (the value is √0.1 = 0.31622…), so extra
        // floating-point digits do not affect the comparison.
        assertEquals("{here=1, text=oak, trait111,1,-1=1, trait40,2,2=to0.316, trait40,8,-1=1}",
                expression(search(controller.get())).replaceAll("(0\\.316)\\d+", "$1"));
    }

    /**
     * With coarse location granted but both GPS and network providers off, ticking "Occurs here"
     * must make the taxon list show its no-data message.
     */
    @Test
    public void occursHereWithEveryLocationSourceOffFindsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.setupContentProvider(BioGuideContentProvider.class, "bioguide"); // the app started so
        SearchActivity search = openFromTaxonList().get();
        row(tab(search, 0, 11), 6).findViewById(R.id.search_item_checkbox_value).performClick(); // Occurs here
        TaxonListActivity list = Robolectric.buildActivity(TaxonListActivity.class, search(search)).setup().get();
        TextView empty = list.findViewById(R.id.taxon_list_empty_view);
        // Waits for the empty view to carry the no-data string.
        Sample.waitFor(() -> empty.getText().toString().equals(list.getString(R.string.uni_no_data)));
    }
}
