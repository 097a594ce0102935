/*
 * Shows the chat list in a RecyclerView and keeps it in step with chat deletions broadcast through
 * ModelBroadcaster. The constructor sorts the given list in place, newest first, registers for
 * ChatPB events and adds a placeholder row if the list is empty; unregister undoes the
 * registration. Each row's view type is a layout resource id, which onCreateViewHolder inflates
 * directly. onBindViewHolder fills every row except the placeholder.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevia.android.R;
import com.ralnevia.android.TimeStamp;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.ModelListener;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder>
        implements ModelListener<RemarkProtos.ChatPB> {
    private static final String TAG = ChatAdapter.class.getSimpleName();

    private List<Chat> chats = new ArrayList<>();
    private Context context;
    private int backgroundResId;

    public ChatAdapter(List<Chat> chats, Context context) {
        // The caller's list object is kept, so the sort below and later removals change it for the
        // caller too.
        this.chats = chats;
        this.context = context.getApplicationContext();

        Collections.sort(this.chats, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareChats((Chat) o1, (Chat) o2);
            }

            public int compareChats(Chat o1, Chat o2) {
                // Sorts by endTime, largest first: for endTimes 100 and 300 this returns 200, so
                // the chat ending at 300 comes first.
                return o2.endTime - o1.endTime;
            }
        });
        ModelBroadcaster.getInstance(context).register(this);
        ensurePlaceholder();

        // Reads the theme's selectable background once, so read rows can restore it on a holder
        // that last showed an unread chat.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        backgroundResId = a.getResourceId(0, 0);
        a.recycle();
    }

    /**
     * Adds a placeholder row only when no rows are left, and tells the list of it.
     */
    private void ensurePlaceholder() {
        if (chats.size() == 0) {
            chats.add(new Chat(R.layout.chat_item_placeholder));
            notifyItemInserted(0);
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return chats.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // Placeholder rows carry no chat, so they are left as inflated.
        if (chats.get(position).getViewType() != R.layout.chat_item_placeholder) {
            RemarkProtos.ChatPB chat = chats.get(position).chatInfo;
            holder.setChat(chats.get(position));

            RemarkProtos.Person chatWith = chat.chatWith;
            if (chatWith != null) {
                holder.getNameView().setText(RemarkUtils.getDisplayName(chatWith));
                holder.getAvatarCountDown().setImageURI(Uri.parse(chatWith.profilePhoto + "!150webp"));
            }

            String status_hint = "";
            if (chats.get(position).status == MessageStatus.MESSAGE_STATUS_SEND_FAILED) {
                status_hint = context.getString(R.string.hint_send_failed);
            }

            // The color is an ARGB int, and dropping the first two hex digits removes alpha, so
            // 0xFFE53935 gives "e53935" for the font tag.
            String hexColor = Integer.toHexString(
                    context.getResources().getColor(R.color.red_error)).substring(2);
            // The failure hint is empty unless sending failed; it is drawn in red ahead of the
            // first line of the chat title.
            holder.getLastMessageView().setText(Html.fromHtml(String.format("<font color='#%s'>%s</font>%s", hexColor, status_hint, firstLine(chats.get(position).title))));
            holder.getTimeView().setText(new TimeStamp.TimeStampBuilder(context)
                    .setSeconds(chats.get(position).endTime)
                    .setType(TimeStamp.TimeStampType.TIME_STAMP_TYPE_CHAT)
                    .build().format());

            // Sets the unread count.
            if (chats.get(position).startTime >= 1) {
                holder.getUnreadView().setVisibility(View.VISIBLE);
                // startTime holds the count here: 0 hides the badge, 1 to 99 is shown as is, and
                // 100 or more shows "99+".
                if (chats.get(position).startTime >= 100) {
                    holder.getUnreadView().setText(String.valueOf("99+"));
                } else {
                    holder.getUnreadView().setText(String.valueOf(chats.get(position).startTime));
                }
            } else {
                holder.getUnreadView().setVisibility(View.INVISIBLE);
            }

            // Unread chats get the highlighted background and a line naming the sender with the
            // message count; otherwise the normal background and layout are restored, since a
            // recycled holder may have shown an unread chat.
            if (chats.get(position).unread) {
                holder.getRootLayout().setBackgroundResource(R.drawable.chat_item_unread_remark_background);
                holder.getGroupLayout().setVisibility(View.GONE);
                holder.getMemberCountView().setVisibility(View.VISIBLE);
                holder.getMemberCountView().setText(String.format(context.getString(R.string.hint_unread_message),
                        RemarkUtils.getDisplayName(chatWith),
                        chats.get(position).messages.size()));
            } else {
                holder.getRootLayout().setBackgroundResource(backgroundResId);
                holder.getGroupLayout().setVisibility(View.VISIBLE);
                holder.getMemberCountView().setVisibility(View.GONE);
            }

            holder.getAvatarCountDown().setChatPB(chats.get(position).chatInfo);
        }
    }

    /**
     * Keeps the text before the first platform line separator and marks the cut with "...":
     * "hi\nthere" gives "hi..." where the separator is "\n". Text without a separator, or null,
     * comes back unchanged.
     */
    private String firstLine(String str) {
        if (str != null && str.contains(System.getProperty("line.separator"))) {
            String[] msg = str.split(System.getProperty("line.separator"));
            return msg[0] + "...";
        } else {
            return str;
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Creations and updates are ignored; only deletions change the list.
     */
    @Override
    public void onCreate(RemarkProtos.ChatPB data) {
    }

    @Override
    public void onDelete(RemarkProtos.ChatPB data) {
        if (data != null && chats != null) {
            Logger.debug(TAG, "onDelete " + data.chatId);
            int nChat = chats.size();
            // Removes only the first row whose chatId matches, tells the list, then adds the
            // placeholder if that was the last row.
            for (int i = 0; i < nChat; i += 1) {
                RemarkProtos.ChatPB chat = chats.get(i).chatInfo;
                if (chat != null && chat.chatId.equals(data.chatId)) {
                    chats.remove(i);
                    notifyItemRemoved(i);
                    ensurePlaceholder();
                    break;
                }
            }
        }
    }

    @Override
    public void onUpdate(RemarkProtos.ChatPB data) {
    }

    /**
     * Pairs with the registration in the constructor; call it when the list goes away so
     * broadcasts stop reaching this adapter.
     */
    public void unregister() {
        ModelBroadcaster.getInstance(context).unregister(this);
    }

    @Override
    public Class<RemarkProtos.ChatPB> getModelClass() {
        return RemarkProtos.ChatPB.class;
    }
}
