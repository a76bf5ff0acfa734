/*
 * Text field with database suggestions; its search value is the id of a chosen suggestion row. The
 * inner AutocompleteAdapter queries the content URI plus the encoded typed text, shows one column
 * per row, and records the clicked row's id and text. bindView restores the visible text from the
 * "text" extra and the id from the stored value. fillSearchExpressionValue runs on each click and
 * before writing. It turns the id into the value, keeps the trimmed text as the extra, and drops
 * the id once the text matches neither the chosen nor the kept text.
 */
package com.quaratec.bioguide.searchitem;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchAbstractFragment;

public class SearchAutocompleteTextItem extends SearchAbstractItem {
    private AutoCompleteTextView mAutocompleteTextView;
    private AutocompleteAdapter mAdapter;

    private String mTextViewHint;
    /**
     * The minimum number of typed characters before the view asks the adapter for suggestions; the
     * general tab passes 3.
     */
    private int mThreshold;

    /**
     * Bundle key under which the extras keep the field's visible text, apart from the id value.
     */
    private static final String EXTRA_TEXT = "text";

    public SearchAutocompleteTextItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public SearchAutocompleteTextItem(SearchAbstractFragment hostFragment,
                                      String searchExpressionKey, String title,
                                      String hint, String contentUri,
                                      String colId, String colText, int threshold) {
        super(hostFragment, searchExpressionKey, title);

        // The adapter starts with no cursor and flags 0; cursors arrive through filtering as the
        // user types.
        mAdapter = new AutocompleteAdapter(hostFragment.getActivity(), contentUri, null, 0,
                                           colId, colText);
        mTextViewHint = hint;
        mThreshold = threshold;
    }

    /**
     * binds the view to this object
     * @param position the position of this item in its enclosing adapter
     * @param view the view to bind
     */
    @Override
    public void bindView(int position, View view) {
        //fill fields of the view
        TextView labelView = ((TextView)
                view.findViewById(R.id.search_item_autocomplete_label));
        if (labelView != null)
            labelView.setText(mTitle);

        mAutocompleteTextView = ((AutoCompleteTextView)
                view.findViewById(R.id.search_item_autocomplete_value));
        if (mAutocompleteTextView != null) {
            String extraText;
            // Text and id are restored only together: without the extra, a stored value is not
            // pushed into the adapter.
            if (mSearchExpressionExtras != null) {
                extraText = mSearchExpressionExtras.getString(EXTRA_TEXT);
                mAutocompleteTextView.setText(extraText);
                try {
                    // For example, the value "42" sets id 42. An empty or non-numeric value throws
                    // NumberFormatException, which is ignored and leaves the adapter's current id.
                    mAdapter.setId(Integer.parseInt(mSearchExpressionValue));
                }
                catch (NumberFormatException e) { }
            }

            mAutocompleteTextView.setHint(mTextViewHint);
            // The adapter also serves as the click listener, so choosing a suggestion records that
            // row in the adapter.
            mAutocompleteTextView.setAdapter(mAdapter);
            mAutocompleteTextView.setOnItemClickListener(mAdapter);
            mAutocompleteTextView.setThreshold(mThreshold);
        }
    }

