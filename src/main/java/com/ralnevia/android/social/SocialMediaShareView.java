/*
 * Wraps a SocialMediaGridView inflated from a layout and passes its listener and disabled flag
 * straight through to it, so callers never touch the grid directly.
 */
package com.ralnevia.android.social;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ralnevia.android.R;

public class SocialMediaShareView extends FrameLayout {

    private SocialMediaGridView gridView;

    public SocialMediaShareView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SocialMediaShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SocialMediaShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflates into this frame; the layout must hold a SocialMediaGridView with this id, or
        // the cast fails or the setters below hit a null grid.
        LayoutInflater.from(context).inflate(R.layout.social_media_view, this, true);
        gridView = (SocialMediaGridView)findViewById(R.id.social_media_view_grid);
    }

    /**
     * Delegates to the grid, so the tap rules are those of SocialMediaGridView.
     */
    public void setSocialMediaEventListener(SocialMediaGridView.SocialMediaEventListener listener) {
        gridView.setSocialMediaEventListener(listener);
    }

    public void setDisabled(boolean disabled) {
        gridView.setDisabled(disabled);
    }
}
