/*
 * Exposes the app's SQLite tables through one ContentProvider authority, turning each table uri
 * into a table name and passing selection, values and sort order straight to SQLiteDatabase. A
 * static UriMatcher turns the path segment into a code that indexes the TableName enum, so the
 * eight addURI codes must stay equal to the enum ordinals. Every CRUD call goes through the static
 * dbHelper, which onCreate sets to the default remark.db helper and which switchToUserDatabase and
 * resetDatabase later swap, so provider calls after a swap read and write the other database. The
 * nested column classes hold the table names, uris and column names shared by the CREATE
 * statements and callers.
 */
package com.ralnevia.android;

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

import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.Md5Util;

/**
 * The content provider for the app, using sqlite database as the storage for the data.
 */
public class RemarkContentProvider extends ContentProvider {

    private static final String TAG = RemarkContentProvider.class.getSimpleName();

    /**
     * onCreate creates this table for new files, and onUpgrade also runs it alone for files at
     * version 1.
     */
    public final static String CREATE_CONTACTS_TABLE = "create table " + ContactsColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + ContactsColumns.CONTACTS_NAME + " text, "
            + ContactsColumns.CONTACTS_NUMBER + " text, "
            + ContactsColumns.CONTACTS_IS_UPLOAD + " integer, "
            + ContactsColumns.CONTACTS_CREATED_TIME + " integer)";

    /**
     * VideoColumns has no columns array, so callers list these two column names themselves.
     */
    public final static String CREATE_VIDEO_TABLE = "create table " + VideoColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + VideoColumns.VIDEO_URL + " text, "
            + VideoColumns.VIDEO_DOWNLOAD_STATE + " integer)";

    /**
     * remark_id is text not null unique, so a second insert with the same remark_id fails and
     * insert() returns a uri ending in -1 instead of adding a duplicate row.
     */
    public final static String CREATE_REMARK_TABLE = "create table " + RemarkColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + RemarkColumns.REMARK_ID + " text not null unique, "
            + RemarkColumns.REMARK_PICTURE + " text, "
            + RemarkColumns.REMARK_AUTHOR_ID + " integer, "
            + RemarkColumns.REMARK_TIME + " integer, "
            + RemarkColumns.REMARK_THING + " integer, "
            + RemarkColumns.REMARK_THING_NAME + " text, "
            + RemarkColumns.REMARK_MESSAGE + " text, "
            + RemarkColumns.REMARK_EXPIRED + " integer, "
            + RemarkColumns.REMARK_PINNED + " integer, "
            + RemarkColumns.REMARK_VIDEO + " text, "
            + RemarkColumns.REMARK_TYPE + " integer, "
            + RemarkColumns.REMARK_VIEWERS + " text, "
            + RemarkColumns.REMARK_FAVORITE + " integer, "
            + RemarkColumns.REMARK_FAVORITE_ID + " text)";

    /**
     * The key column is unique, so a stored value is changed with update on its key, because
     * inserting the same key again fails. Both dates are text, unlike the integer times in the
     * other tables.
     */
    public final static String CREATE_MAIN_TABLE = "create table " + MainColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + MainColumns.KEY + " text not null unique, "
            + MainColumns.VALUE + " text, "
            + MainColumns.DATE_ADDED + " text, "
            + MainColumns.DATE_MODIFIED + " text)";

    /**
     * _ID is integer primary key without autoincrement, so a caller may supply its own id in the
     * values; when it does not, SQLite picks one and may reuse the id of a deleted highest row.
     */
    public final static String CREATE_PERSON_TABLE = "create table " + PersonColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key, "
            + PersonColumns.USER_NAME + " text, "
            + PersonColumns.IS_FRIEND + " integer, "
            + PersonColumns.PROFILE_PHOTO + " text, "
            + PersonColumns.USER_NAME_PINYIN + " text, "
            + PersonColumns.LOCATION + " text, "
            + PersonColumns.PHONE_NUMBER + " text, "
            + PersonColumns.NICK_NAME + " text)";

    /**
     * Same id rule as the person table; username must be present and unique.
     */
    public final static String CREATE_ACCOUNT_TABLE = "create table " + AccountColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key, "
            + AccountColumns.USERNAME + " text not null unique)";

