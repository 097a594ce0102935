/*
 * Lists new friend entries from MessageContentProvider, newest first, through a cursor loader that
 * builds a new adapter on each load. Opening the screen also cancels the notification it was
 * launched from and marks new friends as read.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ralnevia.android.adapter.NewFriendAdapter;
import com.ralnevia.android.message.MessageContentProvider;
import com.ralnevia.android.util.RemarkDbHelper;

public class NewFriendActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView friendList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remark_new_friend);
        friendList = (RecyclerView) findViewById(R.id.new_friend_list);
        friendList.setLayoutManager(new LinearLayoutManager(this));
        getSupportLoaderManager().initLoader(0, null, this);

        setupToolbar();
        setupHomeButton();

        // Cancels the notification that opened this screen, if any; it is not a chat message.
        ShortcutHelper.cancelNotificationFromIntent(this, getIntent(), false);

        // Runs only in onCreate, so entries that arrive while the screen stays open are not marked
        // read by this screen.
        RemarkDbHelper.markNewFriendsRead(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, MessageContentProvider.NewFriendTable.CONTENT_URI,
                MessageContentProvider.NewFriendTable.PROJECTION, null, null, "new_friend_created desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        NewFriendAdapter adapter = new NewFriendAdapter(this,
                RemarkDbHelper.toNewFriends(data, getApplicationContext()));
        friendList.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter so the list no longer shows rows from the cursor being reset.
        friendList.setAdapter(null);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, NewFriendActivity.class);
        context.startActivity(intent);
    }

}
