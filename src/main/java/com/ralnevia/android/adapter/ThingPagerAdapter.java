/*
 * Supplies a pager with two pages for one thing id, each a RemarkGridFragment made from that id
 * with a different mode argument. Page titles come from TITLE_RES_IDS by position, so that array
 * must stay as long as the count getCount returns.
 */
package com.ralnevia.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralnevia.android.R;
import com.ralnevia.android.RemarkGridFragment;

@Deprecated
public class ThingPagerAdapter extends FragmentStatePagerAdapter {
    private static final int[] TITLE_RES_IDS = new int[]{R.string.title_about, R.string.title_comment};
    private Context context;
    private long thingId;

    public ThingPagerAdapter(FragmentManager fm, Context context, long thingId) {
        super(fm);
        this.context = context;
        this.thingId = thingId;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        switch (position) {
            case 0:
                fragment = RemarkGridFragment.newInstance(String.valueOf(thingId), 3);
                break;

            case 1:
                fragment = RemarkGridFragment.newInstance(String.valueOf(thingId), 2);
                break;

            // Any position other than 0 or 1 yields no fragment.
            default:
                fragment = null;
                break;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without a context, the title falls back to the superclass's.
        return context != null ? context.getString(TITLE_RES_IDS[position]) : super.getPageTitle(position);
    }
}
