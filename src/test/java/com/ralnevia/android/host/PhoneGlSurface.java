package com.ralnevia.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone host's GLSurfaceView (GPUImageView draws in one): it is a SurfaceView and gets its surface as the host's
 * SurfaceViews do; as Robolectric's, it leaves its GL thread alone on pause and resume, and the GL threads of a
 * test's views are ended with the test.
 */
@Implements(GLSurfaceView.class)
public class PhoneGlSurface extends PhoneSurfaces.ShownSurfaceView {
    /**
     * Every GLSurfaceView built in a test, kept so that reset() can end its GL thread. Static, so
     * it spans tests until the resetter clears it.
     */
    private static final List<GLSurfaceView> views = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context, AttributeSet attrs) {
        // The @Direct reflector runs GLSurfaceView's own constructor, not this shadow's, so the
        // real view is fully set up before it is recorded.
        reflector(GLSurfaceViewReflector.class, realView).__constructor__(context, attrs);
        views.add((GLSurfaceView) realView);
    }

    /**
     * Empty: pausing leaves the GL thread running, and only reset() ends it.
     */
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Resetter
    public static void reset() {
        for (GLSurfaceView view : views) {
            // mGLThread is null for a view that never got a renderer, so such a view has no thread
            // to end.
            Object thread = ReflectionHelpers.getField(view, "mGLThread");
            // requestExitAndWait blocks until the thread has exited, so no GL thread of this test
            // outlives it.
            if (thread != null) ReflectionHelpers.callInstanceMethod(thread, "requestExitAndWait");
        }
        // Emptied so the next test ends only the threads of its own views.
        views.clear();
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void __constructor__(Context context, AttributeSet attrs);
    }
}
