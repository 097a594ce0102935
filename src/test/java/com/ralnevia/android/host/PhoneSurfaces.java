package com.ralnevia.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

/**
 * The phone host's surfaces: a phone creates a SurfaceView's surface when the view is shown and destroys it when
 * the view is hidden or leaves its window, and gives a TextureView its SurfaceTexture when it is first drawn in its
 * window (the TextureView itself gives it up when it leaves its window). Robolectric does neither.
 */
public final class PhoneSurfaces {

    private PhoneSurfaces() {
    }

    /** Follows a view while it is attached: {@code shown} runs when it comes into sight, {@code hidden} when it goes. */
    private static final class Watch implements ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {
        private final View view;
        private final Runnable shown;
        private final Runnable hidden;
        private boolean live;

        Watch(View view, Runnable shown, Runnable hidden) {
            this.view = view;
            this.shown = shown;
            this.hidden = hidden;
        }

        @Override
        public void onGlobalLayout() {
            // In sight means shown all the way up the tree and of non-zero size; a zero-sized view
            // counts as hidden.
            boolean visible = view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
            // Only changes are passed on, so each shown is followed by exactly one hidden before
            // the next shown.
            if (visible == live) return;
            live = visible;
            (visible ? shown : hidden).run();
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            // Listens only while attached; the first layout after attaching finds the view in
            // sight.
            v.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Leaving the window hides a live view, even when no layout follows.
            if (live) {
                live = false;
                hidden.run();
            }
        }
    }

    /** A SurfaceView whose holder has a surface while the view is in sight. */
    @Implements(SurfaceView.class)
    public static class ShownSurfaceView extends ShadowSurfaceView {
        private final Holder holder = new Holder();
        private Watch watch;

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            // Made once per view; its attach listener follows every later attach and detach.
            if (watch == null) {
                watch = new Watch(realView, this::create, this::destroy);
                realView.addOnAttachStateChangeListener(watch);
            }
        }

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            // Robolectric's accessor hands out the same holder, so tests that drive it see this
            // surface.
            return holder;
        }

        private void create() {
            // Each showing gets a new surface; the one before was released when the view was
            // hidden.
            holder.surface = new Surface(new SurfaceTexture(false));
            // The callbacks are copied first, so one may remove itself while it is being called.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            // surfaceChanged follows with the view's size, e.g. 1080 by 600 for a view of that
            // size.
            holder.emitSurfaceChanged(PixelFormat.OPAQUE, realView.getWidth(), realView.getHeight());
        }

        private void destroy() {
            // The callbacks hear of the destroy while the surface is still valid; it is released
            // only after them.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
            holder.surface.release();
            // Back to null, so getSurface returns null while the view is hidden.
            holder.surface = null;
        }

        private static class Holder extends FakeSurfaceHolder {
            Surface surface;

            @Override
            public Surface getSurface() {
                return surface;
            }
        }
    }

    /** A TextureView that gets its SurfaceTexture when it is drawn in its window, wherever it stands. */
    @Implements(TextureView.class)
    public static class ShownTextureView extends ShadowTextureView {

        @Implementation
        protected void draw(Canvas canvas) {
            // The real TextureView draw runs first; the @Direct reflector calls it past this
            // shadow.
            reflector(TextureViewReflector.class, realView).draw(canvas);
            TextureView view = (TextureView) realView;
            // Given once, and only while attached; a view that already has a texture keeps it.
            if (!view.isAttachedToWindow() || view.getSurfaceTexture() != null) return;
            SurfaceTexture texture = new SurfaceTexture(false);
            view.setSurfaceTexture(texture);
            // A listener set after this point hears nothing of this texture.
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void draw(Canvas canvas);
    }
}
