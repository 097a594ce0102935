/*
 * A LinearLayoutManager whose smooth scrolling is done by a LinearSmoothScroller. The scroller
 * takes its direction from this manager and keeps the default timing. Vertical scrolling is passed
 * to the superclass unchanged.
 */
package com.ralnevia.android.main;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.AttributeSet;

public class HomeLayoutManager extends LinearLayoutManager {

    private static final String logTag = HomeLayoutManager.class.getSimpleName();

    private Context context;

    public HomeLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public HomeLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    public HomeLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The scroller is built from the RecyclerView's context, not from the stored one.
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // LinearLayoutManager gives the direction from the orientation, the reverse-layout
                // flag and the first visible position.
                return HomeLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Keeps LinearSmoothScroller's default duration per pixel.
                return super.calculateTimeForScrolling(dx);
            }
        };
        // The target position is set on the scroller before it is handed to startSmoothScroll.
        linearSmoothScroller.setTargetPosition(position);
        // startSmoothScroll stops any smooth scroll already running before it starts this one.
        startSmoothScroll(linearSmoothScroller);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollVerticallyBy(dy, recycler, state);
    }

}
