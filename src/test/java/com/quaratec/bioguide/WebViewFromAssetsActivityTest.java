/*
 * Checks the page activity that shows HTML from the app's assets, in the ways the app reaches it:
 * the about page from the home screen's menu, its mail link handled by the web view client, and
 * the licence page opened from a dataset image's credits. Each test builds the activities itself
 * and feeds the intent that one screen's shadow recorded as started into the next, so the test
 * follows the intents the app really sends. With checkActivities(true), starting an intent that no
 * known activity resolves throws ActivityNotFoundException instead of being recorded. The two mail
 * tests turn on having or lacking a mail app this way.
 */
package com.quaratec.bioguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.datasets.DatasetDetailActivity;
import com.quaratec.bioguide.datasets.DatasetListActivity;
import com.quaratec.bioguide.datasets.DownloadDatasetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewFromAssetsActivityTest {

    /**
     * The about page must contain exactly this link. Both mail tests hand it to
     * shouldOverrideUrlLoading as a tap would, and the part after the last slash is the address
     * the first test expects in EXTRA_EMAIL.
     */
    private static final String MAIL_LINK = "http://mailto/info@bioguide.example";

    /** Opens the about page from the home screen's menu, as a user does. */
    private WebView openAbout() {
        // setup() runs create, start and resume, so the options menu exists before the click. The
        // idle lets main-looper work posted during start-up run first.
        DatasetListActivity home = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem only records the started intent on the home screen's shadow. The page
        // activity is then built from that recorded intent.
        shadowOf(home).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(home).getNextStartedActivity();
        WebViewFromAssetsActivity activity = Robolectric.buildActivity(WebViewFromAssetsActivity.class, intent).setup().get();
        return activity.findViewById(R.id.webview_from_assets_webview);
    }

    @Test
    public void aboutPageIsLoadedWithItsTagsFilledAndItsMailLinkSendsMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a mail app: the package manager knows an activity for ACTION_SEND of message/rfc822
        IntentFilter mailFilter = new IntentFilter(Intent.ACTION_SEND);
        mailFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mailFilter.addDataType("message/rfc822");
        // Registering the activity and then its filter lets the package manager resolve
        // ACTION_SEND with type message/rfc822. With checks on, starting the mail intent then
        // succeeds and is recorded rather than throwing.
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailFilter);
        shadowOf(app).checkActivities(true);

        WebView webView = openAbout();
        // The page is loaded with loadDataWithBaseURL, so the test reads the HTML after the
        // activity has filled in its tags. The second assertion requires that no placeholder with
        // either prefix is left unreplaced.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("BioGuide") && html.contains("0.5.5") && html.contains(MAIL_LINK));
        assertFalse(html.contains("@string/") || html.contains("@bioguide/"));

        // A true result means the client handled the link itself rather than letting the web view
        // load it. That handling started the send intent, which the application shadow has
        // recorded.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, MAIL_LINK));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@bioguide.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void mailLinkWithNoMailAppShowsAnAlert() {
        // No filter is registered here, so the send intent resolves to nothing and the page must
        // show an alert rather than crash. The title is compared as a literal string, so it
        // depends on the default English resources.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView webView = openAbout();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, MAIL_LINK);
        assertEquals("No e-mail app found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void licenceLineOfTheCreditsOpensTheLicencePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The rows go straight into the base and data schemas: dataset 500 with a thumbnail
        // filename, its description in language 1, and a blob row with the same filename whose
        // licence value 1 the credits dialog must show as CC BY-SA 4.0.
        SQLiteDatabase db = BioGuideDbHelper.getInstance(app).getWritableDatabase();
        db.execSQL("INSERT INTO base.bioguide_dataset (id, thumbnail) VALUES (?, ?)", new Object[]{500, "d500.png"});
        db.execSQL("INSERT INTO base.dataset_description (id, lang, name) VALUES (?, ?, ?)", new Object[]{500, 1, "Birds"});
        db.execSQL("INSERT INTO data.taxon_blob (id, formal_type, semantic_type, source, filename, author, license)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{500, 3, 1, 17, "d500.png", "A. Author", 1});
        // the host binds the download service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadDatasetService.class),
                Robolectric.setupService(DownloadDatasetService.class).onBind(null));
        // as the taxon summary opens the dataset of a taxon
        Intent detailIntent = new Intent(app, DatasetDetailActivity.class).putExtra("dataset_id", 500);
        DatasetDetailActivity detail = Robolectric.buildActivity(DatasetDetailActivity.class, detailIntent).setup().get();
        View image = detail.findViewById(R.id.dataset_detail_image);
        // The detail screen loads in the background, and the image gets its click listener only
        // after that. The loop polls up to 200 times 50 ms, about 10 s, idling the main looper
        // each round so posted results are delivered. It does not fail by itself when the time
        // runs out; the click below would then do nothing.
        for (int i = 0; i < 200 && !image.hasOnClickListeners(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        image.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The credits dialog shows a custom list view, and its first row is the blob inserted
        // above.
        ListView credits = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        TextView licence = credits.getChildAt(0).findViewById(R.id.copyrighted_item_dialog_item_license);
        assertEquals("Licence: CC BY-SA 4.0", licence.getText().toString());
        // The licence line starts the page activity from the detail screen, whose shadow records
        // the intent. The page must be titled Licence and load the licence's HTML from the assets.
        licence.performClick();

        Intent intent = shadowOf(detail).getNextStartedActivity();
        WebViewFromAssetsActivity page = Robolectric.buildActivity(WebViewFromAssetsActivity.class, intent).setup().get();
        assertEquals("Licence", page.getTitle().toString());
        WebView webView = page.findViewById(R.id.webview_from_assets_webview);
        assertEquals("file:///android_asset/licenses/cc-by-sa-4.0.html", shadowOf(webView).getLastLoadedUrl());
    }
}
