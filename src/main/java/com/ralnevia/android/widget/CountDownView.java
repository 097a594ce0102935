/*
 * Shows a remark's remaining time as a shadowed disc with a shrinking white arc and centred text.
 * initView reads sizes and colours from styled attributes, falling back to resources. It also
 * builds the paints and the arc rectangle, and creates a CountDownHandler that reports ticks to
 * onTick. onTick formats the text, converts the seconds left into arc angles over a 24-hour span
 * and posts a redraw. setRemarkPB restarts the countdown for a new remark, and
 * setVisibility(INVISIBLE) stops it.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevia.android.CountDownHandler;
import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkUtils;

public class CountDownView extends View implements CountDownHandler.CountDownListener {

    private static final String TAG = CountDownView.class.getSimpleName();
    private int radius;
    private Paint arcPaint;
    private int strokeWidth;
    private int strokeColor;

    private int textSize;
    private int textColor;
    private Paint textPaint;
    private String text;
    private Path arcPath;
    private RectF arcRect;
    private float startAngle;
    private float sweepAngle;
    private int backgroundColor;
    private Paint backgroundPaint;
    private int shadowRadius;
    private CountDownHandler countDownController;

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.CountDownView, defStyleAttr, 0);
            // Without the attribute, the radius is half the count_down_diameter dimension.
            radius = a.getDimensionPixelSize(R.styleable.CountDownView_cdvRadius,
                    context.getResources().getDimensionPixelSize(R.dimen.count_down_diameter) / 2);
            strokeWidth = a.getDimensionPixelSize(R.styleable.CountDownView_cdvStrokeWidth, context.
                    getResources().getDimensionPixelSize(R.dimen.count_down_stroke_width));
            strokeColor = a.getColor(R.styleable.CountDownView_cdvStrokeColor, Color.WHITE);
            backgroundColor = a.getColor(R.styleable.CountDownView_cdvBackgroundColor,
                    context.getResources().getColor(R.color.count_down_background));
            textColor = a.getColor(R.styleable.CountDownView_cdvTextColor, Color.WHITE);
            textSize = a.getDimensionPixelSize(R.styleable.CountDownView_cdvTextSize, context.
                    getResources().getDimensionPixelSize(R.dimen.count_down_text_size));

        } finally {
            if (a != null) a.recycle();
        }

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(strokeColor);
        arcPaint.setStrokeWidth(strokeWidth);

        shadowRadius = context.getResources().getInteger(R.integer.shadow_radius);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setShadowLayer(shadowRadius,
                context.getResources().getInteger(R.integer.shadow_offset),
                context.getResources().getInteger(R.integer.shadow_offset),
                context.getResources().getColor(R.color.shadow_color));

        // Shadow layers on shapes such as backgroundPaint's circle are not drawn by hardware
        // acceleration on many Android versions, so this view renders in a software layer.
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        arcPath = new Path();
        // Inset by half the stroke so the stroked arc stays inside the disc. With radius 50 and
        // stroke 6, the rect is 3,3 to 97,97 and the stroke covers 0 to 100. The integer division
        // makes a stroke of 5 inset by 2.
        arcRect = new RectF(strokeWidth / 2, strokeWidth /2, radius * 2 - strokeWidth / 2, radius * 2 - strokeWidth/2);
        // Each view owns its handler, which calls onTick on this view.
        countDownController = new CountDownHandler(context);
        countDownController.setCountDownListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(radius, radius, radius, backgroundPaint);
        // Reset before each draw so the path holds only the current arc, not those from earlier
        // frames.
        arcPath.reset();
        arcPath.addArc(arcRect, startAngle, sweepAngle);
        canvas.drawPath(arcPath, arcPaint);
        if (text != null) {
            // The baseline is pushed below the centre so the glyphs look centred. With textSize
            // 24, the offset is about 10 px, so the baseline sits at radius + 10.
            canvas.drawText(text, radius, (float) (radius + textSize/2.3999), textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs, but its result is replaced by a fixed square of the diameter plus
        // twice the shadow radius.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(radius * 2 + shadowRadius * 2, radius * 2 + shadowRadius * 2);
    }

    @Override
    public void onTick(long second) {
        text = RemarkUtils.formatDuration(getContext(), second);
        // A full circle stands for 86400 seconds. At 21600 seconds left, sweep is 90 and start is
        // 270 - 90 = 180. Start plus sweep is always 270, so the arc always ends at 12 o'clock and
        // shrinks from its start side. At 86400 seconds, it is a full circle starting at -90.
        startAngle = (86400L - second) * 360.0F / 86400.0F - 90.0F;
        sweepAngle = second * 360.0F / 86400.0F;
        postInvalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Only INVISIBLE cancels the countdown; GONE or VISIBLE leave it running.
        if (visibility == View.INVISIBLE && countDownController != null) {
            countDownController.cancel();
        }

    }

    public void setRemarkPB(RemarkProtos.RemarkPB remarkPB) {
        // A null remark is ignored and leaves any running countdown alone. Otherwise the old
        // countdown is cancelled before the new one is posted, so only one feeds onTick.
        if (countDownController != null && remarkPB != null) {
            countDownController.cancel();
            countDownController.post(remarkPB);
        }
    }
}
