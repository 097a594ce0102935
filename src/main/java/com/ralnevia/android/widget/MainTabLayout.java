/*
 * Keeps a three-tab bar in step with a ViewPager. Pages 0 and 2 are the first and third icons, and
 * page 1 is the middle ShutterView. Page changes arrive through the pager listener callbacks,
 * which restyle the icons, move the dot indicator and, while animationEnabled is false, scrub the
 * shutter by the scroll offset. Taps go the other way: they pick a page index and ask the pager to
 * show it, so setupWithViewPager must run before taps can change pages. animationEnabled and
 * tabChangedFlag are shared by the tap, selection and shutter-animation paths.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevia.android.CameraCallbacks;
import com.ralnevia.android.R;
import com.ralnevia.android.util.Logger;

public class MainTabLayout extends FrameLayout implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private static final String tag = MainTabLayout.class.getSimpleName();

    private ShutterView shutterView;
    private ImageView firstTabIcon;
    private ImageView unreadDot;
    private ImageView thirdTabIcon;
    private ViewPager viewPager;
    private ImageView indicator;
    private static int tabMarginPx;
    private TextView unreadCountText;

    public MainTabLayout(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public MainTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public MainTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MainTabLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * The inflated layout must contain all six ids used below, and the indicator's direct parent
     * must be a LinearLayout for the cast in setIndicatorGravity.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.main_tab_container, this, true);

        shutterView = (ShutterView) findViewById(R.id.main_tab_shutterview);
        firstTabIcon = (ImageView) findViewById(R.id.first_tab_icon);
        unreadDot = (ImageView) findViewById(R.id.unread_dot);
        thirdTabIcon = (ImageView) findViewById(R.id.third_tab_icon);
        unreadCountText = (TextView) findViewById(R.id.third_tab_unread_count);
        indicator = (ImageView) findViewById(R.id.tab_indicator);
        shutterView.setOnClickListener(this);
        firstTabIcon.setOnClickListener(this);
        thirdTabIcon.setOnClickListener(this);
        tabMarginPx = getResources().getDimensionPixelSize(R.dimen.ui_gap_main_tab_indicator_margetn);
        CameraCallbacks.getInstance().register(shutterView);
        // animateEndListener is a field initializer, which runs before the constructor body calls
        // initView, so it is already set here.
        shutterView.setAnimateEndCallback(animateEndListener);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        if (viewPager != null) {
            this.viewPager = viewPager;
            this.viewPager.addOnPageChangeListener(this);
        }
    }

    /**
     * new Handler() binds to the constructing thread's looper. The scroll work below is posted to
     * it, so the layout changes run after the pager's callback returns rather than inside it.
     */
    Handler handler = new Handler();
    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

        // update indicator margin
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateIndicatorMargin(position, positionOffset, positionOffsetPixels);
            }
        });

        // A tap sets animationEnabled to true and the end of the shutter's animation clears it;
        // while it is false, the shutter follows the finger. ViewPager reports the left page of
        // the visible pair, so position 1 means moving between the middle and third pages, and any
        // other position scrolls back.
        if (!animationEnabled) {
            if (position == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shutterView.scrollForward(positionOffset);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shutterView.scrollBack(positionOffset);
                    }
                });

            }
        }
    }

    /**
     * Slides the dot by changing margins in proportion to the offset. Between pages 0 and 1 the
     * left margin grows: with a first icon 100 px wide, a tabMarginPx of 20 and an offset of 0.5,
     * it becomes 70. Between pages 1 and 2 the right margin shrinks toward the gap: with a 100 px
     * third icon and an offset of 0.25, it becomes 95. At rest on page 2 it resets to the gap.
     */
    private void updateIndicatorMargin(int position, float positionOffset, int positionOffsetPixels) {
        if (position == 0) {
            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
            lps.leftMargin = (int) (firstTabIcon.getWidth() * positionOffset + tabMarginPx);
            indicator.setLayoutParams(lps);
        } else if (position == 1) {
            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
            lps.rightMargin = (int) (thirdTabIcon.getWidth() * (1.0f - positionOffset) + tabMarginPx);
            indicator.setLayoutParams(lps);
        } else if (position == 2) {
            if (positionOffset == 0.0f) {
                ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
                lps.rightMargin = tabMarginPx;
                indicator.setLayoutParams(lps);
            }
        }
    }

    /**
     * The cast needs the indicator to sit directly in a LinearLayout; the outer tabs pass START or
     * END, and the middle tab passes CENTER_HORIZONTAL.
     */
    private void setIndicatorGravity(int gravity) {
        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        lps.gravity = gravity;
        indicator.setLayoutParams(lps);
    }

    /**
     * onClick sets this before moving the pager, and onPageSelected sets it again when the pager
     * reports the page; positions other than 0 to 2 are stored but trigger no restyling.
     */
    public int currentPosition = 0;
    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        Logger.d(tag, "onPageSelected " + position);
        switch (position) {
            case 0:
                selectFirstTab();
                break;

            case 1:
                selectMiddleTab();
                break;

            case 2:
                selectThirdTab();
                break;
        }
    }

    /**
     * INVISIBLE keeps the hidden indicator's space. The shutter is marked selected only when a tap
     * started this change.
     */
    private void selectMiddleTab() {
        firstTabIcon.setImageResource(R.drawable.ic_chat);
        shutterView.setBaseColor(getResources().getColor(R.color.private_remark_card_bg));
        if (animationEnabled) {
            shutterView.setCurrentTabSelected(true);
        }

        thirdTabIcon.setImageResource(R.drawable.ic_private_track);
        indicator.setVisibility(View.INVISIBLE);
        setIndicatorGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * The shutter is deselected only while a tap is animating and the change was not a direct jump
     * from the first tab, because onClick clears tabChangedFlag for that jump. The flag is set
     * back to true before returning.
     */
    private void selectThirdTab() {
        firstTabIcon.setImageResource(R.drawable.ic_chat);
        shutterView.setBaseColor(getResources().getColor(R.color.private_remark_card_bg));
        if (animationEnabled && tabChangedFlag) {
            shutterView.setCurrentTabSelected(false);
            tabChangedFlag = false;
        }

        tabChangedFlag = true;
        thirdTabIcon.setImageResource(R.drawable.ic_track_selected);
        indicator.setVisibility(View.VISIBLE);
        indicator.getBackground().setColorFilter(getResources().getColor(R.color.private_remark_card_bg),
                PorterDuff.Mode.SRC_IN);
        setIndicatorGravity(Gravity.END);
        indicator.setBackgroundDrawable(indicator.getContext().getResources().getDrawable(R.drawable.oval_point));
    }

    public boolean tabChangedFlag = true;
    private void selectFirstTab() {
        firstTabIcon.setImageResource(R.drawable.ic_chat_selected);
        shutterView.setBaseColor(getResources().getColor(R.color.private_remark_card_bg));
        if (animationEnabled && tabChangedFlag) {
            shutterView.setCurrentTabSelected(false);
        }

        tabChangedFlag = true;
        thirdTabIcon.setImageResource(R.drawable.ic_private_track);
        indicator.setVisibility(View.VISIBLE);
        indicator.getBackground().setColorFilter(getResources().getColor(R.color.private_remark_card_bg),
                PorterDuff.Mode.SRC_IN);
        setIndicatorGravity(Gravity.START);
        indicator.setBackgroundDrawable(indicator.getContext().getResources().getDrawable(R.drawable.oval_point_right));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setHasUnReadCircle(boolean hasUnReadCircle) {
        if (hasUnReadCircle) {
            unreadDot.setVisibility(View.VISIBLE);
        } else {
            unreadDot.setVisibility(View.GONE);
        }
    }

    /**
     * Zero or negative counts hide the badge but keep its space; 42 shows "42", and 150 shows
     * "99+".
     */
    public void setUnReadCount(int unReadMessageCount) {
        if (unReadMessageCount > 0) {
            unreadCountText.setVisibility(View.VISIBLE);
            unreadCountText.setText(String.valueOf(unReadMessageCount));
            if (unReadMessageCount >= 100) {
                unreadCountText.setText(String.valueOf("99+"));
            }
            return;
        }
        unreadCountText.setVisibility(View.INVISIBLE);
    }

    public boolean animationEnabled = true;

    /**
     * Maps the tapped view to a page: the first icon is 0, the shutter is 1 and the third icon is
     * 2, while any other id keeps the current page. Setting animationEnabled first makes the
     * coming change animate the shutter instead of scrubbing it.
     */
    @Override
    public void onClick(View v) {
        animationEnabled = true;
        int index = currentPosition;
        switch (v.getId()) {
            case R.id.first_tab_icon:
                index = 0;
                break;

            case R.id.third_tab_icon:
                index = 2;
                break;

            case R.id.main_tab_shutterview:
                index = 1;
                break;
        }

        // A direct jump between the two outer tabs clears tabChangedFlag, so the selection handler
        // skips deselecting the shutter.
        if (index == 0 && currentPosition == 2 ||
                (index == 2 && currentPosition == 0)) {
            tabChangedFlag = false;
        }

        // With no pager attached, a tap on another tab changes nothing, not even currentPosition.
        // Tapping the shutter while already on page 1 is reported as a reselect, and reselecting
        // an outer tab does nothing.
        if (index != currentPosition) {
            if (viewPager != null) {
                currentPosition = index;
                viewPager.setCurrentItem(currentPosition);
            }
        } else {
            if (index == 1) {
                CameraCallbacks.getInstance().getListener().onTabReselected();
            }
        }
    }


    /**
     * The shutter calls this when its animation finishes, which hands shutter control back to
     * onPageScrolled.
     */
    ShutterView.AnimateEndListener animateEndListener = new ShutterView.AnimateEndListener() {
        @Override
        public void onAnimateEnd() {
            animationEnabled = false;
        }

    };
}
