/*
 * Supplies a MessageRenderer that acts only in its base hook, where it shows the holder's content
 * view and hides its loading view. The sent, failed and sending hooks leave the row unchanged.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.view.View;

import com.ralnevia.android.meta.ChatMessage;

public class LoadingMessageBinder extends MessageRenderer {
    public LoadingMessageBinder(Context context) {
        super(context);
    }

    @Override
    public void bindBase(MessageViewHolder vh, ChatMessage chatMessage) {
        vh.getContentView().setVisibility(View.VISIBLE);
        vh.getLoadingView().setVisibility(View.GONE);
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
