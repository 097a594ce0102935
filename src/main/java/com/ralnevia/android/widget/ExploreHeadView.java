/*
 * Shows the profile photos of a list of persons as a row of circular heads, with the first head in
 * front. setPersons clears bitmapCache and starts one image-pipeline fetch per person. Each
 * HeadTarget crops its result to a circle of the configured radius, stores it under the person's
 * index and requests a redraw. drawHeads places bitmap i at paddingLeft + i × spacing with fading
 * alpha and passes each bitmap through BitmapEffects.applyEffect as it draws. bitmapCache is the
 * lock shared by callbacks, setPersons and drawing.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralnevia.android.R;
import com.ralnevia.android.image.BitmapEffects;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.ArrayList;

public class ExploreHeadView extends ImageView {

    public static final String TAG = ExploreHeadView.class.getSimpleName();

    /**
     * DST_OVER draws each bitmap behind what is already on the canvas, so the first head ends up
     * frontmost and content drawn by super.onDraw stays above the heads.
     */
    private final Paint paint = new Paint();

    /**
     * Half of the avatar size attribute; HeadTarget makes each head a square of 2 × radius pixels.
     */
    private int radius;
    /**
     * Horizontal offset between the left edges of neighbouring heads; a value below 2 × radius
     * makes them overlap.
     */
    private int spacing;
    /**
     * These integer resources are passed unchanged to BitmapEffects.applyEffect.
     */
    private int effectStrength;
    private int effectDownscale;

    private SparseArrayCompat<Bitmap> bitmapCache = new SparseArrayCompat<>();
    ArrayList<RemarkProtos.Person> persons;

    public ExploreHeadView(Context context) {
        super(context);
        initAttrs(null, context);
    }

    public ExploreHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, context);
    }

    public ExploreHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs, context);
    }

    @TargetApi(21)
    public ExploreHeadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(attrs, context);
    }

    private void initAttrs(AttributeSet attrs, Context context) {

        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        effectStrength = context.getResources().getInteger(R.integer.cover_image_blur_radius);
        effectDownscale = context.getResources().getInteger(R.integer.cover_image_blur_downscale);

        // Reuses the CirclePackingView attributes: the avatar size gives the head diameter, which
        // is halved here.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CirclePackingView);

        radius = a.getDimensionPixelSize(R.styleable.CirclePackingView_cpvAvatarSize,
                context.getResources().getDimensionPixelSize(R.dimen.notification_send_people_circle_height
                )
        ) / 2;
        spacing = a.getDimensionPixelSize(R.styleable.CirclePackingView_cpvSpacing,
                context.getResources().getDimensionPixelSize(R.dimen.unit_spacing_half
                )
        );

        a.recycle();
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int paddingW = this.getPaddingLeft() + this.getPaddingRight();
        int paddingH = this.getPaddingTop() + this.getPaddingBottom();

        widthSize -= paddingW;
        heightSize -= paddingH;

        // Subtracting the padding and adding it back cancels out, so the view takes the spec sizes
        // whatever their mode.
        setMeasuredDimension(widthSize + paddingW, heightSize + paddingH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing under the lock keeps callbacks from changing the cache during the loop.
        synchronized (bitmapCache) {
            drawHeads(canvas);
        }
    }

    private void drawHeads(Canvas canvas) {
        if (bitmapCache != null && bitmapCache.size() >= 1) {
            float cX = this.getPaddingLeft();
            float cY = this.getPaddingTop();

            int l = bitmapCache.size();

            // Example: radius 24 and spacing 16 put 48 px heads at x = 0, 16 and 32 past the left
            // padding, all at the top padding.
            for (int i = 0; i < l; ++i) {
                float gcX = cX + i * spacing;

                // set alpha
                if (i == 0) {
                    paint.setAlpha(255);
                } else if (i == 1) {
                    paint.setAlpha(128);
                } else {
                    paint.setAlpha(51);
                }

                // valueAt follows ascending index order, so a failed fetch shifts every later head
                // one slot to the left.
                Bitmap b = bitmapCache.valueAt(i);
                if (b!= null && !b.isRecycled()) {
                    // Runs on every draw with the bitmap's own size and an overlay color from
                    // resources, and the returned bitmap is the one drawn.
                    b = BitmapEffects.applyEffect(b, b.getHeight(), b.getWidth(),
                            getResources().getColor(R.color.overlay_background_strong),
                            effectStrength, effectDownscale, 0f);
                    canvas.drawBitmap(b, gcX, cY, paint);
                }
            }
        }
    }

    public void setPersons(ArrayList<RemarkProtos.Person> persons) {
        // Replacing the list under the lock makes pending callbacks for the old list fail their
        // owner check.
        synchronized (bitmapCache) {
            bitmapCache.clear();
            this.persons = persons;
        }
        int count = persons.size();
        // An empty list leaves the cache empty and starts no fetches.
        if (count >= 1) {

            if (bitmapCache != null) {
                synchronized (bitmapCache) {
                    bitmapCache.clear();
                }
            }

            loadHeadPhotos();
        }
    }

    private void loadHeadPhotos() {
        int l = persons.size();
        if (persons == null || l <= 0)
            return;

        for (int i = 0; i < l; i++) {
            // There is no count limit: every person gets a fetch with the "!150webp" suffix, and
            // its result arrives on the thread that delivers it.
            com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                    .fetchDecodedImage(com.facebook.imagepipeline.request.ImageRequest.fromUri(Uri.parse(persons.get(i).profilePhoto + "!150webp")),
                            new Object())
                    .subscribe(new HeadTarget(i), com.facebook.common.executors.CallerThreadExecutor.getInstance());
        }
    }


    protected class HeadTarget extends com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber {

        private int index;
        /**
         * Captured when loadHeadPhotos creates the target and compared by reference, so calling
         * setPersons again with the same list instance still accepts earlier results.
         */
        private final ArrayList<RemarkProtos.Person> owner = persons;

        public HeadTarget(int i) {
            index = i;
        }

        @Override
        protected void onNewResultImpl(Bitmap sourceBitmap) {
            // radius is an int, so the square is exactly twice it, for example 48 px for radius
            // 24.
            int d = radius * 2;
            Bitmap bm = Bitmap.createScaledBitmap(sourceBitmap, d, d, false);

            Bitmap l = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
            Canvas src = new Canvas(l);

            Path path = new Path();
            path.addCircle(radius, radius, radius, Path.Direction.CCW);
            // The clip leaves the corners of the ARGB_8888 bitmap transparent, which makes the
            // head round.
            src.clipPath(path);
            src.drawBitmap(bm, 0, 0, null);

            synchronized (bitmapCache) {
                if (owner == persons) {
                    bitmapCache.put(index, l);
                }
            }

            // postInvalidate is used because the callback may run off the UI thread.
            postInvalidate();
        }

        @Override
        protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> cDataSource) {

        }

    }
}
