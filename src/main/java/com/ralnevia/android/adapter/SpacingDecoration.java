package com.ralnevia.android.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralnevia.android.R;

/**
 * Spaces the items of a horizontal list: a gap at the left of each item, and after the last.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.unit_spacing_half);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // RecyclerView zeroes outRect before each call, so every item but the last gets a left gap
        // only.
        outRect.left = spacing;
        // The last adapter position is count - 1; only that item gets the extra right gap.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.right = spacing;
        }
    }
}
