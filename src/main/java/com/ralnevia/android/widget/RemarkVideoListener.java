package com.ralnevia.android.widget;

import android.view.TextureView;
import android.view.View;

/**
 * Surface and playback events of a video view: its surface becoming ready or going away, and the
 * hosting screen resuming, pausing or stopping the video.
 */
public interface RemarkVideoListener {

    void onSurfaceReady(TextureView textureView);

    /**
     * This takes a View rather than a TextureView, so surfaces of both kinds report their loss
     * through it.
     */
    void onSurfaceDestroyed(View view);

    /**
     * The surface of a view that is not a TextureView (RemarkSurfaceView) was created; listeners
     * that play on a texture have nothing to do then.
     */
    default void onVideoSurfaceCreated(View view) {
    }

    void onVideoResume();

    void onVideoPause();

    void onVideoStop();
}
