/*
 * Fills a square with a shape that grows clockwise from 12 o'clock as the time left out of a day
 * runs down, tracing the wedge out to the square's edges instead of along an arc. setRemarkPB
 * hands the message to a CountDownHandler, and onTick converts the seconds left into sweepAngle.
 * onDraw rebuilds one Path from that angle on each draw, and the view always measures itself as
 * size by size pixels.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ralnevia.android.CountDownHandler;
import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;

/**
 * Chat count down view.
 */
public class ChatCountDownView extends View implements CountDownHandler.CountDownListener {

    // Fields.

    private Paint paint;
    private Path path;

    /**
     * initView replaces this with the styled size attribute, which defaults to 48 dp converted to
     * pixels.
     */
    private int size = 144;
    /**
     * ARGB with alpha 0xCC, a partly transparent white; also the default for the color attribute.
     */
    private int color = 0xCCFFFFFF;
    private float sweepAngle = 0;

    private CountDownHandler countDown;

    private RemarkProtos.RemarkPB remarkPB;

    public ChatCountDownView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ChatCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ChatCountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChatCountDownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ChatCountDownView,
                defStyle, 0);

        size = a.getDimensionPixelSize(
                R.styleable.ChatCountDownView_chat_count_down_view_size,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics()));
        color = a.getColor(R.styleable.ChatCountDownView_chat_count_down_view_color, 0xCCFFFFFF);
        a.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        path = new Path();

        countDown = new CountDownHandler(context);
        countDown.setCountDownListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // Every shape starts at the centre and runs straight up to the top middle, the 0 degree
        // line. Integer halving moves the centre of an odd size half a pixel left and up.
        path.moveTo(size / 2, size / 2);
        path.lineTo(size / 2, 0);
        // The branches cover eight 45-degree octants. Each adds the corners the sweep has passed,
        // then ends where the ray at sweepAngle meets an edge. Math.PI * 2 * (angle / 360)
        // converts degrees to radians, and tan of the angle from the nearest axis, times size / 2,
        // gives the offset from that edge's midpoint.
        if (sweepAngle <= 45) {
            // Top edge, right of centre: with size 144 at 30 degrees, x is 72 + tan(30°) * 72,
            // about 113.6; at 45 degrees it reaches the corner at 144.
            path.lineTo((float) (size / 2 + Math.tan(Math.PI * 2 * (sweepAngle / 360)) * size / 2.0), 0);
            path.close();
        } else if (sweepAngle <= 90) {
            path.lineTo(size, 0);
            // Right edge above the middle, measured back from 90 degrees: at 60 degrees with size
            // 144, y is 72 - tan(30°) * 72, about 30.4.
            path.lineTo(size, (float) (size / 2 - Math.tan(Math.PI * 2 * ((90 - sweepAngle) / 360)) * size / 2.0));
            path.close();
        } else if (sweepAngle <= 135) {
            path.lineTo(size, 0);
            // Right edge below the middle, with y moving down from the midpoint as the angle
            // passes 90.
            path.lineTo(size, (float) (size / 2 + Math.tan(Math.PI * 2 * ((sweepAngle - 90) / 360)) * size / 2.0));
            path.close();
        } else if (sweepAngle <= 180) {
            path.lineTo(size, 0);
            path.lineTo(size, size);
            // Distance is measured back from 180 degrees, so at 135 this starts at the bottom right
            // corner and moves left to the bottom middle; the sign is opposite to the 180-225 octant.
            path.lineTo((float) (size / 2 + Math.tan(Math.PI * 2 * ((180 - sweepAngle) / 360)) * size / 2.0), size);
            path.close();
        } else if (sweepAngle <= 225) {
            path.lineTo(size, 0);
            path.lineTo(size, size);
            // Bottom edge left of centre, with x moving left from the midpoint as the angle passes
            // 180.
            path.lineTo((float) (size / 2 - Math.tan(Math.PI * 2 * ((sweepAngle - 180) / 360)) * size / 2.0), size);
            path.close();
        } else if (sweepAngle <= 270) {
            path.lineTo(size, 0);
            path.lineTo(size, size);
            path.lineTo(0, size);
            // Left edge below the middle, measured back from 270, so it climbs from the
            // bottom-left corner to the midpoint.
            path.lineTo(0, (float) (size / 2 + Math.tan(Math.PI * 2 * ((270 - sweepAngle) / 360)) * size / 2.0));
            path.close();
        } else if (sweepAngle <= 315) {
            path.lineTo(size, 0);
            path.lineTo(size, size);
            path.lineTo(0, size);
            // Left edge above the middle, moving up from the midpoint as the angle passes 270.
            path.lineTo(0, (float) (size / 2 - Math.tan(Math.PI * 2 * ((sweepAngle - 270) / 360)) * size / 2.0));
            path.close();
        } else {
            // Above 315 degrees the shape passes all four corners and comes back along the top
            // edge toward the centre line; at 360 the end point is the top middle and the whole
            // square is filled.
            path.lineTo(size, 0);
            path.lineTo(size, size);
            path.lineTo(0, size);
            path.lineTo(0, 0);
            path.lineTo((float) (size / 2 - Math.tan(Math.PI * 2 * ((360 - sweepAngle) / 360)) * size / 2.0), 0);
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs, so layout params asking for another size are
        // overridden.
        setMeasuredDimension(size, size);
    }

    // Count down view.

    /**
     * Get remark pb.
     * @return the remark pb message
     */
    public RemarkProtos.RemarkPB getRemarkPB() {
        return remarkPB;
    }

    /**
     * Set remark pb.
     * @param remarkPB the remark pb message
     */
    public void setRemarkPB(RemarkProtos.RemarkPB remarkPB) {
        this.remarkPB = remarkPB;
        // Cancels the previous count before posting the new message, so ticks from the old message
        // stop.
        if (countDown != null) {
            countDown.cancel();
            countDown.post(remarkPB);
        }
        invalidate();
    }

    // CountDownListener

    @Override
    public void onTick(long leftSeconds) {
        // The elapsed share of 86400 seconds, in degrees: 86400 left gives 0 and nothing filled,
        // and 21600 left gives 270.
        sweepAngle = 360 - (leftSeconds / 86400f) * 360;
        invalidate();
    }
}
