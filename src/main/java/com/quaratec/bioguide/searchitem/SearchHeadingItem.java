package com.quaratec.bioguide.searchitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchAbstractFragment;

/**
 * This class handles the search item of the search list that shows the header.
 * These item have no value at all and only display text.
 */
public class SearchHeadingItem extends SearchAbstractItem {
    private TextView mLabelView;

    public SearchHeadingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchHeadingItem(SearchAbstractFragment hostFragment,
                             String searchExpressionKey, String title) {
        // The key and title go to the base class, but a heading only displays mTitle.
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
        mLabelView = ((TextView) view.findViewById(R.id.search_item_heading_label));
        if (mLabelView != null)
            mLabelView.setText(mTitle);
    }

    @Override
    public void fillSearchExpressionValue() {
        // A heading has no widget, so the value stays as init left it.
        return;
    }

    @Override
    public String getSearchExpressionTitle() { return null; }

    @Override
    public int getLayout() {
        return R.layout.search_heading_item;
    }
}
