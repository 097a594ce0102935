/*
 * Displays one remark full screen over a list fragment built from the launch intent, and lets the
 * viewer smile at another user's remark, favorite their own remark, or doodle a reply. onCreate
 * reads run_mode_extra and then either the favorite remarks or the messages, marking each message
 * read. It hands the list to a RemarkListFragment and shows the first item through showRemark,
 * which sets currentRemark and picks the controls for the remark's actor. A published smile comes
 * back on a binder callback (SmileListener), is posted through SmileHandler and is rebroadcast by
 * onSmileResponse when it matches the shown remark. Doodle mode runs from enterDoodle to
 * returnFromDoodle, routes all touches to the fragment and may end by launching ChatActivity with
 * the drawn reply.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.RemarkActions;
import com.ralnevia.android.api.RemarkListener;
import com.ralnevia.android.main.RemarkListFragment;
import com.ralnevia.android.medialoader.MediaCache;
import com.ralnevia.android.medialoader.VideoPlayerController;
import com.ralnevia.android.message.MessageCallback;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.message.payload.MessagePayload;
import com.ralnevia.android.message.payload.SmileResponsePayload;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.meta.SendTo;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.widget.AvatarCountDownView;
import com.google.protobuf.nano.android.ParcelableMessageNano;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows a remark full screen and lets the viewer smile at it, favorite it or doodle on it.
 */
public class RemarkActivity extends BaseActivity implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, View.OnClickListener, RemarkListener, BaseBroadcastFragment.OnInteractionListener {
    private static final String TAG = RemarkActivity.class.getSimpleName();

    /**
     * Read from run_mode_extra with default 1. Mode 0 is the favorites flow (remarks_extra, home
     * goes to FavoriteActivity), modes 1 and 3 allow smiling, mode 2 hides the doodle button, and
     * modes 0, 1, 2 and 4 close on a single tap while any other value opens the chat.
     */
    private int runMode = 1;

    private ViewGroup remarkContainer;
    private AvatarCountDownView avatarCountDownView;
    private TextView actorNameView;
    private TextView messageView;
    private TextView timeView;
    private ImageButton replyButton;
    private ImageButton favButton;
    private ImageButton smileButton;
    private GestureDetectorCompat gestureDetector;
    private Toolbar toolbar;
    /**
     * True from enterDoodle until returnFromDoodle. While it is set, dispatchTouchEvent sends
     * every touch to the fragment's edit layer, and back leaves doodle mode instead of closing the
     * activity.
     */
    private boolean isDoodling = false;
    /**
     * Created in onCreate and added under tag_fragment_profile. returnFromDoodle,
     * dispatchTouchEvent and onSingleTapUp use this field, while enterDoodle looks the fragment up
     * again by that tag.
     */
    private RemarkListFragment profileFragment;

    /**
     * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that creates it, which is the main thread on the onCreate path, letting onSmileResponse work
     * with views. The weak reference lets a finished activity be collected; messages that arrive
     * after that are dropped.
     */
    protected static class SmileHandler extends Handler {
        private final WeakReference<RemarkActivity> activityRef;

        public SmileHandler(RemarkActivity activity) {
            activityRef = new WeakReference<RemarkActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message is handled only when the activity still exists and obj is a
            // SmileResponsePayload; anything else is ignored.
            if (activityRef.get() != null && msg.obj instanceof SmileResponsePayload) {
                activityRef.get().onSmileResponse((SmileResponsePayload) msg.obj);
            }
        }
    }

    /**
     * Binder callback registered with MessageManager by showRemark. It filters incoming payloads
     * and forwards accepted smile responses to the activity's smileHandler rather than touching
     * the activity on the binder thread.
     */
    protected static class SmileListener extends MessageCallback.Stub {

        private final WeakReference<RemarkActivity> activityRef;

        public SmileListener(RemarkActivity activity) {
            activityRef = new WeakReference<RemarkActivity>(activity);
        }