    @Override
    public void fillSearchExpressionValue() {

        // mAdapter is null only for instances built by the AttributeSet constructor; in that case
        // the value stays as it is.
        if (mAdapter != null) {
            // For example, id 12 gives the value "12", and no chosen row gives "".
            Integer id = mAdapter.getId();
            if (id == null)
                mSearchExpressionValue = "";
            else
                mSearchExpressionValue = String.valueOf(id);


            // Before bindView there is no text view, so only the id counts and the extras stay
            // untouched.
            if (mAutocompleteTextView != null) {
                String extraText = mAutocompleteTextView.getText().toString().trim();
                // Blank text drops the chosen id and the kept text. Text other than the chosen
                // row's and the kept one drops the id.
                if (extraText.length() > 0) {
                    // Example: the chosen row is "Oak" with id 12, and the user edits it to "Oa".
                    // That text matches neither the title nor the kept text, so the id and value
                    // are cleared, while "Oa" is still kept as text.
                    if (!extraText.equals(mAdapter.getTitle()) && (mSearchExpressionExtras == null
                            || !extraText.equals(mSearchExpressionExtras.getString(EXTRA_TEXT)))) {
                        mAdapter.mSelectedId = null;
                        mSearchExpressionValue = "";
                    }
                    // A new single-entry bundle replaces any earlier extras. writeSearchExpression
                    // writes extras whenever they are non-empty, so typed text is kept even when
                    // no id is.
                    mSearchExpressionExtras = new Bundle(1);
                    mSearchExpressionExtras.putString(EXTRA_TEXT, extraText);
                } else {
                    mAdapter.mSelectedId = null;
                    mSearchExpressionValue = "";
                    mSearchExpressionExtras = null;
                }
            }
        }

    }

    @Override
    public String getSearchExpressionTitle() {
        // Returns the clicked row's text, or "" if no row has been clicked on this adapter, for
        // example after an id was only restored via setId.
        return mAdapter.getTitle();
    }

    /**
     * returns the layout to use for this view
     * @return the layout resource ID to use for this view
     */
    @Override
    public int getLayout() {
        return R.layout.search_autocomplete_item;
    }

    public class AutocompleteAdapter extends CursorAdapter
                                     implements Filterable,
                                                AdapterView.OnItemClickListener {

        protected final ContentResolver mContentResolver;
        private final String mContentUri;
        private final String mColId;
        private final String mColText;

        /**
         * Null means no row is chosen; the outer item sets it to null directly when the text stops
         * matching.
         */
        private Integer mSelectedId;
        private String mSelectedText;

        public AutocompleteAdapter(Context context, String contentUri,
                                   Cursor c, int flags, String colId, String colText) {
            super(context, c, flags);

            mContentResolver = context.getContentResolver();
            mContentUri = contentUri;
            mColId = colId;
            mColText = colText;
            mSelectedId = null;
            mSelectedText = "";
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(convertToString(cursor));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against parent to get its layout parameters, but not attached; the list
            // attaches the row itself.
            return inflater.inflate(R.layout.search_autocomplete_dialog_item,
                    parent, false);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks mColText.
            // A taxon without a common name shows its scientific name.
            String text = cursor.getString(cursor.getColumnIndexOrThrow(mColText));
            return text != null ? text : cursor.getString(cursor.getColumnIndexOrThrow("scientific_name"));
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor = null;

            // A FilterQueryProvider, if set, takes precedence. Otherwise the typed text is
            // appended encoded, e.g. ".../list/name_like/" + "oak". A null constraint gives no
            // cursor.
            if (getFilterQueryProvider() != null) {
                cursor = getFilterQueryProvider().runQuery(constraint);
            }
            else if (constraint != null) {
                // For example, the constraint "red oak" gives the prefix plus "red%20oak", so
                // spaces and reserved characters cannot break the path.
                Uri uri = Uri.parse(mContentUri + Uri.encode(constraint.toString()));
                cursor = mContentResolver.query(uri, null, null, null, null);
            }

            return cursor;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // For a CursorAdapter, getItem moves the shared cursor to position and returns it, so
            // the reads below see that row.
            Cursor cursor = (Cursor) getItem(position);
            mSelectedId = cursor.getInt(cursor.getColumnIndexOrThrow(mColId));
            mSelectedText = convertToString(cursor).toString();
            // Kept at once, so that the choice and its text survive a rebind of the row.
            fillSearchExpressionValue();
        }

        /**
         * Sets only the id, not the text, so getTitle keeps its earlier value.
         */
        public void setId(int id) {
            mSelectedId = id;
        }

        public Integer getId() {
            return mSelectedId;
        }

        public String getTitle(){
            return mSelectedText;
        }
    }
}
