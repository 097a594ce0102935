/*
 * Header for a pull-to-refresh list: an arrow, a hint text and a content block whose top margin
 * depends on the pull direction. beginRefresh expands the header to 120dp and sets the arrow and
 * hint for the direction. onPullDistance is then called repeatedly as the pull changes. The
 * triggered flag makes the arrow animate once each time the pull crosses the trigger distance in
 * either direction. The refresh-complete and refresh-cancelled callbacks only clear that flag, so
 * the next pull starts untriggered.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevia.android.R;
import com.ralnevia.android.util.Logger;

public class ChannelHeaderView extends FrameLayout {

    private View contentView;

    private View arrowView;

    private TextView hintText;

    private RotateAnimation pullDownAnimation;

    private RotateAnimation pullUpAnimation;

    /**
     * Milliseconds, applied when initAnimations builds the animations; changing it afterwards does
     * not affect them.
     */
    private int animationDuration = 150;

    private boolean expanded = false;

    /**
     * True from the moment the pull reaches triggerDistance until it falls back below it or
     * resetTriggered runs.
     */
    private boolean triggered = false;

    /**
     * The initial 50 is replaced in init by 35dp converted to pixels.
     */
    public int triggerDistance = 50;

    private int pullDownHeight;

    public static final String TAG = ChannelHeaderView.class.getSimpleName();

    public ChannelHeaderView(Context context) {
        super(context);
        init();
    }

    public ChannelHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChannelHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        initAnimations();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_channel_header, this);
        arrowView = view.findViewById(R.id.pull_refresh_header_arrow);
        contentView = view.findViewById(R.id.pull_refresh_header_content);
        hintText = (TextView)view.findViewById(R.id.pull_refresh_header_hint_text);
        // Example: at density 3 the expanded height is 360px and the trigger distance is 105px.
        pullDownHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        triggerDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
    }

    private void initAnimations() {
        // Rotates about the arrow's own centre; fill-after keeps the final angle, so the arrow
        // stays flipped after the animation ends.
        pullDownAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        pullDownAnimation.setInterpolator(new LinearInterpolator());
        pullDownAnimation.setDuration(animationDuration);
        pullDownAnimation.setFillAfter(true);

        pullUpAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        pullUpAnimation.setInterpolator(new LinearInterpolator());
        pullUpAnimation.setDuration(animationDuration);
        pullUpAnimation.setFillAfter(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void beginRefresh(boolean pullDown) {
        // Needs existing layout params, so it must run only after the header has been added to a
        // parent.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = pullDownHeight;
        setLayoutParams(lp);
        expanded = true;
        adjustTopMargin(pullDown);
        // A downward pull starts the arrow unrotated, and an upward pull starts it turned -180
        // degrees about the Y axis.
        if(pullDown) {
            arrowView.setRotationY(0);
            hintText.setText(getResources().getString(R.string.pull_to_show_old_msg_hint));
        } else {
            arrowView.setRotationY(-180);
            hintText.setText(getResources().getString(R.string.pull_to_refresh_hint));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onPullDistance(boolean pullDown, int distance) {
        // The triggered flag limits each crossing to one animation; with a 105px threshold,
        // distances 90, 110, 120 and 100 animate at 110, do nothing at 120, and reverse at 100.
        if (distance >= triggerDistance
                && !triggered) {
            if(pullDown) {
                if (arrowView != null) {
                    // Clearing first stops any running rotation, so the new one starts from its
                    // own start angle.
                    arrowView.clearAnimation();
                    arrowView.startAnimation(pullDownAnimation);
                }
            } else {
                if (arrowView != null) {
                    arrowView.clearAnimation();
                    arrowView.startAnimation(pullUpAnimation);
                }
            }
            triggered = true;
        }
        if (distance < triggerDistance
                && triggered) {
            if(pullDown) {
                if (arrowView != null) {
                    arrowView.clearAnimation();
                    arrowView.startAnimation(pullUpAnimation);
                }
            } else {
                if (arrowView != null) {
                    arrowView.clearAnimation();
                    arrowView.startAnimation(pullDownAnimation);
                }
            }
            triggered = false;
        }
        Logger.debug(TAG, "onUIRefreshBegin distance "+distance);
        // True while the pull is within the expanded height; with 360px, a distance of 360 returns
        // true and 361 returns false.
        return !(distance > pullDownHeight);
    }

    public void onRefreshComplete() {
        resetTriggered();
    }

    /**
     * Like completion, this leaves the header height, margin and arrow angle as they are.
     */
    public void onRefreshCancelled() {
        resetTriggered();
    }

    public void resetTriggered() {
        triggered = false;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void adjustTopMargin(boolean pullDown) {
        // The cast assumes contentView's params are FrameLayout params, as for a direct child of a
        // FrameLayout.
        FrameLayout.LayoutParams params = (LayoutParams) contentView.getLayoutParams();
        if(pullDown) {
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, getResources().getDisplayMetrics());
        } else {
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        }
        contentView.setLayoutParams(params);
    }
}
