package com.quaratec.bioguide.taxon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.DatasetDescription;
import com.quaratec.bioguide.datasets.DatasetDetailActivity;
import com.quaratec.bioguide.enumerated.LanguageEnum;
import com.quaratec.bioguide.enumerated.NameTypeEnum;
import com.quaratec.bioguide.enumerated.SubjectEnum;
import com.quaratec.bioguide.enumerated.TaxonomicRankEnum;
import com.quaratec.bioguide.enumerated.TraitEnum;
import com.quaratec.bioguide.enumerated.TraitGroupEnum;
import com.quaratec.bioguide.enumerated.TraitValueEnum;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.ListTable;
import com.quaratec.bioguide.tables.TaxonConcept;
import com.quaratec.bioguide.tables.TaxonName;
import com.quaratec.bioguide.tables.TaxonTrait;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;
import com.quaratec.bioguide.ui.ImageLoadingAsyncTask;
import com.quaratec.bioguide.utils.Quantity;
import com.quaratec.bioguide.utils.StringUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class TaxonSummaryFragment extends TaxonAbstractFragment {
	public static final String TAG = "TaxonSummaryFragment";
	private TaxonSummaryAdapter mAdapter;
	private ListView mListView;
	private TextView mEmptyView;

	public static TaxonSummaryFragment newInstance() {
		return new TaxonSummaryFragment();
	}

	@Override
	public String getFragmentType() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registering before the super call makes the framework invoke onCreateOptionsMenu, which
		// adds taxon_summary_menu.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.taxon_summary_fragment, container, false);
		// A fresh adapter is made for each inflated view, and it stays empty until onTaxonLoaded
		// fills it.
		mAdapter = new TaxonSummaryAdapter(getActivity());

		mListView = (ListView) view.findViewById(R.id.taxon_summary_listview);
		mListView.setAdapter(mAdapter);

		mEmptyView = (TextView) view.findViewById(R.id.taxon_summary_empty_view);
		mListView.setEmptyView(mEmptyView);

		return view;
	}

	@Override
	public void onTaxonLoaded(FullTaxon t) {
		// Returns early both before onCreateView has run and when no taxon is given, leaving the
		// current rows in place.
		if (mListView == null || t == null) {
			return;
		}

		mAdapter.clear();
		clearCopyrightedItems();
		TaxonSummaryItem synonymsItem = null;

		if (t.mTaxonNames != null) {
			// The set merges scientific names whose formatted text is identical; HashSet order is
			// not defined, so the joined lines may appear in any order.
			Set<String> names = new HashSet<>();
			for (TaxonName taxonName : t.mTaxonNames) {
				if (taxonName.type == NameTypeEnum.SCIENTIFIC) {
					names.add(taxonName.formatName());
				}
			}
			if (names.size() > 0) {
				TaxonSummaryItem item = new TaxonSummaryItem();
				item.mTitle = getString(R.string.uni_scientific_name);
				item.mValue = StringUtils.join(names, "\n");
				// A set holding only an empty formatted name joins to an empty string and yields
				// no row.
				if (!item.mValue.equals("")) {
					mAdapter.add(item);
				}
			}

			names.clear();
			for (TaxonName taxonName : t.mTaxonNames) {
				if (taxonName.type == NameTypeEnum.SYNONYM) {
					names.add(taxonName.formatName());
				}
			}
			if (names.size() > 0) {
				// Synonyms are built here but added only after the traits; the title is plural for
				// two or more distinct names, and the not-important category lets long text
				// collapse.
				synonymsItem = new TaxonSummaryItem();
				synonymsItem.mTitle = getString((names.size() > 1) ? R.string.uni_synonyms : R.string.uni_synonym);
				synonymsItem.mValue = StringUtils.join(names, "\n");
				synonymsItem.mCategory = TaxonSummaryItem.CAT_NOT_IMPORTANT;
			}

			// List preferred languages separately
			Set<LanguageEnum> preferredLanguages = new LinkedHashSet<>();
			// Copies the preferred languages in order while skipping any whose id already
			// appeared, so a language listed twice still yields one block of names.
			for (LanguageEnum l1 : LanguageEnum.getPreferredLanguages(getActivity())) {
				boolean found = false;
				for (LanguageEnum l2 : preferredLanguages) {
					if (l1.id == l2.id) {
						found = true;
					}
				}
				if (!found) {
					preferredLanguages.add(l1);
				}
			}

			// For each language, every name in that language becomes its own row; only the first
			// carries the language's adverbium as title, so the others have a null title and get
			// no top padding in getView.
			for (LanguageEnum l : preferredLanguages) {
				int cnt = 0;
				for (TaxonName taxonName : t.mTaxonNames) {
					if (l.id == taxonName.language) {
						TaxonSummaryItem item = new TaxonSummaryItem();
						if (cnt == 0) item.mTitle = l.adverbium;
						cnt++;
						// Names scoring below 0.25 use the not-important style; for example, a
						// score of 0.1 gives small, collapsible text, while 0.25 stays normal.
						if (taxonName.score < 0.25) {
							item.mCategory = TaxonSummaryItem.CAT_NOT_IMPORTANT;
						}
						item.mValue = taxonName.formatName();
						mAdapter.add(item);
					}
				}
			}
		}

		if (t.mTaxonConcepts != null) {
			Set<String> ranks = new HashSet<>();
			for (TaxonConcept taxonConcept : t.mTaxonConcepts) {
				// Ranks are resolved per concept together with its kingdom; unresolved ranks are
				// dropped, and identical rank names merge in the set.
				TaxonomicRankEnum rank = TaxonomicRankEnum.findByIdKingdomCached(getActivity(), taxonConcept.taxonomicRank, taxonConcept.taxonomicKingdom);
				if (rank != null) {
					ranks.add(rank.name);
				}
			}
			if (ranks.size() > 0) {
				TaxonSummaryItem item = new TaxonSummaryItem();
				item.mTitle = getString(R.string.uni_taxonomic_rank);
				item.mValue = StringUtils.join(ranks, "\n");
				mAdapter.add(item);
			}
		}

		// Experimental features are off unless the default shared preferences hold true for this
		// key; when off, traits flagged experimental and the two physical traits below are
		// skipped.
		boolean useExperimentalFeatures = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("pref_general_use_experimental_features", false);

		// One item is reused across the trait loop: it collects consecutive shown traits of the
		// same subject and is added to the adapter only when a trait with another subject, or a
		// row that already has an icon, closes it.
		TaxonSummaryItem item = new TaxonSummaryItem();
		if (t.mTaxonTraits != null) {
			int systemOfMeasurement = Quantity.getDefaultSystem(getActivity());

			// prevTrait advances only for traits that produced a formatted value, so skipped
			// traits do not split a subject group.
			TaxonTrait prevTrait = null;
			for (TaxonTrait tt : t.mTaxonTraits) {
				TraitEnum trait = TraitEnum.findByIdCached(getActivity(), tt.traitGroup, tt.traitKey);
				if (trait == null) {
					continue;
				}
				// Statistics-group traits never appear in the summary, whatever the preference.
				if (tt.traitGroup == TraitGroupEnum.STATISTICS) {
					continue;
				}

				if (!useExperimentalFeatures && trait.isExperimental) {
					continue;
				}

				// Without experimental features, hide trait 8 of group 40 when its subject is not specific
				// and always hide trait 4 of group 40
				if (!useExperimentalFeatures
						&& trait.traitGroup == TraitGroupEnum.PHYSICAL
						&& tt.traitKey == TraitEnum.PHYSICAL_COLOR
						&& !SubjectEnum.isSpecific(tt.traitSubject)) {
					continue;
				}

				if (!useExperimentalFeatures
						&& trait.traitGroup == TraitGroupEnum.PHYSICAL
						&& tt.traitKey == TraitEnum.PHYSICAL_TYPE_SIZE) {
					continue;
				}

				String traitValueStr = tt.formatValue(getActivity(), systemOfMeasurement);
				if (traitValueStr != null) {
					// When the trait has the same subject as the previous shown trait and no icon
					// is set yet, its value is appended as a new line, so values A and B of one
					// subject become "A\nB" in one row.
					if (TaxonTrait.sameSubject(prevTrait, tt) && item.mIcon == null) {
						// The same subject, just add the text
						item.mValue += "\n" + traitValueStr;
						// Once an icon is set, the next trait of the same subject no longer merges
						// and instead starts a new row, so each row carries at most one icon.
						if (tt.traitValueInt != 0) {
							// Don't display multiple images
							TraitValueEnum traitValue = TraitValueEnum.findByIdCached(getActivity(), tt.traitGroup,
									tt.traitKey, (int) tt.traitValueInt);
							if (traitValue != null) {
								item.mIcon = traitValue.valueIcon;
							}
						}
					}
					else {
						// A different subject, write the old summary item and start with a new one
						if (item.mValue != null) {
							// The reused item has a null value only before the first shown trait,
							// so that trait fills it instead of adding an empty row.
							mAdapter.add(item);
							item = new TaxonSummaryItem();
						}
						// A new row for the same subject, reached because the previous row already
						// has an icon, gets an empty title, which getView turns into zero top
						// padding so it reads as a continuation.
						if (TaxonTrait.sameSubject(prevTrait, tt)) {
							item.mTitle = "";
						}
						else {
							item.mTitle = SubjectEnum.formatTraitName(getActivity(), tt.traitSubject, trait.name);
						}
						item.mValue = traitValueStr;
						if (tt.traitValueInt != 0) {
							TraitValueEnum traitValue = TraitValueEnum.findByIdCached(getActivity(), tt.traitGroup,
									tt.traitKey, (int) tt.traitValueInt);
							if (traitValue != null) {
								item.mIcon = traitValue.valueIcon;
							}
						}
					}

					prevTrait = tt;
					registerCopyrightedItem(tt);
				}
			}
		}
		// Flushes the last trait row, which the loop leaves pending.
		if (item.mValue != null) {
			mAdapter.add(item);
		}
		if (synonymsItem != null) {
			// Synonyms added to the end of traits
			mAdapter.add(synonymsItem);
		}

		// Lists
		if (t.mLists != null) {
			Set<String> names = new HashSet<>();
			for (ListTable listTable : t.mLists) {
				names.add(listTable.name);
			}
			if (names.size() > 0) {
				TaxonSummaryItem listsItem = new TaxonSummaryItem();
				// The title's plural choice counts list records, while the value joins distinct
				// list names.
				listsItem.mTitle = getString((t.mLists.size() > 1) ? R.string.taxon_summary_member_of_lists : R.string.taxon_summary_member_of_list);
				listsItem.mValue = StringUtils.join(names, "\n");
				listsItem.mCategory = TaxonSummaryItem.CAT_NOT_IMPORTANT;
				mAdapter.add(listsItem);
			}
		}

		if (t.mDatasetDescriptions != null) {
			int i = 0;
			for (final DatasetDescription datasetDescription : t.mDatasetDescriptions) {
				TaxonSummaryItem datasetItem = new TaxonSummaryItem();
				// Only the first dataset row carries the heading, so later rows get no top padding
				// and sit under it as one group.
				if (i == 0) {
					datasetItem.mTitle = getString((t.mDatasetDescriptions.size() > 1)
							? R.string.taxon_summary_member_of_datasets
							: R.string.taxon_summary_member_of_dataset);
				}
				datasetItem.mValue = datasetDescription.name;
				datasetItem.mCategory = TaxonSummaryItem.CAT_CLICKABLE;
				datasetItem.mOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent;
						// A dataset id of -1 opens the taxon list with a datasets search
						// expression; any other id opens that dataset's detail screen.
						if (datasetDescription.id == -1) {
							intent = new Intent(getActivity(), TaxonListActivity.class);
							SearchExpression se = new SearchExpression();
							se.put("datasets", String.valueOf(datasetDescription.id));
							intent.putExtra("search", se);
						} else {
							intent = new Intent(getActivity(), DatasetDetailActivity.class);
							intent.putExtra("dataset_id", datasetDescription.id);
						}
						getActivity().startActivity(intent);
					}
				};
				mAdapter.add(datasetItem);
				i++;
			}
		}

		// No data results to empty view
		if (mAdapter.getCount() == 0) {
			// With no rows, the list is hidden and the empty text is made visible directly, in
			// addition to the empty-view binding.
			mListView.setEmptyView(mEmptyView);
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.taxon_summary_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * List adapter for taxon summary items
	 */
	private class TaxonSummaryAdapter extends ArrayAdapter<TaxonSummaryItem> {
		/**
		 * Resource id 0 is passed because getView inflates taxon_summary_item itself and never
		 * uses a default ArrayAdapter layout.
		 */
		public TaxonSummaryAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TaxonSummaryItem item = getItem(position);

			// First let's verify the convertView is not null
			if (convertView == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.taxon_summary_item, parent, false);
			}
			// Views are recycled, so the padding is set explicitly for each view
			int padding = 0;
			// Titled rows get the spacing dimension as top padding; rows with a null or empty
			// title sit flush, continuing the group above.
			if (item.mTitle != null && !item.mTitle.equals("")) {
				padding = Math.round(getResources().getDimension(R.dimen.taxon_summary_item_spacing));
			}
			convertView.setPadding(0, padding, 0, 0);

			TextView title = (TextView) convertView.findViewById(R.id.taxon_summary_item_title_textview);
			title.setText(item.mTitle);

			final TextView value = (TextView) convertView.findViewById(R.id.taxon_summary_item_value_textview);
			final Button valueButton = (Button) convertView.findViewById(R.id.taxon_summary_item_value_button);

			// Clears a collapse listener left on a recycled view by an earlier long not-important
			// row.
			value.setOnClickListener(null);

			if (item.mCategory == TaxonSummaryItem.CAT_CLICKABLE) {
				value.setVisibility(View.GONE);
				valueButton.setVisibility(View.VISIBLE);
				valueButton.setText(item.mValue);
				valueButton.setOnClickListener(item.mOnClickListener);
			}
			else if (item.mCategory == TaxonSummaryItem.CAT_NOT_IMPORTANT) {
				value.setText(item.mValue);
				valueButton.setText(R.string.uni_item_expand);
				int textAppearanceId = android.R.style.TextAppearance_Holo_Small;

				// Not-important values under 80 characters are shown at once; longer ones start
				// hidden behind the expand button, which reveals the text, and tapping the text
				// hides it again.
				if (item.mValue.length() < 80) {
					value.setVisibility(View.VISIBLE);
					valueButton.setVisibility(View.GONE);
				}
				else {
					value.setVisibility(View.GONE);

					value.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							valueButton.setVisibility(View.VISIBLE);
							value.setVisibility(View.GONE);
						}
					});

					valueButton.setVisibility(View.VISIBLE);
				}

				Drawable d;
				// API 23 and later use the theme-less getDrawable and the context-free
				// setTextAppearance; older releases use the older overloads.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					d = getResources().getDrawable(R.drawable.ic_action_next_item, null);
					value.setTextAppearance(textAppearanceId);
				}
				else {
					d = getResources().getDrawable(R.drawable.ic_action_next_item);
					value.setTextAppearance(getActivity(), textAppearanceId);
				}

				valueButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

				valueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						valueButton.setVisibility(View.GONE);
						value.setVisibility(View.VISIBLE);
					}
				});
			}
			else {
				valueButton.setVisibility(View.GONE);
				value.setVisibility(View.VISIBLE);
				value.setText(item.mValue);
				int textAppearanceId = android.R.style.TextAppearance_Holo_Medium;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					value.setTextAppearance(textAppearanceId);
				}
				else {
					value.setTextAppearance(getActivity(), textAppearanceId);
				}
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.taxon_summary_item_icon);
			if (item.mIcon != null) {
				// A blank 1x1 bitmap replaces any image left on a recycled view until the loading
				// task sets the real one.
				imageView.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
				imageView.setVisibility(View.VISIBLE);
				if (item.mIcon.startsWith("#")) {
					imageView.setTag("color://" + item.mIcon.substring(1));
				}
				else {
					imageView.setTag("icon://" + item.mIcon);
				}
				ImageLoadingAsyncTask imageLoadingAsyncTask = new ImageLoadingAsyncTask(getActivity(), imageView, 3);
				imageLoadingAsyncTask.execute();
			}
			else {
				imageView.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Holds presentation information for a summary item
	 */
	private class TaxonSummaryItem {
		/**
		 * The category selects the rendering in getView: normal medium text, small collapsible
		 * text, or a button running mOnClickListener.
		 */
		public static final int CAT_NORMAL = 0;
		public static final int CAT_NOT_IMPORTANT = 1;
		public static final int CAT_CLICKABLE = 2;
		/**
		 * An empty title marks a continuation row and a null title a row under a language heading;
		 * both give no top padding.
		 */
		public String mTitle = null;
		public String mValue = null;
		public String mIcon = null;
		public int mCategory = CAT_NORMAL;
		public View.OnClickListener mOnClickListener = null;
	}
}
