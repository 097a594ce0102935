/*
 * Shows a contact list fragment under a toolbar and switches to an intro video fragment once the
 * user moves on. The list fragment reports its state through onInteraction tags, and these show or
 * hide the continue and contacts menu items. Those items only exist once the menu is prepared, so
 * the last tag is kept in menuRequest and replayed from onPrepareOptionsMenu. Every way out ends
 * in hideMatchViews, which drops the app bar and swaps in the video fragment: a menu action, the
 * home button, back, or a not-found report.
 */
package com.ralnevia.android.signup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevia.android.BaseBroadcastFragment;
import com.ralnevia.android.ContactListFragment;
import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.R;

public class MatchFriendActivity extends MainActivity2
        implements BaseBroadcastFragment.OnInteractionListener {

    /**
     * Null until onPrepareOptionsMenu has found the items, which is why onInteraction checks both
     * before touching them.
     */
    private MenuItem continueItem;
    private MenuItem contactsItem;
    // the menu state the fragment last asked for, applied again when the menu is prepared: the
    // fragment's first request comes before the menu exists
    private String menuRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_friends);
        Toolbar toolbar = (Toolbar) findViewById(R.id.match_toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.match_contents, ContactListFragment.newInstance(0))
                .commit();
    }

    @Override
    public void onInteraction(Uri uri, Bundle extras, String tag) {
        // The not-found tag is never stored, so a later menu preparation cannot replay it and swap
        // the fragment again.
        if (!tag.equals("fragment_interaction_not_found")) menuRequest = tag;
        switch (tag) {
            case  "fragment_interaction_continue":
                if (continueItem != null) {
                    continueItem.setEnabled(true);
                    continueItem.setVisible(true);
                }
                break;
            // The contacts tag hides continue and shows the contacts item; an item a tag does not
            // mention keeps its current state.
            case "fragment_interaction_contacts":
                if (continueItem != null) {
                    continueItem.setEnabled(false);
                    continueItem.setVisible(false);
                }
                if (contactsItem != null) {
                    contactsItem.setEnabled(true);
                    contactsItem.setVisible(true);
                }
                break;
            case "fragment_interaction_not_found":
                hideMatchViews();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_continue_contacts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        continueItem = menu.findItem(R.id.action_continue_to_remark);
        contactsItem = menu.findItem(R.id.action_contacts_list);
        // Replays the stored tag now that both items are found; null uri and extras are enough
        // because onInteraction reads only the tag.
        if (menuRequest != null) onInteraction(null, null, menuRequest);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // All three handled items lead to the same screen change and are reported as consumed; any
        // other item goes to the parent.
        switch (item.getItemId()) {
            case R.id.action_continue_to_remark:
                hideMatchViews();
                break;
            case R.id.action_contacts_list:
                hideMatchViews();
                break;
            case android.R.id.home:
                hideMatchViews();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void hideMatchViews() {
        // The app bar, its toolbar and the action bar are all hidden so the next fragment has the
        // whole screen.
        findViewById(R.id.appbar).setVisibility(View.GONE);
        findViewById(R.id.match_toolbar).setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.match_contents);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)contentLayout.getLayoutParams();
        // The content frame's top margin is set to 0 so it starts at the top once the bars above
        // it are gone.
        params.topMargin = 0;
        contentLayout.setLayoutParams(params);

        // The video fragment replaces whatever the container holds and slides in from the right.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.match_contents, IntroVideoFragment.newInstance())
                .commit();
    }

    public static void start(Context context) {
        // A null context is ignored and nothing is started.
        if (context != null) {
            Intent intent = new Intent(context, MatchFriendActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideMatchViews();
    }
}
