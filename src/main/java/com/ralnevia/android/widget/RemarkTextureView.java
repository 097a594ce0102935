/*
 * A TextureView that acts as its own SurfaceTextureListener and reports surface creation and
 * destruction to one RemarkVideoListener, exposing itself through the VideoSurface interface.
 * Posters either go to PosterLoader by URL or are painted straight onto the surface through a
 * locked canvas.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class RemarkTextureView extends TextureView implements TextureView.SurfaceTextureListener,
        VideoSurface {

    private RemarkVideoListener videoListener;

    public RemarkTextureView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public RemarkTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public RemarkTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Every constructor attaches the listener, so surface events are heard however the view is
     * created.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        setSurfaceTextureListener(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RemarkTextureView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // If no listener is set when the surface appears, the event is dropped and is not replayed
        // when a listener is set later.
        if (videoListener != null) {
            videoListener.onSurfaceReady(this);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (videoListener != null) {
            videoListener.onSurfaceDestroyed(this);
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself, which leaves
        // its release to the code holding it.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Holds one listener: a later call replaces it, and null stops the forwarding.
     */
    @Override
    public void setRemarkVideoListener(RemarkVideoListener remarkVideoListener) {
        videoListener = remarkVideoListener;
    }

    public void setPoster(String posterUrl) {
        PosterLoader.load(posterUrl, this);

    }

    @Override
    public void setPoster(Bitmap posterBitmap) {
        setPosterWithCanvas(posterBitmap);
    }


    @Deprecated
    private void setPosterWithCanvas(Bitmap posterBitmap) {
        if (posterBitmap != null && !posterBitmap.isRecycled()) {
            Canvas canvas = lockCanvas();
            // lockCanvas returns null while the surface is not available
            if (canvas != null) {
                canvas.drawBitmap(posterBitmap, 0, 0, null);
                unlockCanvasAndPost(canvas);
            }
        }
    }

    public int getViewId() {
        return getId();
    }

    public View getView() {
        return this;
    }
}
