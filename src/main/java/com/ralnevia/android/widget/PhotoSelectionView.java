/*
 * Shows a ring-framed thumbnail of the newest image in the device's external media store.
 * Construction reads the size and stroke width from attributes, builds one stroked shadow paint,
 * inflates the child layout and, outside the layout editor, starts a background task that loads
 * the photo. `onMeasure` and `onDraw` both rely on `size`, `strokeWidth` and `shadowRadius` being
 * set by `initView` first.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.R;

import java.io.File;

public class PhotoSelectionView extends FrameLayout {

    public PhotoSelectionView(Context context) {
        super(context);

        initView(context, null, 0);
    }

    public PhotoSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    public PhotoSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PhotoSelectionView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        initView(context, attrs, defStyle);
    }

    /**
     * Diameter in pixels of the drawn ring; it also drives the measured size of the view.
     */
    private int size;

    private int strokeWidth;

    private Paint paint;

    /**
     * Blur radius of the paint's shadow; it offsets the circle's center and pads the measured
     * size.
     */
    private int shadowRadius;

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // The array must be recycled once the attributes are read, as is done below.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PhotoSelectionView, defStyle, 0);

        // The default of 64dp gives 128px at density 2, and the cast truncates fractions.
        size = a.getDimensionPixelSize(R.styleable.PhotoSelectionView_photoSize,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                        getContext().getResources().getDisplayMetrics()));

        strokeWidth = a.getDimensionPixelSize(R.styleable.PhotoSelectionView_photoStrokeWidth,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getContext().getResources().getDisplayMetrics()));

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);

        shadowRadius = getContext().getResources().getInteger(R.integer.photo_selection_view_shadow_radius);
        paint.setShadowLayer(shadowRadius, getContext().getResources().getInteger(R.integer.photo_selection_view_shadow_dx),
                getContext().getResources().getInteger(R.integer.photo_selection_view_shadow_dy),
                getContext().getResources().getColor(R.color.photo_selection_view_shadow_color));

        a.recycle();

        // Inflates the layout into this view, which is where `photo_image_view` is found later.
        LayoutInflater.from(context).inflate(R.layout.widget_photo_selection, this, true);

        // software layer so the shadow layer is drawn
        ViewCompat.setLayerType(this, View.LAYER_TYPE_SOFTWARE, paint);

        // `FrameLayout` skips `onDraw` by default, so without this the ring would never be
        // painted.
        setWillNotDraw(false);

        // Layout previews skip the media query, which needs a real content resolver.
        if (!isInEditMode()) {
            SimpleDraweeView imageView = (SimpleDraweeView) findViewById(R.id.photo_image_view);
            new LatestPhotoLoader(imageView, getContext()).execute((Void) null, (Void) null, (Void) null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Centering at `size/2 + shadowRadius` leaves room for the shadow on the top and left. A
        // radius of `size/2 - strokeWidth/2` puts the stroke's outer edge exactly at `size/2`:
        // with size 128 and stroke 10 the radius is 59 and the outer edge is 64.
        canvas.drawCircle(size / 2 + shadowRadius, size / 2 + shadowRadius, size / 2 - strokeWidth / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call still measures the children; only this view's own dimensions are
        // replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both sides become size plus 2.5 shadow radii, truncated. For example, size 128 and
        // radius 4 give 138 by 138.
        setMeasuredDimension((int) (size + shadowRadius * 2.5), (int) (size + shadowRadius * 2.5));
    }

    public static class LatestPhotoLoader extends AsyncTask<Void, Void, Uri> {

        private SimpleDraweeView imageView;
        private Context context;

        public LatestPhotoLoader(SimpleDraweeView imageView, Context context) {
            this.imageView = imageView;
            this.context = context;
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            final String CONTENT_DATA_COLUMN = MediaStore.Images.Media.DATA;
            final String CONTENT_ID_COLUMN = MediaStore.Images.Media._ID;

            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{CONTENT_ID_COLUMN, CONTENT_DATA_COLUMN},
                        null, null,
                        CONTENT_ID_COLUMN + " desc limit 1");
                // A null cursor or no rows falls through to return null, and the finally block
                // closes the cursor on every path.
                if (cursor != null && cursor.moveToFirst()) {
                    String uri = cursor.getString(cursor.getColumnIndexOrThrow(CONTENT_DATA_COLUMN));

                    File imageFile = new File(uri);

                    // Builds a `file:` URI from the stored path column rather than a content URI.
                    return Uri.fromFile(imageFile);
                }
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);

            // Runs on the UI thread, where setting the image on the view is allowed.
            displayPhoto(uri);
        }

        protected void displayPhoto(Uri uri) {
            // A null URI, which means no image was found, leaves the view's current image
            // unchanged.
            if (uri != null && imageView != null) {
                imageView.setImageURI(uri);
            }
        }
    }

}
