/*
 * Shows social media items in a fixed four-column grid backed by a SocialMediaAdapter. Item taps
 * are ignored until a listener is set. A tapped view tagged with a SocialMedia is then passed to
 * the listener. A view tagged with a Boolean shows a "not installed" toast when the adapter
 * reports the app missing. The disabled state lives in the adapter, and this view only forwards
 * it.
 */
package com.ralnevia.android.social;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ralnevia.android.R;

public class SocialMediaGridView extends GridView {
    private static final String TAG = SocialMediaGridView.class.getSimpleName();
    /**
     * Created in init before setAdapter, so it is never null once a constructor returns.
     */
    protected SocialMediaAdapter adapter;
    private SocialMediaEventListener eventListener;

    public SocialMediaGridView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SocialMediaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SocialMediaGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SocialMediaGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Every constructor ends here; attrs and defStyleAttr are accepted but not read, so column
     * count and spacing come only from code and the dimension resource.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        adapter = new SocialMediaAdapter(context);
        setNumColumns(4);
        setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.social_media_item_vertical_spacing));
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "onItemClick");
                // With no listener set, a tap does nothing at all, including the toast branch
                // below.
                if (eventListener != null) {
                    // The view's tag decides the item kind: a SocialMedia tag is a selectable
                    // service, and any other tag type is checked next.
                    if (view.getTag() instanceof SocialMedia) {
                        SocialMedia media = (SocialMedia) view.getTag();
                        if (eventListener != null) {
                            eventListener.onSocialMediaSelected(media);
                        }
                    } else if (view.getTag() instanceof Boolean && !adapter.isAppInstalled()) {
                        Toast.makeText(getContext(), R.string.prompt_app_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void setSocialMediaEventListener(SocialMediaEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Stored only in the adapter, which decides how the disabled state affects the items.
     */
    public void setDisabled(boolean disabled) {
        adapter.setDisabled(disabled);
    }

    public interface SocialMediaEventListener {
        public void onSocialMediaSelected(SocialMedia socialMedia);
    }
}
