/*
 * Relays surface lifecycle events of a SurfaceView to an optional RemarkVideoListener, and can
 * paint a poster image onto that surface. A poster URL is handed to PosterLoader with this view as
 * the target. A Bitmap poster is drawn directly, but only while the surface exists.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class RemarkSurfaceView extends SurfaceView implements SurfaceHolder.Callback, VideoSurface {

	/**
	 * Stays null until setRemarkVideoListener is called; until then the surface callbacks do
	 * nothing.
	 */
	private RemarkVideoListener remarkVideoListener;
	
	public RemarkSurfaceView(Context context) {
		super(context);
		initHolderCallback(context, null, 0);
	}

	public RemarkSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHolderCallback(context, attrs, 0);
	}

	public RemarkSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initHolderCallback(context, attrs, defStyleAttr);
	}

	/**
	 * Every constructor ends here, so the view always receives its own surface callbacks; the
	 * attrs and style arguments are not used.
	 */
	private void initHolderCallback(Context context, AttributeSet attrs, int defStyleAttr) {
		getHolder().addCallback(this);
	}

	@TargetApi(21)
	public RemarkSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initHolderCallback(context, attrs, defStyleAttr);
	}

	@Override
	public void setRemarkVideoListener(RemarkVideoListener remarkVideoListener) {
		this.remarkVideoListener = remarkVideoListener;
	}

	@Override
	public void setPoster(String posterUrl) {
		PosterLoader.load(posterUrl, this);
	}

	@Override
	public void setPoster(Bitmap posterBitmap) {
		// A null or recycled bitmap is ignored, because drawing a recycled bitmap throws.
		if ((posterBitmap != null)  && (!posterBitmap.isRecycled())  && (getHolder() != null)) {
			Canvas canvas = getHolder().lockCanvas();
			// lockCanvas returns null while the surface is not available
			if (canvas != null) {
				// Drawn at its own pixel size from the top-left corner, not scaled to the view.
				canvas.drawBitmap(posterBitmap, 0f, 0f, null);
				// Posting releases the canvas lock; without it, later drawing on this surface
				// could not lock again.
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	public int getViewId() {
		return getId();
	}

	public View getView() {
		return this;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (remarkVideoListener != null) {
			remarkVideoListener.onVideoSurfaceCreated(this);
		}
	}

	/**
	 * Size and format changes are not passed on to the listener.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (remarkVideoListener != null) {
			remarkVideoListener.onSurfaceDestroyed(this);
		}
	}
}
