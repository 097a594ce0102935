/*
 * Backs a RecyclerView of chat messages. It keeps its own time-sorted copy of ChatMessage items,
 * picks each row's layout resource from the message type and sender, and lets MessageRenderer fill
 * the row while it lays out timestamps, dividers and padding from neighbouring rows. Through
 * ModelBroadcaster it listens for new and deleted MessagePB objects and for smile responses. As a
 * Handler.Callback it receives send responses, which set a message's status in memory and through
 * RemarkDbHelper. Each bound ChatMessage keeps a reference to its MessageViewHolder, which the
 * layout helpers and response handling use to reach the row's views, and the constructor's two
 * registrations stay active until unregister is called.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.ralnevia.android.MessageSender;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkPostManager;
import com.ralnevia.android.TimeStamp;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.ModelListener;
import com.ralnevia.android.message.payload.ResponsePayload;
import com.ralnevia.android.message.payload.SmilePayload;
import com.ralnevia.android.message.payload.SmileResponsePayload;
import com.ralnevia.android.meta.ChatMessage;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> implements Handler.Callback, ModelListener<MessagePB> {

    private static final String TAG = MessageAdapter.class.getSimpleName();

    private Context context;
    /**
     * This is the adapter's own list. The constructor copies the sorted input into it, and every
     * lookup, insert and removal works on this list so positions match what the RecyclerView was
     * told.
     */
    private List<ChatMessage> messages = new ArrayList<>();

    /**
     * Registered with ModelBroadcaster alongside the adapter itself. On an update it marks the
     * first remark message whose remark id equals the payload's message id as smiled and refreshes
     * just that row; delete and create events are ignored.
     */
    private ModelListener<SmileResponsePayload> smileListener = new ModelListener<SmileResponsePayload>() {
        @Override
        public void onUpdate(SmileResponsePayload data) {
            Logger.debug(TAG, "onUpdate Smile");
            final int count = messages.size();
            for (int i = 0; i < count; i++) {
                final ChatMessage chatMessage = messages.get(i);
                // Skips null entries and any message that is not a remark, since only remark
                // messages are matched against the payload.
                if (chatMessage == null || chatMessage.getMessage() == null || chatMessage.getMessage().type != RemarkProtos.MESSAGE_TYPE_REMARK) {
                    continue;
                }

                final RemarkProtos.RemarkPB remarkPB = chatMessage.getMessage().remark;
                if (remarkPB == null || data == null || !remarkPB.id.equals(data.getMessageId()))
                    continue;

                Logger.debug(TAG, "smile update");
                chatMessage.setSmile(true);
                notifyItemChanged(i);
                break;
            }
        }

        @Override
        public void onDelete(SmileResponsePayload data) {

        }

        @Override
        public void onCreate(SmileResponsePayload data) {

        }

        @Override
        public Class<SmileResponsePayload> getModelClass() {
            return SmileResponsePayload.class;
        }
    };

    /**
     * Sorts the caller's list in place by ascending message time before copying it, so the
     * argument is reordered as a side effect; e.g. times 30, 10, 20 end up as 10, 20, 30 in both
     * lists.
     */
    public MessageAdapter(List<ChatMessage> messages, Context context) {
        this.context = context;

        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage lhs, ChatMessage rhs) {
                return lhs.getMessage().time - rhs.getMessage().time;
            }
        });

        this.messages.addAll(messages);

        // Both registrations keep this adapter in the broadcaster until unregister() runs.
        ModelBroadcaster.getInstance(context).register(this);
        ModelBroadcaster.getInstance(context).register(smileListener);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout resource id chosen by getItemViewType, so it is inflated directly
        // and also kept in the holder.
        return new MessageViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(viewType, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder vh, int position) {
        vh.bindMessage(messages.get(position));
        // The holder is stored on the message before the helpers below run, because
        // updateTimeStamp and updateDividers reach the row's views through getViewHolder().
        messages.get(position).setViewHolder(vh);
        // Time-header rows get only bindMessage. Every other row is rendered, and only incoming
        // and outgoing rows also get timestamp and divider layout.
        if (vh.getLayoutId() != R.layout.message_time) {
            MessageRenderer.renderMessage(context, vh, messages.get(position));
            if (vh.getItemViewType() == R.layout.message_item_incoming
                    || vh.getItemViewType() == R.layout.message_item_outgoing) {
                updateTimeStamp(position);
                updateDividers(position);
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vh.getItemView().getLayoutParams();
            // The first row gets a 12dp top margin converted to pixels (24px at a density of 2.0).
            // Any other row resets it to 0, which matters because holders move between positions.
            if (position == 0) {
                layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            } else {
                layoutParams.topMargin = 0;
            }

            vh.getItemView().setLayoutParams(layoutParams);

        }
    }

    /**
     * Decides whether a row starts a new group: a normal message right after a normal message from
     * the same person id joins the previous group. Grouped rows get an invisible 8px divider, no
     * top padding and half of chat_message_padding below; e.g. with 16px padding the bottom
     * becomes 8px. The last row always ends with the full padding.
     */
    private void updateDividers(int position) {
        boolean hasMarginTop = true;
        MessagePB curr = messages.get(position).getMessage();
        if (position >= 1) {
            MessagePB previous = messages.get(position - 1).getMessage();
            if (curr != null && previous != null && curr.fromPerson != null && previous.fromPerson != null) {
                if (curr.type == RemarkProtos.MESSAGE_TYPE_NORMAL && previous.type == RemarkProtos.MESSAGE_TYPE_NORMAL && curr.fromPerson.id == previous.fromPerson.id) {
                    hasMarginTop = false;
                }
            }
        }

        messages.get(position).getViewHolder().getDividerView().setVisibility(hasMarginTop ? View.VISIBLE : View.INVISIBLE);

        ViewGroup.LayoutParams params = messages.get(position).getViewHolder().getDividerView().getLayoutParams();
        params.height = hasMarginTop ? context.getResources().getDimensionPixelSize(R.dimen.divider) : 8;
        messages.get(position).getViewHolder().getDividerView().setLayoutParams(params);

        final View itemView = messages.get(position).getViewHolder().getItemView();
        int paddingTop = 0;
        int paddingBottom = 0;
        if (hasMarginTop) {
            paddingTop = context.getResources().getDimensionPixelSize(R.dimen.chat_message_padding);
            paddingBottom = 0;
        } else {
            paddingTop  = 0;
            paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.chat_message_padding) / 2;
        }

        if (position == getItemCount() - 1) {
            paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.chat_message_padding);
        }

        itemView.setPadding(itemView.getPaddingLeft(), paddingTop, itemView.getPaddingRight(), paddingBottom);
    }


    /**
     * Shows a timestamp under a row when the next message is from a different person, when a
     * remark follows a normal message, or when the row is the last one and holds a normal message.
     * For example, with normal messages from A, A, B, only rows 1 and 2 show a time, because row 0
     * is followed by the same sender.
     */
    private void updateTimeStamp(int position) {
        boolean showTimeStamp = false;
        final MessagePB current = messages.get(position).getMessage();
        final MessagePB next;
        if (position + 1 < getItemCount()) {
            next = messages.get(position + 1).getMessage();
        } else {
            next = null;
        }

        // With no next message, as on the last row, the decision is left to the last-row rule
        // below.
        if (next != null && next.fromPerson != null && current != null) {
            if (next.fromPerson.id != current.fromPerson.id || (next.type == RemarkProtos.MESSAGE_TYPE_REMARK && current.type == RemarkProtos.MESSAGE_TYPE_NORMAL)) {
                showTimeStamp = true;
            }
        }

        if (current != null && current.type == RemarkProtos.MESSAGE_TYPE_NORMAL && position == getItemCount() - 1) {
            showTimeStamp = true;
        }

        final TextView timeStampView = messages.get(position).getViewHolder().getTimeStampView();
        if (showTimeStamp && current != null) {
            // current.time is passed to TimeStamp as seconds and formatted in the message style.
            timeStampView.setText(new TimeStamp.TimeStampBuilder(context)
                    .setSeconds(current.time)
                    .setType(TimeStamp.TimeStampType.TIME_STAMP_TYPE_MESSAGE)
                    .build()
                    .format());
            timeStampView.setVisibility(View.VISIBLE);
        } else {
            timeStampView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Appends without re-sorting, so the new message becomes the last row whatever its time. A
     * remark from someone other than the current user is flagged as an unread new remark.
     */
    public void addMessage(ChatMessage message) {
        messages.add(message);
        if (message.getMessage().type == RemarkProtos.MESSAGE_TYPE_REMARK) {
            if (!UserSession.isCurrentUser(message.getMessage().fromPerson)) {
                message.setUnReadNewRemark(true);
            }
        }
        notifyItemInserted(messages.size() - 1);
        // The former last row is refreshed because its timestamp and bottom padding depend on
        // whether a row follows it.
        notifyItemChanged(messages.size() - 2);
    }

    /**
     * Returns a layout resource id that onCreateViewHolder inflates as is. Expired headers use
     * message_time; normal and remark messages use the outgoing layout when the sender id equals
     * UserSession.userId and the incoming one otherwise. Both screenshot types use the notice
     * layout, and any other type uses the empty item layout.
     */
    @Override
    public int getItemViewType(int position) {
        MessagePB messagePB = messages.get(position).getMessage();

        final int type;

        if (messages.get(position).isExpiredHeader()) {
            type = R.layout.message_time;
        } else {
            switch (messagePB.type) {
                case RemarkProtos.MESSAGE_TYPE_NORMAL: {
                    if (messagePB.fromPerson.id == UserSession.userId){
                        type = R.layout.message_item_outgoing;
                    } else {
                        type = R.layout.message_item_incoming;
                    }
                }
                break;

                case RemarkProtos.MESSAGE_TYPE_REMARK: {
                    if (messagePB.fromPerson.id == UserSession.userId){
                        type = R.layout.message_item_outgoing;
                    } else {
                        type = R.layout.message_item_incoming;
                    }
                }
                break;

                case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK:
                case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_CHAT: {
                    type = R.layout.message_item_notice;
                }
                break;

                default:
                    type = R.layout.message_empty_item;

            }
        }

        return type;
    }

    @Override
    public void onUpdate(MessagePB messagePB) {
    }

    /**
     * Removes the first message whose messageId matches or, when either side has no messageId,
     * whose time is equal.
     */
    @Override
    public void onDelete(MessagePB messagePB) {
        if (messagePB == null)
            return;

        int count = messages.size();
        // Each match removes the row and returns at once, so the loop never reads past the
        // shortened list with its stale count.
        for (int i = 0; i < count; i++) {
            if (messagePB.messageId != null && messagePB.messageId.equals(messages.get(i).getMessage().messageId)) {
                messages.remove(i);
                notifyItemRemoved(i);
                return;
            }
            if ((messagePB.messageId == null || messages.get(i).getMessage().messageId == null)
                    && messagePB.time == messages.get(i).getMessage().time) {
                messages.remove(i);
                notifyItemRemoved(i);
                return;
            }

        }
    }

    /**
     * Wraps an incoming MessagePB as an already-sent ChatMessage and appends it through
     * addMessage; null input is ignored.
     */
    @Override
    public void onCreate(MessagePB messagePB) {
        if (messagePB == null)
            return;

        addMessage(ChatMessage.create(messagePB, null, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS, false, null, false, false));
    }

    /**
     * Undoes both registrations made in the constructor.
     */
    public void unregister() {
        ModelBroadcaster.getInstance(context).unregister(this);
        ModelBroadcaster.getInstance(context).unregister(smileListener);
    }

    @Override
    public Class<MessagePB> getModelClass() {
        return MessagePB.class;
    }

    /**
     * Handles send responses by finding the message whose messageId equals the payload's message
     * id and updating its status in memory, in its row if bound, and through RemarkDbHelper. It
     * returns false on every path, so under Handler's contract the handler's own handleMessage
     * still runs.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;

        if (messages == null)
            return false;

        final int count = messages.size();

        for (int i = 0; i < count; i++) {
            final ChatMessage chatMessage = messages.get(i);

            if (msg.obj instanceof ResponsePayload) {
                ResponsePayload payload = (ResponsePayload) msg.obj;
                if (chatMessage.getMessage() != null && chatMessage.getMessage().messageId.equals(payload.getMessage().getMessageId())) {
                    // Screenshot notices are only marked sent in the database, whatever the
                    // response code, and the method returns without touching any row.
                    if (chatMessage.getMessage().type == RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK || chatMessage.getMessage().type == RemarkProtos.MESSAGE_TYPE_SCREENSHOT_CHAT) {
                        RemarkDbHelper.markMessageStatus(context, chatMessage.getMessage().messageId, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);
                        return false;
                    }
                    final MessageViewHolder holder = chatMessage.getViewHolder();
                    // A holder counts as bound only while its adapter position still equals this
                    // index. A recycled holder now showing another message is left alone.
                    final boolean bound = holder != null && holder.getAdapterPosition() == i;
                    // Codes 200 and 202 count as success; any other code marks the message failed.
                    if (payload.getCode() == 200 || payload.getCode() == 202) {
                        chatMessage.setStatus(MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);
                        chatMessage.setSender(null);
                        if (bound) {
                            holder.onUpdate(chatMessage.getMessage());
                            ViewHelper.setAlpha(holder.getProgressIndicator(), 1f);
                            holder.getSendingView().setVisibility(View.GONE);
                        }
                        RemarkDbHelper.markMessageStatus(context, chatMessage.getMessage().messageId, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);
                    } else {
                        chatMessage.setStatus(MessageStatus.MESSAGE_STATUS_SEND_FAILED);
                        chatMessage.setSender(null);
                        if (bound) {
                            holder.onFailure();
                            holder.markFailed();
                        } else {
                            // With no bound row, a new MessageSender for the message is attached
                            // to the ChatMessage instead.
                            chatMessage.setSender(MessageSender.create(context, chatMessage.getMessage()));
                        }
                        RemarkDbHelper.markMessageStatus(context, chatMessage.getMessage().messageId, MessageStatus.MESSAGE_STATUS_SEND_FAILED);
                    }

                    // Rebinding the row lets MessageRenderer draw the new status, even when the
                    // holder was already updated directly above.
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Finds the message whose remark id equals remarkPostInfoId, swaps in the given RemarkPB and
     * marks both the message and its RemarkPostInfo as successful. The matched message must carry
     * a RemarkPostInfo, and only the first match is changed.
     */
    public void updateRemarkPB(String remarkPostInfoId, RemarkProtos.RemarkPB remarkPB) {
        Logger.debug(TAG, "updateRemarkPB2MessagePB");

        int count = messages.size();
        for (int i = 0; i < count; i++) {
            final ChatMessage chatMessage = messages.get(i);
            final MessagePB messagePB = chatMessage.getMessage();
            // Messages without a remark cannot match and are skipped.
            if (messagePB.remark == null) {
                continue;
            }

            if (messagePB.remark.id.equals(remarkPostInfoId)) {
                messagePB.remark = remarkPB;
                messages.get(i).setStatus(MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);
                messages.get(i).getRemarkPostInfo().setStatus(RemarkPostStatus.REMARK_POST_STATUS_SUCCESS);
                Logger.debug(TAG, "update remark to message " + remarkPostInfoId);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Empties the text and replaces the left compound drawable with a transparent one; a null view
     * is ignored.
     */
    public static void clearTextView(final TextView tv) {
        if (tv == null)
            return;
        tv.setText("");
        tv.setCompoundDrawablesWithIntrinsicBounds(new ColorDrawable(Color.TRANSPARENT), null, null, null);
    }

    /**
     * Turns a text view into a resend button by showing it with the resend label and icon. On
     * click it posts remarkPostInfo through RemarkPostManager unless that post is already running,
     * so repeated taps don't start a second post.
     */
    public static void setResendButton(TextView tv, final MessageViewHolder vh, final RemarkPostInfo remarkPostInfo) {
        if (tv == null)
            return;
        final Context context = tv.getContext();
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.message_resend);
        tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_send_ic_resend), null, null, null);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "resend remark");
                if (!RemarkPostManager.getInstance().isPosting(remarkPostInfo)) {
                    RemarkPostManager.getInstance().post(context, vh, remarkPostInfo);
                }
            }
        });
    }


    /**
     * Builds a callback that dispatches on msg.arg1. For SMILE and SMILE_RESPONSE it marks the
     * first remark message whose remark id and chat id match the payload as smiled and refreshes
     * that row. Only SMILE also marks smile messages read through RemarkDbHelper, and the callback
     * returns false for every message.
     */
    public Handler.Callback getSmileCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1) {
                    // Smile received on a remark
                    case RemarkProtos.SMILE:
                        if (messages != null && msg.obj instanceof SmilePayload) {
                            SmilePayload payload = (SmilePayload) msg.obj;
                            for (int i = 0; i < messages.size(); i++) {
                                final ChatMessage chatMessage = messages.get(i);

                                if (chatMessage.getMessage().type == RemarkProtos.MESSAGE_TYPE_REMARK) {
                                    final RemarkProtos.RemarkPB remarkPB = chatMessage.getMessage().remark;
                                    // Both the remark id and the chat id must match, so the same
                                    // remark id in another chat is not touched.
                                    if (remarkPB != null && remarkPB.id.equals(payload.getMessageId()) && chatMessage.getMessage().chatId.equals(payload.getChatId())) {
                                        chatMessage.setSmile(true);
                                        RemarkDbHelper.markSmileMessagesRead(context);
                                        notifyItemChanged(i);
                                        break;
                                    }
                                }
                            }
                        }
                        break;

                    // Response to a sent smile
                    case RemarkProtos.SMILE_RESPONSE:
                        if (messages != null && msg.obj instanceof SmileResponsePayload) {
                            SmileResponsePayload payload = (SmileResponsePayload) msg.obj;
                            for (int i = 0; i < messages.size(); i++) {
                                final ChatMessage chatMessage = messages.get(i);

                                if (chatMessage.getMessage().type == RemarkProtos.MESSAGE_TYPE_REMARK) {
                                    final RemarkProtos.RemarkPB remarkPB = chatMessage.getMessage().remark;
                                    if (remarkPB != null && remarkPB.id.equals(payload.getMessageId()) && chatMessage.getMessage().chatId.equals(payload.getChatId())) {
                                        chatMessage.setSmile(true);
                                        notifyItemChanged(i);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        };
    }

}
