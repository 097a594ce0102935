package com.ralnevia.android.host;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

/** The phone's notification shade: the notifications the app posted, as the user sees and taps them. */
public final class PhoneNotifications {

    private PhoneNotifications() {
    }

    /**
     * Waits for the notification with this title, taps it (its content intent is sent, an auto-cancel one is
     * removed) and returns the activity it brought to the front.
     */
    public static Activity tap(Activity shown, String title) throws InterruptedException, PendingIntent.CanceledException {
        // Looked up again after the wait, because the wait only reports that such a notification
        // exists.
        PhoneHost.waitFor(() -> find(title) != null);
        StatusBarNotification posted = find(title);
        if (posted == null) throw new AssertionError("no notification \"" + title + "\"");
        posted.getNotification().contentIntent.send();
        // As on a tap in the shade, an auto-cancel notification goes away once its intent is sent;
        // the others stay posted.
        if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager().cancel(posted.getTag(), posted.getId());
        }
        return PhoneHost.next(shown);
    }

    private static StatusBarNotification find(String title) {
        for (StatusBarNotification posted : manager().getActiveNotifications()) {
            // The first active notification with this title wins. String.valueOf turns a missing
            // title into "null", so such a notification matches only the title "null".
            if (title.equals(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return posted;
            }
        }
        return null;
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
