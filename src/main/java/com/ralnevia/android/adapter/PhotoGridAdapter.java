/*
 * Feeds a grid of square thumbnails for a list of local image file paths, with a camera
 * placeholder cell in front. The cell size is fixed once in the constructor from the screen width.
 * Every position above zero maps to filePaths at that position minus one, both when drawing and in
 * getItem.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralnevia.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
    private static final String TAG = PhotoGridAdapter.class.getSimpleName();
    private List<String> filePaths;
    private Context context;
    private int thumbnailSize;
    private List<Uri> photoUris = new ArrayList<>();

    public PhotoGridAdapter(final List<String> filePaths, Context context) {
        this.filePaths = filePaths;
        this.context = context;
        // Integer division, e.g. a 1080 pixel wide screen with 3 columns gives 360 pixel cells.
        thumbnailSize = context.getResources().getDisplayMetrics().widthPixels / context.getResources().getInteger(R.integer.grid_column_count);
    }

    /**
     * Creates the placeholder image shown as the first item of the grid view.
     */
    private Drawable createPlaceholder(Context context) {
        if (context == null) {
            return null;
        }
        // A new bitmap is created on every bind of position 0; RGB_565 has no alpha channel.
        Bitmap bitMap = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitMap);
        Drawable icon = context.getResources().getDrawable(R.drawable.ic_camera_grey);
        if (icon != null) {
            // The icon is stretched to fill the whole cell; if it is missing, the bitmap is left
            // unpainted.
            icon.setBounds(0, 0, thumbnailSize, thumbnailSize);
            icon.draw(c);
        }

        return new BitmapDrawable(context.getResources(), bitMap);
    }

    @Override
    public int getCount() {
        return filePaths.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : filePaths.get(position - 1);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.photo_grid_item, parent, false);
            // Size is set only on inflation; recycled views keep the square params they already
            // have.
            convertView.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
        }

        // The cast requires the root view of photo_grid_item to be a SimpleDraweeView.
        SimpleDraweeView fresco = (SimpleDraweeView) convertView;
        if (position == 0) {
            fresco.setImageDrawable(createPlaceholder(context));
        } else {
            Uri uri = Uri.fromFile(new File(filePaths.get(position - 1)));
            // Passing the old controller lets Fresco rebind a recycled view, and ResizeOptions
            // decodes the file down to cell size instead of full resolution.
            fresco.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(
                            ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(thumbnailSize, thumbnailSize)).build()
                    ).setOldController(fresco.getController())
                    .build());
        }

        return convertView;
    }

    public List<Uri> getPhotoUris() {
        // Rebuilt from filePaths on each call and returned as the same internal list, so a list
        // kept from an earlier call changes too; the placeholder is left out, so index i matches
        // grid position i plus one.
        photoUris.clear();
        for (String path : filePaths) {
            photoUris.add(Uri.fromFile(new File(path)));
        }
        return photoUris;
    }
}
