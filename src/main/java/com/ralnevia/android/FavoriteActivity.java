/*
 * Shows the favourite remarks stored locally while pulling them from the server. A cursor loader
 * reads the favourite rows, newest first, into the grid's adapter; loadFavorites fetches one page,
 * saves it, restarts the loader so the grid shows it, and asks for the page after its last remark
 * until an empty page comes. A local broadcast restarts both the loader and the paging from the
 * newest.
 */
package com.ralnevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralnevia.android.adapter.PhotoCursorAdapter2;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The user's favourite remarks in a grid: fetched page by page from the server into the remark
 * table and shown from there. A tap opens the remark in RemarkActivity (favourites mode), which
 * asks for a reload when a favourite changes.
 */
public class FavoriteActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    public static final String ACTION_UPDATE_FAVORITE_LIST = "com.ralnevia.android.local.update.favorite.list";

    private PhotoCursorAdapter2 adapter;

    /**
     * Registered in onCreate and removed in onDestroy, so only a live screen reacts to the
     * broadcast.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(0, null, FavoriteActivity.this);
            loadFavorites(null);
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, FavoriteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        setupToolbar();
        setupHomeButton();

        GridView grid = (GridView) findViewById(R.id.favorite_grid);
        adapter = new PhotoCursorAdapter2(this, null);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter(ACTION_UPDATE_FAVORITE_LIST));
        // Loader id 0 is used for this one query everywhere, so restartLoader in the receiver and
        // in the page callback replaces it instead of adding another.
        getSupportLoaderManager().initLoader(0, null, this);
        // Rows already in the table can appear before the network answers; server pages are merged
        // in as they arrive.
        loadFavorites(null);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Asks for the favourites older than lastId (all from the newest when null), stores them and
     * goes on to the next page while the server has more.
     */
    private void loadFavorites(String lastId) {
        ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi()
                .listFavorites(null, lastId, new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        RemarkProtos.RemarkList list = new ProtoResponse<RemarkProtos.RemarkList>(result)
                                .parseBody(RemarkProtos.RemarkList.class);
                        // An empty or unparsable page ends the chain; a closing screen stops it
                        // too, so no more requests go out or touch its loader.
                        if (list == null || list.remarks.length == 0 || isFinishing()) {
                            return;
                        }
                        RemarkDbHelper.saveRemarks(FavoriteActivity.this, list.remarks);
                        getSupportLoaderManager().restartLoader(0, null, FavoriteActivity.this);
                        // Example: a page with remarks a, b and c, in that order, asks next for
                        // the ones older than c.
                        loadFavorites(list.remarks[list.remarks.length - 1].id);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<RemarkProtos.RemarkPB> remarks = new ArrayList<>();
        // The cell's tag is cast to the RemarkPB; only that one remark is passed, at index 0, so
        // the viewer opens on it.
        remarks.add((RemarkProtos.RemarkPB) view.getTag());
        RemarkActivity.startWithRemarks(this, remarks, 0, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows flagged as favourites are read, so other remarks kept in the same table stay
        // out of the grid.
        return new CursorLoader(this, RemarkContentProvider.RemarkColumns.contentUri,
                RemarkContentProvider.RemarkColumns.columns, "remark_favorite = ?", new String[]{"1"},
                "remark_time desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swapping hands the old cursor back to the loader to close; null on reset drops the
        // grid's hold on it.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
