/*
 * Answers two login questions for the app: isLoggedIn reads the "isLogin" row through the content
 * provider, and getToken prefers the token cached in UserSession, falling back to the stored login
 * settings only when that row says the user is logged in.
 */
package com.ralnevia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralnevia.android.util.RemarkDbHelper;

public class AccountUtils {
    /**
     * Returns true only when the "isLogin" row exists, its value column is not null and the text
     * parses as true, ignoring case; a null context, a missing row or any other text such as "yes"
     * gives false.
     */
    public static boolean isLoggedIn(Context context){
        boolean isLoggedIn = false;
        if(context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(RemarkContentProvider.MainColumns.contentUri, RemarkContentProvider.MainColumns.columns,
                        "key = ?", new String[]{"isLogin"}, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndexOrThrow("value"))
                        && Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("value")))
                        ) {
                    isLoggedIn = true;
                } else {
                    isLoggedIn = false;
                }
            }finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return isLoggedIn;
    }

    /**
     * Returns null for a null context, or when no session token is cached and the stored login
     * flag is not true.
     */
    public static String getToken(Context context){
        String token = null;
        if(context != null){
            if(UserSession.token != null){
                token = UserSession.token;
            }else{
                if(isLoggedIn(context)){
                    ContentValues values = RemarkDbHelper.loadLoginSettings(context);
                    token = values.getAsString("token");
                }
            }
        }
        return token;
    }


}
