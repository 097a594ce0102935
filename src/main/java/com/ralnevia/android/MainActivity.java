package com.ralnevia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.cocosw.bottomsheet.BottomSheet;
import com.ralnevia.android.adapter.MainPagerAdapter;
import com.ralnevia.android.login.LoginSelectActivity;
import com.ralnevia.android.medialoader.MediaCache;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.meta.SendTo;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.post.RemarkPostService;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.widget.MainTabLayout;
import com.ralnevia.android.widget.SeenByView;
import com.ralnevia.android.widget.TouchInterceptViewPaper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The launcher and main screen: a pager of home (page 0), the camera (page 1, under the tab bar's
 * shutter) and the chats (page 2), with MainTabLayout as its tab bar. A signed-out user is sent to
 * LoginSelectActivity. Posts handed over through launchWithPostInfo go to RemarkPostService.
 */
public class MainActivity extends MainActivity2 implements BaseBroadcastFragment.OnInteractionListener,
        ViewPager.OnPageChangeListener, ServiceConnection, Handler.Callback, View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String EXTRA_POST_INFO = "com.ralnevia.android.main.activity.remark.post.info_extra";
    private static final String EXTRA_PAGE = "com.ralnevia.android.main.activity.page_extra";
    /**
     * Page indices must match the order of MainPagerAdapter's pages. Page 1, the camera, has no
     * constant.
     */
    private static final int PAGE_HOME = 0;
    private static final int PAGE_CHATS = 2;

    /**
     * Held weakly: a listener lives as long as the view that owns it.
     */
    private static final Set<ScrollListener> scrollListeners =
            Collections.newSetFromMap(new WeakHashMap<ScrollListener, Boolean>());

    public interface ScrollListener {
        void onScrolled();
    }

    private TouchInterceptViewPaper viewPager;
    private MainTabLayout tabLayout;
    private View settingsButton;
    private RemarkPB currentRemark;
    private SeenByView seenByView;

    private Messenger postService;
    /**
     * The Handler is made while the activity is constructed, so service replies reach
     * handleMessage on the main thread.
     */
    private final Messenger replyMessenger = new Messenger(new Handler(this));
    /**
     * Posts wait here until the service is connected.
     */
    private final List<RemarkPostInfo> pendingPosts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves tabLayout null. onDestroy and broadcastNewFeed
        // test it to know the screen never set up.
        if (!AccountUtils.isLoggedIn(this)) {
            LoginSelectActivity.launch(this);
            finish();
            return;
        }

        // Home items fill the real display, behind the translucent system bars (RemarkViewHolder).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_main);
        viewPager = (TouchInterceptViewPaper) findViewById(R.id.main_pager);
        tabLayout = (MainTabLayout) findViewById(R.id.main_tab_layout);
        settingsButton = findViewById(R.id.main_settings);
        settingsButton.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ScreenUtils.hasNavigationBar(this)) {
            // Lifts the tab bar above the translucent navigation bar by that bar's height.
            tabLayout.setPadding(0, 0, 0, ScreenUtils.getNavigationBarHeight(this));
        }

        // A limit of 2 keeps all three pages created, whichever page is current.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
        // ViewPager does not report the first page, so fragments, the settings button and the tab
        // bar are told by hand.
        onPageSelected(viewPager.getCurrentItem());
        tabLayout.onPageSelected(viewPager.getCurrentItem());
        // Only the first value is read here; later counts come by broadcast.
        tabLayout.setUnReadCount(RemarkDbHelper.unreadMessageCount(this));

        IntentFilter filter = new IntentFilter("com.ralnevia.android.local.broadcast.update.unread.message.count");
        filter.addAction("com.ralnevia.android.local.auto.refresh.new.feed");
        LocalBroadcastManager.getInstance(this).registerReceiver(mainReceiver, filter);

        // Binding brings a call to onServiceConnected, which sends any posts queued meanwhile.
        bindService(new Intent(this, RemarkPostService.class), this, BIND_AUTO_CREATE);

        // Only on a fresh start, so a recreated screen does not post or open the pending share
        // again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
            // A share or a link that came in before sign-in is opened now.
            if (!PendingIntentHandler.launchPendingEditPhoto(this)) {
                PendingIntentHandler.launchPendingView(this);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, such as on back from a notification screen, then see this intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tabLayout != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiver);
            unbindService(this);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_PAGE)) {
            viewPager.setCurrentItem(intent.getIntExtra(EXTRA_PAGE, PAGE_HOME));
        }
        if (intent.hasExtra(EXTRA_POST_INFO)) {
            RemarkPostInfo postInfo = intent.getParcelableExtra(EXTRA_POST_INFO);
            // Removed so that handling the same intent again cannot queue the post twice.
            intent.removeExtra(EXTRA_POST_INFO);
            if (postInfo != null) {
                postInfo.setThingFromAccount();
                pendingPosts.add(postInfo);
                // The service keeps posting after this screen unbinds, and stops itself when done.
                startService(new Intent(this, RemarkPostService.class).setAction("action.prevent.destroy.after.unbind"));
                // If the service is not connected yet, this returns and onServiceConnected sends
                // the post.
                sendPendingPosts();
            }
        }
    }

    private void sendPendingPosts() {
        if (postService == null) {
            return;
        }
        for (RemarkPostInfo postInfo : pendingPosts) {
            // Codes are those RemarkPostService reads: 2 carries one post under this bundle key.
            Message message = Message.obtain(null, 2);
            Bundle bundle = new Bundle();
            bundle.putParcelable("msg_send_remark_bundle_data", postInfo);
            message.setData(bundle);
            try {
                postService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        pendingPosts.clear();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        postService = new Messenger(service);
        // Code 0 registers replyMessenger, so the service's progress and result replies reach
        // handleMessage.
        Message message = Message.obtain(null, 0);
        message.replyTo = replyMessenger;
        try {
            postService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        sendPendingPosts();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Posts handed over while disconnected stay queued until the next connection.
        postService = null;
    }

    /**
     * Replies of RemarkPostService: 1 progress, 3 posted, 4 failed (the service also shows a
     * notification with a retry).
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // The key is read exactly as the service writes it.
                Logger.debug(TAG, "post progress " + msg.getData().getDouble("msg_on_upoad_progress_update_bundle_data"));
                break;
            case 3:
                showSnackbar(R.string.remark_posted, -1, null);
                break;
            case 4:
                showSnackbar(R.string.post_failed, -1, null);
                break;
        }
        // Every code counts as handled, unlisted ones too.
        return true;
    }

    private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.ralnevia.android.local.broadcast.update.unread.message.count":
                    // A missing extra counts as 0.
                    tabLayout.setUnReadCount(intent.getIntExtra(
                            "com.ralnevia.android.local.broadcast.update.unread.message.count.extra", 0));
                    break;
                case "com.ralnevia.android.local.auto.refresh.new.feed":
                    // Cleared by the home list once its refresh succeeds (broadcastNewFeed).
                    tabLayout.setHasUnReadCircle(true);
                    break;
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The offset is 0 at rest, so listeners hear only of real movement.
        if (positionOffsetPixels != 0) {
            // A copy, since listeners can be added, or weak entries dropped, while the loop runs.
            for (ScrollListener listener : new ArrayList<>(scrollListeners)) {
                listener.onScrolled();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseBroadcastFragment) {
                ((BaseBroadcastFragment) fragment).onPageSelected(position);
            }
        }
        // The settings button shows only on the chats page.
        settingsButton.setVisibility(position == PAGE_CHATS ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_settings) {
            SettingsGeneralActivity.start(this);
        }
    }

    @Override
    public void onInteraction(Uri uri, Bundle bundle, String data) {
        // No page of the main screen reports an interaction.
    }

    /**
     * Leaves doodle mode. With a bitmap of someone else's remark, it is sent to its author as a
     * chat reply, as RemarkActivity.returnFromDoodle does; null bitmaps only end the mode.
     */
    public void onPhotoCaptured(Bitmap bitmap, Bitmap separatedDoodleBitmap) {
        // Own remarks, no current remark or a null bitmap send nothing; doodle mode just ends.
        if (bitmap == null || currentRemark == null || currentRemark.actor == null
                || UserSession.isCurrentUser(currentRemark.actor)) {
            return;
        }
        SendTo sendTo = new SendTo();
        sendTo.setFeed(false);
        sendTo.setPersons(new RemarkProtos.Person[]{currentRemark.actor});

        // A mutable copy with the same config, so the caller's bitmap is left as it is.
        Bitmap createdBitmap = bitmap.copy(bitmap.getConfig(), true);
        String uriPath = null;
        // A video remark gets the doodle composited onto its cached video file.
        if (currentRemark.type == RemarkProtos.REMARK_VIDEO) {
            File file = MediaCache.getInstance(this).getCacheFile(currentRemark.video);
            // A video not in the cache, or no separate doodle layer, sends nothing.
            if (file == null || separatedDoodleBitmap == null) {
                return;
            }
            uriPath = file.getAbsolutePath();
            ImageCompressor.getInstance(this).compress(uriPath,
                    separatedDoodleBitmap.copy(Bitmap.Config.ARGB_8888, true), false, null);
        }

        ShareState.getInstance().setRemarkBitmap(createdBitmap);
        RemarkPostInfo info = new RemarkPostInfo(null, null, null, uriPath, null, currentRemark.type, sendTo,
                RemarkPostStatus.REMARK_POST_STATUS_FAILED, "chat", 0, null);
        Intent intent = new Intent(this, ChatActivity.class);
        // A ChatActivity already in the task is reused, and the screens above it are finished,
        // rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_POST_INFO, info);
        startActivity(intent);
    }

    /**
     * The seen-by sheet that is open, so that reactions arriving meanwhile can be shown in it.
     */
    public void setSeenByView(SeenByView seenByView) {
        this.seenByView = seenByView;
    }

    // Static.

    /**
     * Brings up the main screen on the home page, above the screen that calls it.
     */
    public static void launchHome(Context context) {
        context.startActivity(mainIntent(context).putExtra(EXTRA_PAGE, PAGE_HOME));
    }

    /**
     * Brings up the main screen and hands the post to RemarkPostService; a chat post shows the
     * chats page, any other the home page.
     */
    public static void launchWithPostInfo(Context context, RemarkPostInfo postInfo, boolean isChatPost) {
        context.startActivity(mainIntent(context)
                .putExtra(EXTRA_POST_INFO, postInfo)
                .putExtra(EXTRA_PAGE, isChatPost ? PAGE_CHATS : PAGE_HOME));
    }

    private static Intent mainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // An existing main screen comes to the front, the screens above it close, and the intent
        // arrives in onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            // Starting from a context that is not an activity needs a new task, else startActivity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * A dialog with a title, a message and an OK button; a null listener just closes it.
     */
    public static void showMessageDialog(Context context, int titleRes, int messageRes,
                                         DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    /**
     * The remark the home list shows now; a no-op unless the context is a MainActivity.
     */
    public static void broadcastRemarkUpdate(Context context, RemarkPB remark) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).currentRemark = remark;
        }
    }

    /**
     * The profile list's form of broadcastRemarkUpdate: on the profile header no remark is shown.
     */
    public static void broadcastProfileRemark(Context context, RemarkPB remark, boolean isProfileHeader) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).currentRemark = isProfileHeader ? null : remark;
        }
    }

    /**
     * Shows or clears the home tab's new-feed dot.
     */
    public static void broadcastNewFeed(Context context, boolean hasNewFeed) {
        // tabLayout is null when a signed-out start returned early.
        if (context instanceof MainActivity && ((MainActivity) context).tabLayout != null) {
            ((MainActivity) context).tabLayout.setHasUnReadCircle(hasNewFeed);
        }
    }

    public static void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
    }

    /**
     * Fills the seen-by sheet with the names of who saw the remark, as stored with it locally
     * (PushSeen updates), else as the remark came.
     */
    public static class SeenByTask extends AsyncTask<RemarkPB, Void, RemarkProtos.Person[]> {
        private final BottomSheet bottomSheet;
        private final Context context;

        public SeenByTask(BottomSheet bottomSheet, Context context) {
            this.bottomSheet = bottomSheet;
            // Only the application context is kept, so the task does not hold the calling activity
            // through it.
            this.context = context.getApplicationContext();
        }

        @Override
        protected RemarkProtos.Person[] doInBackground(RemarkPB... remarks) {
            RemarkPB stored = RemarkDbHelper.getRemark(context, remarks[0].id);
            // Viewers stored locally win over those the remark came with.
            RemarkProtos.UserList viewers = stored != null && stored.viewers != null ? stored.viewers : remarks[0].viewers;
            // An empty array means onPostExecute needs no null check.
            return viewers != null && viewers.persons != null ? viewers.persons : new RemarkProtos.Person[0];
        }

        @Override
        protected void onPostExecute(RemarkProtos.Person[] persons) {
            Menu menu = bottomSheet.getMenu();
            for (RemarkProtos.Person person : persons) {
                // An empty nickname falls back to the username.
                menu.add(TextUtils.isEmpty(person.nickname) ? person.username : person.nickname);
            }
            // Without this, the sheet would not show the added rows.
            bottomSheet.invalidate();
        }
    }
}
