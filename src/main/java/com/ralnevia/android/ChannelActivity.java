/*
 * Hosts a full-screen ChannelFragment built from the remark list that start puts in the intent.
 * Back presses and touches go first to the remark view holder's edit mode, then to its preview,
 * and only then to normal handling. Other code supplies the shown remark and the view holder
 * through setRemark and setRemarkViewHolder, and the remark is handed to VideoPlayerController on
 * every resume. A local broadcast sent by notifyChannelLast reaches a receiver that lives from
 * onCreate to onDestroy and shows a brief last-remark message. Post info changes from the edit
 * mode layout re-post a post that has not succeeded.
 */
package com.ralnevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnevia.android.adapter.RemarkViewHolder;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.main.ChannelFragment;
import com.ralnevia.android.medialoader.VideoPlayerController;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.widget.RemarkEditModeLayout;

import java.util.ArrayList;

/**
 * Full screen container for a channel of remarks.
 * Going back leaves the edit mode first, see {@link #exitEditMode()}.
 */
public class ChannelActivity extends BaseActivity implements BaseBroadcastFragment.OnInteractionListener, RemarkEditModeLayout.EditModeCallback {

    private static final String TAG = ChannelActivity.class.getSimpleName();

    private ImageView closeButton;
    private RemarkViewHolder remarkViewHolder;
    /**
     * Filled with the display's real size in initViews on API 17 and later; on older versions it
     * keeps its default values.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private ChannelFragment channelFragment;
    /**
     * Remark currently shown, set from outside through setRemark; it stays null until then and is
     * still handed to VideoPlayerController.sendStartPlayback.
     */
    private RemarkProtos.RemarkPB remark;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChannelActivity.this.finish();
        }
    };

    /**
     * Reacts only to the channel-last action; any other action falls through the switch with no
     * effect beyond the log line.
     */
    private BroadcastReceiver lastChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(TAG, "onReceive " + action);
            switch (action) {
                case "com.ralnevia.android.local.notify.channel.last":
                    final Toast toast = Toast.makeText(ChannelActivity.this, R.string.message_channel_last_remark, Toast.LENGTH_LONG);
                    toast.show();
                    // The toast is created with LENGTH_LONG but is cancelled after 2000 ms, so it
                    // stays up about two seconds; the Handler is bound to the looper of the thread
                    // running onReceive.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            toast.cancel();
                        }
                    }, 2000);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remark_channel);
        // hide the status bar if supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralnevia.android.local.notify.channel.last");
        // Registered for the activity's whole lifetime and removed in onDestroy, so a broadcast
        // that arrives while the activity is stopped still shows the toast.
        LocalBroadcastManager.getInstance(this).registerReceiver(lastChannelReceiver, intentFilter);

        initViews();
    }

    protected void initViews() {
        // Reads the extra that start writes under the same key; if the activity was launched
        // without it, the fragment is given null.
        ArrayList<RemarkProtos.RemarkPB> remarkPBs = getIntent().getParcelableArrayListExtra("remarks_extra");
        channelFragment = ChannelFragment.newInstance(remarkPBs);

        // replace swaps out whatever fragment already sits in fragment_content, so running this
        // again still leaves a single channel fragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, channelFragment, "tag_fragment_channel").commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        closeButton = (ImageView) findViewById(R.id.remark_channel_cancel);
        closeButton.setOnClickListener(closeClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied with force set to true on each resume, so ChannelTheme values override any
        // matching values the theme already holds.
        getTheme().applyStyle(R.style.ChannelTheme, true);

        Logger.log(TAG, "onResume MediaPlayer");
        VideoPlayerController.sendStartPlayback(this, remark);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lastChannelReceiver);
        Logger.log(TAG, "onDestroy");
    }

    /**
     * Stores channels under remarks_extra, the key initViews reads back when the activity is
     * created.
     */
    public static void start(Context context, ArrayList<RemarkProtos.RemarkPB> channels) {
        Intent intent = new Intent(context, ChannelActivity.class);
        intent.putExtra("remarks_extra", channels);
        context.startActivity(intent);
    }

    /**
     * Fragment interactions are accepted but have no effect here.
     */
    @Override
    public void onInteraction(Uri uri, Bundle args, String action) {
    }

    /**
     * Back is consumed in priority order: leaving edit mode first, then hiding a shown preview,
     * and only otherwise the default handling.
     */
    @Override
    public void onBackPressed() {
        if (remarkViewHolder != null && remarkViewHolder.isInEditMode()) {
            exitEditMode();
        } else if (remarkViewHolder != null && remarkViewHolder.isPreviewShowing()
                && remarkViewHolder.getPreviewView() != null) {
            remarkViewHolder.hidePreview();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Expects remarkViewHolder to be set already; onBackPressed calls this only after checking
     * that it is non-null and in edit mode.
     */
    public void exitEditMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        remarkViewHolder.exitEditMode();
    }

    @Override
    public void onEditModeChanged() {
    }

    @Override
    public void onPostInfoChanged(RemarkPostInfo remarkPostInfo) {
        handlePostInfo(remarkPostInfo);
    }

    /**
     * Uses the same priority as onBackPressed: in edit mode the holder takes every touch, which
     * keeps it from the activity's own views such as the close button; with a preview showing,
     * only the preview view receives the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (remarkViewHolder != null && remarkViewHolder.isInEditMode()) {
            return remarkViewHolder.dispatchEditModeTouchEvent(e);
        } else if (remarkViewHolder != null && remarkViewHolder.isPreviewShowing()
                && remarkViewHolder.getPreviewView() != null) {
            return remarkViewHolder.getPreviewView().dispatchTouchEvent(e);
        } else {
            return super.dispatchTouchEvent(e);
        }
    }

    /**
     * Acts only on a non-null post that has not succeeded and that RemarkPostManager is not
     * already posting, so repeated changes for a post in flight do not start a second upload.
     */
    private void handlePostInfo(RemarkPostInfo postInfo) {
        if (postInfo != null && postInfo.getStatus() != RemarkPostStatus.REMARK_POST_STATUS_SUCCESS) {
            if (!RemarkPostManager.getInstance().isPosting(postInfo)) {
                // not being posted yet, post it again
                RemarkPostManager.getInstance().post(this,
                        new RemarkPostCallback() {
                            @Override
                            public void onPostStarted(RemarkPostInfo postInfo) {
                            }

                            @Override
                            public void onPostProgress(RemarkPostInfo postInfo, double progress) {
                            }

                            @Override
                            public void onPostSuccess(RemarkPostInfo postInfo, RemarkProtos.RemarkPB remarkPB) {
                            }

                            @Override
                            public void onCompressStart(RemarkPostInfo postInfo) {
                            }

                            @Override
                            public void onCompressProgress(RemarkPostInfo postInfo) {
                            }

                            @Override
                            public void onCompressFinished(RemarkPostInfo postInfo) {
                            }

                            @Override
                            public void onPostFailed(RemarkPostInfo postInfo) {
                            }
                        }, postInfo);

                // Saved only on the path that started a new post.
                RemarkDbHelper.savePostInfo(this, postInfo);
            }
        }
    }

    /**
     * A null context sends nothing; otherwise any ChannelActivity registered at that moment
     * receives the broadcast through lastChannelReceiver.
     */
    public static void notifyChannelLast(Context context) {
        if (context != null) {
            Intent intent = new Intent("com.ralnevia.android.local.notify.channel.last");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    @Override
    public String getParentActivityName() {
        return "MainActivity";
    }


    /**
     * Only a remark set before onResume runs is passed to sendStartPlayback on that resume.
     */
    public void setRemark(RemarkProtos.RemarkPB remark) {
        this.remark = remark;
    }

    /**
     * Until a holder is set, back presses and touches fall through to the default handling.
     */
    public void setRemarkViewHolder(RemarkViewHolder remarkViewHolder) {
        this.remarkViewHolder = remarkViewHolder;
    }

    public RemarkViewHolder getRemarkViewHolder() {
        return remarkViewHolder;
    }
}
