/*
 * Shows a horizontal strip of the current user's own remarks from the last 24 hours. The remarks
 * are read from the content provider on a background task and handed to a media adapter. Each
 * constructor calls setup, which builds the RecyclerView and starts the load.
 * getUserPickedMediaList returns the adapter's picked media once the task has finished, and an
 * empty string before that.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevia.android.UserSession;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.adapter.MediaAdapter;
import com.ralnevia.android.adapter.SpacingDecoration;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShareMyDayMediaLayout extends NestedScrollView {

    private RecyclerView recyclerView;
    private MediaAdapter mediaAdapter;

    public ShareMyDayMediaLayout(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new SpacingDecoration(context.getApplicationContext()));
        recyclerView.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),0,0);
        addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // On API 11 and later, the task runs on the thread-pool executor so it does not wait
        // behind other AsyncTasks queued on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadMediaTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadMediaTask(context).execute();
        }
    }

    public ShareMyDayMediaLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }


    class LoadMediaTask extends AsyncTask<Void, Void, List<RemarkProtos.RemarkPB>> {

        private Context context;

        public LoadMediaTask(Context context) {
            this.context = context;
        }

        protected List<RemarkProtos.RemarkPB> doInBackground(Void... voids) {
            Log.d("ShareMyDayMediaLayout", "doInBackground: retrieve my day remarks");
            // Times are compared in seconds since the epoch. The cutoff is now minus 86400, so now
            // = 1000000 gives 913600.
            long nowTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            long theEarliestTime = nowTime - (24 * 60 * 60 * 1);
            List<RemarkProtos.RemarkPB> remarks = new ArrayList<>();
            Cursor resultCursor = null;
            try {
                // Selects rows whose author is the session user, whose expired column is not -1
                // and whose time is after the cutoff, oldest first.
                resultCursor = context.getContentResolver().query(RemarkContentProvider.RemarkColumns.contentUri, RemarkContentProvider.RemarkColumns.columns,
                        "remark_author_id = ? and remark_expired != ? and remark_time > ?", new String[]{String.valueOf(UserSession.userId), String.valueOf(-1), String.valueOf(theEarliestTime)}, "remark_time asc");
                // A null cursor or an empty result leaves the list empty rather than null, so
                // onPostExecute still builds an adapter.
                if (resultCursor != null && resultCursor.moveToFirst()) {
                    do {
                        RemarkProtos.RemarkPB remarkPB = RemarkDbHelper.remarkFromCursor(context, resultCursor);
                        remarks.add(remarkPB);
                    } while (resultCursor.moveToNext());
                }
            } finally {
                // The cursor is closed in finally, so it is released even if remarkFromCursor
                // throws.
                if (resultCursor != null) {
                    resultCursor.close();
                }
            }
            return remarks;
        }

        /**
         * Runs on the main thread, so the adapter is attached and stored there; until it runs,
         * mediaAdapter is null.
         */
        protected void onPostExecute(List<RemarkProtos.RemarkPB> remarkPBs) {
            super.onPostExecute(remarkPBs);
            if (remarkPBs != null) {
                mediaAdapter = new MediaAdapter(remarkPBs, context);
                recyclerView.setAdapter(mediaAdapter);
            }
        }

    };

    public String getUserPickedMediaList() {
        return mediaAdapter != null ? mediaAdapter.getPickedMedia() : "";
    }
}
