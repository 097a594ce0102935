/*
 * Draws a circular shutter button: a shadowed ring and, when active, a filled inner circle plus a
 * progress arc from the top whose sweep callers set. expand and collapse grow or shrink the view
 * and both radii by a fixed step and request a new layout. A separate selection value from 0 to 1
 * blends the ring from baseColor to ringColor and, while inactive, scales the inner disc. Scroll
 * callbacks set that value directly. setCurrentTabSelected instead steps it with a posted Runnable
 * and calls the animate-end listener on arrival.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevia.android.R;

public class ShutterView extends View {
    private static final String TAG = ShutterView.class.getSimpleName();
    private int strokeWidth;
    private int ringColor;
    private int fillColor;
    /**
     * Field defaults only; initAttributes overwrites both with the same fallbacks.
     */
    private int innerRadius = 72;
    private int outerRadius = 96;

    private Paint ringPaint;
    private Paint fillPaint;
    private Paint progressPaint;

    private int shadowRadius;

    private RectF arcRect;
    private Path progressPath = new Path();

    private int viewWidth;
    private int viewHeight;

    /**
     * Pixel change per expand or collapse: 20% of the initial view size, fixed at construction.
     */
    private int animStep;

    private boolean isActive = false; //expanded state, draws inner circle and progress arc
    private float sweepAngle = 0f;

    /**
     * How far the shutter shows its selected look as the main tab bar's middle tab, 0 to 1: the
     * inner circle grows to innerRadius and the ring turns from the base colour to its own. A
     * shutter outside the tab bar stays at 0 and draws as before.
     */
    private float selection = 0f;
    /**
     * The value the selectionStep Runnable moves selection towards.
     */
    private float targetSelection = 0f;
    private int baseColor;
    private AnimateEndListener animateEndListener;

    public interface AnimateEndListener {
        void onAnimateEnd();
    }

    public ShutterView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ShutterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * This constructor also calls initAttributes, so the paints and arcRect are set before onDraw.
     */
    @TargetApi(21)
    public ShutterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShutterView, defStyle, 0);
        try {
            strokeWidth = array.getDimensionPixelSize(R.styleable.ShutterView_stroke_width, 12);
            fillColor = array.getColor(R.styleable.ShutterView_inner_color, context.getResources().getColor(R.color.wlm_sv_default_inner_color));
            ringColor = array.getColor(R.styleable.ShutterView_ring_color, context.getResources().getColor(R.color.wlm_sv_default_ring_color));
            outerRadius = array.getDimensionPixelSize(R.styleable.ShutterView_outer_radius, 96);
            innerRadius = array.getDimensionPixelSize(R.styleable.ShutterView_inner_radius, 72);
        } finally {
            if (array != null) array.recycle();
        }

        shadowRadius = context.getResources().getInteger(R.integer.wlm_riv_default_shadow_radius);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(ringColor);
        // baseColor starts equal to ringColor, so the blend in onDraw has no visible effect until
        // setBaseColor is called.
        baseColor = ringColor;
        ringPaint.setShadowLayer(
                shadowRadius,
                0,
                context.getResources().getInteger(R.integer.wlm_riv_default_shadow_offset_x),
                context.getResources().getColor(R.color.wlm_riv_default_shadow_color)
        );
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        // The copy keeps ringPaint's stroke width and shadow; only the colour differs, so the arc
        // lines up with the ring.
        progressPaint = new Paint(ringPaint);
        progressPaint.setColor(fillColor);

        // Inset by half the stroke so the arc lies on the ring's circle: outer 96 and stroke 12
        // give 6 to 186, centre 96 and radius 90, which is the ring's own radius.
        arcRect = new RectF(strokeWidth / 2, strokeWidth / 2, outerRadius * 2 - strokeWidth / 2, outerRadius * 2 - strokeWidth / 2);

        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, ringPaint);
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, fillPaint);
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, progressPaint);

        // The square leaves room for the shadow: outer 96 and shadow 4 give 200, which makes
        // animStep 40.
        viewWidth = viewHeight = outerRadius * 2 + shadowRadius * 2;
        animStep = (int) (viewWidth * 0.2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored; the size changes only through resize.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        progressPath.reset();
        // The arc starts at -90, the top of the circle, and a positive sweep runs clockwise.
        progressPath.addArc(arcRect, -90, sweepAngle);
        // Recomputed on every draw, so selection 0.5 gives the colour halfway between baseColor
        // and ringColor.
        ringPaint.setColor(ColorUtils.blendARGB(baseColor, ringColor, selection));
        canvas.drawCircle(outerRadius, outerRadius, outerRadius - strokeWidth / 2, ringPaint);
        if (isActive) {
            canvas.drawCircle(outerRadius, outerRadius, innerRadius, fillPaint);
            canvas.drawPath(progressPath, progressPaint);
        } else if (selection > 0f) {
            // While inactive, selection 0.5 draws the inner disc at half innerRadius.
            canvas.drawCircle(outerRadius, outerRadius, innerRadius * selection, fillPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }


    private void resize(int scaleDelta) {
        viewWidth += scaleDelta;
        viewHeight += scaleDelta;
        // The radii move by half the step so the circle still fills the square: a step of 40 takes
        // the view from 200 to 240 and the outer radius from 96 to 116.
        outerRadius += scaleDelta / 2;
        innerRadius += scaleDelta / 2;
        // Rebuilt because the arc bounds depend on outerRadius.
        arcRect = new RectF(strokeWidth / 2, strokeWidth / 2, outerRadius * 2 - strokeWidth / 2, outerRadius * 2 - strokeWidth / 2);
        requestLayout();
        invalidate();
    }

    public void expand() {
        isActive = true;
        resize(animStep);
    }

    public void collapse() {
        isActive = false;
        resize(-animStep);
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    public void setAnimateEndCallback(AnimateEndListener listener) {
        animateEndListener = listener;
    }

    /**
     * The ring's colour while the shutter's tab is not selected.
     */
    public void setBaseColor(int color) {
        baseColor = color;
        invalidate();
    }

    /**
     * Follows a drag from the shutter's page to the next one: offset 0 is fully selected, 1 not.
     */
    public void scrollForward(float positionOffset) {
        selection = 1f - positionOffset;
        invalidate();
    }

    /**
     * Follows a drag between the first page and the shutter's page: offset 1 is fully selected.
     */
    public void scrollBack(float positionOffset) {
        selection = positionOffset;
        invalidate();
    }

    /**
     * Animates to the selected or plain look in 8 steps of 25 ms, then tells the animate-end
     * callback, also when the look was already there.
     */
    public void setCurrentTabSelected(boolean selected) {
        targetSelection = selected ? 1f : 0f;
        // Dropping any pending step first means repeated calls never run two stepping chains at
        // once.
        removeCallbacks(selectionStep);
        post(selectionStep);
    }

    private final Runnable selectionStep = new Runnable() {
        @Override
        public void run() {
            // Moves 0.125 per run towards the target without overshooting; going from 0 to 1 takes
            // 8 runs, the first posted at once and the rest 25 ms apart.
            selection = targetSelection > selection ? Math.min(targetSelection, selection + 0.125f)
                    : Math.max(targetSelection, selection - 0.125f);
            invalidate();
            // The exact comparison holds because the min or max lands exactly on the target, even
            // from a scroll value such as 0.37; if selection already equals the target, the
            // listener fires on the first run.
            if (selection != targetSelection) {
                postDelayed(this, 25);
            } else if (animateEndListener != null) {
                animateEndListener.onAnimateEnd();
            }
        }
    };
}
