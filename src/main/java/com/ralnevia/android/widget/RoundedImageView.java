/*
 * Draws an image clipped to a circle, with an optional stroked border and, when the border is on,
 * an optional shadow behind it. The attributes are read once at construction, and the clip path
 * and border paint built then are reused on every draw. The circle is centred at (radius, radius).
 * The measured size is always a square of twice the radius plus twice the shadow radius, whatever
 * the parent offers.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralnevia.android.R;

/**
 * A round ImageView with configurable border and shadow support<br/>
 * Default border, shadow support is disabled, you can enable it by setting the attributes
 */

public class RoundedImageView extends ImageView {
    private Paint borderPaint;
    private Path clipPath;

    private int radius;

    private boolean hasBorder;
    private int borderWidth;
    private int borderColor;

    /**
     * Stays 0 unless both border and shadow support are enabled, because it is set only inside
     * that branch; then it widens the clip circle and the measured size.
     */
    private int shadowRadius;

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two-argument constructor used by layout inflation delegates to this three-argument
     * constructor.
     */
    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray typedArray = null;
        boolean shadowSupport;
        try {
            typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, defStyleRes);
            radius = typedArray.getDimensionPixelSize(R.styleable.RoundedImageView_riv_radius, 48);

            hasBorder = typedArray.getBoolean(R.styleable.RoundedImageView_riv_has_border, false);
            if (hasBorder) {
                borderColor = typedArray.getColor(R.styleable.RoundedImageView_riv_border_color, Color.WHITE);
                borderWidth = typedArray.getDimensionPixelSize(R.styleable.RoundedImageView_riv_border_width,
                        context.getResources().getDimensionPixelSize(R.dimen.wlm_riv_default_border_width));
            }

            shadowSupport = typedArray.getBoolean(R.styleable.RoundedImageView_riv_shadow_support, false);
        } finally {
            if (typedArray != null) typedArray.recycle();
        }

        if (hasBorder) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);

            if (shadowSupport) {
                shadowRadius = context.getResources().getInteger(R.integer.wlm_riv_default_shadow_radius);
                borderPaint.setShadowLayer(
                        shadowRadius,
                        context.getResources().getInteger(R.integer.wlm_riv_default_shadow_offset_x),
                        context.getResources().getInteger(R.integer.wlm_riv_default_shadow_offset_x),
                        context.getResources().getColor(R.color.wlm_riv_default_shadow_color)
                );
                // A software layer is used so the border paint's shadow layer is actually rendered
                // around the stroked circle.
                ViewCompat.setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        clipPath = new Path();
        // The clip radius adds shadowRadius so the shadow outside the border is not cut off;
        // radius 48 and shadow 4 give a clip radius of 52 around (48, 48).
        clipPath.addCircle(radius, radius, radius + shadowRadius, Path.Direction.CW);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        if (hasBorder) {
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the whole border inside the image circle: radius 48 and width 4 draw at 46, covering
            // 44 to 48.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2, borderPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs only feed super; radius 48 with no shadow always measures 96
        // by 96.
        setMeasuredDimension(radius * 2 + shadowRadius * 2, radius * 2 + shadowRadius * 2);
    }

}
