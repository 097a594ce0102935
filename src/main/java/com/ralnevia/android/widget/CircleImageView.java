package com.ralnevia.android.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralnevia.android.R;

/**
 * An ImageView on a white disc that casts a shadow, the holder of the loading dialog's spinner.
 */
public class CircleImageView extends ImageView {

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The oval fills the view's bounds, so only a square view gets a round disc.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(getResources().getColor(R.color.background_white));
        ViewCompat.setBackground(this, circle);
        // This is 4 dp in pixels: at density 2.0 the view is raised by 8 px.
        ViewCompat.setElevation(this, 4 * getResources().getDisplayMetrics().density);
    }
}
