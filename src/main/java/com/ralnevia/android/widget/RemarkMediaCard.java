/*
 * Inflates the media card layout into this FrameLayout and keeps references to its texture, poster
 * and loading-progress children; the class does nothing beyond that binding.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.R;

/**
 *  This is the video card with a texture, a poster and a loading progress.
 */
public class RemarkMediaCard extends FrameLayout {

    private TextureView textureView;
    private SimpleDraweeView posterView;
    private VideoLoadingProgress loadingProgress;



    /**
     * There is no one-argument constructor, so the card needs an AttributeSet, as when built from
     * XML; this constructor passes a defStyleAttr of 0.
     */
    public RemarkMediaCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemarkMediaCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // The layout must hold views of these types under these ids, or the casts below fail.
        LayoutInflater.from(context).inflate(R.layout.remark_media_card, this, true);
        textureView = (TextureView) findViewById(R.id.texture);
        posterView = (SimpleDraweeView) findViewById(R.id.video_poster);
        loadingProgress = (VideoLoadingProgress) findViewById(R.id.loading_progress);

    }

}
