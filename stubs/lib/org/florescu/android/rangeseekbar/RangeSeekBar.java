/*
 * Stand-in for org.florescu.android.rangeseekbar.RangeSeekBar: the one served version (0.3.0) keeps
 * private what ui/LogRangeSeekBar overrides. Written from the app's callers: a bar with two thumbs
 * that select a minimum and a maximum between two bounds; dragging a thumb changes its value and
 * tells the listener. Values are kept normalized (0..1); subclasses map them to values.
 */
package org.florescu.android.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A two-thumb range bar that keeps both selections normalized to 0..1 between the bounds given to
 * setRangeValues, maps them to values through the protected conversion methods, and redraws and
 * tells the listener as a thumb is dragged.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    /** Told when the user has moved a thumb. */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    protected double absoluteMinValuePrim = 0d;
    protected double absoluteMaxValuePrim = 1d;
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;

    public RangeSeekBar(Context context) {
        super(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValuePrim = minValue.doubleValue();
        absoluteMaxValuePrim = maxValue.doubleValue();
        normalizedMinValue = 0d;
        normalizedMaxValue = 1d;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    public void setSelectedMinValue(T value) {
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    protected T normalizedToValue(double normalized) {
        // This stub always builds a Double, whatever T is, while the library converts the result
        // to the number type of the range values.
        return (T) Double.valueOf(absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim));
    }

    protected double valueToNormalized(T value) {
        if (absoluteMaxValuePrim == absoluteMinValuePrim) {
            return 0d;
        }
        return (value.doubleValue() - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    protected String valueToString(T value) {
        return String.valueOf(value);
    }

    private float padding() {
        return 16 * density;
    }

    private float normalizedToScreen(double normalized) {
        return (float) (padding() + normalized * (getWidth() - 2 * padding()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (56 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 2 / 3f;
        paint.setColor(0xff888888);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(padding(), y, getWidth() - padding(), y, paint);
        paint.setColor(0xff33b5e5);
        canvas.drawLine(normalizedToScreen(normalizedMinValue), y, normalizedToScreen(normalizedMaxValue), y, paint);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (double normalized : new double[]{normalizedMinValue, normalizedMaxValue}) {
            float x = normalizedToScreen(normalized);
            canvas.drawCircle(x, y, 8 * density, paint);
            String label = valueToString(normalizedToValue(normalized));
            float half = paint.measureText(label) / 2; // the label drawn whole, inside the bar's width
            canvas.drawText(label, Math.max(half, Math.min(getWidth() - half, x)), y - 14 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() <= 2 * padding()) {
            return false;
        }
        double normalized = Math.max(0d, Math.min(1d, (event.getX() - padding()) / (getWidth() - 2 * padding())));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = normalized < normalizedMinValue
                        || Math.abs(normalized - normalizedMinValue) < Math.abs(normalized - normalizedMaxValue);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggingMin) {
                    normalizedMinValue = Math.min(normalized, normalizedMaxValue);
                } else {
                    normalizedMaxValue = Math.max(normalized, normalizedMinValue);
                }
                invalidate();
                // Here the listener hears of every move as well as the release, unlike the
                // library, which by default tells it only once the thumb is let go.
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                break;
            default:
                return false;
        }
        return true;
    }
}
