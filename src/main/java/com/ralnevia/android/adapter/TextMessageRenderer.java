/*
 * Draws text messages. bindBase shows the text and, when the row layout has one, a preview of the
 * remark the message replies to. The three status hooks set the failure mark, the progress
 * indicator and the text's opacity. Each hook sets every indicator explicitly, because a recycled
 * holder may still show the state of its previous message.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkActivity;
import com.ralnevia.android.TextLinkHelper;
import com.ralnevia.android.meta.ChatMessage;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.ArrayList;
import java.util.Arrays;

public class TextMessageRenderer extends MessageRenderer {

    public TextMessageRenderer(Context context) {
        super(context);
    }

    @Override
    public void bindBase(MessageViewHolder holder, final ChatMessage message) {
        holder.getMessageLayout().setVisibility(View.VISIBLE);
        holder.getTextLayout().setVisibility(View.VISIBLE);
        // Text rows hide the media area a recycled holder may have shown.
        holder.getMediaLayout().setVisibility(View.GONE);

        holder.getMessageView().setText(message.getMessage().message);
        holder.getMessageView().setMovementMethod(TextLinkHelper.getInstance(context));

        // Layouts without the reply-remark section skip this block.
        if (holder.getReplyRemarkLayout() != null) {
            if (message.isReplyRemark()) {
                holder.getReplyRemarkLayout().setVisibility(View.VISIBLE);

                // Loads the remark picture with "!1080webp" appended to its URL, decoded at the
                // thumbnail's width and height.
                holder.getReplyRemarkPictureView().setController(Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(
                                Uri.parse(message.getMessage().remark.picture + "!1080webp"))
                                .setResizeOptions(new ResizeOptions(
                                        context.getResources().getDimensionPixelSize(R.dimen.remark_detail_thumbnail_width),
                                        context.getResources().getDimensionPixelSize(R.dimen.remark_detail_thumbnail_height)))
                                .build())
                        .build());

                // For an expired remark, the expired marker shows and the remark text is set but
                // hidden.
                if (message.isRemarkExpired()) {
                    holder.getRemarkExpiredView().setVisibility(View.VISIBLE);
                    holder.getReplyRemarkMessageView().setText(message.getMessage().remark.message);
                    holder.getReplyRemarkMessageView().setVisibility(View.GONE);
                    // A listener that does nothing replaces the one a recycled holder may carry,
                    // so tapping an expired remark opens nothing.
                    holder.getReplyRemarkLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An expired remark cannot be opened.
                        }
                    });
                } else {
                    holder.getRemarkExpiredView().setVisibility(View.GONE);
                    holder.getReplyRemarkMessageView().setText(message.getMessage().remark.message);
                    holder.getReplyRemarkMessageView().setVisibility(View.VISIBLE);
                    holder.getReplyRemarkLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // RemarkActivity takes a list, so the single message is wrapped in a
                            // mutable list.
                            ArrayList<RemarkProtos.MessagePB> messages = new ArrayList<>(
                                    Arrays.asList(new RemarkProtos.MessagePB[]{message.getMessage()}));

                            RemarkActivity.startWithMessages(v.getContext(), messages, 2, null);
                        }
                    });

                    // Outgoing rows align the preview to the end, incoming ones to the start.
                    if (holder.getLayoutId() == R.layout.message_item_outgoing) {
                        holder.getReplyRemarkContentLayout().setGravity(Gravity.END);
                    } else {
                        holder.getReplyRemarkContentLayout().setGravity(Gravity.START);
                    }
                }
            } else {
                holder.getReplyRemarkLayout().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindSent(MessageViewHolder holder, ChatMessage message) {
        holder.hideSendFailedView();
        holder.hideSendingProgress();
        // Sent messages show at full opacity; failed and sending ones are drawn at half.
        ViewHelper.setAlpha(holder.getMessageView(), 1.0F);
    }

    @Override
    public void bindFailed(MessageViewHolder holder, ChatMessage message) {
        holder.showSendFailedView();
        holder.hideSendingProgress();
        ViewHelper.setAlpha(holder.getMessageView(), 0.5F);
    }

    @Override
    public void bindSending(MessageViewHolder holder, ChatMessage message) {
        holder.hideSendFailedView();
        holder.showSendingProgress();
        ViewHelper.setAlpha(holder.getMessageView(), 0.5F);
    }
}
