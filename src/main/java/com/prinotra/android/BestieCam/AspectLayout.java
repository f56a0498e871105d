/*
 * A FrameLayout that, once given a positive width-to-height ratio, measures itself so its padded
 * content area matches that ratio, and otherwise measures like a plain FrameLayout.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectLayout extends FrameLayout {
    /**
     * Width over height; -1 and 0 both leave measuring unchanged.
     */
    public double aspectRatio = -1.0d;

    public AspectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectLayout(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.aspectRatio > 0.0d) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            // Example: ratio 1.5 in a 1000 by 1000 content box gives 1.5 / 1.0 - 1 = 0.5, so
            // height becomes 666; differences under 1% keep the incoming specs.
            double ratioDiff = (this.aspectRatio / (((double) width) / ((double) height))) - 1.0d;
            if (Math.abs(ratioDiff) >= 0.01d) {
                // Shrink one side so the content area matches the aspect ratio
                if (ratioDiff > 0.0d) {
                    height = (int) (((double) width) / this.aspectRatio);
                } else {
                    width = (int) (((double) height) * this.aspectRatio);
                }
                // MeasureSpec.EXACTLY forces the computed size with the
                // padding added back.
                super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAspectRatio(double aspectRatio) {
        // Negative ratios are ignored and an unchanged ratio skips the relayout.
        if (aspectRatio >= 0.0d && this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
