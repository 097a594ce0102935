package com.ralnevia.android.main;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.x;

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
    public void a(RecyclerView recyclerView, RecyclerView.r state, int position) {
        x linearSmoothScroller =
                new x(recyclerView.getContext()) {
                    @Override
                    public PointF a(int targetPosition) {
                        return ScrollingLinearLayoutManager.this.c(targetPosition);
                    }

                    @Override
                    protected int c(int dx) {
                        return super.c(dx);
                    }
                };

        linearSmoothScroller.d(position);
        a(linearSmoothScroller);

    }

    @Override
    public int b(int dy, RecyclerView.n recycler, RecyclerView.r state) {
        return super.b(dy, recycler, state);
    }

}
