/*
 * Backs a ViewPager with an ordered list of chat-list fragments that callers fill through
 * addFragment, and takes page count, items and titles from that list. A refresh first tells each
 * fragment to reload, then lets the base adapter redraw.
 */
package ru.zendavex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.GeoChatListFragment;

public class FragmentsPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "k";

    private List<GeoChatListFragment> fragments = new ArrayList<GeoChatListFragment>();

    public FragmentsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public List<GeoChatListFragment> getFragments() {
        return fragments;
    }

    @Override
    public Fragment getItem(int i) {
        return getFragment(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public BaseFragment getFragment(int position) {
        // Positions past the end give null rather than throwing; negative positions still go to
        // the list.
        return (position >= getCount()) ? null : fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }

    @Override
    public void notifyDataSetChanged() {
        for (GeoChatListFragment fragment : fragments) {
            fragment.reload();
        }

        super.notifyDataSetChanged();
    }

    public void addFragment(GeoChatListFragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
