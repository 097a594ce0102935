/*
 * Shows the members of a chat in a five-column grid, inside a panel that starts hidden and can be
 * expanded or collapsed. The panel changes either at once or by animating its height over 300 ms.
 * setChatPB and reloadGroupInfo start a LoadGroupInfoTask, which builds the item list off the main
 * thread: each stored member for a group chat, or just the other person otherwise, plus a footer
 * item. Back on the main thread, the latest task's list becomes a new GroupInfoAdapter and is
 * passed to the GroupInfoUpdateListener. An optional toggle button switches between the two states
 * without animation and swaps its icon to match.
 */
package com.ralnevia.android.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ralnevia.android.R;
import com.ralnevia.android.adapter.GroupInfoAdapter;
import com.ralnevia.android.adapter.GroupInfoItem;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.message.ChatUtils;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoView extends FrameLayout {
    private static final String TAG = GroupInfoView.class.getSimpleName();
    public interface GroupInfoUpdateListener {
        void onGroupInfoUpdated(List<GroupInfoItem> groupInfoItemList);
    }

    private RecyclerView recyclerView;
    private RemarkProtos.ChatPB chatPB;
    private GroupInfoUpdateListener updateListener;
    private ImageButton toggleButton;
    /**
     * The most recently started load; the results of any earlier task still running are dropped
     * when they finish.
     */
    private LoadGroupInfoTask currentTask;

    public GroupInfoView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GroupInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GroupInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.group_info_layout, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5, OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The panel starts hidden until expand is called.
        setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GroupInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    public void expand(boolean withAnim) {
        // Does nothing if already visible; without animation a zero height is restored to the default.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            Logger.log(TAG, "unfold: group info view");
            if (toggleButton != null) {
                // Icon shown while expanded; collapse swaps it back.
                toggleButton.setImageResource(R.drawable.fold_up_button);
            }
            if (withAnim) {
                final int defaultHeight = getResources().getDimensionPixelSize(R.dimen.group_info_height_default);
                ValueAnimator valueAnimatorCompat = ValueAnimator.ofFloat(0f, 1f);
                valueAnimatorCompat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        ViewGroup.LayoutParams layoutParams = getLayoutParams();
                        // Height grows from 0 to the default; with a default of 300 pixels it is
                        // 150 halfway through.
                        layoutParams.height = (int) (defaultHeight * animator.getAnimatedFraction());
                        setLayoutParams(layoutParams);
                    }
                });
                valueAnimatorCompat.setDuration(300);
                valueAnimatorCompat.start();
            } else {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if (layoutParams != null && layoutParams.height == 0) {
                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.group_info_height_default);
                    setLayoutParams(layoutParams);
                }
            }
        }
    }

    public void collapse(boolean needAnim) {
        // Logged on every call, even when the panel is already hidden.
        Logger.log(TAG, "fold: group info view");
        if (getVisibility() != View.GONE) {
            if (toggleButton != null) {
                toggleButton.setImageResource(R.drawable.fold_down_button);
            }
            if (needAnim) {
                final int defaultHeight = getResources().getDimensionPixelSize(R.dimen.group_info_height_default);
                ValueAnimator valueAnimatorCompat = ValueAnimator.ofFloat(0f, 1f);
                valueAnimatorCompat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        ViewGroup.LayoutParams layoutParams = getLayoutParams();
                        // Shrinks from the default height to 0; the visibility turns GONE only
                        // when the animation ends.
                        layoutParams.height = (int) (defaultHeight * (1 - animator.getAnimatedFraction()));
                        setLayoutParams(layoutParams);
                    }
                });
                valueAnimatorCompat.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                valueAnimatorCompat.setDuration(300);
                valueAnimatorCompat.start();
            } else {
                // Hidden at its current height. Only a height left at 0 by the animated collapse
                // is restored by a later expand without animation.
                setVisibility(View.GONE);
            }
        }
    }

    private void loadGroupInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Assigned before the task runs, so a load started later replaces it and this task's
            // result will then be ignored.
            currentTask = new LoadGroupInfoTask(getContext());
            // The thread pool lets a new load start without waiting for an earlier one;
            // currentTask settles which result is shown.
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            currentTask = new LoadGroupInfoTask(getContext());
            currentTask.execute();
        }
    }

    public void reloadGroupInfo() {
        Logger.log(TAG, "reloadGroupInfo: ");
        loadGroupInfo();
    }

    public void setChatPB(RemarkProtos.ChatPB chatPB) {
        this.chatPB = chatPB;
        // Each new chat triggers a fresh load of its members.
        loadGroupInfo();
    }

    public void setStateToggleView(ImageButton stateToggleView) {
        if (stateToggleView != null) {
            this.toggleButton = stateToggleView;
            // Clicks toggle without animation, and the button is kept so expand and collapse can
            // update its icon.
            stateToggleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getVisibility() == View.VISIBLE) {
                        collapse(false);
                    } else {
                        expand(false);
                    }
                }
            });
        }
    }

    public void setGroupInfoUpdateListener(GroupInfoUpdateListener groupInfoUpdateListener) {
        this.updateListener = groupInfoUpdateListener;
    }

    protected class LoadGroupInfoTask extends AsyncTask<Void, Void, List<GroupInfoItem>> {
        private Context context;

        public LoadGroupInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<GroupInfoItem> doInBackground(Void... params) {

            Logger.log(TAG, "doInBackground: load group info");
            List<GroupInfoItem> groupInfoItemList = new ArrayList<>();
            // chatPB is read when the task runs, not when it was created, so it reflects the
            // latest setChatPB.
            if (ChatUtils.isGroupChat(chatPB)) {
                long groupId = ChatUtils.getGroupId(chatPB);
                // A zero group id or a null member list leaves just the footer.
                if (groupId != 0) {
                    List<RemarkProtos.Person> persons = RemarkDbHelper.getGroupMembers(context, groupId);
                    if (persons != null) {
                        for (RemarkProtos.Person person : persons) {
                            groupInfoItemList.add(GroupInfoItem.fromPerson(person));
                        }
                    }
                }
            } else {
                // For a chat that is not a group, the list holds only the other person.
                groupInfoItemList.add(GroupInfoItem.fromPerson(chatPB.chatWith));
            }
            // The footer is always the last item, so the list is never empty.
            groupInfoItemList.add(GroupInfoItem.createFooterItem());
            return groupInfoItemList;
        }

        @Override
        protected void onPostExecute(List<GroupInfoItem> groupInfoItemList) {
            super.onPostExecute(groupInfoItemList);
            // A new adapter replaces the old one on the latest load only, and the listener gets
            // the same list.
            if (groupInfoItemList != null && this == currentTask) {
                Log.d(TAG, "onPostExecute: group info size " + groupInfoItemList.size());
                GroupInfoAdapter groupInfoAdapter = new GroupInfoAdapter(groupInfoItemList, getContext());
                recyclerView.setAdapter(groupInfoAdapter);
                if (updateListener != null) {
                    // The listener receives the same list the adapter shows, footer included.
                    updateListener.onGroupInfoUpdated(groupInfoItemList);
                }
            }
        }
    }
}
