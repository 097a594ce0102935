/*
 * Holds the views of one contact row, so ContactsAdapter looks them up once per inflated row and
 * reuses them each time the row is recycled.
 */
package com.ralnevia.android.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class ContactViewHolder {
    public SimpleDraweeView avatarView;
    public TextView nameText;
    public TextView phoneText;
    public Button actionButton;
    public View actionContainer;
}
