/*
 * Draws a filled black circle the size of an avatar with a blurred shadow around it, sized to
 * leave room for the blur. Size and shadow come from resources and an 8dp radius set once in init.
 * The size ignores parent constraints, and drawing relies on the view being square.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ralnevia.android.R;

public class AvatarShadowView extends View {
    private Paint shadowPaint;
    private int diameter;
    private int shadowRadius;
    /**
     * Kept only for the resource lookups in init.
     */
    private Context context;
    public AvatarShadowView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AvatarShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public AvatarShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvatarShadowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    private void init() {
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0xFF000000);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);
        // 8dp in pixels; for example, a density of 2 gives 16px of blur on each side.
        shadowRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // Zero x and y offsets spread the shadow evenly around the circle.
        shadowPaint.setShadowLayer(shadowRadius, 0, 0, context.getResources().getColor(R.color.shadow_black));
        diameter = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        // software layer so the paint's shadow layer gets drawn
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, shadowPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are overridden; with a 96px avatar and 16px shadow the view is 128 by
        // 128 whatever the parent allows.
        setMeasuredDimension(diameter+shadowRadius*2,  diameter+shadowRadius*2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The x value is reused as the y centre, which works because onMeasure makes the view
        // square; a radius of diameter/2 leaves shadowRadius of margin for the blur.
        canvas.drawCircle(getWidth()/2, getWidth()/2, diameter/2, shadowPaint);
    }
}
