/*
 * Sets the logger to level NONE, then logs an MD5 digest, in hex, of each signing certificate of
 * the installed package. Lookup and digest failures are printed and ignored.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.ralnevia.android.util.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureLogger {
    private static final String TAG = SignatureLogger.class.getSimpleName();

    private static void init() {
    }

    public static void setup(Context context) {
        Logger.setLogLevel(Logger.LogLevel.LOG_LEVEL_NONE);
        init();
        logSignature(context);
    }

    private static void logSignature(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                // A fresh digest is used for each signature, so no bytes carry over from one
                // certificate to the next.
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(signature.toByteArray());
                // The digest is read as a positive number and padded to 32 hex digits, so leading
                // zero bytes still appear as "00".
                Logger.debug(TAG, "WeChat Open Api apk signature " + String.format("%032x", new BigInteger(1, md.digest())));
            }

        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
