/*
 * Shows a reply bar at the bottom of a CoordinatorLayout and keeps it above the soft keyboard.
 * toggleVisibility opens the bar, wires the send button and registers this object as a
 * global-layout listener. onGlobalLayout then sets the bar's bottom margin to the keyboard height
 * taken from the visible window frame, and closes the bar when that height drops to zero. The send
 * button starts the camera while the text is empty and sends the text as a remark message
 * otherwise. animateQuickReplyBubble is a separate static helper that floats a copy of sent text
 * upward and fades it out.
 */
package com.ralnevia.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.CoordinatorLayout;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.nineoldandroids.view.ViewHelper;

public class QuickReplyView implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = QuickReplyView.class.getSimpleName();

    private Context context;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout quickReplyView;
    private EditText quickReplyEditText;
    private InputMethodManager inputMethodManager;
    private ImageButton sendButton;

    public QuickReplyView(Context context, CoordinatorLayout coordinatorLayout) {
        this.context = context;
        this.coordinatorLayout = coordinatorLayout;
        // The bar is inflated with coordinatorLayout as its parent only to get CoordinatorLayout
        // params, and is then attached explicitly. Its starting visibility comes from the layout
        // resource.
        this.quickReplyView = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.quick_replyview, coordinatorLayout, false);
        coordinatorLayout.addView(quickReplyView);
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Acts only on VISIBLE and GONE, so a bar left INVISIBLE is unaffected. remarkPB is captured
     * by the send action; onGlobalLayout passes null because it only ever closes the bar.
     */
    public void toggleVisibility(final RemarkProtos.RemarkPB remarkPB) {
        if (quickReplyView.getVisibility() == View.VISIBLE) {
            // The removal method was renamed at API 16, and older versions need the deprecated
            // name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                coordinatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(QuickReplyView.this);
            } else {
                coordinatorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(QuickReplyView.this);
            }
            quickReplyView.setVisibility(View.GONE);

        } else if (quickReplyView.getVisibility() == View.GONE) {
            quickReplyView.setVisibility(View.VISIBLE);
            // From here on every layout pass calls onGlobalLayout until the bar is closed.
            coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

            quickReplyEditText = (EditText) quickReplyView.findViewById(R.id.editTextQuickReply);
            sendButton = (ImageButton) quickReplyView.findViewById(R.id.send_button);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraActivity.start(v.getContext(), 2);
                }
            });

            quickReplyEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Each edit replaces the click listener. Empty text restores the plain camera
                    // icon and action, while text tints the icon with the primary colour and makes
                    // the button send.
                    if (TextUtils.isEmpty(s)) {
                        sendButton.clearColorFilter();
                        sendButton.setImageResource(R.drawable.ic_camera_24dp);
                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CameraActivity.start(v.getContext(), 2);
                            }
                        });
                    } else {
                        sendButton.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                        sendButton.setImageResource(R.drawable.ic_send_24dp);
                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MessageManager manager = MessageManager.getInstance(v.getContext());
                                // s is the live Editable, so toString reads the text as it stands
                                // at the moment of the click.
                                manager.sendRemarkMessage(context, s.toString(), remarkPB);

                                // The field is cleared only in the result callback, after the
                                // input method has answered the hide request. HIDE_IMPLICIT_ONLY
                                // leaves a keyboard open if the user opened it explicitly.
                                inputMethodManager.hideSoftInputFromWindow(quickReplyEditText.getWindowToken(),
                                        InputMethodManager.HIDE_IMPLICIT_ONLY, new ResultReceiver(new Handler()) {
                                            @Override
                                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                super.onReceiveResult(resultCode, resultData);
                                                quickReplyEditText.setText("");
                                            }
                                        });
                            }
                        });
                    }
                }
            });

            // Focus comes first so that showSoftInput has a focused view to open the keyboard for.
            quickReplyEditText.requestFocus();
            inputMethodManager.showSoftInput(quickReplyEditText, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                }
            });
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        coordinatorLayout.getWindowVisibleDisplayFrame(rect);

        CoordinatorLayout.LayoutParams lps = (CoordinatorLayout.LayoutParams) quickReplyView.getLayoutParams();
        // Subtracting the bottom of the visible frame from the display height gives the keyboard
        // height. For example 1920 − 1100 = 820 px of bottom margin.
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int marginBottom = screenHeight - rect.bottom;
        // A change means the keyboard opened, resized or closed. A margin of 0 means it closed:
        // the bar is toggled off, and the margin is still written back as 0.
        if (lps.bottomMargin != marginBottom) {
            if (marginBottom == 0) {
                toggleVisibility(null);
            }
            lps.bottomMargin = marginBottom;
            quickReplyView.setLayoutParams(lps);
        } else {
            // The margin is unchanged, so check whether the bar has ended up near the top of the
            // screen.
            int location[] = new int[2];
            quickReplyView.getLocationOnScreen(location);
            Logger.debug(TAG, "location on screen " + location[0] + " " + location[1]);
            // On a 1920 px display, a bar whose top is above y = 288 (15%) while it still has a
            // margin is reset. The listener is removed, the margin is set to 0 and the FAB is
            // hidden, and after 100 ms a one-shot check runs.
            if (location[1] < context.getResources().getDisplayMetrics().heightPixels * 0.15 && lps.bottomMargin != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    coordinatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    coordinatorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                lps.bottomMargin = 0;
                quickReplyView.setLayoutParams(lps);
                coordinatorLayout.findViewById(R.id.myFAB).setVisibility(View.GONE);
                quickReplyView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes itself on its first call, so it checks only one layout pass.
                        coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                CoordinatorLayout.LayoutParams lps = (CoordinatorLayout.LayoutParams) quickReplyView.getLayoutParams();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    coordinatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    coordinatorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                // Closes the bar and brings the FAB back only if the margin is
                                // still zero at that pass.
                                if (lps.bottomMargin == 0) {
                                    quickReplyView.setVisibility(View.GONE);
                                    coordinatorLayout.findViewById(R.id.myFAB).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }, 100);
            }
        }
        // Despite its wording, the message logs the current margin and the bottom of the visible
        // frame.
        Logger.debug(TAG, "onReceiveResult " + lps.bottomMargin + " " + rect.bottom);
    }

    public static void animateQuickReplyBubble(final CoordinatorLayout coordinatorLayout, final EditText quickReplyEditText, Context context) {
        // generate a view
        final Rect rect = new Rect();
        // Window coordinates of the edit text decide where the floating copy starts.
        quickReplyEditText.getGlobalVisibleRect(rect);

        final CoordinatorLayout.LayoutParams lps = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.gravity = Gravity.BOTTOM|Gravity.START;
        // Starts from the edit text's bottom edge, measured up from the layout's bottom edge and
        // used as a bottom margin under BOTTOM|START gravity.
        final Rect parentRect = new Rect();
        coordinatorLayout.getGlobalVisibleRect(parentRect);
        lps.bottomMargin = parentRect.bottom - rect.bottom;
        lps.leftMargin = rect.left;

        // For example, an edit text whose top is at 1600 px gives a step of 200 px.
        final int animatedDistance = rect.top/8;

        final TextView textView = new TextView(context);
        textView.setText(quickReplyEditText.getText().toString());
        textView.setTextColor(context.getResources().getColor(R.color.primary_dark));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.spacing_small), 0,
                context.getResources().getDimensionPixelSize(R.dimen.spacing_small));
        textView.setBackgroundColor(Color.TRANSPARENT);

        coordinatorLayout.addView(textView, lps);
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // translate the textview
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) textView.getLayoutParams();
                // Each frame adds fraction × step to the current margin, so the additions
                // accumulate. With a step of 200, frames at fractions 0.25 and 0.5 add 50 and then
                // 100, for a rise of 150 so far.
                params.bottomMargin += (int) (animation.getAnimatedFraction() * animatedDistance);
                textView.setLayoutParams(params);
                // alpha animation for the textview
                ViewHelper.setAlpha(textView, 1.0F - animation.getAnimatedFraction());
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // remove the textview after the end of animation
                textView.setVisibility(View.GONE);
                // Removing the view at the end keeps each call from leaving a stray TextView in
                // the layout.
                coordinatorLayout.removeView(textView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The animation runs for half a second.
        valueAnimator.setDuration(500L);
        valueAnimator.start();
    }
}
