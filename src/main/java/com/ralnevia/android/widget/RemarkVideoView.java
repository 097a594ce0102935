/*
 * Wraps a VideoSurface and a cover image, records whether the surface is ready and which
 * TextureView it uses, and forwards surface events to one outside RemarkVideoListener. When hosted
 * in a ChatActivity, it also listens to application activity lifecycles and turns pause, resume
 * and stop into video callbacks. applyRotation and scaleVideo transform the stored TextureView, so
 * they take effect only after the surface has reported ready. The cover image shows the unread,
 * loading, play and sent states.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnevia.android.ActivityLifecycleListener;
import com.ralnevia.android.ChatActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.util.Logger;

/**
 * This is a container for display { @link TextureView }
 * and play loading animation.
 */
public class RemarkVideoView extends FrameLayout {

    private ImageView coverView;
    private VideoSurface videoSurface;
    private boolean surfaceReady = false;
    private RemarkVideoListener videoListener;

    private TextureView textureView;

    public RemarkVideoView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public RemarkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public RemarkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RemarkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.remark_video_container, this, true);
        // The view with this id must implement VideoSurface, or the cast fails.
        videoSurface = (VideoSurface) findViewById(R.id.remark_video_surface);
        coverView = (ImageView) findViewById(R.id.remark_video_cover);
        // State is recorded before forwarding, so a listener that is called back already sees
        // isSurfaceReady as true and can use the transform methods. On destruction only
        // surfaceReady is cleared, and the TextureView reference is kept.
        videoSurface.setRemarkVideoListener(new RemarkVideoListener() {
            @Override
            public void onSurfaceReady(TextureView textureView) {
                RemarkVideoView.this.textureView = textureView;
                surfaceReady = true;
                if (videoListener != null) videoListener.onSurfaceReady(textureView);
            }

            @Override
            public void onSurfaceDestroyed(View view) {
                Logger.d("RemarkVideoView", "onVideoViewDestroyed");
                surfaceReady = false;
                if (videoListener != null) videoListener.onSurfaceDestroyed(view);
            }

            @Override
            public void onVideoResume() {
                // NO-op here
            }

            @Override
            public void onVideoPause() {
                // NO-op here
            }

            @Override
            public void onVideoStop() {

            }
        });
        // These callbacks are application-wide and only test the activity's class, so any
        // ChatActivity drives them, not just the one holding this view.
        if (getContext() instanceof ChatActivity) {
            ((ChatActivity)getContext()).getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener() {

                private boolean pausedInChat = false;

                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity instanceof ChatActivity && pausedInChat
                            && isSurfaceReady() && videoListener != null) {
                        videoListener.onVideoResume();
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (activity instanceof ChatActivity && videoListener != null) {
                        pausedInChat = true;
                        videoListener.onVideoPause();
                    }
                }

                // This fires for any activity stopping, but only a ChatActivity stop is acted on.
                // It clears pausedInChat, so a later resume needs a fresh pause before it is
                // forwarded.
                @Override
                public void onActivityStopped(Activity activity) {
                    super.onActivityStopped(activity);
                    if (activity instanceof ChatActivity && videoListener != null) {
                        pausedInChat = false;
                        videoListener.onVideoStop();
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    super.onActivityDestroyed(activity);
                    if (activity instanceof ChatActivity) {
                        // The first ChatActivity destroyed removes these callbacks.
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        }
    }

    /**
     * Does nothing if the layout has no cover view; hiding uses GONE, so the cover takes no space.
     */
    public void setUnReadCoverVisibility(boolean isVisible) {
        if (coverView != null) {
            if (isVisible) {
                coverView.setVisibility(VISIBLE);
                coverView.setImageResource(R.drawable.ic_video_unread);
            } else {
                coverView.setVisibility(GONE);
            }
        }
    }

    @Deprecated
    public void setPoster(Bitmap posterBitmap) {
        videoSurface.setPoster(posterBitmap);
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    /**
     * Starts the frame animation on the cover; 660 ms later, on the main thread, the cover image
     * is replaced by the play icon.
     */
    public void playLoadingAnimation() {
        AnimationDrawable ad = (AnimationDrawable) getResources().getDrawable(R.drawable.remark_loading_animation);
        coverView.setImageDrawable(ad);
        coverView.setVisibility(VISIBLE);
        ad.start();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                coverView.setImageResource(R.drawable.ic_video_play);
            }
        }, 660);
    }

    public void showSendState(boolean send) {
        // Any click listener on this container is removed whenever a send state is shown.
        setOnClickListener(null);
        if (coverView != null) {
            coverView.setImageResource(send ?
                    R.drawable.ic_video_sent : R.drawable.ic_video_play);
            coverView.setVisibility(VISIBLE);
        }
    }

    /**
     * Acts only for square video with zero rotation. The work is posted to the main looper and
     * does nothing if no surface has reported ready by then. It scales the height by width over
     * height about the centre: for a 300 by 400 square that is 0.75 about (150, 200), and integer
     * halves drop half a pixel for odd sizes.
     */
    public void applyRotation(boolean isSquare, long rotation) {
        if (isSquare && rotation == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (textureView == null) return;
                    Matrix matrix = new Matrix();
                    int measuredWidth = getResources().getDimensionPixelSize(R.dimen.remark_video_square_width);
                    int measuredHeight = getResources().getDimensionPixelSize(R.dimen.remark_video_square_height);
                    matrix.postScale(1, measuredWidth / (float) measuredHeight, measuredWidth / 2,
                            measuredHeight / 2);
                    textureView.setTransform(matrix);
                }
            });
        }
    }

    /**
     * Builds a fresh matrix on each call, so the result replaces any earlier transform, including
     * the one from applyRotation. For rect projections with a 300 by 400 texture, scaling gives a
     * vertical factor of 0.75 and unscaling gives 400/300, about 1.33, both about the centre. When
     * isRectProject is false, the identity matrix is set.
     */
    public void scaleVideo(boolean scale, boolean isRectProject) {
        if (textureView != null) {
            float tvWidth = getResources().getDimensionPixelSize(R.dimen.remark_video_texture_width);
            float tvHeight = getResources().getDimensionPixelSize(R.dimen.remark_video_texture_height);
            // ratio is only used in the log line below.
            float ratio = tvHeight / tvWidth;
            android.graphics.Matrix inverse = new android.graphics.Matrix();
            if (scale) {
                if (isRectProject) {
                    inverse.postScale(1, tvWidth / tvHeight, tvWidth / 2, tvHeight / 2);
                }
            } else {
                if (isRectProject) {
                    inverse.postScale(1, tvHeight / tvWidth, tvWidth / 2, tvHeight / 2);
                }

            }
            textureView.setTransform(inverse);
            Logger.d("RemarkVideoView", "performScaleVideo: " + ratio + " " + scale);
        }
    }

    /**
     * A single listener serves both surface and lifecycle forwarding; replacing it affects both,
     * and null stops both.
     */
    public void setRemarkVideoListener(RemarkVideoListener remarkVideoListener) {
        videoListener = remarkVideoListener;
    }

}
