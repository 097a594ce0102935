/*
 * Shows an image clipped to a circle with a progress ring stroked over it. onSizeChanged works out
 * the clip circle and a centred square from the view's size. onDraw clips the canvas, lets
 * ImageView draw the image, then strokes an arc clockwise from the top for the fraction held in
 * progress. The two setters store the colour or the progress and request a redraw.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FMCircleProgress extends ImageView {
    private Paint paint;
    /**
     * 0 is a fully transparent colour, so no ring shows until setProgressColor is called.
     */
    private int progressColor = 0;

    /**
     * Fraction of the ring to draw: 0.5 sweeps 180 degrees, and 1 or more draws the whole circle
     * instead of an arc.
     */
    private double progress = 0.34;
    private Path clipPath;
    private float radius;
    private Path arcPath;
    private RectF arcRect;

    public FMCircleProgress(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FMCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FMCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public FMCircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        arcPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(progressColor);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Integer division. For w=200 and h=300 the radius is 100, and the square below spans
            // (0,50)-(200,250), centred along the longer side.
            radius = Math.min(w, h) / 2;
            clipPath = new Path();
            clipPath.addCircle(w / 2, h / 2, radius, Path.Direction.CW);
            if (h >= w) {
                arcRect = new RectF(0, (h - w) / 2, w, (h - w) / 2 + w);
            } else {
                arcRect = new RectF((w - h) / 2, 0, (w - h) / 2 + h, h);
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }
        // The image is drawn before the ring, so the ring shows over it.
        super.onDraw(canvas);
        if (progress < 1) {
            arcPath.reset();
            // Starts at -90 degrees, which is the top, and sweeps clockwise; progress 0.25 gives
            // 90 degrees, a quarter ring.
            arcPath.arcTo(arcRect, -90, (float) (360 * progress), true);
            canvas.drawPath(arcPath, paint);
        } else {
            canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, paint);
        }
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        paint.setColor(progressColor);
        postInvalidate();
    }

    public void setProgress(double progress) {
        this.progress = progress;
        postInvalidate();
    }
}
