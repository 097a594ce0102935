/*
 * Wraps one protobuf message with what a chat screen needs to render it: its sender, send status,
 * the related remark post, several display flags and the view holder that shows it. The message,
 * sender, status, post and the replyRemark, remarkExpired and smile flags come in through the
 * constructor or create. replyRemark and remarkExpired have no setters, so they stay fixed after
 * construction. expiredHeader, unReadNewRemark and the view holder start unset and are filled in
 * later through setters.
 */
package com.ralnevia.android.meta;

import com.ralnevia.android.MessageSender;
import com.ralnevia.android.adapter.MessageViewHolder;
import com.ralnevia.android.nano.RemarkProtos;

public class ChatMessage {
    private RemarkProtos.MessagePB message;
    private MessageSender sender;
    /**
     * The SEND_SUCCESS default never survives, because the only constructor assigns status from
     * its argument; passing null leaves status null.
     */
    private MessageStatus status = MessageStatus.MESSAGE_STATUS_SEND_SUCCESS;
    private RemarkPostInfo remarkPostInfo;
    private boolean replyRemark;
    private boolean remarkExpired;
    /**
     * Set from outside through setViewHolder; this class only stores the reference and never
     * creates or binds a holder itself.
     */
    private MessageViewHolder viewHolder;
    private boolean expiredHeader = false;
    private boolean unReadNewRemark = false;
    private boolean smile = false;

    public ChatMessage(RemarkProtos.MessagePB message, MessageSender sender, MessageStatus status, boolean replyRemark, RemarkPostInfo remarkPostInfo, boolean remarkExpired, boolean smile) {
        this.message = message;
        this.sender = sender;
        this.status = status;
        this.replyRemark = replyRemark;
        this.remarkPostInfo = remarkPostInfo;
        this.remarkExpired = remarkExpired;
        this.smile = smile;
    }

    /**
     * Static factory that passes every argument unchanged, in the same order, to the constructor.
     */
    public static ChatMessage create(RemarkProtos.MessagePB message, MessageSender sender, MessageStatus status, boolean replyRemark, RemarkPostInfo remarkPostInfo, boolean remarkExpired, boolean smile) {
        return new ChatMessage(message, sender, status, replyRemark, remarkPostInfo, remarkExpired, smile);
    }


    public RemarkProtos.MessagePB getMessage() {
        return message;
    }

    public void setMessage(RemarkProtos.MessagePB message) {
        this.message = message;
    }

    public MessageSender getSender() {
        return sender;
    }

    public void setSender(MessageSender sender) {
        this.sender = sender;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public boolean isReplyRemark() {
        return replyRemark;
    }

    public MessageViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(MessageViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public RemarkPostInfo getRemarkPostInfo() {
        return remarkPostInfo;
    }

    public void setRemarkPostInfo(RemarkPostInfo remarkPostInfo) {
        this.remarkPostInfo = remarkPostInfo;
    }

    public boolean isExpiredHeader() {
        return expiredHeader;
    }

    public void setExpiredHeader(boolean expiredHeader) {
        this.expiredHeader = expiredHeader;
    }

    public boolean isRemarkExpired() {
        return remarkExpired;
    }

    public boolean isUnReadNewRemark() {
        return unReadNewRemark;
    }

    public void setUnReadNewRemark(boolean unReadNewRemark) {
        this.unReadNewRemark = unReadNewRemark;
    }

    public boolean isSmile() {
        return smile;
    }

    public void setSmile(boolean smile) {
        this.smile = smile;
    }
}
