/*
 * Shows emoji from EmojiAdapter in a centred grid and reports the picked one. initView sets the
 * column count, spacing, side padding, adapter and click listener. On a click, the Drawable shown
 * in the clicked cell is passed to the registered callback.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnevia.android.R;
import com.ralnevia.android.util.Logger;

public class EmojiGridView extends GridView implements AdapterView.OnItemClickListener {

    private static final String TAG = EmojiGridView.class.getSimpleName();

    private OnEmojiSelectedListener emojiCallback;

    public EmojiGridView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public EmojiGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public EmojiGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Screen width minus both side paddings, divided by the cell width. For example, (1080 - 2
        // × 24) / 96 = 10 with integer division.
        int numOfColumns = (context.getResources().getDisplayMetrics().widthPixels - context.
                getResources().getDimensionPixelSize(R.dimen.emoji_grid_side_padding) * 2) /
                context.getResources().getDimensionPixelSize(R.dimen.emoji_grid_cell_width);
        setNumColumns(numOfColumns);
        // This later call replaces the computed value, so the grid is laid out with five columns.
        setNumColumns(5);
        setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.emoji_grid_vertical_spacing));
        setGravity(Gravity.CENTER);
        setPadding(context.getResources().getDimensionPixelSize(R.dimen.emoji_grid_side_padding),
                0, context.getResources().getDimensionPixelSize(R.dimen.emoji_grid_side_padding), 0);
        EmojiAdapter emojiAdapter = new EmojiAdapter(context);
        setAdapter(emojiAdapter);
        setOnItemClickListener(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmojiGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Logger.debug(TAG, "onItemClick " + i);
        if (emojiCallback != null) {
            // The cast relies on the adapter's cell views being ImageViews; any other view type
            // would throw ClassCastException.
            ImageView imageView = (ImageView) view;
            emojiCallback.onEmojiSelected(imageView.getDrawable());
        }
    }

    public void setEmojiCallback(OnEmojiSelectedListener emojiCallback) {
        this.emojiCallback = emojiCallback;
    }

    /**
     * Receives the Drawable displayed in the clicked cell.
     */
    public interface OnEmojiSelectedListener {
        void onEmojiSelected(Drawable resourceId);
    }
}
