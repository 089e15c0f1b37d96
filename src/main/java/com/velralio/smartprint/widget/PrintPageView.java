/*
 * ImageView that measures itself to the parent size it is given instead of to its image; each
 * setter changes one side and asks for a new layout.
 */
package com.velralio.smartprint.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * One preview page: shows its bitmap fitted and centred in a view the size of the gallery.
 */
public class PrintPageView extends ImageView {
    private int parentWidth;
    private int parentHeight;

    public PrintPageView(Context context, int parentWidth, int parentHeight) {
        super(context);
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
    }

    public void setParentWidth(int parentWidth) {
        this.parentWidth = parentWidth;
        // Without this the view keeps its old measured size until something else lays it out.
        requestLayout();
    }

    public void setParentHeight(int parentHeight) {
        this.parentHeight = parentHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes must be positive; a zero, such as from a parent not yet measured, falls back
        // to ImageView's own measuring.
        if (parentWidth > 0 && parentHeight > 0) {
            setMeasuredDimension(parentWidth, parentHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
