/*
 * Keeps the backend's matching of the phone's contacts current. init registers one process-wide
 * observer; each change reaches onChange on the main thread, which flags a sync in the shared
 * SyncState and, when a user is signed in and no pass runs, starts a thread that repeats sync
 * while new requests arrive. sync reads every phone entry, uploads the list, saves the matched
 * persons and marks the contacts uploaded.
 */
package com.ralnevia.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.meta.APIContact;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Watches the phone's contacts. After a change, while a user is signed in, the contacts go to the
 * backend's contact matching again on a background thread, and the app users it finds are saved as
 * persons. SyncState tells whether a pass runs; a change during a pass asks for one more.
 */
public class ContactsObserver extends ContentObserver {
    private static final String TAG = ContactsObserver.class.getSimpleName();
    private static ContactsObserver instance;

    private final Context context;

    private ContactsObserver(Context context) {
        super(new Handler(Looper.getMainLooper()));
        this.context = context;
    }

    /**
     * Registers once a process, and only when the contacts may be read.
     */
    public static synchronized void init(Context context) {
        if (instance == null && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The application context is kept, so the observer, which lives as long as the
            // process, holds no activity; passing true also reports changes to rows below the
            // contacts URI.
            instance = new ContactsObserver(context.getApplicationContext());
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, instance);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        final SyncState state = SyncState.getInstance();
        // Set before the check, so a change that arrives while a pass runs is not lost: the
        // running thread sees the flag and does one more pass.
        state.setSyncRequested(true);
        if (UserSession.loggedIn && !state.isSyncing()) {
            state.setSyncing(true);
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (state.isSyncRequested()) {
                            // Cleared before the pass rather than after, so a change during sync
                            // sets it again and the loop repeats.
                            state.setSyncRequested(false);
                            sync();
                        }
                    } finally {
                        // In finally, so an exception thrown from sync still lets a later change
                        // start a new thread.
                        state.setSyncing(false);
                    }
                }
            }.start();
        }
    }

    private void sync() {
        List<APIContact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // Column 1 is the number and column 0 the display name, by the order of the
                // projection; entries without a number are skipped. For example "+1 555-123 4567"
                // is sent as "+15551234567".
                if (cursor.getString(1) != null) {
                    // Spaces and dashes go, as in the contacts screen, so numbers match the server's.
                    contacts.add(new APIContact(cursor.getString(1).replaceAll("[\\s-]", ""), cursor.getString(0)));
                }
            }
        } finally {
            cursor.close();
        }
        // With no numbers there is nothing to match, so no request is made.
        if (contacts.isEmpty()) {
            return;
        }

        try {
            Response response = ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi()
                    .uploadContacts(new Gson().toJson(contacts));
            RemarkProtos.UserList users = new ProtoResponse<RemarkProtos.UserList>(response)
                    .parseBody(RemarkProtos.UserList.class);
            if (users != null && users.persons != null) {
                RemarkDbHelper.savePersons(context, users.persons);
            }
            // Reached only when the upload raised no RetrofitError, whether or not persons came
            // back; after an error nothing is marked and only a log line remains.
            RemarkDbHelper.markContactsUploaded(context, contacts);
        } catch (RetrofitError e) {
            Logger.debug(TAG, "contacts sync failed: " + e.getMessage());
        }
    }
}
