package com.ralnevia.android.main;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.z;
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
    public void a(RecyclerView recyclerView, RecyclerView.r state, int position) {
        z linearSmoothScroller = new z(recyclerView.getContext()) {
            @Override
            public PointF a(int targetPosition) {
                return HomeLayoutManager.this.d(targetPosition);
            }

            @Override
            protected int c(int dx) {
                return super.c(dx);
            }
        };
        // The target position is set on the scroller before it is handed to a.
        linearSmoothScroller.d(position);
        a(linearSmoothScroller);
    }

    @Override
    public int b(int dy, RecyclerView.n recycler, RecyclerView.r state) {
        return super.b(dy, recycler, state);
    }

}
