/*
 * Checks the dataset detail screen against the sample datasets that Sample serves. It covers what
 * the screen shows before install, how the lead flows around the image, the recovery of a broken
 * image download, the menu of an installed dataset, and the media storage choice. Screens are
 * built from intents the app records as started or from Sample's helpers. Every check waits on
 * visible state, because loading runs in the background. Sample.start() or install() must run
 * first so that the host and catalogue are in place.
 */
package com.quaratec.bioguide.datasets;

import static com.quaratec.bioguide.Sample.BIRDS;
import static com.quaratec.bioguide.Sample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.search.SearchActivity;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.TaxonCopyrightedItem;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;
import com.quaratec.bioguide.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.DateFormat;

import standin.HostApplication;

@RunWith(RobolectricTestRunner.class)
public class DatasetDetailActivityTest {

    /**
     * Reads a text view's current text as a plain string, dropping any spans the screen set on it.
     */
    private static String text(DatasetDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheDatasetWithItsImageCreditsAndTheLeadBesideTheImage() throws Exception {
        DatasetListActivity home = Sample.start();
        DatasetListScreensTest.row(DatasetListScreensTest.list(home), "Garden birds").performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        DatasetDetailActivity detail = Robolectric.buildActivity(DatasetDetailActivity.class, intent).setup().get();
        TextView lead = detail.findViewById(R.id.dataset_detail_lead);
        // The lead only becomes Spanned once the flowed text is set, so waiting for that means the
        // image has been taken into account.
        waitFor(() -> lead.getText() instanceof Spanned);
        assertEquals("Garden birds", detail.getTitle().toString());
        assertEquals("Birds of gardens and parks in the Czech Republic", text(detail, R.id.dataset_detail_description));
        assertEquals(detail.getString(R.string.uni_no), text(detail, R.id.dataset_detail_status_textview));
        assertEquals(detail.getString(R.string.dataset_detail_status_explanation_not_installed),
                text(detail, R.id.dataset_detail_status_explanation));
        assertEquals("3", text(detail, R.id.dataset_detail_species_count_textview));
        assertEquals("7", text(detail, R.id.dataset_detail_taxa_count_textview));
        // The server version goes through the default date format, so the expected text follows
        // the test's locale rather than a fixed string.
        assertEquals(DateFormat.getDateInstance().format(1700000000000L), text(detail, R.id.dataset_detail_server_version_textview));
        // These sizes, counts and trait counts are those of the birds dataset as the server
        // describes it.
        assertEquals("56 KB", text(detail, R.id.dataset_detail_data_size_textview));
        assertEquals("1150 B", text(detail, R.id.dataset_detail_media_size_textview));
        assertEquals("2 images, 1 sound", text(detail, R.id.dataset_detail_media_explanation));
        assertEquals("IUCN status (3), Population trend (3), Diet (3), Habitat (5), Weight (3), Length (4)",
                text(detail, R.id.dataset_detail_traits_textview));

        // the lead flows around the image: its first lines (as high as the image) beside it, the rest full width
        Sample.idle();
        ImageView image = detail.findViewById(R.id.dataset_detail_image);
        assertEquals("Seven common birds of gardens and parks: tits and thrushes with their songs, sizes and habitats.",
                lead.getText().toString());
        // After flowing, the lead starts at the image's left and top edges and takes its parent's
        // full width. The leading margin then keeps the first lines clear of the image. The line
        // count is the image height over the line height, rounded up: an image 100 px high with 30
        // px lines gives ceil(3.33) = 4 lines, and 4*30 >= 100 while 3*30 < 100, the bound checked
        // below. The first paragraph's left edge equals the image width, so the screen passes no
        // extra padding.
        assertEquals(image.getLeft(), lead.getLeft());
        assertEquals(image.getTop(), lead.getTop());
        assertEquals(((View) lead.getParent()).getWidth(), lead.getWidth());
        LeadingMarginSpan.LeadingMarginSpan2 flow = ((Spanned) lead.getText()).getSpans(0, 1, LeadingMarginSpan.LeadingMarginSpan2.class)[0];
        int lines = flow.getLeadingMarginLineCount();
        assertTrue(lines * lead.getLineHeight() >= image.getHeight() && (lines - 1) * lead.getLineHeight() < image.getHeight());
        assertEquals(image.getWidth(), lead.getLayout().getParagraphLeft(0));
        assertEquals(0, flow.getLeadingMargin(false));

        // Tapping the image opens the image credits dialog, whose first item's author comes from
        // the dataset image's blob.
        image.performClick();
        AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.credits_image_title), shadowOf(credits).getTitle().toString());
        ListView items = (ListView) shadowOf(credits).getView();
        assertEquals("BioGuide sample", ((TaxonCopyrightedItem) items.getAdapter().getItem(0)).getAuthor());
    }

    @Test
    public void anImageWhoseDownloadBrokeOffIsDownloadedAgain() throws Exception {
        Sample.start();
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        // Waits until the host application reports idle before the blob cache is deleted.
        waitFor(app::idle);
        FileUtils.deleteFileOrDirectory(FileUtils.getBlobCacheDir(app)); // as the system clears it
        // The next blob the server sends is broken, so the first detail screen's thumbnail
        // download ends short. The second screen must fetch the thumbnail again, so that the
        // cached file ends up as long as the source file.
        Sample.server.breakNextBlob = true;
        Sample.detail(BIRDS);
        waitFor(app::idle);
        Sample.detail(BIRDS);
        waitFor(app::idle);
        assertEquals(new File("stubs/data/blobs/garden_birds/thumbnails/garden_birds.png").length(),
                FileUtils.blobTagToCacheFilename(app, "blob://thumbnails/garden_birds.png").length());
    }

    @Test
    public void menuBrowsesAndFiltersAnInstalledDatasetAndShowsTheTermsAndCredits() throws Exception {
        // Installing birds data without media gives the data-only status, and a local version row
        // in the same date format as the server version.
        Sample.install(false, BIRDS);
        DatasetDetailActivity detail = Sample.detail(BIRDS);
        assertEquals(detail.getString(R.string.dataset_detail_status_data_only), text(detail, R.id.dataset_detail_status_textview));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.dataset_detail_local_version_row).getVisibility());
        assertEquals(DateFormat.getDateInstance().format(1700000000000L), text(detail, R.id.dataset_detail_local_version_textview));
        Menu menu = shadowOf(detail).getOptionsMenu();
        // The credits item turns visible only after the image has loaded, so the test waits for it
        // before checking browse and filter.
        waitFor(() -> menu.findItem(R.id.dataset_detail_credits).isVisible()); // once the image has loaded
        assertTrue(menu.findItem(R.id.dataset_detail_browse).isVisible() && menu.findItem(R.id.dataset_detail_filter).isVisible());

        // Browse and filter both pass a SearchExpression limited to datasets 1, the birds id,
        // under different extra keys. The taxon list gets it as search and the search screen as
        // search_expression.
        shadowOf(detail).clickMenuItem(R.id.dataset_detail_browse);
        Intent browse = shadowOf(detail).getNextStartedActivity();
        assertEquals(TaxonListActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("1", ((SearchExpression) browse.getParcelableExtra("search")).get("datasets"));
        shadowOf(detail).clickMenuItem(R.id.dataset_detail_filter);
        Intent filter = shadowOf(detail).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals("1", ((SearchExpression) filter.getParcelableExtra("search_expression")).get("datasets"));
        // Terms and credits each open a dialog, told apart by its title.
        shadowOf(detail).clickMenuItem(R.id.dataset_detail_terms_of_use);
        assertEquals(detail.getString(R.string.app_terms_of_use_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(detail).clickMenuItem(R.id.dataset_detail_credits);
        assertEquals(detail.getString(R.string.credits_image_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void mediaStorageLocationIsOfferedBeforeAnyMediaIsInstalled() throws Exception {
        // No media of the trees dataset is installed yet, so the storage choice shows with
        // internal checked. Clicking external must store the key external, which
        // getBlobStorageDirKey reads back when given null.
        Sample.start();
        DatasetDetailActivity detail = Sample.detail(Sample.TREES);
        RadioGroup choice = detail.findViewById(R.id.blobs_location_radiogroup);
        RadioButton internal = detail.findViewById(R.id.blobs_location_internal);
        RadioButton external = detail.findViewById(R.id.blobs_location_external);
        assertEquals(View.VISIBLE, choice.getVisibility());
        assertTrue(internal.isChecked());
        assertEquals("External storage - 2048 MB free", external.getText().toString());
        external.performClick();
        assertEquals("external", FileUtils.getBlobStorageDirKey(detail, null));
    }
}
