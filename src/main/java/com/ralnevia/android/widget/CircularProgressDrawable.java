package com.ralnevia.android.widget;

import android.content.Context;
import android.view.View;

/**
 * The spinning progress ring of the loading dialog: the support library's CircularProgressDrawable
 * in its large style. It animates through the Drawable callback of the view that shows it, so the
 * parent view is not needed to redraw.
 */
public class CircularProgressDrawable extends android.support.v4.widget.CircularProgressDrawable {

    public CircularProgressDrawable(Context context, View parent) {
        super(context);
        // LARGE is the support drawable's bigger preset of ring diameter and stroke width.
        setStyle(LARGE);
    }

    /**
     * The arc cycles through these colours, one a turn.
     */
    public void setColors(int[] colors) {
        setColorSchemeColors(colors);
    }
}
