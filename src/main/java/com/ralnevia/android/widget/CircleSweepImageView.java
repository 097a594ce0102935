/*
 * Draws a stroked arc that starts at the top of a circle and sweeps clockwise by currentSweep
 * degrees, with progress 0 to 1 mapped to 0 to 360. setProgressAndColor jumps straight to the
 * target. animateProgress resets currentSweep to the previous progress and posts sweepRunnable,
 * which moves it toward targetSweep in ten steps and posts a redraw after each step. The sweep
 * fields are shared by those callers, the runnable and onDraw.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevia.android.R;
import com.ralnevia.android.executor.MainExecutor;

public class CircleSweepImageView extends View {

    /**
     * Destination angle in degrees, equal to progress × 360.
     */
    private float targetSweep;
    private float currentSweep;
    private int strokeWidth;
    private int strokeColor;
    private Paint paint;

    /**
     * Bound to the main looper, so the invalidate calls posted from sweepRunnable run on the UI
     * thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public CircleSweepImageView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public CircleSweepImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public CircleSweepImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        paint = new Paint();
        currentSweep = 0;
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CircleSweepImageView, defStyle, 0);
        try {
            strokeWidth = a.getDimensionPixelSize(R.styleable.CircleSweepImageView_csivStrokeWidth,
                    context.getResources().getDimensionPixelSize(R.dimen.mask_stroke_width));
            strokeColor = a.getColor(R.styleable.CircleSweepImageView_csivStrokeColor,
                    context.getResources().getColor(R.color.green_soft));
        } finally {
            a.recycle();
        }
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centre = getWidth() / 2; //获取圆心的x坐标
        // Only the width is used, so the ring fits a square view. Insetting by half the stroke
        // keeps the stroke inside: width 100 and stroke 8 give radius 46, with the stroke spanning
        // 42 to 50 px from the centre.
        int radius = centre - strokeWidth / 2; //圆环的半径
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        // In Android's angle convention 270° is the top, and a positive sweep goes clockwise.
        canvas.drawArc(oval, 270, currentSweep, false, paint);
    }

    /**
     * @return 目标扫过的角度
     */
    public float getProgress() {
        return targetSweep;
    }

    /**
     * 设置动画进度（通过它就可以随意设置进度啦O(∩_∩)O~~）
     *
     * @param preProgress 上一次进度
     * @param progress    当前进度
     * @param color       颜色
     */
    public void animateProgress(float preProgress, float progress, int color) {
        boolean flag = false;
        // -1 stands for no previous progress, so the animation starts from 0.
        if (preProgress == -1) {
            preProgress = 0;
        }
        targetSweep = progress * 360;
        if (color != strokeColor) {
            flag = true;
        }
        // A color of 0 keeps the current stroke color, but it still counts as a change above and
        // forces a redraw.
        if (color != 0) {
            strokeColor = color;
        }
        // When the sweep is already at the target, only a color change goes on: it redraws now and
        // then still restarts from preProgress below.
        if (targetSweep == currentSweep) {
            if (!flag) {
                return;
            }
            invalidate();
        }
        // The animation always restarts from the previous progress. For example, preProgress 0.25
        // and progress 0.5 animate from 90 to 180 degrees in 9-degree steps.
        currentSweep = preProgress * 360;
        if (targetSweep != currentSweep)
            MainExecutor.getHandler().post(sweepRunnable);
    }

    public void setProgressAndColor(float progress, int color) {
        boolean flag = false;

        if (color != strokeColor) {
            flag = true;
        }

        strokeColor = color;
        targetSweep = progress * 360;

        // No animation here: the sweep jumps to the target and redraws only when the angle or
        // color changed.
        if (targetSweep != currentSweep || flag) {
            currentSweep = targetSweep;
            invalidate();
        }
    }

    public void setStrokeColor(int color) {
        // Takes effect at the next draw, since nothing is invalidated here.
        strokeColor = color;
    }

    Runnable sweepRunnable = new Runnable() {
        @Override
        public void run() {
            int maxTime = 10;
            int sleeptime = 15;
            // The step size is fixed at the start as a tenth of the remaining distance.
            float stepp = Math.abs(targetSweep - currentSweep) / maxTime;

            while (maxTime-- > 0) {
                if (targetSweep != currentSweep) {
                    if (targetSweep > currentSweep) {
                        currentSweep += stepp;
                        // Clamping stops the sweep from overshooting the target.
                        currentSweep = currentSweep < targetSweep ? currentSweep : targetSweep;
                    } else if (targetSweep < currentSweep) {
                        currentSweep -= stepp;
                        currentSweep = currentSweep > targetSweep ? currentSweep : targetSweep;
                    }
                    // On the last pass the value snaps to the target, so float rounding can't
                    // leave a gap.
                    if (maxTime == 0) {
                        currentSweep = targetSweep;
                    }

                    // Redraws are posted to the main-looper handler instead of invalidating
                    // directly.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });

                    try {
                        // 15 ms between steps makes a full sweep take about 150 ms.
                        Thread.sleep(sleeptime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
