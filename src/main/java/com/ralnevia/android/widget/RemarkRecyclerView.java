/*
 * Vertical list that pages one item per swipe instead of free scrolling. A down event records its
 * Y and time; on release a vertical move of at least 24 pixels steps `currentPosition` by one,
 * clamped to the adapter range, and smooth-scrolls there. Touches are swallowed while a scroll
 * settles, each down broadcasts a local intent, and the bypass flag makes the list intercept
 * touches but then not handle them.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ralnevia.android.main.ScrollingLinearLayoutManager;
import com.ralnevia.android.util.Logger;

public class RemarkRecyclerView extends RecyclerView {

    public RemarkRecyclerView(Context context) {
        super(context);

        initView(context, null, 0);
    }

    public RemarkRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    public RemarkRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context, attrs, defStyle);
    }

    private static final String TAG = RemarkRecyclerView.class.getSimpleName();

    /**
     * Index of the current page, kept here instead of read from the layout manager; it moves only
     * through swipes or `setCurrentPosition`.
     */
    private int currentPosition = 0;

    private float downY;
    private long downTime;
    private boolean upScroll;

    private boolean bypassTouchEvents;

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        setLayoutManager(new ScrollingLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // With bypass on, every gesture is intercepted, so children get none; `onTouchEvent` then
        // returns false for it.
        return bypassTouchEvents || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a scroll animation settles, every event is consumed without dispatching, so a new
        // swipe can't start mid-scroll.
        if (getScrollState() == SCROLL_STATE_SETTLING) {
            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            downTime = ev.getEventTime();
            // Every down press sends this local broadcast, whatever the list state.
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("com.ralnevia.android.local.hide.quick.reply.layout"));
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Bypass mode refuses the touch.
        if (bypassTouchEvents) {
            return false;
        }

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                downTime = e.getEventTime();

                break;
            // The up event never reaches super; the page step decided in `handleUpAction` replaces
            // the list's own scroll handling on release.
            case MotionEvent.ACTION_UP:
                return handleUpAction(e);
        }

        return super.onTouchEvent(e);
    }

    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    private boolean handleUpAction(MotionEvent e) {
        Logger.debug(TAG, "handle up action");

        boolean flag = true;

        // With no adapter or no items, the up event is reported as not handled.
        if (getAdapter() == null || getAdapter().getItemCount() <= 0) {
            flag = false;
        } else {
            Logger.debug(TAG, e.getY() + " " + downY + " " + e.getEventTime() + " " + downTime + " " + getCurrentPosition());

            // An overlong press is only logged and still counts as a swipe.
            if (e.getEventTime() - downTime > longPressTimeout) {
                Logger.debug(TAG, "press too loooong");
            }

            // small movements are consumed without changing the position
            if (Math.abs(e.getY() - downY) >= 24) {
                // A finger moving up means Y decreased, which advances to the next item. Example:
                // down at 500, up at 460 gives -40, so the position goes from 3 to 4, capped at
                // `itemCount - 1`. Up at 490 is a move of 10, under 24, so the position is
                // unchanged but the event still returns true.
                upScroll = e.getY() - downY < 0;

                if (upScroll) {
                    currentPosition++;

                    if (currentPosition >= getAdapter().getItemCount()) {
                        currentPosition = getAdapter().getItemCount() - 1;
                    }
                } else {
                    currentPosition--;

                    if (currentPosition < 0) {
                        currentPosition = 0;
                    }
                }

                smoothScrollToPosition(currentPosition);
            }
        }

        return flag;
    }

    public boolean getUpScroll() {
        return upScroll;
    }

    /**
     * Lets callers override the last swipe direction that `getUpScroll` reports.
     */
    public void setIsUpScrollAction(boolean isUpScrollAction) {
        this.upScroll = isUpScrollAction;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Jumps without animation and without clamping, so the caller must pass an index within the
     * adapter's range.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;

        scrollToPosition(currentPosition);
    }

    public void setByPassAllTouchEvent(boolean byPassAllTouchEvent) {
        this.bypassTouchEvents = byPassAllTouchEvent;
    }

}
