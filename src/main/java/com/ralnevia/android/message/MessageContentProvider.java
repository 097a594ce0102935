/*
 * Serves five SQLite tables (chats, messages, friend requests, request history and new friends)
 * through a content provider. Each uri is matched to a code, and that code's position in TableName
 * picks the table. Every query, insert, update and delete then goes straight to a database of the
 * static dbHelper. onCreate points dbHelper at the default message.db. switchToUserDatabase later
 * swaps it for a helper built for one user id, and resetDatabase swaps it back. Because dbHelper
 * is static, a swap changes which database every later call of every caller reads and writes. The
 * contract classes give column names and content uris, and the create statements build the tables
 * in the helper's onCreate.
 */
package com.ralnevia.android.message;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ralnevia.android.UserDatabaseContext;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.Md5Util;

/**
 * The content provider for chats, messages, friend requests and new friends, stored in message.db
 * beside RemarkContentProvider's remark.db.
 */
public class MessageContentProvider extends ContentProvider {

    /**
     * Log tag for the database switch messages below.
     */
    private static final String TAG = MessageContentProvider.class.getSimpleName();

    /**
     * Content resolvers route uris to this provider by this authority, so it is also the prefix of
     * every contentUri built by buildContentUri and of every content type in TableName.
     */
    private static final String AUTHORITY = "com.ralnevia.android.message.provider";

    /**
     * chat_id carries no unique constraint, so the table itself accepts two rows for one chat id;
     * callers that keep one row per chat must check before inserting.
     */
    public final static String CREATE_CHATS_TABLE = "create table " + ChatsContract.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + ChatsContract.CHAT_ID + " text, "
            + ChatsContract.CHAT_PERSON_ID + " integer, "
            + ChatsContract.CHAT_PERSON_PROFILE_PICTURE + " text, "
            + ChatsContract.CHAT_PERSON_USER_NAME + " text, "
            + ChatsContract.CHAT_TIME + " integer, "
            + ChatsContract.IS_READ + " integer, "
            + ChatsContract.CHAT_REMARK_ID + " text, "
            + ChatsContract.CHAT_REMARK_PICTURE + " text, "
            + ChatsContract.CHAT_HAS_EXPIRED_MESSAGE + " integer)";

    /**
     * Rows are tied to their chat only by the text chat_id column, with no foreign key, so
     * deleting a chat row leaves its messages in place.
     */
    public final static String CREATE_MESSAGES_TABLE = "create table " + MessageColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + MessageColumns.MESSAGE_ID + " text, "
            + MessageColumns.CHAT_ID + " text, "
            + MessageColumns.MESSAGE_TIME + " integer, "
            + MessageColumns.MESSAGE_FROM_PERSON_ID + " integer, "
            + MessageColumns.MESSAGE_FROM_PERSON_PROFILE_PICTURE + " text, "
            + MessageColumns.MESSAGE_REMARK_ID + " text, "
            + MessageColumns.MESSAGE_REMARK_PICTURE + " text, "
            + MessageColumns.MESSAGE_TEXT + " text, "
            + MessageColumns.MESSAGE_SEND_STATUS + " integer, "
            + MessageColumns.MESSAGE_TYPE + " integer, "
            + MessageColumns.MESSAGE_REPLY_REMARK + " integer, "
            + MessageColumns.MESSAGE_REMARK_EXPIRED + " integer, "
            + MessageColumns.MESSAGE_SMILE + " integer, "
            + MessageColumns.MESSAGE_REMARK_POST_INFO_ID + " text, "
            + MessageColumns.IS_READ + " integer)";

    /**
     * Shared by the friend_request and request_history tables, so the two always get identical
     * columns from onCreate; a version 1 database gets person_id on both through onUpgrade
     * instead.
     */
    private final static String REQUEST_COLUMNS = " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + FriendRequestColumns.REQUEST_ID + " integer, "
            + FriendRequestColumns.CREATED + " integer, "
            + FriendRequestColumns.IS_READ + " integer, "
            + FriendRequestColumns.MESSAGE + " text, "
            + FriendRequestColumns.PROFILE_PHOTO + " text, "
            + FriendRequestColumns.USERNAME + " text, "
            + FriendRequestColumns.STATUS + " integer, "
            + FriendRequestColumns.PERSON_ID + " integer)";

