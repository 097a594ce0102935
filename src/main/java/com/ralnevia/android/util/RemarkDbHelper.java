/*
 * Converts the app's model objects (people, chats, messages, remarks, friend requests, post info,
 * contacts and key/value settings) into ContentValues rows and reads them back from Cursors,
 * working through the ContentResolver against two content providers. Most writes are upserts: a
 * query checks whether a row with the key already exists, then an update or an insert follows. The
 * batch versions collect ContentProviderOperations and apply them in one applyBatch call to the
 * authority that owns the table. Readers map cursor columns by name onto new objects, and several
 * of them call getPerson or getRemark for each row, so one row can trigger more queries. No state
 * is kept between calls apart from the provider data; UserSession.userId is read by the
 * unread-count and chat-id helpers, and local broadcasts tell listeners that counts or remarks
 * changed.
 */
package com.ralnevia.android.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevia.android.Badge;
import com.ralnevia.android.FriendRequestInfo;
import com.ralnevia.android.FriendRequestStatus;
import com.ralnevia.android.FriendRequestType;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.adapter.ContactsAdapter;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.message.MessageBuilder;
import com.ralnevia.android.message.MessageContentProvider;
import com.ralnevia.android.message.payload.PushSeen;
import com.ralnevia.android.message.payload.SmilePayload;
import com.ralnevia.android.message.payload.SmileResponsePayload;
import com.ralnevia.android.meta.APIContact;
import com.ralnevia.android.meta.ChatMessage;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.meta.SendTo;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.signup.SignupSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so callers pass a Context on each call and each read or write goes
 * through that context's ContentResolver. Chats, messages, friend requests and new friends live
 * behind the message provider authority; people, remarks, settings, accounts, post info, contacts
 * and requested users live behind the main provider authority.
 */
public class RemarkDbHelper {

    private static final String logTag = RemarkDbHelper.class.getSimpleName();

