/*
 * Robolectric tests of the dataset detail screen's download, update, cancel and delete actions.
 * Each action is driven through the screen's buttons and confirmation dialogs, then checked
 * through the status text, the message shown and the taxa present afterwards. Each test first sets
 * up its own state with Sample.start or Sample.install, then opens the detail screen of one sample
 * dataset. The two static helpers read the status text and press the positive button of the latest
 * dialog. Results that arrive asynchronously are awaited with waitFor rather than asserted at
 * once.
 */
package com.quaratec.bioguide.datasets;

import static com.quaratec.bioguide.Sample.BIRDS;
import static com.quaratec.bioguide.Sample.MUSHROOMS;
import static com.quaratec.bioguide.Sample.TREES;
import static com.quaratec.bioguide.Sample.count;
import static com.quaratec.bioguide.Sample.detail;
import static com.quaratec.bioguide.Sample.download;
import static com.quaratec.bioguide.Sample.message;
import static com.quaratec.bioguide.Sample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.view.View;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.DownloadHost;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DatasetDownloadTest {

    /**
     * Reads the status text view as a plain string, so assertions can compare it with resource
     * strings resolved through the same activity.
     */
    private static String status(DatasetDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.dataset_detail_status_textview)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog Robolectric has recorded, so it has to run
     * right after the click that opened the confirmation; otherwise an older dialog would be
     * confirmed.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadInstallsDataAndEnglishTexts() throws Exception {
        Sample.start();
        DatasetDetailActivity detail = detail(BIRDS);
        assertEquals("Text of Garden birds downloaded.", download(detail, R.id.dataset_detail_download_data_button));
        assertNull(shadowOf(detail).getLastRequestedPermission()); // allowed before: not asked again
        assertEquals(detail.getString(R.string.dataset_detail_status_data_only), status(detail));
        // One taxon row and one text row at id 104 show that both the data and its texts arrived,
        // which the data-only status alone would not prove.
        assertEquals(1, count("taxon/id/104"));
        assertEquals(1, count("taxon_text/id/104"));
    }

    /** The birds' detail screen, its download tapped by a user who has not yet allowed the app to write files. */
    private static DatasetDetailActivity downloadNotYetAllowed() throws Exception {
        Sample.start();
        // Denying the permission on the application before the screen opens makes the download
        // click request the permission instead of going ahead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DatasetDetailActivity detail = detail(BIRDS);
        // The click only raises the request; each caller answers it through
        // Host.answerPermissionRequest and asserts what follows.
        detail.findViewById(R.id.dataset_detail_download_data_button).performClick();
        return detail;
    }

    @Test
    public void downloadAsksToWriteFilesAndGoesOnWhenAllowed() throws Exception {
        DatasetDetailActivity detail = downloadNotYetAllowed();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        // Granting lets the flow continue, and Sample.agree then runs before Sample.downloaded
        // reads the finished result.
        Host.answerPermissionRequest(detail, true);
        Sample.agree(detail);
        assertEquals("Text of Garden birds downloaded.", Sample.downloaded(detail));
        assertEquals(1, count("taxon/id/104"));
    }

    @Test
    public void downloadRefusedTheWritePermissionDownloadsNothing() throws Exception {
        DatasetDetailActivity detail = downloadNotYetAllowed();
        Host.answerPermissionRequest(detail, false);
        // A refusal shows the security-exception message. DownloadHost.serve returning 0 and the
        // absence of taxon 104 show that nothing was fetched.
        assertEquals(detail.getString(R.string.dataset_detail_message_failed_security_exception), message(detail));
        assertEquals(0, DownloadHost.serve(detail));
        assertEquals(0, count("taxon/id/104"));
    }

    @Test
    public void mediaGoesIntoBlobStorage() throws Exception {
        // The false flag installs the data without media, so the media button here adds media to a
        // dataset that already has its data.
        Sample.install(false, BIRDS);
        DatasetDetailActivity detail = detail(BIRDS);
        download(detail, R.id.dataset_detail_download_media_button);
        assertEquals(detail.getString(R.string.dataset_detail_status_data_and_media), status(detail));
        // The files are checked by relative paths under the blob storage directory, one image and
        // one sound file.
        File blobs = FileUtils.getBlobStorageDir(detail);
        assertTrue(new File(blobs, "wikicommons/Parus_major_2.png").isFile());
        assertTrue(new File(blobs, "xenocanto/XC100001.wav").isFile());
    }

    @Test
    public void updateReplacesTheDatasetsTaxa() throws Exception {
        Sample.install(false, BIRDS);
        // Both the server update and the catalogue refresh happen before the screen opens, so the
        // screen already knows of the newer version when its refresh button is checked.
        Sample.server.publishUpdate();
        Sample.refreshCatalogue();
        DatasetDetailActivity detail = detail(BIRDS);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.dataset_detail_refresh_button).getVisibility());
        download(detail, R.id.dataset_detail_refresh_button);
        // The button hides once the update is installed. The update adds taxon 108 and drops 107,
        // so the old taxa must be replaced, not merged.
        assertEquals(View.GONE, detail.findViewById(R.id.dataset_detail_refresh_button).getVisibility());
        assertEquals(1, count("taxon/id/108"));
        assertEquals(0, count("taxon/id/107")); // dropped by the update
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        Sample.start();
        DatasetDetailActivity detail = detail(TREES);
        // Sample.click is used instead of download so the test can act while the download is still
        // running; DownloadHost.progress reports partial progress so the cancel button can appear.
        Sample.click(detail, R.id.dataset_detail_download_data_button);
        DownloadHost.progress(detail);
        View cancel = detail.findViewById(R.id.dataset_detail_cancel_download_button);
        waitFor(() -> cancel.getVisibility() == View.VISIBLE);
        cancel.performClick();
        waitFor(() -> message(detail).equals(detail.getString(R.string.dataset_detail_message_download_cancelled)));
        // An empty DownloadManager query shows the system download was removed. Serving afterwards
        // delivers nothing, so taxon 202 never arrives.
        assertFalse(detail.getSystemService(DownloadManager.class).query(new DownloadManager.Query()).moveToFirst());
        assertEquals(0, DownloadHost.serve(detail));
        assertEquals(0, count("taxon/id/202"));
    }

    @Test
    public void deleteDataOfADatasetWithoutTexts() throws Exception {
        Sample.install(false, MUSHROOMS);
        DatasetDetailActivity detail = detail(MUSHROOMS);
        // For a dataset whose data is installed, this button leads to a delete confirmation
        // instead of a download.
        detail.findViewById(R.id.dataset_detail_download_data_button).performClick();
        confirm();
        waitFor(() -> message(detail).equals("Data of Mushrooms deleted."));
        // Both waits are needed because message and status update asynchronously; the status falls
        // to the plain no string once no data remains.
        waitFor(() -> status(detail).equals(detail.getString(R.string.uni_no)));
        assertEquals(0, count("taxon/id/302"));
    }

    @Test
    public void deleteMediaSaysMedia() throws Exception {
        Sample.install(true, TREES);
        DatasetDetailActivity detail = detail(TREES);
        // The image is first asserted to exist, so the later check that it is gone proves a
        // deletion rather than a file that was never there.
        File image = new File(FileUtils.getBlobStorageDir(detail), "wikicommons/Quercus_robur_1.png");
        assertTrue(image.isFile());
        detail.findViewById(R.id.dataset_detail_download_media_button).performClick();
        confirm();
        waitFor(() -> message(detail).equals("Media of Forest trees deleted."));
        waitFor(() -> status(detail).equals(detail.getString(R.string.dataset_detail_status_data_only)));
        assertFalse(image.exists());
    }
}
