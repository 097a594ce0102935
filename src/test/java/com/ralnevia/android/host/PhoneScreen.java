package com.ralnevia.android.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewRootImpl;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone host's screen: a phone draws each window's views whenever they change, so every view shown has been
 * drawn (its background sized to it, its drawing done) before the user can touch it. Robolectric's windows have no
 * valid surface and skip the draw; here the window is then drawn in software into a bitmap of its size.
 */
@Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
public class PhoneScreen extends ShadowViewRootImpl {
    /**
     * Kept while the root's size stays the same, and made anew when it changes.
     */
    private Bitmap screen;
    // laid out or scrolled since the last drawing; the first frame's layout comes before this screen listens
    private boolean changed = true;
    /**
     * The tree observer that has this screen's layout listener. A root with a different observer
     * gets a listener of its own.
     */
    private ViewTreeObserver observed;

    /**
     * Only the draw signature of API 35 and later is shadowed here.
     */
    @Implementation(minSdk = 35)
    @Override
    protected boolean draw(boolean fullRedrawNeeded, @ClassName("android.window.SurfaceSyncGroup") Object syncGroup,
                           boolean forceDraw) {
        boolean drawn = super.draw(fullRedrawNeeded, syncGroup, forceDraw);
        View root = realObject.getView();
        if (root != null && observed != root.getViewTreeObserver()) {
            observed = root.getViewTreeObserver();
            observed.addOnGlobalLayoutListener(() -> changed = true);
        }
        // Robolectric's invalid surface stops the draw before it tells the scroll listeners; told here, as on a phone
        Object attachInfo = ReflectionHelpers.getField(realObject, "mAttachInfo");
        // Only when the real draw stopped; a draw that reached its surface has already told the
        // listeners.
        if (!drawn && ReflectionHelpers.<Boolean>getField(attachInfo, "mViewScrollChanged")) {
            ReflectionHelpers.setField(attachInfo, "mViewScrollChanged", false);
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(attachInfo, "mTreeObserver"), "dispatchOnScrollChanged");
            changed = true;
        }
        // drawn after each layout or scroll: a frame that only redraws (a spinner turning) would, with Robolectric's
        // frames taking no real time, redraw for ever
        if (!drawn && changed && root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            changed = false;
            // ARGB_8888 takes 4 bytes a pixel, e.g. a 1080x1920 root takes 1080*1920*4 = 8,294,400
            // bytes.
            if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
                screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(screen));
        }
        // Robolectric's result is passed on unchanged, even when the window was drawn into the
        // bitmap here.
        return drawn;
    }
}
