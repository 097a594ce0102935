/*
 * Reports keyboard visibility by watching layout passes of a view and comparing the bottom of its
 * window's visible frame with three quarters of the screen height.
 */
package com.ralnevia.android.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityHelper {

	public static void addKeyboardListener(final View view, final KeyboardCallback keyboardCallback) {
		// On a 1920-pixel-tall screen the threshold is 1440, so a frame ending at 1000 counts as
		// shown and one ending at 1920 as hidden.
		final int BOTTOM_THRESHOLD = (int) (0.75 * view.getResources().getDisplayMetrics().heightPixels);
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Runs on every global layout, so the same state can be reported many times; a null
			// callback skips the report.
			@Override public void onGlobalLayout() {
				final Rect visibleFrame = new Rect();
				view.getWindowVisibleDisplayFrame(visibleFrame);
				if (visibleFrame.bottom <= BOTTOM_THRESHOLD) {
					if (keyboardCallback != null) {
						keyboardCallback.onKeyboardShown(view, visibleFrame);
					}
				} else {
					if (keyboardCallback != null) {
						keyboardCallback.onKeyboardHidden(view, visibleFrame);
					}
				}
			}
		});
	}

	public interface KeyboardCallback {
		void onKeyboardShown(View rootView, Rect visibleWindowFrame);
		void onKeyboardHidden(View rootView, Rect visibleWindowFrame);
	}
}
