package com.ralnevia.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevia.android.main.FriendsListFragment;

/**
 * The friends screen: hosts FriendsListFragment. The "request agreed" notification opens it.
 */
public class FriendActivity extends BaseActivity implements BaseBroadcastFragment.OnInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        setTitle(R.string.title_activity_friend);
        setupHomeButton();
        // Only on first creation: after recreation the fragment manager restores the list itself,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.friend_container, FriendsListFragment.newInstance())
                    .commit();
        }
        // Clears the notification that opened this screen, if the intent carries one.
        ShortcutHelper.cancelNotificationFromIntent(this, getIntent(), false);
    }

    @Override
    public void onInteraction(Uri uri, Bundle bundle, String data) {
        // The friends list reports no interaction.
    }

    /**
     * Starts the intent; when nothing can handle it (no store app for a market link, say), shows
     * a dialog with the title and message instead.
     */
    public static void startWithFallback(Context context, int titleRes, int messageRes, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing handled the intent: a dialog with just an OK button shows instead.
            MainActivity.showMessageDialog(context, titleRes, messageRes, null);
        }
    }
}
