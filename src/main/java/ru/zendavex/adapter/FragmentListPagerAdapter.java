/*
 * Feeds a view pager with BaseFragment pages held in a list that grows only through addFragment,
 * taking each page title from its fragment. notifyDataSetChanged is overridden so that every held
 * fragment reloads before the pager refreshes.
 */
package ru.zendavex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.ui.BaseFragment;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "h";

    private List<BaseFragment> fragments = new ArrayList<BaseFragment>();

    public FragmentListPagerAdapter(FragmentManager fm) {
        super(fm);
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
        // Positions past the end give null instead of throwing; a negative position still throws.
        return position >= getCount() ? null : fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }

    @Override
    public void notifyDataSetChanged() {
        for (BaseFragment fragment : fragments) {
            fragment.reload();
        }

        super.notifyDataSetChanged();
    }

    public void addFragment(BaseFragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
