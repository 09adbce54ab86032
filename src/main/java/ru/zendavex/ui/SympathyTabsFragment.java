/*
 * Builds a three-page tab pager in which each page is a SympathyFragment with its own filter value
 * (5, 4 and 6) and this fragment as its listener. The selected page index survives recreation
 * through the "selected_tab_index" bundle key, which onSaveInstanceState writes from the pager's
 * current item and onCreateView reads back before calling selectTab. applyTopPadding defers
 * initState by 250 ms, and initState asks every page held by the adapter to refresh. onResume asks
 * the adapter to rebind its pages.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

import ru.zendavex.adapter.TabPagerAdapter;
import ru.zendavex.app.LPApplication;

public class SympathyTabsFragment extends BaseFragment
{
  private static final String TAG = "ai";
  private ViewPager viewPager;
  /**
   * Starts at 0 and is overwritten from the saved bundle in onCreateView; it only picks the page
   * shown first.
   */
  public int selectedTabIndex;
  public TabPagerAdapter pagerAdapter;
  private SympathyFragment sympathyFragment;
  private SympathyFragment likesFragment;
  private SympathyFragment matchesFragment;

  public SympathyTabsFragment()
  {
    this.selectedTabIndex = 0;
    this.hasOptionsMenu = true;
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    this.rootView = paramLayoutInflater.inflate(com.gamemeet.datingapp.best.date.R.layout.fragment_sympathy_tabs, null);
    if ((paramBundle != null) && (paramBundle.containsKey("selected_tab_index")))
      this.selectedTabIndex = paramBundle.getInt("selected_tab_index", 0);
    PagerTabStrip localPagerTabStrip = (PagerTabStrip)this.rootView.findViewById(com.gamemeet.datingapp.best.date.R.id.pager_title_strip);
    localPagerTabStrip.setTabIndicatorColor(getResources().getColor(com.gamemeet.datingapp.best.date.R.color.pager_stripe_color));
    // The child fragment manager nests the pages under this fragment, so they follow its
    // lifecycle.
    this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
    // The order of addFragment calls fixes the page indexes: 0 has filter 5, 1 has filter 4 and 2
    // has filter 6.
    this.sympathyFragment = new SympathyFragment();
    this.sympathyFragment.setFilter(5);
    this.sympathyFragment.setListener(this);
    this.pagerAdapter.addFragment(this.sympathyFragment);
    this.likesFragment = new SympathyFragment();
    this.likesFragment.setFilter(4);
    this.likesFragment.setListener(this);
    this.pagerAdapter.addFragment(this.likesFragment);
    this.matchesFragment = new SympathyFragment();
    this.matchesFragment.setFilter(6);
    this.matchesFragment.setListener(this);
    this.pagerAdapter.addFragment(this.matchesFragment);
    this.viewPager = ((ViewPager)this.rootView.findViewById(com.gamemeet.datingapp.best.date.R.id.views_tab_list));
    this.viewPager.setAdapter(this.pagerAdapter);
    // With three pages, a limit of 3 keeps every page alive, so swiping never destroys one.
    this.viewPager.setOffscreenPageLimit(3);
    // This must come after setAdapter, because selectTab ignores the index while there is no
    // adapter or when the index is out of range.
    selectTab(this.selectedTabIndex);
    return this.rootView;
  }

  public void applyTopPadding()
  {
    // new Handler() binds to the calling thread's Looper, so this must be called from a thread
    // that has one, normally the UI thread.
    new Handler().postDelayed(new Runnable()
    {
      public void run()
      {
        SympathyTabsFragment.this.initState();
      }
    }
    , 250L);
  }

  public void initState()
  {
    // pagerAdapter is null until onCreateView has run, so an early call does nothing.
    if (this.pagerAdapter != null)
    {
      Iterator localIterator = this.pagerAdapter.getFragments().iterator();
      while (localIterator.hasNext())
      {
        // The cast holds because only the three SympathyFragment pages are ever added to this
        // adapter.
        SympathyFragment fragment = (SympathyFragment)localIterator.next();
        fragment.refresh();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // Without a view no key is written, and the next creation starts on tab 0.
    if (this.viewPager != null)
      paramBundle.putInt("selected_tab_index", this.viewPager.getCurrentItem());
  }

  public String getTitle()
  {
    if (getActivity() != null)
      return getString(com.gamemeet.datingapp.best.date.R.string.str_messages_sym);
    return null;
  }

  /**
   * Adds nothing to the menu and always returns true.
   */
  public boolean prepareMenu(Menu paramMenu)
  {
    if (LPApplication.getInstance() != null)
      UserHomeActivity.getInstance().isReady();
    return true;
  }

  public void onVisible()
  {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    // Returning false leaves every menu event for other handlers.
    return false;
  }

  public void selectTab(int paramInt)
  {
    // Negative or too-large indexes are ignored; with three pages, 3 does nothing and 2 scrolls
    // with animation to the last page.
    if ((this.viewPager != null) && (this.viewPager.getAdapter() != null) && (paramInt >= 0) && (paramInt < this.viewPager.getAdapter().getCount()))
      this.viewPager.setCurrentItem(paramInt, true);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // onResume comes after onCreateView in the lifecycle, so pagerAdapter is set by this point.
    this.pagerAdapter.notifyDataSetChanged();
  }
}
