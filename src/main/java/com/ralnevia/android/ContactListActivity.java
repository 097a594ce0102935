package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Every contact of the phone (ContactListFragment in mode 1), to add the registered ones as
 * friends and invite the others by SMS.
 */
public class ContactListActivity extends BaseActivity implements BaseBroadcastFragment.OnInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        setTitle(R.string.title_activity_contact_list);
        setupHomeButton();
        // On a recreate the fragment manager restores the list itself; replacing it again would
        // reload it.
        if (savedInstanceState == null) {
            // Mode 1 lists every contact of the phone.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contact_list_container, ContactListFragment.newInstance(1))
                    .commit();
        }
    }

    /**
     * Required because the activity implements the fragment's listener interface; nothing on this
     * screen needs the events.
     */
    @Override
    public void onInteraction(Uri uri, Bundle bundle, String data) {
        // The sign-up flow reacts to the list's progress; this screen only shows it.
    }

    /**
     * Takes no extras; the list always opens in mode 1.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ContactListActivity.class));
    }
}
