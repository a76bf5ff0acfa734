/*
 * Shows one taxon text as HTML in a WebView or, when the stored text index does not point at a
 * text, a page of link buttons built from the taxon's primary references. The index arrives
 * through newInstance, is kept in the arguments bundle and the saved state, and is read back in
 * onCreate. The page is rebuilt each time onTaxonLoaded delivers a taxon. The options menu's
 * SearchView drives in-page find through onQueryTextChange, and the previous and next menu items
 * step through the matches once a query is typed.
 */
package com.quaratec.bioguide.taxon;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.SearchView;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideServerHelper;
import com.quaratec.bioguide.enumerated.DataBlobSemanticTypeEnum;
import com.quaratec.bioguide.enumerated.DataSourceEnum;
import com.quaratec.bioguide.enumerated.TextTypeEnum;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.tables.TaxonName;
import com.quaratec.bioguide.tables.TaxonReference;
import com.quaratec.bioguide.tables.TaxonText;
import com.quaratec.bioguide.utils.LocalFileContentProvider;

import java.io.File;

public class TaxonFulltextFragment extends TaxonAbstractFragment
        implements SearchView.OnQueryTextListener {
    /**
     * Key for the text index in both the arguments bundle and the saved instance state.
     */
    public static final String EXTRA_TEXT_ID = "extra_text_id";
    public static final String TAG = "FulltextFragment";
    /**
     * Index into the taxon's text list. A value below zero or past the end selects the links page;
     * newInstance(-1) does this on purpose.
     */
    private int mTextId;
    private SearchView mSearchView;
    private WebView mWebView;
    private TaxonWebViewClient mTaxonWebViewClient;

    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getFragmentType() {return TAG;}

    /**
     * Sets the field directly and also stores the index in the arguments, so it survives
     * re-creation: only the arguments bundle is restored, and onCreate reads it back.
     */
    static public TaxonFulltextFragment newInstance(int textId) {
        TaxonFulltextFragment f = new TaxonFulltextFragment();
        f.mTextId = textId;
        Bundle args = new Bundle(1);
        args.putInt(EXTRA_TEXT_ID, textId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Overwrites the field with the argument value; without arguments the field keeps
            // whatever it already holds.
            mTextId = args.getInt(EXTRA_TEXT_ID);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_TEXT_ID, mTextId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // With no container the fragment gets no view, so mWebView stays null and every later use
        // of it is skipped.
        if (container == null) {
            v = null;
        } else {
            v = inflater.inflate(R.layout.taxon_fulltext_fragment, container, false);
            mWebView = (WebView) v.findViewById(R.id.taxon_fulltext_fulltext);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created once per instance, so a repeated onActivityCreated reuses the same client.
        if (mTaxonWebViewClient == null) {
            mTaxonWebViewClient = new TaxonWebViewClient(getActivity(), getFragmentType(), -1);
        }
        // Without a container no view (and no WebView) was created.
        if (mWebView != null) {
            mWebView.setWebViewClient(mTaxonWebViewClient);
        }
    }

    @Override
    public void onTaxonLoaded(FullTaxon fullTaxon) {
        // Taxa delivered before the view exists are ignored.
        if (mWebView != null && fullTaxon != null) {
            clearCopyrightedItems();

            String html;
            // Example: with three texts, index 2 shows the third text, while index 3 or -1 falls
            // through to the links page in the else branch.
            if (mTextId >= 0 && fullTaxon.mTaxonTexts != null && fullTaxon.mTaxonTexts.size() > mTextId) {
                TaxonText taxonText = fullTaxon.mTaxonTexts.get(mTextId);
                registerCopyrightedItem(taxonText);
                html = taxonText.content;
                // Injects the asset stylesheet just before the closing head tag; content without a
                // literal "</head>" is left unstyled.
                html = html.replace("</head>",
                        "<link rel=\"stylesheet\" href=\"file:///android_asset/http/style.css\" " +
                                "type=\"text/css\" /></head>");


                if (fullTaxon.mTaxonBlobs != null) {
                    // Only texts tagged with the range type get a map; other types leave the HTML
                    // unchanged.
                    for (int type : fullTaxon.mTaxonTexts.get(mTextId).types) {
                        switch (type) {
                            case TextTypeEnum.RANGE: {
                                // only the first blob with semantic type 2 is shown above the text
                                for (TaxonBlob blob : fullTaxon.mTaxonBlobs) {
                                    if (blob.semanticType == DataBlobSemanticTypeEnum.RANGE_MAP) {
                                        registerCopyrightedItem(blob);
                                        final String imgSrc;
                                        String filename = blob.getFilename(getActivity());
                                        // The image source is picked in this order: the downloaded
                                        // file through the local content provider, then the online
                                        // URL if online blobs are enabled, otherwise no image at
                                        // all.
                                        if (new File(filename).exists()) {
                                            // file exists in downloaded blobs
                                            imgSrc = LocalFileContentProvider.constructUri(filename);
                                        } else if (BioGuideServerHelper.getUseOnlineBlobs(getActivity())) {
                                            imgSrc = BioGuideServerHelper.getOnlineBlobUrl(blob.getRelativeFilename());
                                        } else {
                                            imgSrc = null;
                                        }

                                        if (imgSrc != null) {
                                            // The image goes right after a literal "<body>" tag;
                                            // if the text has none, nothing is inserted.
                                            html = html.replace("<body>",
                                                    "<body><img src=\"" + imgSrc + "\" width=\"95%\" /><p/>" );
                                        }

                                        // Leaves the blob loop after the first range map; the
                                        // break below then leaves the switch.
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                // The links page is a fresh document with the same stylesheet, closed once the
                // buttons have been appended.
                html = "<html><head><link rel=\"stylesheet\" href=\"file:///android_asset/http/style.css\" " +
                        "type=\"text/css\" /></head><body>";
                // external links
                if (fullTaxon.mTaxonReferences != null) {
                    for (TaxonReference taxonReference : fullTaxon.mTaxonReferences) {
                        DataSourceEnum dataSource = DataSourceEnum.findByIdCached(getActivity(), taxonReference.dataSourceId);
                        if (dataSource != null) {
                            // Only primary references whose data source has a URL template become
                            // buttons.
                            if(dataSource.link_url != null && taxonReference.isPrimary) {
                                // The template is HTML-encoded first and each "{}" in it is then
                                // replaced by the encoded reference, so the placeholder must
                                // survive encoding. The button shows the source's icon from the
                                // assets or, without one, its encoded text.
                                html += "<a href=\""
                                        + TextUtils.htmlEncode(dataSource.link_url).replace("{}", TextUtils.htmlEncode(taxonReference.reference))
                                        + "\" class=\"link_button\"><div class=\"button_content\">";
                                if (dataSource.icon != null && !dataSource.icon.equals(""))
                                    html += "<img src=\"file:///android_asset/icons/enum_data_source/"
                                            + dataSource.icon
                                            + "\" width=\"80px\" />";
                                else {
                                    html += TextUtils.htmlEncode(dataSource.text);
                                }

                                html += "</div></a>\n";
                            }
                        }
                    }

                    // iNaturalist
                    TaxonName scientificName = fullTaxon.getName(1, 0);
                    // The extra button is added only when the taxon returns a name for these
                    // arguments, and only when the reference list is present, because this block
                    // sits inside that null check.
                    if (scientificName != null) {
                        html += "<a href=\"http://inaturalist/"
                                + TextUtils.htmlEncode(scientificName.name)
                                + "\" class=\"link_button\"><div class=\"button_content\">";
                        html += "iNaturalist";
                        html += "</div></a>\n";
                    }
                }
                html += "</body></html>";
            }
            // Loads the assembled string with base URL "/". The stylesheet and icons are
            // referenced by absolute asset URLs.
            mWebView.loadDataWithBaseURL("/", html, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.taxon_fulltext_menu, menu);
        // Keeps the SearchView so the previous and next items can check whether a query is
        // present.
        mSearchView = (SearchView) menu.findItem(R.id.menu_taxon_search).getActionView();
        mSearchView.setOnQueryTextListener(this);
        // The keyboard shows a search action and does not switch to full-screen extract mode.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem;
        // Shows and enables the match navigation items each time the menu is prepared.
        menuItem = menu.findItem(R.id.taxon_previous);
        if (menuItem != null) {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
        }
        menuItem = menu.findItem(R.id.taxon_next);
        if (menuItem != null) {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.taxon_previous:
                // Steps backwards through the current matches. With an empty query or no view, the
                // item is reported as unhandled.
                if (mSearchView != null && mSearchView.getQuery().length() > 0 && mWebView != null) {
                    mWebView.findNext(false);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.taxon_next:
                // Steps forwards through the matches under the same conditions.
                if (mSearchView != null && mSearchView.getQuery().length() > 0 && mWebView != null) {
                    mWebView.findNext(true);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; matching already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mWebView != null) {
            // findAllAsync exists from Jelly Bean on, and older releases use the blocking findAll.
            // The method returns true whether or not a view is present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.findAllAsync(newText);
            } else {
                mWebView.findAll(newText);
            }
        }
        return true;
    }
}
