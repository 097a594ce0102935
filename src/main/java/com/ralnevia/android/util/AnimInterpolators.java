package com.ralnevia.android.util;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * The interpolators the app's own animations share.
 */
public final class AnimInterpolators {

    private AnimInterpolators() {
    }

    /**
     * Starts and ends slowly, fastest in the middle.
     */
    public static Interpolator defaultInterpolator() {
        // Returns a new instance on each call, so callers never share one interpolator object.
        return new AccelerateDecelerateInterpolator();
    }
}
