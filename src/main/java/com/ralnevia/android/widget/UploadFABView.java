/*
 * Draws a fixed-size floating action button as a white disc with a centred icon and a
 * primary-coloured progress arc on top. setProgress sets the arc directly from a fraction.
 * setIndeterminate starts two looping animators, one sweeping the arc length and one rotating its
 * start angle, and stopping them resets the arc to empty at the top. draw runs the superclass
 * drawing first, then paints the disc, arc and icon over it.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.ralnevia.android.R;
import com.nineoldandroids.animation.ValueAnimator;

public class UploadFABView extends FloatingActionButton {

    private static final String TAG = UploadFABView.class.getSimpleName();
    private int size; //width-height
    private Bitmap icon; //center icon
    private Paint backgroundPaint;
    private Paint progressPaint; //arc paint
    private int lineWidth; //arc width;
    private RectF arcRect;
    private Path arcPath;
    private float progressAngle = 0f;
    /**
     * -90 puts the arc's start at the top of the circle.
     */
    private float startAngle = -90f;
    private ValueAnimator sweepAnimator;
    private ValueAnimator rotateAnimator;
    private boolean indeterminate = false;

    public UploadFABView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UploadFABView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UploadFABView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }


    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        size = getResources().getDimensionPixelSize(R.dimen.wlm_uplaod_fab_size);
        lineWidth = getResources().getDimensionPixelSize(R.dimen.wlm_upload_fab_line_width);
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.fab_upload_selector);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(lineWidth);
        progressPaint.setColor(getResources().getColor(R.color.wlm_color_primary));

        arcPath = new Path();

        int margin = lineWidth / 2;
        // Inset by half the line width so the stroked arc stays inside the size-by-size box.
        arcRect = new RectF(margin, margin, size - margin, size - margin);

        // An empty state set matches every state, so the background tint is white in all states.
        setBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{Color.WHITE}));

        if (indeterminate) {
            startAnimations();
        }
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawCircle(size / 2, size / 2, size / 2, backgroundPaint);
        // A zero angle skips the path, so no arc shows at rest.
        if (progressAngle > 0) {
            arcPath.reset();
            arcPath.addArc(arcRect, startAngle, progressAngle);
            canvas.drawPath(arcPath, progressPaint);
        }
        int left = (size - icon.getWidth()) / 2;
        int top = (size - icon.getHeight()) / 2;
        // The destination rect is symmetric, so the icon keeps its bitmap size and is centred: a
        // 24 px icon in a 56 px button spans 16 to 40.
        canvas.drawBitmap(icon, null, new RectF(left, top, size - left, size - top), null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The dimension-resource size replaces whatever the superclass measured.
        setMeasuredDimension(size, size);
    }

    public void setProgress(double progress) {
        // Fraction to degrees: 0.25 gives 90, a quarter turn clockwise from the current start
        // angle.
        progressAngle = (float) (360 * progress);
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        boolean wasIndeterminate = this.indeterminate;
        this.indeterminate = indeterminate;
        // A true call builds and starts new animators only when they are not already running.
        if (indeterminate) {
            if (!wasIndeterminate) {
                startAnimations();
            }
        } else {
            // Listeners are removed before cancelling, so neither animator writes the angles again
            // after the reset below.
            if (sweepAnimator != null) {
                sweepAnimator.removeAllUpdateListeners();
                sweepAnimator.cancel();
            }
            if (rotateAnimator != null) {
                rotateAnimator.removeAllUpdateListeners();
                rotateAnimator.cancel();
            }
            startAngle = -90f;
            progressAngle = 0f;
            invalidate();
        }
    }

    private void startAnimations() {
        sweepAnimator = ValueAnimator.ofFloat(0f, 1f);
        sweepAnimator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.setRepeatMode(ValueAnimator.RESTART);
        sweepAnimator.setDuration(700L);
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The arc grows from 0 to 325 degrees in each 700 ms cycle, always leaving a gap
                // of at least 35 degrees.
                progressAngle = 325 * animation.getAnimatedFraction();
                invalidate();
            }
        });
        sweepAnimator.start();

        // The start angle turns one full circle, -90 to 270, every 3 s; its listener does not
        // invalidate, so the redraw comes from the sweep listener.
        rotateAnimator = ValueAnimator.ofFloat(-90f, 270f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setDuration(3000L);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (Float) animation.getAnimatedValue();
            }
        });
        rotateAnimator.start();
    }

}
