/*
 * Binds the chat members grid from GroupInfoItem cells. A cell is either a member, shown with
 * avatar and display name, or the footer, shown with the add icon and label. Tapping the footer
 * gathers the members from the current items at that moment and opens GroupPersonPickActivity with
 * them. Only the footer gets a click listener.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.GroupPersonPickActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of the chat members grid: each member's avatar and name, and the footer "+", which
 * opens the person picker with the members already in and kept.
 */
public class GroupInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<GroupInfoItem> items;
    private final Context context;

    public GroupInfoAdapter(List<GroupInfoItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used. As a result
        // the child views are looked up again on every bind.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.group_info_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GroupInfoItem item = items.get(position);
        SimpleDraweeView avatar = (SimpleDraweeView) holder.itemView.findViewById(R.id.group_info_item_avatar);
        TextView name = (TextView) holder.itemView.findViewById(R.id.group_info_item_name);
        if (item.isFooter()) {
            avatar.setImageURI(Uri.parse("res:///" + R.drawable.ic_group_add));
            name.setText(R.string.group_info_add);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The member list is built when the cell is tapped, not at bind time, so
                    // members added to the items later are included.
                    GroupPersonPickActivity.start(context, members(), true);
                }
            });
        } else {
            avatar.setImageURI(Uri.parse(item.getPerson().profilePhoto + "!150webp"));
            name.setText(RemarkUtils.getDisplayName(item.getPerson()));
            // Cells are recycled, so a member cell reusing the footer's holder would keep the
            // picker listener unless it is cleared here.
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Every item except the footer, in grid order. With no members it returns an empty list.
     */
    private ArrayList<RemarkProtos.Person> members() {
        ArrayList<RemarkProtos.Person> members = new ArrayList<>();
        for (GroupInfoItem item : items) {
            if (!item.isFooter()) {
                members.add(item.getPerson());
            }
        }
        return members;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
