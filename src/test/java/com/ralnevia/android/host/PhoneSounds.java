package com.ralnevia.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;

/**
 * The phone's settings provider as far as its default sounds go: a phone comes with a default notification sound,
 * which RingtoneManager's default URI (content://settings/system/notification_sound) opens. The host's is a short
 * tone, notification.m4a beside this class.
 */
public class PhoneSounds extends ContentProvider {

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the default notification sound opens; any other URI is not found.
        if (!Settings.System.DEFAULT_NOTIFICATION_URI.equals(uri)) throw new FileNotFoundException(uri.toString());
        try {
            // Needs notification.m4a as a plain file next to this class on the class path.
            File sound = new File(PhoneSounds.class.getResource("notification.m4a").toURI());
            return ParcelFileDescriptor.open(sound, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (URISyntaxException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * No setup is needed; true marks the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The settings themselves are not kept: queries give no cursor and writes change nothing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
