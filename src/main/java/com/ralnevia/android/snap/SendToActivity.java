/*
 * Lets the user pick where an edited post goes, then passes the post on. The post arrives as an
 * intent extra, and PersonListAdapter lists the friends read from the content provider. Each
 * change of the choice comes back through a local broadcast that replaces sendTo and decides
 * whether send is enabled. Tapping send stores that choice in the post and opens the main screen
 * with it.
 */
package com.ralnevia.android.snap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralnevia.android.MainActivity;
import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.adapter.PersonListAdapter;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.SendTo;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;

/**
 * The editor's recipients picker: the feed and the friends, as PersonListAdapter lists them. The
 * adapter reports each change of the choice as a local broadcast; send hands the post with that
 * choice to the main screen, which posts it.
 */
public class SendToActivity extends MainActivity2 implements View.OnClickListener {

    private static final String EXTRA_POST_INFO = "com.ralnevia.android.snap.send.to.post.info_extra";

    private RemarkPostInfo postInfo;
    /**
     * Starts empty and is replaced whole by each broadcast, so onClick sends the latest choice the
     * adapter reported.
     */
    private SendTo sendTo = new SendTo();
    private FloatingActionButton sendButton;

    private final BroadcastReceiver sendToReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendTo = intent.getParcelableExtra("com.ralnevia.android.local.broadcast.send.to.change.extra");
            // Sending needs the feed or at least one person; with no feed, a null or empty person
            // array disables the button.
            boolean chosen = sendTo.isFeed() || (sendTo.getPersons() != null && sendTo.getPersons().length > 0);
            sendButton.setEnabled(chosen);
        }
    };

    public static void launch(Context context, RemarkPostInfo postInfo) {
        context.startActivity(new Intent(context, SendToActivity.class).putExtra(EXTRA_POST_INFO, postInfo));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to);
        setTitle(R.string.title_share_to);
        postInfo = getIntent().getParcelableExtra(EXTRA_POST_INFO);

        sendButton = (FloatingActionButton) findViewById(R.id.send_to_send);
        sendButton.setOnClickListener(this);
        // Paired with the unregister in onDestroy, so the receiver lasts for the life of the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(sendToReceiver,
                new IntentFilter("com.ralnevia.android.local.broadcast.send.to.change"));

        RecyclerView list = (RecyclerView) findViewById(R.id.send_to_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new PersonListAdapter(this, loadFriends()));
    }

    private RemarkProtos.Person[] loadFriends() {
        // Friends only, without the signed-in user (UserSession.userId), ordered by user name; the
        // selection's two ? are filled by "1" and by that id, in turn.
        Cursor cursor = getContentResolver().query(RemarkContentProvider.PersonColumns.contentUri,
                RemarkContentProvider.PersonColumns.columns,
                "is_friend = ? and _id != ?",
                new String[]{"1", String.valueOf(UserSession.userId)},
                "user_name asc");
        // The cursor is closed even when building the persons throws.
        try {
            return RemarkDbHelper.personsFromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The choice is written into the post just before it leaves, so the post handed to the
        // main screen carries it.
        postInfo.setSendTo(sendTo);
        // A post that skips the feed goes to chats only, so the chats page shows its progress.
        MainActivity.launchWithPostInfo(this, postInfo, !sendTo.isFeed());
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super, so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendToReceiver);
        super.onDestroy();
    }
}
