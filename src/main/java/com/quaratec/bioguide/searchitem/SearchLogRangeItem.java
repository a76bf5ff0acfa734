package com.quaratec.bioguide.searchitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchAbstractFragment;
import com.quaratec.bioguide.ui.LogRangeSeekBar;
import com.quaratec.bioguide.utils.Quantity;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * This search item allows to display a range-slider, which selects numerical
 * values on a logarithmic scale, allowing to enter very large numbers without
 * altering the precision for low values.
 */
public class SearchLogRangeItem extends SearchAbstractItem {

    /* Utilities */
    private double mMinValue, mMaxValue;
    /**
     * Unit passed to the seek bar and to Quantity.convertQuantity when the title is built.
     */
    private String mUnit;

    /* UI elements */
    private TextView mLabelView;
    /**
     * Set on each bindView. It stays null until bound, and getSearchExpressionTitle returns ""
     * while it is null.
     */
    private LogRangeSeekBar<Double> mRangeSeekBar;

    /* ************************************************************
     * Open constructors.
     * ************************************************************ */

    public SearchLogRangeItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SearchLogRangeItem(SearchAbstractFragment hostFragment, String searchExpressionKey, String title,
                              double minValue, double maxValue, String unit) {
        super(hostFragment, searchExpressionKey, title);
        this.mMinValue = minValue;
        this.mMaxValue = maxValue;
        this.mUnit = unit;
    }

    /* ************************************************************
     * Changed properties and methods of the inherited class.
     * ************************************************************ */

    /**
     * Binds the views of this item: a textview with the label, and a
     * range seek bar with the values.
     *
     * @param position The position of the current item in the list.
     * @param layout   The layout object (view).
     */
    @Override
    public void bindView(final int position, View layout) {
        /* Retrieves the label view and sets its text. */
        mLabelView = (TextView) layout.findViewById(R.id.search_item_range_label);
        if (mLabelView != null) {
            mLabelView.setText(mTitle);
        }

        /* Displays the range slider */
        mRangeSeekBar = (LogRangeSeekBar) layout.findViewById(R.id.search_item_range_value);
        if (mRangeSeekBar != null) {
            mRangeSeekBar.setRangeValues(mMinValue, mMaxValue);
            mRangeSeekBar.setUnit(mUnit);

            /* Assigns the values. */
            if (mSearchExpressionValue != null && mSearchExpressionValue.contains("to")) {
                int toIndex = mSearchExpressionValue.indexOf("to");
                if (toIndex > 0) {
                    mRangeSeekBar.setSelectedMinValue(Float.valueOf(mSearchExpressionValue.substring(0, toIndex)));
                }
                // A max is read only when at least two characters follow "to".
                if (toIndex < mSearchExpressionValue.length()-1-2) {
                    mRangeSeekBar.setSelectedMaxValue(Float.valueOf(mSearchExpressionValue.substring(toIndex+2)));
                }
            }

            /* Action to perform when the seek bar is changed */
            mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                    // The expression value is rebuilt on every slider move, not when the search is
                    // confirmed.
                    fillSearchExpressionValue();
                }
            });
        }
    }

    /**
     * Assigns the string mSearchExpressionValue depending on the value stored in the view items.
     */
    @Override
    public void fillSearchExpressionValue() {
        // Without a bound bar (a row not shown since a rotation), the value from init is kept.
        if (mRangeSeekBar != null) {
            this.mSearchExpressionValue = "";

            /* If the selected minimum is above the range minimum, store it. */
            if (mRangeSeekBar.getSelectedMinValue().floatValue() > mMinValue*1.00001f) {
                mSearchExpressionValue += mRangeSeekBar.getSelectedMinValue().toString();
            }

            /* The "to" keyword */
            mSearchExpressionValue += "to";

            /* If the selected maximum is below the range maximum, store it. */
            if (mRangeSeekBar.getSelectedMaxValue().floatValue() < mMaxValue*0.99999f) {
                mSearchExpressionValue += mRangeSeekBar.getSelectedMaxValue().toString();
            }

            /* If only the "to" is returned, erases the string to set it to
               an empty string "" */
            if (this.mSearchExpressionValue.equals("to")) {
                this.mSearchExpressionValue = "";
            }
        }
    }

    /**
     * Returns the title of this search item, with the values and unit of the filter,
     * using string formatting.
     *
     * @return The search expression's title, structured with values and units.
     */
    @Override
    public String getSearchExpressionTitle() {
        if (mRangeSeekBar != null) {
            return getContext().getString(
                    R.string.search_item_from_to, mTitle,
                    Quantity.convertQuantity(getContext(), mRangeSeekBar.getSelectedMinValue().doubleValue(), null, mUnit, -1),
                    Quantity.convertQuantity(getContext(), mRangeSeekBar.getSelectedMaxValue().doubleValue(), null, mUnit, -1));
        } else {
            return "";
        }
    }

    /**
     * Returns the layout that will be used for this item.
     *
     * @return In this case: a layout resource with one TextView (label) and a
     * RangeSeekBar (value).
     */
    @Override
    public int getLayout() {
        return R.layout.search_range_item;
    }
}
