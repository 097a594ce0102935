/*
 * Clips the layout's own drawing to the largest circle centred in its bounds, and rebuilds the
 * circle path whenever the size changes.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FMCircleLayout extends FrameLayout {

    private Path clipPath;

    public FMCircleLayout(Context context) {
        super(context);
        initLayout(context, null, 0);
    }

    public FMCircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs, 0);
    }

    public FMCircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs, defStyleAttr);
    }

    protected void  initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // ViewGroups are marked will-not-draw by default; clearing that flag lets onDraw, and so
        // the clip, run.
        setWillNotDraw(false);
    }

    @TargetApi(21)
    public FMCircleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Integer division applies here: width 101 and height 80 give radius 40 and centre
            // (50, 40).
            float radius = Math.min(w, h)/2;
            clipPath = new Path();
            clipPath.addCircle(w/2, h/2, radius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first size change there is no path, so drawing is not clipped.
        if (clipPath != null) {

            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }
}
