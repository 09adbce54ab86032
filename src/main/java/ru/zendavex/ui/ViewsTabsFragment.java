/*
 * Holds three ViewsListFragment pages for periods 1, 2 and 3 in a ViewPager driven by the child
 * fragment manager. Each onCreateView builds new page fragments and gives each a reference back to
 * this fragment. The current page index is saved on state save and selected again when the view is
 * recreated. refreshTabs asks every page to fetch its list again from the first page.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.adapter.TabsPagerAdapter;
import ru.zendavex.app.LPApplication;

public class ViewsTabsFragment extends BaseFragment {
	private static final String TAG = "ao";
	public TabsPagerAdapter adapter;
	private ViewPager pager;
	private ViewsListFragment todayFragment;
	private ViewsListFragment weekFragment;
	private ViewsListFragment monthFragment;
	public int selectedTab = 0;

	public ViewsTabsFragment() {
		hasOptionsMenu = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_views_tabs, null);
		// Restores the index that onSaveInstanceState() saves under the same key. Both keys must stay identical.
		if(savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
			selectedTab = savedInstanceState.getInt("selected_tab_index", 0);
		}
		((PagerTabStrip) rootView.findViewById(R.id.pager_title_strip)).setTabIndicatorColor(getResources().getColor(
				R.color.pager_stripe_color));
		adapter = new TabsPagerAdapter(getChildFragmentManager());

		todayFragment = new ViewsListFragment();
		todayFragment.setPeriod(1);
		todayFragment.setTabsFragment(this);
		adapter.addFragment(todayFragment);

		weekFragment = new ViewsListFragment();
		weekFragment.setPeriod(2);
		weekFragment.setTabsFragment(this);
		adapter.addFragment(weekFragment);

		monthFragment = new ViewsListFragment();
		monthFragment.setPeriod(3);
		monthFragment.setTabsFragment(this);
		adapter.addFragment(monthFragment);

		pager = (ViewPager) rootView.findViewById(R.id.views_tab_list);
		pager.setAdapter(adapter);
		// With a limit of 3 every one of the three pages stays alive, so switching tabs does not
		// destroy a list and its loaded rows.
		pager.setOffscreenPageLimit(3);
		// Selects the restored index, or tab 0 on a fresh start.
		selectTab(selectedTab);
		return rootView;
	}

	public void refreshTabs() {
		if(adapter != null) {
			// refreshViews does nothing on a page whose view has not been created yet.
			for (ViewsListFragment v : adapter.getFragments()) {
				v.refreshViews();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pager != null) {
			outState.putInt("selected_tab_index", pager.getCurrentItem());
		}
	}

	@Override
	public String getTitle() {
		if(getActivity() != null)
			return getString(R.string.str_views);
		else
			return null;
	}

	@Override
	public boolean prepareMenu(Menu menu) {
		if(LPApplication.getInstance() != null) {
			// The result of isReady() is not used; the method returns true in every case.
			UserHomeActivity.getInstance().isReady();
		}
		return true;
	}

	public void selectTab(int pos) {
		if(pager != null) {
			// An index outside 0 to page count minus 1 is ignored.
			if(pos >= 0 && pos < adapter.getCount()) {
				pager.setCurrentItem(pos, true);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Left empty, so applyTopPadding and onShow do not change the padding here; the base onResume
	 * still sets padding on its own.
	 */
	@Override
	public void updatePadding() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tab titles are refreshed only after the base work in super.onResume().
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void updateView() {
	}
}