    /**
     * No unique constraint, so the same user id can appear in several rows with different times.
     */
    public final static String CREATE_REQUESTED_TABLE = "create table " + RequestedColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + RequestedColumns.REQUESTED_USER_ID + " integer, "
            + RequestedColumns.REQUESTED_TIME + " integer)";

    /**
     * remark_post_info_id is unique in the same way as remark_id in the remark table.
     */
    public final static String CREATE_REMARK_POST_INFO_TABLE = "create table " + PostInfoColumns.tableName + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + PostInfoColumns.REMARK_POST_INFO_ID + " text not null unique, "
            + PostInfoColumns.REMARK_POST_INFO_MESSAGE + " text, "
            + PostInfoColumns.REMARK_POST_INFO_PHOTO + " text, "
            + PostInfoColumns.REMARK_POST_INFO_VIDEO + " text, "
            + PostInfoColumns.REMARK_POST_INFO_SEND_STATUS + " integer, "
            + PostInfoColumns.REMARK_POST_INFO_SEND_TO + " text, "
            + PostInfoColumns.REMARK_POST_INFO_THING + " text, "
            + PostInfoColumns.REMARK_POST_INFO_TIME + " integer, "
            + PostInfoColumns.REMARK_POST_INFO_TYPE + " integer)";

    /**
     * Static, so a swap by switchToUserDatabase or resetDatabase changes the database used by
     * every provider call in the process.
     */
    private static RemarkDatabaseHelper dbHelper;
    // Unmatched uris map to code 0, the "none" table.
    private static final UriMatcher uriMatcher = new UriMatcher(0);

    static {
        // Each code is used as an index into TableName.values(): main is ordinal 1, person 2, and
        // so on up to contacts 8, while the no-match code 0 lands on TABLE_NAME_NONE. A new table
        // needs both a new enum constant and an addURI call with its ordinal.
        uriMatcher.addURI("com.ralnevia.android.provider", MainColumns.tableName, 1);
        uriMatcher.addURI("com.ralnevia.android.provider", PersonColumns.tableName, 2);
        uriMatcher.addURI("com.ralnevia.android.provider", AccountColumns.tableName, 3);
        uriMatcher.addURI("com.ralnevia.android.provider", RemarkColumns.tableName, 4);
        uriMatcher.addURI("com.ralnevia.android.provider", VideoColumns.tableName, 5);
        uriMatcher.addURI("com.ralnevia.android.provider", RequestedColumns.tableName, 6);
        uriMatcher.addURI("com.ralnevia.android.provider", PostInfoColumns.tableName, 7);
        uriMatcher.addURI("com.ralnevia.android.provider", ContactsColumns.tableName, 8);
    }

    /**
     * Build the content uri with the base uri(content://com.ralnevia.android.provider/) and
     * corresponding table names.
     *
     * @param tableName The sqlite table name.
     * @return content uri for the table.
     */
    private static Uri buildContentUri(String tableName) {
        return Uri.parse("content://com.ralnevia.android.provider/" + tableName);
    }

