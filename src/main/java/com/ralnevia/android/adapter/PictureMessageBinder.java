/*
 * Renders picture-remark rows from a message's RemarkPB and its RemarkPostInfo. The base hook
 * picks an image source from the picture string and writes either the remark text or a smile
 * notice under it. The sent hook resets the row and wires a tap that opens RemarkActivity and
 * clears the unread-remark marker. The failed hook shows the local photo with a resend button, and
 * the sending hook starts the upload through RemarkPostManager if it isn't already running, using
 * MessageAdapter's shared helpers for the resend button and for clearing text.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.URLUtil;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralnevia.android.BitmapMemoryCache;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkActivity;
import com.ralnevia.android.RemarkPostManager;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.meta.ChatMessage;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PictureMessageBinder extends MessageRenderer {
    public PictureMessageBinder(Context context) {
        super(context);
    }

    @Override
    public void bindBase(MessageViewHolder vh, final ChatMessage chatMessage) {
        vh.getLoadingView().setVisibility(View.GONE);
        vh.getContentView().setVisibility(View.VISIBLE);

        Uri imageUri = null;

        final String picture = chatMessage.getMessage().remark.picture;
        if (URLUtil.isHttpsUrl(picture) || URLUtil.isHttpUrl(picture)) {
            imageUri = Uri.parse(picture + "!1080webp");
        } else {
            // Bitmaps kept in memory are shown through the hierarchy instead of a request
            if (picture.startsWith("mem://")) {
                final BitmapDrawable bmp = new BitmapDrawable(BitmapMemoryCache.getBitmap(picture));
                // The cached bitmap is shown as the placeholder, and replacing the controller with
                // a request for a fixed file URI drops any earlier request on this view.
                vh.getImageView().getHierarchy().setPlaceholderImage(bmp);
                vh.getImageView().setController(
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://null"))
                                        .build())
                                .build());
            } else {
                imageUri = Uri.parse(picture);
            }
        }

        // Remote and plain URIs are decoded resized to the screen width and the picture container
        // height.
        if (imageUri != null) {
            vh.getImageView().setController(
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(imageUri)
                                    .setResizeOptions(new ResizeOptions(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDimensionPixelSize(R.dimen.chat_message_picture_container_height)))
                                    .build())
                            .build());
        }


        final int textStyle;
        // A smiled remark shows a smile text with the smile icon above it in the highlight style;
        // otherwise the remark message is shown with no icon. When the current user is the
        // remark's actor, the text uses the other-person string with the display name of the
        // chat's person, looked up through RemarkDbHelper.
        if (chatMessage.isSmile()) {
            if (UserSession.isCurrentUser(chatMessage.getMessage().remark.actor)) {
                vh.getTextView().setText(String.format(context.getString(R.string.message_picture_smile_other), RemarkUtils.getDisplayName(RemarkDbHelper.personFromChatId(context, chatMessage.getMessage().chatId))));
            } else {
                vh.getTextView().setText(R.string.message_picture_smile_mine);
            }
            vh.getTextView().setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_smile_chat, 0, 0);
            textStyle = R.style.remark_text_14_FFB536;
        } else {
            vh.getTextView().setText(chatMessage.getMessage().remark.message);
            vh.getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textStyle = R.style.remark_text_14;
        }

        // setTextAppearance(int) exists from API 23; older versions need the Context overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vh.getTextView().setTextAppearance(textStyle);
        } else {
            vh.getTextView().setTextAppearance(context, textStyle);
        }
    }

    @Override
    public void bindSent(final MessageViewHolder vh, final ChatMessage chatMessage) {
        vh.resetViews();
        vh.resetState();

        // The default tap opens the remark; when the holder has a new-remark view, this listener
        // is replaced below.
        vh.getContentView().setOnClickListener(MessageViewHolder.remarkClickListener(new ArrayList<MessagePB>(Arrays.asList(chatMessage.getMessage()))));

        MessageAdapter.clearTextView(vh.getResendButton());
        if (vh.getNewRemarkView() != null) {
            // An unread remark shows the new-remark view in place of the text.
            if (chatMessage.isUnReadNewRemark()) {
                vh.getNewRemarkView().setVisibility(View.VISIBLE);
                vh.getTextView().setVisibility(View.GONE);
            } else {
                vh.getNewRemarkView().setVisibility(View.GONE);
                vh.getTextView().setVisibility(View.VISIBLE);
            }

            vh.getContentView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    RemarkActivity.startWithMessages(v.getContext(), new ArrayList<MessagePB>(Arrays.asList(chatMessage.getMessage())), 1, null);
                    // 500 ms after the tap the marker is hidden, the text is shown again and the
                    // message's unread flag is cleared, so a later rebind keeps the marker hidden.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vh.getNewRemarkView().setVisibility(View.GONE);
                            vh.getTextView().setVisibility(View.VISIBLE);
                            chatMessage.setUnReadNewRemark(false);
                        }
                    }, 500);
                }
            });
        }
    }

    @Override
    public void bindFailed(MessageViewHolder vh, ChatMessage chatMessage) {
        // Acts only when the holder has a resend button and the post info exists with FAILED
        // status; otherwise the row is left as the other hooks drew it.
        if (vh.getResendButton() == null)
            return;
        final RemarkPostInfo remarkPostInfo = chatMessage.getRemarkPostInfo();
        if (remarkPostInfo == null || remarkPostInfo.getStatus() != RemarkPostStatus.REMARK_POST_STATUS_FAILED)
            return;

        // The image comes from the local photo path held by the post info.
        vh.getImageView().setImageURI(Uri.fromFile(new File(remarkPostInfo.getPhoto())));
        MessageAdapter.setResendButton(vh.getResendButton(), vh, remarkPostInfo);
    }

    @Override
    public void bindSending(MessageViewHolder vh, ChatMessage chatMessage) {
        final RemarkPostInfo remarkPostInfo = chatMessage.getRemarkPostInfo();
        if (remarkPostInfo != null) {
            // Checking isPosting keeps a repeated bind of the same sending message from starting a
            // second upload.
            if (!RemarkPostManager.getInstance().isPosting(remarkPostInfo)) {
                RemarkPostManager.getInstance().post(context, vh, remarkPostInfo);
            }
            if (remarkPostInfo.getBitmap() != null) {
                final BitmapDrawable bd = new BitmapDrawable(remarkPostInfo.getBitmap());
                vh.getImageView().getHierarchy().setPlaceholderImage(bd);

                vh.getImageView().setController(
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://null"))
                                        .build())
                                .build());
            }
        }

        MessageAdapter.clearTextView(vh.getResendButton());
        // An empty listener replaces any earlier one, so taps do nothing while the message is
        // sending.
        vh.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
