/*
 * Lets a logged-in user pick a recipient for shared text. onCreate sets up a vertical
 * RecyclerView, reads the text extra and starts loader 0; each load result becomes a new adapter
 * holding the users and that text, and resetting the loader clears the adapter. A user who is not
 * logged in has the share extras saved in ShareState and is sent to login.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;

import com.ralnevia.android.adapter.ShareToUserAdapter;
import com.ralnevia.android.login.LoginSelectActivity;
import com.ralnevia.android.meta.ShareToUser;

import java.util.List;

public class ShareToUserActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<ShareToUser>> {

    private static final String TAG = ShareToUserActivity.class.getSimpleName();

    private RecyclerView recyclerView;

    /**
     * Null when the intent has no extras or no text extra; passed unchanged to the adapter.
     */
    private CharSequence shareText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A logged-out user's share extras are kept in ShareState and sent to login. finish()
        // does not return here, so the rest of onCreate still runs for this closing instance.
        if (!AccountUtils.isLoggedIn(this)) {
            ShareState.getInstance().setPendingShare(true);
            ShareState.getInstance().setPendingShareExtras(getIntent().getExtras());
            LoginSelectActivity.launch(this);
            finish();
        }
        setContentView(R.layout.activity_share_to_user);
        recyclerView = (RecyclerView) findViewById(R.id.user_chat_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.share_to);

        }
        if (getIntent().getExtras() != null) {
            // This key is the value of Intent.EXTRA_TEXT, the standard extra for shared text.
            shareText = getIntent().getExtras().getCharSequence("android.intent.extra.TEXT");
            Log.d(TAG, "onCreate: text to share " + shareText);
        }

        // initLoader reuses an existing loader with id 0 if one exists, so a recreated activity
        // receives the loaded data again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<List<ShareToUser>> onCreateLoader(int id, Bundle args) {
        // Built with the application context rather than this activity.
        return new ShareToUserLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<List<ShareToUser>> loader, List<ShareToUser> data) {
        ShareToUserAdapter shareToUserAdapter = new ShareToUserAdapter(this, data, shareText);
        recyclerView.setAdapter(shareToUserAdapter);
    }

    @Override
    public void onLoaderReset(Loader<List<ShareToUser>> loader) {
        if (recyclerView != null)
            recyclerView.setAdapter(null);
    }


    /**
     * Copies every entry of the given bundle into the intent's extras.
     */
    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ShareToUserActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
