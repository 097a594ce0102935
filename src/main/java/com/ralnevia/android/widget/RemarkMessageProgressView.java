/*
 * A TextView that shows a message's delivery state as text plus a left compound icon. clearStatus
 * blanks it, and showSendFailed shows the failure. Given post info, showSendFailed also marks the
 * post failed and turns a tap into a resend through RemarkPostManager.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralnevia.android.R;
import com.ralnevia.android.RemarkPostManager;
import com.ralnevia.android.adapter.MessageViewHolder;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;

/**
 * This is the progress view based {@link TextView} to display
 * {@link MessageViewHolder} delivery status.
 */
public class RemarkMessageProgressView extends TextView {

    private static final String tag = RemarkMessageProgressView.class.getSimpleName();

    public RemarkMessageProgressView(Context context) {
        super(context);
    }

    public RemarkMessageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemarkMessageProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RemarkMessageProgressView(Context context, AttributeSet attrs, int defStyleAttr,
                                     int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces only the text and the left icon; the view's visibility is left as it is.
     */
    public void clearStatus() {
        setText("");
        setCompoundDrawablesWithIntrinsicBounds(new ColorDrawable(Color.TRANSPARENT), null,
                null, null);
    }

    /**
     * Always makes the view visible. The listener is installed only when remarkPostInfo is
     * non-null; with null, the failure is shown but nothing is marked or made retryable.
     */
    public void showSendFailed(final MessageViewHolder holder,
                               final RemarkPostInfo remarkPostInfo) {
        setVisibility(VISIBLE);
        setText(R.string.send_failed);
        setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_send_failed),
                null, null, null);
        if (remarkPostInfo != null) {
            remarkPostInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_FAILED);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d(tag, "resend remark");
                    // Each tap resets the status to PREPARE and hides this view before asking the
                    // manager. So the failed text disappears even when a post is already running
                    // and no new post starts.
                    remarkPostInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_PREPARE);
                    v.setVisibility(GONE);
                    // post, which is given the holder, runs only when isPosting returns false.
                    if (!RemarkPostManager.getInstance().isPosting(remarkPostInfo)) {
                        RemarkPostManager.getInstance().post(getContext(), holder, remarkPostInfo);
                    }
                }
            });
        }
    }
}
