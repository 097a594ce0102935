package com.ralnevia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, when expandable, measures itself as tall as all its rows, so it can sit in a
 * scrolling parent without scrolling on its own.
 */
public class ExpandableHeightGridView extends GridView {

    private boolean expandable = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This takes effect at the next measure.
     */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expandable) {
            // The largest height a measure spec can carry, so every row is laid out.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            // Writes the full height into the layout params so the scrolling parent lays the grid
            // out at that size. getLayoutParams() must not be null, so the grid must already sit
            // in a parent.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
