/*
 * Shows remark photos from a database cursor in a grid of three columns, where each cell is three
 * wide by four high and its size is worked out once from the screen width. bindView reads a remark
 * from the cursor row, stores it in the view's tag, sizes the cell and loads the picture through
 * Fresco, decoded at cell size.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.ImageCacheHelper;
import com.ralnevia.android.util.RemarkDbHelper;

public class PhotoCursorAdapter2 extends CursorAdapter {

    /**
     * Cell sizes in pixels, computed once in the constructor and applied to every cell.
     */
    private int columnWidth;
    private int columnHeight;

    public PhotoCursorAdapter2(Context context, Cursor c) {
        super(context, c);
        int screenWidth= context.getResources().getDisplayMetrics().widthPixels;
        int padding = context.getResources().getDimensionPixelSize(R.dimen.photo_gallery_padding);
        int columns = 3;
        // For example, a screen 1080 pixels wide with 24 pixels of padding gives (1080 - 48) / 3 =
        // 344 pixels per column; the height cast from 344 × 4/3 is 458.
        columnWidth = (screenWidth -padding*2)/columns;
        // height is 4/3 of the width
        columnHeight = (int) (columnWidth*(4.0/3));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.photo_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RemarkProtos.RemarkPB remark = RemarkDbHelper.remarkFromCursor(context, cursor);

        // The row's tag carries its remark, so click handlers can read it without touching the
        // cursor.
        view.setTag(remark);

        SimpleDraweeView iv = (SimpleDraweeView) view.findViewById(R.id.iv_photo);
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        // Every cell gets the fixed grid size no matter what size the layout declares.
        params.width = columnWidth;
        params.height = columnHeight;
        iv.setLayoutParams(params);

        // The URL is the remark's picture with a suffix appended. The image is decoded at cell
        // size and rotated to match its metadata, and animated images play on their own.
        DraweeController pipelineDraweeController =
                com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                        .setImageRequest(
                                ImageRequestBuilder.newBuilderWithSource(
                                        Uri.parse(
                                                remark.picture+"!1080p")
                                ).setResizeOptions(new ResizeOptions(
                                        columnWidth,
                                        columnHeight)).setAutoRotateEnabled(true).build()).setAutoPlayAnimations(true).build();
        iv.setController(pipelineDraweeController);
        // Drops the cached entry for the same picture under another suffix.
        ImageCacheHelper.evictFromCache(remark.picture+"!1080webp");
    }
}
