/*
 * Supplies a pager with MessagesPageFragment pages from an insertion-ordered list filled through
 * addFragment. Count, pages and titles all read that list, and notifyDataSetChanged makes every
 * held fragment refresh its data and reload before the pager hears of the change.
 */
package ru.zendavex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.MessagesPageFragment;

public class FragmentsPagerAdapter2  extends FragmentPagerAdapter{
    private static final String emptyTitle = "";
    private List<MessagesPageFragment> fragments = new ArrayList<MessagesPageFragment>();

    public FragmentsPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    /**
     * Hands out the adapter's own list, so a caller that adds or removes entries changes the pages
     * directly.
     */
    public List<MessagesPageFragment> getFragments() {
        return fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int i) {
        return getFragment(i);
    }


    /**
     * Returns null for a position at or past the end instead of throwing.
     */
    public BaseFragment getFragment(final int position) {
        return (position < getCount()) ? fragments.get(position) : null;
    }

    @Override
    public long getItemId(final int i) {
        // The position doubles as the id, which FragmentPagerAdapter uses to find an already added
        // fragment, so a page keeps its fragment only while its position stays the same.
        return i;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return fragments.get(position).getTitle();
    }

    @Override
    public void notifyDataSetChanged() {
        for (MessagesPageFragment fragment : fragments) {
            fragment.refreshData();
            fragment.reload();
        }
        super.notifyDataSetChanged();
    }

    public void addFragment(final MessagesPageFragment fragment) {
        fragments.add(fragment);
    }
}
