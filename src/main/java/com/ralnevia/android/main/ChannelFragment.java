package com.ralnevia.android.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevia.android.ChannelActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.ArrayList;

/**
 * A channel's remarks full screen, one at a time, in a preset remark list: a tap moves on to the
 * next remark, and past the last one the channel activity is told so. The activity always knows
 * the remark and view holder now shown.
 */
public class ChannelFragment extends Fragment implements View.OnClickListener {

    /**
     * Key of the remark list in the fragment arguments, which survive the fragment being
     * recreated.
     */
    private static final String ARG_REMARKS = "channel_fragment_arg_remarks";
    /**
     * Tag under which the child list fragment is found again after recreation.
     */
    private static final String TAG_LIST = "tag_fragment_channel_list";

    private ArrayList<RemarkProtos.RemarkPB> remarks;
    /**
     * Position in remarks of the remark now shown. A tap moves it and the list together, so both
     * stay in step.
     */
    private int index = 0;

    /**
     * Puts the remarks in the arguments rather than a field, so onCreate finds them after the
     * system recreates the fragment.
     */
    public static ChannelFragment newInstance(ArrayList<RemarkProtos.RemarkPB> remarks) {
        ChannelFragment fragment = new ChannelFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_REMARKS, remarks);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remarks = getArguments().getParcelableArrayList(ARG_REMARKS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel, container, false);
        // The preset list lets every touch through, so taps land here.
        view.setOnClickListener(this);
        // After recreation the child manager restores the list by this tag. Replacing it again
        // would start a new list at its first remark.
        if (getChildFragmentManager().findFragmentByTag(TAG_LIST) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.channel_list_container, RemarkListFragment.newRemarksInstance(remarks), TAG_LIST)
                    .commit();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the activity the current remark again each time the screen returns to the front.
        showCurrent();
    }

    @Override
    public void onClick(View v) {
        RemarkListFragment list = (RemarkListFragment) getChildFragmentManager().findFragmentByTag(TAG_LIST);
        if (list != null) {
            // False means the list had no remark after the current one, so index stays at the last
            // one.
            if (list.advanceToNext()) {
                index++;
                showCurrent();
            } else {
                ChannelActivity.notifyChannelLast(getContext());
            }
        }
    }

    private void showCurrent() {
        // Does nothing when the host is not a ChannelActivity, before the arguments are read, or
        // once index is past the end.
        if (getActivity() instanceof ChannelActivity && remarks != null && index < remarks.size()) {
            ChannelActivity activity = (ChannelActivity) getActivity();
            activity.setRemark(remarks.get(index));
            RemarkListFragment list = (RemarkListFragment) getChildFragmentManager().findFragmentByTag(TAG_LIST);
            // The holder is null while the list fragment is not attached.
            activity.setRemarkViewHolder(list != null ? list.getCurrentHolder() : null);
        }
    }
}
