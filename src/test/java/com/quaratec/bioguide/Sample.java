package com.quaratec.bioguide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.datasets.DatasetDetailActivity;
import com.quaratec.bioguide.datasets.DatasetListActivity;
import com.quaratec.bioguide.datasets.DatasetListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.BillingService;
import standin.DownloadHost;
import standin.HostApplication;
import standin.Host;
import standin.SpeciesServer;

/**
 * Test helper: the stand-in server's sample datasets (stubs/data; README) installed through the app's own screens.
 * start() sets up the host (standin.Host: server, proxy, billing, download service) and opens the launcher screen
 * until its catalogue refresh has arrived; install() then downloads each dataset from its detail screen. The
 * datasets: 1 Garden birds (taxa 101-107, list 1, English texts, media with sound), 2 Forest trees (201-205, list 2,
 * English texts, media), 3 Mushrooms (301-304, list 3, no texts, media).
 */
public final class Sample {
    public static final int BIRDS = 1, TREES = 2, MUSHROOMS = 3;

    private Sample() {
    }

    /** The stand-in server, for publishUpdate(). */
    public static SpeciesServer server;

    /** Host.setUp, then the launcher screen (DatasetListActivity, intro) once the catalogue refresh has arrived. */
    public static DatasetListActivity start() throws Exception {
        server = Host.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // allowed before
        DatasetListActivity list = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        SwipeRefreshLayout refresh = list.findViewById(R.id.dataset_list_swipe_refresh_layout);
        ListView rows = list.findViewById(R.id.dataset_list_dataset_list_view);
        waitFor(() -> !refresh.isRefreshing() && count("bioguide_dataset/id/" + BIRDS) == 1
                && rows.getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        return list;
    }

    /** The birds group's list screen, as its button on the launcher opens it. */
    public static DatasetListActivity birdsGroup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatasetListActivity.class)
                .putExtra(DatasetListFragment.EXTRA_MODE, 2).putExtra(DatasetListFragment.EXTRA_DATASET_GROUP_ID, BIRDS);
        return Robolectric.buildActivity(DatasetListActivity.class, intent).setup().get();
    }

    /** A later catalogue refresh, as a swipe on a dataset group's list starts it; returns that list screen. */
    public static DatasetListActivity refreshCatalogue() throws Exception {
        DatasetListActivity list = birdsGroup();
        SwipeRefreshLayout refresh = list.findViewById(R.id.dataset_list_swipe_refresh_layout);
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(refresh, "mListener");
        swipe.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        return list;
    }

    /**
     * start(), then each dataset's data and English texts (and media) downloaded and installed; for more than the
     * two free datasets the billing stand-in is set to paid first.
     */
    public static void install(boolean media, int... datasets) throws Exception {
        start();
        BillingService.paid = datasets.length > 2;
        for (int dataset : datasets) {
            download(detail(dataset), media ? R.id.dataset_detail_download_media_button : R.id.dataset_detail_download_data_button);
        }
    }

    /** The detail screen of a dataset, opened by id as the taxon summary opens it, once loaded. */
    public static DatasetDetailActivity detail(int dataset) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatasetDetailActivity.class)
                .putExtra(DatasetDetailActivity.EXTRA_DATASET_ID, dataset);
        DatasetDetailActivity detail = Robolectric.buildActivity(DatasetDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.dataset_detail_download_data_button).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Clicks a button of the detail screen and agrees to the terms of use when they are asked for. */
    public static void click(DatasetDetailActivity detail, int button) {
        detail.findViewById(button).performClick();
        agree(detail);
    }

    /** Agrees to the terms of use when they are asked for. */
    public static void agree(DatasetDetailActivity detail) {
        idle();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        if (terms != null && terms.isShowing()
                && detail.getString(R.string.app_terms_of_use_title).equals(shadowOf(terms).getTitle().toString())) {
            terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /**
     * Clicks a download (or update) button of the detail screen, agrees to the terms, and serves the downloads
     * until the chain has ended (the browse button shows, the progress bar not); returns the screen's message.
     */
    public static String download(DatasetDetailActivity detail, int button) throws Exception {
        click(detail, button);
        return downloaded(detail);
    }

    /** Serves the downloads until the chain has ended; returns the screen's message. */
    public static String downloaded(DatasetDetailActivity detail) throws Exception {
        View browse = detail.findViewById(R.id.dataset_detail_browse_button);
        View progress = detail.findViewById(R.id.dataset_detail_data_progress);
        String media = detail.getString(R.string.dataset_detail_message_computing_space); // a step between parts
        waitFor(() -> DownloadHost.serve(detail) >= 0 && browse.getVisibility() == View.VISIBLE
                && progress.getVisibility() != View.VISIBLE && !message(detail).equals(media)
                && ((HostApplication) detail.getApplication()).idle());
        return message(detail);
    }

    public static String message(DatasetDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.dataset_detail_download_data_result_textview)).getText().toString();
    }

    /** Rows the provider gives for a URI path, e.g. "taxon/id/104". */
    public static int count(String path) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://bioguide/" + path), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Runs the main looper (and lets background tasks work) until the condition holds, 20 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) return;
            Thread.sleep(50);
            idle();
        }
        fail("waited in vain");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