        @Override
        public void onMessage(MessagePayload payload) throws RemoteException {
            // Only SMILE_RESPONSE payloads that carry a smile payload with code 200 or 202 pass.
            // Any other type, a missing smile payload or any other code is ignored without notice.
            if (payload != null && payload.getType() == RemarkProtos.SMILE_RESPONSE
                    && payload.getSmileResponsePayload() != null
                    && (payload.getSmileResponsePayload().getCode() == 200
                    || payload.getSmileResponsePayload().getCode() == 202)) {
                // smileHandler is set only when showRemark enabled smiling, so responses that
                // arrive otherwise are dropped. Message.obtain with the handler sets the target
                // that sendToTarget posts to.
                if (activityRef.get() != null && activityRef.get().smileHandler != null) {
                    Message message = Message.obtain(activityRef.get().smileHandler);
                    message.obj = payload.getSmileResponsePayload();
                    message.sendToTarget();
                }
            }
        }

        @Override
        public String getName() throws RemoteException {
            return "smile";
        }
    }

    private SmileHandler smileHandler;
    /**
     * The remark on screen, set by showRemark. Smile, favorite, playback and the doodle reply all
     * act on it, and onFavoriteResult changes its fav and favId in place.
     */
    private RemarkProtos.RemarkPB currentRemark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Jelly Bean the status bar is hidden with a window flag. From Jelly Bean on, the
        // decor view's system UI flag does it after the content view is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_single_remark);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        runMode = getIntent().getIntExtra("run_mode_extra", 1);
        // In favorites mode, the class of the parent activity intent is set to FavoriteActivity.
        // onOptionsItemSelected also sends the home button to FavoriteActivity explicitly.
        if (runMode == 0 && getSupportParentActivityIntent() != null) {
            getSupportParentActivityIntent().setClass(this, FavoriteActivity.class);
        }

        View shadowView = findViewById(R.id.view_scrim);
        shadowView.setVisibility(View.GONE);

