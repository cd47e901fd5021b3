/*
 * Image view that fills the width offered by its parent and derives its height from the drawable's
 * aspect ratio, collapsing to zero size when no drawable is set.
 */
package com.syderia.enforcement.viewmodel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ScalableImageView extends ImageView {
    public ScalableImageView(Context context) {
        super(context);
    }

    public ScalableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public ScalableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();
            if (d == null) {
                setMeasuredDimension(0, 0);
            } else {
                int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);

                // Keeps the drawable's proportions: for example, a 400x300 drawable offered 800 px
                // of width measures 800x600, and integer division truncates the height.
                int measuredHeight = measuredWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        } catch (final Exception e) {
            // If this computation throws, the flag is cleared and the standard ImageView
            // measurement is used instead.
            _isMeasured = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean _isMeasured = true;
}
