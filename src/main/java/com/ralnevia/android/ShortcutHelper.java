/*
 * Static helpers for app-level system actions. They ask the media scanner to index a file, offer a
 * one-time prompt to add a launcher shortcut, and cancel notifications both in the system
 * notification manager and in MessageManager. A preference flag records that the shortcut prompt
 * was answered. Either button sets it, after which the dialog is no longer shown; closing the
 * dialog any other way leaves it unset.
 */
package com.ralnevia.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;

import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.util.RemarkPreferences;

import java.io.File;
import java.math.BigInteger;

public class ShortcutHelper {

    public static void scanMediaFile(Context context, File file) {
        // Null arguments are ignored rather than reported.
        if (context == null || file == null) {
            return;
        }

        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri fileContentUri = Uri.fromFile(file);
        mediaScannerIntent.setData(fileContentUri);
        // The broadcast asks the media scanner to index this one file, so it shows up to apps that
        // read the media store.
        context.sendBroadcast(mediaScannerIntent);
    }

    private static void createShortcut(Context context) {
        Intent shortcutIntent;
        // The action given here is replaced by setAction below; only the extras carry over.
        shortcutIntent = new Intent("android.intent.action.CREATE_SHORTCUT");

        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.setComponent(new ComponentName(context, MainActivity.class));
        launcherIntent.setAction(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launch intent opens MainActivity as the app's launcher entry.
        launcherIntent.setPackage(context.getPackageName());

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.app_name));

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context,
                R.mipmap.ic_launcher);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        // Asks the launcher not to add a second shortcut with the same name.
        shortcutIntent.putExtra("duplicate", false);
        // Only launchers that handle this broadcast add the shortcut.
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(shortcutIntent);
    }

    public static void showShortcutDialog(final Context context) {
        boolean isShortcutCreated = RemarkPreferences.getInstance(context)
                .getBoolean("is_shortcut_created", false);

        if (!isShortcutCreated) {
            new AlertDialog.Builder(context, R.style.Theme_Remark_Dialog)
                    .setTitle(R.string.dialog_title_create_shortcut)
                    .setMessage(R.string.dialog_message_create_shortcut)
                    .setPositiveButton(R.string.dialog_button_got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is saved before the shortcut is created, so the prompt is
                            // not shown again.
                            RemarkPreferences.getInstance(context).putBoolean("is_shortcut_created", true);
                            createShortcut(context);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_no_thanks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RemarkPreferences.getInstance(context).putBoolean("is_shortcut_created", true);
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    public static void cancelNotification(Context context, int notificationId) {
        if (context != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(notificationId);
        }
    }

    public static void cancelNotificationFromIntent(Context context, Intent intent, boolean isChatMessage) {
        if (context == null || intent == null) {
            return;
        }
        // A missing extra gives id 0, so notification 0 is cancelled.
        int id = intent.getIntExtra("notification_id_extra", 0);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(id);

        if (isChatMessage) {
            MessageManager manager = MessageManager.getInstance(context);
            // Also clears MessageManager's own record of the notification.
            manager.cancelNotification(id);
        }
    }

    public static void cancelChatNotification(Context context, String conversationId) {
        if (context == null || conversationId == null) {
            return;
        }
        // Underscores are removed and the rest is parsed as a decimal integer, so "12_34" gives
        // 1234. intValue keeps the low 32 bits, so "4294967297" gives 1. Any other non-digit
        // character throws NumberFormatException.
        int id = new BigInteger(conversationId.replaceAll("_", "")).intValue();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(id);

        MessageManager manager = MessageManager.getInstance(context);
        manager.cancelNotification(id);
    }
}
