/*
 * Supplies a MessageRenderer whose base, sent, failed and sending hooks all do nothing, so a row
 * bound through it keeps whatever its inflated layout shows.
 */
package com.ralnevia.android.adapter;

import android.content.Context;

import com.ralnevia.android.meta.ChatMessage;

public class EmptyMessageBinder extends MessageRenderer {
    public EmptyMessageBinder(Context context) {
        super(context);
    }

    @Override
    public void bindBase(MessageViewHolder vh, ChatMessage chatMessage) {

    }

    @Override
    public void bindSent(MessageViewHolder vh, ChatMessage chatMessage) {

    }

    @Override
    public void bindFailed(MessageViewHolder vh, ChatMessage chatMessage) {

    }

    @Override
    public void bindSending(MessageViewHolder vh, ChatMessage chatMessage) {

    }
}
