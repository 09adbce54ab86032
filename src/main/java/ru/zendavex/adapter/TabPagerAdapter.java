package ru.zendavex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.SympathyFragment;

/**
 * Pager over SympathyFragment tabs in the order they were added. Each item id equals its
 * position.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private List<SympathyFragment> fragments = new ArrayList<>();

    public TabPagerAdapter(FragmentManager m) {
        super(m);
    }

    public List<SympathyFragment> getFragments() {
        return fragments;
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
        return position >= getCount() ? null : fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does not notify; notifyDataSetChanged must be called afterwards to show the tab.
     */
    public void addFragment(SympathyFragment fragment) {
        fragments.add(fragment);
    }
}
