/*
 * Drives a ShutterView. A touch held past the system long-press timeout calls
 * ShutterListener.onLongPress. start() runs a SweepThread that expands the view, grows its sweep
 * angle toward 360 degrees over ten seconds while the touch lasts, then collapses the view and
 * calls onSweepComplete. The worker thread only posts codes 0, 1 and 2 to a main-looper handler,
 * so every view call happens on the UI thread. isTouching and sweepAngle are the state shared
 * between the two threads, and lifting the finger ends the sweep early.
 */
package com.ralnevia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralnevia.android.widget.ShutterView;

/**
 * A toolkit class for ShutterView which encapsulates the touch-driven shutter operation
 */
public class ShutterTouchHandler implements Handler.Callback, View.OnLongClickListener, View.OnTouchListener, Runnable {

    private static final String TAG = ShutterTouchHandler.class.getSimpleName();

    private ShutterView shutterView;
    private ShutterListener listener;
    private float sweepAngle = 0f;
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private boolean isTouching = false;

    private Handler longPressHandler = new Handler(Looper.getMainLooper());
    private boolean longPressTriggered = false;

    public interface ShutterListener {
        public void onLongPress();
        public void onSweepComplete();
    }

    public static ShutterTouchHandler create() {
        return new ShutterTouchHandler();
    }

    /**
     * Only a touch listener is registered; long presses are detected by the delayed runnable
     * scheduled in onTouch.
     */
    public ShutterTouchHandler attach(ShutterView view) {
        shutterView = view;
        shutterView.setOnTouchListener(this);
        return this;
    }

    public ShutterTouchHandler setListener(ShutterListener tickerListener) {
        listener = tickerListener;
        return this;
    }

    /**
     * The sweep ends at once unless isTouching is true when the thread checks it.
     */
    public void start() {
        new SweepThread(handler).start();
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            // Set here as well, so a sweep started from onLongPress sees an active touch.
            isTouching = true;
            listener.onLongPress();
        }

        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (shutterView != null) {
                    shutterView.expand();
                }
                break;

            case 1:
                shutterView.setSweepAngle(sweepAngle);
                shutterView.invalidate();
                break;

            case 2:
                if (shutterView != null) {
                    shutterView.collapse();
                }

                if (listener != null) {
                    listener.onSweepComplete();
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                longPressTriggered = false;
                // Schedules run() after the long-press timeout; ACTION_UP cancels it if the finger
                // lifts first.
                longPressHandler.postDelayed(this, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_UP:
                isTouching = false;
                longPressHandler.removeCallbacksAndMessages(null);
                // The release is consumed only when a long press fired; a short tap returns false.
                return longPressTriggered;
        }
        return false;
    }

    @Override
    public void run() {
        longPressTriggered = true;
        onLongClick(shutterView);
    }

    protected class SweepThread extends Thread {

        private static final long MILLI_SECS_IN_TEN_SECONDS = 10000;
        private Handler handler;

        public SweepThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();

            Message m = handler.obtainMessage(0);
            m.sendToTarget();

            long tickerStartTime = System.currentTimeMillis();
            long elapseTime  = System.currentTimeMillis() - tickerStartTime;
            while (elapseTime < MILLI_SECS_IN_TEN_SECONDS && isTouching) {
                // Example: after 2500 ms the angle is 360 × 0.25 = 90 degrees.
                sweepAngle = 360f * (elapseTime / (float)MILLI_SECS_IN_TEN_SECONDS);

                handler.obtainMessage(1).sendToTarget();

                try {
                    // Redraws about every 50 ms, roughly twenty times per second.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                elapseTime = System.currentTimeMillis() - tickerStartTime;
            }

            m = handler.obtainMessage(2);
            m.sendToTarget();
            // Cleared after the collapse message, so a new sweep needs a fresh touch.
            isTouching = false;
        }
    }
}
