package com.quaratec.bioguide.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaratec.bioguide.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Web client for webview
 */
public class BioGuideWebViewClient extends WebViewClient {
    /**
     * Always returns true, so the WebView never loads a URL by itself. File URLs are reloaded
     * explicitly.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        URL urlObject;
        try {
            // URL does not accept a mailto scheme, so email links arrive as http URLs with host
            // "mailto".
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            // bad URL
            return true;
        }

        if (urlObject.getProtocol().equals("file")) {
            //Keep file paths within the web view
            view.loadUrl(url);
        } else if (urlObject.getProtocol().equals("http") && urlObject.getHost().equals("mailto")) {


            //This is an email, deal with it nicely
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{urlObject.getFile().substring(1)});
            // The rfc822 type limits the chooser to email apps.
            i.setType("message/rfc822");
            try {
                view.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {

                //unless there is no email app
                new android.app.AlertDialog.Builder(view.getContext())
                        .setTitle(R.string.about_no_email_client_found)
                        .setNegativeButton(android.R.string.ok, null)
                        .create().show();

            }


        } else {
            //Not a file, must be a web page, open in browser


            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any other protocol, such as https, goes to an external viewer.
            view.getContext().startActivity(i);

        }
        return true;
    }


    /**
     * Allows outer containers to set a call-back when a page has finished loading
     */
    public interface OnPageFinishedListener {

        void onPageFinished(WebView view, String url);
    }

    private OnPageFinishedListener mOnPageFinishedListener;

    /**
     * Allows containers to provide a listener when a page finishes
     *
     * @param onPageFinishedListener The on pageFinishedListener
     */
    public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
        mOnPageFinishedListener = onPageFinishedListener;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        if (mOnPageFinishedListener != null) {
            mOnPageFinishedListener.onPageFinished(view, url);
        }
    }

}//end class
