/*
 * Shows an HTML asset named by the intent extras. The title is first set from the title extra and
 * replaced by the page's own title once loading finishes.
 */
package com.quaratec.bioguide;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.quaratec.bioguide.ui.BioGuideWebViewClient;
import com.quaratec.bioguide.utils.StringUtils;

/**
 * Activity displaying an html page with images
 * that comes from assets
 */
public class WebViewFromAssetsActivity extends Activity {

	public static final String EXTRA_ASSET_PATH = "asset";
	public static final String EXTRA_ASSET_TITLE = "title";
	private static final String TAG = "WebViewFromAssetsA.";

	private String mTitle;
	private String mAssetPath;
	private BioGuideWebViewClient mWebViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_from_assets_activity);

		Bundle extras = getIntent().getExtras();
		mTitle = extras.getString(EXTRA_ASSET_TITLE);
		setTitle(mTitle);
		mAssetPath = extras.getString(EXTRA_ASSET_PATH);

		WebView webView = (WebView) findViewById(R.id.webview_from_assets_webview);
		mWebViewClient = new BioGuideWebViewClient();
		mWebViewClient.setOnPageFinishedListener(new BioGuideWebViewClient.OnPageFinishedListener() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The document title overrides the title passed in the extras.
				mTitle= view.getTitle();
				setTitle(mTitle);
			}
		});
		webView.setWebViewClient(mWebViewClient);
		if(mAssetPath.equals("http/about.html")) {
			webView.loadDataWithBaseURL("bacon", StringUtils.loadTextFromAsset(this, mAssetPath, true), "text/html", "UTF-8", "");
		}
		else {
			webView.loadUrl("file:///android_asset/" + mAssetPath);
		}

	}
}
