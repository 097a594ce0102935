/*
 * A sticker image that can be dragged, pinch-scaled, rotated and deleted. onTouchEvent feeds every
 * event to a ScaleGestureDetector and a RotationDetector, moves the view by changing its layout
 * margins, and posts this Runnable for a long press. run vibrates, arms the root view's delete
 * button and records that button's screen bounds. Lifting the finger inside those bounds after a
 * long press removes the view from its parent. iconSize and the Handler are static, so they are
 * shared by every instance.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralnevia.android.R;
import com.ralnevia.android.RotationDetector;
import com.ralnevia.android.util.Logger;

public class EmojiImageView extends ImageView implements RotationDetector.RotationListener, Runnable {

    private static final String TAG = EmojiImageView.class.getSimpleName();
    /**
     * Static, so each new instance overwrites it. ScaleListener reads it once when it is created
     * in initView.
     */
    private static int iconSize;

    /**
     * Starts at 0; the first onScale clamps it up to 0.1.
     */
    private float scale;
    private ScaleGestureDetector scaleDetector;
    private RotationDetector rotationDetector;
    private float rotation;
    private float startRotation;
    private float lastX;
    private float lastY;
    private int pointerId;
    private float totalDx;
    private float totalDy;
    private Vibrator vibrator;
    private ImageButton deleteButton;
    /**
     * One Handler for all instances, so removeCallbacksAndMessages(null) in any instance also
     * drops other instances' pending long presses.
     */
    private static Handler handler = new Handler();
    private boolean longPressed = false;
    private Rect bounds =new Rect();


    public EmojiImageView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public EmojiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // 96 dp converted to pixels; at density 2.0 this is 192.
        iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                96,
                getContext().getResources().getDisplayMetrics());
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        rotationDetector = new RotationDetector(this);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getContext().getResources().getDisplayMetrics());
        // The 16 dp padding enlarges the touch area around the drawn image.
        setPadding(margin, margin, margin, margin);
        setDrawingCacheEnabled(true);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates the canvas by the negated angle around the view's centre before the image draws,
        // so only the drawn content turns, not the layout bounds.
        canvas.rotate(-rotation, getMeasuredWidth()/2, getMeasuredHeight()/2);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the switch, so scaling and rotation are tracked
        // alongside dragging.
        scaleDetector.onTouchEvent(event);
        rotationDetector.handleTouchEvent(event);
        int action = event.getAction();
        boolean handled = true;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                final float x = event.getX();
                final float y = event.getY();

                lastX = x;
                lastY = y;
                totalDx = 0;
                totalDy = 0;

                pointerId = event.getPointerId(0);
                // run fires after the system long-press timeout unless up, cancel or a second
                // finger lifting removes it first. Moving alone does not cancel it.
                handler.postDelayed(this, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Stores the current angle as the base for the next rotation gesture. If the
                // lifted finger was the tracked one, tracking switches to the other of the first
                // two pointers, and lastX and lastY are reset so the next move does not jump.
                startRotation = rotation;
                handler.removeCallbacksAndMessages(null);
                final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int id = event.getPointerId(index);
                if (id == pointerId) {
                    int newIndex = index == 0 ? 1 : 0;
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                    pointerId = event.getPointerId(newIndex);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int pointerIndex = event.findPointerIndex(pointerId);
                float newX = event.getX(pointerIndex);
                float newY = event.getY(pointerIndex);
                if (!scaleDetector.isInProgress()) {
                    float dx = newX - lastX;
                    float dy = newY - lastY;
                    // x and y are measured from this view, which the last move's margins have
                    // already shifted, so the running totals are this move's travel on screen;
                    // they restart at each touch down.
                    totalDx += dx;
                    totalDy += dy;
                    // The cast works with the FrameLayout params used by EmojiView, which extend
                    // MarginLayoutParams. The compound assignment truncates, so a margin of 10
                    // plus 3.7 becomes 13.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    layoutParams.leftMargin += totalDx;
                    layoutParams.topMargin += totalDy;
                    setLayoutParams(layoutParams);
                }

                // 计算斜边长度
                double length = Math.sqrt(totalDx * totalDx + totalDy * totalDy);
                if (length > ViewConfiguration.get(getContext()).getScaledTouchSlop() / 2
                        && !scaleDetector.isInProgress()) {

                } else if (scaleDetector.isInProgress()) {
                }
                // The next move's delta is measured from this event's position.
                lastX = newX;
                lastY = newY;
                break;
            case MotionEvent.ACTION_CANCEL:
                // -1 marks that no pointer is tracked; any pending long press is dropped.
                pointerId = -1;
                handler.removeCallbacksAndMessages(null);
                break;
            case MotionEvent.ACTION_UP:
                pointerId = -1;
                handler.removeCallbacksAndMessages(null);
                // Raw screen coordinates are compared with the delete button's global rect
                // captured in run. Both the hit and the long press are needed before the view
                // removes itself from its parent.
                if (bounds.contains((int)event.getRawX(), (int)event.getRawY()) && longPressed) {
                    ((ViewGroup)getParent()).removeView(this);
                }
                if (deleteButton != null) {
                    // deleteButton stays null until the first long press; this puts back the
                    // unarmed icon.
                    deleteButton.setImageResource(R.drawable.ic_sticker_delete);
                }
                longPressed = false;
                break;
            default:
                break;
        }

        // Always true, so this view receives the whole gesture, even actions it ignores.
        return handled;
    }
    //双指手势缩放
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * The base size is fixed when the listener is created.
         */
        private int baseWidth = iconSize;
        private int baseHeight = baseWidth;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            {
                // The scale is clamped to 0.1 to 4, and the size is base × (scale + 1). With a 192
                // px base, the smallest is 211 px and the largest 960 px.
                scale *= detector.getScaleFactor();
                scale = Math.max(0.1f, Math.min(scale, 4.0f));
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = (int) (baseWidth * (scale + 1));
                layoutParams.height = (int) (baseHeight * (scale + 1));
                setLayoutParams(layoutParams);
            }
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }

    @Override
    public void onRotate(RotationDetector rotationDetector) {
        //旋转
        Logger.debug(TAG, "onRotate " + rotationDetector.getAngle());
        // The detector's angle is added to the angle saved at the last pointer lift, so each
        // two-finger gesture continues from the previous one.
        rotation =  rotationDetector.getAngle() + startRotation;
        invalidate();
    }

    @Override
    public void run() {
        // Runs on the shared handler after the long-press timeout. It vibrates for 50 ms and looks
        // up the delete button anywhere in the root view, then records its on-screen rect for the
        // release check in ACTION_UP.
        vibrator.vibrate(50);

        //长按弹出删除
        deleteButton = (ImageButton) getRootView().findViewById(R.id.delete_button);
        deleteButton.setImageResource(R.drawable.ic_sticker_delete_armed);

        deleteButton.getGlobalVisibleRect(bounds);

        longPressed = true;
    }
}
