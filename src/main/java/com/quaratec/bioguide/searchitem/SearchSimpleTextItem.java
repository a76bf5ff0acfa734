package com.quaratec.bioguide.searchitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchAbstractFragment;

/**
 * Search item with a label and a free text field. The value is the trimmed text.
 */
public class SearchSimpleTextItem extends SearchAbstractItem {

    /* UI elements */
    private TextView mLabelView;
    private EditText mEditText;

    /* ************************************************************
     * Open constructors.
     * ************************************************************ */

    public SearchSimpleTextItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SearchSimpleTextItem(SearchAbstractFragment hostFragment, String searchExpressionKey, String title) {
        super(hostFragment, searchExpressionKey, title);
    }

    /* ************************************************************
     * Changed properties and methods of the inherited class.
     * ************************************************************ */

    /**
     * Binds the views of this item: a textview with the label, and an editText
     * with the value.
     * @param position  The position of the current item in the list.
     * @param layout    The layout object (view).
     **/
    @Override
    public void bindView(int position, View layout) {

        /* Retrieve the view items */
        mLabelView = (TextView)layout.findViewById(R.id.search_item_simple_text_label);
        mEditText = (EditText)layout.findViewById(R.id.search_item_simple_text_value);

        /* If the view items weren't null, set their value */
        if (mLabelView != null) {
            this.mLabelView.setText(this.mTitle);
        }
        if (mEditText != null) {
            this.mEditText.setText(this.mSearchExpressionValue);
            // The value is stored both when the field gains and when it loses focus, so it is
            // current even before the search is confirmed.
            this.mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    fillSearchExpressionValue();
                }
            });
        }
    }
    /**
     *  Gets the current simple text and returns it as a string to display.
     * @return  The current simple text as a string.
     */
    @Override
    public String getSearchExpressionTitle() {
        // This reads the live text, not the stored value, so the title reflects edits not yet
        // saved by a focus change.
        return (this.mEditText == null) ? "" : this.mEditText.getText().toString().trim();
    }

    /**
     * Returns the layout that will be used for this item: a textview with the
     * label, and an editText with the value.
     * @return  In this case: a layout resource with a TextView and an EditText.
     * */
    @Override
    public int getLayout() {
        return R.layout.search_text_item;
    }

    /**
     * Fills the mSearchExpressionValue attribute with the trimmed value in the
     * editText View.
     */
    @Override
    public void fillSearchExpressionValue() {
        // Until the views are bound, the value set elsewhere is kept unchanged.
        if (this.mEditText != null) {
            this.mSearchExpressionValue = this.mEditText.getText().toString().trim();
        }
    }
}
