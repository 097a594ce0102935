package com.ralnevia.android.main;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.ralnevia.android.R;
import com.ralnevia.android.message.MessageContentProvider;
import com.ralnevia.android.meta.Chat;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.ImageCacheHelper;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Retrieve a list of {@link Chat} from user's sqlite database.
 * For each chat, its unread {@link com.ralnevia.android.nano.RemarkProtos.MessagePB}s and
 * the latest message are loaded.
 */
public class ChatLoader extends AsyncTaskLoader<List<Chat>> {

    private static final String TAG = ChatLoader.class.getSimpleName();

    @Override
    public List<Chat> loadInBackground() {
        return loadChats();
    }

    public ChatLoader(Context context) {
        super(context);
    }

    public List<Chat> loadChats() {
        List<Chat> chats = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                    MessageContentProvider.ChatsContract.contentUri, MessageContentProvider.ChatsContract.columns,
                    "chat_id != ?", new String[]{"null"}, null);
            chats.addAll(buildChats(cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chats;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    private static Cursor queryLatestMessage(Context context, String chatId) {
        return context.getContentResolver().query(
                MessageContentProvider.MessageColumns.contentUri,
                MessageContentProvider.MessageColumns.columns,
                "chat_id = ?", new String[]{chatId},
                "message_time desc limit 1");
    }


    private List<Chat> buildChats(Cursor cursor) {
        List<Chat> chats = new ArrayList<>();
        List<ChatDetailCallable> callables = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Chat chat = new Chat();
                chat.chatInfo = RemarkDbHelper.chatFromCursor(getContext(),cursor);
                chat.pinned = cursor.getInt(cursor.getColumnIndexOrThrow("chat_has_expired_message")) == 1;
                callables.add(new ChatDetailCallable(getContext(), chat));
            } while (cursor.moveToNext());
        }
        try {
            ExecutorService executorService =
                    Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            List<Future<Chat>> results = executorService.invokeAll(callables);
            for (Future<Chat> chatFuture : results) {
                chats.add(chatFuture.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return chats;
    }


    protected static class ChatDetailCallable implements Callable<Chat> {

        private Context context;
        private Chat chat;

        public ChatDetailCallable(Context context, Chat chat) {
            this.context = context;
            this.chat = chat;
        }

        @Override
        public Chat call() throws Exception {
            return loadChatInfo();
        }

        public Chat loadChatInfo() throws Exception {

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.MessageColumns.contentUri,
                        MessageContentProvider.MessageColumns.columns,
                        "chat_id = ? and is_read = ?", new String[]{chat.chatInfo.chatId, String.valueOf(0)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    chat.startTime = cursor.getCount();
                    Logger.debug(TAG, "unread message count " + chat.startTime + " for " + chat.chatInfo.chatId);
                    do {

                        int messageType = cursor.getInt(cursor.getColumnIndexOrThrow("message_type"));
                        switch (messageType) {
                            case RemarkProtos.MESSAGE_TYPE_REMARK:
                                chat.unread = true;
                                RemarkProtos.MessagePB messagePB = RemarkDbHelper.messageFromCursor(context, cursor);

                                if (messagePB != null) {
                                    chat.messages.add(messagePB);
                                }
                                if (messagePB != null && messagePB.remark != null) {
                                    ImageCacheHelper.evictFromCache(messagePB.remark.picture + "!1080webp");
                                }
                                Logger.debug(TAG, "has unread remark");
                                break;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Cursor latestCursor = null;
            try {
                latestCursor = queryLatestMessage(context, chat.chatInfo.chatId);
                if (latestCursor != null && latestCursor.moveToFirst()) {
                    chat.endTime = latestCursor.getInt(latestCursor.getColumnIndexOrThrow("message_time"));
                    chat.title = latestCursor.getString(latestCursor.getColumnIndexOrThrow("message_text"));
                    int msgType = latestCursor.getInt(latestCursor.getColumnIndexOrThrow("message_type"));
                    if (msgType == 3 || msgType == 4) {
                        chat.title = context.getString(R.string.chat_list_remark_title);
                    }
                    chat.avatar = latestCursor.getString(latestCursor.getColumnIndexOrThrow("message_id"));
                    chat.status = MessageStatus.values()[latestCursor.getInt(latestCursor.getColumnIndexOrThrow("message_send_status"))];
                    Logger.debug(TAG, "latest message "
                            + chat.endTime + " " + chat.title + " " + chat.avatar + " " + chat.status);
                }
            } finally {
                if (latestCursor != null) {
                    latestCursor.close();
                }
            }
            return chat;
        }

    }


}
