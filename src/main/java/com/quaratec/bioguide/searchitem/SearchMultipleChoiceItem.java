package com.quaratec.bioguide.searchitem;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchAbstractFragment;
import com.quaratec.bioguide.ui.ImageLoadingAsyncTask;
import com.quaratec.bioguide.utils.TreeCursorAdapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * This SearchMultipleChoiceItem is pretty complex, as it uses an AlertDialog and populates it from
 * a Cursor.
 *
 */
public class SearchMultipleChoiceItem extends SearchAbstractItem implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Multiple-choice search item. It lists choices from a content URI, shows the selected names,
     * and opens a checkbox dialog. The value is a comma-separated list of selected ids, such as
     * "3,7,12".
     */
    private static final String TAG = "SearchMultipleChoice";

    /* UI elements */
    protected TextView mLabelView, mValueView;

    /* Content (and tools for this content) */
    protected String mDisplayValue, mColName, mColId, mColIcon, mContentUri, mIconPrefix;
    protected double mShrinkImage;
    /**
     * Set by loadData. It tells onLoadFinished whether this load should open the dialog or only
     * refresh the displayed names.
     */
    protected boolean mShouldDisplayDialog = false;

    /* Multiple loaders */
    protected int mLoaderId;


    /* ************************************************************
     * Open constructors.
     * ************************************************************ */

    public SearchMultipleChoiceItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SearchMultipleChoiceItem(SearchAbstractFragment hostFragment, String searchExpressionKey, String title,
                                    String contentUri, String colName, String colId, String colIcon,
                                    String iconPrefix, double shrinkImage) {
        super(hostFragment, searchExpressionKey, title);
        this.mContentUri = contentUri;
        this.mColName    = colName;
        this.mColId      = colId;
        this.mColIcon    = colIcon;
        this.mDisplayValue = "";
        this.mIconPrefix = iconPrefix;
        this.mShrinkImage = shrinkImage;
    }

    /* ************************************************************
     * Main implemented methods of the abstract class.
     * ************************************************************ */

    /**
     * Does nothing: the value is set when the choice dialog is confirmed.
     **/
    public void fillSearchExpressionValue() {
    }

    /**
     * Method to override, if the value to display in the text view to launch the
     * dialog is not the value in the search expression, but another one.
     * @return  The value to display in the text view.
     **/
    public String getSearchExpressionTitle() {
        return this.mDisplayValue;
    }

    /**
     * Returns the value to display in the text view, or a placeholder if it is empty.
     * @return  The value to display in the text view.
     **/
    public String getSearchExpressionTitleOrPlaceholder() {
        return (this.mDisplayValue.length() > 0) ? this.mDisplayValue
                : this.mHostFragment.getString(R.string.search_universal_empty_value);
    }

    /**
     * This method launches a loading of the associated cursor.
     **/
    private void loadData(boolean shouldDisplayDialog) {

        /* Launch a call to the method onCreateLoader() */
        mShouldDisplayDialog = shouldDisplayDialog;
        LoaderManager loaderManager = this.mHostFragment.getLoaderManager();
        // The first load creates the loader. Later calls restart it so the dialog is always built
        // from freshly queried data.
        Loader<Cursor> loader = loaderManager.getLoader(mLoaderId);
        if (loader == null) {
            loaderManager.initLoader(mLoaderId, null, this);
        } else {
            loaderManager.restartLoader(mLoaderId, null, this);
        }
    }

    /**
     * This binds a label and a value text view, which opens the choice dialog when clicked.
     **/
    @Override
    public void bindView(int position, View layout) {

        /* Retrieves the view items and sets their text. */
        this.mLabelView = (TextView)layout.findViewById(R.id.search_item_multiple_choice_label);
        this.mValueView = (TextView)layout.findViewById(R.id.search_item_multiple_choice_value);
        if (mLabelView != null) {
            this.mLabelView.setText(this.mTitle);
        }
        if (mValueView != null) {
            this.mValueView.setText(this.getSearchExpressionTitleOrPlaceholder());
        }

        /* Loads the choices, using the position as loader id */
        this.mLoaderId = position;
        loadData(false);

        /* Action to perform when the item gets clicked */
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loadData(true);
            }
        });
    }

    /**
     * Returns the layout that will be used for this item: a textview with the
     * label, and another with the value.
     * @return In this case: a layout resource with two TextViews.
     **/
    @Override
    public int getLayout() {
        return R.layout.search_multichoice_item;
    }

    /* ************************************************************
     * Methods for the loader call-backs.
     * ************************************************************ */

    /**
     * Creates a loader to populate the cursor, that will be passed to the LoaderCallbacks<Cursor> methods
     * implemented bellow.
     * @param id    The id of the loader.
     * @param args  Some arguments
     * @return      The loader in order to populate the cursor.
     **/
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        /* Get the URI and return the loader */
        Uri contentUri = Uri.parse(mContentUri);
        return new CursorLoader(this.mHostFragment.getActivity(), contentUri, null, null, null, null);
    }

    private void refreshValues(Cursor cursor) {
        this.mDisplayValue = "";
        // Wrapping in commas makes the match exact per id. For ",1,15,", the search for ",5,"
        // fails although "15" contains "5". A null value gives ",null,", which no integer id
        // matches.
        String checkedIds = ","+this.mSearchExpressionValue+",";
        if(cursor.moveToFirst()) {
            do {
                int itemId = cursor.getInt(cursor.getColumnIndexOrThrow(this.mColId));
                if (checkedIds.contains(","+String.valueOf(itemId)+",")) {
                    String itemName = cursor.getString(cursor.getColumnIndexOrThrow(this.mColName));
                    // Names are joined with ", " in cursor order. For example, rows "Oak" and
                    // "Ash" give "Oak, Ash".
                    if (this.mDisplayValue.equals("")) {
                        this.mDisplayValue = itemName;
                    } else {
                        this.mDisplayValue += (", " + itemName);
                    }
                }
            } while(cursor.moveToNext());
        }
        if (this.mValueView != null) {
            this.mValueView.setText(this.getSearchExpressionTitleOrPlaceholder());
        }
    }

    /**
     * Returns the adapter that populates the list of choices in the dialog.
     * @param data      The cursor with the choices.
     **/
    protected MultiChoiceAdapter getMultiChoiceAdapter(Cursor data) {
        return new MultiChoiceAdapter(this.mHostFragment.getActivity(), data, this.mSearchExpressionValue);
    }
    protected void setupChoiceListView(ListView listView) { }

    /**
     * Defines the behaviour when the data has been successfully loaded.
     * @param loader    The loader.
     * @param data      The cursor object created by the loader and populated.
     **/
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // Results of a loader whose id is no longer this item's, such as after a rebind to another
        // position, are ignored.
        if (loader.getId() == this.mLoaderId) {

            /* Refresh the value to display */
            refreshValues(data);

            /* If appropriate, display the choice dialog with the data */
            if (this.mShouldDisplayDialog) {
                // This is cleared before the dialog is shown, so a later reload from bindView only
                // refreshes names and does not reopen it.
                this.mShouldDisplayDialog = false;

                /* Creates an adapter that will populate the list view */
                final MultiChoiceAdapter adapter = getMultiChoiceAdapter(data);

		        /* Inflates the list view */
                ListView choiceListView = new ListView(this.mHostFragment.getActivity());
                choiceListView.setAdapter(adapter);
                setupChoiceListView(choiceListView);

		        /* Creates the Alert Dialog to display the choice list view */
                new AlertDialog.Builder(this.mHostFragment.getActivity())
                        .setTitle(this.mTitle)
                        .setView(choiceListView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog's selection becomes the value only on OK. A new
                                // adapter is built each time, so Cancel discards the checkbox
                                // changes.
                                mSearchExpressionValue = adapter.getCheckedIds();
                                // The loader closes this cursor once it delivers a newer one;
                                // the names then come from a new load.
                                if (data.isClosed()) {
                                    loadData(false);
                                } else {
                                    refreshValues(data);
                                }
                            }}
                        )
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        }
                    )
                    .create()
                    .show();
            }
        }
    }

    /**
     * Defines an event that happens when resetting a loader.
     * @param loader    The loader.
     **/
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}


    /**
     * This class takes care of populating the list displayed in the dialog
     * (the choices).
     **/
    protected class MultiChoiceAdapter extends TreeCursorAdapter {

        /**
         * Selected ids, always wrapped in commas, for example ",3,7,". No selection is a single
         * ",".
         */
        protected String mCheckedIds;

        public MultiChoiceAdapter(Context context, Cursor c, String checkedIds) {
            super(context, c, 0);
            if (checkedIds.equals("")) {
                this.mCheckedIds = ",";
            } else {
                this.mCheckedIds = "," + checkedIds + ",";
            }
        }

        public String getCheckedIds() {
            // The outer commas are stripped: ",3,7," gives "3,7" and "," gives "".
            return (this.mCheckedIds.equals(",")) ? "" : this.mCheckedIds.substring(1, this.mCheckedIds.length()-1);
        }

        protected boolean isChecked(int checkedId) {
            return this.mCheckedIds.contains("," + String.valueOf(checkedId) + ",");
        }

        /**
         * Returns the state before the change. Adding an id that is already checked or removing
         * one that is not does nothing, so the list never holds duplicates. For example, adding 9
         * to ",3," gives ",3,9,".
         */
        protected boolean setChecked(int checkedId, boolean newChecked) {
            boolean oldChecked = isChecked(checkedId);
            if (!oldChecked && newChecked) {
                this.mCheckedIds += (String.valueOf(checkedId) + ",");
            } else if (oldChecked && !newChecked) {
                this.mCheckedIds = this.mCheckedIds.replace("," + String.valueOf(checkedId) + ",", ",");
            }
            return oldChecked;
        }

        protected void onCheckedChange(int checkedId, int checkedPosition, boolean newChecked) {}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            /* Assign layout */
            String name = cursor.getString(cursor.getColumnIndexOrThrow(SearchMultipleChoiceItem.this.mColName));
            TextView textViewLabel = (TextView)view.findViewById(R.id.search_item_multiple_choice_item_textview);
            textViewLabel.setText(name);

            /* Handles the checking behaviour. */
            final int position = cursor.getPosition();
            final int id = cursor.getInt(cursor.getColumnIndexOrThrow(SearchMultipleChoiceItem.this.mColId));
            final String iconIdentifier;
            boolean checked = mCheckedIds.contains("," + String.valueOf(id) + ",");

            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.search_item_multiple_choice_item_checkbox);
            checkBox.setChecked(checked);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean newChecked = checkBox.isChecked();
                    boolean oldChecked = MultiChoiceAdapter.this.setChecked(id, newChecked);
                    // onCheckedChange runs only on a real change of state.
                    if (newChecked != oldChecked) {
                        MultiChoiceAdapter.this.onCheckedChange(id, position, newChecked);
                    }
                }
            });

            /* Handles the icon */
            ImageView imageView = (ImageView)view.findViewById(R.id.search_item_multiple_choice_item_image);
            // A blank 1x1 bitmap replaces the previous row's image in a recycled view until the
            // real icon is set.
            imageView.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)); // -- default for prevent strange picture to load

            /* If there is no icon column, load a "void" icon */
            if ((SearchMultipleChoiceItem.this.mColIcon == null) || (SearchMultipleChoiceItem.this.mColIcon.equals(""))) {
                imageView.setTag(null);
                ImageLoadingAsyncTask loadingTask = new ImageLoadingAsyncTask(context, imageView, ImageLoadingAsyncTask.MODE_DIALOG_ICON);
                loadingTask.execute();
            }

            /* Else load the icon identified in the cursor */
            else {
                iconIdentifier = cursor.getString(cursor.getColumnIndexOrThrow(SearchMultipleChoiceItem.this.mColIcon));

                String imagename = (iconIdentifier != null) ? iconIdentifier : "";
                imagename = SearchMultipleChoiceItem.this.mIconPrefix + imagename;

                /* Pre-process the image to see if there is a color or an icon (before loading it) */
                if (imagename.startsWith("icon_or_color://")) {
                    imagename = imagename.substring("icon_or_color://".length());
                    if (imagename.startsWith("#")) {
                        imagename = "color://" + imagename;
                    } else {
                        imagename = "icon://" + imagename;
                    }
                }

                /* Empty or blob identifiers are handled by the asynchronous loading task. */
                if (imagename.equals("") || imagename.startsWith("blob://")) {
                    imageView.setTag(imagename);
                    ImageLoadingAsyncTask loadingTask = new ImageLoadingAsyncTask(context, imageView, ImageLoadingAsyncTask.MODE_DIALOG_ICON);
                    loadingTask.execute();
                }

                /* Potentially loads a color */
                else if (imagename.startsWith("color://")) {
                    imagename = imagename.substring("color://".length());
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException on other text.
                    imageView.setBackgroundColor(Color.parseColor(imagename));
                    imageView.setMaxHeight(imageView.getHeight());
                    imageView.setMaxWidth(imageView.getWidth());
                    imageView.setAdjustViewBounds(true);
                }

                /* Otherwise loads an icon from the assets. */
                else {
                    imageView.setAdjustViewBounds(false);
                    try {
                        // Icons are read from the "icons/" folder of the assets. On an IOException
                        // the blank placeholder stays.
                        InputStream icon_stream = context.getAssets().open("icons/"+imagename.substring("icon://".length()));
                        Bitmap icon_bitmap = BitmapFactory.decodeStream(icon_stream);
                        icon_stream.close();

                        /* Scale the bitmap to the view width, then shrink it */
                        float ratio = 1f*imageView.getLayoutParams().width/icon_bitmap.getWidth();
                        if (Math.abs(ratio) > 0.0001) {
                            icon_bitmap = Bitmap.createScaledBitmap(icon_bitmap,
                                    (int)Math.round(icon_bitmap.getWidth() * ratio * SearchMultipleChoiceItem.this.mShrinkImage),
                                    (int)Math.round(icon_bitmap.getHeight() * ratio * SearchMultipleChoiceItem.this.mShrinkImage),
                                    true);
                        }
                        imageView.setImageBitmap(icon_bitmap);
                    } catch (IOException e) {}
                }
            }
        }

        /**
         * Inflates the view of a choice item.
         **/
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            /* Get a layout inflater service */
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            /* Inflate the appropriate layout and return it */
            return inflater.inflate(R.layout.search_multichoice_dialog_item, parent, false);
        }
    }
}
