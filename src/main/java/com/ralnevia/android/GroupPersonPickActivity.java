/*
 * Lets the user pick people for a group from the locally stored persons and returns the choice to
 * the caller. start launches it for a result with request code 3 and passes the people already in
 * the group and whether the group exists; onCreate reads both back and starts a cursor loader.
 * Each finished load builds a new PersonPickAdapter from the cleaned persons, marking those
 * already joined and letting them be toggled only when the group is new. The done button returns
 * the adapter's selected persons with RESULT_OK.
 */
package com.ralnevia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.ralnevia.android.adapter.PersonPickAdapter;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.storage.UserDataCleaner;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;

public class GroupPersonPickActivity extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private RecyclerView personList;
    private PersonPickAdapter personAdapter;
    /**
     * Null when the activity is started without the extra; it is handed to the adapter as it is.
     */
    private ArrayList<RemarkProtos.Person> alreadyJoined;
    private boolean groupExisted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remark_group_person_pick);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        FloatingActionButton doneButton = (FloatingActionButton) findViewById(R.id.group_person_pick_done);
        assert doneButton != null;
        doneButton.setOnClickListener(this);

        personList = (RecyclerView) findViewById(R.id.group_person_pick_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        personList.setLayoutManager(layoutManager);
        alreadyJoined = getIntent().getParcelableArrayListExtra("com.ralnevia.android.group_person_already_joined_extra");
        groupExisted = getIntent().getBooleanExtra("com.ralnevia.android.group_person_pick_group_existed", false);
        // Loader id 0 and null args; onCreateLoader uses neither of them.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        // Leaves out four ids, 0, 3287, UserSession.userId and 1, each bound as a string argument,
        // and sorts the rows by user_name_pinyin in ascending order.
        return new CursorLoader(this, RemarkContentProvider.PersonColumns.contentUri, RemarkContentProvider.PersonColumns.columns,
                "_id != ? and _id != ? and _id != ? and _id != ?",
                new String[]{String.valueOf(0), String.valueOf(3287L),
                        String.valueOf(UserSession.userId), String.valueOf(1L)},
                "user_name_pinyin asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Rows pass through RemarkDbHelper.personsFromCursor and then UserDataCleaner.clean; a new
        // adapter is built on every load and replaces the one that confirmSelection reads from.
        PersonPickAdapter adapter = new PersonPickAdapter(UserDataCleaner.clean(RemarkDbHelper.personsFromCursor(data)), this, alreadyJoined);
        // People already joined can be toggled only when no group exists yet.
        adapter.setJoinedSelectable(!groupExisted);
        personAdapter = adapter;
        personList.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter when the loader's data is reset.
        if (personList != null) {
            personList.setAdapter(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_person_pick_done:
                confirmSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing until the first load has set personAdapter, so pressing done before data
     * arrives leaves the screen open.
     */
    private void confirmSelection() {
        if (personAdapter != null) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("com.ralnevia.android.group_person_pick_extra", personAdapter.getSelectedPersons());
            // Activity finished ok, return the data
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    public static void start(Context context, ArrayList<RemarkProtos.Person> joinedPeople,
                             boolean groupExisted) {
        // Only an Activity can receive the result, so any other kind of context starts nothing.
        if (context instanceof Activity) {
            Intent intent = new Intent(context, GroupPersonPickActivity.class);
            intent.putParcelableArrayListExtra("com.ralnevia.android.group_person_already_joined_extra", joinedPeople);
            intent.putExtra("com.ralnevia.android.group_person_pick_group_existed", groupExisted);
            ((Activity) context).startActivityForResult(intent, 3);
        }
    }
}
