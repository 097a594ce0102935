package com.ralnevia.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralnevia.android.R;
import com.ralnevia.android.main.CameraFragment;
import com.ralnevia.android.main.ChatListFragment;
import com.ralnevia.android.main.RemarkListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager for the main tabs; four titles and icons are defined but only three fragments are created:
 * home, the camera under the tab bar's shutter, and the chats.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    private Context context;
    private List<String> titles = new ArrayList<>();
    private static final int[] tabIcons = {
      R.drawable.home_tab_selector,
      R.drawable.chat_tab_selector,
      R.drawable.friends_tab_selector,
      R.drawable.me_tab_selector,
    };

    public MainPagerAdapter(FragmentManager fm, Context cxt) {
        super(fm);
        this.context = cxt;
        loadFragments();
        // Titles are loaded only when a context was given, leaving the list empty otherwise.
        loadTitles();
    }

    private void loadTitles() {
        if (context != null) {
            titles.add(context.getResources().getString(R.string.home));
            titles.add(context.getResources().getString(R.string.conversations));
            titles.add(context.getResources().getString(R.string.friends));
            titles.add(context.getResources().getString(R.string.profile));
        }
    }

    private void loadFragments() {
        fragments.add(RemarkListFragment.newHomeInstance());
        fragments.add(CameraFragment.newInstance(0));
        fragments.add(ChatListFragment.newInstance());
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // Fixed at three pages to match the three fragments in loadFragments and the three
        // positions of MainTabLayout; raising it without adding fragments makes getItem go out of
        // range.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No page titles are returned, so the title list is never shown by this adapter.
        return null;
    }
}
