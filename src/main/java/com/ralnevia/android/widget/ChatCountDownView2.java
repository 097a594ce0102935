/*
 * Draws a filled pie sector that grows clockwise from 12 o'clock as the time left out of a day
 * runs down. The setters give a ChatPB or RemarkPB to a CountDownHandler, which calls onTick with
 * the seconds left. onTick stores the elapsed share as sweepAngle, and onDraw paints that sector
 * inside a fixed size by size square.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevia.android.CountDownHandler;
import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;

/**
 * Chat count down view 2
 */
public class ChatCountDownView2 extends View implements CountDownHandler.CountDownListener {

    // Fields.

    private Paint paint;

    private int size;
    private float sweepAngle = 0;

    private CountDownHandler countDown;
    private RectF bounds;

    private RemarkProtos.ChatPB chatPB;
    private RemarkProtos.RemarkPB remarkPB;

    /**
     * Only constructors taking an AttributeSet exist, so the view must be built from a layout or
     * with explicit attrs.
     */
    public ChatCountDownView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatCountDownView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        int color;
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ChatCountDownView2,
                defStyle, 0);

        try {
            // Falls back to the chat_item_round_size dimension when the attribute is absent.
            size = a.getDimensionPixelSize(
                    R.styleable.ChatCountDownView2_chat_count_down_view2_size,
                    context.getResources().getDimensionPixelSize(R.dimen.chat_item_round_size));
            color = a.getColor(R.styleable.ChatCountDownView2_chat_count_down_view2_color, Color.parseColor("#e6ffffff"));
        } finally {
            a.recycle();
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        countDown = new CountDownHandler(context);
        countDown.setCountDownListener(this);

        // Built once from the size read above, so the sector does not follow later changes to the
        // view's bounds.
        bounds = new RectF(0, 0, size, size);

        setClickable(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // -90 degrees is 12 o'clock in Android's clockwise-from-3-o'clock angles, and useCenter
        // true joins the arc to the centre as a pie slice.
        canvas.drawArc(bounds, -90, sweepAngle, true, paint);
    }

    // CountDownListener.

    @Override
    public void onTick(long leftSeconds) {
        // For example, 64800 seconds left gives 90 degrees, a quarter circle from 12 to 3 o'clock.
        sweepAngle = 360 - (leftSeconds / 86400f) * 360;
        invalidate();
    }

    /**
     * Set chat pb.
     * @param chatPB the chat pb message
     */
    public void setChatPB(RemarkProtos.ChatPB chatPB) {
        this.chatPB = chatPB;
        // Cancels the old count first, so only the latest message drives onTick.
        if (countDown != null) {
            countDown.cancel();
            countDown.post(chatPB);
        }
    }

    /**
     * Set remark pb.
     * @param remarkPB the remark pb message
     */
    public void setRemarkPB(RemarkProtos.RemarkPB remarkPB) {
        this.remarkPB = remarkPB;
        if (countDown != null) {
            countDown.cancel();
            countDown.post(remarkPB);
        }
    }

}
