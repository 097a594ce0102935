/*
 * Overrides smoothScrollToPosition with a LinearSmoothScroller whose direction comes from this
 * manager's computeScrollVectorForPosition, so smooth scrolls follow its orientation and
 * reverse-layout setting. The scroll-time and vertical-scroll overrides pass straight to the base
 * class, so speed and drag scrolling behave as in LinearLayoutManager.
 */
package com.ralnevia.android.main;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSmoothScroller;

/**
 * Linear layout manager that smooth-scrolls to a target position.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = ScrollingLinearLayoutManager.class.getSimpleName();
    private Context context;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;

    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return ScrollingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        return super.calculateTimeForScrolling(dx);
                    }
                };

        // The target must be set before startSmoothScroll, which then runs the scroller against
        // the attached RecyclerView.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);

    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollVerticallyBy(dy, recycler, state);
    }

}
