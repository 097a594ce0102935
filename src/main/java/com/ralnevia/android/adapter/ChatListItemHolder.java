/*
 * Holds the views of one row for several list layouts, chosen by the layout id passed as viewType.
 * Only the views of that layout are looked up, so the getters return null for the others. On
 * new-friend and picker rows, a tap anywhere on the row flips the check box.
 */
package com.ralnevia.android.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.R;

public class ChatListItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private SimpleDraweeView avatar;
    private TextView titleView;
    private CheckBox checkBox;
    private int viewType;
    private TextView labelView;

    public ChatListItemHolder(View itemView, int viewType) {
        super(itemView);
        this.viewType = viewType;

        // A layout not listed here leaves every view null and sets no click listener.
        switch (viewType) {
            case R.layout.new_friend_item:
                checkBox = (CheckBox) itemView.findViewById(R.id.new_friend_check_box);
                itemView.setOnClickListener(this);
                break;

            case R.layout.label_item:
                labelView = (TextView) itemView.findViewById(R.id.label);
                break;

            case R.layout.send_to_feed_select_row:
                // This row gets a check box but no row click listener, so only a tap on the box
                // itself toggles it.
                checkBox = (CheckBox) itemView.findViewById(R.id.picker_list_item_check_box);
                break;

            case R.layout.people_select_list_row:
            case R.layout.picker_friend_item:
                checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.picker_list_item_check_box);
                avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
                titleView = (TextView) itemView.findViewById(R.id.title);
                titleView.setTextColor(itemView.getResources().getColor(R.color.primary_text));
                itemView.setOnClickListener(this);
                break;
        }
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public SimpleDraweeView getAvatar() {
        return avatar;
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        // Flips the box; rows without one ignore the click.
        if (checkBox != null) {
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(true);
            }
        }
    }
}
