package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The profile's quick-action bar (reply, share, favourite), kept at the bottom of the coordinator
 * like a snackbar and, like one, swiped away sideways.
 */
public class RemarkSnackBarLayout extends LinearLayout {

    public RemarkSnackBarLayout(Context context) {
        super(context);
    }

    public RemarkSnackBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Swiping the bar away hides it; it comes back in place, opaque, when next made visible.
     */
    public static class Behavior extends SwipeDismissBehavior<RemarkSnackBarLayout> {

        public Behavior() {
            // Any direction, so the bar can be flung off to the left or the right.
            setSwipeDirection(SWIPE_DIRECTION_ANY);
            setListener(new OnDismissListener() {
                @Override
                public void onDismiss(View view) {
                    // The swipe leaves the view faded; setting alpha back to 1 makes the bar show
                    // opaque the next time it is made visible.
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                }

                @Override
                public void onDragStateChanged(int state) {
                }
            });
        }

        @Override
        public boolean canSwipeDismissView(View view) {
            // Only this layout can be swiped away; any other child given this behaviour stays put.
            return view instanceof RemarkSnackBarLayout;
        }
    }
}
