/*
 * A FrameLayout that holds sticker views. addEmoji wraps a Drawable in an EmojiImageView, adds it
 * centred at a fixed square size and then calls an internal hook. Each child moves itself by
 * changing its margins in this layout and removes itself from this parent when dropped on the
 * delete button.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ralnevia.android.R;

public class EmojiView extends FrameLayout {

    private static final String TAG = EmojiView.class.getSimpleName();

    private int imageSize;

    public EmojiView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public EmojiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Read once; every new sticker starts at this square size until scaling replaces its
        // layout width and height.
        imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.emoji_sticker_size);
        setDrawingCacheEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmojiView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    public void addEmoji(Drawable drawable) {
        EmojiImageView imageView = new EmojiImageView(getContext());
        imageView.setImageDrawable(drawable);
        // FrameLayout.LayoutParams extends MarginLayoutParams, which EmojiImageView's drag code
        // casts to. With centre gravity, a positive leftMargin shifts the child right from the
        // centre.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
        params.gravity = Gravity.CENTER;
        addView(imageView, params);

        onEmojiImageAdded(imageView);
    }

    private void onEmojiImageAdded(EmojiImageView imageView) {

    }
}