    public final static String CREATE_FRIEND_REQUEST_TABLE = "create table " + FriendRequestColumns.tableName
            + REQUEST_COLUMNS;

    public final static String CREATE_REQUEST_HISTORY_TABLE = "create table " + RequestHistoryColumns.tableName
            + REQUEST_COLUMNS;

    public final static String CREATE_NEW_FRIEND_TABLE = "create table " + NewFriendColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + NewFriendColumns.NEW_FRIEND_PERSON_ID + " integer, "
            + NewFriendColumns.NEW_FRIEND_CONTACT_NAME + " text, "
            + NewFriendColumns.NEW_FRIEND_NICK_NAME + " text, "
            + NewFriendColumns.NEW_FRIEND_USER_NAME + " text, "
            + NewFriendColumns.NEW_FRIEND_USER_NAME_PINYIN + " text, "
            + NewFriendColumns.NEW_FRIEND_PROFILE_PHOTO + " text, "
            + NewFriendColumns.NEW_FRIEND_MESSAGE + " text, "
            + NewFriendColumns.NEW_FRIEND_CREATED + " integer, "
            + NewFriendColumns.NEW_FRIEND_STATUS + " integer, "
            + NewFriendColumns.IS_READ + " integer)";

    /**
     * Static, so it is shared by the provider and the static switch methods; it is null until
     * onCreate or switchToUserDatabase sets it, and every CRUD call dereferences it.
     */
    private static MessageDatabaseHelper dbHelper;
    // Unmatched uris map to code 0, the "none" table.
    private static final UriMatcher uriMatcher = new UriMatcher(0);

    static {
        uriMatcher.addURI(AUTHORITY, ChatsContract.tableName, 1);
        uriMatcher.addURI(AUTHORITY, MessageColumns.tableName, 2);
        uriMatcher.addURI(AUTHORITY, FriendRequestColumns.tableName, 3);
        uriMatcher.addURI(AUTHORITY, RequestHistoryColumns.tableName, 4);
        uriMatcher.addURI(AUTHORITY, NewFriendColumns.tableName, 5);
    }

