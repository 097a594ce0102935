package com.ralnevia.android.social;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnevia.android.R;
import com.ralnevia.android.util.RemarkUtils;

/**
 * The share targets as grid items. An item can be chosen (its view tagged with its SocialMedia)
 * only while the grid is enabled and the target app is installed; otherwise the view is tagged
 * with a Boolean and drawn faded.
 */
public class SocialMediaAdapter extends BaseAdapter {

    private final Context context;
    private final SocialMedia[] items = SocialMedia.values();
    private boolean disabled;

    public SocialMediaAdapter(Context context) {
        this.context = context;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        notifyDataSetChanged();
    }

    /** Whether the app the targets go through is on the device. */
    public boolean isAppInstalled() {
        // Checks only items[0], which answers for every target only while all of them share one
        // package.
        return RemarkUtils.isPackageInstalled(context, items[0].packageName);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public SocialMedia getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are. Every property below is set on each call, so
        // nothing carries over from an earlier position.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.social_media_item, parent, false));
        SocialMedia media = items[position];
        view.setText(media.labelRes);
        view.setCompoundDrawablesWithIntrinsicBounds(0, media.iconRes, 0, 0);
        boolean available = !disabled && RemarkUtils.isPackageInstalled(context, media.packageName);
        // Unavailable items are tagged Boolean.valueOf(disabled): TRUE when the grid is disabled,
        // FALSE when only the app is missing. This lets a click handler tell the two cases apart.
        view.setTag(available ? media : Boolean.valueOf(disabled));
        view.setAlpha(available ? 1f : 0.4f);
        return view;
    }
}
