/*
 * Draws a filled badge shape of a given square size in the red point colour, and can overlay the
 * unread count in bold 11sp text in the white background colour, centred horizontally. The shape's
 * own paint fills the background while a separate paint draws the text.
 */
package com.ralnevia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.TypedValue;

public class BadgeDrawable extends ShapeDrawable {

    private int unreadCount;
    private Paint paint;
    private int size;
    /**
     * Only style 1 draws the count; any other value draws the bare shape.
     */
    private int badgeStyle;

    public BadgeDrawable(Shape shape, int unreadCount, int size, Context context, int badgeStyle) {
        super(shape);
        this.unreadCount = unreadCount;
        this.size = size;
        this.badgeStyle = badgeStyle;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.background_white));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        getPaint().setAntiAlias(true);
        getPaint().setColor(context.getResources().getColor(R.color.redpoint_color));
        getPaint().setStyle(Paint.Style.FILL);

        setIntrinsicWidth(size);
        setIntrinsicHeight(size);
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        super.onDraw(shape, canvas, paint);
        if(badgeStyle == 1){
            // Counts of 100 or more show as "99+". The text is centred at size / 2 and its
            // baseline sits at size / 1.36, about 73% down; a size of 40 gives x 20 and a baseline
            // of about 29.4 pixels.
            String count = unreadCount >= 100 ? "99+" : String.valueOf(unreadCount);
            canvas.drawText(count, size / 2, (float) (size / 1.36), this.paint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
