package com.quaratec.bioguide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WebViewFromAssetsActivityTest {

    @Test
    public void aboutPageIsLoadedWithItsTagsFilled() {
        Intent intent = new Intent()
                .putExtra(WebViewFromAssetsActivity.EXTRA_ASSET_PATH, "http/about.html")
                .putExtra(WebViewFromAssetsActivity.EXTRA_ASSET_TITLE, "About");
        WebViewFromAssetsActivity activity = Robolectric.buildActivity(WebViewFromAssetsActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview_from_assets_webview);
        String html = Shadows.shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("BioGuide") && html.contains("0.5.5"));
        assertFalse(html.contains("@string/") || html.contains("@bioguide/"));
    }
}
