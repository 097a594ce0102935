/*
 * Caps the height this RelativeLayout can be measured at, read from the max_height attribute or a
 * default dimension. It shrinks the height in the measure spec before RelativeLayout measures its
 * children.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralnevia.android.R;

public class MaxHeightRelativeLayout extends RelativeLayout {

    private int maxHeight;

    public MaxHeightRelativeLayout(Context context) {
        super(context);
        readAttributes(null, context);
    }

    public MaxHeightRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, context);
    }

    public MaxHeightRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs, context);
    }

    /**
     * With null attrs, as from the one-argument constructor, max_height is unset and
     * R.dimen.max_height_default is used.
     */
    private void readAttributes(AttributeSet attrs, Context context) {
        TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.MaxHeightRelativeLayout);

        maxHeight = typedArray.getDimensionPixelSize(R.styleable
                .MaxHeightRelativeLayout_max_height, context.getResources()
                .getDimensionPixelSize(R.dimen.max_height_default));
    }

    /**
     * Only the size is clamped, and the mode is kept. With a 500 cap, an AT_MOST 800 spec becomes
     * AT_MOST 500, while a 300 spec passes unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int finalHeightSize = originalHeight > maxHeight ? maxHeight : originalHeight;

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeightSize, heightMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
