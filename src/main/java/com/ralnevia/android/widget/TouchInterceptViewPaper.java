/*
 * A ViewPager whose paging can be switched off: while disableScroll is set, it neither intercepts
 * nor handles touches, so swipes do not change pages.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchInterceptViewPaper extends ViewPager {

    private boolean disableScroll = false;

    public TouchInterceptViewPaper(Context context) {
        super(context);
    }

    public TouchInterceptViewPaper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisableScroll(final boolean bDisable) {
        disableScroll = bDisable;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Returning false here leaves moves with the children instead of letting the pager take
        // them over.
        return disableScroll ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return disableScroll ? false : super.onTouchEvent(event);
    }
}
