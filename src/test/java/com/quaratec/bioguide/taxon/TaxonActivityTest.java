/*
 * Checks the taxon detail screen for sample taxa opened from the whole taxon list: its summary
 * rows, media, taxonomy, text and links pages, and its menu actions. Private helpers read the tab
 * titles, wait for a web page's HTML and flatten the summary list into "title: value" lines, while
 * Taxa's helpers open the list and the detail and switch tabs. Much of the screen fills
 * asynchronously, so tests wait on titles, drawables or loaded HTML. Links inside web pages are
 * exercised by calling the page's WebViewClient directly with a URL and reading the intent it
 * starts, or the taxon it then shows.
 */
package com.quaratec.bioguide.taxon;

import static com.quaratec.bioguide.Sample.waitFor;
import static com.quaratec.bioguide.Taxa.detail;
import static com.quaratec.bioguide.Taxa.list;
import static com.quaratec.bioguide.Taxa.row;
import static com.quaratec.bioguide.Taxa.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.Taxa;
import com.quaratec.bioguide.datasets.DatasetDetailActivity;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;
import com.quaratec.bioguide.ui.AudioController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The detail screen, opened from the whole list (rows: see Taxa). */
@RunWith(RobolectricTestRunner.class)
public class TaxonActivityTest {

    private static String tabs(TaxonActivity detail) {
        // Tab titles are the children of the first child of the sliding tab strip, joined with ",
        // ".
        ViewGroup tabs = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.taxon_sliding_tabs)).getChildAt(0);
        String titles = "";
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles += (i > 0 ? ", " : "") + ((TextView) tabs.getChildAt(i)).getText();
        }
        return titles;
    }

    /** The HTML a page's web view shows, once it holds the text. */
    private static String html(View page, String text) throws Exception {
        WebView web = (WebView) page;
        // A page may be loaded more than once, so this waits for the last loaded data to contain
        // the expected text, not just for any load.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The summary's rows, "title: value" each (a button's value in brackets), scrolled through. */
    private static String summary(TaxonActivity detail) {
        ListView list = detail.findViewById(R.id.taxon_summary_listview);
        String rows = "";
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is scrolled into view before it is read, since only visible rows have
            // views.
            View row = row(list, i);
            TextView value = row.findViewById(R.id.taxon_summary_item_value_textview);
            TextView button = row.findViewById(R.id.taxon_summary_item_value_button);
            rows += ((TextView) row.findViewById(R.id.taxon_summary_item_title_textview)).getText() + ": "
                    + (value.getVisibility() == View.VISIBLE ? value.getText() : "[" + button.getText() + "]") + "\n";
        }
        return rows;
    }

    /**
     * Row 2 of the list is the blue tit, which carries traits, a synonym, a list and a dataset, so
     * every kind of summary row appears.
     */
    @Test
    public void summaryShowsNamesRanksTraitsSynonymsListsAndDatasets() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonActivity detail = detail(list(null), 2);
        assertEquals("Eurasian blue tit", detail.getActionBar().getTitle());
        assertEquals("Scientific name: Cyanistes caeruleus (Linnaeus, 1758)\n"
                + "In English: Eurasian blue tit\n"
                + "Taxonomic rank: Species\n"
                + "Extinction: Extant\n"
                + "Population trend: Increasing\n"
                + "IUCN status: Least concern\n"
                + "Habitat: Deciduous forest\n"
                + "Diet: Insectivore\n"
                + "Migration: Resident\n"
                + "Weight: 0.317–0.423 oz\n"
                + "Length: 4.13–4.72 in\n"
                + "Wingspan: 6.69–7.87 in\n"
                + "Synonym: Parus caeruleus\n"
                + "Member of list: Birds at the feeder\n"
                + "Member of dataset: [Garden birds]\n", summary(detail));
        ListView list = detail.findViewById(R.id.taxon_summary_listview);
        ImageView trend = row(list, 4).findViewById(R.id.taxon_summary_item_icon);
        // The tag holds the icon URI; the drawable itself arrives later, so its width is awaited.
        assertEquals("icon://enum_trait_value/trend_up.png", trend.getTag());
        waitFor(() -> trend.getDrawable().getIntrinsicWidth() > 1);
        ImageView status = row(list, 5).findViewById(R.id.taxon_summary_item_icon);
        // The status row shows a colour swatch as its background once loaded.
        waitFor(() -> status.getBackground() instanceof ColorDrawable);
        assertEquals(0xFF60C659, ((ColorDrawable) status.getBackground()).getColor());
        // Row 14 is the dataset row, whose button opens the dataset with id 1.
        row(list, 14).findViewById(R.id.taxon_summary_item_value_button).performClick();
        Intent dataset = shadowOf(detail).getNextStartedActivity();
        assertEquals(DatasetDetailActivity.class.getName(), dataset.getComponent().getClassName());
        assertEquals(1, dataset.getIntExtra("dataset_id", 0));
    }

    /**
     * The summary lists name groups in the order of the preferred languages, and reopening after
     * swapping them swaps the groups.
     */
    @Test
    public void nameGroupsFollowThePreferredLanguages() throws Exception {
        Sample.install(false, Sample.BIRDS);
        Taxa.sound();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_ui_taxon_list_view_mode", "list-scientific") // Parus major: row 3
                .putString("pref_ui_primary_language", "de").putString("pref_ui_secondary_language", "en").commit();
        TaxonListActivity list = list(null);
        String summary = summary(detail(list, 3));
        assertTrue(summary, summary.contains("Auf Deutsch: Kohlmeise\nIn English: Great tit\n"));
        // The preferences are changed between openings; the second detail must read the new order.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("pref_ui_primary_language", "en").putString("pref_ui_secondary_language", "de").commit();
        summary = summary(detail(list, 3));
        assertTrue(summary, summary.contains("In English: Great tit\nAuf Deutsch: Kohlmeise\n"));
    }

    /**
     * The media tab lists both images, with their blob URIs as tags and their captions, followed
     * by a sound row whose controller becomes enabled once prepared.
     */
    @Test
    public void mediaTabShowsTheImagesAndTheSound() throws Exception {
        Sample.install(true, Sample.BIRDS);
        Taxa.sound();
        View page = tab(detail(list(null), 3), "Media");
        ListView media = page.findViewById(R.id.taxon_media_listview);
        for (int i = 0; i < 2; i++) {
            View row = row(media, i);
            ImageView image = row.findViewById(R.id.taxon_media_thumb_imageview);
            waitFor(() -> image.getDrawable() != null);
            // Images are numbered from 1, so row i shows image i + 1.
            assertEquals("blob://wikicommons/Parus_major_" + (i + 1) + ".png", image.getTag());
        }
        assertEquals("Great tit at a feeder\nAuthor: BioGuide sample",
                ((TextView) row(media, 1).findViewById(R.id.taxon_media_text)).getText().toString());
        View sound = row(media, 2);
        AudioController controller = sound.findViewById(R.id.taxon_media_audio_controller);
        assertEquals(View.VISIBLE, controller.getVisibility());
        waitFor(controller::isEnabled); // prepared
        assertEquals("Great tit song\nAuthor: BioGuide sample",
                ((TextView) sound.findViewById(R.id.taxon_media_text)).getText().toString());
    }

    /**
     * The Tits page links its parent and children; a list_children link opens the taxon list
     * limited to descendants, and an id link loads that taxon in the same screen.
     */
    @Test
    public void taxonomyTabLinksToParentsChildrenAndDescendants() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonActivity detail = detail(list(null), 6); // Tits
        WebView page = (WebView) tab(detail, "Taxonomy");
        String html = html(page, "Child taxa");
        assertTrue(html, html.contains("<h3>Parent taxa</h3>Order <a href=\"http://bioguide/id/102\">Perching birds</a>"));
        assertTrue(html, html.contains("<h3>Child taxa</h3>Species <a href=\"http://bioguide/id/105\">Eurasian blue tit</a>"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://bioguide/list_children/103");
        // The started intent carries a SearchExpression with descendant_of set to the taxon id
        // from the URL.
        SearchExpression descendants = shadowOf(detail).getNextStartedActivity().getParcelableExtra(TaxonListActivity.EXTRA_SEARCH);
        assertEquals("103", descendants.get("descendant_of"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://bioguide/id/105");
        waitFor(() -> "Eurasian blue tit".equals(detail.getActionBar().getTitle()));
    }

    /**
     * Following a parent link replaces the shown taxon in this activity, and Back returns to the
     * previous taxon rather than closing the screen.
     */
    @Test
    public void taxonomyParentLinkOpensTheParentAndBackReturns() throws Exception {
        Sample.install(false, Sample.BIRDS);
        Taxa.sound();
        TaxonActivity detail = detail(list(null), 3); // Great tit
        WebView page = (WebView) tab(detail, "Taxonomy");
        html(page, "Parent taxa");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://bioguide/id/103");
        waitFor(() -> "Tits".equals(detail.getActionBar().getTitle()) && summary(detail).startsWith("Scientific name: Paridae"));
        // After the switch the tabs are rebuilt for the parent, starting again with Summary.
        assertTrue(tabs(detail), tabs(detail).startsWith("Summary, "));
        Shadow.directlyOn(detail, Activity.class, "onBackPressed"); // Back as on a device (Robolectric's only finishes)
        waitFor(() -> "Great tit".equals(detail.getActionBar().getTitle()) && summary(detail).startsWith("Scientific name: Parus major"));
    }

    /**
     * A taxon with a text gets a tab titled with its name, and the page links the app's
     * stylesheet.
     */
    @Test
    public void aTextHasItsTabWithTheStyleAndFindInPage() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonActivity detail = detail(list(null), 2);
        assertEquals("Summary, Media, Taxonomy, Eurasian blue tit, Links", tabs(detail));
        String html = html(tab(detail, "Eurasian blue tit"), "A small tit");
        assertTrue(html, html.contains("<link rel=\"stylesheet\" href=\"file:///android_asset/http/style.css\""));
        MenuItem find = Taxa.menu(detail).findItem(R.id.menu_taxon_search);
        find.expandActionView();
        ((SearchView) find.getActionView()).setQuery("tit", false);
        shadowOf(detail).clickMenuItem(R.id.taxon_next); // the next match, not the next taxon
        // Waits about one second, 20 × 50 ms, so a switch to another taxon would have had time to
        // show in the title.
        for (int i = 0; i < 20; i++) { // time enough to load another taxon
            Thread.sleep(50);
            Sample.idle();
        }
        assertEquals("Eurasian blue tit", detail.getActionBar().getTitle());
    }

    @Test
    public void linksTabHasADataSourceButton() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonActivity detail = detail(list(null), 2);
        WebView page = (WebView) tab(detail, "Links");
        String html = html(page, "link_button");
        // The data source button is an anchor with class link_button wrapping the source's icon
        // from the assets.
        assertTrue(html, html.contains("<a href=\"https://en.wikipedia.org/wiki/Eurasian_blue_tit\" class=\"link_button\">"
                + "<div class=\"button_content\"><img src=\"file:///android_asset/icons/enum_data_source/wikipedia.png\""));
        // Handing the link to the WebViewClient makes the screen open the URL in a viewing app.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://en.wikipedia.org/wiki/Eurasian_blue_tit");
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Eurasian_blue_tit", browser.getDataString());
    }

    /**
     * The iNaturalist button's link carries the scientific name, and tapping it starts an insert
     * intent titled with the decoded name.
     */
    @Test
    public void iNaturalistButtonGivesTheScientificName() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonActivity detail = detail(list(null), 2);
        WebView page = (WebView) tab(detail, "Links");
        assertTrue(html(page, "iNaturalist").contains("<a href=\"http://inaturalist/Cyanistes caeruleus\""));
        // the web view hands the link over percent-encoded
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://inaturalist/Cyanistes%20caeruleus");
        // The %20 from the URL is decoded back to a space in the title extra.
        Intent observation = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, observation.getAction());
        assertEquals("Cyanistes caeruleus", observation.getStringExtra(Intent.EXTRA_TITLE));
    }

    /**
     * From row 1, Next steps to row 2 and Previous steps back; Previous is enabled because row 1
     * is not the first row.
     */
    @Test
    public void previousAndNextStepThroughTheList() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonActivity detail = detail(list(null), 1);
        assertEquals("Common blackbird", detail.getActionBar().getTitle());
        assertTrue(Taxa.menu(detail).findItem(R.id.taxon_previous).isEnabled());
        shadowOf(detail).clickMenuItem(R.id.taxon_next);
        waitFor(() -> "Eurasian blue tit".equals(detail.getActionBar().getTitle()));
        shadowOf(detail).clickMenuItem(R.id.taxon_previous);
        waitFor(() -> "Common blackbird".equals(detail.getActionBar().getTitle()));
    }

    @Test
    public void eachTabHasItsCredits() throws Exception {
        Sample.install(false, Sample.BIRDS);
        TaxonActivity detail = detail(list(null), 2);
        // Pairs of tab title and the title expected on the first row of that tab's credits dialog.
        String[][] credits = {{"Summary", "Extinction"}, {"Media", "Eurasian blue tit"}, {"Eurasian blue tit", "Eurasian blue tit"}};
        for (String[] tab : credits) {
            tab(detail, tab[0]);
            shadowOf(detail).clickMenuItem(R.id.menu_taxon_credits);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Credits", shadowOf(dialog).getTitle().toString());
            ListAdapter rows = ((ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getAdapter();
            View first = rows.getView(0, null, new ListView(detail));
            assertEquals(tab[0], tab[1], ((TextView) first.findViewById(R.id.copyrighted_item_dialog_item_title)).getText().toString());
            // Dismisses the dialog so the next iteration reads the new latest one.
            dialog.dismiss();
        }
        tab(detail, "Links");
        // The Links tab has nothing to credit, so the credits item is hidden there.
        assertFalse(Taxa.menu(detail).findItem(R.id.menu_taxon_credits).isVisible()); // nothing to credit
    }

    /**
     * The share provider lists apps that take shared plain text, and choosing one sends the
     * taxon's common name.
     */
    @Test
    public void shareOffersTheTaxonsName() throws Exception {
        Sample.install(false, Sample.BIRDS);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ActivityChooserModel.class, "sDataModelRegistry")).clear(); // a new process
        // Registers an exported activity with an ACTION_SEND filter for text/plain, so the share
        // provider has exactly one target to offer.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo app = new ActivityInfo(); // an app that takes shared text
        app.packageName = mail.getPackageName();
        app.name = mail.getClassName();
        app.exported = true;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = mail.getPackageName();
        shadowOf(packages).addOrUpdateActivity(app);
        shadowOf(packages).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        TaxonListActivity list = list(null);
        row(list.findViewById(R.id.taxon_list), 2).performClick();
        ActivityController<TaxonActivity> screen = Robolectric.buildActivity(TaxonActivity.class,
                shadowOf(list).getNextStartedActivity()).create().start().resume();
        // the taxon arrives before the window shows its menu
        waitFor(() -> "Eurasian blue tit".equals(screen.get().getActionBar().getTitle()));
        // Made visible only after the title is set; the share item is then present in the menu
        // that is read below.
        TaxonActivity detail = screen.visible().get();
        Sample.idle();
        // A PopupMenu's menu provides a real SubMenu for the action provider to fill.
        SubMenu targets = new PopupMenu(detail, detail.getWindow().getDecorView()).getMenu().addSubMenu("Share");
        Taxa.menu(detail).findItem(R.id.taxon_share).getActionProvider().onPrepareSubMenu(targets);
        // Performing the first target starts the send intent, which the shadow records as the next
        // started activity.
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Eurasian blue tit", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
