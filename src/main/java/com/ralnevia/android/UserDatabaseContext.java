package com.ralnevia.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevia.android.util.Md5Util;

import java.io.File;

/**
 * A context whose databases live in a folder of their own for one user:
 * {@code <databases>/<md5(uid)>/<name>}, so that each account keeps its own remark.db and message.db.
 */
public class UserDatabaseContext extends ContextWrapper {
    private final long uid;

    public UserDatabaseContext(Context base, long uid) {
        super(base);
        this.uid = uid;
    }

    /**
     * The user's folder is made on the way, as SQLiteOpenHelper opens the returned file directly.
     */
    @Override
    public File getDatabasePath(String name) {
        // The base path's parent is the app's databases folder; the subfolder is named by the md5
        // of the decimal uid text.
        File userDir = new File(getBaseContext().getDatabasePath(name).getParentFile(),
                Md5Util.md5(String.valueOf(uid)));
        if (!userDir.exists()) {
            // Created on the first call for this user.
            userDir.mkdirs();
        }
        return new File(userDir, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Both overloads resolve through getDatabasePath, so opening by name always lands in the
        // user's folder.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
