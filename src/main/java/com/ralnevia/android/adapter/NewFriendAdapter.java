/*
 * Binds the new friends list, one check box per FriendRequestInfo. The box text is the requester's
 * display name over the request message. A row whose status is ADDED is bound checked and
 * disabled. Checking any other row queues a friend request through
 * RemarkIntentService.sendFriendRequest, marks the person as added in the database, sets the
 * in-memory status to ADDED, and disables the box.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ralnevia.android.FriendRequestInfo;
import com.ralnevia.android.FriendRequestStatus;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;

import java.util.List;

/**
 * The new friends: one check box row per person, named with the message of their request.
 * Checking a row of status ADD sends that person a friend request (as the notification's Add
 * action does) and marks the row ADDED; an ADDED row stays checked and can no longer change.
 */
public class NewFriendAdapter extends RecyclerView.Adapter<ChatListItemHolder> {
    private final Context context;
    private final List<FriendRequestInfo> newFriends;

    public NewFriendAdapter(Context context, List<FriendRequestInfo> newFriends) {
        this.context = context;
        this.newFriends = newFriends;
    }

    @Override
    public ChatListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the layout resource id, which getItemViewType returns, so it is
        // inflated directly and also passed to the holder.
        return new ChatListItemHolder(LayoutInflater.from(context).inflate(viewType, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(ChatListItemHolder holder, int position) {
        final FriendRequestInfo newFriend = newFriends.get(position);
        final RemarkProtos.Person person = newFriend.getFriendRequest().requestPerson;
        boolean added = newFriend.getStatus() == FriendRequestStatus.FRIEND_REQUEST_STATUS_ADDED;
        // The old listener is removed before setChecked. Otherwise rebinding a recycled holder
        // would fire the previous row's listener and send that person a request.
        holder.getCheckBox().setOnCheckedChangeListener(null);
        holder.getCheckBox().setText(RemarkUtils.getDisplayName(person) + "\n"
                + newFriend.getFriendRequest().message);
        holder.getCheckBox().setChecked(added);
        holder.getCheckBox().setEnabled(!added);
        // The row as well as the box is disabled for ADDED rows, so the row can't be used to
        // change an added request.
        holder.itemView.setEnabled(!added);
        holder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking does nothing; for a row that was not added yet, checking is the only
                // change handled.
                if (isChecked) {
                    RemarkIntentService.sendFriendRequest(context, person);
                    RemarkDbHelper.markFriendAdded(context, person);
                    // The in-memory status is set as well as the database row, so the row is bound
                    // checked and disabled again when it scrolls back into view.
                    newFriend.setStatus(FriendRequestStatus.FRIEND_REQUEST_STATUS_ADDED);
                    buttonView.setEnabled(false);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses this one layout.
        return R.layout.new_friend_item;
    }

    @Override
    public int getItemCount() {
        return newFriends.size();
    }
}
