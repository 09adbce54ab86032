/*
 * Feeds a pager with `ViewsListFragment` tabs, in the order they were added, using each fragment's
 * title as its page title. `notifyDataSetChanged` reloads every fragment before passing the change
 * on to the pager. `addFragment` does not notify the pager itself.
 */
package ru.zendavex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.ViewsListFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    /**
     * List order is page order, and item ids equal positions.
     */
    private List<ViewsListFragment> fragments = new ArrayList<>();
    private final static String TAG = "ag";

    public TabsPagerAdapter(FragmentManager m) {
        super(m);
    }

    public List<ViewsListFragment> getFragments() {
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

    /**
     * Returns null for a position past the last page.
     */
    public BaseFragment getFragment(int position) {
        return position >= getCount() ? null : fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be within range: `fragments.get` is called without the check that
        // `getFragment` makes.
        return fragments.get(position).getTitle();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        for (ViewsListFragment fragment : fragments) {
            // Every tab reloads its own data before the pager is told that the set changed.
            fragment.reload();
        }
        super.notifyDataSetChanged();
    }

    public void addFragment(final ViewsListFragment fragment) {
        fragments.add(fragment);
    }
}
