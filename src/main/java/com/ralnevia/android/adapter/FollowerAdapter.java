/*
 * Binds the followers list. Each row shows a FollowWrapper from a list that the adapter shares
 * with its caller. addPersons wraps each further person with FollowWrapper.createFollowed and
 * appends it. The state label is shown only when the wrapper's followed flag is set.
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
import com.ralnevia.android.R;
import com.ralnevia.android.meta.FollowWrapper;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkUtils;

import java.util.List;

/**
 * Rows of the followers list: avatar, name and whether the person follows the current user.
 */
public class FollowerAdapter extends RecyclerView.Adapter<FollowerAdapter.ViewHolder> {

    /**
     * The caller's list is kept, not copied: addPersons grows it, and changes the caller makes
     * elsewhere show up at the next bind.
     */
    private final List<FollowWrapper> items;
    private final LayoutInflater inflater;

    public FollowerAdapter(List<FollowWrapper> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /** Appends a further page of followers. */
    public void addPersons(RemarkProtos.Person[] persons) {
        int start = items.size();
        for (RemarkProtos.Person person : persons) {
            items.add(FollowWrapper.createFollowed(person));
        }
        // The new rows start at the old size. For example, with 20 rows and a page of 10 persons,
        // rows 20 to 29 are reported as inserted, so existing rows are not rebound.
        notifyItemRangeInserted(start, persons.length);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.remark_follower_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FollowWrapper item = items.get(position);
        // The avatar URL is the profile photo with "!150webp" appended.
        holder.avatar.setImageURI(Uri.parse(item.person.profilePhoto + "!150webp"));
        holder.name.setText(RemarkUtils.getDisplayName(item.person));
        // GONE rather than INVISIBLE, so rows without the label give up its space.
        holder.state.setVisibility(item.followed ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView name;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.follower_avatar);
            name = (TextView) itemView.findViewById(R.id.follower_name);
            state = (TextView) itemView.findViewById(R.id.follower_state);
        }
    }
}