        remarkContainer = (ViewGroup) findViewById(
                R.id.container_remark);
        View avatarContainer = remarkContainer.findViewById(R.id.container_avatar);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) avatarContainer.getLayoutParams();
        // The avatar block is raised by twice the bottom_margin dimension; for example, 16px gives
        // a 32px bottom margin.
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_margin) * 2;
        avatarContainer.setLayoutParams(layoutParams);

        avatarCountDownView = (AvatarCountDownView) remarkContainer.findViewById(R.id.image_view_avatar);
        actorNameView = (TextView) remarkContainer.findViewById(R.id.text_view_actor_name);
        timeView = (TextView) remarkContainer.findViewById(R.id.text_view_time);

        ImageButton doodleButton = (ImageButton) remarkContainer.findViewById(R.id.fab_doodle);
        // The layout's own doodle button stays hidden. For remarks by other users, showRemark
        // inflates a separate doodle holder instead.
        doodleButton.setVisibility(View.GONE);
        replyButton = (ImageButton) remarkContainer.findViewById(R.id.image_button_reply);
        favButton = (ImageButton) remarkContainer.findViewById(R.id.image_button_fav);
        favButton.setOnClickListener(this);

        messageView = (TextView) findViewById(R.id.text_view_single_remark);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // From KitKat the status bar is translucent, so the toolbar is pushed down by the status
        // bar height to keep it from drawing under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarParams.topMargin = ScreenUtils.getStatusBarHeight(this);
            toolbar.setLayoutParams(toolbarParams);
        }

        ArrayList<RemarkProtos.RemarkPB> remarks = new ArrayList<RemarkProtos.RemarkPB>();
        // Mode 0 takes the remarks directly. Every other mode takes messages, marks each one read
        // in the database and unwraps its remark, keeping their order.
        if (runMode == 0) {
            ArrayList<RemarkProtos.RemarkPB> favoriteRemarks = getIntent().getParcelableArrayListExtra("remarks_extra");
            remarks.addAll(favoriteRemarks);
        } else {
            ArrayList<RemarkProtos.MessagePB> messages = getIntent()
                    .getParcelableArrayListExtra("messages_extra");

            for (RemarkProtos.MessagePB msg : messages) {
                RemarkDbHelper.markMessageRead(this, msg);
                remarks.add(msg.remark);
            }
        }

        profileFragment = RemarkListFragment
                .newRemarksInstance(remarks);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, profileFragment,
                        "tag_fragment_profile")
                .commit();

        // The first remark fills the header, so callers must pass at least one item; with an empty
        // list, get(0) throws.
        showRemark(remarks.get(0));

        // The activity is both the gesture listener and the double-tap listener. onTouchEvent
        // feeds the detector only the events that no child view consumed.
        gestureDetector = new GestureDetectorCompat(
                this, this);

        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Sets currentRemark and builds the header controls for its actor. A null remark is ignored,
     * and a remark without an actor only replaces currentRemark without touching any view.
     */
    public void showRemark(RemarkProtos.RemarkPB data) {
        if (data == null) {
            return;
        }

        currentRemark = data;
        if (data.actor != null) {
            // Remarks by other users get a centered doodle holder in place of reply and favorite.
            // The viewer's own remarks keep the favorite button and are never offered smile or
            // doodle.
            if (!UserSession.isCurrentUser(data.actor)) {
                replyButton.setVisibility(View.INVISIBLE);
                favButton.setVisibility(View.INVISIBLE);

                LinearLayout materialLayout = (LinearLayout) LayoutInflater.from(RemarkActivity.this).inflate(
                        R.layout.layout_doodle_holder_material, null, false);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                remarkContainer.addView(materialLayout, layoutParams);

                smileButton = (ImageButton) materialLayout.findViewById(R.id.fab_smile);

                ImageButton doodleButton = (ImageButton) materialLayout.findViewById(R.id.fab_doodle_material);
                doodleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterDoodle();
                    }
                });

                if (runMode == 2) {
                    doodleButton.setVisibility(View.GONE);
                }

                // Smiling is offered only in modes 1 and 3, and only when the database has no
                // smile recorded for this remark. SmileListener and interact mode 5 are registered
                // with MessageManager here, before any smile can be published.
                if (!RemarkDbHelper.isSmileRemark(getApplicationContext(), currentRemark)
                        && (runMode == 1 || runMode == 3)) {
                    smileHandler = new SmileHandler(this);
                    MessageManager.getInstance(getApplicationContext())
                            .setMessageCallback(new SmileListener(this));
                    MessageManager.getInstance(getApplicationContext()).setInteractMode(5);

                    smileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MessageManager.getInstance(view.getContext())
                                    .publishSmile(currentRemark);
                            Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_REMARK,
                                    Analytics.AnalyticsAction.ANALYTICS_ACTION_SMILE);
                            Toast.makeText(view.getContext(),
                                    R.string.message_smiled_remark, Toast.LENGTH_SHORT)
                                    .show();
                            // The button hides after one tap, so this screen publishes at most one
                            // smile per holder.
                            smileButton.setVisibility(View.GONE);
                        }
                    });

                    // While smiling is offered, the avatar block is hidden and the container is
                    // pushed down by keyline_margin_normal.
                    remarkContainer.findViewById(R.id.container_avatar).setVisibility(View.INVISIBLE);

                    int positionOffset = getResources().getDimensionPixelSize(
                            R.dimen.keyline_margin_normal);
                    remarkContainer.setPadding(0, positionOffset, 0, 0);
                } else {
                    // Without smiling, the doodle button shows a send icon and the holder moves to
                    // the parent's right edge. Removing CENTER_HORIZONTAL and ALIGN_PARENT_END
                    // need API 17, so older devices keep both the centering rule and
                    // ALIGN_PARENT_RIGHT.
                    smileButton.setVisibility(View.GONE);
                    doodleButton.setImageResource(R.drawable.ic_send);

                    RelativeLayout.LayoutParams materialParams = (RelativeLayout.LayoutParams) materialLayout.getLayoutParams();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        materialParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                        materialParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    }

                    materialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            } else {
                replyButton.setImageResource(R.drawable.ic_camera);
                replyButton.setVisibility(View.GONE);

                // The favorite icon follows data.fav; onFavoriteResult updates fav and calls
                // showRemark again to redraw it.
                if (data.fav) {
                    favButton.setImageResource(R.drawable.ic_fav_active);
                } else {
                    favButton.setImageResource(R.drawable.ic_fav_white);
                }

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) favButton.getLayoutParams();
                // The button overlaps half a keyline below its slot and sits one keyline from the
                // right; for example, a 16px keyline gives bottomMargin -8 and rightMargin 16,
                // with integer division.
                layoutParams.bottomMargin = -getResources().getDimensionPixelSize(R.dimen.keyline_margin_normal) / 2;
                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.keyline_margin_normal);
                favButton.setLayoutParams(layoutParams);
            }

            actorNameView.setText(RemarkUtils.getDisplayName(data.actor));
            // data.time is passed as seconds to the remark timestamp format.
            timeView.setText(new TimeStamp.TimeStampBuilder(this).setSeconds(data.time)
                    .setType(TimeStamp.TimeStampType.TIME_STAMP_TYPE_REMARK).build()
                    .format());
            // Request the 150px webp thumbnail of the avatar
            avatarCountDownView.setImageURI(Uri.parse(data.actor.profilePhoto
                    + "!150webp"));

            avatarCountDownView.setRemarkPB(data);
            messageView.setText(data.message);
        }
    }

    /**
     * Rebroadcasts a smile response through ModelBroadcaster only when its message id equals the
     * shown remark's id and its chat id equals the conversation id derived from the remark's
     * actor. A response that does not match is only logged.
     */
    protected void onSmileResponse(SmileResponsePayload payload) {
        if (payload != null) {
            Logger.debug(TAG, "smile success " + payload.getMessageId());
        }

        String chatId = RemarkUtils.getConversationId(currentRemark.actor);

        if (currentRemark != null && payload != null
                && chatId != null
                && currentRemark.id.equals(payload.getMessageId())
                && chatId.equals(payload.getChatId())) {
            ModelBroadcaster.sendSmileResponse(this, payload);
        }
    }

    @Override
    public void onBackPressed() {
        // Back while doodling discards the drawing. returnFromDoodle gets null bitmaps, so it
        // restores the views and sends nothing.
        if (isDoodling) {
            returnFromDoodle((Bitmap) null, (Bitmap) null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Puts the fragment into edit mode and hides the header and toolbar. Setting isDoodling first
     * reroutes touches at once through dispatchTouchEvent.
     */
    public void enterDoodle() {
        isDoodling = true;
        final RemarkListFragment profileFragment = (RemarkListFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_fragment_profile");
        if (profileFragment != null) {
            profileFragment.showEditMode();
        }

        remarkContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Leaves doodle mode and restores the views. If a bitmap is given for another user's remark,
     * it sends that bitmap as a private reply through ChatActivity and finishes; with a null
     * bitmap or the viewer's own remark, nothing else happens.
     */
    public void returnFromDoodle(Bitmap bitmap, Bitmap separatedDoodleBitmap) {
        isDoodling = false;
        remarkContainer.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        profileFragment.hideEditLayer();

        if (bitmap != null && currentRemark != null && currentRemark.actor != null
                && !UserSession.isCurrentUser(currentRemark.actor)) {
            // The reply goes only to the remark's actor and not to the feed.
            SendTo sendTo = new SendTo();
            sendTo.setFeed(false);
            sendTo.setPersons(new RemarkProtos.Person[] {
                    currentRemark.actor
            });

            // A mutable copy is kept for sharing, and the source is recycled only when copy
            // returned a different bitmap.
            Bitmap createdBitmap = bitmap.copy(bitmap.getConfig(), true);
            if (createdBitmap != bitmap) {
                bitmap.recycle();
            }

            String uriPath = null;
            // A video remark's doodle overlay is composited onto the cached video file, and if
            // that file or the separate overlay is missing, the reply is abandoned after the views
            // are already restored.
            if (currentRemark.type == RemarkProtos.REMARK_VIDEO) {
                final File file = MediaCache.getInstance(this).getCacheFile(
                        currentRemark.video);
                if (file == null || separatedDoodleBitmap == null) {
                    return;
                }

                uriPath = file.getAbsolutePath();
                // The separate overlay is copied as mutable ARGB_8888, the source is recycled if
                // it differs, and the copy is handed to ImageCompressor with the cached video
                // path. That path also becomes the post's media path.
                Bitmap video_bitmap = separatedDoodleBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (video_bitmap != separatedDoodleBitmap) {
                    separatedDoodleBitmap.recycle();
                }

                ImageCompressor.getInstance(this).compress(uriPath, video_bitmap, false,null);
            }

            // The doodled image travels through ShareState, not the intent. The post info carries
            // the remark type, the recipient, the media path (null for non-video remarks) and a
            // FAILED status.
            ShareState.getInstance().setRemarkBitmap(createdBitmap);
            RemarkPostInfo info = new RemarkPostInfo(null, null, null,
                    uriPath, null, currentRemark.type, sendTo,
                    RemarkPostStatus.REMARK_POST_STATUS_FAILED, "chat", 0, null);

            Intent intent = new Intent(this, ChatActivity.class);
            intent.setClass(this, ChatActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses an existing ChatActivity in the task and clears the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.ralnevia.android.main.activity.remark.post.info_extra", info);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Opens the message flow. onCreate marks each message read and shows its remark, and a single
     * tap reads chat_extra in modes other than 0, 1, 2 and 4.
     */
    public static void startWithMessages(Context context,
            ArrayList<RemarkProtos.MessagePB> messages, int runMode, Chat chat) {
        Intent intent = new Intent(context, RemarkActivity.class);
        intent.putExtra("messages_extra", messages);
        intent.putExtra("chat_extra", chat);
        intent.putExtra("run_mode_extra", runMode);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with remarks directly. onCreate reads remarks_extra only when runMode is 0;
     * every other mode reads messages_extra instead.
     */
    public static void startWithRemarks(Context context,
            ArrayList<RemarkProtos.RemarkPB> remarks, int runMode, Chat chat) {
        Intent intent = new Intent(context, RemarkActivity.class);
        intent.putExtra("remarks_extra", remarks);
        intent.putExtra("chat_extra", chat);
        intent.putExtra("run_mode_extra", runMode);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        final int itemId = menuItem.getItemId();
        // In favorites mode, home brings FavoriteActivity forward, clearing any activities above
        // an existing one, and then finishes. Every other mode just finishes.
        if (itemId == android.R.id.home) {
            if (runMode == 0) {
                Intent intent = new Intent(this, FavoriteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                finish();
            }

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While doodling, every touch goes to the fragment's edit layer, bypassing the normal view
        // dispatch and the gesture detector.
        if (isDoodling && profileFragment != null) {
            return profileFragment.dispatchEditTouch(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored; the normal activity handling still decides the return
        // value.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Modes 0, 1, 2 and 4 close on a single tap. Any other mode opens the chat from chat_extra
        // and finishes, unless the fragment is editing, in which case the tap does nothing.
        if (runMode == 1
                || runMode == 2
                || runMode == 0
                || runMode == 4) {
            finish();
        } else {
            if (!profileFragment.isEditing()) {
                Chat chat = getIntent().getParcelableExtra("chat_extra");
                ChatActivity.launch(this, chat);
                finish();
            }
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // A double tap closes the screen; onDoubleTapEvent also finishes on the events that follow
        // within the double tap.
        finish();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onInteraction(Uri uri, Bundle arguments, String action) {

    }

    @Override
    public void onCreated(ParcelableMessageNano parcelable) {
        onFavoriteResult((RemarkProtos.RemarkPB) parcelable);
    }

    @Override
    public void onDelete(ParcelableMessageNano parcelable) {
        onRemarkDeleted((RemarkProtos.RemarkPB) parcelable);
    }

    @Override
    public void onUpdate(ParcelableMessageNano parcelable) {
        onRemarkEdited((RemarkProtos.RemarkPB) parcelable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Playback is requested for the current remark on every resume, including the first one
        // after onCreate.
        VideoPlayerController.sendStartPlayback(this, currentRemark);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_button_fav:
                // Toggles favorite on the current remark, with this activity as the RemarkListener
                // that receives the outcome.
                RemarkActions.getInstance().favorite(this, currentRemark, this, true);
                break;
        }
    }

    @Override
    public void onRequestStart() {

    }

    public void onRemarkEdited(RemarkProtos.RemarkPB remarkPB) {

    }

    @Override
    public void onFailure() {

    }

    public void onRemarkDeleted(RemarkProtos.RemarkPB remarkPB) {

    }

    /**
     * favId is copied only when the remark is now favorited. In mode 0 the icon updates, the
     * favorites list is told to refresh and the screen closes; in other modes the fav flag is
     * stored, the header is redrawn and the update is broadcast.
     */
    public void onFavoriteResult(RemarkProtos.RemarkPB remarkPB) {
        if (remarkPB.fav) {
            currentRemark.favId = remarkPB.favId;
        }

        if (runMode == 0) {
            if (remarkPB.fav) {
                favButton.setImageResource(R.drawable.ic_fav_active);
            } else {
                favButton.setImageResource(R.drawable.ic_fav_white);
            }

            Intent intent = new Intent("com.ralnevia.android.local.update.favorite.list");
            // sendBroadcastSync runs the local receivers before returning, so the favorites list
            // is told to refresh before this screen finishes.
            LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);

            finish();
        } else {
            currentRemark.fav = remarkPB.fav;
            showRemark(currentRemark);
            ModelBroadcaster.sendUpdate(this, remarkPB);
        }
    }

    @Override
    public String getClassName() {
        return "RemarkActivity";
    }
}
