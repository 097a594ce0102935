/*
 * A full-screen overlay that records video while its shutter button is held, and flips between two
 * page layouts when the user swipes sideways. Each page holds its own camera preview. Pressing the
 * shutter schedules a long-press runnable that starts recording. On release, an upward drag of at
 * least 320 pixels finishes the recording, and anything shorter cancels it; both paths end in
 * hide(). Horizontal drags, whether on the shutter or on the view itself, go through
 * handleHorizontalMotion into switchCamera, which swaps the page, rebinds the preview and
 * recomputes cameraStartingMode. That mode then decides the layout, the hint styling and whether
 * hide() pauses the preview.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.ralnevia.android.CameraCallbacks;
import com.ralnevia.android.ChatActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.camera.CameraFMPreview;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.nano.RemarkProtos;

public class CircleCameraView extends FrameLayout {

    /**
     * Callbacks fired from show(), hide() and pause(); because hide() may call pause() first,
     * onPause can arrive just before onHide.
     */
    public interface CircleCameraViewListener {
        void onShow();
        void onHide();
        void onPause();
    }

    /**
     * These three fields are static, so a single value is shared by every instance; only the
     * static accessors below read or write them.
     */
    private static RemarkProtos.RemarkPB currentQuickReplyToRemark;
    private static RemarkProtos.ChatPB currentQuickReplyToChatPB;
    private static String currentChatId;

    // 10 / 817: opened from a chat (front / back page), 11 / 454: otherwise (front / back page)
    private int cameraStartingMode;

    private LinearLayout container;
    private TextView hintText;
    private TextView subHintText;
    private ImageButton shutterButton;
    private ImageButton cancelButton;
    private CircleCameraProgressView progressView;

    /**
     * Set from raw screen Y by the shutter listener but from view-local Y in onTouchEvent, where
     * zero is treated as not yet set.
     */
    private float touchStartY;
    private float touchStartX;
    /**
     * Bottom margin of the container captured on the first move in onTouchEvent and written back
     * in hide(); it is 0 until a drag has happened.
     */
    private int savedContainerBottomMargin;
    private int savedButtonBottomMargin;
    private int savedPreviewWidth;
    private int savedPreviewHeight;
    private int savedContainerWidth;
    private int savedContainerHeight;
    /**
     * True from the moment handleHorizontalMotion commits to a flip until the stopRecording
     * callback in switchCamera finishes, which blocks a second flip meanwhile.
     */
    private boolean isSwitching = false;
    /**
     * These two flags remember the direction of the last flip, so that continuing the same swipe
     * does not flip again; they are cleared once the finger comes back within 32 px of its start.
     */
    private boolean hasRightSideToggle = false;
    private boolean hasLeftSideToggle = false;
    private FrameLayout frontPage;
    private FrameLayout backPage;
    private ImageView iconView;
    private CameraFMPreview cameraPreview;
    private CircleCameraViewListener circleCameraViewListener;
    /**
     * Set only by longPressRunnable and cleared on shutter ACTION_UP; upward-drag handling on the
     * shutter works only while it is true.
     */
    private boolean isLongPressing = false;
    /**
     * Bound to the constructing thread's looper; ACTION_UP clears all of its callbacks, including
     * a pending long press.
     */
    private Handler handler = new Handler();
    // page key: 728 for the front page, 586 for the back page
    private int currentFacing = 728;

    /**
     * Maps the page key to its inflated page, so switchCamera can look up either page by
     * currentFacing.
     */
    private SparseArrayCompat<View> pageViews = new SparseArrayCompat<>();

    /**
     * Starts at construction time, so no flip can happen during the first 2000 ms after the view
     * is created.
     */
    private long lastSwitchTime = System.currentTimeMillis();

    public static RemarkProtos.RemarkPB getCurrentQuickReplyToRemark() {
        return currentQuickReplyToRemark;
    }

    public static void setCurrentQuickReplyToRemark(RemarkProtos.RemarkPB remark) {
        currentQuickReplyToRemark = remark;
    }

    public static RemarkProtos.ChatPB getCurrentQuickReplyToChatPB() {
        return currentQuickReplyToChatPB;
    }

    public static void setCurrentQuickReplyToChatPB(RemarkProtos.ChatPB chat) {
        currentQuickReplyToChatPB = chat;
    }

    public static String getCurrentChatId() {
        return currentChatId;
    }

    public static void setCurrentChatId(String chatId) {
        currentChatId = chatId;
    }

    /**
     * Runs only if the finger is still down after the long-press timeout. It starts recording and
     * dims the shutter to half alpha; its finish listener only logs, because hiding after a
     * finished recording is done by finishRecording.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("CircleCameraView", "long press triggered");
            isLongPressing = true;
            hintText.setTextColor( getResources().getColor(R.color.white));
            hintText.setVisibility( VISIBLE );
            subHintText.setVisibility( GONE );
            cameraPreview.startRecording( new CameraCallbacks.RecordFinishListener() {
                @Override
                public void onRecordFinished() {
                    Logger.log("CircleCameraView", "onRecordFinished");
                }
            });
            ViewHelper.setAlpha( shutterButton,0.5f);
        }
    };

    /**
     * Constructor used for XML inflation. cameraStartingMode stays 0 here, which matches neither
     * 11 nor 454, so layout, hint and touch handling all take the chat-style branches.
     */
    public CircleCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    /**
     * mode is expected to be one of the codes produced by getCameraStartingMode. It is set before
     * init so that applyModeLayout sees it.
     */
    public CircleCameraView(Context context, int mode) {
        super(context);

        this.cameraStartingMode = mode;

        init(context, null, 0);
    }

    /**
     * The front page is added to container before bindCameraPreview runs, because
     * bindCameraPreview searches container for the preview view.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_circle_camera, this, true);

        container = (LinearLayout) findViewById(R.id.circle_camera_view_container);
        hintText = (TextView) findViewById(R.id.circle_camera_hint_text);
        subHintText = (TextView) findViewById(R.id.circle_camera_sub_hint_text);
        shutterButton = (ImageButton) findViewById(R.id.circle_camera_shutter);
        cancelButton = (ImageButton) findViewById(R.id.circle_camera_cancel);
        cancelButton.setImageResource( R.drawable.ic_circle_camera_cancel);
        cancelButton.setVisibility( INVISIBLE);
        iconView = (ImageView) findViewById( R.id.circle_camera_icon);

        // Both pages are inflated without a parent. Only the front page is attached here; the back
        // page waits, detached, in pageViews until the first flip.
        frontPage = (FrameLayout) LayoutInflater.from( context ).inflate( R.layout.circlecameraview_page_front, null, false );
        backPage = (FrameLayout) LayoutInflater.from( context ).inflate( R.layout.circlecameraview_page_back, null, false );
        container.addView( frontPage, 0 );
        pageViews.put( 728, frontPage );
        pageViews.put( 586, backPage );

        currentFacing = 728;

        bindCameraPreview();

        // Returning true from this listener makes the shutter consume the whole gesture, so later
        // MOVE and UP events keep arriving here.
        shutterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getRawY();
                        ViewGroup.MarginLayoutParams shutterButtonParams = (ViewGroup.MarginLayoutParams) shutterButton.getLayoutParams();
                        savedButtonBottomMargin = shutterButtonParams.bottomMargin;

                        // If the finger lifts before the system long-press timeout, ACTION_UP
                        // removes this runnable and recording never starts.
                        handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                        handleHorizontalMotion(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Screen Y grows downward, so a positive value means the finger has moved
                        // up.
                        float dMovement = touchStartY - event.getRawY();

                        // long pressing start moving up the shutter button
                        if (isLongPressing && dMovement > 0) {
                            // Clamped so that any drag past 320 px, for example 500, styles the
                            // hint exactly as at the 320 threshold.
                            if( dMovement > 320 ){
                                dMovement =  320;
                            }

                            setHintTextStyle(dMovement);

                            // Sideways swipes count only while vertical travel stays under 128 px,
                            // so an upward drag does not also flip the camera.
                            if ( Math.abs(dMovement) < 128f) {
                                handleHorizontalMotion(event);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);

                        if (isLongPressing) {
                            isLongPressing = false;

                            // This value is not clamped. For example, down at raw Y 1200 and up at
                            // 850 gives 350, so the recording is finished; up at 1000 gives 200,
                            // so it is cancelled.
                            float d = touchStartY - event.getRawY();

                            if (d >= 320) {
                               finishRecording();
                            } else {
                               cancelRecording();
                            }
                        }

                        handleHorizontalMotion(event);
                        break;
                }

                return true;
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Clicks reach this listener only through super.onTouchEvent. onTouchEvent calls it in
        // modes 11 and 454; in other modes it consumes DOWN and UP itself.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        // Called last because it needs the bound views and the mode set by the constructor.
        applyModeLayout();
    }

    /**
     * create and createDefault both start on key 728, which gives mode 10 inside a ChatActivity
     * and 11 anywhere else.
     */
    public static CircleCameraView create(Context context) {
        CircleCameraView instance = new CircleCameraView(context, getCameraStartingMode(context, 728));

        return instance;
    }

    public static CircleCameraView createDefault(Context context) {
        return new CircleCameraView(context, getCameraStartingMode(context, 728));
    }

    /**
     * Combines the page key with the kind of context. For example, key 586 in a context that is
     * not a ChatActivity yields 454.
     */
    private static int getCameraStartingMode(Context context, int currentFacing) {
        return currentFacing == 728 ?
                context instanceof ChatActivity
                        ? 10 :
                        11
                : context instanceof ChatActivity
                ? 817 :
                454;
    }

    public void setCircleCameraViewListener(CircleCameraViewListener circleCameraViewListener) {
        this.circleCameraViewListener = circleCameraViewListener;
    }

    /**
     * Modes 11 and 454 show the sub-hint instead of the hint. The preview is started before
     * listeners get onShow.
     */
    public void show() {
        setVisibility(VISIBLE);

        if (cameraStartingMode == 11 ||
                cameraStartingMode == 454) {
            hintText.setVisibility(INVISIBLE);
            subHintText.setVisibility(VISIBLE);
        } else {
            hintText.setVisibility(VISIBLE);
            subHintText.setVisibility(GONE);
        }

        if (cameraPreview != null) {
            cameraPreview.startPreview();
        }

        if (this.circleCameraViewListener != null) {
            this.circleCameraViewListener.onShow();
        }
    }

    /**
     * Pauses the preview in modes 11 and 454 or on KitKat and lower, and pause() fires onPause
     * before onHide. It then restores the saved margins and resets the hint to its idle look for
     * the current mode.
     */
    public void hide() {
        if (cameraPreview != null) {
          cameraPreview.startPreview();
          if( cameraStartingMode == 11 ||
                  cameraStartingMode == 454
                  || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
              pause();
          }
        }

        setVisibility(GONE);

        ViewGroup.MarginLayoutParams containerLayoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        containerLayoutParams.bottomMargin = savedContainerBottomMargin;
        container.setLayoutParams(containerLayoutParams);

        // A saved shutter margin of zero means no shutter press was recorded, so the current
        // margin is left as it is.
        if (savedButtonBottomMargin != 0) {
            ViewGroup.MarginLayoutParams shutterButtonParams = (ViewGroup.MarginLayoutParams) shutterButton.getLayoutParams();
            shutterButtonParams.bottomMargin = savedButtonBottomMargin;
            shutterButton.setLayoutParams(shutterButtonParams);
        }

        ViewHelper.setAlpha(shutterButton, 1.0f);

        if (cameraStartingMode == 10 ||
                cameraStartingMode == 817) {
            hintText.setTextColor(getResources().getColor(R.color.circle_camera_hint_chat_reset));
            hintText.setBackgroundResource(R.drawable.back_green);
        } else {
            hintText.setTextColor(getResources().getColor(R.color.white));
            hintText.setBackgroundColor( Color.TRANSPARENT);
        }

        hintText.setText(R.string.circle_camera_text_view_hint_text);
        subHintText.setBackgroundColor( Color.TRANSPARENT);

        if (this.circleCameraViewListener != null) {
            this.circleCameraViewListener.onHide();
        }
    }

    /**
     * Safe to call without a bound preview; the listener is still told about the pause.
     */
    public void pause(){
        if( cameraPreview != null) cameraPreview.pausePreview();
        if( this.circleCameraViewListener!= null){
            this.circleCameraViewListener.onPause();
        }
    }

    /**
     * Drops the recording under way, if any, without saving it, and hides the view.
     */
    public void cancelRecording() {
        // If no preview is bound, nothing happens and the view stays visible.
        if (cameraPreview != null) {
            cameraPreview.release();
            hide();
        }
    }

    /**
     * hide() is delayed until the preview reports that recording has stopped; if no preview is
     * bound, the view stays visible.
     */
    public void finishRecording() {
        if (cameraPreview != null) {
            cameraPreview.stopRecording(new CameraCallbacks.RecordFinishListener() {
                @Override
                public void onRecordFinished() {
                    Logger.log("CircleCameraView", "onRecordFinished");
                    hide();
                }
            });
        }
    }

    /**
     * Handles drags on the overlay itself in chat-style modes, moving the container up with the
     * finger and deciding on release between finish and cancel, just as the shutter listener does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean pass = false;

        if (cameraStartingMode == 11 ||
                cameraStartingMode == 454) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleHorizontalMotion(event);

                pass = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Zero marks an unset start. ACTION_DOWN does not set it here, so the first MOVE
                // records both the start Y and the container margin.
                if (touchStartY == 0) {
                    touchStartY = event.getY();

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    savedContainerBottomMargin = params.bottomMargin;
                }

                float dMovement = touchStartY - event.getY();

                if (Math.abs(dMovement) < 128f) {
                    handleHorizontalMotion(event);
                }

                if (dMovement > 0) {
                    // The container follows the finger only below 360 px. For example, a saved
                    // margin of 40 and a drag of 200 gives a margin of 240; beyond 360 px the last
                    // margin under 360 is kept.
                    if (dMovement < 360) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                        params.bottomMargin = (int) (savedContainerBottomMargin + dMovement);
                        container.setLayoutParams(params);
                    }

                    setHintTextStyle(dMovement);

                    pass = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                handleHorizontalMotion(event);

                final float d = touchStartY - event.getY();

                // Uses the same 320 px threshold as the shutter listener, which decides whether
                // the recording is kept.
                if (d >= 320) {
                    finishRecording();
                    Logger.log("CircleCameraView", "onTouchEvent: handle up " + d);
                } else {
                    cancelRecording();
                    Logger.log("CircleCameraView", "onTouchEvent: not handle up " + d);
                }

                pass = true;
                break;
        }

        // pass stays false only for other actions, or for a MOVE without upward travel; those fall
        // back to the default view handling.
        if (!pass) {
            pass = super.onTouchEvent(event);
        }

        return pass;
    }

    /**
     * At 320 px or more, switches to the moved-up string and colors. In non-chat modes only the
     * text color changes, and the background is left as it was.
     */
    private void setHintTextStyle(final float dMovement) {
        if (dMovement >= 320) {
            hintText.setText(R.string.circle_camera_text_view_hint_text_on_move_up);

            if (cameraStartingMode == 10 ||
                    cameraStartingMode == 817) {
                hintText.setTextColor(getResources().getColor(R.color.circle_camera_hint_chat_moved_up));
                hintText.setBackgroundResource(R.drawable.circle_camera_hint_moved_up_bg);
            } else {
                hintText.setTextColor(getResources().getColor(R.color.full_blue));
            }
        } else {
            hintText.setText(R.string.circle_camera_text_view_hint_text);

            if (cameraStartingMode == 10 ||
                    cameraStartingMode == 817) {
                hintText.setTextColor(getResources().getColor(R.color.circle_camera_hint_chat_idle));
                hintText.setBackgroundResource(R.drawable.back_green);
            } else {
                hintText.setTextColor(getResources().getColor(R.color.white));
                hintText.setBackgroundColor( Color.TRANSPARENT);
            }
        }
    }

    /**
     * ACTION_DOWN records the start X and snapshots the layout sizes. ACTION_MOVE turns the
     * sideways distance into an angle and may flip the page; other actions are ignored.
     */
    private void handleHorizontalMotion(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();

                saveLayoutSizes();
                break;
            case MotionEvent.ACTION_MOVE:
                // Zero marks an unset start here too, for gestures whose DOWN never reached this
                // method.
                if (touchStartX == 0) {
                    touchStartX = event.getX();
                    saveLayoutSizes();
                }

                float dMovementX = event.getX() - touchStartX;

                // A 32 px dead zone. Coming back inside it clears both direction flags, so the
                // next swipe can flip in either direction.
                if (Math.abs(dMovementX) < 32f) {
                    hasLeftSideToggle = false;
                    hasRightSideToggle = false;
                    return;
                }

                // 320 px maps to 90 degrees, with the sign reversed. A rightward drag of 200 px
                // gives -56.25 degrees, past the ±48 limit, so it can flip; 150 px gives about -42
                // degrees, so it cannot.
                float rotateYAngle = -dMovementX / 320 * 90;

                // 1. make sure the gesture is NOT swiping back and forth
                // 2. prevent multiple camera page toggling while swiping around 180 degree
                // 3. prevent to trigger the same toggling twice
                if (!isSwitching && (event.getHistorySize() <= 0
                        || !((dMovementX > 0 && event.getX() < event.getHistoricalX(0)) ||
                            (dMovementX < 0 && event.getX() > event.getHistoricalX(0))))
                        && !(rotateYAngle > -48 && rotateYAngle < 48)) {

                    // A negative angle means a rightward drag; each direction is refused while its
                    // own flag is still set.
                    if (rotateYAngle < 0 && hasRightSideToggle) {
                        Logger.log("CircleCameraView", "handleHorizontalMotion: has right side toggle");
                        return;
                    } else if (rotateYAngle > 0 && hasLeftSideToggle) {
                        Logger.log("CircleCameraView", "handleHorizontalMotion: has left side toggle");
                        return;
                    }

                    // At least 2000 ms must pass between flips, counted from lastSwitchTime, which
                    // switchCamera updates.
                    if (System.currentTimeMillis() - lastSwitchTime < 2000) {
                        Logger.log("CircleCameraView", "handleHorizontalMotion: too quick to toggle");
                        return;
                    }

                    // Set before the asynchronous switch, so further MOVE events are ignored until
                    // the callback resets it.
                    isSwitching = true;

                    switchCamera(rotateYAngle);
                }

                break;
        }
    }

    /**
     * Hides the current page and flips the key at once, but swaps the page in the container only
     * inside the stopRecording callback. There it rebinds the preview and recomputes the mode from
     * the new key; for example, in a ChatActivity, leaving 728 gives 817.
     */
    private void switchCamera(final float rotateYAngle) {
        pageViews.get( currentFacing ).setVisibility( INVISIBLE );
        if( currentFacing == 728) {
            currentFacing = 586;
        }
        else{
            currentFacing = 728;
        }

        lastSwitchTime = System.currentTimeMillis();

        cameraPreview.stopRecording(new CameraCallbacks.RecordFinishListener() {
            @Override
            public void onRecordFinished() {
                cameraPreview.startPreview();
                cameraPreview.pausePreview();

                // toggle page views
                container.removeViewAt(0);

                container.addView(  pageViews.get(currentFacing), 0);
                pageViews.get( currentFacing).setVisibility( VISIBLE);

                // need to bind the camera view again
                bindCameraPreview();
                isSwitching = false;

                // toggle camera facing
                cameraStartingMode = getCameraStartingMode( getContext(), currentFacing );

                cameraPreview.setCameraStartingMode(cameraStartingMode);

                // In modes 11 and 454, the newly bound preview is released one second later on the
                // main looper.
                if ( cameraStartingMode == 11 ||
                        cameraStartingMode == 454) {
                    new Handler( Looper.getMainLooper()).postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                    cameraPreview.release();
                            }
                    }, 1000);
                }

                // The direction flag is set only after the switch completes, so continuing the
                // same swipe cannot flip back until the finger re-enters the dead zone.
                if (rotateYAngle < 0) {
                    hasRightSideToggle = true;
                    hasLeftSideToggle = false;
                } else {
                    hasLeftSideToggle = true;
                    hasRightSideToggle = false;
                }
            }
        });
    }

    /**
     * Reads the front page's and the current preview's layout params, so cameraPreview must
     * already be bound.
     */
    private void saveLayoutSizes() {
        savedContainerWidth = frontPage.getLayoutParams().width;
        savedContainerHeight = frontPage.getLayoutParams().height;
        savedPreviewWidth = cameraPreview.getLayoutParams().width;
        savedPreviewHeight = cameraPreview.getLayoutParams().height;
    }

    /**
     * Points cameraPreview at the preview now inside container and attaches a countdown listener
     * that drives progressView. The elapsed time is 20000 minus the remaining millis; for example,
     * 15000 ms left shows 5000 elapsed.
     */
    private void bindCameraPreview(){
        cameraPreview = (CameraFMPreview) (container.findViewById(R.id.circle_camera_view_preview));
        progressView = (CircleCameraProgressView) this.findViewById(R.id.circle_camera_progress);
        cameraPreview.setRecordCountDownListener(new CameraCallbacks.CountDownListener() {
            @Override
            public void onCountDownStarted() {
                progressView.setEnableDrawProgress(true);
            }

            @Override
            public void onCountDownTick(long millis) {
                progressView.setEnableDrawProgress(true);
                progressView.setElapsedMilliSeconds(20000 - millis);
            }

            @Override
            public void onCountDownFinished() {
                progressView.setEnableDrawProgress(false);
            }
        });
    }

    /**
     * Non-chat modes show both buttons, the sub-hint and the icon, and replace the container's
     * layout params with RelativeLayout ones centred in the parent, stacked vertically. Other
     * modes keep the inflated layout.
     */
    private void applyModeLayout(){
        if( cameraStartingMode == 11 ||
                cameraStartingMode == 454) {
            shutterButton.setVisibility( VISIBLE );
            cancelButton.setVisibility( VISIBLE );
            hintText.setVisibility( INVISIBLE);
            subHintText.setVisibility( VISIBLE );
            iconView.setVisibility( VISIBLE );
            hintText.setShadowLayer( 2.1314929E9f, 0, 2.1314929E9f, 2131624102);
            subHintText.setShadowLayer( 2.1314929E9f, 0, 2.1314929E9f, 2131624102);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(layoutParams);

            container.setOrientation( LinearLayout.VERTICAL);
        }else {
            hintText.setVisibility( VISIBLE );
            subHintText.setVisibility( GONE );
            iconView.setVisibility( INVISIBLE);
        }
    }
}
