package com.quaratec.bioguide.ui;

import android.graphics.Point;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Flows a text around an image: the first lines, as many as the image is high, are indented by the
 * image's width, the rest of the text takes the full width below the image. The text view must sit
 * in a RelativeLayout beside the image.
 */
public class FlowTextHelper {

    /**
     * @return true if the text was flowed; false if the image is too wide to leave room for the text
     * beside it (then the text view is left as it was).
     */
    public boolean tryFlowText(String text, View thumbnailView, TextView messageView, Display display, int addPadding) {
        if (thumbnailView.getWidth() == 0) {
            thumbnailView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }
        int width = Math.max(thumbnailView.getWidth(), thumbnailView.getMeasuredWidth());
        int height = Math.max(thumbnailView.getHeight(), thumbnailView.getMeasuredHeight());
        Point size = new Point();
        display.getSize(size);
        if (width == 0 || width > size.x / 2) {
            return false;
        }
        final int margin = width + addPadding;
        final int lines = (int) Math.ceil(height / (double) messageView.getLineHeight());

        SpannableString flowed = new SpannableString(text);
        flowed.setSpan(new LeadingMarginSpan.LeadingMarginSpan2() {
            @Override
            public int getLeadingMarginLineCount() {
                return lines;
            }

            @Override
            public int getLeadingMargin(boolean first) {
                return first ? margin : 0;
            }

            @Override
            public void drawLeadingMargin(android.graphics.Canvas c, android.graphics.Paint p, int x, int dir,
                                          int top, int baseline, int bottom, CharSequence text,
                                          int start, int end, boolean first, Layout layout) {
            }
        }, 0, flowed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.setText(flowed);

        // The text now starts at the image's left edge, under its top
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        params.addRule(RelativeLayout.END_OF, 0);
        params.addRule(RelativeLayout.ALIGN_TOP, thumbnailView.getId());
        messageView.setLayoutParams(params);
        return true;
    }
}
