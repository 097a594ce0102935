/*
 * Replaces a button's background with a newly built rounded shape in the primary colour and sets
 * its text to white.
 */
package com.ralnevia.android;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.widget.Button;

/**
 * The app's button look: a rounded button in the primary colour with white text.
 */
public class ButtonStyler {

    public static void style(Button button) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(button.getResources().getColor(R.color.primary));
        // Four density-independent pixels are turned into physical pixels, so the corners look
        // alike on every screen; at density 2.0 the radius is 8 px.
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                button.getResources().getDisplayMetrics()));
        ViewCompat.setBackground(button, background);
        button.setTextColor(button.getResources().getColor(R.color.white));
    }
}
