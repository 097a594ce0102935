/*
 * Shows an avatar image clipped to a pie wedge whose angle is proportional to the time left out of
 * a day. initView creates a CountDownHandler, and the setters cancel any earlier count before
 * handing it a RemarkPB or ChatPB. The handler calls onTick with the seconds remaining, onTick
 * turns that into sweepAngle, and onDraw clips the canvas to the wedge before the superclass draws
 * the image.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.CountDownHandler;
import com.ralnevia.android.R;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.nano.RemarkProtos;

/**
 * Avatar count down view.
 */
public class AvatarCountDownView extends SimpleDraweeView implements CountDownHandler.CountDownListener {

    // Fields.

    private Path path;

    private CountDownHandler countDown;
    /**
     * Square of avatarSize pixels from the top-left corner; the clip wedge is built inside it
     * rather than from the view's measured size.
     */
    protected RectF avatarBounds;

    protected int avatarSize;
    /**
     * Starts at 0, so until the first onTick the wedge built in onDraw has no area.
     */
    private float sweepAngle;

    public AvatarCountDownView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        initView(context, null, 0);
    }

    public AvatarCountDownView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public AvatarCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public AvatarCountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public AvatarCountDownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        path = new Path();

        countDown = new CountDownHandler(context);
        countDown.setCountDownListener(this);

        // Fallback for when the styled attribute is absent; the TypedArray read below overrides
        // it.
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size_small);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.AvatarCountDownView,
                defStyle, 0);

        try {
            avatarSize = a.getDimensionPixelSize(R.styleable.AvatarCountDownView_count_down_view_size,
                    context.getResources().getDimensionPixelSize(R.dimen.icon_size_small));
        } finally {
            a.recycle();
        }

        avatarBounds = new RectF(0, 0, avatarSize, avatarSize);

        // Software layer so that clipPath works.
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At exactly 360 degrees clipping is skipped and the whole avatar is drawn.
        if (sweepAngle != 360) {
            path.reset();
            // The path runs from the centre to an arc that begins sweepAngle degrees anticlockwise
            // of 12 o'clock and ends at 12 o'clock, then back to the centre. Integer halving puts
            // the centre of an odd size such as 41 at 20.
            path.moveTo(avatarSize / 2, avatarSize / 2);
            path.arcTo(avatarBounds, 270 - sweepAngle, sweepAngle);
            path.lineTo(avatarSize / 2, avatarSize / 2);
            path.close();
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    /**
     * Set remark pb
     * @param remarkPB the remark pb
     */
    public void setRemarkPB(RemarkProtos.RemarkPB remarkPB) {
        // Cancelling first keeps only one count running when the view is given a new message.
        if (countDown != null) {
            countDown.cancel();
            countDown.post(remarkPB);
        }
    }

    /**
     * Set chat pb
     * @param chatPB the chat pb
     */
    public void setChatPB(RemarkProtos.ChatPB chatPB) {
        if (countDown != null) {
            countDown.cancel();
            countDown.post(chatPB);
        }
    }

    /**
     * Set chat: the avatar counts down the chat's own time.
     * @param chat the chat
     */
    public void setChat(Chat chat) {
        // Chats without chatInfo leave the current count untouched.
        if (chat != null && chat.chatInfo != null) {
            setChatPB(chat.chatInfo);
        }
    }

    // Count down listener.

    @Override
    public void onTick(long leftSeconds) {
        // The fraction of 86400 seconds left, times 360; for example 43200 seconds left gives 180
        // degrees. Anything below 30, such as 3600 seconds giving 15, is held at 30 so part of the
        // avatar stays visible.
        sweepAngle = (leftSeconds / 86400f) * 360;
        if (sweepAngle < 30) {
            sweepAngle = 30;
        }
        // postInvalidate rather than invalidate, so the redraw request is valid from whichever
        // thread the handler ticks on.
        postInvalidate();
    }

}
