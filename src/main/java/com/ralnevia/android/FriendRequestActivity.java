/*
 * Shows the friend-request list. onCreate starts LoadRequestsTask, which reads the new-friend
 * rows, then the received-request rows, then the request-history rows through the content resolver
 * off the main thread. It merges them into one list sorted by creation time, and onPostExecute
 * hands that list to a FriendRequestAdapter. Marking everything read and cancelling the launching
 * notification happen in onCreate, without waiting for the load.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.ralnevia.android.adapter.FriendRequestAdapter;
import com.ralnevia.android.message.MessageContentProvider;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The friend requests: people to add (new friends), requests received and this user's answered
 * requests, newest first. Opening it marks them all read; the friends list's count row and the
 * request and new-friend notifications open it.
 */
public class FriendRequestActivity extends BaseActivity {

    /**
     * Has no adapter until the load task finishes.
     */
    private ListView requestList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request);
        setTitle(R.string.title_activity_friend_request);
        setupHomeButton();
        requestList = (ListView) findViewById(R.id.friend_request_list);
        new LoadRequestsTask().execute();

        RemarkDbHelper.markAllRead(this);
        ShortcutHelper.cancelNotificationFromIntent(this, getIntent(), false);
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification, back leads to the main screen rather than out of the app.
        if (getIntent().getBooleanExtra("run_from_notification", false)) {
            // super.onBackPressed below still finishes this screen after the main screen is
            // brought up; launchHome's clear-top flags reuse a main screen already in the task
            // rather than stacking another.
            MainActivity.launchHome(this);
        }
        super.onBackPressed();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, FriendRequestActivity.class));
    }

    private class LoadRequestsTask extends AsyncTask<Void, Void, List<FriendRequestInfo>> {

        @Override
        protected List<FriendRequestInfo> doInBackground(Void... params) {
            List<FriendRequestInfo> requests = new ArrayList<>();
            Cursor cursor = getContentResolver().query(MessageContentProvider.NewFriendColumns.contentUri,
                    MessageContentProvider.NewFriendColumns.columns, null, null, null);
            try {
                requests.addAll(RemarkDbHelper.toNewFriends(cursor, FriendRequestActivity.this));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Both tables are read with the FriendRequestColumns projection, so the history table
            // must carry those columns; each cursor is closed in finally even if conversion
            // throws.
            for (Uri table : new Uri[]{MessageContentProvider.FriendRequestColumns.contentUri,
                    MessageContentProvider.RequestHistoryColumns.contentUri}) {
                cursor = getContentResolver().query(table, MessageContentProvider.FriendRequestColumns.columns,
                        null, null, null);
                try {
                    requests.addAll(RemarkDbHelper.friendRequestWrappersFromCursor(cursor));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // The arguments are swapped to sort newest first. With lhs created 100 and rhs created
            // 200, Long.compare(200, 100) is 1, so the 200 row comes first.
            Collections.sort(requests, (lhs, rhs) -> Long.compare(rhs.getFriendRequest().created,
                    lhs.getFriendRequest().created));
            return requests;
        }

        @Override
        protected void onPostExecute(List<FriendRequestInfo> requests) {
            // A result that arrives after the screen has started finishing is dropped instead of
            // being attached to a leaving list.
            if (!isFinishing()) {
                requestList.setAdapter(new FriendRequestAdapter(FriendRequestActivity.this, requests));
            }
        }
    }
}
