/*
 * A range seek bar whose thumbs move on a logarithmic scale between the absolute minimum and
 * maximum, with labels formatted through Quantity in the unit given to setUnit.
 */
package com.quaratec.bioguide.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.quaratec.bioguide.utils.Quantity;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class LogRangeSeekBar<T extends Number> extends RangeSeekBar {

	private String mUnit;
	
	public LogRangeSeekBar(Context context) {
		super(context);
	}

	public LogRangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LogRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUnit(String unit) {
		mUnit = unit;
	}
	
	@Override
	protected Number normalizedToValue(double normalized) {		
		// Example: min 1, max 1000 and normalized 0.5 give exp(ln(1000) x 0.5), about 31.6; the
		// minimum must be positive.
		return absoluteMinValuePrim * Math.exp(Math.log(absoluteMaxValuePrim / absoluteMinValuePrim) * normalized);        
	}

	@Override
	protected double valueToNormalized(Number value) {
		if (0 == absoluteMaxValuePrim - absoluteMinValuePrim)
            return 0d;
		// The inverse of normalizedToValue: 31.6 maps back to about 0.5. Equal bounds return 0
		// before dividing by log(1), which is zero.
		return Math.log(value.doubleValue() / absoluteMinValuePrim) / Math.log(absoluteMaxValuePrim / absoluteMinValuePrim);
	}

	@Override
	protected String valueToString(Number value) {
		// mUnit is null until setUnit is called.
		return Quantity.convertQuantity(getContext(), value.doubleValue(), null, mUnit, -1);
	}

}
