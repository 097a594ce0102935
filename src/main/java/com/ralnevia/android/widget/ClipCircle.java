/*
 * Draws a white pie sector with a drop shadow, whose angle is duration's share of 86400 seconds
 * and which always ends at 12 o'clock. Radius and duration come from styled attributes and can be
 * changed later through the setters, which trigger a redraw and, for radius, a new layout.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevia.android.R;

/**
 * A circle sector showing the part of a day given by the duration.
 */
public class ClipCircle extends View {

    // Fields.

    private long duration;
    /**
     * Read from an integer resource; used as both the x and y shadow offset and as extra measured
     * space.
     */
    private float shadowOffset;

    private int radius;

    private Paint paint;

    private RectF bounds;

    public ClipCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ClipCircle, defStyleAttr, defStyleRes);

        try {
            // Seconds, read as an integer attribute; 61200 when unset.
            duration = a.getInteger(R.styleable.ClipCircle_clipCircleDuration, 61200);
            radius = a.getDimensionPixelSize(R.styleable.ClipCircle_clipCircleRadius,
                    context.getResources().getDimensionPixelSize(R.dimen.ava_width));
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        shadowOffset = context.getResources().getInteger(R.integer.clip_circle_dx);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(context.getResources().getInteger(R.integer.clip_circle_height),
                shadowOffset, shadowOffset,
                context.getResources().getColor(R.color.clip_circle_shadow_color));

        bounds = new RectF(0, 0, radius * 2, radius * 2);

        // Software layer so that the shadow layer is drawn.
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Start plus sweep always equals 270 + 360, so the sector ends at 12 o'clock and reaches
        // back anticlockwise. With the default 61200 seconds the sweep is 255 degrees and the
        // start is 375, the same as 15 degrees.
        float startAngle = 270f + ((86400f - duration) * 360f / 86400f);
        float sweepAngle = (duration / 86400f) * 360;
        canvas.drawArc(bounds, startAngle, sweepAngle, true, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Diameter plus twice shadowOffset on each axis, leaving room for the shadow shifted right
        // and down.
        setMeasuredDimension((int) (radius * 2 + shadowOffset * 2), (int) (radius * 2 + shadowOffset * 2));
    }

    // Getter and setter.

    public long getDuration() {
        return duration;
    }

    /**
     * Size is unaffected, so only a redraw is requested.
     */
    public void setDuration(long duration) {
        this.duration = duration;
        postInvalidate();
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        // Bounds and measured size both derive from radius, so the bounds are rebuilt and a new
        // layout is requested before the redraw.
        bounds = new RectF(0, 0, radius * 2, radius * 2);
        requestLayout();
        postInvalidate();
    }

}