    private static Uri buildContentUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + tableName);
    }

    /**
     * A null uri yields a null table name. A uri that matches nothing yields "none", a table
     * onCreate never creates, so the SQLite call made with it fails.
     */
    private static String getTableName(Uri uri) {
        return uri == null ? null : TableName.values()[uriMatcher.match(uri)].getTableName();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection matches every row of the table.
        return dbHelper.getWritableDatabase().delete(getTableName(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every table gets a directory type, for example
        // vnd.android.cursor.dir/vnd.com.ralnevia.android.message.provider.chats. There is no item
        // type, even for a uri ending in a row id. Unlike getTableName, this does not check for a
        // null uri.
        return TableName.values()[uriMatcher.match(uri)].getContentType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. A failed
        // insert therefore comes back as the table uri ending in /-1, and a success as, say,
        // .../messages/7.
        long newId = dbHelper.getWritableDatabase().insert(getTableName(uri), null, values);
        return ContentUris.withAppendedId(uri, newId);
    }

    @Override
    public boolean onCreate() {
        // The SQLiteOpenHelper constructor does not open the database; the file is only created or
        // upgraded on the first getReadableDatabase or getWritableDatabase. Returning true tells
        // the platform the provider loaded.
        dbHelper = MessageDatabaseHelper.getDefaultInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // groupBy and having are always null here. The cursor reads from whichever database
        // dbHelper points at when the query runs.
        return dbHelper.getReadableDatabase().query(getTableName(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; a null selection updates every row.
        return dbHelper.getWritableDatabase().update(getTableName(uri), values, selection,
                selectionArgs);
    }

    /**
     * Entry order is load-bearing: each ordinal is the uri match code from the static block, with
     * TABLE_NAME_NONE at 0 catching unmatched uris. Inserting or reordering entries shifts every
     * table.
     */
    private enum TableName {
        TABLE_NAME_NONE("none"),
        TABLE_NAME_CHATS("chats"),
        TABLE_NAME_MESSAGES("messages"),
        TABLE_NAME_FRIEND_REQUEST("friend_request"),
        TABLE_NAME_REQUEST_HISTORY("request_history"),
        TABLE_NAME_NEW_FRIEND("new_friend");

        private String tableName;
        private String contentType;

        TableName(String tableName) {
            this.tableName = tableName;
            // Built once per entry from the platform's CURSOR_DIR_BASE_TYPE, the authority and the
            // table name.
            contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + tableName;
        }

        public String getTableName() {
            return tableName;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * The chats, one row per conversation.
     */
    public static class ChatsContract implements BaseColumns {
        /**
         * Taking the name from the enum keeps the create statement, the uri matcher and this
         * contract on one spelling.
         */
        public final static String tableName = TableName.TABLE_NAME_CHATS.getTableName();
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String CHAT_ID = "chat_id";
        public static final String CHAT_PERSON_ID = "chat_person_id";
        public static final String CHAT_PERSON_PROFILE_PICTURE = "chat_person_profile_picture";
        public static final String CHAT_PERSON_USER_NAME = "chat_person_user_name";
        public static final String CHAT_TIME = "chat_time";
        public static final String IS_READ = "is_read";
        public static final String CHAT_REMARK_ID = "chat_remark_id";
        public static final String CHAT_REMARK_PICTURE = "chat_remark_picture";
        public static final String CHAT_HAS_EXPIRED_MESSAGE = "chat_has_expired_message";

        /**
         * Same order as CREATE_CHATS_TABLE, so a cursor queried with this projection has _ID at
         * index 0, CHAT_ID at 1, and so on through CHAT_HAS_EXPIRED_MESSAGE at 9.
         */
        public static final String[] columns = {
                _ID,
                CHAT_ID,
                CHAT_PERSON_ID,
                CHAT_PERSON_PROFILE_PICTURE,
                CHAT_PERSON_USER_NAME,
                CHAT_TIME,
                IS_READ,
                CHAT_REMARK_ID,
                CHAT_REMARK_PICTURE,
                CHAT_HAS_EXPIRED_MESSAGE
        };
    }

    /**
     * The messages of all chats.
     */
    public static class MessageColumns implements BaseColumns {
        /**
         * The table name comes from TableName, like every contract, so the names cannot drift
         * apart.
         */
        public final static String tableName = TableName.TABLE_NAME_MESSAGES.getTableName();
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String MESSAGE_ID = "message_id";
        public static final String CHAT_ID = "chat_id";
        public static final String MESSAGE_TIME = "message_time";
        public static final String MESSAGE_FROM_PERSON_ID = "message_from_person_id";
        public static final String MESSAGE_FROM_PERSON_PROFILE_PICTURE = "message_from_person_profile_picture";
        public static final String MESSAGE_REMARK_ID = "message_remark_id";
        public static final String MESSAGE_REMARK_PICTURE = "message_remark_picture";
        public static final String MESSAGE_TEXT = "message_text";
        public static final String MESSAGE_SEND_STATUS = "message_send_status";
        public static final String MESSAGE_TYPE = "message_type";
        public static final String MESSAGE_REPLY_REMARK = "message_reply_remark";
        public static final String MESSAGE_REMARK_EXPIRED = "message_remark_expired";
        public static final String MESSAGE_SMILE = "message_smile";
        public static final String MESSAGE_REMARK_POST_INFO_ID = "message_remark_post_info_id";
        public static final String IS_READ = "is_read";

        /**
         * In the order of CREATE_MESSAGES_TABLE, so column indexes run from _ID at 0 to IS_READ at
         * 15.
         */
        public static final String[] columns = {
                _ID,
                MESSAGE_ID,
                CHAT_ID,
                MESSAGE_TIME,
                MESSAGE_FROM_PERSON_ID,
                MESSAGE_FROM_PERSON_PROFILE_PICTURE,
                MESSAGE_REMARK_ID,
                MESSAGE_REMARK_PICTURE,
                MESSAGE_TEXT,
                MESSAGE_SEND_STATUS,
                MESSAGE_TYPE,
                MESSAGE_REPLY_REMARK,
                MESSAGE_REMARK_EXPIRED,
                MESSAGE_SMILE,
                MESSAGE_REMARK_POST_INFO_ID,
                IS_READ
        };
    }

    /**
     * The messages table as the chat screen's loader names it.
     */
    public static class MessageQueryColumns extends MessageColumns {
        /**
         * Aliases of the inherited MessageColumns statics under the names the loader uses; both
         * point at the same Uri and the same array object.
         */
        public static final Uri CONTENT_URI = contentUri;
        public static final String[] PROJECTION = columns;
    }

    /**
     * Friend requests received from others.
     */
    public static class FriendRequestColumns implements BaseColumns {
        public final static String tableName = TableName.TABLE_NAME_FRIEND_REQUEST.getTableName();
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String REQUEST_ID = "request_id";
        public static final String CREATED = "created";
        public static final String IS_READ = "is_read";
        public static final String MESSAGE = "message";
        public static final String PROFILE_PHOTO = "profile_photo";
        public static final String USERNAME = "username";
        /** A FriendRequestStatus ordinal. */
        public static final String STATUS = "status";
        /** The id of the person shown: the requester, or whom this user's answered request went to. */
        public static final String PERSON_ID = "person_id";

        /**
         * In the order of REQUEST_COLUMNS, with PERSON_ID last at index 8.
         */
        public static final String[] columns = {_ID, REQUEST_ID, CREATED, IS_READ, MESSAGE, PROFILE_PHOTO,
                USERNAME, STATUS, PERSON_ID};
    }

    /**
     * Requests of this user that the other side answered, with the columns of the received ones.
     */
    public static class RequestHistoryColumns extends FriendRequestColumns {
        /**
         * These static fields hide the parent's, so RequestHistoryColumns.tableName is
         * "request_history" while the column name constants and the columns array are inherited
         * unchanged. That works only because both tables are created from REQUEST_COLUMNS.
         */
        public final static String tableName = TableName.TABLE_NAME_REQUEST_HISTORY.getTableName();
        public final static Uri contentUri = buildContentUri(tableName);
    }

    /**
     * People who became friends or may be added, one row per person.
     */
    public static class NewFriendColumns implements BaseColumns {
        public final static String tableName = TableName.TABLE_NAME_NEW_FRIEND.getTableName();
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String NEW_FRIEND_PERSON_ID = "new_friend_person_id";
        public static final String NEW_FRIEND_CONTACT_NAME = "new_friend_contact_name";
        public static final String NEW_FRIEND_NICK_NAME = "new_friend_nick_name";
        public static final String NEW_FRIEND_USER_NAME = "new_friend_user_name";
        public static final String NEW_FRIEND_USER_NAME_PINYIN = "new_friend_user_name_pinyin";
        public static final String NEW_FRIEND_PROFILE_PHOTO = "new_friend_profile_photo";
        public static final String NEW_FRIEND_MESSAGE = "new_friend_message";
        public static final String NEW_FRIEND_CREATED = "new_friend_created";
        /** A FriendRequestStatus ordinal. */
        public static final String NEW_FRIEND_STATUS = "new_friend_status";
        public static final String IS_READ = "is_read";

        /**
         * In the order of CREATE_NEW_FRIEND_TABLE, from _ID at 0 to IS_READ at 10.
         */
        public static final String[] columns = {
                _ID,
                NEW_FRIEND_PERSON_ID,
                NEW_FRIEND_CONTACT_NAME,
                NEW_FRIEND_NICK_NAME,
                NEW_FRIEND_USER_NAME,
                NEW_FRIEND_USER_NAME_PINYIN,
                NEW_FRIEND_PROFILE_PHOTO,
                NEW_FRIEND_MESSAGE,
                NEW_FRIEND_CREATED,
                NEW_FRIEND_STATUS,
                IS_READ
        };
    }

    /**
     * The new friend table as the new friends screen's loader names it.
     */
    public static class NewFriendTable extends NewFriendColumns {
        /**
         * Aliases of the inherited NewFriendColumns statics under the names the loader uses.
         */
        public static final Uri CONTENT_URI = contentUri;
        public static final String[] PROJECTION = columns;
    }

    /**
     * The database helper of the provider: message.db, the shared one or the signed-in user's.
     */
    protected static class MessageDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Two cached helpers. The default one is for the shared message.db, and the user one is
         * for the uid stored in sUserId, which getUserInstance compares on each call.
         */
        private static MessageDatabaseHelper sDefaultInstance;
        private static MessageDatabaseHelper sUserInstance;
        private static long sUserId;

        /**
         * SQLiteOpenHelper compares this with the version stored in the file. A new file gets
         * onCreate, and a version 1 file gets onUpgrade(1, 2).
         */
        private static final int DB_VERSION = 2;

        public static MessageDatabaseHelper getDefaultInstance(Context context) {
            // Built once. Later calls return the same helper whatever context they pass, even
            // after resetDatabase has closed it, because a closed SQLiteOpenHelper reopens on its
            // next get*Database call.
            if (sDefaultInstance == null) {
                sDefaultInstance = new MessageDatabaseHelper(context, "message.db", null, DB_VERSION);
            }
            return sDefaultInstance;
        }

        public static MessageDatabaseHelper getUserInstance(Context context, long uid) {
            // Rebuilds when nothing is cached or the uid differs, closing the old user helper
            // first. With uid 7 cached, a call for 42 closes 7's helper and builds one for 42; a
            // second call for 42 returns that helper unchanged.
            if (sUserInstance == null || sUserId != uid) {
                if (sUserInstance != null) {
                    sUserInstance.close();
                }
                sUserId = uid;
                // The database keeps the name "message.db" but is opened through a
                // UserDatabaseContext for this uid; switchToUserDatabase recognizes it by the md5
                // of the uid appearing in its path.
                UserDatabaseContext uContext = new UserDatabaseContext(context, uid);
                sUserInstance = new MessageDatabaseHelper(uContext, "message.db", null, DB_VERSION);
            }
            return sUserInstance;
        }

        public static void clearUserInstance() {
            // Only forgets the cached user helper, so the next getUserInstance builds a fresh one
            // even for the same uid. resetDatabase closes the current helper just before calling
            // this.
            sUserInstance = null;
        }

        public MessageDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory
                factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Runs only when the file does not exist yet, creating all five tables at the current
            // schema, person_id included, so onUpgrade is not needed for them.
            sqLiteDatabase.execSQL(CREATE_CHATS_TABLE);
            sqLiteDatabase.execSQL(CREATE_MESSAGES_TABLE);
            sqLiteDatabase.execSQL(CREATE_FRIEND_REQUEST_TABLE);
            sqLiteDatabase.execSQL(CREATE_REQUEST_HISTORY_TABLE);
            sqLiteDatabase.execSQL(CREATE_NEW_FRIEND_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Keyed on the version found in the file. Cases fall through, so steps for later
            // versions placed after case 1 would also run for a version 1 database, in order.
            switch (oldVersion) {
                case 1:
                    // Both request tables gain person_id because they share REQUEST_COLUMNS.
                    // SQLite fills the new column with NULL in rows that already exist.
                    sqLiteDatabase.execSQL("alter table " + FriendRequestColumns.tableName + " add column "
                            + FriendRequestColumns.PERSON_ID + " integer");
                    sqLiteDatabase.execSQL("alter table " + RequestHistoryColumns.tableName + " add column "
                            + FriendRequestColumns.PERSON_ID + " integer");
                default:
                    break;
            }
        }
    }

    /**
     * Switch to the database separated for the given user.
     * @param context the host context
     * @param uid user's id
     */
    public static void switchToUserDatabase(Context context, long uid) {
        // Switches only when the current database path lacks the md5 of the uid. The default
        // message.db path does not contain it, so the first switch after start or reset always
        // builds the user helper, and a repeated call for the same uid keeps the current one.
        if (dbHelper != null) {
            // Opening the database just to read its path creates or upgrades the file if this is
            // its first use.
            String databasePath = dbHelper.getReadableDatabase().getPath();
            if (!databasePath.contains(Md5Util.md5(String.valueOf(uid)))) {
                Logger.debug(TAG, "switch in separated database");
                // The helper being replaced is not closed here; getUserInstance closes only a
                // previous user helper, so the default helper stays open.
                dbHelper = MessageDatabaseHelper.getUserInstance(context, uid);
            }
        } else {
            Logger.debug(TAG, "switch in separated database");
            // Reached when this runs before the provider's onCreate has set dbHelper.
            dbHelper = MessageDatabaseHelper.getUserInstance(context, uid);
        }
    }

    /**
     * Reset the database to the default message.db.
     */
    public static void resetDatabase(Context context) {
        if (dbHelper != null) {
            // Closing before the swap releases the current database; the default helper, if it was
            // the one closed, reopens when next used.
            dbHelper.close();
            dbHelper = null;
        }
        // The default helper is installed before the user cache is cleared, so dbHelper is never
        // left null once this returns.
        dbHelper = MessageDatabaseHelper.getDefaultInstance(context);
        MessageDatabaseHelper.clearUserInstance();
    }
}