    /**
     * Maps a chat onto a chats-table row. chat.chatWith must be non-null, because its id, photo
     * and username fill the person columns. is_read is set to 0 on every save, so upserting a chat
     * marks its row unread again. The context argument is not read.
     */
    public static ContentValues chatToContentValues(Context context, RemarkProtos.ChatPB chat) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("chat_id", chat.chatId);
        contentValues.put("chat_person_id", chat.chatWith.id);
        contentValues.put("chat_person_profile_picture", chat.chatWith.profilePhoto);
        contentValues.put("chat_person_user_name", chat.chatWith.username);
        contentValues.put("chat_time", chat.time);
        contentValues.put("is_read", 0);
        return contentValues;
    }

    /**
     * Maps a person onto a person-table row keyed by _id. is_friend is stored as 1 or 0, and
     * personFromCursor reads it back by comparing with 1. The phone column receives
     * person.encryptedPhoneNumber exactly as given.
     */
    public static ContentValues personToContentValues(RemarkProtos.Person person) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", person.id);
        contentValues.put("user_name", person.username);
        contentValues.put("user_name_pinyin", person.usernamePinyin);
        contentValues.put("nick_name", person.nickname);
        contentValues.put("is_friend", person.isFriend ? 1 : 0);
        contentValues.put("profile_photo", person.profilePhoto);
        contentValues.put("location", person.location);
        contentValues.put("phone_number", person.encryptedPhoneNumber);
        return contentValues;
    }

    /**
     * True when the chats table has at least one row with this chat_id. A null context or chat
     * gives false without running a query. The cursor is closed in finally on both the early
     * return and the fall-through.
     */
    public static boolean chatExists(Context context, RemarkProtos.ChatPB chat) {
        if (context != null && chat != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.ChatsContract.contentUri,
                        new String[]{"chat_id"},
                        "chat_id = ?",
                        new String[]{chat.chatId}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return  false;
    }

    /**
     * Upserts a chat keyed by the person it is with, not by chat_id. If a row for chat.chatWith.id
     * exists, it is overwritten, chat_id included, so this path never adds a second row for a
     * person who already has one.
     */
    public static void saveChat(Context context, RemarkProtos.ChatPB chat) {
        if (context != null && chat != null) {
            if (chatPersonExists(context, chat)) {
                context.getContentResolver().update(MessageContentProvider.ChatsContract.contentUri,
                        chatToContentValues(context, chat),
                        "chat_person_id = ?",
                        new String[] { String.valueOf(chat.chatWith.id) });
            } else {
                context.getContentResolver().insert(MessageContentProvider.ChatsContract.contentUri,
                        chatToContentValues(context, chat));
            }
        }
    }

    /**
     * True when any chats row has chat_person_id equal to chat.chatWith.id. The long id is passed
     * as a string selection argument, as selection arguments must be strings.
     */
    private static boolean chatPersonExists(Context context, RemarkProtos.ChatPB chat) {
        if (context != null && chat != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.ChatsContract.contentUri,
                        new String[]{"chat_person_id"},
                        "chat_person_id = ?",
                        new String[]{String.valueOf(chat.chatWith.id)},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Upserts a chat keyed by chat_id: an existing row with that id is overwritten, and otherwise
     * a new row is inserted. The existence check and the write are two separate resolver calls, so
     * two threads saving the same new chat can both reach the insert.
     */
    private static void upsertChatById(Context context, RemarkProtos.ChatPB chat) {
        if (context != null && chat != null) {
            if (chatExists(context, chat)) {
                context.getContentResolver().update(MessageContentProvider.ChatsContract.contentUri,
                        chatToContentValues(context, chat),
                        "chat_id = ?",
                        new String[] { chat.chatId });
                Logger.debug(logTag, "update chat " + chat.chatId + " " + chat.chatWith.id + " " + chat.chatWith.profilePhoto);
            } else {
                context.getContentResolver().insert(MessageContentProvider.ChatsContract.contentUri,
                        chatToContentValues(context, chat));
            }
        }
    }

    /**
     * Chooses the key for the upsert from the shape of chat.chatId. chat.chatId must be non-null,
     * because matches is called on it directly. A null context or chat does nothing.
     */
    public static void upsertChat(Context context, RemarkProtos.ChatPB chat) {
        if (context != null && chat != null) {
            // An id such as 123e4567-e89b-12d3-a456-426614174000, which is lowercase hex in
            // 8-4-4-4-12 groups, matches and goes to saveChat, keyed by chat person. Any other id,
            // including one with uppercase hex or another layout, goes to upsertChatById, keyed by
            // chat_id.
            if (chat.chatId.matches("[0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12}")) {
                saveChat(context, chat);
            } else {
                upsertChatById(context, chat);
            }
        }
    }

    /**
     * Upserts many chats in one applyBatch, always keyed by chat_id. Existence is checked for each
     * chat before any operation runs, so two entries in the array with the same new chat_id both
     * become inserts. context and chats must be non-null. A failed batch is printed and not
     * rethrown.
     */
    public static void saveChats(Context context, RemarkProtos.ChatPB[] chats) {
        Logger.debug(logTag, "insert or update chats");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (RemarkProtos.ChatPB chat : chats) {
            if (chatExists(context, chat)) {
                operations.add(ContentProviderOperation.newUpdate(MessageContentProvider.ChatsContract.contentUri)
                        .withSelection("chat_id = ?",
                                new String[]{chat.chatId})
                        .withValues(chatToContentValues(context, chat))
                        .build());
            } else {
                operations.add(ContentProviderOperation.newInsert(MessageContentProvider.ChatsContract.contentUri)
                        .withValues(chatToContentValues(context, chat)).build());
            }
        }
        try {
            // The authority must be the one that serves ChatsContract.contentUri, because
            // applyBatch hands the whole operation list to the provider registered under that
            // authority.
            context.getContentResolver().applyBatch("com.ralnevia.android.message.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Batch upsert of people into the person table keyed by _id, applied on the main provider
     * authority. A null context or array makes it a no-op. Each entry costs one existence query
     * before the batch is built.
     */
    public static void savePersons(Context context, RemarkProtos.Person[] persons) {
        if (context != null && persons != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (RemarkProtos.Person person : persons) {
                if (personExists(person, context)) {
                    operations.add(ContentProviderOperation.newUpdate(RemarkContentProvider.PersonColumns.contentUri)
                            .withSelection("_id = ?", new String[]{String.valueOf(person.id)})
                            .withValues(personToContentValues(person)).build());
                } else {
                    operations.add(ContentProviderOperation.newInsert(RemarkContentProvider.PersonColumns.contentUri)
                            .withValues(personToContentValues(person)).build());
                }
            }
            try {
                context.getContentResolver().applyBatch("com.ralnevia.android.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when a person row with person.id exists. The arguments come in the order person, then
     * context, which is the reverse of most helpers here.
     */
    private static boolean personExists(RemarkProtos.Person person, Context context) {
        if (person != null && context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.PersonColumns.contentUri,
                        new String[]{"_id"},
                        "_id = ?",
                        new String[]{String.valueOf(person.id)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Loads one person by id. A personId of -1 or a null context returns null. Otherwise the
     * result starts as an empty Person, so a missing row yields that empty object rather than
     * null. getPersonByUsername, by contrast, returns null when nothing matches.
     */
    public static RemarkProtos.Person getPerson(Context context, long personId) {
        RemarkProtos.Person person = null;
        if (personId != -1 && context != null) {
            person = new RemarkProtos.Person();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.PersonColumns.contentUri,
                        RemarkContentProvider.PersonColumns.columns,
                        "_id = ?",
                        new String[]{String.valueOf(personId)},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    person = personFromCursor(cursor);
                }
            } finally {
               if (cursor != null) {
                   cursor.close();
               }
            }
        }
        return person;
    }

    /**
     * Reads the current cursor row into a new Person, so the cursor must already be positioned on
     * a row. Columns are found by name. location and nick_name use getColumnIndexOrThrow and throw
     * if they are absent; the others use getColumnIndex, which gives -1 for a missing column. The
     * id is read with getInt.
     */
    public static RemarkProtos.Person personFromCursor(Cursor cursor) {
        RemarkProtos.Person person = new RemarkProtos.Person();
        person.id = cursor.getInt(cursor.getColumnIndex("_id"));
        person.username = cursor.getString(cursor.getColumnIndex("user_name"));
        person.usernamePinyin = cursor.getString(cursor.getColumnIndex("user_name_pinyin"));
        person.profilePhoto = cursor.getString(cursor.getColumnIndex("profile_photo"));
        // Only a stored 1 counts as a friend. The 0 written by personToContentValues or
        // deleteFriend, and any other value, reads as false.
        person.isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) == 1;
        person.location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
        person.encryptedPhoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
        person.nickname = cursor.getString(cursor.getColumnIndexOrThrow("nick_name"));
        return person;
    }

    /**
     * Returns null for a null cursor. Otherwise it returns an array sized by getCount and filled
     * from the first row on, so an empty cursor gives a zero-length array. The cursor is left past
     * its last row and is not closed here; closing it stays with the caller.
     */
    public static RemarkProtos.Person[] personsFromCursor(Cursor cursor) {
        RemarkProtos.Person[] persons = null;
        if (cursor == null) {
            return persons;
        }
        persons = new RemarkProtos.Person[cursor.getCount()];
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                persons[i++] = personFromCursor(cursor);
            } while (cursor.moveToNext());
        }
        return persons;
    }

    /**
     * Builds the message row and then replaces message_send_status with status.ordinal(). The
     * stored value therefore depends on the declaration order of MessageStatus, and
     * messageItemsFromCursor turns it back through MessageStatus.values().
     */
    private static ContentValues messageContentValuesWithStatus(Context context,
                                                         RemarkProtos.MessagePB message,
                                                         MessageStatus status) {
        ContentValues contentValues = messageToContentValues(context, message);
        contentValues.put("message_send_status", status.ordinal());
        return contentValues;
    }

    /**
     * Maps a message onto a messages-table row, and message.fromPerson must be non-null. The 1
     * given to message_send_status here is overwritten by messageContentValuesWithStatus, the only
     * caller. message_remark_expired is reset to 0, so saving a message again clears an expired
     * mark that deleteRemark left.
     */
    private static ContentValues messageToContentValues(Context context, RemarkProtos.MessagePB message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", message.isRead ? 1 : 0);
        contentValues.put("message_id", message.messageId);
        contentValues.put("chat_id", message.chatId);
        contentValues.put("message_time", message.time);
        contentValues.put("message_from_person_id", message.fromPerson.id);
        contentValues.put("message_from_person_profile_picture", message.fromPerson.profilePhoto);

        // Remark columns are written for remark and screenshot-remark messages and for normal
        // messages that carry a remark. For the first two types message.remark is read without a
        // null check, so it must be set. For other messages the remark columns are left out, which
        // on an update keeps their old values.
        if (message.type == RemarkProtos.MESSAGE_TYPE_REMARK
                || (message.type == RemarkProtos.MESSAGE_TYPE_NORMAL
                    && message.remark != null)
                || message.type == RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK) {
            contentValues.put("message_remark_id", message.remark.id);
            contentValues.put("message_remark_picture", message.remark.picture);
        }
        contentValues.put("message_text", message.message);
        contentValues.put("message_send_status", 1);
        contentValues.put("message_type", message.type);
        // A normal message with an attached remark is flagged as a reply. messageFromCursor uses
        // this flag, not the presence of a stored remark id, to decide whether to load the remark
        // back for normal messages.
        contentValues.put("message_reply_remark",
                (message.type == RemarkProtos.MESSAGE_TYPE_NORMAL && message.remark != null) ? 1 : 0);
        contentValues.put("message_remark_expired", 0);
        return contentValues;
    }

    /**
     * Reads the current row into a remark and resolves related rows. The author comes through
     * getPerson and every id in remark_viewers through parseUserList, so one remark row costs one
     * query for the author plus one per viewer. The raw viewer string is also kept in viewerIdList
     * so remarkToContentValues can write it back unchanged. Each column lookup throws if its
     * column is missing from the cursor.
     */
    public static RemarkProtos.RemarkPB remarkFromCursor(Context context, Cursor cursor) {
        RemarkProtos.RemarkPB remark = new RemarkProtos.RemarkPB();
        remark.actor = getPerson(context, cursor.getInt(cursor.getColumnIndexOrThrow("remark_author_id")));
        remark.id = cursor.getString(cursor.getColumnIndexOrThrow("remark_id"));
        remark.time = cursor.getInt(cursor.getColumnIndexOrThrow("remark_time"));
        remark.picture = cursor.getString(cursor.getColumnIndexOrThrow("remark_picture"));
        remark.message = cursor.getString(cursor.getColumnIndexOrThrow("remark_message"));
        remark.expired = cursor.getInt(cursor.getColumnIndexOrThrow("remark_expired"));
        remark.video = cursor.getString(cursor.getColumnIndexOrThrow("remark_video"));
        remark.type = cursor.getInt(cursor.getColumnIndexOrThrow("remark_type"));
        // remark_pinned and remark_favorite are stored as 1 or 0, and only 1 reads as true.
        remark.pinned = cursor.getInt(cursor.getColumnIndexOrThrow("remark_pinned")) == 1;
        remark.viewerIdList = cursor.getString(cursor.getColumnIndexOrThrow("remark_viewers"));
        remark.viewers = parseUserList(context, cursor.getString(cursor.getColumnIndexOrThrow("remark_viewers")));
        remark.fav = cursor.getInt(cursor.getColumnIndexOrThrow("remark_favorite")) == 1;
        remark.favId = cursor.getString(cursor.getColumnIndexOrThrow("remark_favorite_id"));
        // A thing object is attached to every remark read here, even when the row was saved
        // without a thing. Its id and name then come from whatever the thing columns hold.
        RemarkProtos.ThingPB thing = new RemarkProtos.ThingPB();
        thing.id = cursor.getInt(cursor.getColumnIndexOrThrow("remark_thing_id"));
        thing.name = cursor.getString(cursor.getColumnIndexOrThrow("remark_thing_name"));
        remark.thing = thing;
        return remark;
    }

    /**
     * Collects every row from the first one on, and a null or empty cursor gives an empty list.
     * The cursor is not closed, so the caller keeps ownership of it.
     */
    public static List<RemarkProtos.RemarkPB> remarksFromCursor(Context context, Cursor cursor) {
        List<RemarkProtos.RemarkPB> remarks = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                remarks.add(remarkFromCursor(context, cursor));
            } while(cursor.moveToNext());
        }
        return remarks;
    }

    /**
     * Deletes a message by its id, or by its time when messageId is null, and then drops the chat
     * row if that chat has no messages left. It returns the number of message rows removed, or 0
     * for null input.
     */
    public static int deleteMessage(Context context, RemarkProtos.MessagePB message) {
        if (context != null && message != null) {
            return message.messageId == null ? deleteMessageByTime(context, message) : deleteMessageById(context, message);
        }
        return 0;
    }

    private static int deleteMessageById(Context context, RemarkProtos.MessagePB message) {
        int result = 0;
        if (context != null && message != null) {
            result = context.getContentResolver().delete(MessageContentProvider.MessageQueryColumns.contentUri,
                    "message_id = ?", new String[]{message.messageId});
            deleteChatIfEmpty(context, message);
        }
        return result;
    }

    /**
     * Matches on message_time alone, so every stored message with the same time is removed,
     * whatever chat it belongs to. Only the chat of the given message is then checked for
     * emptiness.
     */
    private static int deleteMessageByTime(Context context, RemarkProtos.MessagePB message) {
        int result = 0;
        if (context != null && message != null) {
            result = context.getContentResolver().delete(MessageContentProvider.MessageQueryColumns.contentUri,
                    "message_time = ?",
                    new String[] { String.valueOf(message.time) });
            deleteChatIfEmpty(context, message);
        }
        return result;
    }

    /**
     * Removes the chats row for message.chatId once the messages table holds no row for that chat.
     * It runs after the message delete so that the emptiness check sees the removal; if it ran
     * before, the chat would still look non-empty. A null cursor skips the delete.
     */
    private static void deleteChatIfEmpty(Context context, RemarkProtos.MessagePB message) {
        if (context != null && message != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.MessageQueryColumns.contentUri,
                        new String[]{"chat_id"},
                        "chat_id = ?",
                        new String[]{message.chatId},
                        null);
                if (cursor != null && cursor.getCount() == 0) {
                    context.getContentResolver().delete(MessageContentProvider.ChatsContract.contentUri,
                            "chat_id = ?",
                            new String[] { message.chatId });
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Deletes all messages of the chat first and then the chat row itself. The returned count
     * covers only the chat rows removed, not the messages.
     */
    public static int deleteChat(Context context, RemarkProtos.ChatPB chat) {
        int result = 0;
        if (context != null && chat != null) {
            context.getContentResolver().delete(MessageContentProvider.MessageQueryColumns.contentUri,
                    "chat_id = ?",
                    new String[]{chat.chatId});
            result = context.getContentResolver().delete(MessageContentProvider.ChatsContract.contentUri,
                    "chat_id = ?",
                    new String[] {chat.chatId });
        }
        return result;
    }

    /**
     * Removes a remark together with its traces in the message provider. The first batch deletes
     * chats tied to the remark through chat_remark_id and flags the messages that carry it with
     * message_remark_expired 1. When messages still reference the remark, its row is kept and only
     * given remark_expired -1 by expireRemark; otherwise the row is deleted. A delete broadcast
     * goes out only if a remark row was changed or removed.
     */
    public static int deleteRemark(Context context, RemarkProtos.RemarkPB remark) {
        int result = 0;
        if (context == null || remark == null) {
            return result;
        }
        Logger.debug(logTag, "delete remark " + remark.id);
        // Writes the whole current call stack to the debug log on each delete, one frame per line,
        // which shows in the log which path asked for the removal.
        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            Logger.debug(logTag, stackTraceElement.getLineNumber() + " " + stackTraceElement.toString());
        }
        ArrayList<ContentProviderOperation> mixedOperations = new ArrayList<ContentProviderOperation>();
        mixedOperations.add(ContentProviderOperation.newDelete(MessageContentProvider.ChatsContract.contentUri)
                .withSelection("chat_remark_id = ?", new String[]{remark.id})
                .build());
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_remark_expired", 1);
        mixedOperations.add(ContentProviderOperation.newUpdate(MessageContentProvider.MessageQueryColumns.contentUri)
                .withValues(contentValues)
                .withSelection("message_remark_id = ?", new String[] { remark.id })
                .build());
        try {
            context.getContentResolver().applyBatch("com.ralnevia.android.message.provider", mixedOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

        // This check runs after the batch, and the batch only updates message rows. A remark that
        // had messages is therefore still referenced here and takes the expire path instead of
        // being deleted.
        if (remarkReferencedByMessage(context, remark)) {
            result = expireRemark(context, remark);
        } else {
            result = context.getContentResolver().delete(RemarkContentProvider.RemarkColumns.contentUri,
                    "remark_id = ?",
                    new String[]{remark.id});
        }

        if (result != 0) {
            ModelBroadcaster.sendDelete(context, remark);
        }
        return result;
    }

    /**
     * True when at least one message row has message_remark_id equal to remark.id. A null context
     * or remark gives false.
     */
    public static boolean remarkReferencedByMessage(Context context, RemarkProtos.RemarkPB remark) {
        if (context != null && remark != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.MessageQueryColumns.contentUri,
                        new String[]{"message_remark_id"},
                        "message_remark_id = ?", new String[] { remark.id }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Maps a remark onto a remarks-table row, and remark.actor must be non-null. The thing columns
     * are written only when remark.thing is set, so updating a remark that has no thing keeps the
     * stored thing id and name. remark.expired is written as is; elsewhere in this class -1 marks
     * rows that are expired but kept.
     */
    private static ContentValues remarkToContentValues(RemarkProtos.RemarkPB remark) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("remark_id", remark.id);
        contentValues.put("remark_picture", remark.picture);
        contentValues.put("remark_author_id", remark.actor.id);
        contentValues.put("remark_time", remark.time);
        if (remark.thing != null) {
            contentValues.put("remark_thing_id", remark.thing.id);
            contentValues.put("remark_thing_name", remark.thing.name);
        }
        contentValues.put("remark_message", remark.message);
        contentValues.put("remark_expired", remark.expired);
        contentValues.put("remark_pinned", remark.pinned ? 1 : 0);
        contentValues.put("remark_video", remark.video);
        contentValues.put("remark_type", remark.type);
        contentValues.put("remark_viewers", remark.viewerIdList);
        contentValues.put("remark_favorite", remark.fav ? 1 : 0);
        contentValues.put("remark_favorite_id", remark.favId);
        return contentValues;
    }

    /**
     * Loads a remark by id. The result starts as an empty RemarkPB and is replaced only when a row
     * matches, so a missing remark yields an empty object, never null. context must be non-null,
     * because it is used without a check.
     */
    public static RemarkProtos.RemarkPB getRemark(Context context, String remarkId) {
        RemarkProtos.RemarkPB remarkPB = new RemarkProtos.RemarkPB();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RemarkContentProvider.RemarkColumns.contentUri,
                    RemarkContentProvider.RemarkColumns.columns,
                    "remark_id = ?",
                    new String[] { remarkId }, null);
            if (cursor != null && cursor.moveToFirst()) {
                remarkPB = remarkFromCursor(context, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remarkPB;
    }

    /**
     * True when a remarks row with remark.id exists. A null context or remark gives false without
     * running a query.
     */
    public static boolean remarkExists(Context context, RemarkProtos.RemarkPB remark) {
        if (context != null && remark != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.RemarkColumns.contentUri,
                        new String[]{"remark_id"},
                        "remark_id = ?",
                        new String[]{remark.id}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Batch upsert of remarks keyed by remark_id on the main provider authority. Each remark costs
     * one existence query before the batch is built, so entries that share a new id within one
     * array both become inserts. A null context or array does nothing.
     */
    public static void saveRemarks(Context context, RemarkProtos.RemarkPB[] remarks) {
        if (context != null && remarks != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (RemarkProtos.RemarkPB remark : remarks) {
                if (remarkExists(context, remark)) {
                    operations.add(ContentProviderOperation.newUpdate(RemarkContentProvider.RemarkColumns.contentUri)
                            .withSelection("remark_id = ?", new String[]{remark.id})
                            .withValues(remarkToContentValues(remark)).build());
                } else {
                    operations.add(ContentProviderOperation.newInsert(RemarkContentProvider.RemarkColumns.contentUri)
                            .withValues(remarkToContentValues(remark)).build());
                }
            }
            try {
                context.getContentResolver().applyBatch("com.ralnevia.android.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when any message row has exactly message.time in message_time. Times from different
     * chats can be equal, so a match does not identify one particular message.
     */
    public static boolean messageTimeExists(Context context, RemarkProtos.MessagePB message) {
        if (context != null && message != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.MessageQueryColumns.contentUri,
                        new String[]{"message_time"},
                        "message_time = ?",
                        new String[]{String.valueOf(message.time)},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * True when a message row has this message_id. A null context or message gives false without
     * running a query.
     */
    public static boolean messageIdExists(Context context, RemarkProtos.MessagePB message) {
        if (context != null && message != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.MessageQueryColumns.contentUri,
                        new String[]{"message_id"},
                        "message_id = ?",
                        new String[]{message.messageId},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Upserts one message keyed by message_id and stores status as its send status. context and
     * message must be non-null, because both write paths dereference them.
     */
    public static void saveMessage(Context context, RemarkProtos.MessagePB message, MessageStatus status) {
        if (messageIdExists(context, message)) {
            context.getContentResolver().update(MessageContentProvider.MessageQueryColumns.contentUri,
                    messageContentValuesWithStatus(context, message, status),
                    "message_id = ?",
                    new String[]{message.messageId});
            Logger.debug(logTag, "update message " + message.time);
        } else {
            context.getContentResolver().insert(MessageContentProvider.MessageQueryColumns.contentUri,
                    messageContentValuesWithStatus(context, message, status));
            Logger.debug(logTag, "insert message " + message.time);
        }
    }

    /**
     * Does the same upsert as saveMessage, with the status fixed to MESSAGE_STATUS_SEND_SUCCESS.
     * applySmile uses it for the message it builds from a smile payload.
     */
    public static void saveMessageById(Context context, RemarkProtos.MessagePB message) {
        if (messageIdExists(context, message)) {
            context.getContentResolver().update(MessageContentProvider.MessageQueryColumns.contentUri,
                    messageContentValuesWithStatus(context, message, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS),
                    "message_id = ?",
                    new String[]{message.messageId});
        } else {
            context.getContentResolver().insert(MessageContentProvider.MessageQueryColumns.contentUri,
                    messageContentValuesWithStatus(context, message, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS));
        }
    }

    /**
     * Batch upsert of messages keyed by message_id, each stored with status
     * MESSAGE_STATUS_SEND_SUCCESS and applied on the message provider authority. Existence is
     * queried for each message before the batch runs, so repeats of a new id within the array
     * become separate inserts. context and messages must be non-null.
     */
    public static void saveMessages(Context context, RemarkProtos.MessagePB[] messages) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (RemarkProtos.MessagePB message : messages) {
            if (messageIdExists(context, message)) {
                operations.add(ContentProviderOperation.newUpdate(MessageContentProvider.MessageQueryColumns.contentUri)
                        .withSelection("message_id = ?", new String[]{message.messageId})
                        .withValues(messageContentValuesWithStatus(context, message, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS))
                        .build());
            } else {
                operations.add(ContentProviderOperation.newInsert(MessageContentProvider.MessageQueryColumns.contentUri)
                        .withValues(messageContentValuesWithStatus(context, message, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS))
                        .build());
            }
        }
        try {
            context.getContentResolver().applyBatch("com.ralnevia.android.message.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current chats row. The person is first built from the chat's own person columns.
     * When a person row with that id exists, the fuller stored person replaces it, which costs two
     * more queries. A null cursor returns an empty ChatPB.
     */
    public static RemarkProtos.ChatPB chatFromCursor(Context context, Cursor cursor) {
        RemarkProtos.ChatPB chat = new RemarkProtos.ChatPB();
        if (cursor != null) {
            chat.chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
            chat.time = cursor.getInt(cursor.getColumnIndexOrThrow("chat_time"));

            RemarkProtos.Person person = new RemarkProtos.Person();
            person.id = cursor.getInt(cursor.getColumnIndexOrThrow("chat_person_id"));
            person.profilePhoto = cursor.getString(cursor.getColumnIndexOrThrow("chat_person_profile_picture"));
            person.username = cursor.getString(cursor.getColumnIndexOrThrow("chat_person_user_name"));
            chat.chatWith = personExists(person, context) ? getPerson(context, person.id) : person;

            RemarkProtos.RemarkPB remark = new RemarkProtos.RemarkPB();
            remark.id = cursor.getString(cursor.getColumnIndex("chat_remark_id"));
            remark.picture = cursor.getString(cursor.getColumnIndex("chat_remark_picture"));
        }
        return chat;
    }

    /**
     * Finds the other participant of a chat from its id. The id is split on underscores, and the
     * first all-digit part that differs from the signed-in user's id names the person. For chatId
     * 12_45 with user 12, part 12 is skipped and getPerson(45) is returned. Parts such as 0, 007
     * or abc fail the pattern and are ignored. A null or empty id, or no qualifying part, returns
     * an empty Person.
     */
    public static RemarkProtos.Person personFromChatId(Context context, String chatId) {
        RemarkProtos.Person person = new RemarkProtos.Person();
        if (chatId == null || chatId.length() <= 0) {
            return person;
        }
        // The comparison below unboxes UserSession.userId, so the session user is loaded first
        // when the id is still null.
        if (UserSession.userId == null) {
            UserSession.loadUser(context);
        }
        String[] parts = chatId.split("_");
        for (String part : parts) {
            if (part.matches("[1-9][0-9]*")) {
                if (Long.parseLong(part) != UserSession.userId) {
                    person = getPerson(context, Long.parseLong(part));
                    break;
                }
            }
        }
        return person;
    }

    /**
     * Reads the current messages row. toPerson is derived from the chat id and fromPerson is
     * loaded by id, so each call makes further queries. A remark is attached for remark and
     * screenshot-remark messages, and for normal messages whose reply flag is 1. Messages of other
     * types keep a null remark.
     */
    public static RemarkProtos.MessagePB messageFromCursor(Context context, Cursor cursor) {
        RemarkProtos.MessagePB message = new RemarkProtos.MessagePB();
        message.message = cursor.getString(cursor.getColumnIndexOrThrow("message_text"));
        message.messageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"));
        message.chatId = cursor.getString(cursor.getColumnIndexOrThrow("chat_id"));
        message.time = cursor.getInt(cursor.getColumnIndexOrThrow("message_time"));
        message.type = cursor.getInt(cursor.getColumnIndexOrThrow("message_type"));
        message.toPerson = personFromChatId(context, message.chatId);
        message.fromPerson = getPerson(context, cursor.getInt(cursor.getColumnIndexOrThrow("message_from_person_id")));
        int replyRemark = cursor.getInt(cursor.getColumnIndexOrThrow("message_reply_remark"));
        boolean remarkExpired = cursor.getInt(cursor.getColumnIndexOrThrow("message_remark_expired")) == 1;
        if (((message.type == RemarkProtos.MESSAGE_TYPE_NORMAL && replyRemark == 1)) || message.type == RemarkProtos.MESSAGE_TYPE_REMARK
                || message.type == RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK) {
            // For a remark message whose remark carries the expired flag, as deleteRemark sets it,
            // the remark is still loaded but returned as unexpired and favourited, with its time
            // one day ahead. With the clock at 1,700,000,000 seconds, the time becomes
            // 1,700,086,400. These changes exist only on the returned object and are not written
            // back.
            if (remarkExpired && message.type == RemarkProtos.MESSAGE_TYPE_REMARK) {
                RemarkProtos.RemarkPB remark = getRemark(context, cursor.getString(cursor.getColumnIndexOrThrow("message_remark_id")));
                remark.expired = 0;
                remark.fav = true;
                remark.time = (int) (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.DAYS.toSeconds(1));
                message.remark = remark;
            } else {
                message.remark = getRemark(context, cursor.getString(cursor.getColumnIndexOrThrow("message_remark_id")));
            }
        }
        return message;
    }

    /**
     * Turns each row into a ChatMessage with its stored send status, reply flag, expired flag,
     * smile flag and post info. The send status is an ordinal, so a stored value outside
     * MessageStatus.values() throws ArrayIndexOutOfBoundsException. Each row triggers several
     * queries: post info, the message's people and possibly its remark. The cursor is moved from
     * the start and is not closed.
     */
    public static List<ChatMessage> messageItemsFromCursor(Context context, Cursor cursor) {
        List<ChatMessage> messages = new ArrayList<>();
        if (context == null || cursor == null || !cursor.moveToFirst()) {
            return messages;
        }
        do {
            int statusInt = cursor.getInt(cursor.getColumnIndexOrThrow("message_send_status"));
            boolean replyRemark = cursor.getInt(cursor.getColumnIndexOrThrow("message_reply_remark")) == 1;
            boolean remarkExpired = cursor.getInt(cursor.getColumnIndexOrThrow("message_remark_expired")) == 1;
            boolean isSmile = cursor.getInt(cursor.getColumnIndexOrThrow("message_smile")) == 1;
            // A null message_remark_post_info_id still yields an empty RemarkPostInfo from
            // getPostInfo, not null, so ChatMessage.create always receives an object.
            RemarkPostInfo remarkPostInfo = getPostInfo(context,
                    cursor.getString(cursor.getColumnIndexOrThrow("message_remark_post_info_id")));
            messages.add(ChatMessage.create(messageFromCursor(context, cursor), null, MessageStatus.values()[statusInt], replyRemark, remarkPostInfo, remarkExpired, isSmile));
        } while (cursor.moveToNext());
        return messages;
    }

    /**
     * Marks every message with message_type 5 as read, across all chats. context must be non-null.
     * No unread-count broadcast is sent here.
     */
    public static void markSmileMessagesRead(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", 1);
        int result = context.getContentResolver().update(MessageContentProvider.MessageQueryColumns.contentUri,
                contentValues,
                "message_type = ?",
                new String[]{String.valueOf(5) });
        Logger.debug(logTag, "mark " + result + " of smile message as read");
    }

    /**
     * Marks the message with message.messageId as read. The row's message_id is rewritten with its
     * own value, which leaves it unchanged. Both arguments must be non-null.
     */
    public static void markMessageRead(Context context, RemarkProtos.MessagePB message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", 1);
        contentValues.put("message_id", message.messageId);
        int result = context.getContentResolver().update(MessageContentProvider.MessageQueryColumns.contentUri,
                contentValues,
                "message_id = ?",
                new String[] { message.messageId });
        Logger.debug(logTag, "mark " + result + " as read " + message.messageId);
    }

    /**
     * Marks every message of the chat as read, including ones the user sent. It then broadcasts
     * the unread count, so listeners receive a figure computed after the write.
     */
    public static void markChatRead(Context context, RemarkProtos.ChatPB chat) {
        if (context != null && chat != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_read", 1);
            contentValues.put("chat_id", chat.chatId);
            int result = context.getContentResolver().update(MessageContentProvider.MessageQueryColumns.contentUri,
                    contentValues,
                    "chat_id = ?",
                    new String[]{chat.chatId});
            Logger.debug(logTag, "chat id " + chat.chatId);
            Logger.debug(logTag, "mark " + result + " as read");
            broadcastUnreadMessageCount(context);
        }
    }

    /**
     * Sends the current unread message count through the local broadcast manager, which reaches
     * only receivers in this process. The count is queried at send time, so it reflects any writes
     * made before this call.
     */
    public static void broadcastUnreadMessageCount(Context context) {
        if (context != null) {
            Intent intent = new Intent("com.ralnevia.android.local.broadcast.update.unread.message.count");
            intent.putExtra("com.ralnevia.android.local.broadcast.update.unread.message.count.extra", unreadMessageCount(context));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * True when a row with request.requestid exists in the friend request table. Unlike most
     * checks here, context is not tested, so it must be non-null.
     */
    public static boolean friendRequestExists(Context context, RemarkProtos.FriendRequest request) {
        if (request != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.FriendRequestColumns.contentUri,
                        new String[]{"request_id"},
                        "request_id = ?",
                        new String[]{String.valueOf(request.requestid)},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * True when the request history table has a row with the same created time and the username of
     * request.toPerson. This pair, not a request id, is the key saveFriendRequest uses, and
     * request.toPerson must be non-null.
     */
    private static boolean friendRequestByCreatedExists(Context context, RemarkProtos.FriendRequest request) {
        if (request != null && context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.RequestHistoryColumns.contentUri,
                        new String[]{"created", "username"},
                        "created = ? and username = ?",
                        new String[]{String.valueOf(request.created), String.valueOf(request.toPerson.username)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Upserts a request into the request history table keyed by created and toPerson's username.
     * It uses the same row mapping as saveFriendRequests, which instead writes the friend request
     * table keyed by request_id.
     */
    public static void saveFriendRequest(Context context, RemarkProtos.FriendRequest request) {
        if (context != null && request != null) {
            if (friendRequestByCreatedExists(context, request)) {
                context.getContentResolver().update(MessageContentProvider.RequestHistoryColumns.contentUri,
                        RemarkDbHelper.friendRequestToContentValues(request),
                        "created = ? and username = ?",
                        new String[] { String.valueOf(request.created), String.valueOf(request.toPerson.username) });
            } else {
                context.getContentResolver().insert(MessageContentProvider.RequestHistoryColumns.contentUri,
                        RemarkDbHelper.friendRequestToContentValues(request));

            }
        }
    }

    /**
     * Counts new-friend rows with is_read 0 by fetching those rows and reading getCount. No such
     * rows, or a null cursor, gives 0.
     */
    private static int unreadNewFriendCount(Context context) {
        int result = 0;
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.NewFriendColumns.contentUri,
                        new String[] { "is_read" },
                        "is_read = ?",
                        new String[]{ String.valueOf(0) },
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    result += cursor.getCount();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return result;
    }

    /**
     * Returns the number of unread friend requests plus the number of unread new-friend rows. With
     * no unread rows in either table the sum is 0, and a null context gives 0 without any query.
     */
    public static int unreadRequestCount(Context context) {
        int result = 0;
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.FriendRequestColumns.contentUri,
                        new String[] { "is_read" },
                        "is_read = ?",
                        new String[]{ String.valueOf(0) },
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    result += cursor.getCount();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            result += unreadNewFriendCount(context);
        }
        return result;
    }

    /**
     * Broadcasts unreadRequestCount within the process. The count is computed at send time, so
     * callers send it after their writes.
     */
    public static void broadcastUnreadRequestCount(Context context) {
        if (context != null) {
            Intent intent = new Intent("com.ralnevia.android.local.broadcast.update.unread.request.count");
            intent.putExtra("com.ralnevia.android.local.broadcast.update.unread.request.count.extra", unreadRequestCount(context));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Batch upsert of requests into the friend request table keyed by request_id on the message
     * provider authority. requests and context must be non-null, since requests.length is logged
     * before any check. Every written row gets is_read 0 from friendRequestToContentValues, so an
     * update marks a request that was already seen as unread again.
     */
    public static void saveFriendRequests(Context context, RemarkProtos.FriendRequest[] requests) {
        Logger.debug(logTag, "insert or update requests " + requests.length);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (RemarkProtos.FriendRequest request : requests) {
            if (friendRequestExists(context, request)) {
                operations.add(ContentProviderOperation.newUpdate(MessageContentProvider.FriendRequestColumns.contentUri)
                        .withSelection("request_id = ?",
                                new String[]{String.valueOf(request.requestid)})
                        .withValues(friendRequestToContentValues(request))
                        .build());
            } else {
                operations.add(ContentProviderOperation.newInsert(MessageContentProvider.FriendRequestColumns.contentUri)
                        .withValues(friendRequestToContentValues(request))
                        .build());

            }
        }
        try {
            context.getContentResolver().applyBatch("com.ralnevia.android.message.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks one friend request as read by its request id. No count broadcast follows here, unlike
     * in updateRequestStatus and markAllRead.
     */
    public static void markRequestRead(Context context, RemarkProtos.FriendRequest request) {
        if (context != null && request != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_read", 1);
            int result = context.getContentResolver().update(MessageContentProvider.FriendRequestColumns.contentUri,
                    contentValues,
                    "request_id = ?",
                    new String[] { String.valueOf(request.requestid) });
            Logger.debug(logTag, "mark " + result + " request as read");
        }
    }

    /**
     * Stores status.ordinal() for the request and then broadcasts the unread request count. Both
     * arguments must be non-null. Because the ordinal is what gets stored, FriendRequestStatus
     * must keep its declaration order for saved rows to read back as the same status.
     */
    public static void updateRequestStatus(Context context, RemarkProtos.FriendRequest request, FriendRequestStatus status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status.ordinal());
        contentValues.put("request_id", request.requestid);
        int result = context.getContentResolver().update(MessageContentProvider.FriendRequestColumns.contentUri,
                contentValues,
                "request_id = ?",
                new String[] { String.valueOf(request.requestid) });
        broadcastUnreadRequestCount(context);
        Logger.debug(logTag, result + " mark " + request.requestid + " as " + status);
    }

    /**
     * Marks every new-friend row as read, because a null selection matches all rows. A null
     * context does nothing.
     */
    public static void markNewFriendsRead(Context context) {
        if (context != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_read", 1);
            int result = context.getContentResolver().update(MessageContentProvider.NewFriendColumns.contentUri,
                    contentValues, null, null);
            Logger.debug(logTag, "mark " + result + " as read");
        }
    }

    /**
     * Marks all friend requests and all new-friend rows as read, then broadcasts the request count
     * computed after both updates. context must be non-null.
     */
    public static void markAllRead(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", 1);
        int result = context.getContentResolver().update(MessageContentProvider.FriendRequestColumns.contentUri, contentValues, null, null);
        markNewFriendsRead(context);
        broadcastUnreadRequestCount(context);
        Logger.debug(logTag, "mark " + result + " as read");
    }

    /**
     * Reads the request columns of the current row, and the requester becomes
     * request.requestPerson. The status column is read separately by
     * friendRequestWrappersFromCursor.
     */
    private static RemarkProtos.FriendRequest friendRequestFromCursor(Cursor cursor) {
        RemarkProtos.FriendRequest request = new RemarkProtos.FriendRequest();
        request.requestid = cursor.getInt(cursor.getColumnIndexOrThrow("request_id"));
        request.created = cursor.getInt(cursor.getColumnIndexOrThrow("created"));
        request.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
        RemarkProtos.Person person = new RemarkProtos.Person();
        person.id = cursor.getLong(cursor.getColumnIndexOrThrow("person_id"));
        person.profilePhoto = cursor.getString(cursor.getColumnIndexOrThrow("profile_photo"));
        person.username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
        request.requestPerson = person;
        return request;
    }

    /**
     * Wraps each row as a REQUEST-type entry with its stored status. For ACCEPTED rows the request
     * id is replaced by the row's _id. deleteFriendRequestWrapper relies on this when it deletes
     * ACCEPTED entries from the request history table by _id. A status ordinal outside
     * FriendRequestStatus.values() throws.
     */
    public static List<FriendRequestInfo> friendRequestWrappersFromCursor(Cursor cursor) {
        List<FriendRequestInfo> requests = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) {
            return requests;
        }
        do {
            FriendRequestInfo wrapper = new FriendRequestInfo();
            RemarkProtos.FriendRequest request = friendRequestFromCursor(cursor);
            wrapper.setStatus(FriendRequestStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(
                    "status"))]);
            if (wrapper.getStatus() == FriendRequestStatus.FRIEND_REQUEST_STATUS_ACCEPTED) {
                request.requestid = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            }
            wrapper.setFriendRequest(request);
            wrapper.setType(FriendRequestType.FRIEND_REQUEST_TYPE_REQUEST);
            requests.add(wrapper);
        } while(cursor.moveToNext());
        return requests;
    }

    /**
     * Maps a request onto a row, with is_read always 0. With requestid -1, request_id becomes the
     * created value, so created 1500 gives request_id 1500; the person columns come from toPerson
     * and the status is ACCEPTED. Any other id is stored as is, with requestPerson's details and
     * status NONE. The person object that gets read must be non-null.
     */
    private static ContentValues friendRequestToContentValues(RemarkProtos.FriendRequest wrapper) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("created", wrapper.created);
        contentValues.put("is_read", 0);
        contentValues.put("message", wrapper.message);
        contentValues.put("request_id", wrapper.requestid);
        if (wrapper.requestid == -1) {
            contentValues.put("request_id", wrapper.created);
            contentValues.put("person_id", wrapper.toPerson.id);
            contentValues.put("profile_photo", wrapper.toPerson.profilePhoto);
            contentValues.put("username", wrapper.toPerson.username);
            contentValues.put("status", FriendRequestStatus.FRIEND_REQUEST_STATUS_ACCEPTED.ordinal());
        } else {
            contentValues.put("person_id", wrapper.requestPerson.id);
            contentValues.put("profile_photo", wrapper.requestPerson.profilePhoto);
            contentValues.put("username", wrapper.requestPerson.username);
            contentValues.put("status", FriendRequestStatus.FRIEND_REQUEST_STATUS_NONE.ordinal());
        }
        return contentValues;
    }

    /**
     * Removes the userid, isLogin, token and mqtt_client_id settings. is_first_landing and
     * login_time_seconds, which saveLoginSettings also writes, stay in place.
     */
    public static void clearLoginSettings(Context context) {
        if (context != null) {
            context.getContentResolver().delete(RemarkContentProvider.MainColumns.contentUri,
                    "key = ? or key = ? or key = ? or key = ?",
                    new String[]{
                    "userid",
                    "isLogin",
                    "token",
                    "mqtt_client_id" });

        }
    }

    /**
     * Stores the session as six key/value settings in one batch, each an update if the key exists
     * and an insert if not. It then makes sure an account row exists for the username and upserts
     * the session's person by id. A failed batch is printed and does not stop the later writes.
     * userProfile.getPerson() must be non-null.
     */
    public static void saveLoginSettings(Context context, SignupSession userProfile) {
        if (context != null && userProfile != null) {
            List<ContentValues> valuesList = new ArrayList<>();
            ContentValues isLoginPreferences = new ContentValues();
            isLoginPreferences.put("key", "isLogin");
            // Boolean values are stored as the strings true and false. Readers such as
            // isFirstLanding and badgeIsSet compare against Boolean.TRUE.toString().
            isLoginPreferences.put("value", Boolean.TRUE.toString());
            valuesList.add(isLoginPreferences);

            ContentValues tokenPreferences = new ContentValues();
            tokenPreferences.put("key", "token");
            tokenPreferences.put("value", userProfile.getToken());
            valuesList.add(tokenPreferences);

            ContentValues useridPreferences = new ContentValues();
            useridPreferences.put("key", "userid");
            useridPreferences.put("value", String.valueOf(userProfile.getPerson().id));
            valuesList.add(useridPreferences);

            ContentValues isFirstLanding = new ContentValues();
            isFirstLanding.put("key", "is_first_landing");
            isFirstLanding.put("value", Boolean.valueOf(userProfile.isFirstLanding()).toString());
            valuesList.add(isFirstLanding);

            ContentValues loginTime = new ContentValues();
            loginTime.put("key", "login_time_seconds");
            loginTime.put("value", String.valueOf(userProfile.getLoginTime()));
            valuesList.add(loginTime);

            ContentValues mqttClientId = new ContentValues();
            mqttClientId.put("key", "mqtt_client_id");
            mqttClientId.put("value", userProfile.getMqttClientId());
            valuesList.add(mqttClientId);

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (ContentValues contentValues : valuesList) {
                String key = contentValues.getAsString("key");
                // Each key is looked up before the batch is applied, so the choice between update
                // and insert reflects the table as it stood before this call.
                if (settingExists(context, key)) {
                    operations.add(ContentProviderOperation.newUpdate(RemarkContentProvider.MainColumns.contentUri)
                            .withValues(contentValues)
                            .withSelection("key = ?", new String[] { key })
                            .build());
                } else {
                    operations.add(ContentProviderOperation.newInsert(RemarkContentProvider.MainColumns.contentUri)
                            .withValues(contentValues)
                            .build());
                }
            }
            try {
                context.getContentResolver().applyBatch("com.ralnevia.android.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }

            //prepopulate username
            ensureUsername(context, userProfile.getPerson().username);

            //save person associated with userid
            if (personExists(userProfile.getPerson(), context)) {
                context.getContentResolver().update(RemarkContentProvider.PersonColumns.contentUri,
                        personToContentValues(userProfile.getPerson()),
                        "_id = ?",
                        new String[]{String.valueOf(userProfile.getPerson().id)});
            } else {
                context.getContentResolver().insert(RemarkContentProvider.PersonColumns.contentUri,
                        personToContentValues(userProfile.getPerson()));
            }
        }
    }

    /**
     * Inserts an account row for username only when no row already has it, so repeated logins with
     * the same name keep one row. A null cursor is treated as not found and also leads to an
     * insert.
     */
    public static void ensureUsername(Context context, String username) {
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.AccountColumns.contentUri,
                        new String[]{"username"},
                        "username = ?", new String[]{username}, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("username", username);
                    context.getContentResolver().insert(RemarkContentProvider.AccountColumns.contentUri, contentValues);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Counts unread messages whose sender differs from UserSession.userId, so the user's own
     * messages are left out of the count. Zero is returned for a null context, a null cursor or no
     * matching rows.
     */
    public static int unreadMessageCount(Context context) {
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.MessageQueryColumns.contentUri,
                        new String[]{"is_read",
                                     "message_from_person_id"},
                        "is_read = ? and message_from_person_id != ?",
                        new String[]{String.valueOf(0), String.valueOf(UserSession.userId)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Logger.debug(logTag, "unread message count is " + cursor.getCount());
                    return cursor.getCount();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Returns the token, userid, login_time_seconds, mqtt_client_id and is_first_landing settings
     * as key/value pairs; isLogin is not among them. Keys that have no row are simply absent from
     * the result, so callers must handle a missing token. context must be non-null.
     */
    public static ContentValues loadLoginSettings(Context context) {
        ContentValues contentValues = new ContentValues();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RemarkContentProvider.MainColumns.contentUri,
                    new String[]{ "key",
                            "value" },
                    "key = ? or key = ? or key = ? or key = ? or key = ?",
                    new String[]{ "token",
                            "userid",
                            "login_time_seconds",
                            "mqtt_client_id",
                            "is_first_landing"  },
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    contentValues.put(cursor.getString(cursor.getColumnIndex("key")),
                            cursor.getString(cursor.getColumnIndex("value")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentValues;
    }

    /**
     * Deletes, through deleteRemark, each remark the person authored, so each one goes through the
     * expire-or-delete path and its broadcast. The returned count is the number of rows visited,
     * not the number of rows deleteRemark changed.
     */
    public static int deleteRemarksByAuthor(Context context, RemarkProtos.Person person) {
        int count = 0;
        if (context != null && person != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.RemarkColumns.contentUri,
                        RemarkContentProvider.RemarkColumns.columns,
                        "remark_author_id = ?",
                        new String[]{ String.valueOf(person.id) }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        deleteRemark(context, remarkFromCursor(context, cursor));
                        count++;
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * Deletes the person's rows from the requested table, which saveRequestedUser fills.
     */
    private static int deleteRequestsOfPerson(Context context, RemarkProtos.Person person) {
        int count = 0;
        if (context != null && person != null) {
            count = context.getContentResolver().delete(RemarkContentProvider.RequestedColumns.contentUri,
                    "requested_user_id = ?",
                    new String[] { String.valueOf(person.id) });
        }
        return count;
    }

    /**
     * Removes the person's remarks and requested rows, then clears is_friend on their person row
     * instead of deleting it. The person therefore stays available to chats and messages that load
     * them by id. The method returns the number of person rows updated.
     */
    public static int deleteFriend(Context context, RemarkProtos.Person person) {
        int result = 0;
        if (context != null && person != null) {
            deleteRemarksByAuthor(context, person);
            deleteRequestsOfPerson(context, person);
            //delete relationship, instead, mark not as friend
            boolean notReallyDelete = true;
            if (notReallyDelete) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_friend", 0);
                result = context.getContentResolver().update(RemarkContentProvider.PersonColumns.contentUri,
                        contentValues,
                        "_id = ?",
                        new String[]{ String.valueOf(person.id) });
            } else {
                //delete person
                result = context.getContentResolver().delete(RemarkContentProvider.PersonColumns.contentUri,
                        "_id = ?",
                        new String[]{String.valueOf(person.id)});
            }
        }
        return result;
    }

    /**
     * Sets the send status of one message to the enum's ordinal. A null messageId or context does
     * nothing. Only a non-zero update count is logged.
     */
    public static void markMessageStatus(Context context, String messageId, MessageStatus messageStatus) {
        if (context != null && messageId != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("message_send_status", messageStatus.ordinal());
            contentValues.put("message_id", messageId);
            int result = context.getContentResolver().update(MessageContentProvider.MessageQueryColumns.contentUri,
                    contentValues,
                    "message_id = ?",
                    new String[]{ messageId });
            if (result != 0) {
                Logger.debug(logTag, "mark " + messageId + " status as " + messageStatus);
            }
        }
    }

    /**
     * Resolves a comma-separated id list into people. The persons array is as long as the split
     * result, and total equals that length. Parts that are empty or not all digits leave a null
     * slot, so 3,,x,5 gives four slots: people for 3 and 5, nulls in between. A null context or a
     * null or blank string returns null, and so does a single comma, which String.split turns into
     * an empty array.
     */
    public static RemarkProtos.UserList parseUserList(Context context, String string) {
        RemarkProtos.UserList result = new RemarkProtos.UserList();
        if (context != null && string != null && string.trim().length() != 0) {
            String[] parts = string.split(",");
            if (parts.length > 0) {
                result.persons = new RemarkProtos.Person[parts.length];
                for (int i = 0, size = parts.length; i < size; i++) {
                    // The digit check leaves only overflow for NumberFormatException, for example
                    // a twenty-digit id. That exception is printed and leaves its slot null.
                    if (parts[i].length() > 0 && parts[i].matches("[0-9]+")) {
                        try {
                            result.persons[i] = RemarkDbHelper.getPerson(context, Long.parseLong(parts[i]));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    }
                }
                result.total = parts.length;
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Adds one viewer to a remark's stored viewer list and broadcasts the refreshed remark.
     * Nothing happens when the remark row is absent, or when pushSeen or its person is null.
     */
    public static void appendViewer(Context context, PushSeen pushSeen) {
        if (context != null && pushSeen != null && pushSeen.getPerson() != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.RemarkColumns.contentUri,
                        new String[]{
                                "remark_id",
                                "remark_viewers"
                        },
                        "remark_id = ?",
                        new String[]{
                                pushSeen.getRemark()
                        },
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    String seenBy = cursor.getString(cursor.getColumnIndexOrThrow("remark_viewers"));
                    // A remark with no viewers yet starts from an empty set.
                    // The HashSet drops duplicate ids, so a viewer seen twice is stored once.
                    // The stored order is not kept.
                    Set<String> allSeenBy = new HashSet<>();
                    if (seenBy != null && seenBy.trim().length() > 0) {
                        String [] ids = seenBy.split(",");
                        allSeenBy.addAll(Arrays.asList(ids));
                    }
                    allSeenBy.add(String.valueOf(pushSeen.getPerson().id));
                    // The list is rebuilt as id,id, and the final comma is trimmed. Stored 3,7
                    // with new viewer 9 becomes the three ids 3, 7 and 9 in set order, while
                    // viewer 7 arriving again leaves two ids.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String seenById : allSeenBy) {
                        stringBuilder.append(seenById).append(",");
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("remark_viewers", stringBuilder.toString().replaceAll(",$", ""));
                    contentValues.put("remark_id", pushSeen.getRemark());
                    int result = context.getContentResolver().update(RemarkContentProvider.RemarkColumns.contentUri,
                            contentValues,
                            "remark_id = ?",
                            new String[]{ pushSeen.getRemark() });
                    // The remark is read back after the update, so listeners receive the stored
                    // viewer list, which remarkFromCursor resolves into people.
                    ModelBroadcaster.sendUpdate(context, getRemark(context, pushSeen.getRemark()));
                    Logger.debug(logTag, "append seen by " + pushSeen.getRemark() + " " + result);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Records when a person was requested, keyed by requested_user_id. requested_time is in
     * milliseconds, unlike the second-based times written elsewhere in this class.
     */
    public static void saveRequestedUser(Context context, RemarkProtos.Person person) {
        if (context != null && person != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("requested_user_id", person.id);
            contentValues.put("requested_time", System.currentTimeMillis());
            if (requestedUserExists(context, person)) {
                context.getContentResolver().update(RemarkContentProvider.RequestedColumns.contentUri,
                        contentValues, "requested_user_id = ?",
                        new String[]{String.valueOf(person.id)});
            } else {
                context.getContentResolver().insert(RemarkContentProvider.RequestedColumns.contentUri, contentValues);
            }
        }
    }

    /**
     * True when the requested table has a row for person.id. A null context or person gives false.
     */
    public static boolean requestedUserExists(Context context, RemarkProtos.Person person) {
        if (context != null && person != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.RequestedColumns.contentUri,
                        new String[]{"requested_user_id"},
                        "requested_user_id = ?",
                        new String[]{String.valueOf(person.id)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Deletes stored remarks that fall inside the id range of a fresh list but are missing from
     * it. The work runs on a new background thread, so the caller returns at once. The bounds are
     * the ids of the first and last array entries, compared with String.compareTo, and both ends
     * are exclusive. For the list b, d, f and stored a, c, d, f, g, only c is deleted. An empty
     * array does nothing.
     */
    public static void pruneRemarks(final Context context, final RemarkProtos.RemarkPB[] remarkPBs) {
        if (context != null && remarkPBs != null) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    HashMap<String, RemarkProtos.RemarkPB> remarksInUpdate = new HashMap<String, RemarkProtos.RemarkPB>();
                    if (remarkPBs.length > 0) {
                        int length = remarkPBs.length;
                        for (RemarkProtos.RemarkPB remark : remarkPBs) {
                            // The ids go into a map only for membership tests, and a repeated id
                            // keeps its last entry.
                            remarksInUpdate.put(remark.id, remark);
                        }
                        Cursor cursor = null;
                        try {
                            cursor = context.getContentResolver().query(RemarkContentProvider.RemarkColumns.contentUri,
                                    RemarkContentProvider.RemarkColumns.columns,
                                    null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    // Every stored remark is fully loaded, author and viewers
                                    // included, before the range test, so this walk makes several
                                    // queries per stored row.
                                    RemarkProtos.RemarkPB remark = RemarkDbHelper.remarkFromCursor(context, cursor);
                                    if (remark != null && remark.id.compareTo(remarkPBs[0].id) > 0) {
                                        if (remark.id.compareTo(remarkPBs[length - 1].id) < 0) {
                                            if (remarksInUpdate.get(remark.id) == null) {
                                                RemarkDbHelper.deleteRemark(context, remark);
                                            }
                                        }
                                    }
                                } while(cursor.moveToNext());
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Inserts a minimal remark row when no row has remark.id, and leaves an existing row
     * untouched. When messageType is 2, the row is stored with remark_expired -1; otherwise it
     * uses remark.expired. The thing columns get 0 and an empty name, and the favourite flag gets
     * 0. remark.actor must be non-null.
     */
    public static void insertRemarkIfMissing(Context context, RemarkProtos.RemarkPB remark, int messageType) {
        if (context != null && remark != null && !remarkExists(context, remark)) {
            //insert remark
            ContentValues contentValues = new ContentValues();
            contentValues.put("remark_id", remark.id);
            contentValues.put("remark_type", remark.type);
            contentValues.put("remark_picture", remark.picture);
            contentValues.put("remark_video", remark.video);
            contentValues.put("remark_pinned", remark.pinned ? 1 : 0);
            contentValues.put("remark_author_id", remark.actor.id);
            contentValues.put("remark_expired", messageType == 2 ? -1 : remark.expired);
            contentValues.put("remark_time", remark.time);
            contentValues.put("remark_thing_id", 0);
            contentValues.put("remark_thing_name", "");
            contentValues.put("remark_message", remark.message);
            contentValues.put("remark_viewers", remark.viewerIdList);
            contentValues.put("remark_favorite", 0);
            contentValues.put("remark_favorite_id", remark.favId);
            context.getContentResolver().insert(RemarkContentProvider.RemarkColumns.contentUri, contentValues);
        }
    }

    /**
     * True when a post info row with the post id exists. Neither argument is null-checked here;
     * savePostInfo checks both before it calls this.
     */
    public static boolean postInfoExists(Context context, RemarkPostInfo postInfo) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RemarkContentProvider.PostInfoColumns.contentUri,
                    new String[]{ "remark_post_info_id" },
                    "remark_post_info_id = ?",
                    new String[]{ postInfo.getPostId() }, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.getCount() <= 0) {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Upserts post info keyed by its post id. Null arguments do nothing.
     */
    public static void savePostInfo(Context context, RemarkPostInfo postInfo) {
        if (context != null && postInfo != null) {
            if (postInfoExists(context, postInfo)) {
                Logger.debug(logTag, "update remark post info " + postInfo.getPostId());
                context.getContentResolver().update(RemarkContentProvider.PostInfoColumns.contentUri,
                        postInfoToContentValues(postInfo),
                        "remark_post_info_id = ?",
                        new String[]{postInfo.getPostId()});
            } else {
                Logger.debug(logTag, "insert remark post info " + postInfo.getPostId());
                context.getContentResolver().insert(RemarkContentProvider.PostInfoColumns.contentUri,
                        postInfoToContentValues(postInfo));
            }
        }
    }

    /**
     * Loads post info by id. A missing row, a null context or a null id returns an empty
     * RemarkPostInfo rather than null. The send status is an ordinal of RemarkPostStatus, and the
     * recipients are resolved through parseSendTo with one person query per id.
     */
    public static RemarkPostInfo getPostInfo(Context context, String postId) {
        RemarkPostInfo postInfo = new RemarkPostInfo();
        if (context != null && postId != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.PostInfoColumns.contentUri,
                        RemarkContentProvider.PostInfoColumns.columns,
                        "remark_post_info_id = ?",
                        new String[]{ postId },
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    postInfo.setType(cursor.getInt(cursor.getColumnIndexOrThrow("remark_post_info_type")));
                    postInfo.setThing(cursor.getString(cursor.getColumnIndexOrThrow("remark_post_info_thing")));
                    postInfo.setCreatedTime(cursor.getLong(cursor.getColumnIndexOrThrow("remark_post_info_time")));
                    postInfo.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("remark_post_info_message")));
                    postInfo.setPhoto(cursor.getString(cursor.getColumnIndexOrThrow("remark_post_info_photo")));
                    postInfo.setVideo(cursor.getString(cursor.getColumnIndexOrThrow("remark_post_info_video")));
                    postInfo.setStatus(RemarkPostStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow("remark_post_info_send_status"))]);
                    postInfo.setSendTo(parseSendTo(context, cursor.getString(cursor.getColumnIndexOrThrow("remark_post_info_send_to"))));
                    postInfo.setPostId(cursor.getString(cursor.getColumnIndexOrThrow("remark_post_info_id")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return postInfo;
    }

    /**
     * Maps post info onto a row. getStatus() and getSendTo() must be non-null, because the status
     * is stored by ordinal and the recipients are turned into a string.
     */
    private static ContentValues postInfoToContentValues(RemarkPostInfo postInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("remark_post_info_id", postInfo.getPostId());
        contentValues.put("remark_post_info_message", postInfo.getMessage());
        contentValues.put("remark_post_info_photo", postInfo.getPhoto());
        contentValues.put("remark_post_info_video", postInfo.getVideo());
        contentValues.put("remark_post_info_type", postInfo.getType());
        contentValues.put("remark_post_info_thing", postInfo.getThing());
        contentValues.put("remark_post_info_time", postInfo.getCreatedTime());
        contentValues.put("remark_post_info_send_status", postInfo.getStatus().ordinal());

        contentValues.put("remark_post_info_send_to", sendToToString(postInfo.getSendTo()));
        return contentValues;
    }

    /**
     * True when any comma-separated part is exactly 0. For 4,0 the answer is true, while 10 or 40
     * give false, because parts are compared whole rather than searched for the digit.
     */
    public static boolean sendToContainsEveryone(String sendToString) {
        if (sendToString != null && sendToString.length() > 0) {
            String[] parts = sendToString.split(",");
            if (parts.length > 0) {
                for (String part : parts) {
                    if ("0".equals(part)) {
                        return  true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reverses sendToToString: part 0 turns on the feed flag, and any other non-empty part is
     * loaded as a person. Empty parts are skipped, which matters because a list with no feed entry
     * is written with a leading comma. A part that is not a number throws NumberFormatException.
     */
    private static SendTo parseSendTo(Context context, String sendToString) {
        SendTo sendTo = new SendTo();
        List<RemarkProtos.Person> persons = new ArrayList<>();
        if (sendToString != null && sendToString.length() > 0) {
            String[] parts = sendToString.split(",");
            for (String part : parts) {
                if ("0".equals(part)) {
                    sendTo.setFeed(true);
                } else if (part.length() > 0) {
                    persons.add(getPerson(context, Long.parseLong(part)));
                }
            }
        }
        sendTo.setPersons(persons.toArray(new RemarkProtos.Person[]{}));
        return sendTo;
    }

    /**
     * Writes the feed flag as 0 and each person id after a comma. Feed plus people 4 and 8 gives
     * 0,4,8; people alone give ,4,8; feed alone gives 0; neither gives an empty string.
     */
    private static String sendToToString(SendTo sendTo) {
        StringBuilder sendToStringBuilder = new StringBuilder();
        if (sendTo.isFeed()) {
            sendToStringBuilder.append("0");
        }
        if (sendTo.getPersons() != null) {
            for (RemarkProtos.Person person : sendTo.getPersons()) {
                sendToStringBuilder.append(",").append(String.valueOf(person.id));
            }
        }
        return sendToStringBuilder.toString();
    }

    /**
     * Flags the chat as holding an expired message. context must be non-null.
     */
    public static void markChatHasExpired(Context context, String chatId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("chat_has_expired_message", 1);
        context.getContentResolver().update(MessageContentProvider.ChatsContract.contentUri,
                contentValues, "chat_id = ?", new String[]{chatId});
    }

    /**
     * Builds the messages for a post through MessageBuilder, tags each one with the post id and
     * writes them all in one batch with the chat message's status. The update path selects by post
     * id and chat id, so saving the same post again overwrites its message in each chat.
     */
    public static void saveChatMessage(Context context, ChatMessage chatMessage) {
        List<RemarkProtos.MessagePB> messages = MessageBuilder.buildPostMessages(context.getResources(), chatMessage.getRemarkPostInfo(),
                chatMessage.getMessage().remark);
        ArrayList<ContentProviderOperation> insertOrUpdateOperations = new ArrayList<>();
        for (RemarkProtos.MessagePB message : messages) {
            ContentValues contentValues = messageContentValuesWithStatus(context, message, chatMessage.getStatus());
            contentValues.put("message_remark_post_info_id", chatMessage.getRemarkPostInfo().getPostId());
            // If any message row already carries this post id, every built message becomes an
            // update of the rows with that post id in its own chat rather than an insert.
            if (postInfoInMessages(context, chatMessage.getRemarkPostInfo())) {
                insertOrUpdateOperations.add(ContentProviderOperation.newUpdate(MessageContentProvider.MessageQueryColumns.contentUri)
                        .withValues(contentValues)
                        .withSelection("message_remark_post_info_id = ? and chat_id = ?",
                                new String[]{chatMessage.getRemarkPostInfo().getPostId(), message.chatId})
                        .build());
            } else {
                insertOrUpdateOperations.add(ContentProviderOperation.newInsert(MessageContentProvider.MessageQueryColumns.contentUri)
                        .withValues(contentValues)
                        .build());
            }
        }

        try {
            context.getContentResolver().applyBatch("com.ralnevia.android.message.provider", insertOrUpdateOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any message row carries postInfo's id in message_remark_post_info_id. A null
     * context or postInfo gives false.
     */
    private static boolean postInfoInMessages(Context context, RemarkPostInfo postInfo) {
        if (context != null && postInfo != null)  {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.MessageQueryColumns.contentUri,
                        new String[]{ "message_remark_post_info_id" },
                        "message_remark_post_info_id = ?",
                        new String[]{postInfo.getPostId()},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Marks a remark as expired with -1 and keeps its row. It returns the number of rows updated.
     */
    public static int expireRemark(Context context, RemarkProtos.RemarkPB remark) {
        int ret = 0;
        if (context != null && remark != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("remark_expired", -1);
            ret = context.getContentResolver().update(RemarkContentProvider.RemarkColumns.contentUri,
                    contentValues, "remark_id = ?", new String[]{remark.id});
        }
        return ret;
    }

    /**
     * Writes favourites received from elsewhere. Remarks already stored as favourites are skipped.
     * For the rest, an expiry time already in the past becomes -1: expired 1,000 with the clock at
     * 2,000 stores -1, while 0 and future times are kept. The passed objects are changed in place,
     * and no batch runs when nothing needs writing.
     */
    public static void insertMissingFavorites(Context context, RemarkProtos.RemarkPB[] remarkPBs) {
        if (context != null && remarkPBs != null) {
            ArrayList<ContentProviderOperation> insertOperations = new ArrayList<>();
            long nowTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            for (RemarkProtos.RemarkPB remarkPB : remarkPBs) {
                // Only remarks not already stored as favourites are inserted, or updated if the
                // remark row exists, and each one is marked as a favourite first.
                if (!isFavorite(context, remarkPB)) {
                    remarkPB.fav = true;
                    if (remarkPB.expired != 0 && remarkPB.expired < nowTime) {
                        remarkPB.expired = -1;
                    }
                    ContentProviderOperation.Builder builder = remarkExists(context, remarkPB)
                            ? ContentProviderOperation.newUpdate(RemarkContentProvider.RemarkColumns.contentUri)
                                    .withSelection("remark_id = ?", new String[]{remarkPB.id})
                            : ContentProviderOperation.newInsert(RemarkContentProvider.RemarkColumns.contentUri);
                    insertOperations.add(builder
                            .withValues(remarkToContentValues(remarkPB))
                            .build());
                }
            }
            if (insertOperations.size() > 0) {
                try {
                    context.getContentResolver().applyBatch("com.ralnevia.android.provider", insertOperations);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets or clears the favourite flag of a stored remark. favId is written only when setting the
     * flag with a non-null id, so clearing it leaves the old remark_favorite_id in the row. A
     * remark with no row changes nothing.
     */
    public static void setFavorite(Context context, RemarkProtos.RemarkPB remarkPB, boolean isFav, String favId) {
        if (context != null && remarkPB != null) {
            //mark remark as fav
            ContentValues contentValues = new ContentValues();
            contentValues.put("remark_favorite", isFav ? 1 : 0);
            if (isFav && favId != null) {
                contentValues.put("remark_favorite_id", favId);
            }
            int ret = context.getContentResolver().update(RemarkContentProvider.RemarkColumns.contentUri,
                    contentValues,
                    "remark_id = ?",
                    new String[] { remarkPB.id });
            if (ret > 0) {
                Logger.debug(logTag, "mark as favorite successfully " + isFav);
            }
        }
    }

    /**
     * True only when the remark's row exists and its favourite flag is 1.
     */
    private static boolean isFavorite(Context context, RemarkProtos.RemarkPB remarkPB) {
        if (context != null && remarkPB != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.RemarkColumns.contentUri,
                        new String[]{
                                "remark_id",
                                "remark_favorite"
                        },
                        "remark_id = ? and remark_favorite = ?",
                        new String[] { remarkPB.id, String.valueOf(1) }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Finds a person by exact user_name and returns null when none matches, unlike getPerson,
     * which returns an empty Person. When several rows match, the first row the provider returns
     * wins.
     */
    public static RemarkProtos.Person getPersonByUsername(Context context, String username) {
        RemarkProtos.Person person = null;
        if (context != null && username != null) {
            Cursor cursor = null;
            try {
               cursor = context.getContentResolver().query(RemarkContentProvider.PersonColumns.contentUri,
                       RemarkContentProvider.PersonColumns.columns,
                       "user_name = ?",
                       new String[]{ username }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    person = personFromCursor(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return person;
    }

    /**
     * Deletes the post info row for the post id and logs how many rows were removed.
     */
    public static void deletePostInfo(Context context, RemarkPostInfo remarkPostInfo) {
        if (context != null && remarkPostInfo != null) {
            int result = context.getContentResolver().delete(RemarkContentProvider.PostInfoColumns.contentUri,
                    "remark_post_info_id = ?",
                    new String[]{ remarkPostInfo.getPostId() });
            Logger.debug(logTag, "delete remark post info " + result + " " + remarkPostInfo.getPostId());
        }
    }

    /**
     * Flags the smiled-on message in its chat and moves the chat time forward. It then stores the
     * smile message that MessageBuilder builds from the payload, with status
     * MESSAGE_STATUS_SEND_SUCCESS.
     */
    public static void applySmile(Context context, SmilePayload smilePayload) {
        if (context != null && smilePayload != null) {
            updateSmileFlag(context, smilePayload.getChatId(), smilePayload.getMessageId(), false);
            saveMessageById(context, MessageBuilder.buildSmileMessage(context, smilePayload));
        }
    }

    /**
     * Applies only the flag and chat-time part of applySmile, and no message is added.
     */
    public static void applySmileResponse(Context context, SmileResponsePayload smileResponsePayload) {
        if (context != null && smileResponsePayload != null) {
            updateSmileFlag(context, smileResponsePayload.getChatId(), smileResponsePayload.getMessageId(), false);
        }
    }

    /**
     * Sets message_smile on the message whose message_remark_id equals the given messageId within
     * chatId, and sets chat_time to the current time in seconds. applySmile and applySmileResponse
     * pass false, so message_time stays as stored. The chat time changes even when no message
     * matched. context must be non-null.
     */
    private static void updateSmileFlag(Context context, String chatId, String messageId, boolean updateMessageTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_smile", 1);
        if (updateMessageTime) {
            contentValues.put("message_time", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        }
        int updateMessage = context.getContentResolver().update(MessageContentProvider.MessageQueryColumns.contentUri, contentValues,
                "message_remark_id = ? and chat_id = ?",
                new String[]{ messageId, chatId });
        //update chat timestamp
        ContentValues chatValues = new ContentValues();
        chatValues.put("chat_time", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        int updateChat = context.getContentResolver().update(MessageContentProvider.ChatsContract.contentUri, chatValues,
                "chat_id = ?", new String[]{ chatId });
        Logger.debug(logTag, "insert or update smile " + updateMessage + " " + updateChat);
    }

    /**
     * The reactions left on a remark, oldest first: the smiles others sent on it (type 5
     * messages), each with its notice text and its sender.
     */
    public static List<RemarkProtos.Reaction> getReactions(Context context, String remarkId) {
        List<RemarkProtos.Reaction> reactions = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MessageContentProvider.MessageQueryColumns.contentUri,
                    MessageContentProvider.MessageQueryColumns.columns,
                    "message_remark_id = ? and message_type = ?",
                    new String[]{ remarkId, "5" }, "message_time asc");
            // moveToNext from the cursor's starting position also visits the first row, so the
            // loop covers every row and stops at once on a null cursor.
            while (cursor != null && cursor.moveToNext()) {
                RemarkProtos.MessagePB message = messageFromCursor(context, cursor);
                RemarkProtos.Reaction reaction = new RemarkProtos.Reaction();
                reaction.reaction = message.message;
                reaction.user = message.fromPerson;
                reactions.add(reaction);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return reactions;
    }

    /**
     * Looks for the remark's message in the conversation with its author, using
     * RemarkUtils.getConversationId on remark.actor, and reports the smile flag of the first
     * matching row. No match gives false. context and remark must be non-null.
     */
    public static boolean isSmileRemark(Context context, RemarkProtos.RemarkPB remarkPB) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MessageContentProvider.MessageQueryColumns.contentUri,
                    MessageContentProvider.MessageQueryColumns.columns,
                    "message_remark_id = ? and chat_id = ?",
                    new String[]{ remarkPB.id, RemarkUtils.getConversationId(remarkPB.actor) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow("message_smile")) == 1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Reads the is_phone_linked setting. Boolean.parseBoolean returns true only for the word true
     * in any letter case, so a missing row or any other value reads as false.
     */
    public static boolean isPhoneLinked(Context context) {
        if (context == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RemarkContentProvider.MainColumns.contentUri,
                    RemarkContentProvider.MainColumns.columns,
                    "key = ?",
                    new String[] { "is_phone_linked" }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("value")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Stores the flag as the string true or false under is_phone_linked, updating the row when the
     * key already exists.
     */
    public static void setPhoneLinked(Context context, boolean phoneLinked) {
        if (context != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", "is_phone_linked");
            contentValues.put("value", String.valueOf(phoneLinked));
            if (settingExists(context, "is_phone_linked")) {
                context.getContentResolver().update(RemarkContentProvider.MainColumns.contentUri, contentValues,
                        "key = ?",
                        new String[]{ "is_phone_linked" });
            } else {
                context.getContentResolver().insert(RemarkContentProvider.MainColumns.contentUri, contentValues);
            }
        }
    }

    /**
     * True when a settings row has the given key. Every key-based settings upsert in this class
     * checks through it.
     */
    private static boolean settingExists(Context context, String phoneLinked) {
        if (context != null && phoneLinked != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.MainColumns.contentUri,
                        new String[] { "key" },
                        "key = ?",
                        new String[]{ phoneLinked },
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Points both providers at the database of the user id saved under activated_user_id. With the
     * default of 0, neither provider is switched. Both are switched together, because readers here
     * join people and remarks from one provider with chats and messages from the other.
     */
    public static void switchToActivatedUserDatabase(Context context) {
        long currentUserId = RemarkPreferences.getInstance(context).getLong("activated_user_id", 0L);
        if (currentUserId != 0) {
            RemarkContentProvider.switchToUserDatabase(context, currentUserId);
            MessageContentProvider.switchToUserDatabase(context, currentUserId);
        }
    }

    /**
     * Deletes an entry from the table it came from. ACCEPTED entries are deleted from the request
     * history table by _id, the value friendRequestWrappersFromCursor put into requestid; others
     * are deleted from the friend request table by request_id.
     */
    public static void deleteFriendRequestWrapper(Context context, FriendRequestInfo wrapper) {
        if (context != null && wrapper != null) {
            if (wrapper.getStatus() == FriendRequestStatus.FRIEND_REQUEST_STATUS_ACCEPTED) {
                context.getContentResolver().delete(MessageContentProvider.RequestHistoryColumns.contentUri,
                        "_id = ?",
                        new String[]{String.valueOf(wrapper.getFriendRequest().requestid)});
            } else{
                context.getContentResolver().delete(MessageContentProvider.FriendRequestColumns.contentUri,
                        "request_id = ?",
                        new String[]{String.valueOf(wrapper.getFriendRequest().requestid)});
            }
        }
    }

    /**
     * Stores a badge as the string true or false under badge.key(). A null key does nothing, and
     * badge must be non-null.
     */
    public static void saveBadgeState(Context context, Badge badge, boolean isSet) {
        if (context != null) {
            String key = badge.key();
            if (key == null) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", badge.key());
            contentValues.put("value", Boolean.valueOf(isSet).toString());
            if (settingExists(context, key)) {
                context.getContentResolver().update(RemarkContentProvider.MainColumns.contentUri,
                        contentValues, "key = ?",
                        new String[]{ badge.key() });
            } else {
                context.getContentResolver().insert(RemarkContentProvider.MainColumns.contentUri,
                        contentValues );
            }
        }
    }

    /**
     * True only when the row for badge.key() holds exactly true. A missing row, a null key or a
     * stored false all give false.
     */
    public static boolean badgeIsSet(Context context, Badge badge) {
        if (context == null) {
            return false;
        }
        String key = badge.key();
        if (key == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RemarkContentProvider.MainColumns.contentUri,
                    RemarkContentProvider.MainColumns.columns,
                    "key = ? and value = ?",
                    new String[]{key, Boolean.TRUE.toString()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True when is_first_landing is stored as exactly true, which saveLoginSettings writes from
     * the session.
     */
    public static boolean isFirstLanding(Context context) {
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.MainColumns.contentUri,
                        RemarkContentProvider.MainColumns.columns,
                        "key = ? and value = ?",
                        new String[]{"is_first_landing", Boolean.TRUE.toString()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Writes a setting off the main thread through an AsyncTask. The callback's onStart runs in
     * onPreExecute before the write, and onStop runs in onPostExecute after it, both on the main
     * thread, so the task must be started from the main thread. A null callback is allowed.
     */
    public static void saveSettingAsync(
            final Context context, final String key, final String value, final TaskCallback databaseCallback) {
        AsyncTask<Void, Void, Void> execution = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (databaseCallback != null) {
                    databaseCallback.onStart();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                RemarkDbHelper.saveSetting(context, key, value);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (databaseCallback != null) {
                    databaseCallback.onStop();
                }
            }
        };
        // From API 11 onward the task is given to the shared thread pool executor so it does not
        // wait behind other tasks; earlier versions use plain execute. The three nulls fill the
        // Void varargs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            execution.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        } else {
            execution.execute(null, null, null);
        }
    }

    /**
     * Upserts one key/value setting. A null key or value stores nothing, so a setting cannot be
     * cleared through this method.
     */
    public static void saveSetting(Context context, String key, String value) {
        if (context != null && key != null && value != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", key);
            contentValues.put("value", value);
            if (settingExists(context, key)) {
                context.getContentResolver().update(RemarkContentProvider.MainColumns.contentUri,
                        contentValues,
                        "key = ?",
                        new String[]{ key });
            } else {
                context.getContentResolver().insert(RemarkContentProvider.MainColumns.contentUri, contentValues);
            }
        }
    }

    /**
     * Returns every settings row as key/value pairs, all as strings. An empty table or a null
     * context gives empty values, and a key seen twice keeps the last row's value.
     */
    public static ContentValues loadAllSettings (Context context) {
        ContentValues result = new ContentValues();
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.MainColumns.contentUri,
                        RemarkContentProvider.MainColumns.columns, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                        String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                        result.put(key, value);
                    } while(cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the value of the first row with the key, or null when no row matches or either
     * argument is null.
     */
    public static String getSetting(Context context, String key) {
        if (context != null && key != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.MainColumns.contentUri,
                        RemarkContentProvider.MainColumns.columns,
                        "key = ?",
                        new String[]{ key }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("value"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Upserts a new-friend row for the request's person, keyed by new_friend_person_id. Each save
     * resets is_read to 0, sets status ADD and stamps the current time in seconds, so saving the
     * same person again makes the row unread and pending once more. Requests without requestPerson
     * are ignored.
     */
    public static void saveNewFriend(Context context, RemarkProtos.FriendRequest request) {
        if (context != null && request != null) {
            if (request.requestPerson != null) {
                RemarkProtos.Person person = request.requestPerson;
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_read", 0);
                contentValues.put("new_friend_person_id", person.id);
                contentValues.put("new_friend_contact_name", person.contactname);
                contentValues.put("new_friend_nick_name", person.nickname);
                contentValues.put("new_friend_user_name", person.username);
                contentValues.put("new_friend_user_name_pinyin", person.usernamePinyin);
                contentValues.put("new_friend_profile_photo", person.profilePhoto);
                contentValues.put("new_friend_message", request.message);
                contentValues.put("new_friend_created",
                        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                contentValues.put("new_friend_status",
                        FriendRequestStatus.FRIEND_REQUEST_STATUS_ADD.ordinal());
                if (newFriendExists(context, person)) {
                    context.getContentResolver().update(MessageContentProvider.NewFriendColumns.contentUri,
                            contentValues,
                            "new_friend_person_id = ?",
                            new String[]{String.valueOf(person.id)});
                } else {
                    context.getContentResolver().insert(MessageContentProvider.NewFriendColumns.contentUri,
                            contentValues);
                }
            }
        }
    }

    /**
     * True when a new-friend row exists for person.id. A null context or person gives false.
     */
    private static boolean newFriendExists(Context context, RemarkProtos.Person person) {
        if (context != null && person != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MessageContentProvider.NewFriendColumns.contentUri,
                        new String[]{ "new_friend_person_id" },
                        "new_friend_person_id = ?",
                        new String[]{ String.valueOf(person.id) }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    //delete friend from new friend view
    public static void deleteNewFriend(Context context, RemarkProtos.FriendRequest request) {
        if (context != null && request != null) {
            if (request.requestPerson != null) {
                context.getContentResolver().delete(MessageContentProvider.NewFriendColumns.contentUri,
                        "new_friend_person_id = ?",
                        new String[]{String.valueOf(request.requestPerson.id)});
                Logger.debug(logTag, "delete new friend " + request.requestPerson.id);
            }
        }
    }

    /**
     * Moves the person's new-friend row to status ADDED, stored as an ordinal that toNewFriends
     * reads back.
     */
    public static void markFriendAdded(Context context, RemarkProtos.Person person) {
        if (context != null && person != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("new_friend_status",
                    FriendRequestStatus.FRIEND_REQUEST_STATUS_ADDED.ordinal());
            context.getContentResolver().update(MessageContentProvider.NewFriendColumns.contentUri,
                    contentValues,
                    "new_friend_person_id = ?",
                    new String[] { String.valueOf(person.id) });
            Logger.debug(logTag, "mark friend as added " + person.id);
        }
    }

    /**
     * The rows of the new-friend table as entries of type NEW_FRIEND: the person, the message of
     * their request and the row's status (ADD or ADDED).
     */
    public static List<FriendRequestInfo> toNewFriends(Cursor cursor, Context context) {
        List<FriendRequestInfo> newFriends = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) {
            return newFriends;
        }
        do {
            RemarkProtos.Person person = new RemarkProtos.Person();
            person.id = cursor.getLong(cursor.getColumnIndexOrThrow("new_friend_person_id"));
            person.contactname = cursor.getString(cursor.getColumnIndexOrThrow("new_friend_contact_name"));
            person.nickname = cursor.getString(cursor.getColumnIndexOrThrow("new_friend_nick_name"));
            person.username = cursor.getString(cursor.getColumnIndexOrThrow("new_friend_user_name"));
            person.usernamePinyin = cursor.getString(cursor.getColumnIndexOrThrow("new_friend_user_name_pinyin"));
            person.profilePhoto = cursor.getString(cursor.getColumnIndexOrThrow("new_friend_profile_photo"));
            RemarkProtos.FriendRequest request = new RemarkProtos.FriendRequest();
            request.requestPerson = person;
            request.message = cursor.getString(cursor.getColumnIndexOrThrow("new_friend_message"));
            request.created = cursor.getLong(cursor.getColumnIndexOrThrow("new_friend_created"));
            FriendRequestInfo newFriend = new FriendRequestInfo();
            newFriend.setFriendRequest(request);
            // The status is stored as an ordinal, so a value outside FriendRequestStatus.values()
            // throws.
            newFriend.setStatus(FriendRequestStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(
                    "new_friend_status"))]);
            newFriend.setType(FriendRequestType.FRIEND_REQUEST_TYPE_NEW_FRIEND);
            newFriends.add(newFriend);
        } while (cursor.moveToNext());
        return newFriends;
    }

    /**
     * The members of a group chat as this device knows them: everyone who has sent a message in
     * it, in the order of their first message.
     */
    public static List<RemarkProtos.Person> getGroupMembers(Context context, long groupId) {
        Set<Long> memberIds = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            // This query goes to MessageColumns rather than MessageQueryColumns, and the numeric
            // group id is matched as the chat_id string.
            cursor = context.getContentResolver().query(MessageContentProvider.MessageColumns.contentUri,
                    new String[]{"message_from_person_id"},
                    "chat_id = ?",
                    new String[]{String.valueOf(groupId)},
                    "message_time asc");
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is message_from_person_id, the only column requested.
                memberIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        List<RemarkProtos.Person> members = new ArrayList<>();
        for (long memberId : memberIds) {
            // Each member costs one getPerson query, and an id with no person row adds an empty
            // Person to the list.
            members.add(getPerson(context, memberId));
        }
        return members;
    }

    /**
     * Batch upsert of contacts keyed by phone number on the main provider authority; an empty or
     * null list does nothing. contacts_is_upload takes the contact's checked state, so saving
     * again can turn off a flag that markContactsUploaded set. Numbers repeated in one list both
     * become inserts when not yet stored.
     */
    public static void saveContacts(Context context, List<ContactsAdapter.Contact> contacts) {
        if (context != null && contacts != null && contacts.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (ContactsAdapter.Contact contact : contacts) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("contacts_created_time", contact.createdTime);
                contentValues.put("contacts_is_upload", contact.checked ? 1 : 0);
                contentValues.put("contacts_name", contact.displayName);
                contentValues.put("contacts_number", contact.phoneNumber);
                if (contactExists(context, contact)) {
                    operations.add(ContentProviderOperation.newUpdate(RemarkContentProvider.ContactsColumns.contentUri)
                            .withSelection("contacts_number = ?",
                                    new String[]{contact.phoneNumber})
                            .withValues(contentValues)
                            .build());
                } else {
                    operations.add(ContentProviderOperation.newInsert(RemarkContentProvider.ContactsColumns.contentUri)
                            .withValues(contentValues)
                            .build());
                }
            }
            try {
                context.getContentResolver().applyBatch("com.ralnevia.android.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when a contacts row has the contact's phone number. A null context or contact gives
     * false.
     */
    private static boolean contactExists(Context context, ContactsAdapter.Contact contact) {
        if (context != null && contact != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.ContactsColumns.contentUri,
                        RemarkContentProvider.ContactsColumns.columns,
                        "contacts_number = ?",
                        new String[]{ contact.phoneNumber }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Sets contacts_is_upload to 1 for each given contact in one batch, and numbers with no row
     * change nothing. Every operation reuses one ContentValues holding only that flag.
     */
    public static void markContactsUploaded(Context context, List<APIContact> contacts) {
        if (context != null && contacts != null && contacts.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentValues contentValues = new ContentValues();
            contentValues.put("contacts_is_upload", 1);
            for (APIContact contact : contacts) {
                operations.add(ContentProviderOperation.newUpdate(RemarkContentProvider.ContactsColumns.contentUri)
                        .withValues(contentValues)
                        .withSelection("contacts_number = ?",
                                new String[] { contact.getP() }).build());
            }
            try {
                context.getContentResolver().applyBatch("com.ralnevia.android.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the chats for a post, then its messages, and then, if asked, broadcasts the unread
     * count computed after both writes. When remarkPB is null, the remark for the messages comes
     * from postInfo.toRemarkPB().
     */
    public static void saveRemarkWithMessages(Context context, RemarkPostInfo postInfo, boolean updateUnreadCount,
                                              RemarkProtos.RemarkPB remarkPB) {
        saveChats(context, MessageBuilder.buildChats(postInfo));
        saveMessages(context, MessageBuilder.buildPostMessages(context.getResources(),
                postInfo, remarkPB == null ? postInfo.toRemarkPB() : remarkPB)
                .toArray(new RemarkProtos.MessagePB[]{}));
        if (updateUnreadCount) {
            broadcastUnreadMessageCount(context);
        }
    }
}
