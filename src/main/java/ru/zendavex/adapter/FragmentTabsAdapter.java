/*
 * Supplies a ViewPager with search-page fragments held in one in-memory list. addFragment appends
 * to the list, and getCount, getItem and getPageTitle all read from it by index. Adding does not
 * notify, so the caller adds fragments and then calls notifyDataSetChanged for the pager to see
 * the new count.
 */
package ru.zendavex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.SearchPageFragment;

public class FragmentTabsAdapter extends FragmentPagerAdapter {
    private static final String TAG = "v";
    private List<SearchPageFragment> fragments = new ArrayList<SearchPageFragment>();

    public FragmentTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    public List<SearchPageFragment> getFragments() {
        return this.fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    public BaseFragment getFragment(int position) {
        // Positions at or past the end yield null instead of throwing.
        return position >= getCount() ? null :
                fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.fragments.get(position).getTitle();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so the fragment the pager has already stored for an index stays
        // tied to that index even if the list is later reordered.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        for (SearchPageFragment fragment : fragments) {
        }
        super.notifyDataSetChanged();
    }

    public void addFragment(SearchPageFragment fragment) {
        fragments.add(fragment);
    }
}
