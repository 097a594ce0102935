/*
 * Lets the user place a text label over a photo. Outside edit mode, a one-finger drag moves the
 * label, a pinch scales it and the angle from RotationDetector turns it. In edit mode it is drawn
 * upright at a fixed offset and touches go to normal text editing. dispatchTouchEvent screens each
 * gesture first, then onTouchEvent feeds the gesture, scale and rotation detectors. The drag code
 * and both detector callbacks write the shared translate, rotation and scale fields and then call
 * updateCenter, which recomputes the pivot and invalidates so that onDraw applies them.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ralnevia.android.RotationDetector;
import com.ralnevia.android.listener.ViewEditListener;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.snap.EditPhotoActivity;

public class ScaleEditText extends RemarkEditText implements TextWatcher, GestureDetector.OnGestureListener, RotationDetector.RotationListener {

    private static final String TAG = ScaleEditText.class.getSimpleName();
    private Context context;
    /**
     * True while the text is being typed; it switches drawing to the upright layout and touch
     * handling to the text-editing path.
     */
    private boolean editStatus = false;
    /**
     * Raw screen position of the previous pointer event, used to turn each move into a drag delta.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Set by the rotation or scale callbacks and cleared by the next down on the text; while it is
     * set, moves do not drag the label.
     */
    private boolean rotating = false;
    /**
     * Angle carried between gestures; each rotation callback adds the detector's angle to it.
     */
    private float baseRotation;
    private float rotation;
    private float pivotX;
    private float pivotY;
    /**
     * Set once by updateCenter while it is still 0. It is then the vertical offset in edit mode
     * and the starting value of translateY.
     */
    private float baseOffsetY;
    private float translateX;
    private float translateY;
    /**
     * scale is rawScale cut to two decimals; it is used for drawing and hit testing, while
     * rawScale keeps the exact product of pinch factors.
     */
    private float scale = 1f;
    private float rawScale = 1f;
    private int screenWidth;
    private Paint paint = new Paint();
    private GestureDetectorCompat gestureDetector;

    private ScaleGestureDetector scaleDetector;
    private RotationDetector rotationDetector;

    private EditPhotoActivity.EditPhotoCallback editPhotoCallback;
    /**
     * Set when an edit-mode down lands off the text, so the rest of that gesture is swallowed
     * until an up, pointer up or cancel arrives.
     */
    private boolean interceptingTouch = false;

    ViewEditListener viewEditListener;

    public ScaleEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScaleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }


    public ScaleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    /**
     * Line count captured before each text change, so growth can be detected after it.
     */
    private int lastLineCount;
    /**
     * Registers this view as the gesture, rotation and text-change listener; the detectors created
     * here are fed by onTouchEvent.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        //start detecting multiple touch
        gestureDetector = new GestureDetectorCompat(context, this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        rotationDetector = new RotationDetector(this);
        addTextChangedListener(this);
        setDrawingCacheEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastLineCount = getLineCount();
        Logger.log(TAG, "height:" + getMeasuredHeight());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Posted so the line count is read on a later pass of the message queue rather than in the
        // middle of the text change.
        post(new Runnable() {
            @Override
            @TargetApi(16)
            public void run() {
                int newLineCount = getLineCount();
                // Only growth is handled: the fixed line count is raised to match, and
                // updateCenter recomputes the pivot from the new height. Deleting text leaves the
                // line count where it was.
                if (newLineCount > lastLineCount) {
                    //increase lines min atomatically
                    setLines(newLineCount);
                    updateCenter();
                    Logger.log(TAG, "height:" + getMeasuredHeight());
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once a gesture is intercepted, every event of it is consumed here and none reaches
        // onTouchEvent. The flag clears on up, pointer up or cancel, so the next down is judged
        // afresh.
        if (interceptingTouch) {
            if (ev.getAction() == MotionEvent.ACTION_CANCEL
                    || ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_POINTER_UP) {
                interceptingTouch = false;
            }
            return true;
        } else {
            // In edit mode, a down on the text goes to normal handling so the caret works. A down
            // off the text notifies the callback and starts interception. Outside edit mode,
            // everything passes through.
            if (editStatus && ev.getAction() == MotionEvent.ACTION_DOWN && isTouchOnText(ev)) {
                return super.dispatchTouchEvent(ev);
            } else if (editStatus && ev.getAction() == MotionEvent.ACTION_DOWN && !isTouchOnText(ev)) {
                if (editPhotoCallback != null) {
                    editPhotoCallback.onOutsideTouch();
                }
                interceptingTouch = true;
                return true;
            } else {
                return super.dispatchTouchEvent(ev);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch event, not only the first, reports an edit with the value 1.
        if (viewEditListener != null) {
            viewEditListener.onEdit(1);
        }
        // The gesture detector sees every event in both modes, so a tap reaches onSingleTapUp even
        // while editing.
        gestureDetector.onTouchEvent(ev);
        if (editStatus) {
            return super.onTouchEvent(ev);
        } else {
            // Both detectors run before the switch, so their callbacks have already updated
            // rotating, scale and rotation when a move is handled here.
            scaleDetector.onTouchEvent(ev);
            rotationDetector.handleTouchEvent(ev);
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE: {
                    final float x = ev.getRawX();
                    final float y = ev.getRawY();
                    // A move drags only when no pinch or rotation is under way. The last position
                    // is updated either way, so a drag resumes from the current finger without a
                    // jump. For example, last (100,400) and now (130,390) add (30,-10) to the
                    // translation.
                    if (!scaleDetector.isInProgress() && !rotating) {
                        final float dx = x - lastRawX;
                        final float dy = y - lastRawY;
                        translateX += dx;
                        translateY += dy;
                        updateCenter();
                    }
                    lastRawX = x;
                    lastRawY = y;
                    break;
                }
                // When a finger lifts, the current angle becomes the base so the next rotation
                // continues from it. The last position is reset to avoid a jump when dragging
                // resumes.
                case MotionEvent.ACTION_POINTER_UP: {
                    baseRotation = rotation;
                    lastRawX = ev.getRawX();
                    lastRawY = ev.getRawY();
                    break;
                }
                case MotionEvent.ACTION_DOWN:
                    // The height is fixed to the current line count before hit testing. A down off
                    // the text returns false, so the view does not take that gesture and gets none
                    // of its later events.
                    setLines(getLineCount());
                    if (isTouchOnText(ev)) {
                        rotating = false;
                        final float x = ev.getRawX();
                        final float y = ev.getRawY();
                        lastRawX = x;
                        lastRawY = y;
                    } else {
                        return false;
                    }
                    break;
            }
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public void onRotate(RotationDetector rotationDetector) {
        rotating = true;
        Logger.log(TAG, "onRotate " + rotationDetector.getAngle());
        rotation = rotationDetector.getAngle() + baseRotation;
        updateCenter();
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public ScaleListener() {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        /**
         * Pinch factors multiply into rawScale, which is floored at 0.6 with no upper limit. scale
         * is then truncated to two decimals: rawScale 1.237 gives 123 / 100 = 1.23. Setting
         * rotating also blocks dragging during a pinch.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            rotating = true;
            rawScale *= detector.getScaleFactor();
            rawScale = rawScale < 0.6f ? 0.6f : rawScale;
            scale = (int) (rawScale * 100) / (float) 100;
            Logger.log(TAG, "onScale" + scale);
            updateCenter();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (editPhotoCallback != null) {
            editPhotoCallback.onSingleTap();
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Called after editStatus has changed, so it saves the angle only when entering edit mode, for
     * resetRotation to restore on leaving.
     */
    private void captureBaseRotation() {
        if (editStatus) {
            baseRotation = rotation;
        }
    }

    /**
     * Entering edit mode zeroes the angle so hit testing treats the text as upright; leaving edit
     * mode restores the angle saved on entry.
     */
    private void resetRotation() {
        if (editStatus) {
            rotation = 0f;
        } else {
            rotation = baseRotation;
        }
        updateCenter();
    }

    public ViewEditListener getViewEditListener() {
        return viewEditListener;
    }

    public void setViewEditListener(ViewEditListener viewEditListener) {
        this.viewEditListener = viewEditListener;
    }

    public void clearViewEditListener() {
        this.viewEditListener = null;
    }

    public void setEditStatus(boolean editStatus) {
        // Does nothing when the mode is unchanged. Otherwise, the new mode is stored before the
        // two calls, because both branch on it.
        if (this.editStatus != editStatus) {
            this.editStatus = editStatus;
            captureBaseRotation();
            resetRotation();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (editStatus) {
            canvas.translate(0f, baseOffsetY);
            canvas.rotate(0f);
            canvas.scale(1f, 1f);
        } else {
            canvas.translate(translateX, translateY);
            canvas.rotate(-rotation, pivotX, pivotY);
            canvas.scale(scale, scale, pivotX, pivotY);
        }
        super.onDraw(canvas);
    }

    private void updateCenter() {
        // Integer division gives whole-pixel pivots. The first call sets baseOffsetY to 80dp minus
        // half the height measured at that moment, and moves translateY there. For example, height
        // 200 at density 2 gives -100 + 160 = 60.
        pivotX = getMeasuredWidth() / 2;
        pivotY = getMeasuredHeight() / 2;
        if (baseOffsetY == 0f) {

            baseOffsetY = -pivotY
                    + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    80, getResources().getDisplayMetrics());
            translateY = baseOffsetY;
        }
        invalidate();
    }

    public void setEditPhotoCallback(EditPhotoActivity.EditPhotoCallback editPhotoCallback) {
        this.editPhotoCallback = editPhotoCallback;
    }

    /**
     * Approximate hit test in raw screen coordinates. It takes the text's bounding box, applies
     * the scale outside edit mode, grows the height by the part of the width that projects
     * vertically after rotation, then adds fixed slack: 30px each side and 200px below.
     */
    private boolean isTouchOnText(MotionEvent ev) {
        Rect rect = new Rect();
        String text = getText().toString();
        paint.setTextSize(getTextSize());
        paint.getTextBounds(text, 0, text.length(), rect);
        float hitScale = editStatus ? 1f : scale;
        int w = (int) (rect.width() * hitScale);
        // share of the text width that adds to the height once rotated
        double rotateFactor;
        float tempRotation = Math.abs(rotation);
        // Folds the angle's magnitude into 0..360 by repeated subtraction.
        while (tempRotation > 360) {
            tempRotation -= 360;
        }
        // Each quadrant takes sin or cos of the angle within it, so the factor rises from 0 toward
        // 1 and falls back. For example, 30 degrees gives sin 30 = 0.5 and 120 gives cos 30 ≈
        // 0.87. Exact multiples of 90 fall to the last branch.
        if (tempRotation > 270 && tempRotation < 360) {
            rotateFactor = Math.abs(Math.cos(Math.toRadians(tempRotation - 270)));
        } else if (tempRotation > 180 && tempRotation < 270) {
            rotateFactor = Math.abs(Math.sin(Math.toRadians(tempRotation - 180)));
        } else if (tempRotation > 90 && tempRotation < 180) {
            rotateFactor = Math.abs(Math.cos(Math.toRadians(tempRotation - 90)));
        } else {
            rotateFactor = Math.abs(Math.sin(Math.toRadians(tempRotation)));
        }

        int h;
        // With any rotation, the height grows by w times the factor. For example, text 300x40 at
        // scale 1 turned 30 degrees gives h = 150 + 40 = 190.
        if (rotation == 0f) {
            h = (int) (rect.height() * hitScale);
        } else {
            h = (int) (w * rotateFactor + rect.height() * scale);
        }
        // The box is centred in the view, widened by 30px on each side and shifted by the drag
        // outside edit mode. For example, a view 1080 wide, w 300 and translateX 50 give left =
        // 390 - 30 + 50 = 410 and right = 770.
        int left = (getMeasuredWidth() - w) / 2 - 30 + (editStatus ? 0 : (int) translateX);
        int right = left + w + 60;
        // Top is anchored at 70dp, and not at the 80dp used for baseOffsetY. It is then moved up
        // by half the height added by rotation, and outside edit mode by any vertical drag away
        // from the start position.
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
        // With h 190 and a text height of 40 at scale 1, top moves up by 75.
        top -= (int) ((h - rect.height() * hitScale) / 2);
        if (!editStatus && translateY != baseOffsetY) {
            top += (int) (translateY - baseOffsetY);
        }
        int bottom = top + h + 200;

        if (ev.getRawX() < left || ev.getRawX() > right || ev.getRawY() > bottom || ev.getRawY() < top) {
            return false;
        }

        return true;
    }
}
