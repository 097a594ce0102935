/*
 * Holds one friend-request row's views, looked up once in getView and kept as the row's tag so
 * recycled rows can reuse them.
 */
package com.ralnevia.android.adapter;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class FriendRequestHolder {
    public TextView titleView;
    public TextView messageView;
    public SimpleDraweeView avatarView;
    public ImageButton acceptButton;
    public ImageButton rejectButton;
    public TextView statusView;
    public Button deleteButton;
}
