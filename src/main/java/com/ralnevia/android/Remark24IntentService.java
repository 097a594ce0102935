package com.ralnevia.android;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.concurrent.TimeUnit;

/**
 * Started with the app and at boot: remarks live 24 hours, so every stored remark whose expiry
 * time has passed is marked expired, which drops it from the feed.
 */
public class Remark24IntentService extends IntentService {

    public Remark24IntentService() {
        super(Remark24IntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The expiry column is compared in seconds, so the clock is converted from milliseconds.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        Cursor cursor = getContentResolver().query(RemarkContentProvider.RemarkColumns.contentUri,
                new String[]{"remark_id"},
                "remark_expired > ? and remark_expired < ?",
                new String[]{"0", String.valueOf(now)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Only the id is filled in; expireRemark gets a remark carrying nothing else.
                    RemarkPB remark = new RemarkPB();
                    remark.id = cursor.getString(0);
                    RemarkDbHelper.expireRemark(this, remark);
                }
            } finally {
                cursor.close();
            }
        }
    }
}
