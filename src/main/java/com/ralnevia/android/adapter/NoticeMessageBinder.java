/*
 * Renders notice rows for screenshot messages. A chat screenshot hides the reply container and
 * shows a title naming the sender, or a first-person title when the current user sent it. A remark
 * screenshot also shows the remark's picture and text in the reply container, which opens
 * RemarkActivity on click unless the remark has expired. The sent and failed hooks change nothing,
 * and the sending hook clears the reply views.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.ralnevia.android.R;
import com.ralnevia.android.RemarkActivity;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.meta.ChatMessage;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.util.RemarkUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class NoticeMessageBinder extends MessageRenderer {
    public NoticeMessageBinder(Context context) {
        super(context);
    }

    @Override
    public void bindBase(MessageViewHolder vh, ChatMessage chatMessage) {
        // A null holder, message or MessagePB leaves the row unchanged, and so does any type other
        // than the two screenshot types.
        if (vh == null || chatMessage == null)
            return;

        final MessagePB messagePB = chatMessage.getMessage();
        if (messagePB == null)
            return;

        switch (messagePB.type) {
            case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_CHAT: {
                vh.getReplyContainer().setVisibility(View.GONE);
                if (UserSession.isCurrentUser(messagePB.fromPerson)) {
                    vh.getReplyTitle().setText(R.string.message_forward_mine);
                } else {
                    // The other-sender string is a format pattern that receives the sender's
                    // display name.
                    vh.getReplyTitle().setText(String.format(context.getString(R.string.message_forward_other), RemarkUtils.getDisplayName(messagePB.fromPerson)));
                }
            }
            break;

            case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK: {
                vh.getReplyContainer().setVisibility(View.VISIBLE);
                if (UserSession.isCurrentUser(messagePB.fromPerson)) {
                    vh.getReplyTitle().setText(R.string.message_reply_mine);
                } else {
                    vh.getReplyTitle().setText(String.format(context.getString(R.string.message_reply_other), RemarkUtils.getDisplayName(messagePB.fromPerson)));
                }

                // The picture URL gets a fixed suffix appended before it is parsed, the same way
                // PictureMessageBinder treats remote pictures.
                vh.getReplyImage().setImageURI(Uri.parse(messagePB.remark.picture + "!1080webp"));
                if (chatMessage.isRemarkExpired()) {
                    vh.getReplyText().setText(R.string.message_expired);
                    // Clearing the listener matters for recycled holders, which could otherwise
                    // keep a click handler from an earlier message.
                    vh.getReplyContainer().setOnClickListener(null);
                } else {
                    vh.getReplyText().setText(messagePB.remark.message);
                    vh.getReplyContainer().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Opens RemarkActivity with a one-element list holding this message.
                            RemarkActivity.startWithMessages(v.getContext(), new ArrayList<MessagePB>(Arrays.asList(messagePB)), 4, null);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void bindSent(MessageViewHolder vh, ChatMessage chatMessage) {

    }

    @Override
    public void bindFailed(MessageViewHolder vh, ChatMessage chatMessage) {

    }

    @Override
    public void bindSending(MessageViewHolder vh, ChatMessage chatMessage) {
        vh.clearReply();
    }
}
