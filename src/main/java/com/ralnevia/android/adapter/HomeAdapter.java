package com.ralnevia.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.ralnevia.android.R;

/**
 * Base of the home list's card adapters: the list rests at the home page's top margin, and
 * FreeScrollRecyclerView springs back to it after a drag.
 */
public abstract class HomeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final int defaultTopMargin;

    public HomeAdapter(Context context) {
        // Read once, already in pixels for this screen.
        defaultTopMargin = context.getResources().getDimensionPixelSize(R.dimen.home_page_activity_margin);
    }

    public int getDefaultTopMargin() {
        return defaultTopMargin;
    }
}
