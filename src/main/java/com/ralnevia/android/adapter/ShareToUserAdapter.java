/*
 * Lists share targets from ShareToUser entries, each with a view type that is a layout id inflated
 * as is. A label entry is bound as a plain TextView, and a person entry as an avatar and a name.
 * Tapping a person calls shareTo, which builds the one-to-one chat record and sends the share text
 * as a message when there is one. It then opens that chat and finishes the hosting activity.
 */
package com.ralnevia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnevia.android.ChatActivity;
import com.ralnevia.android.MessageSender;
import com.ralnevia.android.R;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.meta.ShareToUser;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The share targets: label rows and person rows (the item's view type is its layout). Tapping a
 * person sends them the shared text as a chat message and opens the chat.
 */
public class ShareToUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final List<ShareToUser> users;
    /**
     * May be null; a tap then only opens the chat, without sending anything.
     */
    private final CharSequence shareText;

    public ShareToUserAdapter(Context context, List<ShareToUser> users, CharSequence shareText) {
        this.context = context;
        this.users = users;
        this.shareText = shareText;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the person
        // row's views are looked up by id at bind time.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ShareToUser user = users.get(position);
        if (user.getPerson() == null) {
            ((TextView) holder.itemView).setText(user.getLabel());
            return;
        }
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.share_to_user_avatar))
                .setImageURI(Uri.parse(user.getPerson().profilePhoto + "!150webp"));
        ((TextView) holder.itemView.findViewById(R.id.share_to_user_name))
                .setText(RemarkUtils.getDisplayName(user.getPerson()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(user.getPerson());
            }
        });
    }

    /**
     * Builds the text message as the chat screen does (chat id: the smaller user id first) and
     * sends it, then opens that chat.
     */
    private void shareTo(RemarkProtos.Person person) {
        RemarkProtos.ChatPB chatPB = new RemarkProtos.ChatPB();
        // With user 42 and person 7 this gives 7_42 from either side, so both users reach the same
        // chat.
        chatPB.chatId = Math.min(UserSession.userId, person.id) + "_" + Math.max(UserSession.userId, person.id);
        chatPB.chatWith = person;
        if (shareText != null) {
            RemarkProtos.MessagePB message = new RemarkProtos.MessagePB();
            // String concatenation, not addition: millis 1000, user 42 and person 7 give 1000427.
            message.messageId = "" + System.currentTimeMillis() + UserSession.userId + person.id;
            message.chatId = chatPB.chatId;
            message.message = shareText.toString();
            // Message times are whole seconds, narrowed to int.
            message.time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            message.fromPerson = UserSession.person;
            message.toPerson = person;
            message.type = RemarkProtos.MESSAGE_TYPE_NORMAL;
            message.isRead = true;
            MessageSender.create(context, message).send();
            // Set only when a message went out; otherwise the chat's time keeps its default.
            chatPB.time = message.time;
        }
        Chat chat = new Chat();
        chat.chatInfo = chatPB;
        ChatActivity.launch(context, chat);
        // Finishing removes the share screen from the back stack; a context that is not an
        // Activity is left as it is.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return users.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
