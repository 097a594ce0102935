/*
 * Lets the user drag the whole list up and down by changing its RelativeLayout topMargin rather
 * than by scrolling. Touches are tracked in screen coordinates, and once a move passes 16 pixels
 * the gesture is taken from the children. The list then follows the finger until an edge item
 * reaches mid-screen. On release a fast swipe keeps moving the margin through the Scroller in
 * FlingRunner. Five seconds later resumeRunnable animates the margin back to the adapter's
 * default, unless a new touch or a MainActivity scroll callback removes it first; that callback
 * also resets the margin at once.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.os.Handler;
import android.animation.ValueAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.ralnevia.android.MainActivity;
import com.ralnevia.android.adapter.HomeAdapter;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.main.HomeLayoutManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class FreeScrollRecyclerView extends RecyclerView {
    private static final String TAG = FreeScrollRecyclerView.class.getSimpleName();
    private FlingRunner flinger;
    protected Context context;
    protected boolean isDragging;
    /**
     * Raw screen y of the last applied drag step; each drag move is measured from it, so a step
     * adds only the new distance.
     */
    protected float lastY;
    protected float currentY = 0;
    /**
     * Top margin at ACTION_DOWN; flingOnRelease measures from it how far the gesture moved the
     * list.
     */
    protected int startMargin = 0;
    private VelocityTracker velocityTracker;
    private float velocity;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    protected int animDuration = 300;

    public FreeScrollRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public FreeScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FreeScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected int screenHeight;
    /**
     * True between scheduleResume and the run of resumeRunnable; a new touch checks it to cancel
     * the pending snap back.
     */
    protected AtomicBoolean isResumeScheduled = new AtomicBoolean(false);

    private void init(Context context) {
        this.context = context.getApplicationContext();
        this.screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        setLayoutManager(new HomeLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        // Registered on MainActivity so its scroll events reset this list's margin; the listener
        // comes from a field initialiser, which has already run by the time this constructor body
        // calls init.
        MainActivity.addScrollListener(scrollListener);
        flinger = new FlingRunner(this.context);
        final ViewConfiguration configuration = ViewConfiguration.get(this.context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    Handler handler = new Handler();

    public MainActivity.ScrollListener scrollListener = new MainActivity.ScrollListener() {
        @Override
        public void onScrolled() {
            // Cancels the pending snap back and jumps straight to the default margin, with no
            // animation.
            handler.removeCallbacks(resumeRunnable);
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.topMargin = ((HomeAdapter) getAdapter()).getDefaultTopMargin();
            setLayoutParams(layoutParams);
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        addScreenMovement(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                velocity = 0;
                currentY = lastY = e.getRawY();
                // Remembered so the release can tell how far this gesture moved the list.
                startMargin = ((RelativeLayout.LayoutParams) this.getLayoutParams()).topMargin;
                if (isResumeScheduled.get()) {
                    // Removes every pending callback on this handler, resumeRunnable included, so
                    // the list stays where the new touch finds it.
                    handler.removeCallbacksAndMessages(null);
                }
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                updateDragState(e);
                break;
        }
        VelocityTracker velocityTracker = this.velocityTracker;
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        velocity = velocityTracker.getYVelocity();

        Logger.log(TAG, "" + velocity);
        // Once a move passes the drag threshold, returning true takes the gesture from the child
        // views.
        return isDragging;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the list is settling, every event is consumed without being dispatched, so a touch
        // cannot interrupt it.
        return getScrollState() == RecyclerView.SCROLL_STATE_SETTLING || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        addScreenMovement(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentY = lastY = e.getRawY();
                if (!flinger.isFinished()) {
                    flinger.stop();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging) {
                    updateDragState(e);
                }
                // With fewer than two children, a move is consumed without moving anything.
                if (getChildCount() > 1) {
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                    // Index 1, the second child, serves as the upper edge for the mid-screen
                    // limit; with screenHeight 1920 that limit is y 960.
                    final View first = getChildAt(1);
                    final View last = getChildAt(getChildCount() - 1);
                    int[] firstLoc = new int[2];
                    first.getLocationOnScreen(firstLoc);
                    int[] lastLoc = new int[2];
                    last.getLocationOnScreen(lastLoc);
                    if (isDragging) {
                        currentY = e.getRawY();
                        final float yDiff = currentY - lastY;
                        // stop moving once the list edge reaches the middle of the screen
                        if ((firstLoc[1] >= screenHeight / 2 && yDiff > 0)
                                || (lastLoc[1] <= screenHeight / 2 && yDiff < 0)) {
                            // lastY is left unchanged here, so a later move in the allowed
                            // direction is measured from the last applied point.
                            return true;
                        }
                        // The compound assignment truncates the float step to int; a yDiff of 12.7
                        // adds 12 pixels to the margin.
                        layoutParams.topMargin += yDiff;
                        setLayoutParams(layoutParams);
                        lastY = currentY;
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                scheduleResume();
                break;
            case MotionEvent.ACTION_UP:
                // Pixels per second, capped at the system maximum; it must be read before
                // resetTouch recycles the tracker.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                velocity = velocityTracker.getYVelocity();
                flingOnRelease();
                resetTouch();
                scheduleResume();
                break;
        }
        return super.onTouchEvent(e);
    }

    Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            snapBack();
            isResumeScheduled.set(false);
        }
    };

    // animates the list back to the adapter's default top margin after 5 seconds
    protected void scheduleResume() {
        isResumeScheduled.set(true);
        handler.postDelayed(resumeRunnable, 5000);
    }

    /**
     * Drives a fling by applying the Scroller's change in y for each frame to the top margin, and
     * reposts itself while the Scroller reports more movement.
     */
    private class FlingRunner implements Runnable {
        private final Scroller scroller;
        private int lastFlingY = 0;

        FlingRunner(final Context context) {
            scroller = new Scroller(context);
        }

        void fling(final int initY, final int initialVelocityY, final int maxY) {
            // The Scroller's y is bounded to -maxY..maxY, so a zero bound gives no travel.
            scroller.fling(0, initY, 0, initialVelocityY, 0, 0, -maxY, maxY);
            lastFlingY = initY;
            post(this);
        }

        public void run() {
            if (!scroller.isFinished()) {
                final boolean more = scroller.computeScrollOffset();
                final int y = scroller.getCurrY();
                // The margin moves by y minus lastFlingY: going from lastFlingY 0 to y 30 gives
                // diffY -30, and the margin grows by 30.
                int diffY = lastFlingY - y;
                if (diffY != 0) {
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                    layoutParams.topMargin -= diffY;
                    setLayoutParams(layoutParams);
                    lastY = currentY;
                    lastFlingY = y;
                }
                if (more)
                    post(this);
            }
        }

        boolean isFinished() {
            return scroller.isFinished();
        }

        void stop() {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
        }
    }


    private void flingOnRelease() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Forty percent of the distance dragged bounds the fling: dragging the margin from 100 to
        // 300 gives 80, so the fling stays within plus or minus 80.
        final int deltaY = (int) ((layoutParams.topMargin - startMargin) * 0.4);
        // Slower releases do not fling at all.
        if (Math.abs(velocity) > minFlingVelocity) {
            flinger.fling(getScrollY(), (int) velocity, Math.abs(deltaY));
        }
    }

    private void snapBack() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        int endMargin = layoutParams.topMargin;
        // Distance back to the default. From a margin of 400 to a default of 200, deltaY is 200,
        // and halfway through animDuration the margin is 300.
        final int deltaY = layoutParams.topMargin - ((HomeAdapter) getAdapter()).getDefaultTopMargin();
        ValueAnimator valueAnimatorCompat = ValueAnimator.ofFloat(0, 1);
        valueAnimatorCompat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Writes into the same layoutParams object captured above, then reapplies it on
                // each frame.
                layoutParams.topMargin = (int) (endMargin - deltaY * animator.getAnimatedFraction());
                setLayoutParams(layoutParams);
            }
        });
        valueAnimatorCompat.setDuration(animDuration);
        valueAnimatorCompat.start();
    }

    private void updateDragState(MotionEvent ev) {
        float y = ev.getRawY();
        float dy = y - currentY;
        // Measured from the ACTION_DOWN point, because currentY only advances once dragging has
        // begun; a move of 17 pixels starts a drag, 16 does not.
        isDragging = Math.abs(dy) > 16;
    }

    /**
     * The list follows the finger by its own margin, so the speed is taken in screen coordinates;
     * in the view's own coordinates a dragged finger hardly moves.
     */
    private void addScreenMovement(MotionEvent e) {
        MotionEvent screenEvent = MotionEvent.obtain(e);
        screenEvent.setLocation(e.getRawX(), e.getRawY());
        velocityTracker.addMovement(screenEvent);
        // The copy made by obtain is recycled once the tracker has taken its movement.
        screenEvent.recycle();
    }

    public void resetTouch() {
        isDragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            // Set to null so the next event obtains a fresh tracker.
            velocityTracker = null;
        }
    }
}
