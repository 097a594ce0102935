/*
 * Turns touches on a vertical colour bar into colours sampled from the bar's own background
 * drawable. Down and move events pass the finger's y to pickColorAt. On first use, pickColorAt
 * renders the background into a bitmap at the view's current size and keeps it. It then reads the
 * pixel in that bitmap's middle column at the touched row, stores it as the picked colour and
 * hands it to the listener if one is set. The bitmap is created only once, so it keeps the size
 * the view had at the first touch.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnevia.android.R;

public class ColorHueBar extends FrameLayout implements View.OnClickListener {

    private OnColorChangedListener onColorChangedListener;
    private int pickedColor;
    private Bitmap hueBitmap;

    public ColorHueBar(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ColorHueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ColorHueBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        setBackgroundResource(R.drawable.hue_bar);

        setClickable(true);
        setOnClickListener(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorHueBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Down and move are consumed here, so the view keeps receiving the rest of the gesture.
        // All other actions, such as up and cancel, go to FrameLayout's handling, which is where
        // the click listener can fire.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pickColorAt(event.getY());
                handled = true;
                break;
            default:
                handled = super.onTouchEvent(event);
        }
        return handled;
    }

    private void pickColorAt(float vY) {
        if (hueBitmap == null) {
            // Built lazily because getWidth and getHeight are only meaningful after layout.
            // Drawing the background drawable into it gives a pixel copy that can be sampled.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            getBackground().draw(canvas);
            hueBitmap = bitmap;
        }

        // Clamps the row. With a bitmap height of 300 and getTop 50, y 400 reaches 350 and maps to
        // row 299. y 320 stays 320, and the min below then caps it at 299. A negative y such as
        // -10 becomes row 10 through Math.abs.
        int y = vY >= hueBitmap.getHeight() + getTop() ? hueBitmap.getHeight() - 1 : (int) vY;
        pickedColor = hueBitmap.getPixel(hueBitmap.getWidth() / 2, Math.min(
                Math.abs(y), hueBitmap.getHeight() - 1));
        if (onColorChangedListener != null) {
            onColorChangedListener.onColorChanged(pickedColor);
        }
    }

    public int getPickedColor() {
        return pickedColor;
    }

    /**
     * Only stores the value; it neither notifies the listener nor redraws.
     */
    public void setPickedColor(int pickedColor) {
        this.pickedColor = pickedColor;
    }

    public OnColorChangedListener getOnColorChangedListener() {
        return onColorChangedListener;
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    /**
     * Called once per down or move event with the sampled ARGB pixel.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
