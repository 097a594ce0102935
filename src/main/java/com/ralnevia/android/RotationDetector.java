/*
 * Turns a two-finger gesture into a rotation angle. The first finger down and the next one become
 * the tracked pair, and their positions are saved when the second lands. Each move with both
 * tracked compares the line between them to that saved line, stores the signed angle in degrees
 * and notifies the listener, which reads it through getAngle.
 */
package com.ralnevia.android;

import android.view.MotionEvent;

public class RotationDetector {
    /**
     * Pointer ids use -1 for "not tracked"; moves are ignored unless both ids are set.
     */
    private int pointer2Id;
    private int pointer1Id;
    private float pointer1StartX;
    private float pointer1StartY;
    private float pointer2StartX;
    private float pointer2StartY;
    /**
     * Degrees in [-180, 180], measured against the line the two pointers formed when the second
     * went down.
     */
    private float angle;
    private RotationListener listener;

    public float getAngle() {
        return angle;
    }

    public interface RotationListener {
        void onRotate(RotationDetector detector);
    }

    public RotationDetector(RotationListener listener) {
        this.listener = listener;
        pointer1Id = -1;
        pointer2Id = -1;
    }

    /**
     * Always returns true, so the caller treats every event as consumed.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointer1Id = event.getPointerId(event.getActionIndex());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointer2Id = event.getPointerId(event.getActionIndex());
                // Start positions for both pointers are captured here, so the rotation is always
                // relative to this moment.
                pointer1StartX = event.getX(event.findPointerIndex(pointer1Id));
                pointer1StartY = event.getY(event.findPointerIndex(pointer1Id));
                pointer2StartX = event.getX(event.findPointerIndex(pointer2Id));
                pointer2StartY = event.getY(event.findPointerIndex(pointer2Id));
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointer1Id != -1 && pointer2Id != -1) {
                    float nsX = event.getX(event.findPointerIndex(pointer1Id));
                    float nsY = event.getY(event.findPointerIndex(pointer1Id));
                    float nfX = event.getX(event.findPointerIndex(pointer2Id));
                    float nfY = event.getY(event.findPointerIndex(pointer2Id));

                    // The second pointer is passed as f and the first as s, so both angles
                    // describe the line from the first pointer to the second.
                    angle = computeAngle(pointer2StartX, pointer2StartY,
                            pointer1StartX, pointer1StartY, nfX, nfY, nsX, nsY);

                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == pointer1Id) {
                    // If the lifted pointer was the first tracked one, tracking moves to whichever
                    // of indices 0 and 1 is not lifting: lifting index 0 makes the pointer at
                    // index 1 the first.
                    pointer1Id = event.getPointerId(event.getActionIndex() == 0 ? 1 : 0);
                }
                // The second id is cleared either way, so rotation stops until another pointer
                // lands and captures new start points.
                pointer2Id = -1;
                break;

            case MotionEvent.ACTION_UP:
                pointer1Id = -1;
                break;

            case MotionEvent.ACTION_CANCEL:
                pointer1Id = -1;
                pointer2Id = -1;
                break;

            default:
                break;
        }
        return true;
    }

    private float computeAngle(float fX, float fY, float sX, float sY,
                               float nfX, float nfY, float nsX, float nsY) {
        float angle1 = (float) Math.atan2((fY - sY), (fX - sX));
        float angle2 = (float) Math.atan2((nfY - nsY), (nfX - nsX));

        // Example: start line at 10° and current line at 200° give -190, then +360 gives 170. With
        // screen y pointing down, positive results mean a counterclockwise turn.
        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return angle;
    }
}
