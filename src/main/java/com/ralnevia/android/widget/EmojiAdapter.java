/*
 * Reads the sticker drawables' resource ids once, in the constructor, and serves them as grid
 * cells. getView reuses square ImageViews and only swaps the image, so scrolling builds a new view
 * just for a cell that has no recycled one.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnevia.android.R;

/**
 * The sticker picker's cells: one ImageView per drawable of the emoji_stickers array, sized to the
 * grid's cell width.
 */
public class EmojiAdapter extends BaseAdapter {

    private final Context context;
    private final int[] emojis;
    private final int cellSize;

    public EmojiAdapter(Context context) {
        this.context = context;
        TypedArray array = context.getResources().obtainTypedArray(R.array.emoji_stickers);
        emojis = new int[array.length()];
        for (int i = 0; i < emojis.length; i++) {
            // getResourceId yields 0 for an entry that is not a resource reference, so such an
            // entry is stored as id 0.
            emojis[i] = array.getResourceId(i, 0);
        }
        // The ids are copied out first, since a recycled TypedArray may not be read again.
        array.recycle();
        cellSize = context.getResources().getDimensionPixelSize(R.dimen.emoji_grid_cell_width);
    }

    @Override
    public int getCount() {
        return emojis.length;
    }

    @Override
    public Object getItem(int position) {
        return emojis[position];
    }

    @Override
    public long getItemId(int position) {
        // The drawable's resource id doubles as the item id.
        return emojis[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // Each cell is a square of the dimension's pixel size, with AbsListView params as the
            // grid expects of its children.
            imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Set on every call, since a recycled view still shows the drawable of its earlier
        // position.
        imageView.setImageResource(emojis[position]);
        return imageView;
    }
}
