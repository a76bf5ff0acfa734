package com.quaratec.bioguide.searchitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchAbstractFragment;

/**
 * The value is "1" when checked and "" when unchecked, so an unchecked box writes no key.
 */
public class SearchCheckboxItem extends SearchAbstractItem {
    private CheckBox mCheckbox;
    private TextView mLabelView;

    public SearchCheckboxItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchCheckboxItem(SearchAbstractFragment hostFragment,
                        String searchExpressionKey, String title) {
        super(hostFragment, searchExpressionKey, title);
    }

    /**
     * binds this item to the view
     * @param position the position of this item in its enclosing adapter
     * @param view the view to bind
     */
    @Override
    public void bindView(int position, View view) {
        //fill fields of the view
        mLabelView = ((TextView) view.findViewById(R.id.search_item_checkbox_label));
        mCheckbox = ((CheckBox) view.findViewById(R.id.search_item_checkbox_value));

        if (mLabelView != null)
            mLabelView.setText(mTitle);

        if (mCheckbox != null) {
            // Any non-empty value, not only "1", shows the box as checked.
            mCheckbox.setChecked(!mSearchExpressionValue.equals(""));
            // Each toggle copies the state into the value straight away.
            mCheckbox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            fillSearchExpressionValue();
                        }
                    });
        }

    }

    /**
     * returns the search expression title corresponding to this value
     */
    @Override
    public String getSearchExpressionTitle() {
        // When checked, the title is the label text; otherwise it is "", so no "search_title" is
        // written.
        return (mCheckbox != null && mCheckbox.isChecked() ?
                mLabelView.getText().toString() : "");
    }

    /**
     * returns the layout to use for this item
     * @return the layout resource ID to use for this item
     */
    @Override
    public int getLayout() {
        return R.layout.search_checkbox_item;
    }

    @Override
    public void fillSearchExpressionValue() {
        // Without a bound checkbox, the value from init is kept.
        if (mCheckbox != null)
            mSearchExpressionValue = (mCheckbox.isChecked() ? "1" : "");
    }
}
