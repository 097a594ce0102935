/*
 * Shows the followers returned by RemarkRequests.getFollowers, one page at a time. onCreate loads
 * from offset 0, and EndlessScrollListener asks for the next page, using the current item count as
 * the offset, as the user scrolls toward the end. The first successful response builds the adapter
 * and appends the total to the toolbar title; later responses append to that adapter. A single
 * progress bar is centered for the first load, moved to the bottom for later ones, and hidden on
 * success or failure.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralnevia.android.adapter.FollowerAdapter;
import com.ralnevia.android.api.RemarkRequests;
import com.ralnevia.android.api.ResultCallback;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.meta.FollowWrapper;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.widget.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

public class FollowerActivity extends BaseActivity {

    private static final String TAG = FollowerActivity.class.getSimpleName();
    private ProgressBar loadingProgress;
    private FollowerAdapter followerAdapter;
    private RecyclerView followerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remark_follower);

        followerList = (RecyclerView) findViewById(R.id.remark_follower_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        followerList.setLayoutManager(layoutManager);
        followerList.addOnScrollListener(
                new EndlessScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView
                            view) {
                        // Using the item count as the offset makes each request start right after
                        // the last person loaded; for example, with 20 rows loaded the next
                        // request uses offset 20.
                        loadFollowers(totalItemsCount);
                    }
                });
        loadingProgress = (ProgressBar) findViewById(R.id.remark_follower_loading);

        // load followers data
        loadFollowers(0);

        setupToolbar();

        setupHomeButton();
    }

    private void loadFollowers(final int offset) {
        RelativeLayout.LayoutParams params = new RelativeLayout
                .LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Offset 0 means the list is still empty, so the spinner is centered; for later pages it
        // sits above the bottom edge, over the rows already loaded.
        if (offset == 0) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen
                    .loading_progress_offset_bottom);
        }
        loadingProgress.setLayoutParams(params);
        loadingProgress.setVisibility(View.VISIBLE);

        RemarkRequests.getInstance().getFollowers(this,
                new ResultCallback<RemarkProtos.UserList>() {

                    @Override
                    public void onSuccess(RemarkProtos.UserList data) {
                        super.onSuccess(data);

                        Logger.log(TAG, "onSuccess: " + data.persons.length);
                        // Only the first page adds the total, so later pages do not append it
                        // again; for example, a title Followers with a total of 12 becomes
                        // Followers (12).
                        if (getSupportActionBar() != null && offset == 0) {
                            // first set title and total count
                            getSupportActionBar().setTitle(getSupportActionBar().getTitle() + " (" + data.total + ")");
                        }

                        // The adapter exists only after the first success; later pages go to
                        // addPersons as raw persons, while the first list wraps each person with
                        // FollowWrapper.createFollowed.
                        if (followerAdapter != null) {
                            followerAdapter.addPersons(data.persons);
                        } else {
                            List<FollowWrapper> list = new ArrayList<>();
                            for (RemarkProtos.Person person : data.persons) {
                                list.add(FollowWrapper.createFollowed(person));
                            }

                            followerAdapter = new FollowerAdapter(list, FollowerActivity.this);
                            followerList.setAdapter(followerAdapter);
                        }
                        loadingProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure() {
                        super.onFailure();
                        // Hides the spinner on failure too, so a failed page does not leave it
                        // showing.
                        loadingProgress.setVisibility(View.GONE);
                    }
                }, offset);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FollowerActivity.class);
        context.startActivity(intent);
    }
}
