/*
 * Draws a filled colour circle with a white ring on top and a shadow under the fill. initView
 * reads stroke width, radius and colour from styled attributes and builds the fill and stroke
 * paints. onDraw draws both circles centred at (radius, radius). onMeasure fixes the size to the
 * diameter plus room for the shadow, whatever the parent offers. setColor and setRadius schedule a
 * redraw through postInvalidate.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevia.android.R;

public class ColorIndicatorView extends View {

    private static final String TAG = ColorIndicatorView.class.getSimpleName();
    private Paint fillPaint;
    private int color;
    private int radius;
    private Paint strokePaint;
    private int strokeWidth;
    private int shadowRadius;

    public ColorIndicatorView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ColorIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ColorIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ColorIndicatorView, defStyleAttr, 0);
        try {
            // The defaults 7 and 20 are raw pixels, not dp, because getDimensionPixelSize returns
            // its default unchanged.
            strokeWidth = a.getDimensionPixelSize(R.styleable.ColorIndicatorView_indicatorStrokeWidth, 7);
            radius = a.getDimensionPixelSize(R.styleable.ColorIndicatorView_indicatorRadius, 20);
            color = a.getColor(R.styleable.ColorIndicatorView_indicatorColor, context.getResources().
                    getColor(R.color.brush_default_color));
        } finally {
            // The finally block returns the TypedArray to the pool even if reading an attribute
            // throws.
            if (a != null) a.recycle();
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        shadowRadius = context.getResources().getInteger(R.integer.shadow_radius);
        // The shadow is attached to the fill paint only; shadowRadius is kept because onMeasure
        // adds twice its value to each side length.
        fillPaint.setShadowLayer(shadowRadius,
                context.getResources().getInteger(R.integer.shadow_offset),
                context.getResources().getInteger(R.integer.shadow_offset),
                context.getResources().getColor(R.color.shadow_color));
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.WHITE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both circles use radius minus strokeWidth. With radius 20 and stroke 7, the fill has
        // radius 13, and the 7 px ring spans 9.5 to 16.5 from the centre. The ring is drawn second
        // so it sits over the fill's edge.
        canvas.drawCircle(radius, radius, radius - strokeWidth, fillPaint);
        canvas.drawCircle(radius, radius, radius - strokeWidth , strokePaint);

    }

    public int getRadius() {
        return radius;
    }

    /**
     * Redraws but does not request a layout, so the measured size stays as it was at the last
     * measure pass.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        postInvalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        fillPaint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With radius 20 and a shadow radius of 4, the view measures 48 by 48.
        setMeasuredDimension(radius * 2 + shadowRadius * 2, radius * 2 + shadowRadius * 2);
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Only the field changes. The next onDraw uses it for the circle radius, but strokePaint keeps
     * the width set in initView, and nothing is redrawn here.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
