/*
 * Shows each cursor row as a square image cell in a grid. The cell size is worked out once, from
 * the screen width, when the adapter is built. newView fixes every inflated cell to that size.
 * bindView loads the row's picture URL through Fresco, decoded at the cell size, and tags the view
 * with the row's remark id.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.R;

/**
 * 废弃，GridView方式
 *
 */
@Deprecated
public class PhotoCursorAdapter extends CursorAdapter {
    private static final String TAG = PhotoCursorAdapter.class.getSimpleName();

    /**
     * Cell width in pixels, set once in the constructor and not recomputed if the screen width
     * changes later.
     */
    private int cellWidth;
    private int cellHeight;

    public PhotoCursorAdapter(Context context, Cursor c) {
        super(context, c);

        computeCellSize(context);
    }

    private void computeCellSize(Context context) {
        // 由于设置了margin
        cellWidth = (context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.home_page_activity_margin) * 2) / context.getResources().getInteger(R.integer.home_page_num_columns);
        cellHeight = cellWidth;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.remark_photo_cell, viewGroup, false);
        // AbsListView.LayoutParams is the type a grid child needs, and it overrides whatever size
        // the layout file declared.
        view.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
        return view;
    }

    /**
     * The view must be a SimpleDraweeView. The "!144webp" suffix is appended to the remark_picture
     * URL exactly as written, and ResizeOptions makes Fresco decode at the cell's size.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((SimpleDraweeView) view).setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("remark_picture")) + "!144webp"))
                .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(cellWidth, cellHeight))
                .build()).build());

        // getColumnIndexOrThrow throws if the column is missing; the id string becomes the view's
        // tag, so code holding only the view can read it.
        view.setTag(cursor.getString(cursor.getColumnIndexOrThrow("remark_id")));
    }
}
