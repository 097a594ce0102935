/*
 * Binds one chat list row, whose type is the layout resource id passed to the constructor.
 * Outgoing and incoming rows look up the bubble, media, reply and footer views; notice rows look
 * up the reply preview; time rows look up one text view. Views that belong to other layouts stay
 * null, so callers must check the type or null before using an accessor. The holder also listens
 * to a message's MessageSender for send progress, to RemarkPostManager for photo compress and
 * upload steps, and to MessageManager for copy and delete after a long press. Every one of these
 * paths reads chatMessage, so a message must be bound before any of them can fire.
 */
package com.ralnevia.android.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkActivity;
import com.ralnevia.android.RemarkPostCallback;
import com.ralnevia.android.RemarkPostManager;
import com.ralnevia.android.MessageSender;
import com.ralnevia.android.UserProfileActivity;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.RemarkListener;
import com.ralnevia.android.meta.ChatMessage;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.message.MessageBuilder;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * View holder for chat message, notice and expired-header list items.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, RemarkPostCallback,
        RemarkListener<RemarkProtos.MessagePB>, MessageManager.MessageEventListener {

    private static final String logTag = MessageViewHolder.class.getSimpleName();

    /**
     * Kept for getItemView; it is the same view that is passed to the superclass.
     */
    private View itemView;

    private SimpleDraweeView senderAvatar;
    private TextView messageText;
    private ProgressBar progressBar;
    private ImageView retryIcon;
    private RelativeLayout bubbleLayout;
    private LinearLayout footerLayout;
    private TextView timeText;
    private TextView nameText;
    private TextView extraText;
    /**
     * The layout resource id this row was inflated from; getLayoutId returns it.
     */
    private int viewType;

    private RelativeLayout photoLayout;
    private SimpleDraweeView photoView;
    private SimpleDraweeView footerAvatar;

    // view for media thumb
    private SimpleDraweeView thumbView;
    private TextView timeStampText;

    private LinearLayout contentLayout;

    private View dividerView;
    private View mediaLayout;
    private View replyRemarkLayout;
    private LinearLayout replyRemarkContentLayout;
    private SimpleDraweeView replyRemarkPictureView;
    private View remarkExpiredView;
    private TextView replyRemarkMessageView;
    private View loadingView;
    private TextView textView;
    private View newRemarkView;


    /**
     * The message currently shown. It is replaced on each bind, so callbacks always act on
     * whatever message the row holds at that moment.
     */
    private ChatMessage chatMessage;

    private TextView footerName;
    private TextView footerTime;
    private TextView footerStatus;
    private TextView sendStatusText;


    // notice view: its title, and the reply container with the remark's picture and text
    private TextView titleText;
    private SimpleDraweeView avatarView;
    private TextView subtitleText;

    // reply container view
    private FrameLayout frameContainer;

    public SimpleDraweeView getAvatarView() {
        return senderAvatar;
    }

    public TextView getMessageView() {
        return messageText;
    }

    /**
     * Set by a long press on the message text. onConnected (copy) and onDisconnected (delete) act
     * only while it is true, and onStatusChanged clears it.
     */
    private boolean longPressed = false;

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed, so the context menu set up in the
        // constructor still opens.
        longPressed = true;
        return false;
    }

    /**
     * viewType must be one of the four layout ids handled here; any other id leaves every view
     * field null.
     */
    public MessageViewHolder(View itemView, int viewType) {
        super(itemView);
        this.itemView = itemView;
        this.viewType = viewType;

        switch (viewType) {
            case R.layout.message_item_outgoing:
            case R.layout.message_item_incoming:
                bubbleLayout = (RelativeLayout) itemView.findViewById(R.id.ll_bubble);
                senderAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_user_icon);
                messageText = (TextView) itemView.findViewById(R.id.tv_msg_content);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_content);
                dividerView = itemView.findViewById(R.id.divider_view);
                replyRemarkLayout = itemView.findViewById(R.id.reply_remark_layout);
                replyRemarkContentLayout = (LinearLayout) itemView.findViewById(R.id.reply_remark_content_layout);
                replyRemarkPictureView = (SimpleDraweeView) itemView.findViewById(R.id.reply_remark_picture_view);
                remarkExpiredView = itemView.findViewById(R.id.remark_expired_view);
                replyRemarkMessageView = (TextView) itemView.findViewById(R.id.reply_remark_message_view);
                mediaLayout = itemView.findViewById(R.id.media_layout);
                loadingView = itemView.findViewById(R.id.loading_view);
                textView = (TextView) itemView.findViewById(R.id.tv_media_text);
                newRemarkView = itemView.findViewById(R.id.new_remark_view);

                photoLayout = (RelativeLayout) itemView.findViewById(R.id.ll_photo_container);
                photoView = (SimpleDraweeView) itemView.findViewById(R.id.photo_view);

                thumbView = (SimpleDraweeView) itemView.findViewById(R.id.play_view);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                timeStampText = (TextView) itemView.findViewById(R.id.tv_time);
                footerLayout = (LinearLayout) itemView.findViewById(R.id.ll_footer);

                footerAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_footer_user_icon);
                footerName = (TextView) itemView.findViewById(R.id.tv_footer_name);
                footerTime = (TextView) itemView.findViewById(R.id.tv_footer_time);
                footerStatus = (TextView) itemView.findViewById(R.id.tv_footer_status);

                // Only incoming rows have the extra text view.
                if (viewType == R.layout.message_item_incoming) {
                    extraText = (TextView) itemView.findViewById(R.id.tv_msg_extra);
                }

                // Only outgoing rows have send progress, a retry icon and a status text.
                // Elsewhere, a non-null progressBar is the test for an outgoing row.
                if (viewType == R.layout.message_item_outgoing) {
                    progressBar = (ProgressBar) itemView.findViewById(R.id.pb_sending);
                    retryIcon = (ImageView) itemView.findViewById(R.id.iv_resend_icon);
                    sendStatusText = (TextView) itemView.findViewById(R.id.tv_msg_status);
                    retryIcon.setClickable(true);
                    retryIcon.setOnClickListener(this);

                }
                senderAvatar.setClickable(true);
                senderAvatar.setOnClickListener(this);
                messageText.setLongClickable(true);
                messageText.setOnLongClickListener(this);

                messageText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        MenuInflater inflater = new MenuInflater(v.getContext());
                        inflater.inflate(R.menu.message_item, menu);
                        // Marks the view under the menu_option_type key each time its menu is
                        // built.
                        v.setTag(R.id.menu_option_type, true);
                    }
                });
                // Registers with the MessageManager singleton, so its onConnected, onDisconnected
                // and onStatusChanged events reach this holder.
                MessageManager.getInstance(messageText.getContext()).addListener(this);
                break;
            case R.layout.message_item_notice:
                titleText = (TextView) itemView.findViewById(R.id.tv_conversation_name);
                avatarView = (SimpleDraweeView) itemView.findViewById(R.id.iv_conversation_avatar);
                subtitleText = (TextView) itemView.findViewById(R.id.tv_conversation_desc);
                frameContainer = (FrameLayout) itemView.findViewById(R.id.fl_fragment_content);
                break;
            case R.layout.message_time:
                timeText = (TextView) itemView.findViewById(R.id.tv_message_time);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_resend_icon:
                // A resend happens only when a sender is attached, as markFailed does. Outgoing
                // rows dim the text to half opacity until onUpdate or onFailure restores it.
                if (chatMessage.getSender() != null) {
                    if (progressBar != null) {
                        ViewHelper.setAlpha(messageText, 0.5F);
                    }
                    chatMessage.getSender().send();
                }
                break;
            case R.id.iv_user_icon:
                // Open a User Profile page
                UserProfileActivity.start(v.getContext(), chatMessage.getMessage().fromPerson);
                break;
        }
    }


    public ProgressBar getProgressIndicator() {
        return progressBar;
    }

    public int getLayoutId() {
        return viewType;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    /**
     * Binds the message and sends it if it still waits in the sending state with a sender, which
     * is how a newly written text or notice leaves the device.
     */
    public void bindMessage(ChatMessage chatMessage) {
        setChatMessage(chatMessage);
        resendPending();
    }

    public void resendPending() {
        // Skips when there is no sender or it is already sending, so rebinding a row in the middle
        // of a send does not start a second one. The listener is added before send so the start
        // callback is not missed.
        if (chatMessage.getSender() != null && !chatMessage.getSender().isSending()) {
            chatMessage.getSender().addListener(this);
            chatMessage.getSender().send();
        }
    }

    @Override
    public void onRequestStart() {
        if (retryIcon != null) {
            // INVISIBLE rather than GONE keeps the icon's space, so the bubble does not shift
            // while sending.
            retryIcon.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            ViewHelper.setAlpha(messageText, 0.5F);
        }
    }

    @Override
    public void onUpdate(RemarkProtos.MessagePB data) {
        if (progressBar != null) {
            ViewHelper.setAlpha(messageText, 1.0F);
        }
        if (retryIcon != null) {
            retryIcon.setVisibility(View.GONE);
        }

        // The sender is no longer needed.
        chatMessage.setSender(null);
        chatMessage.setStatus(MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);
    }

    @Override
    public void onFailure() {
        if (progressBar != null) {
            ViewHelper.setAlpha(messageText, 1.0F);
        }

        if (retryIcon != null) {
            // The sender stays attached after a failure, so tapping the retry icon sends the same
            // message again.
            retryIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreated(RemarkProtos.MessagePB data) {

    }

    @Override
    public void onDelete(RemarkProtos.MessagePB data) {

    }

    public void hideSendStatus() {
        if (sendStatusText != null) {
            sendStatusText.setVisibility(View.GONE);
        }
    }

    public void hideSendFailedView() {
        if (retryIcon != null) {
            retryIcon.setVisibility(View.INVISIBLE);
        }
    }

    public void markFailed() {
        // Only outgoing rows have a retry icon. A new sender is built from the stored message and
        // attached, so either a retry tap or the next bindMessage sends it.
        if (retryIcon != null) {
            MessageSender messageSender = MessageSender.create(retryIcon.getContext(), chatMessage.getMessage());
            messageSender.addListener(this);
            chatMessage.setSender(messageSender);
            retryIcon.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onConnected(Context context) {
        if (longPressed) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // API 11 and later copy through ClipData with a label; older devices use the text
            // clipboard manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.message_copy_text),
                        messageText.getText().toString()));
            } else {
                android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(messageText.getText());
            }
        }
    }

    @Override
    public void onDisconnected(Context context) {
        // Deletes the message locally, then announces the deletion through ModelBroadcaster.
        if (longPressed && chatMessage.getMessage() != null) {
            RemarkProtos.MessagePB messagePB = chatMessage.getMessage();
            RemarkDbHelper.deleteMessage(context, messagePB);
            ModelBroadcaster.sendDelete(context, messagePB);
        }
    }

    @Override
    public void onStatusChanged() {
        // Any status change clears the flag, so a later copy or delete event does not act on an
        // old long press.
        longPressed = false;
    }

    public LinearLayout getTextLayout() {
        return contentLayout;
    }

    public SimpleDraweeView getImageView() {
        return photoView;
    }

    public RelativeLayout getContentView() {
        return photoLayout;
    }

    public SimpleDraweeView getThumbView() {
        return thumbView;
    }

    public LinearLayout getFooterLayout() {
        return footerLayout;
    }

    public TextView getFooterName() {
        return footerName;
    }

    public SimpleDraweeView getPictureAvatarView() {
        return footerAvatar;
    }

    public RelativeLayout getMessageLayout() {
        return bubbleLayout;
    }


    public TextView getResendButton() {
        return sendStatusText;
    }

    public TextView getNameText() {
        return nameText;
    }

    @Override
    public void onCompressFinished(RemarkPostInfo remarkPostInfo) {
        // show the compressed local photo
        if (remarkPostInfo != null && getImageView() != null) {
            SimpleDraweeView simpleDraweeView = getImageView();
            Context context = simpleDraweeView.getContext();
            GenericDraweeHierarchy hierarchy = simpleDraweeView.getHierarchy();
            hierarchy.setPlaceholderImage(R.color.chat_picture_placeholder);
            // Loads the local file, decoded down to the screen width and the
            // conversation_list_height dimension, so a full-size photo is not held in memory.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + remarkPostInfo.getPhoto()))
                    .setResizeOptions(new ResizeOptions(context.getResources().getDisplayMetrics().widthPixels,
                            context.getResources().getDimensionPixelSize(R.dimen.conversation_list_height)))
                    .build();

            DraweeController pipelineDraweeController =
                    com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest).build();
            simpleDraweeView.setController(pipelineDraweeController);


            Logger.debug(logTag, "on compress photo done " + remarkPostInfo.getPostId() + " " + remarkPostInfo.getPhoto());

            // The post info is stored on the message before saving, so the saved chat message
            // refers to the compressed photo.
            chatMessage.setRemarkPostInfo(remarkPostInfo);

            broadcastPost(context, remarkPostInfo);
        }
    }

    @Override
    public void onCompressStart(RemarkPostInfo remarkPostInfo) {
    }

    @Override
    public void onCompressProgress(RemarkPostInfo remarkPostInfo) {
    }

    @Override
    public void onPostStarted(RemarkPostInfo remarkPostInfo) {
        if (remarkPostInfo != null && getImageView() != null) {
            chatMessage.setRemarkPostInfo(remarkPostInfo);
            broadcastPost(getImageView().getContext(), remarkPostInfo);
        }
    }

    @Override
    public void onPostProgress(final RemarkPostInfo remarkPostInfo, double progress) {
        Logger.debug(logTag, "on post remark progress " + remarkPostInfo.getPostId() + " " + progress);
        // The status text stays hidden while the upload is in progress.
        if (getResendButton() != null) {
            getResendButton().setVisibility(View.GONE);
        }
    }

    @Override
    public void onPostSuccess(final RemarkPostInfo remarkPostInfo, RemarkProtos.RemarkPB remarkPB) {
        Logger.debug(logTag, "on post remark success " + remarkPB.picture);
        getResendButton().setVisibility(View.GONE);
        // attach the posted remark to the message
        chatMessage.getMessage().remark = remarkPB;
        // Also, update the status.
        chatMessage.setStatus(MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);
        broadcastPost(getResendButton().getContext(), remarkPostInfo);
        RemarkPostManager.getInstance().cancel(remarkPostInfo);

        // From now on, tapping the photo opens RemarkActivity with a list that holds just this
        // message.
        getContentView().setOnClickListener(remarkClickListener(new ArrayList<RemarkProtos.MessagePB>(Arrays.asList(chatMessage.getMessage()))));
    }

    @Override
    public void onPostFailed(final RemarkPostInfo remarkPostInfo) {
        Logger.debug(logTag, "on post remark failed");
        // The resend button is updated from a task posted to the main looper, so the view change
        // runs on the UI thread whichever thread calls this. The status changes below run at once,
        // without waiting for it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MessageAdapter.setResendButton(getResendButton(), MessageViewHolder.this, remarkPostInfo);
            }
        });
        chatMessage.setStatus(MessageStatus.MESSAGE_STATUS_SEND_FAILED);
        remarkPostInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_FAILED);
        broadcastPost(getResendButton().getContext(), remarkPostInfo);
        RemarkPostManager.getInstance().cancel(remarkPostInfo);
    }

    /**
     * Saves three records: the chats built from the post info, the current chat message, and the
     * post info itself.
     */
    private void broadcastPost(Context context, RemarkPostInfo remarkPostInfo) {
        RemarkDbHelper.saveChats(context, MessageBuilder.buildChats(remarkPostInfo));
        RemarkDbHelper.saveChatMessage(context, chatMessage);
        RemarkDbHelper.savePostInfo(context, remarkPostInfo);
    }

    public TextView getTimeStampView() {
        return timeStampText;
    }

    /**
     * Each listener keeps its own list, so later changes to the caller's list after this call
     * still affect what opens.
     */
    public static View.OnClickListener remarkClickListener(final ArrayList<RemarkProtos.MessagePB> list) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemarkActivity.startWithMessages(v.getContext(), list, 1, null);
            }
        };
    }

    public TextView getFooterTime() {
        return footerTime;
    }

    public TextView getFooterStatus() {
        return footerStatus;
    }

    public TextView getExtraText() {
        return extraText;
    }

    public View getItemView() {
        return itemView;
    }

    public TextView getReplyText() {
        return subtitleText;
    }

    public TextView getReplyTitle() {
        return titleText;
    }

    public SimpleDraweeView getReplyImage() {
        return avatarView;
    }

    public FrameLayout getReplyContainer() {
        return frameContainer;
    }

    public View getDividerView() {
        return dividerView;
    }

    public View getMediaLayout() {
        return mediaLayout;
    }

    public View getReplyRemarkLayout() {
        return replyRemarkLayout;
    }

    public LinearLayout getReplyRemarkContentLayout() {
        return replyRemarkContentLayout;
    }

    public SimpleDraweeView getReplyRemarkPictureView() {
        return replyRemarkPictureView;
    }

    public View getRemarkExpiredView() {
        return remarkExpiredView;
    }

    public TextView getReplyRemarkMessageView() {
        return replyRemarkMessageView;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public TextView getTextView() {
        return textView;
    }

    public View getNewRemarkView() {
        return newRemarkView;
    }

    /**
     * The sending progress, shown while a message is on its way; incoming items have none.
     */
    public View getSendingView() {
        // Null for every layout other than outgoing.
        return progressBar;
    }

    public void showSendingProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideSendingProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showSendFailedView() {
        if (retryIcon != null) {
            retryIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A text row and a remark row share these layouts: this puts a recycled row back to showing
     * the remark's media instead of the text bubble.
     */
    public void resetViews() {
        // Only for outgoing or incoming rows; other layouts leave both fields null.
        contentLayout.setVisibility(View.GONE);
        mediaLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the send state a recycled row may still show: no progress, no retry icon.
     */
    public void resetState() {
        hideSendingProgress();
        hideSendFailedView();
    }

    /**
     * Empties and hides the reply preview and drops its click listener.
     */
    public void clearReply() {
        // Only for notice rows, the only layout that sets these views.
        frameContainer.setVisibility(View.GONE);
        frameContainer.setOnClickListener(null);
        subtitleText.setText("");
        avatarView.setImageURI((Uri) null);
    }
}
