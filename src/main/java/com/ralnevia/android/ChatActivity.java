/*
 * Runs a one-to-one chat screen. It resolves the chat from launch extras and loads its stored
 * messages through a cursor loader into a message adapter. It sends typed text and remark posts as
 * locally appended messages. Live traffic arrives on a binder callback, ChatPayloadListener, which
 * routes each payload to a Handler: adapter updates, smile events, or new messages for this chat,
 * which ChatMessageHandler appends and saves. A bound service reports remark upload progress back
 * through replyMessenger into handleMessage. onStart registers the callback and the active chat
 * id, and onResume and onPause tie screenshot detection to the foreground.
 */
package com.ralnevia.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevia.android.api.RemarkListener;
import com.ralnevia.android.message.MessageBuilder;
import com.ralnevia.android.message.MessageCallback;
import com.ralnevia.android.message.MessageContentProvider;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.message.payload.MessagePayload;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.meta.ChatMessage;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.SendTo;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.widget.UserWizardView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChatActivity extends MainActivity2 implements Handler.Callback,
        LoaderManager.LoaderCallbacks<Cursor>,
        TextWatcher,
        GestureDetector.OnGestureListener,
        View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        TextView.OnEditorActionListener,
        ScreenshotMonitor.ScreenshotListener,
        RemarkListener<RemarkProtos.MessagePB> {

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Handed to the service as the replyTo of the first message, so service replies arrive on this
     * activity's handleMessage on the thread that built this Handler.
     */
    private Messenger replyMessenger = new Messenger(new Handler(this));
    private Messenger serviceMessenger;
    private boolean isBound = false;
    /**
     * On connect it registers replyMessenger with a what of 0 and then sends any pending remark
     * post. isBound is set even if that first send throws, so onDestroy still unbinds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = 0;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            isBound = true;
            sendRemarkPost();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    /**
     * Keeps the newest row in view. Every insertion, from a send, a screenshot or an incoming
     * message, scrolls to the last adapter position.
     */
    private RecyclerView.AdapterDataObserver adapterObserver =
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    if (messageList != null && adapter != null) {
                        messageList.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            };

    private GestureDetectorCompat gestureDetector;
    private InputMethodManager inputMethodManager;
    /**
     * Set once in onCreate from the action bar height. onGlobalLayout declares its own local of
     * the same name from the display metrics and does not read this one.
     */
    private static int screenHeight;
    private RelativeLayout rootLayout;
    private LinearLayout inputLayout;
    private RecyclerView messageList;
    private LinearLayoutManager layoutManager;
    private EditText messageInput;
    private ImageButton actionButton;
    private ImageButton secondaryButton;
    private RemarkProtos.ChatPB chat;
    /**
     * Filled from Chat.pinned on a normal launch, but onLoadFinished sets it to true before
     * checking it.
     */
    private boolean hasFirstMessage;
    /**
     * 1 when opened from a pushed message or chat, 0 from launch(). onBackPressed reads it to
     * decide where back goes.
     */
    private int launchSource;

    /**
     * The remark being replied with. It comes from the post-info extra, and onNewIntent,
     * sendRemarkPost, handleMessage case 8 and the sender-less appendMessage read it.
     */
    private RemarkPostInfo postInfo;

    private com.ralnevia.android.adapter.MessageAdapter adapter;
    /**
     * Both Handlers wrap callbacks owned by the current adapter and are rebuilt whenever a new
     * adapter is made. ChatPayloadListener drops payloads while they are null.
     */
    private Handler adapterHandler;
    private Handler smileHandler;

    private ChatMessageHandler messageHandler;
    private ChatPayloadListener payloadListener;

    /**
     * Checked on ACTION_UP to restore the message list margins captured in onDown.
     */
    private boolean topMarginAdjusted = false;
    private boolean bottomMarginAdjusted = false;

    private int savedTopMargin;
    private int savedBottomMargin;

    /**
     * Also called directly at the end of onCreate, so a post-info extra in the launch intent
     * triggers a send too. It needs chat to be resolved already, since chat.chatWith becomes the
     * only addressee, with feed posting turned off.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("com.ralnevia.android.main.activity.remark.post.info_extra")) {
            postInfo = intent.getParcelableExtra("com.ralnevia.android.main.activity.remark.post.info_extra");
            postInfo.setThingFromAccount();
            SendTo sendTo = new SendTo();
            sendTo.setFeed(false);
            sendTo.setPersons(new RemarkProtos.Person[] {chat.chatWith});
            postInfo.setSendTo(sendTo);

            Logger.debug(TAG, "send remark to " + sendTo.joinPersonIds());

            sendRemarkPost();
        }
    }

    private void sendRemarkPost() {
        RemarkProtos.RemarkPB remarkPB = new RemarkProtos.RemarkPB();
        remarkPB.id = postInfo.getPostId();
        remarkPB.picture = "file://" + "null";
        remarkPB.message = postInfo.getMessage();
        if (postInfo.getType() == RemarkProtos.REMARK_VIDEO) {
            remarkPB.video = "file://" + postInfo.getVideo();
        }
        remarkPB.type = postInfo.getType();
        sendMessage(null, 2, remarkPB);
    }

    /**
     * onCreate must leave chat non-null, because setupToolbar, loadMessages and onStart
     * dereference it without a check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        inputLayout = (LinearLayout) findViewById(R.id.input_layout);
        inputLayout.setVisibility(View.VISIBLE);

        messageHandler = new ChatMessageHandler(this);
        payloadListener = new ChatPayloadListener(this);
        screenHeight = ScreenUtils.getActionBarHeight(this);
        gestureDetector = new GestureDetectorCompat(this, this);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The launch extras are checked in order, so if more than one is present, the last
        // matching one decides the chat and launchSource. A launchSource of 1 marks a launch from
        // a pushed message or chat.
        if (getIntent().hasExtra("mqtt_message_extra")) {
            RemarkProtos.MessagePB message = getIntent().getParcelableExtra("mqtt_message_extra");
            chat = MessageBuilder.chatWithSender(message);
            launchSource = 1;
        }

        if (getIntent().hasExtra("mqtt_chat_extra")) {
            chat = getIntent().getParcelableExtra("mqtt_chat_extra");
            launchSource = 1;

            // Remove notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(getIntent().getIntExtra("notification_id_extra", 0));
        }

        if (getIntent().hasExtra("com.ralnevia.android.chat_activity_extra_chat_pb")) {
            Chat chatPB = getIntent().getParcelableExtra("com.ralnevia.android.chat_activity_extra_chat_pb");
            chat = chatPB.chatInfo;
            hasFirstMessage = chatPB.pinned;
            launchSource = 0;
        }

        // A reply from RemarkActivity opens the chat with the reply's addressee.
        if (getIntent().hasExtra("com.ralnevia.android.main.activity.remark.post.info_extra")) {
            // This block leaves launchSource as set by the blocks above, so a reply alone keeps
            // the default 0 and back behaves normally.
            chat = MessageBuilder.buildChats((RemarkPostInfo) getIntent().getParcelableExtra(
                    "com.ralnevia.android.main.activity.remark.post.info_extra"))[0];
        }

        // Opening the chat counts as reading it, so its stored messages are marked read before
        // anything is shown.
        if (chat != null) {
            RemarkDbHelper.markChatRead(this, chat);
        }

        resolveChatContext();

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        messageInput = (EditText) findViewById(R.id.message_input);
        messageInput.addTextChangedListener(this);
        messageInput.setOnEditorActionListener(this);
        messageInput.requestFocus();

        messageList = (RecyclerView) findViewById(R.id.message_list);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Starts stacked from the end, and onLoadFinished then decides the real value from the
        // loaded messages.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        // Every touch reaches the gesture detector, which drives onDown and onScroll. This
        // listener only restores the saved margins when the finger lifts.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (topMarginAdjusted) {
                            topMarginAdjusted = false;
                            if (messageList != null) {
                                ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) messageList.getLayoutParams();
                                layout.topMargin = savedTopMargin;
                                messageList.setLayoutParams(layout);
                            }
                        }
                        if (bottomMarginAdjusted) {
                            bottomMarginAdjusted = false;
                            if (messageList != null) {
                                ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) messageList.getLayoutParams();
                                layout.bottomMargin = savedBottomMargin;
                                messageList.setLayoutParams(layout);
                            }
                        }
                        break;
                }
                // Returns the detector's result. Every detector callback here returns false, so
                // the list still gets its normal touch and scroll handling.
                return gestureDetector.onTouchEvent(event);
            }
        });

        actionButton = (ImageButton) findViewById(R.id.action_button);
        actionButton.setOnClickListener(createActionClickListener());

        secondaryButton = (ImageButton) findViewById(R.id.secondary_button);
        secondaryButton.setOnClickListener(this);

        setupToolbar();
        enableHomeButton();

        // Chats with non-friends show the add-friend Snackbar at once, and the action button and
        // camera paths show it again instead of acting.
        if (!isChatWithFriend()) {
            showAddFriendPrompt();
        }

        // The wizard is positioned in a layout listener because the action button has no size or
        // position until it has been laid out. The offsets are converted from 8 and 12 dp to
        // pixels for the current screen density.
        if (UserSession.isFirstLanding) {
            final UserWizardView userWizardView = new UserWizardView(this);

            actionButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    userWizardView.setText(R.string.wizard_reply_remark);
                    userWizardView.setTextRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    8, getResources().getDisplayMetrics()));
                    userWizardView.anchorTo(actionButton,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    12, getResources().getDisplayMetrics()), 0);
                    userWizardView.setWizardKey("wizard_reply_remark");
                }
            });
            ((ViewGroup) findViewById(android.R.id.content)).addView(userWizardView);
        }

        // Loading runs before onNewIntent, so when a remark is sent at launch the appended message
        // may land in an adapter that appendMessage creates on its own.
        loadMessages();
        onNewIntent(getIntent());
    }

    /**
     * If the chat id fails MessageSender.isValidChatId, that chat's notification is cancelled. The
     * notification the launch intent points to is cancelled in either case.
     */
    private void resolveChatContext() {
        if (chat != null && chat.chatId != null && !MessageSender.isValidChatId(chat.chatId)) {
            ShortcutHelper.cancelChatNotification(this, chat.chatId);
        }

        ShortcutHelper.cancelNotificationFromIntent(this, getIntent(), true);
    }

    private void setupToolbar() {
        if (chat.chatWith != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(RemarkUtils.getDisplayName(chat.chatWith));
        }
    }

    /**
     * Loader id 0, restarted by loadMessages. It selects rows of the open chat whose message_type
     * is not 5, with the provider's default order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                MessageContentProvider.MessageQueryColumns.CONTENT_URI,
                MessageContentProvider.MessageQueryColumns.PROJECTION,
                "chat_id = ? and message_type != ?",
                new String[] {chat.chatId, String.valueOf(5)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<ChatMessage> messages = RemarkDbHelper.messageItemsFromCursor(this, data);

        hasFirstMessage = true;
        if (hasFirstMessage) {
            ChatMessage freeTrialMessage = ChatMessage.create(null, null, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS, false, null, false, false);
            freeTrialMessage.setExpiredHeader(true);
            freeTrialMessage.setMessage(new RemarkProtos.MessagePB());
            messages.add(0, freeTrialMessage);
        }
        adapter = new com.ralnevia.android.adapter.MessageAdapter(messages, this);
        adapter.registerAdapterDataObserver(adapterObserver);
        adapterHandler = new Handler(adapter);
        smileHandler = new Handler(adapter.getSmileCallback());

        // Stack from the end only once the messages are long enough to fill the list
        boolean shouldStackFromEnd = false;
        int totalLength = 0;
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            switch (messages.get(i).getMessage().type) {
                case RemarkProtos.MESSAGE_TYPE_NORMAL:
                    if (messages.get(i).isReplyRemark()) {
                        totalLength += 3;
                    } else {
                        totalLength++;
                    }
                    break;
                case RemarkProtos.MESSAGE_TYPE_REMARK:
                case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK:
                    totalLength += 3;
                    break;
                case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_CHAT:
                    totalLength++;
                    break;
                default:
                    break;
            }

            if (totalLength >= 9) {
                shouldStackFromEnd = true;
                break;
            }
        }

        // For short chats, tapping the input scrolls to the newest message after a delay, because
        // the keyboard shrinks the list and could hide the last rows.
        if (!shouldStackFromEnd && messageInput != null) {
            messageInput.setOnClickListener(this);
        }

        layoutManager.setStackFromEnd(shouldStackFromEnd);
        messageList.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onRequestStart() {}

    /**
     * Called by a MessageSender this activity listens to, which happens only for messages appended
     * with a sender. It makes the message's chat the active one in MessageManager.
     */
    @Override
    public void onUpdate(RemarkProtos.MessagePB message) {
        Logger.debug(TAG, "onSuccess");
        if (message != null) {
            MessageManager.getInstance(this).setActiveChatId(message.chatId);
        }
    }

    @Override
    public void onDelete(RemarkProtos.MessagePB message) {}

    @Override
    public void onFailure() {

    }

    @Override
    public void onCreated(RemarkProtos.MessagePB message) {

    }

    /**
     * Captures the list margins at the start of every gesture so the ACTION_UP handler in the
     * touch listener can put them back.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) messageList.getLayoutParams();
        savedTopMargin = layout.topMargin;
        savedBottomMargin = layout.bottomMargin;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Any vertical drag while the keyboard is attached to the input hides it, so scrolling the
     * history frees the screen. e1 can be null, so both events are checked.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (inputMethodManager != null
                && inputMethodManager.isActive(messageInput)
                && e1 != null && e2 != null && Math.abs(e1.getY() - e2.getY()) > 0) {
            inputMethodManager.hideSoftInputFromWindow(messageList.getWindowToken(), 0);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Handles replies from the bound service and always returns true, so no message falls through.
     * 1 only logs upload progress. 3 hands the posted RemarkPB to the adapter for the matching
     * post id. 8 rebuilds the remark from local media paths and sends it.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case 1:
                double uploadProgress = msg.getData().getDouble("msg_on_upoad_progress_update_bundle_data");
                String remarkInfoId = msg.getData().getString("msg_remark_post_info_id_bundle_data");
                Logger.debug(TAG, "send progress " + uploadProgress + " from " + remarkInfoId);
                break;
            case 3:
                RemarkProtos.RemarkPB remarkPB = msg.getData().getParcelable("msg_post_remark_success_bundle_data");
                String postId = msg.getData().getString("msg_remark_post_info_id_bundle_data");
                updateRemarkPost(postId, remarkPB);
                break;
            case 8:
                String remarkPostInfoId = msg.getData().getString("msg_remark_post_info_id_bundle_data");
                String videoPath = msg.getData().getString("msg_remark_post_info_video_bundle_data");
                String photoPath = msg.getData().getString("msg_remark_post_info_photo_bundle_data");
                // Ignores media for any post other than the one this screen is sending.
                if (postInfo.getPostId().equals(remarkPostInfoId)) {
                    RemarkProtos.RemarkPB remark = new RemarkProtos.RemarkPB();
                    remark.id = postInfo.getPostId();
                    postInfo.setPhoto(photoPath);
                    if (postInfo.getType() == RemarkProtos.REMARK_VIDEO) {
                        postInfo.setVideo(videoPath);
                        remark.video = "file://" + videoPath;
                    }
                    remark.type = postInfo.getType();

                    // A saved photo path wins. Otherwise the in-memory bitmap is embedded as a
                    // lossless PNG data URI. If compression fails, the remark goes out with no
                    // picture.
                    if (postInfo.getPhoto() != null) {
                        remark.picture = "file://" + postInfo.getPhoto();
                    } else if (postInfo.getBitmap() != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (postInfo.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                            remark.picture = "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        }
                    }
                    sendMessage(null, 2, remark);
                }
                break;
        }
        return true;
    }

    private void updateRemarkPost(String postId, RemarkProtos.RemarkPB remarkPB) {
        if (adapter != null) {
            adapter.updateRemarkPB(postId, remarkPB);
        }
    }

    /**
     * When the visible frame ends above the full screen height, as with the keyboard open, and the
     * list has rows, the listener removes itself so it acts once, then scrolls to the last row.
     * The remove call differs below Jelly Bean because the older method name is the only one
     * available there.
     */
    @Override
    public void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        if (visibleFrame.bottom < screenHeight && messageList != null && adapter != null && adapter.getItemCount() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            messageList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Turns a detected screenshot into a SCREENSHOT_CHAT notice from the current user. Its id and
     * time follow the same scheme as sendMessage. It is appended with a sender, so it goes through
     * the send path like a typed message.
     */
    @Override
    public void onScreenshot(Uri uri, String file) {
        Logger.debug(TAG, "onScreenshotTaken "+ uri.toString() + " " + file);

        RemarkProtos.MessagePB message = new RemarkProtos.MessagePB();
        message.chatId = chat.chatId;
        message.type = RemarkProtos.MESSAGE_TYPE_SCREENSHOT_CHAT;
        message.fromPerson = UserSession.person;
        message.toPerson = chat.chatWith;
        message.messageId = "" + System.currentTimeMillis() + UserSession.userId + String.valueOf(chat.chatWith.id);
        message.time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        message.message = String.format(getString(R.string.message_screenshot_taken), RemarkUtils.getDisplayName(UserSession.person));
        message.isRead = true;
        appendMessage(message, true, MessageStatus.MESSAGE_STATUS_SENDING);
    }

    /**
     * Uses the default notification sound and a 300 ms vibration. It is called only for messages
     * from the other person that ChatMessageHandler receives.
     */
    private void playNotificationAlert() {
        // play system sound
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();

        // vibrates
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
    }

    /**
     * Creates a top-aligned adapter with its Handlers if no load has finished yet, so messages can
     * appear before the cursor arrives. A later onLoadFinished replaces that adapter with one
     * built from the database.
     */
    private void appendMessage(RemarkProtos.MessagePB message, boolean withSender, MessageStatus status) {
        if (adapter == null) {
            adapter = new com.ralnevia.android.adapter.MessageAdapter(new ArrayList<>(0), this);
            adapter.registerAdapterDataObserver(adapterObserver);
            adapterHandler = new Handler(adapter);
            smileHandler = new Handler(adapter.getSmileCallback());
            layoutManager.setStackFromEnd(false);
            messageList.setAdapter(adapter);
        }

        // Only messages that carry a sender register this activity as the listener, so only those
        // produce onUpdate callbacks.
        if (withSender) {
            MessageSender sender = MessageSender.create(this, message);
            sender.addListener(this);
            adapter.addMessage(ChatMessage.create(message, sender, status, false, null, false, false));
        } else {
            adapter.addMessage(ChatMessage.create(message, null, status, false, postInfo, false, false));
        }
        messageList.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Without a chat id there is nothing to query. The list then stays empty until appendMessage
     * creates an adapter.
     */
    private void loadMessages() {
        if (chat.chatId != null) {
            MessageManager.getInstance(this).setActiveChatId(chat.chatId);
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * MessageManager is given interact mode 1, this chat as active and payloadListener as its
     * callback on every start, so live payloads reach this screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        MessageManager.getInstance(getApplicationContext()).setInteractMode(1);
        MessageManager.getInstance(getApplicationContext()).setActiveChatId(chat.chatId);
        MessageManager.getInstance(getApplicationContext()).setMessageCallback(payloadListener);
    }

    /**
     * Screenshot watching runs only while the screen is in the foreground; onPause stops it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ScreenshotMonitor.startMonitoring(this, this);
        Logger.debug(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScreenshotMonitor.stopMonitoring();
        Logger.debug(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unbinds only if a connection was made. The adapter drops its own registrations and the
     * observer. Nulling the handler and listener fields makes any later payload callback, still
     * holding a weak reference, skip delivery.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");

        if (isBound) {
            unbindService(serviceConnection);
        }

        if (adapter != null) {
            adapter.unregister();
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }

        messageHandler = null;
        payloadListener = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_disconnect:
                MessageManager.getInstance(this).notifyConnected();
                break;
            case R.id.menu_reconnect:
                MessageManager.getInstance(this).notifyDisconnected();
                break;
            default:break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Serves the input tap set in onLoadFinished and the send state of the action button set in
     * afterTextChanged. Sending needs a friend and non-empty text, and the field is cleared
     * afterwards, which switches the button back to camera mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_input:
                scrollToLatestDelayed();
                break;
            case R.id.action_button:
                if (isChatWithFriend()) {
                    if (!TextUtils.isEmpty(messageInput.getText())) {
                        sendMessage(messageInput.getText().toString(), 0, null);
                        messageInput.setText("");
                    }
                } else {
                    showAddFriendPrompt();
                }
                break;
            default:break;
        }
    }

    /**
     * Waits 300 ms for the keyboard to open, then scrolls only if the input still holds the
     * keyboard and there are rows.
     */
    private void scrollToLatestDelayed() {
        if (messageInput != null) {
            messageInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (inputMethodManager.isActive(messageInput)
                            && messageList != null && adapter != null && adapter.getItemCount() > 0) {
                        messageList.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }, 300);
        }
    }

    /**
     * The chat id is the two user ids joined with the smaller first, so both sides get the same
     * key: user 42 with peer 7 gives "7_42". The message id is the current epoch millis followed
     * by 42 and 7. Time is stored as int seconds.
     */
    private void sendMessage(String text, int type, RemarkProtos.RemarkPB remark) {
        String chatId = Math.min(UserSession.userId, chat.chatWith.id) + "_" + Math.max(UserSession.userId, chat.chatWith.id);
        String messageId = "" + System.currentTimeMillis() + UserSession.userId + String.valueOf(chat.chatWith.id);

        RemarkProtos.MessagePB message = new RemarkProtos.MessagePB();
        message.messageId = messageId;
        message.chatId = chatId;
        message.message = text;
        message.time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        message.fromPerson = UserSession.person;
        message.toPerson = chat.chatWith;
        message.type = type;
        message.isRead = true;

        // Remarks are shown with a fixed caption and no MessageSender, so the service path in
        // handleMessage drives them. Other types make the chat active and get a sender that
        // reports back through onUpdate.
        if (type == RemarkProtos.MESSAGE_TYPE_REMARK) {
            message.remark = remark;
            message.message = getString(R.string.message_remark_push_type);
            appendMessage(message, false, MessageStatus.MESSAGE_STATUS_SENDING);
        } else {
            MessageManager.getInstance(this).setActiveChatId(chatId);
            appendMessage(message, true, MessageStatus.MESSAGE_STATUS_SENDING);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Swaps the action button between camera mode when the input is empty and send mode with the
     * accent tint otherwise. The click listener is replaced each time, so the icon and the action
     * always match.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            actionButton.clearColorFilter();
            actionButton.setImageResource(R.drawable.ic_add_a_photo_black_36dp);
            actionButton.setOnClickListener(createActionClickListener());
        } else {
            actionButton.setColorFilter(getResources().getColor(R.color.colorAccent));
            actionButton.setImageResource(R.drawable.ic_send_black_36dp);
            actionButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Opens a chat from a Chat object, which onCreate reads for chatInfo and pinned. A null
     * context does nothing.
     */
    public static void launch(Context context, Chat chatPB) {
        if (context != null) {
            Intent sourceIntent = new Intent(context, ChatActivity.class);
            sourceIntent.putExtra("com.ralnevia.android.chat_activity_extra_chat_pb", chatPB);
            System.gc();
            context.startActivity(sourceIntent);
        }
    }

    /**
     * When opened from a push, back opens the home activity and finishes this task, so the user
     * lands in the app instead of leaving it. Lollipop and later also remove the task from
     * recents.
     */
    @Override
    public void onBackPressed() {
        if (launchSource == 1) {
            MainActivity.launchHome(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The camera action for an empty input. CameraActivity is started with 1, and non-friends get
     * the add-friend prompt instead.
     */
    private View.OnClickListener createActionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChatWithFriend()) {
                    CameraActivity.start(v.getContext(), 1);
                } else {
                    showAddFriendPrompt();
                }
            }
        };
    }

    /**
     * Runs on the thread that created it in onCreate. It holds the activity weakly so a queued
     * message cannot keep a destroyed screen alive.
     */
    protected static class ChatMessageHandler extends Handler {
        private final WeakReference<ChatActivity> activityRef;

        public ChatMessageHandler(ChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (activityRef.get() != null) {
                RemarkProtos.MessagePB message = msg.getData().getParcelable("com.ralnevia.android.chat_activity_extra_message");
                // Own messages are skipped because the sender already appended them locally. Only
                // the other person's messages are added as delivered and play the alert.
                if (message != null && !UserSession.isCurrentUser(message.fromPerson)) {
                    activityRef.get().appendMessage(message, false, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);
                    activityRef.get().playNotificationAlert();
                }

                // Type 2 (remark) messages are never written to the database from here. The others
                // are saved as read, since the open chat shows them.
                if (message != null && message.type != RemarkProtos.MESSAGE_TYPE_REMARK) {
                    message.isRead = true;
                    RemarkDbHelper.saveMessageById(activityRef.get(), message);
                    RemarkIntentService.updateUnreadMessage(activityRef.get());
                }
            }
        }
    }

    /**
     * Binder callback registered with MessageManager under the name "chat". It does no UI work
     * itself: each payload is posted, with its type in arg1, to the Handler that owns that kind of
     * update. The payload is dropped if the activity is gone or that Handler does not exist yet.
     */
    protected static class ChatPayloadListener extends MessageCallback.Stub {

        private final WeakReference<ChatActivity> activityRef;

        public ChatPayloadListener(ChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onMessage(MessagePayload payload) throws RemoteException {
            switch (payload.getType()) {
                case RemarkProtos.CHAT_RESPONSE:
                    if (activityRef.get() != null && activityRef.get().adapterHandler != null) {
                        Message sendMessage = Message.obtain(activityRef.get().adapterHandler);
                        sendMessage.arg1 = payload.getType();
                        sendMessage.obj = payload.getResponsePayload();
                        sendMessage.sendToTarget();
                    }
                    break;
                case RemarkProtos.SMILE:
                    if (activityRef.get() != null && activityRef.get().smileHandler != null) {
                        Message sendMessage = Message.obtain(activityRef.get().smileHandler);
                        sendMessage.arg1 = payload.getType();
                        sendMessage.obj = payload.getSmilePayload();
                        sendMessage.sendToTarget();
                    }
                    break;
                case RemarkProtos.SMILE_RESPONSE:
                    if (activityRef.get() != null && activityRef.get().smileHandler != null) {
                        Message sendMessage = Message.obtain(activityRef.get().smileHandler);
                        sendMessage.arg1 = payload.getType();
                        sendMessage.obj = payload.getSmileResponsePayload();
                        sendMessage.sendToTarget();
                    }
                    break;
                // New chat traffic is forwarded only when its chat id equals the open chat's, so
                // messages for other chats never reach this screen.
                case RemarkProtos.CHAT:
                case RemarkProtos.NEW_CHAT:
                    if (activityRef.get() != null && activityRef.get().messageHandler != null
                            && activityRef.get().chat.chatId.equals(payload.getMessage().chatId)) {
                        Message chatMessage = Message.obtain(activityRef.get().messageHandler);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("com.ralnevia.android.chat_activity_extra_message", payload.getMessage());
                        chatMessage.setData(bundle);
                        chatMessage.sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public String getName() throws RemoteException {
            return "chat";
        }
    }

    /**
     * A missing chat, a missing peer or a peer whose isFriend is false all count as not a friend.
     */
    private boolean isChatWithFriend() {
        return chat != null && chat.chatWith != null && chat.chatWith.isFriend;
    }

    /**
     * While the Snackbar shows, the input bar is raised by the Snackbar's height so the bar stays
     * visible; on dismissal the bottom margin goes back to 0.
     */
    private void showAddFriendPrompt() {
        Snackbar.make(rootLayout, R.string.message_add_friend_prompt, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings_add_friend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RemarkIntentService.sendFriendRequest(v.getContext(), chat.chatWith);
                    }
                })
                .setActionTextColor(getResources().getColor(R.color.colorAccent))
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) inputLayout.getLayoutParams();
                        layoutParams.bottomMargin = 0;
                        inputLayout.setLayoutParams(layoutParams);
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) inputLayout.getLayoutParams();
                        layoutParams.bottomMargin = snackbar.getView().getHeight();
                        inputLayout.setLayoutParams(layoutParams);
                    }
                })
                .show();
    }

    @Override
    public String getClassName() {
        return "ChatActivity";
    }
}
