/*
 * Holds one chat row and handles taps on it. Views are looked up and listeners set only when the
 * inflated root has the id root_layout; a row whose root has another id keeps null views and no
 * listeners. ChatAdapter calls setChat while binding, and both handlers read that chat: a tap
 * opens it, and a long press offers to delete it.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevia.android.Analytics;
import com.ralnevia.android.ChatActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkActivity;
import com.ralnevia.android.ShortcutHelper;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.widget.AvatarCountDownView;

public class ChatViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener,
        View.OnLongClickListener {

    private RelativeLayout rootLayout;
    private AvatarCountDownView avatarCountDown;
    private TextView nameView;
    private TextView lastMessageView;
    private TextView timeView;
    private TextView unreadView;
    private TextView memberCountView;
    private RelativeLayout groupLayout;

    private Chat chat;

    public ChatViewHolder(View itemView) {
        super(itemView);

        // Rows whose root has another id skip the lookups and listeners below.
        if (itemView.getId() == R.id.root_layout) {
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_layout);
            avatarCountDown = (AvatarCountDownView) itemView.findViewById(R.id.avatar_count_down);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            lastMessageView = (TextView) itemView.findViewById(R.id.last_message_view);
            timeView = (TextView) itemView.findViewById(R.id.time_view);
            unreadView = (TextView) itemView.findViewById(R.id.unread_count_view);
            memberCountView = (TextView) itemView.findViewById(R.id.order_avatar_count_view);
            groupLayout = (RelativeLayout) itemView.findViewById(R.id.order_avatar_count_layout);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
    }

    public AvatarCountDownView getAvatarCountDown() {
        return avatarCountDown;
    }

    public TextView getNameView() {
        return nameView;
    }

    public TextView getLastMessageView() {
        return lastMessageView;
    }

    public TextView getTimeView() {
        return timeView;
    }

    @Override
    public void onClick(View v) {
        // The chat is marked read in the database before either screen opens.
        RemarkDbHelper.markChatRead(v.getContext(), chat.chatInfo);

        // An unread chat opens its messages in RemarkActivity and clears its notification; a read
        // chat opens in ChatActivity.
        if (chat.unread) {
            RemarkActivity.startWithMessages(v.getContext(),
                    chat.messages,
                    3, chat);
            ShortcutHelper.cancelChatNotification(v.getContext(), chat.chatInfo.chatId);
        } else {
            ChatActivity.launch(v.getContext(), chat);
        }
    }

    public TextView getUnreadView() {
        return unreadView;
    }

    /**
     * Confirms deletion in a dialog that can be cancelled; on confirm the row is deleted from the
     * database, then a delete broadcast goes out and the adapter drops the row in onDelete.
     */
    @Override
    public boolean onLongClick(final View v) {
        // Final so the dialog's listeners can use it after this method has returned.
        final Context context = v.getContext();
        new AlertDialog.Builder(v.getContext(), R.style.AppTheme_WarningDialog)
                .setTitle(R.string.title_delete_chat)
                .setMessage(String.format(v.getContext().getString(R.string.message_delete_chat),
                        RemarkUtils.getDisplayName(chat.chatInfo.chatWith)))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog, and the chat stays.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.hint_confirmation_chat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RemarkDbHelper.deleteChat(context, chat.chatInfo);
                        ModelBroadcaster.sendDelete(context, chat.chatInfo);
                        Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_CHAT,
                                Analytics.AnalyticsAction.ANALYTICS_ACTION_DELETE);
                    }
                })
                .setCancelable(true)
                .show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }


    /**
     * Must be called before the row can be tapped, since both click handlers read this chat.
     */
    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public TextView getMemberCountView() {
        return memberCountView;
    }

    public RelativeLayout getGroupLayout() {
        return groupLayout;
    }
}
