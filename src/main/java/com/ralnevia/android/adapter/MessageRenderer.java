/*
 * Base class for drawing one chat message into a MessageViewHolder. renderMessage picks a renderer
 * by message type and calls its bind. bind runs bindBase, then the status hook that matches the
 * message's send status, then loadAvatar. Subclasses supply the four abstract hooks. The renderers
 * are static; each is created on the first renderMessage call and then shared by every later call.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralnevia.android.R;
import com.ralnevia.android.meta.ChatMessage;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;

public abstract class MessageRenderer {
    private static final String TAG = MessageRenderer.class.getSimpleName();

    protected Context context;

    /**
     * Shared across the process; each keeps the application context of the first caller.
     */
    private static TextMessageRenderer textRenderer;
    private static PictureMessageBinder imageRenderer;
    private static LoadingMessageBinder loadingRenderer;
    private static NoticeMessageBinder noticeRenderer;

    private static EmptyMessageBinder fallbackRenderer;

    public void loadAvatar(MessageViewHolder holder, ChatMessage message) {
        // load avatar for message info
        SimpleDraweeView avatar = null;
        int avatarSize = 0;
        // Only normal and remark messages get an avatar, each in its own view; any other type
        // leaves avatar null and nothing is loaded.
        switch (message.getMessage().type) {
            case RemarkProtos.MESSAGE_TYPE_NORMAL:
                avatar = holder.getAvatarView();
                avatarSize = context.getResources()
                        .getDimensionPixelSize(R.dimen.remark_detail_avatar_size_radius);
                break;

            case RemarkProtos.MESSAGE_TYPE_REMARK:
                avatar = holder.getPictureAvatarView();
                avatarSize = context.getResources()
                        .getDimensionPixelSize(R.dimen.remark_detail_avatar_size_radius);
                break;

            default:
                break;
        }

        if (avatar != null && avatarSize > 0) {
            RemarkProtos.Person sender = message.getMessage().fromPerson;
            if (sender != null) {
                // Appends "!150webp" to the sender's photo URL and has Fresco decode the image
                // resized to a square avatarSize pixels on each side.
                Uri uri = Uri.parse(sender.profilePhoto + "!150webp");
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(avatarSize, avatarSize))
                        .build();
                AbstractDraweeController controller =
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .build();
                // A new controller replaces any image a recycled holder was showing.
                avatar.setController(controller);
            }
        }
    }

    public MessageRenderer(Context context) {
        // Keeps the application context, so the shared static renderers hold no reference to the
        // Activity that created them.
        this.context = context.getApplicationContext();
    }

    /**
     * Does nothing when either argument is null; an unknown status skips the status hook but still
     * loads the avatar.
     */
    public void bind(MessageViewHolder holder, ChatMessage message) {
        if (message != null && holder != null) {
            bindBase(holder, message);

            switch (message.getStatus()) {
                case MESSAGE_STATUS_SENDING:
                    bindSending(holder, message);
                    break;

                case MESSAGE_STATUS_SEND_SUCCESS:
                    bindSent(holder, message);
                    break;

                case MESSAGE_STATUS_SEND_FAILED:
                    bindFailed(holder, message);
                    break;

                default:
                    break;
            }

            loadAvatar(holder, message);
        }
    }

    public static void renderMessage(Context context, MessageViewHolder holder, ChatMessage message) {
        // Created lazily on the first call; later calls reuse these even if they pass a different
        // context.
        if (textRenderer == null) {
            textRenderer = new TextMessageRenderer(context);
        }

        if (imageRenderer == null) {
            imageRenderer = new PictureMessageBinder(context);
        }

        if (loadingRenderer == null) {
            loadingRenderer = new LoadingMessageBinder(context);
        }

        if (noticeRenderer == null) {
            noticeRenderer = new NoticeMessageBinder(context);
        }

        if (fallbackRenderer == null) {
            fallbackRenderer = new EmptyMessageBinder(context);
        }

        if (holder != null && message != null) {
            RemarkProtos.MessagePB messagePB = message.getMessage();
            // Picks the renderer by message type.
            switch (messagePB.type) {
                case RemarkProtos.MESSAGE_TYPE_NORMAL:
                    textRenderer.bind(holder, message);
                    break;

                // Stickers use the loading renderer, and both screenshot types use the notice
                // renderer.
                case RemarkProtos.MESSAGE_TYPE_STICKER:
                    loadingRenderer.bind(holder, message);
                    break;

                case RemarkProtos.MESSAGE_TYPE_REMARK:
                    imageRenderer.bind(holder, message);
                    break;

                case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK:
                case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_CHAT:
                    noticeRenderer.bind(holder, message);
                    break;

                default:
                    // Unknown types are logged and drawn by the fallback renderer so the holder is
                    // still bound.
                    Logger.warn(TAG, "unknown message type " + messagePB.type);
                    fallbackRenderer.bind(holder, message);
                    break;
            }
        }
    }

    /**
     * Sets up the views used in every status; bind runs it before the status hook.
     */
    public abstract void bindBase(MessageViewHolder holder, ChatMessage message);

    public abstract void bindSent(MessageViewHolder holder, ChatMessage message);

    public abstract void bindFailed(MessageViewHolder holder, ChatMessage message);

    public abstract void bindSending(MessageViewHolder holder, ChatMessage message);
}
