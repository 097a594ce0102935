/*
 * Holds the signed-in user's session as static fields shared by the whole process. loadUser fills
 * them from stored login settings and the stored Person record, but only when AccountUtils reports
 * a login; otherwise they keep their previous values. clear resets the session but leaves
 * mqttClientId and isFirstLanding as they were.
 */
package com.ralnevia.android;

import android.content.ContentValues;
import android.content.Context;

import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;

public class UserSession {
    private final static String TAG = UserSession.class.getSimpleName();
    public static boolean loggedIn = false;

    public static String token;
    public static String username;
    public static String usernamePinyin;
    public static String encryptedPhoneNumber;
    public static String location;
    public static String profilePhoto;
    public static Long userId;
    public static String nickname;
    public static String mqttClientId;
    public static boolean isFirstLanding = false;

    public static RemarkProtos.Person person;

    public static void load(Context context) {
        loadUser(context);
    }

    public static void loadUser(Context context) {
        if (AccountUtils.isLoggedIn(context)) {
            loggedIn = true;
            ContentValues contentValues = RemarkDbHelper.loadLoginSettings(context);
            token = contentValues.getAsString("token");
            // The stored user id is text; Long.valueOf turns it into a number and throws
            // NumberFormatException when it is not one.
            userId = Long.valueOf(contentValues.getAsString("userid"));
            mqttClientId = contentValues.getAsString("mqtt_client_id");
            isFirstLanding = contentValues.getAsBoolean("is_first_landing");
            // With no stored Person for this id, every profile field below is set to null, while
            // token and userId stay filled.
            person = RemarkDbHelper.getPerson(context, userId);
            username = (person != null) ? person.username : null;
            nickname = (person != null) ? person.nickname : null;
            usernamePinyin = (person != null) ? person.usernamePinyin : null;
            profilePhoto = (person != null) ? person.profilePhoto : null;
            location = (person != null) ? person.location : null;
            encryptedPhoneNumber = (person != null) ? person.encryptedPhoneNumber : null;
            Logger.debug(TAG, username + " " + userId);
        }
    }

    public static boolean isCurrentUser(RemarkProtos.Person person) {
        // True only when the person and the session's userId are both non-null and the ids match.
        return person != null && userId != null && userId == person.id;
    }

    public static void clear() {
        loggedIn = false;
        token = null;
        username = null;
        usernamePinyin = null;
        encryptedPhoneNumber = null;
        location = null;
        profilePhoto = null;
        userId = null;
        nickname = null;
        person = null;
    }
}
