/*
 * Draws up to seven circular profile photos packed inside one filled disc, on top of what the
 * parent class draws. setPersons or setChat stores the person array, recomputes the rotated centre
 * table and starts one image-pipeline fetch per person. Each PhotoTarget crops its result to a
 * circle and puts it into bitmapCache under the person's index. onMeasure fixes the disc radius,
 * and onDraw places each cached bitmap at its rotated centre scaled by that radius. bitmapCache is
 * the lock shared by callbacks, setPersons and drawing, and array identity tells callbacks whether
 * their result is still wanted.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevia.android.R;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.Arrays;

public class CirclePackingView extends AvatarCountDownView {

    public static final String TAG = CirclePackingView.class.getSimpleName();

    private static final float SQRT2 = (float)Math.sqrt(2);
    private static final float SQRT3 = (float)Math.sqrt(3);
    private static final float SQRT5 = (float)Math.sqrt(5);
    // radius of each packed circle relative to the outer circle, indexed by circle count - 1
    private static final float[] RADIUS_RATIOS = {
            1,
            1/2F,
            1 / (1 + 2 * SQRT3 / 3),
            1 / (1 + SQRT2),
            1 / ((float)Math.sqrt(2 * (1 + 1 / SQRT5)) + 1),
            1 / 3F,
            1 / 3F
    };
    // centre positions as (x, y) pairs relative to the outer circle's centre, in units of its radius
    private static final float[] POSITIONS_1 = {
            0F, 0F
    };
    /**
     * Two circles of half the radius sit side by side, with centres at x = -0.5 and 0.5, each
     * touching the outer circle and the other.
     */
    private static final float[] POSITIONS_2 = {
            -0.5F, 0F, 0.5F, 0F
    };
    /**
     * With r = RADIUS_RATIOS[2] ≈ 0.464, the first centre is (0, r - 1) ≈ (0, -0.536), above the
     * middle since y grows downward. (1 - 2r) / 2 - 0.5 reduces to -r, which puts the lower pair
     * at (±0.464, 0.268), so all three centres lie 1 - r from the middle.
     */
    private static final float[] POSITIONS_3 = {
            0F, RADIUS_RATIOS[2] - 1,
            (1 - RADIUS_RATIOS[2] * 2) / 2F - 0.5F, (1 - RADIUS_RATIOS[2]) / 2F,
            RADIUS_RATIOS[2], (1 - RADIUS_RATIOS[2]) / 2F
    };
    /**
     * A square of centres at (±r, ±r) with r ≈ 0.414, ordered top-left, top-right, bottom-left,
     * bottom-right; their distance r·√2 ≈ 0.586 equals 1 - r, so each touches the outer circle.
     */
    private static final float[] POSITIONS_4 = {
            (1 - RADIUS_RATIOS[3] * 2) / 2F - 0.5F, -RADIUS_RATIOS[3],
            RADIUS_RATIOS[3], -RADIUS_RATIOS[3],
            (1 - RADIUS_RATIOS[3] * 2) / 2F - 0.5F, RADIUS_RATIOS[3],
            RADIUS_RATIOS[3], RADIUS_RATIOS[3]
    };
    /**
     * With r ≈ 0.370 the top centre is (0, -0.630), and the next two scale r - 1 by 0.951 and
     * 0.309, giving (∓0.599, -0.195). The bottom pair sits at (±r, √((r - 1)² - r²)) ≈ (±0.370,
     * 0.510), so every centre lies 1 - r ≈ 0.630 from the middle.
     */
    private static final float[] POSITIONS_5 = {
            0F, RADIUS_RATIOS[4] - 1,
            0.951F * (RADIUS_RATIOS[4] - 1), 0.309F * (RADIUS_RATIOS[4] - 1),
            -0.951F * (RADIUS_RATIOS[4] - 1), 0.309F * (RADIUS_RATIOS[4] - 1),
            (1 - RADIUS_RATIOS[4] * 2) / 2F - 0.5F, (float)Math.sqrt((RADIUS_RATIOS[4] - 1) * (RADIUS_RATIOS[4] - 1) - RADIUS_RATIOS[4]*RADIUS_RATIOS[4]),
            RADIUS_RATIOS[4], (float)Math.sqrt((RADIUS_RATIOS[4] - 1) * (RADIUS_RATIOS[4] - 1) - RADIUS_RATIOS[4]*RADIUS_RATIOS[4])
    };
    /**
     * With r = 1/3 the six centres form a hexagon at distance 2/3: (±1/3, -0.577) above, (±2/3, 0)
     * on the sides and (±1/3, 0.577) below.
     */
    private static final float[] POSITIONS_6 = {
            (1 - RADIUS_RATIOS[5] * 2) / 2F - 0.5F, -(float)Math.sqrt((RADIUS_RATIOS[5] - 1) * (RADIUS_RATIOS[5] - 1) - RADIUS_RATIOS[5]*RADIUS_RATIOS[5]),
            RADIUS_RATIOS[5], -(float)Math.sqrt((RADIUS_RATIOS[5] - 1) * (RADIUS_RATIOS[5] - 1) - RADIUS_RATIOS[5]*RADIUS_RATIOS[5]),
            RADIUS_RATIOS[5]*2, 0F,
            RADIUS_RATIOS[5] - 1, 0F,
            (1 - RADIUS_RATIOS[5] * 2) / 2F - 0.5F, (float)Math.sqrt((RADIUS_RATIOS[5] - 1) * (RADIUS_RATIOS[5] - 1) - RADIUS_RATIOS[5]*RADIUS_RATIOS[5]),
            RADIUS_RATIOS[5], (float)Math.sqrt((RADIUS_RATIOS[5] - 1) * (RADIUS_RATIOS[5] - 1) - RADIUS_RATIOS[5]*RADIUS_RATIOS[5])
    };
    /**
     * The same hexagon as POSITIONS_6 plus a first circle at the centre; RADIUS_RATIOS[6] is also
     * 1/3, so the middle circle touches all six.
     */
    private static final float[] POSITIONS_7 = {
            0F, 0F, (1 - RADIUS_RATIOS[5] * 2) / 2F - 0.5F, -(float)Math.sqrt((RADIUS_RATIOS[5] - 1) * (RADIUS_RATIOS[5] - 1) - RADIUS_RATIOS[5]*RADIUS_RATIOS[5]),
            RADIUS_RATIOS[5], -(float)Math.sqrt((RADIUS_RATIOS[5] - 1) * (RADIUS_RATIOS[5] - 1) - RADIUS_RATIOS[5]*RADIUS_RATIOS[5]),
            RADIUS_RATIOS[5]*2, 0F,
            RADIUS_RATIOS[5] - 1, 0F,
            (1 - RADIUS_RATIOS[5] * 2) / 2F - 0.5F, (float)Math.sqrt((RADIUS_RATIOS[5] - 1) * (RADIUS_RATIOS[5] - 1) - RADIUS_RATIOS[5]*RADIUS_RATIOS[5]),
            RADIUS_RATIOS[5], (float)Math.sqrt((RADIUS_RATIOS[5] - 1) * (RADIUS_RATIOS[5] - 1) - RADIUS_RATIOS[5]*RADIUS_RATIOS[5])
    };
    /**
     * Indexed by count - 1, so tables exist for 1 to 7 persons; setPersons truncates longer arrays
     * to this length.
     */
    private static final float[][] POSITIONS_BY_COUNT = {POSITIONS_1, POSITIONS_2, POSITIONS_3, POSITIONS_4, POSITIONS_5, POSITIONS_6, POSITIONS_7};

    private final Paint bitmapPaint = new Paint();
    private final Paint circlePaint = new Paint();
    /**
     * Rotates about the origin, which suits the tables because their points are relative to the
     * outer circle's centre.
     */
    private final Matrix rotationMatrix = new Matrix();
    /**
     * Rotated copy of the table for the current person count, in the same (x, y) layout.
     * drawCircles reads it by index, so it is rebuilt whenever persons or rotation change.
     */
    private float[] mappedPoints;

    private float sizeRatio;   // scale applied to each packed circle's radius
    /**
     * Degrees. It is kept here instead of being passed to View, so only the circle centres turn
     * and the view itself does not.
     */
    private float rotation;
    private int color = 0xff000000;

    private float radius;

    /**
     * Cropped photos keyed by person index; it is also the lock that guards persons and the cache
     * itself.
     */
    private SparseArrayCompat<Bitmap> bitmapCache = new SparseArrayCompat<>();
    /**
     * PhotoTarget compares against this array's identity to drop results from an earlier
     * setPersons call.
     */
    RemarkProtos.Person[] persons;

    public CirclePackingView(Context context) {
        super(context);
        initAttrs(null, context);
    }

    public CirclePackingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, context);
    }

    public CirclePackingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs, context);
    }

    @TargetApi(21)
    public CirclePackingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(attrs, context);
    }

    @Override
    public void setRotation(float rotation) {
        // Equal values skip the rebuild and redraw; the matrix starts as identity, so the default
        // rotation of 0 needs no update.
        if (this.rotation != rotation) {
            this.rotation = rotation;
            rotationMatrix.setRotate(rotation);
            updateMappedPoints();
            invalidate();
        }
    }

    private void updateMappedPoints() {
        // Without persons the table is left as it was.
        if (persons != null && persons.length >= 1) {
            float[] c = POSITIONS_BY_COUNT[persons.length - 1];
            mappedPoints = new float[c.length];
            rotationMatrix.mapPoints(mappedPoints, c);
        }
    }

    private void initAttrs(AttributeSet attrs, Context context) {
        circlePaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.RED);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CirclePackingView);
        sizeRatio = a.getFloat(R.styleable.CirclePackingView_cpvSizeRatio, 1);
        color = a.getColor(R.styleable.CirclePackingView_cpvColor, 0xff000000);
        // The color attribute, black by default, replaces the red set above and fills the
        // background disc.
        circlePaint.setColor(color);

        // avatarSize sets the side of the cropped photo bitmaps built in loadPersonPhotos, falling
        // back to a dimension resource.
        avatarSize = a.getDimensionPixelSize(R.styleable.CirclePackingView_cpvAvatarSize,
                context.getResources().getDimensionPixelSize(R.dimen.notification_head_image_size
                )
        );

        // The rotation, in degrees, has an attribute of its own.
        setRotation(a.getInt(R.styleable.CirclePackingView_cpvRotation, 0));
        a.recycle();
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are used whatever their mode, so the view takes the largest square that fits
        // the offered space.
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int paddingW = this.getPaddingLeft() + this.getPaddingRight();
        int paddingH = this.getPaddingTop() + this.getPaddingBottom();

        widthSize -= paddingW;
        heightSize -= paddingH;

        // Example: a 300×200 spec with 10 px padding on each side leaves 280×180, so circle_d is
        // 180, radius is 90 and the measured size is 200×200.
        int circle_d = Math.min(widthSize, heightSize);

        radius = circle_d / 2.0f;

        setMeasuredDimension(circle_d + paddingW, circle_d + paddingH);

        avatarBounds = new RectF(0, 0, avatarSize, avatarSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save/restore keeps canvas state changes made by the parent's drawing or by the circles
        // from carrying into later drawing.
        canvas.save();

        super.onDraw(canvas);
        drawCircles(canvas);

        canvas.restore();
    }

    private void drawCircles(Canvas canvas) {
        // Holding the cache lock stops a callback from adding a bitmap while the loop reads the
        // size and entries.
        synchronized (bitmapCache) {
            if (bitmapCache != null && bitmapCache.size() >= 1) {
                float cX = this.getPaddingLeft() + radius;
                float cY = this.getPaddingTop() + radius;

                // The filled disc covers the whole content square and lies behind the photos.
                canvas.drawCircle(cX, cY, radius, circlePaint);
                int l = bitmapCache.size();
                // Circle size follows the number of bitmaps loaded so far, not the number of
                // persons. For example, with 4 loaded, radius 90 and sizeRatio 1, rz ≈ 0.414 × 90
                // ≈ 37.3 px.
                float rz = RADIUS_RATIOS[l - 1] * sizeRatio * radius;

                // valueAt walks entries in ascending key order, so loaded bitmaps fill positions 0
                // to l - 1 in that order even if some fetches failed.
                for (int i = 0; i < l; ++i) {
                    float gcX = cX + mappedPoints[i * 2] * radius;
                    float gcY = cY + mappedPoints[i * 2 + 1] * radius;

                    Bitmap b = bitmapCache.valueAt(i);
                    if (b!= null && !b.isRecycled()) {
                        // The top-left corner is offset by rz, so a bitmap is centred on its point
                        // only when its side is 2·rz, that is, when avatarSize matches the
                        // measured diameter.
                        canvas.drawBitmap(b, gcX - rz, gcY - rz, bitmapPaint);
                    }
                }
            }
        }
    }

    public void setPersons(RemarkProtos.Person[] persons) {
        // Clearing the cache and swapping the array under the lock makes pending callbacks for the
        // old array fail their owner check.
        synchronized (bitmapCache) {
            bitmapCache.clear();
            this.persons = persons;
        }
        int count = persons.length;
        if (count >= 1) {
            // More than seven persons are cut to the first seven, so nine persons lead to seven
            // fetches; callbacks capture the truncated copy as their owner.
            if (count > POSITIONS_BY_COUNT.length) {
                this.persons = Arrays.copyOfRange(persons, 0, POSITIONS_BY_COUNT.length);
            }

            if (count > 0) {
                updateMappedPoints();
            }

            // Runs after the truncation, so the fetches and their owner checks use the final
            // array.
            loadPersonPhotos();
        }
    }

    private void loadPersonPhotos() {
        if (persons == null || persons.length <= 0)
            return;

        int l = persons.length;
        for (int i = 0; i < l; i++) {
            // The bitmap radius comes from avatarSize, not from the measured radius. For example,
            // 4 persons, avatarSize 96 and sizeRatio 1 give 0.414 × 48 ≈ 19.9, so PhotoTarget
            // builds a 39 px bitmap.
            float rz = RADIUS_RATIOS[l - 1] * sizeRatio * avatarSize / 2;
            // Each photo URL gets the "!150webp" suffix. CallerThreadExecutor runs the subscriber
            // on whichever thread delivers the result, which is why PhotoTarget takes the lock and
            // uses postInvalidate.
            com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                    .fetchDecodedImage(com.facebook.imagepipeline.request.ImageRequest.fromUri(Uri.parse(persons[i].profilePhoto + "!150webp")), new Object())
                    .subscribe(new PhotoTarget(rz, i), com.facebook.common.executors.CallerThreadExecutor.getInstance());
        }
    }

    @Override
    public void setChat(Chat chat) {
        super.setChat(chat);
        if (chat != null) {
            // Only type 1 chats with a member list get packed photos. Any other non-null chat
            // clears the cache but keeps the previous persons array, and a null chat changes
            // nothing here.
            if (chat.type == 1 && chat.members != null) {
                setPersons(chat.members.toArray(new RemarkProtos.Person[]{}));
            } else {
                if (bitmapCache != null) {
                    synchronized (bitmapCache) {
                        bitmapCache.clear();
                    }
                }
            }
        }
    }

    protected class PhotoTarget extends com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber {
        private float radius;
        private int index;
        /**
         * Captured when loadPersonPhotos creates the target, so the result can be matched against
         * the view's current array.
         */
        private final RemarkProtos.Person[] owner = persons;

        public PhotoTarget(float r, int i) {
            radius = r;
            index = i;
        }

        @Override
        protected void onNewResultImpl(Bitmap sourceBitmap) {
            // The cast truncates, so a radius of 19.9 yields a 39 px square.
            int d = (int)(radius * 2);
            // The source is scaled to the square without filtering and without keeping its aspect
            // ratio.
            Bitmap bm = Bitmap.createScaledBitmap(sourceBitmap, d, d, false);

            Bitmap l = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
            Canvas src = new Canvas(l);

            Path path = new Path();
            path.addCircle(radius, radius, radius, Path.Direction.CCW);
            // Clipping the new ARGB_8888 bitmap to the circle leaves its corners transparent.
            src.clipPath(path);
            src.drawBitmap(bm, 0, 0, null);

            synchronized (bitmapCache) {
                // This is reference equality: a result for a replaced persons array is dropped
                // even if both arrays hold the same people.
                if (owner == persons) {
                    bitmapCache.put(index, l);
                }
            }

            // postInvalidate is used because this callback may run off the UI thread.
            postInvalidate();
        }

        @Override
        protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> cDataSource) {

        }

    }
}
