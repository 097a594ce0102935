/*
 * Serves contacts' phone numbers to queries from an in-memory SQLite table, which tests fill
 * through the static add(). add() finds the provider already registered under the contacts
 * authority, or registers one on first use. onCreate() must run before any insert, since it
 * creates the table; Robolectric's setup calls it when it registers the provider. Inserts, deletes
 * and updates through the resolver are refused.
 */
package com.ralnevia.android.host;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's contacts provider, which Robolectric leaves out: the contacts' phone numbers
 * (ContactsContract.CommonDataKinds.Phone, one row a number with the contact's display name). It holds the
 * contacts the phone's user has, each added with add(), and is there from the first one on.
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    /** The user has this contact on the phone. */
    public static void add(String displayName, String number) {
        // The client is null while no provider holds the authority, so the first add() registers
        // one; later calls reuse it and keep the earlier rows.
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY);
        PhoneContacts contacts = client != null ? (PhoneContacts) client.getLocalContentProvider()
                : Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, displayName);
        values.put(Phone.NUMBER, number);
        contacts.db.insert("phones", null, values);
    }

    @Override
    public boolean onCreate() {
        // A null path opens a database in memory, so the rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table phones (" + Phone._ID + " integer primary key, " + Phone.DISPLAY_NAME + " text, "
                + Phone.NUMBER + " text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the exact Phone.CONTENT_URI passes; a URI with an id appended fails.
        if (!Phone.CONTENT_URI.equals(uri)) throw new IllegalArgumentException("not a phone's contacts uri: " + uri);
        // The selection and sort order go straight to SQLite, so callers filter on the table's
        // columns, which reuse Phone's names.
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("contacts are added on the phone");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("contacts are removed on the phone");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("contacts are changed on the phone");
    }
}
