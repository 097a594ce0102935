package com.ralnevia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The user's finger on the phone's screen where no text marks the place: a swipe, a long press; and what a dialog shows. */
public final class PhoneTouch {

    private PhoneTouch() {
    }

    /** A finger put down on the view, moved by dy pixels (down when positive) in a fifth of a second, lifted. */
    public static void swipe(Activity activity, View view, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Starts half the swipe before the centre, so the swipe is centred on the view: dy 400 on
        // a view centred at y 1000 runs from 800 to 1200.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f - dy / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of a tenth of dy each (40 px for dy 400), 20 ms apart, make the fifth of a
        // second.
        for (int step = 1; step <= 10; step++) {
            // The clock moves before each move, so the event times, and so the swipe's speed, are
            // real.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            touch(activity, down, MotionEvent.ACTION_MOVE, x, y + dy * step / 10f);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x, y + dy);
        // A second for any fling or scroll the swipe set off to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Every event carries the same down time, which ties them into one gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger held on the view until the phone takes it for a long press. */
    public static void longPress(View view) {
        // Fires the long-click handling at once, without waiting for the hold timeout.
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the dialog (a menu, a sheet) on top of the screen. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view and everything under it are skipped; texts come in view tree order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
