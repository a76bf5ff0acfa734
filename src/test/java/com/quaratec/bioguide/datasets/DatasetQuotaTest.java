/*
 * Robolectric tests of the limit on datasets: with two installed, downloading a third offers a
 * purchase instead, and a bought unlimited product lets the download through. The first test
 * follows the flow from the offer dialog to the started purchase request, then feeds the store's
 * answer back through onActivityResult. The second sets BillingService.paid before downloading.
 */
package com.quaratec.bioguide.datasets;

import static com.quaratec.bioguide.Sample.BIRDS;
import static com.quaratec.bioguide.Sample.MUSHROOMS;
import static com.quaratec.bioguide.Sample.TREES;
import static com.quaratec.bioguide.Sample.count;
import static com.quaratec.bioguide.Sample.detail;
import static com.quaratec.bioguide.Sample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.database.BioGuideDeployHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BillingService;
import standin.DownloadHost;

@RunWith(RobolectricTestRunner.class)
public class DatasetQuotaTest {

    @Test
    public void thirdDatasetAsksToBuyAndDownloadsNothing() throws Exception {
        Sample.install(false, BIRDS, TREES);
        DatasetDetailActivity detail = detail(MUSHROOMS);
        detail.findViewById(R.id.dataset_detail_download_data_button).performClick();
        // Idling lets the quota check finish so the offer dialog exists before it is read.
        idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.dataset_detail_versions_cant_download_more_unless_you_buy),
                shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentSenderRequest buy = shadowOf(detail).getLastIntentSenderRequest();
        // A nonnegative request code shows the purchase was started for a result;
        // callOnActivityResult later answers with the same code.
        assertTrue("started for a result", buy.requestCode >= 0);
        assertEquals(BillingService.PURCHASE, shadowOf(detail.getApplication()).getNextStartedActivity().getAction());
        // Nothing is served and taxon 302 is absent, so the offer alone started no download.
        assertEquals(0, DownloadHost.serve(detail));
        assertEquals(0, count("taxon/id/302"));

        // the store's answer: bought, with the payload the app sent
        String purchase = "{\"productId\": \"unlimited_datasets\", \"developerPayload\": \""
                + BioGuideDeployHelper.GOOGLE_BILLING_DEVELOPER_PAYLOAD + "\"}";
        // RESPONSE_CODE 0 together with the purchase data is delivered under the recorded request
        // code; the just-bought title then shows the app accepted the product and payload.
        shadowOf(detail).callOnActivityResult(buy.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase));
        assertEquals(detail.getString(R.string.dataset_detail_versions_just_bought),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void boughtUnlimitedDatasetsLiftTheQuota() throws Exception {
        Sample.install(false, BIRDS, TREES);
        // Setting paid before the download lets the quota check see a purchase, so the third
        // dataset's taxon 302 arrives.
        BillingService.paid = true;
        Sample.download(detail(MUSHROOMS), R.id.dataset_detail_download_data_button);
        assertEquals(1, count("taxon/id/302"));
    }
}
