/*
 * Loads on a background thread the list behind the share screen. The list is a chats label, each
 * chat, a friends label, then each friend. Chats are read from the message provider, latest
 * chat_time first. Friends are read from the remark provider: rows with is_friend 1, leaving out
 * the signed-in user, in ascending user_name_pinyin order.
 */
package com.ralnevia.android;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.ralnevia.android.message.MessageContentProvider;
import com.ralnevia.android.meta.ShareToUser;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The people a share can go to: the chats, latest first, under a label, then the friends by name
 * under another.
 */
public class ShareToUserLoader extends AsyncTaskLoader<List<ShareToUser>> {

    public ShareToUserLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Nothing is cached, so each start of the loader queries both providers again.
        forceLoad();
    }

    @Override
    public List<ShareToUser> loadInBackground() {
        List<ShareToUser> users = new ArrayList<>();
        // The label rows are added whatever the queries return: with no chats and no friends, the
        // result is just the two labels.
        users.add(ShareToUser.fromLabel(getContext().getString(R.string.share_to_label_chats)));
        Cursor cursor = getContext().getContentResolver().query(MessageContentProvider.ChatsContract.contentUri,
                MessageContentProvider.ChatsContract.columns, "chat_id != ?", new String[]{"null"},
                "chat_time desc");
        try {
            // A null cursor skips the loop, leaving the chats section empty; finally closes the
            // cursor even if building a chat throws.
            while (cursor != null && cursor.moveToNext()) {
                users.add(ShareToUser.fromChat(RemarkDbHelper.chatFromCursor(getContext(), cursor)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        users.add(ShareToUser.fromLabel(getContext().getString(R.string.share_to_label_friends)));
        cursor = getContext().getContentResolver().query(RemarkContentProvider.PersonColumns.contentUri,
                RemarkContentProvider.PersonColumns.columns, "is_friend = ? and _id != ?",
                new String[]{String.valueOf(1), String.valueOf(UserSession.userId)}, "user_name_pinyin asc");
        try {
            for (RemarkProtos.Person person : RemarkDbHelper.personsFromCursor(cursor)) {
                users.add(ShareToUser.fromPerson(person));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }
}
