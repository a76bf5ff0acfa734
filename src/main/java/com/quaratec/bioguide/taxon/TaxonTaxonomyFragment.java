/*
 * Shows the parent and child taxa of the loaded taxon as HTML in a WebView. onTaxonLoaded stores
 * the taxon id and shows a loading page, then loadTaxonomy starts or restarts loader 0.
 * onCreateLoader reads that stored id to build a content search URI, and onLoadFinished turns the
 * returned rows into grouped headings and links. The WebView exists only when onCreateView got a
 * container, and onActivityCreated attaches the TaxonWebViewClient to it.
 */
package com.quaratec.bioguide.taxon;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.RelationTypeEnum;
import com.quaratec.bioguide.enumerated.TaxonomicRankEnum;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.TaxonAbstract;

public class TaxonTaxonomyFragment extends TaxonAbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = "TaxonTaxonomyFragment";
	private final static String LOADER_ARG_TAXONOMIC_SYSTEM = "taxonomic_system";
	private WebView mWebView;
	private TaxonWebViewClient mTaxonWebViewClient;
	/**
	 * Set in onTaxonLoaded and read by onCreateLoader and by the descendants link, so it must be
	 * assigned before loadTaxonomy runs.
	 */
	private int mTaxonId = 0;


	public static TaxonTaxonomyFragment newInstance() {
		return new TaxonTaxonomyFragment();
	}

	@Override
	public String getFragmentType() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		if (container == null) {
			// No view is created without a container
			rootView = null;
		}
		else {
			rootView = inflater.inflate(R.layout.taxon_fulltext_fragment, container, false);
			mWebView = (WebView) rootView.findViewById(R.id.taxon_fulltext_fulltext);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mTaxonWebViewClient == null) {
			// The client is created only once per fragment instance, then attached whenever a
			// WebView exists.
			mTaxonWebViewClient = new TaxonWebViewClient(getActivity(), getFragmentType(), -1);
		}
		// Without a container no view (and no WebView) was created.
		if (mWebView != null) {
			mWebView.setWebViewClient(mTaxonWebViewClient);
		}
	}

	private void loadTaxonomy(int taxonomicSystem) {
		LoaderManager lm = getLoaderManager();
		Bundle loaderArgs = new Bundle(0);
		// A system of 0 or less adds no argument, and onCreateLoader then reads getInt's default
		// of 0, so no taxonomic_system filter is applied.
		if (taxonomicSystem > 0) {
			loaderArgs.putInt(LOADER_ARG_TAXONOMIC_SYSTEM, taxonomicSystem);
		}

		// Loader 0 is initialised the first time and restarted afterwards, so a newly loaded taxon
		// reruns the query instead of reusing the previous cursor.
		Loader<Cursor> loader = lm.getLoader(0);
		if (loader == null) {
			lm.initLoader(0, loaderArgs, this);
		}
		else {
			lm.restartLoader(0, loaderArgs, this);
		}
	}

	@Override
	public void onTaxonLoaded(FullTaxon t) {
		if (mWebView == null || t == null || t.mTaxon == null) {
			return;
		}
		mTaxonId = t.mTaxon.id;

		// The loading placeholder stays until onLoadFinished replaces the page.
		mWebView.loadDataWithBaseURL("/", "<html><body>" + getString(R.string.uni_loading) + "</body></html>",
				"text/html", "utf-8", null);

		loadTaxonomy(0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		int taxonomicSystem = args.getInt(LOADER_ARG_TAXONOMIC_SYSTEM);

		SearchExpression searchExpression = new SearchExpression();
		searchExpression.put("related_to", String.valueOf(mTaxonId));
		if (taxonomicSystem > 0) {
			searchExpression.put("taxonomic_system", String.valueOf(taxonomicSystem));
		}

		Uri uri = Uri.parse("content://bioguide/search/" + searchExpression.toUri());
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (!data.moveToFirst()) {
			mWebView.loadDataWithBaseURL("/", "<html><body>" + getString(R.string.uni_no_data) + "</body></html>",
					"text/html", "utf-8", null);
		}
		else {
			String html = "<html><body>";
			int previousRelationType = -1;
			int taxaCount = 0;

			do {
				TaxonAbstract ta = TaxonAbstract.fromCursor(data);

				// Only child (1) and parent (2) relations are shown
				if (ta.relationType != RelationTypeEnum.CHILD_TAXON && ta.relationType != RelationTypeEnum.PARENT_TAXON) {
					// Inside the do-while, continue jumps to the moveToNext condition, so skipped
					// rows still advance the cursor.
					continue;
				}

				// Rows are grouped by consecutive relation type: a heading is written whenever the
				// type changes, so the cursor's order decides how many headings appear.
				if (ta.relationType != previousRelationType) {
					// We are in a new group, append headings
					if (previousRelationType >= 0) {
						if (taxaCount == 0) {
							html += "\u2013<br/>";
						}
					}

					switch (ta.relationType) {
						case RelationTypeEnum.CHILD_TAXON:
							html += "<h3>" + getString(R.string.taxon_taxonomy_child_taxa) + "</h3>";
							break;
						case RelationTypeEnum.PARENT_TAXON:
							html += "<h3>" + getString(R.string.taxon_taxonomy_parent_taxa) + "</h3>";
							break;

						default: break;
					}

					taxaCount = 0;
				}

				previousRelationType = ta.relationType;
				taxaCount++;

				if (ta.taxonomicRank != 0) {
					TaxonomicRankEnum rank = TaxonomicRankEnum.findByIdKingdomCached(getActivity(), ta.taxonomicRank, ta.taxonomicKingdom);
					if (rank != null) {
						html += rank.name + " ";
					}
				}

				// Each link uses the common name when present and the scientific name otherwise,
				// prefixed by the resolved rank name when the rank is non-zero.
				String name = (ta.commonName != null) ? ta.commonName : ta.scientificName;
				html += "<a href=\"http://bioguide/id/" + ta.id + "\">" + name + "</a><br/>";

			} while(data.moveToNext());

			if (previousRelationType >= 0) {
				if (taxaCount == 0) {
					html += "\u2013<br/>";
				}
			}

			// A descendants link follows the groups and points at list_children for the current
			// taxon.
			html += "<br/>\n<br/>\n<a href=\"http://bioguide/list_children/" + mTaxonId + "\">" + getString(R.string.taxonlist_itemmenu_show_descendants) + "</a><br/>";

			html += "</body></html>";

			mWebView.loadDataWithBaseURL("/", html, "text/html", "utf-8", null);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		String html = "<html><body>Loading failed.</body></html>";
		mWebView.loadDataWithBaseURL("/", html, "text/html", "utf-8", null);
	}
}
