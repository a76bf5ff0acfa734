package com.quaratec.bioguide.taxonlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.datasets.DatasetListActivity;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.TaxonAbstract;
import com.quaratec.bioguide.taxon.TaxonActivity;
import com.quaratec.bioguide.taxon.TaxonFragment;
import com.quaratec.bioguide.ui.BioGuideAbstractFragment;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Shows the searchable taxon list and loads results through the bioguide content provider. On
 * dual-pane layouts it also drives the taxon detail pane.
 */
public class TaxonListFragment extends BioGuideAbstractFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		SearchView.OnQueryTextListener,
		SearchView.OnCloseListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Name used for debugging and logging.
	 */
	public static final String TAG = "TaxonListFragment";

	/**
	 * Indicator of a loader that runs a search in the BioGuide database.
	 */
	public static final int LOADER_SEARCH = 0;
	/**
	 * Indicator of a loader that obtains from BioGuide some 'meta' information, e.g. if the database
	 * content has been changed since the last query.
	 */
	public static final int LOADER_META = 1;
	/**
	 * Key for extras - when a "we_need_to_know_if_something_changed" question is asked,
	 * 'meta_key' in extras shows the question. Answer will be 'true'/'false'.
	 */
	public static final String LOADER_META_KEY = "meta_key";
	/**
	 * Position of a taxon on the list.
	 */
	private int mPosition = 0;

	/**
	 * Search expression.
	 */
	private SearchExpression mSearchExpression;

	// Database helper, used to store the favourites status of taxa
	private BioGuideDbHelper mDbHelper;

	/**
	 * Taxon ID - an identifier used in TaxonAbstract class, etc.
	 */
	private long mTaxonId;

	/**
	 * Indicates if we should display two panes (list + taxon description)
	 * or one pane (list only).
	 */
	private boolean mDualPane;

	/**
	 * TextView with the information about number of taxa displayed.
	 */
	private TextView mTaxonCountTextView = null;

	/**
	 * Adapter of the cursor.
	 */
	private TaxonCursorAdapter mAdapter = null;

	/**
	 * Taxon list list view.
	 */
	private ListView mTaxonListView = null;

	/**
	 * No data text view.
	 */
	private TextView mNoDataTextView = null;

	/**
	 * Search progress dialog
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * The current quick search filter for the displayed list. The search is only started again
	 * when the filter changes.
	 */
	private String mQuickSearchFilter = "";

	@Override
	public String getFragmentType() {
		return TAG;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		/* Creates a new Loader for the specified ID. */
		CursorLoader cl;
		switch(id) {
			case LOADER_SEARCH:
				// Loads search results
				if (! mSearchExpression.containsKey("only_dataset_primary")) {
					mSearchExpression.put("only_dataset_primary", "1");
				}
				Uri queryUri = Uri.parse("content://bioguide/search/" + mSearchExpression.toUri());
				// Covers loader creation before onActivityCreated has built the dialog. Every show
				// here is matched by the dismiss in onLoadFinished.
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
				cl = new CursorLoader(getActivity(), queryUri, null, null, null, null);
				break;
			case LOADER_META: {
				//Loads meta-information - whether the database has changed
				String key = args.getString(LOADER_META_KEY);
				Uri uri = Uri.parse("content://bioguide/meta/" + key);
				cl = new CursorLoader(getActivity(), uri, null, null, null, null);
			}
			break;
			default:
				// Only LOADER_SEARCH and LOADER_META are ever started, by loadList.
				throw new NoSuchElementException("Unknown loader: " + id);
		}
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.i("TaxonListActivity", "onLoadFinished, id = " + loader.getId());
		switch (loader.getId()) {
			case LOADER_SEARCH:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mAdapter.swapCursor(data);

				// Update the count of found taxa
				if (data == null || data.getCount() == 0) {
					// Redirect if no dataset is distributed
					mTaxonListView.setEmptyView(null); // temporarily, change empty view if no items
					mTaxonListView.setVisibility(ListView.GONE); // hide all list items
					// An empty result with no essential search criteria is treated as "no dataset
					// installed". The text then becomes a link to DatasetListActivity instead of
					// the plain no-data message.
					if (mSearchExpression.essentialSize() == 0) {
						mNoDataTextView.setText(getResources().getText(R.string.taxonlist_list_no_dataset));
						mNoDataTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), DatasetListActivity.class);
								startActivity(i);
							}
						});
					} else {
						mNoDataTextView.setText(getResources().getText(R.string.uni_no_data));
						mNoDataTextView.setOnClickListener(null);
					}
					mNoDataTextView.setVisibility(View.VISIBLE);
				} else { // >0 found taxa
					data.moveToFirst();
					// The provider puts the total hit count in every row's extra_result_cnt, so
					// the first row is enough. It can be larger than the number of rows fetched. A
					// negative value means "unknown": for example, -1 with 50 fetched rows shows a
					// count of 50.
					int cnt = data.getInt(data.getColumnIndexOrThrow("extra_result_cnt"));
					if (cnt < 0) {
						// If result count is not set, then simply set the count to the number of 'fetched' rows
						cnt = mAdapter.getCount();
					}
					// cnt is passed twice: once to pick the plural form and once as the format
					// argument.
					String foundText = getResources().getQuantityString(R.plurals.taxonlist_found, cnt, cnt);
					mTaxonCountTextView.setText(foundText);
					mTaxonListView.setVisibility(ListView.VISIBLE);
					mNoDataTextView.setVisibility(View.GONE);
					mTaxonListView.setEmptyView(mNoDataTextView); // no listView items => show no-data text field
				}
				break;
			case LOADER_META:
				data.moveToFirst();
				// The cursor must hold exactly one key/value row. Zero or several rows are a
				// provider error, and this throws.
				if (data.getCount() != 1) {
					// Cursor from BioGuideContentProvider that returns keys/value pair should only
					// return one entry for any query
					throw new RuntimeException("BioGuideContentProvider returned empty or multiple Meta answer.");
				}
				String key = data.getString(data.getColumnIndexOrThrow("key"));
				String value = data.getString(data.getColumnIndexOrThrow("value"));

				switch (key) {
					case "database_changed":
						// Only "true" reloads the list and "false" does nothing. Any other answer
						// throws.
						if (value.equals("true")) {
							// Database has changed - reload
							loadList(false);
						} else if (! value.equals("false")) {
							throw new RuntimeException("BioGuideContentProvider returned unrecognized answer to the 'database changed' question.");
						}
						break;
					default:
						throw new RuntimeException("BioGuideContentProvider returned answer to an unknown question.");
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	/**
	 * Returns a new instance of this fragment - the factory method.
	 *
	 */
	public static TaxonListFragment newInstance(Bundle aTaxonListBundle) {
		TaxonListFragment instance = new TaxonListFragment();

		if (aTaxonListBundle != null) {
			// If the bundle has no "search" entry this is null. onCreate then substitutes an empty
			// expression.
			instance.mSearchExpression = aTaxonListBundle.getParcelable("search");
		} else {
			instance.mSearchExpression = new SearchExpression();
		}

		return instance;
	}

	/**
	 * Saves the search expression and the list position.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("search", mSearchExpression);
		outState.putInt("position", mPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		// A saved state overrides the expression passed to newInstance. Without one, the
		// expression from newInstance is kept and is replaced only if it is null.
		if (savedInstanceState != null) {
			mSearchExpression = savedInstanceState.getParcelable("search");
			mPosition = savedInstanceState.getInt("position");
		} else {
			if (mSearchExpression == null) {
				mSearchExpression = new SearchExpression();
			}
		}

		// This progress dialog is used to cover the activity overlay when the taxon list is loading
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getResources().getString(R.string.uni_searching));
		// The progressDialog is shown when the search loader is created

		// Load the taxon list
		loadList(false);

		// activity.findViewById is used to check the existence of the @id/container_detail element.
		// If the element is visible, we have two panes. In case there is only one pane, we do not set
		// checked items in the TaxonListFragment and work with TaxonActivity and TaxonFragment
		// individually.
		View taxonFrame = activity.findViewById(R.id.container_detail);
		// Dual pane needs container_detail to be present in the activity's layout and also
		// visible.
		mDualPane = (taxonFrame != null) && (taxonFrame.getVisibility() == View.VISIBLE);
		// If dual pane is activated, then set the CHOICE_MODE_SINGLE to enable working with
		// actual positions of selected items in the list.
		if (mDualPane) {
			mTaxonListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		}

		mDbHelper = BioGuideDbHelper.getInstance(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mSearchExpression = savedInstanceState.getParcelable("search");
		} else {
			if (mSearchExpression == null) {
				mSearchExpression = new SearchExpression();
			}
		}
		// Required for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.taxonlist_fragment, container, false);

		// Find the list view
		mTaxonListView = (ListView) rootView.findViewById(R.id.taxon_list);

		// Create the adapter
		mAdapter = new TaxonCursorAdapter(getActivity(), null, 0, this, this);

		// The adapter is set here; the loaders are started in the onActivityCreated method.
		mTaxonListView.setAdapter(mAdapter);
		//TODO fix the difference between having items OK but worse scrolling when set to "false"
		mTaxonListView.setItemsCanFocus(true); // to let checkbox of each tree selected
		mTaxonListView.setDividerHeight(0); // to remove separators between items

		// Set on click listener to item's click
		mTaxonListView.setOnItemClickListener(this);
		// Set "onLongClick" listener for item presses
		mTaxonListView.setOnItemLongClickListener(this);

		// Find the no data text view and label it as an empty collection of items
		mNoDataTextView = (TextView) rootView.findViewById(R.id.taxon_list_empty_view);
		mTaxonListView.setEmptyView(mNoDataTextView);

		// Obtain the reference to the taxon count text view
		mTaxonCountTextView = (TextView) rootView.findViewById(R.id.taxon_list_count);
		mTaxonCountTextView.setText("");

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// On every start the list is reloaded only if the provider reports that the database
		// changed.
		loadList(true);
	}

	@Override
	public void onDestroy() {
		// A search still loading leaves its dialog shown; it goes with this screen.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * This is the handler for taxon click in the taxon list. The TaxonActivity is started with the
	 * clicked taxon displayed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mDualPane) {
			mTaxonListView.setItemChecked(position, true);

			// The detail pane is rebuilt only for a different taxon. A zero id counts as "nothing
			// shown yet", so clicking the row already displayed does not replace the fragment
			// again.
			if (mTaxonId == 0 || mTaxonId != id) {
				Bundle b = new Bundle();
				// The id goes out as an int, so receivers must read "extra_taxon_id" with getInt.
				b.putInt("extra_taxon_id", (int) id);
				b.putParcelable("extra_search", mSearchExpression);
				b.putInt("extra_search_cursor_position", position);
				b.putInt("extra_search_cursor_count",
						mAdapter.getCount());
				TaxonFragment f = TaxonFragment.newInstance(b);

				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.container_detail, f);
				ft.commit();
				mTaxonId = id;
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), TaxonActivity.class);
			intent.putExtra("extra_taxon_id", (int) id);
			intent.putExtra("extra_search", mSearchExpression);
			intent.putExtra("extra_search_cursor_position", position);
			intent.putExtra("extra_search_cursor_count",
					mAdapter.getCount());
			startActivity(intent);
			mTaxonId = id;
		}
	}

	private void loadWithOtherParameters(SearchExpression newSearchExpression) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), TaxonListActivity.class);
		intent.putExtra("position", mPosition);
		intent.putExtra("search", newSearchExpression);
		startActivity(intent);
	}

	/**
	 * This is the handler for long taxon click in the taxon list, i.e. it displays the
	 * long-click menu of taxon, giving the user several options such as add to favorite, etc.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
		// Sets appropriate title to the dialog - taxon name
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		boolean inFavourites = false;
		String titleName = null;
		Cursor c = (Cursor) mAdapter.getItem(position);
		if (c != null) {
			TaxonAbstract ta = TaxonAbstract.fromCursor(c);
			TaxonCursorAdapter.TaxonTreeItem ti = (TaxonCursorAdapter.TaxonTreeItem)
					mAdapter.getTreeItem(position, c);
			if (ta != null && ti != null) {
				titleName = ta.getName();
				builder.setTitle(titleName);
				inFavourites = ti.isMarked();
			}
		}

		String[] dialogItems;

		// Currently, we use one String array to populate the list items, and we'll add items
		// to it if the mode is sort-by-taxonomy.
		ArrayList<String> dialogItemsList = new ArrayList<>(2);

		dialogItemsList.add(
				getString(inFavourites ?
						R.string.taxonlist_itemmenu_remove_from_favourites :
						R.string.taxonlist_itemmenu_add_to_favourites)
		);

		// If taxonomy-sort active, then insert new options
		final boolean taxonomySort = "taxonomy".equals(mSearchExpression.get("sort"));
		if (taxonomySort) {
			dialogItemsList.add(getString(R.string.taxonlist_itemmenu_collapse_all));
			dialogItemsList.add(getString(R.string.taxonlist_itemmenu_expand_all));
		}

		// Also, add the option to filter the list to descendants of the chosen taxon
		dialogItemsList.add(getString(R.string.taxonlist_itemmenu_show_descendants));
		dialogItems = dialogItemsList.toArray(new String[dialogItemsList.size()]);

		// inFavourites and titleName are reassigned above, so the anonymous listener cannot
		// capture them. These copies are effectively final and hold the values as they were when
		// the dialog opened.
		boolean wasInFavourites = inFavourites;
		String finalTitleName = titleName;

		builder.setItems(dialogItems,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int item = which;
						// without the taxonomy options, "show descendants" is the second item
						if (!taxonomySort && item == 1) {
							item = 3;
						}
						// Cases 0 to 3 follow the taxonomy-sort item order: favourites, collapse,
						// expand, descendants. Without taxonomy sort the list has only two items,
						// so index 1 is remapped to 3 above. Adding or reordering an item means
						// changing both the list and this mapping.
						switch (item) {
							case 0: { // toggle "favourites" status
								boolean newInFavourites = !wasInFavourites;
								// first, change tree item in the cursor adapter
								int taxonDbId = mAdapter.setMarked(position, newInFavourites);
								mAdapter.notifyDataSetChanged();
								// second, update the taxon record in the database (if found)
								if (taxonDbId != 0) {
									mDbHelper.setTaxonMarked(taxonDbId, newInFavourites);
								}
								break;
							}

							case 1: { // collapse all descendants (taxonomy)
								mAdapter.expandOrCollapseAllDescendants(position, false);
								mAdapter.notifyDataSetChanged();
								break;
							}

							case 2: { // expand all (no lazy loading!)
								mAdapter.expandOrCollapseAllDescendants(position, true);
								mAdapter.notifyDataSetChanged();
								break;
							}

							case 3: { // show all descendants(limits the search expression)
								SearchExpression newSearchExpression = new SearchExpression(mSearchExpression);
								newSearchExpression.put("descendant_of", String.valueOf((int) id));
								// remove title so we can paste a new one
								newSearchExpression.remove("search_title");
								// if the descendant filter is the only parameter, the taxon name becomes the title
								if (newSearchExpression.essentialSize() == 1 && finalTitleName != null) {
									newSearchExpression.put("search_title", finalTitleName);
								}
								// A new TaxonListActivity is started rather than reloading here,
								// so going back returns to the unfiltered list.
								loadWithOtherParameters(newSearchExpression);
								break;
							}
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		AlertDialog menu = builder.create();
		menu.show();
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Include the menu into the current menu: R.menu.taxonlist_menu
		inflater.inflate(R.menu.taxonlist_menu, menu);

		// Set the search engine to the searchMenu MenuItem
		final MenuItem searchMenu = menu.findItem(R.id.menu_taxon_list_search);
		SearchView searchView = (SearchView) searchMenu.getActionView();
		searchView.setOnQueryTextListener(this);
		// Define IME options for search
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEARCH);

		// Set-up close search button
		int searchCloseButtonId = searchView
				.getContext()
				.getResources()
				.getIdentifier("android:id/search_close_btn", null, null);
		ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);

		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// An empty submit clears the quick search only when search-as-you-type is off,
					// because onQueryTextSubmit ignores it otherwise.
					TaxonListFragment.this.onQueryTextSubmit("");
					searchMenu.collapseActionView();
				}
			});
		}

		// Check the proper list view mode
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String viewModeDefault = getString(R.string.settings_ui_taxonlist_view_mode_default);
		String viewMode = preferences.getString("pref_ui_taxon_list_view_mode", viewModeDefault);
		int menuItemID;
		// "list" is accepted as an alias of "list-common". Any other unknown value throws. This
		// mapping must stay in step with the one in updateViewMode.
		switch (viewMode) {
			case "list":
			case "list-common":
				menuItemID = R.id.menu_taxonlist_mode_list_common;
				break;
			case "list-scientific":
				menuItemID = R.id.menu_taxonlist_mode_list_scientific;
				break;
			case "list-taxonomy":
				menuItemID = R.id.menu_taxonlist_mode_list_taxonomy;
				break;
			case "list-score":
				menuItemID = R.id.menu_taxonlist_mode_list_score;
				break;
			default:
				throw new NoSuchElementException("Unknown view mode obtained from preferences: '"
						+ viewMode + "'.");
		}
		menu.findItem(menuItemID).setChecked(true);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Taxon list mode - sets the preference and reloads
			case R.id.menu_taxonlist_mode_list_common:
			case R.id.menu_taxonlist_mode_list_scientific:
			case R.id.menu_taxonlist_mode_list_score:
			case R.id.menu_taxonlist_mode_list_taxonomy:
				// Find the new mode and set checked
				String newViewMode;
				switch (item.getItemId()) {
					case R.id.menu_taxonlist_mode_list_common:
						newViewMode = "list-common";
						break;
					case R.id.menu_taxonlist_mode_list_scientific:
						newViewMode = "list-scientific";
						break;
					case R.id.menu_taxonlist_mode_list_taxonomy:
						newViewMode = "list-taxonomy";
						break;
					case R.id.menu_taxonlist_mode_list_score:
						newViewMode = "list-score";
						break;
					default:
						// Unreachable: the outer switch admits only the four ids handled above.
						throw new NoSuchElementException("BioGuide set-theoretic error when setting preferences");
				}

				// Now we have the new value.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("pref_ui_taxon_list_view_mode", newViewMode);
				// apply() updates the in-memory preferences at once, so the updateViewMode call
				// inside loadList already sees the new mode.
				editor.apply();
				item.setChecked(true);

				// Reload the taxon list
				loadList(false);

				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Updates the {@link SearchExpression} mode so it reflects the current state of preferences
	 * regarding the taxon list view options.
	 */
	private void updateViewMode() {
		// View mode
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String viewModeDefault = getString(R.string.settings_ui_taxonlist_view_mode_default);
		String viewMode = preferences.getString("pref_ui_taxon_list_view_mode", viewModeDefault);
		String sortBy;
		switch (viewMode) {
			case "list":
			case "list-common":
				sortBy = "vernacular";
				break;
			case "list-scientific":
				sortBy = "scientific";
				break;
			case "list-taxonomy":
				sortBy = "taxonomy";
				break;
			case "list-score":
				sortBy = "score";
				break;
			default:
				throw new NoSuchElementException("Unknown view mode obtained from preferences: '"
						+ viewMode + "'.");
		}
		mSearchExpression.put("sort", sortBy);
	}

	/**
	 * Runs a Loader to retrieve the taxon list according to the current search expression.
	 * @param ifChanged Modifies the taxon list only if something changed (it is checked by the
	 *                  LOADER_META).
	 */
	private void loadList(boolean ifChanged) {
		LoaderManager lm = getLoaderManager();
		// The sort key is refreshed from preferences before every load, so the search URI always
		// carries the current view mode.
		updateViewMode();

		// The meta loader only asks whether the database changed. The search reruns from
		// onLoadFinished when the answer is "true".
		if (ifChanged) {
			Bundle args = new Bundle(1);
			args.putString(LOADER_META_KEY, "database_changed");
			lm.restartLoader(LOADER_META, args, this);
		} else {
			// Reset the text in the count text field
			if (mTaxonCountTextView != null) {
				// The count is cleared so a stale number is not shown while the new search runs.
				mTaxonCountTextView.setText("");
			}
			lm.restartLoader(LOADER_SEARCH, null, this);
		}
	}

	private boolean quickSearchChange(String filter) {
		// Repeated events with the same text start no new search. The filter starts as "", so
		// closing an unused search does nothing.
		boolean search = !mQuickSearchFilter.equals(filter);
		if (search) {
			mQuickSearchFilter = filter;
			Log.d(TAG, "quick search: " + filter);
			mSearchExpression.put("quick_search", filter);
			loadList(false);
		}
		return search;
	}


	@Override
	public boolean onQueryTextSubmit(String searchStr) {
		/* If the search-as-you-type is set to true, then this was handled in the onQueryTextChange
		 * handler. Otherwise, this handler should handle the starting of search. */
		boolean result = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Exactly one of the submit and change handlers acts, depending on this preference.
		// Returning false lets SearchView do its default handling.
		if (!sp.getBoolean("pref_ui_search_as_you_type", false)) {
			quickSearchChange(searchStr);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onQueryTextChange(String searchStr) {
		boolean result = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp.getBoolean("pref_ui_search_as_you_type", false)) {
			quickSearchChange(searchStr);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onClose() {
		// When search is closed, return the list to its search-less state.
		quickSearchChange("");
		// Returning false lets SearchView carry out its normal close as well.
		return false;
	}
}
