package com.quaratec.bioguide.searchitem;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.quaratec.bioguide.search.SearchAbstractFragment;
import com.quaratec.bioguide.search.SearchExpression;

/**
 * One row of the search list. It holds a value under mSearchExpressionKey, which init reads and
 * writeSearchExpression writes back. An empty value "" means nothing is written.
 */
public abstract class SearchAbstractItem extends View {
    public static final String TAG = "SearchAbstractItem";

    protected SearchAbstractFragment mHostFragment;
    protected String mSearchExpressionKey;
    protected String mSearchExpressionValue;
    protected Bundle mSearchExpressionExtras;
    protected String mTitle;
    protected SearchExpression mAdditionalSearchExpression;

    /**
     * This constructor leaves host, key and value null. writeSearchExpression calls length() on
     * the value, so init or the other constructor must run first.
     */
    public SearchAbstractItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchAbstractItem(
            SearchAbstractFragment hostFragment, String searchExpressionKey, String title
    ){
        // The host fragment must already be attached, since getActivity() supplies the context.
        super(hostFragment.getActivity());
        mHostFragment = hostFragment;
        mTitle = title;
        mSearchExpressionKey = searchExpressionKey;
        mSearchExpressionValue = "";
        mSearchExpressionExtras = null;
    }

    /**
     * constructs this object from the current search expression
     * @param currentSearchExpression the current search expression
     */
    public void init(SearchExpression currentSearchExpression) {
        //get current value from search expression if there is a value to get
        if (currentSearchExpression != null
                && currentSearchExpression.containsKey(mSearchExpressionKey))
            mSearchExpressionValue = currentSearchExpression.get(mSearchExpressionKey);
        else mSearchExpressionValue = "";

        //get extra data if necessary
        if (currentSearchExpression != null
                && currentSearchExpression.containsKeyExtras(mSearchExpressionKey))
        {
            mSearchExpressionExtras = currentSearchExpression.getExtras(mSearchExpressionKey);
        }
        else mSearchExpressionExtras = null;
    }

    /**
     * Sets the additional search expression
     * @param searchExpression the additional search expression
     */
    public void setExtraSearchExpression(SearchExpression searchExpression) {
        mAdditionalSearchExpression = searchExpression;
    }

    /**
     * writes this search item contribution to the search expression
     * @param searchExpression the search expression to writes this search item contribution to
     */
    public SearchExpression writeSearchExpression(SearchExpression searchExpression) {
        // Subclasses first copy the widget state into the value, so what is written reflects the
        // UI, not the value from init.
        fillSearchExpressionValue();

        //write extras if necessary
        if (mSearchExpressionExtras != null && mSearchExpressionExtras.size() > 0)
            searchExpression.putExtras(mSearchExpressionKey, mSearchExpressionExtras);

        //just returns the current search expression if there is nothing to write
        if (mSearchExpressionValue.length() > 0) {
            // Extras are written even when the value is empty. The value, the title and the merged
            // extra expression are written only when it is non-empty.
            searchExpression.put(mSearchExpressionKey, mSearchExpressionValue);
            String searchExpressionTitle = getSearchExpressionTitle();
            // This requires getSearchExpressionTitle to return non-null whenever the value is
            // non-empty. Every item writes the same "search_title" key.
            if (searchExpressionTitle.length() > 0)
                searchExpression.put("search_title", searchExpressionTitle);

            //merges the additional search expression if necessary
            if (mAdditionalSearchExpression != null)
                searchExpression.mergeWith(mAdditionalSearchExpression);
        }

        return searchExpression;
    }

    public abstract int getLayout();
    public abstract void bindView(int position, View view);
    public abstract String getSearchExpressionTitle();
    public abstract void fillSearchExpressionValue();
}