    /**
     * Get the table name of the given uri.
     * @param uri the given uri
     * @return table name
     */
    private static String getTableName(Uri uri) {
        // A null uri gives a null table name; an unmatched uri gives "none", a name onCreate never
        // creates as a table.
        return uri == null ? null : TableName.values()[uriMatcher.match(uri)].getTableName();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; the selection goes to SQLite unchanged, so a null
        // selection deletes every row of the table.
        return dbHelper.getWritableDatabase().delete(getTableName(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every table reports a cursor directory type. A uri with an appended row id, such as
        // .../main/5, matches no pattern and gets the "none" type.
        return TableName.values()[uriMatcher.match(uri)].getContentType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for example
        // on a unique column or on empty values, since the null nullColumnHack gives no column to
        // insert.
        long newId = dbHelper.getWritableDatabase().insert(getTableName(uri), null, values);
        // The id is appended to the request uri: row 5 in main gives .../main/5, and a failed
        // insert gives .../main/-1.
        return ContentUris.withAppendedId(uri, newId);
    }

    @Override
    public boolean onCreate() {
        // Only the default helper is set here; SQLiteOpenHelper opens or creates the file on the
        // first database request.
        dbHelper = RemarkDatabaseHelper.getDefaultInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Grouping and having are always null, so the cursor is a filtered, ordered set of plain
        // rows.
        return dbHelper.getReadableDatabase().query(getTableName(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; as with delete, a null selection applies the values
        // to every row.
        return dbHelper.getWritableDatabase().update(getTableName(uri), values, selection,
                selectionArgs);
    }

    /**
     * Constant order is part of the uri mapping: each ordinal is the code registered with
     * uriMatcher, and the first constant catches unmatched uris.
     */
    private enum TableName {
        TABLE_NAME_NONE("none"),
        TABLE_NAME_MAIN("main"),
        TABLE_NAME_PERSON("person"),
        TABLE_NAME_ACCOUNT("account"),
        TABLE_NAME_REMARK("remark"),
        TABLE_NAME_VIDEO("video"),
        TABLE_NAME_REQUESTED("requested"),
        TABLE_NAME_REMARK_POST_INFO("remark_post_info"),
        TABLE_NAME_CONTACTS("contacts");

        private String tableName;
        private String contentType;

        TableName(String tableName) {
            this.tableName = tableName;
            // ContentResolver's directory base type followed by a vendor subtype ending in the
            // table name, so main gets a type ending in ".provider.main".
            contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.getremark.android" +
                    ".provider." + tableName;
        }

        public String getTableName() {
            return tableName;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * The columns for the main table, storing the configurations and states of the app.
     */
    public static class MainColumns implements BaseColumns {
        /** The table name of the sqlite table. */
        public final static String tableName = TableName.TABLE_NAME_MAIN.getTableName();
        /** The content uri of the content provider. */
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String DATE_ADDED = "date_added";
        public static final String DATE_MODIFIED = "date_modified";

        /** All the columns of the tables. */
        public static final String[] columns = {_ID, KEY, VALUE, DATE_ADDED, DATE_MODIFIED};
    }

    /**
     * The columns for the person table, storing the basic informations for friends.
     */
    public static class PersonColumns implements BaseColumns {
        /** The table name of the sqlite table. */
        public final static String tableName = TableName.TABLE_NAME_PERSON.getTableName();
        /** The content uri of the content provider. */
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String USER_NAME = "user_name";
        public static final String IS_FRIEND = "is_friend";
        public static final String PROFILE_PHOTO = "profile_photo";
        public static final String USER_NAME_PINYIN = "user_name_pinyin";
        public static final String LOCATION = "location";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String NICK_NAME = "nick_name";

        /** All the columns of the tables. */
        public static final String[] columns = {
                _ID,
                USER_NAME,
                IS_FRIEND,
                PROFILE_PHOTO,
                USER_NAME_PINYIN,
                LOCATION,
                PHONE_NUMBER,
                NICK_NAME
        };
    }

    /**
     * The columns for the remark table, storing the posts published by their friends.
     */
    public static class RemarkColumns implements BaseColumns {
        /** The table name of the sqlite table. */
        public final static String tableName = TableName.TABLE_NAME_REMARK.getTableName();
        /** The content uri of the content provider. */
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String REMARK_ID = "remark_id";
        public static final String REMARK_PICTURE = "remark_picture";
        public static final String REMARK_AUTHOR_ID = "remark_author_id";
        public static final String REMARK_TIME = "remark_time";
        public static final String REMARK_THING = "remark_thing_id";
        public static final String REMARK_THING_NAME = "remark_thing_name";
        public static final String REMARK_MESSAGE = "remark_message";
        public static final String REMARK_EXPIRED = "remark_expired";
        public static final String REMARK_PINNED = "remark_pinned";
        public static final String REMARK_VIDEO = "remark_video";
        public static final String REMARK_TYPE = "remark_type";
        public static final String REMARK_VIEWERS = "remark_viewers";
        public static final String REMARK_FAVORITE = "remark_favorite";
        public static final String REMARK_FAVORITE_ID = "remark_favorite_id";

        /** All the columns of the tables. */
        public static final String[] columns = {
                _ID,
                REMARK_ID,
                REMARK_PICTURE,
                REMARK_AUTHOR_ID,
                REMARK_TIME,
                REMARK_THING,
                REMARK_THING_NAME,
                REMARK_MESSAGE,
                REMARK_EXPIRED,
                REMARK_PINNED,
                REMARK_VIDEO,
                REMARK_TYPE,
                REMARK_VIEWERS,
                REMARK_FAVORITE,
                REMARK_FAVORITE_ID
        };
    }

    /**
     * The columns for the contacts table, storing the contacts of the phone.
     */
    public static class ContactsColumns implements BaseColumns {
        /** The table name of the sqlite table. */
        public final static String tableName = TableName.TABLE_NAME_CONTACTS.getTableName();
        /** The content uri of the content provider. */
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String CONTACTS_NAME = "contacts_name";
        public static final String CONTACTS_NUMBER = "contacts_number";
        public static final String CONTACTS_IS_UPLOAD = "contacts_is_upload";
        public static final String CONTACTS_CREATED_TIME = "contacts_created_time";

        /** All the columns of the tables. */
        public static final String[] columns = {
                _ID,
                CONTACTS_NAME,
                CONTACTS_NUMBER,
                CONTACTS_IS_UPLOAD,
                CONTACTS_CREATED_TIME
        };
    }

    /**
     * The columns for the video table, storing the video paths of the remarks.
     */
    public static class VideoColumns implements BaseColumns {
        /** The table name of the sqlite table. */
        public final static String tableName = TableName.TABLE_NAME_VIDEO.getTableName();
        /** The content uri of the content provider. */
        public final static Uri contentUri = buildContentUri(tableName);
        /** The content type of the videos */
        public final static String contentType = TableName.TABLE_NAME_VIDEO.getContentType();

        public static final String VIDEO_URL = "video_url";
        public static final String VIDEO_DOWNLOAD_STATE = "video_download_state";
    }
    /**
     * The columns for the account table.
     */
    public static class AccountColumns implements BaseColumns {
        /** The table name of the sqlite table. */
        public final static String tableName = TableName.TABLE_NAME_ACCOUNT.getTableName();
        /** The content uri of the content provider. */
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String USERNAME = "username";
    }

    /**
     * Column names for the remark_post_info table, matched by code 7.
     */
    public static class PostInfoColumns implements BaseColumns {
        /** The table name of the sqlite table. */
        public final static String tableName = TableName.TABLE_NAME_REMARK_POST_INFO.getTableName();
        /** The content uri of the content provider. */
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String REMARK_POST_INFO_ID = "remark_post_info_id";
        public static final String REMARK_POST_INFO_THING = "remark_post_info_thing";
        public static final String REMARK_POST_INFO_MESSAGE = "remark_post_info_message";
        public static final String REMARK_POST_INFO_PHOTO = "remark_post_info_photo";
        public static final String REMARK_POST_INFO_VIDEO = "remark_post_info_video";
        public static final String REMARK_POST_INFO_TYPE = "remark_post_info_type";
        public static final String REMARK_POST_INFO_TIME = "remark_post_info_time";
        public static final String REMARK_POST_INFO_SEND_STATUS = "remark_post_info_send_status";
        public static final String REMARK_POST_INFO_SEND_TO = "remark_post_info_send_to";

        /**
         * Lists the nine data columns without _ID, unlike the other columns arrays, so a query
         * with this projection returns no _id column.
         */
        public static final String[] columns = {REMARK_POST_INFO_ID,
                REMARK_POST_INFO_THING
                , REMARK_POST_INFO_MESSAGE
                , REMARK_POST_INFO_PHOTO
                , REMARK_POST_INFO_VIDEO
                , REMARK_POST_INFO_TYPE
                , REMARK_POST_INFO_TIME
                , REMARK_POST_INFO_SEND_STATUS
                , REMARK_POST_INFO_SEND_TO};
    }

    /**
     * Column names for the requested table, matched by code 6.
     */
    public static class RequestedColumns implements BaseColumns {
        /** The table name of the sqlite table. */
        public final static String tableName = TableName.TABLE_NAME_REQUESTED.getTableName();
        /** The content uri of the content provider. */
        public final static Uri contentUri = buildContentUri(tableName);

        public static final String REQUESTED_USER_ID = "requested_user_id";
        public static final String REQUESTED_TIME = "requested_time";
    }

    /**
     * The database helper class of the provider.
     */
    protected static class RemarkDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Two cached helpers: the default one for remark.db and at most one per-user helper,
         * stored with the uid it was built for.
         */
        private static RemarkDatabaseHelper sDefaultInstance;
        private static RemarkDatabaseHelper sUserInstance;
        private static long sUserId;

        /**
         * Builds the default helper on the first call; later calls ignore their context and return
         * the same object, even after resetDatabase has closed it, because SQLiteOpenHelper
         * reopens on the next database request.
         */
        public static RemarkDatabaseHelper getDefaultInstance(Context context) {
            if (sDefaultInstance == null) {
                sDefaultInstance = new RemarkDatabaseHelper(context, "remark.db", null, DB_VERSION);
            }
            return sDefaultInstance;
        }

        /**
         * Returns the cached user helper while the uid is unchanged; a different uid, or a cache
         * emptied by clearUserInstance, builds a new one. sUserId starts at 0 but is only compared
         * once sUserInstance is non-null, so the first call always builds.
         */
        public static RemarkDatabaseHelper getUserInstance(Context context, long uid) {
            if (sUserInstance == null || sUserId != uid) {
                // Both helpers pass the name remark.db, so they differ only in their context: the
                // user helper gets a UserDatabaseContext built from the host context and uid.
                UserDatabaseContext uContext = new UserDatabaseContext(context, uid);
                sUserInstance = new RemarkDatabaseHelper(uContext, "remark.db", null, DB_VERSION);
                sUserId = uid;
            }
            return sUserInstance;
        }

        /**
         * Only drops the cached reference and does not close the helper; resetDatabase closes
         * dbHelper before calling this.
         */
        public static void clearUserInstance() {
            sUserInstance = null;
        }

        // Database version used for upgrading.
        private static final int DB_VERSION = 2;

        public RemarkDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory
                factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only when the database file is first created, at DB_VERSION 2, so it creates all
         * eight tables, contacts included, and onUpgrade handles files made at older versions.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(CREATE_MAIN_TABLE);
            sqLiteDatabase.execSQL(CREATE_PERSON_TABLE);
            sqLiteDatabase.execSQL(CREATE_ACCOUNT_TABLE);
            sqLiteDatabase.execSQL(CREATE_REMARK_TABLE);
            sqLiteDatabase.execSQL(CREATE_VIDEO_TABLE);
            sqLiteDatabase.execSQL(CREATE_REQUESTED_TABLE);
            sqLiteDatabase.execSQL(CREATE_REMARK_POST_INFO_TABLE);
            sqLiteDatabase.execSQL(CREATE_CONTACTS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Case 1 has no break and falls into default, so a step added as a later case above
            // default would also run for version-1 files, applying the steps in order; other old
            // versions change nothing.
            switch (oldVersion) {
                case 1:
                    sqLiteDatabase.execSQL(CREATE_CONTACTS_TABLE);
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
        // Swaps only when the current database path does not contain Md5Util.md5 of the decimal
        // uid; for uid 42 it checks for md5("42"). getReadableDatabase opens the current database
        // if it is not open yet, only to read its path.
        if (dbHelper != null) {
            String databasePath = dbHelper.getReadableDatabase().getPath();
            if (!databasePath.contains(Md5Util.md5(String.valueOf(uid)))) {
                Logger.debug(TAG, "switch in separated database");
                dbHelper = RemarkDatabaseHelper.getUserInstance(context, uid);
            }
        } else {
            // dbHelper is null only until the provider's onCreate has run, so the user helper is
            // installed without a path check.
            Logger.debug(TAG, "switch in separated database");
            dbHelper = RemarkDatabaseHelper.getUserInstance(context, uid);
        }
    }

    /**
     * Reset the database to the default remark.db.
     */
    public static void resetDatabase(Context context) {
        // Closes the current helper, default or user, then installs the default helper and forgets
        // the user helper, so the next switchToUserDatabase builds a new one even for the same
        // uid.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        dbHelper = RemarkDatabaseHelper.getDefaultInstance(context);
        RemarkDatabaseHelper.clearUserInstance();
    }
}
