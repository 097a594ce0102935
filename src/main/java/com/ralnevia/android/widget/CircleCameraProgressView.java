/*
 * Fresco drawee view that can overlay recording progress on its image: a white arc that grows
 * clockwise with elapsed time and a red dot that blinks at the top. Nothing extra is drawn until
 * progress drawing is enabled. Both setters request a redraw through postInvalidate, which queues
 * it on the UI thread, so they can be called from other threads.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.R;

import java.util.concurrent.TimeUnit;

public class CircleCameraProgressView extends SimpleDraweeView {
    /**
     * Drives both the arc length and the dot blinking in onDraw.
     */
    private long elapsedMilliSeconds = 0;
    private RectF arcBounds = new RectF();
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path arcPath = new Path();
    private boolean drawProgress = false;
    /**
     * The default of 14 is replaced in init by 3dp in pixels.
     */
    private int dotRadius = 14;

    public CircleCameraProgressView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CircleCameraProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CircleCameraProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public CircleCameraProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    public CircleCameraProgressView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // From API 23 the theme-aware getColor overload is used; older versions fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            arcPaint.setColor(context.getResources().getColor(R.color.white, context.getTheme()));
        } else {
            arcPaint.setColor(context.getResources().getColor(R.color.white));
        }
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        dotRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        dotPaint.setColor(Color.parseColor("#ffda1a1a"));
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawProgress) {
            // Angle 0 is three o'clock and -90 is the top, so the arc starts 8 degrees clockwise
            // of the top; after 352 degrees it ends at 270, the top again, leaving a gap where the
            // dot sits.
            float startAngle = -82;
            // A fixed 10px inset keeps the stroke inside the view bounds; it is not scaled for
            // density.
            arcBounds.set(10, 10, getMeasuredWidth() - 10, getMeasuredHeight() - 10);
            // full sweep of 352 degrees after 20 seconds
            float arcLengthAngle = ((float) elapsedMilliSeconds / 20000.0f) * 352;
            // Example: 5,000 ms gives 0.25 × 352 = 88 degrees, an arc from -82 to 6 degrees.
            // Resetting the path each frame stops earlier arcs from accumulating.
            arcPath.reset();
            arcPath.arcTo(arcBounds, startAngle, arcLengthAngle);
            canvas.drawPath(arcPath, arcPaint);

            // toSeconds truncates, so 0–999 ms gives 0 and shows the dot, and 1,000–1,999 ms gives
            // 1 and hides it, making it blink once every two seconds.
            if (TimeUnit.MILLISECONDS.toSeconds(elapsedMilliSeconds) % 2 == 0) {
                canvas.drawCircle(getMeasuredWidth()/2, 10, dotRadius, dotPaint);
            }
        }

    }

    /**
     * Also redraws, so each progress update changes the arc and possibly the dot.
     */
    public void setElapsedMilliSeconds(long elapsedMilliSeconds) {
        this.elapsedMilliSeconds = elapsedMilliSeconds;
        postInvalidate();
    }

    public void setEnableDrawProgress(boolean enable) {
        drawProgress = enable;
        postInvalidate();
    }
}
