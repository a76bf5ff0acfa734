package com.quaratec.bioguide.taxon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;
import com.quaratec.bioguide.ui.BioGuideWebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class TaxonWebViewClient extends BioGuideWebViewClient {
    private static final String TAG = "TaxonWebViewClient";
    private int mDefaultTabNr = -1;
    private String mDefaultTabType = null;
    private Activity mActivity = null;
    private TaxonAbstractFragment.TaxonCallback mTaxonCallback = null;

    public TaxonWebViewClient(Activity activity, String defaultTabType, int defaultTabNr) {
        mActivity = activity;
        mDefaultTabType = defaultTabType;
        mDefaultTabNr = defaultTabNr;
        try {
            mTaxonCallback = (TaxonAbstractFragment.TaxonCallback) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity named, so a wiring mistake fails when the client is built
            // rather than on the first link click.
            throw new ClassCastException(activity.toString() + " must implement TaxonCallback");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Starts as true, so a URL that cannot be parsed, or that has a non-numeric id, is
        // swallowed: the WebView does not load it and nothing else happens.
        boolean handled = true;

        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e1) {
            return handled;
        }

        if (parsedUrl.getProtocol().equals("http")) {
            // The path starts with "/", so split yields an empty first element: "/id/42" gives
            // ["", "id", "42"], which is why path[0] is compared with "" and the length with 3. A
            // trailing "/" is dropped by split, and a fourth segment as in "/id/42/x" is accepted
            // for ids and ignored.
            String[] path = parsedUrl.getPath().split("/");
            switch (parsedUrl.getHost()) {
                case "bioguide":
                    if ((path.length == 3 || path.length == 4) && path[0].equals("") && path[1].equals("id")) {
                        // Load taxon by id
                        int taxonId;
                        try {
                            taxonId = Integer.parseInt(path[2]);
                        } catch (NumberFormatException e) {
                            return handled;
                        }
                        // Cursor position and count of -1 mark a load from a link rather than from
                        // a result list, and true asks for an existence check first. In
                        // TaxonListActivity a negative position puts the step on the back stack.
                        mTaxonCallback.loadTaxon(taxonId, new SearchExpression(), mDefaultTabType, mDefaultTabNr, -1, -1, true);
                        handled = true;
                    } else if (path.length == 3 && path[0].equals("") && (path[1].equals("list_children") || path[1].equals("list_direct_children"))) {
                        // Load list of children of the taxon with given id
                        int taxonId;
                        try {
                            taxonId = Integer.parseInt(path[2]);
                        } catch (NumberFormatException e) {
                            return handled;
                        }
                        SearchExpression newSearchExpression = new SearchExpression();
                        if (path[1].equals("list_children")) {
                            newSearchExpression.put("descendant_of", String.valueOf(taxonId));
                        } else {
                            newSearchExpression.put("direct_descendant_of", String.valueOf(taxonId));
                        }
                        newSearchExpression.put("only_dataset_primary", "0");
                        Intent startIntent = new Intent(mActivity, TaxonListActivity.class);
                        startIntent.putExtra(TaxonListActivity.EXTRA_SEARCH, newSearchExpression);
                        mTaxonCallback.startActivity(startIntent);
                        handled = true;
                    } else {
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }
                    break;
                case "inaturalist":
                    // iNaturalist
                    Uri uri = Uri.parse("content://org.inaturalist.android.observation/observations");
                    Intent intent = new Intent(Intent.ACTION_INSERT, uri);
                    // The first path segment, URL-decoded, becomes the title, so
                    // "/Quercus%20robur" gives "Quercus robur".
                    intent.putExtra(Intent.EXTRA_TITLE, Uri.decode(path[1]));
                    intent.setData(uri);
                    try {
                        mTaxonCallback.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "iNaturalist not found");
                    }
                    handled = true;

                    break;
                default:
                    handled = super.shouldOverrideUrlLoading(view, url);
                    break;
            }
        } else {
            // Other protocols, https included, are left entirely to the base client.
            handled = super.shouldOverrideUrlLoading(view, url);
        }

        return handled;
    }
}
