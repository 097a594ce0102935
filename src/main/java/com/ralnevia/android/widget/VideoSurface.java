package com.ralnevia.android.widget;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A view that video plays on (RemarkTextureView, RemarkSurfaceView): it reports its surface to a
 * RemarkVideoListener and can show a poster until the video starts.
 */
public interface VideoSurface {

    void setRemarkVideoListener(RemarkVideoListener remarkVideoListener);

    /**
     * Loads the poster image at the url, then shows it.
     */
    void setPoster(String posterUrl);

    /**
     * Shows a poster that is already decoded. PosterLoader calls this on the main thread.
     */
    void setPoster(Bitmap posterBitmap);

    int getViewId();

    View getView();
}
