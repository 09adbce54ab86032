/*
 * Hosts three search result pages in a ViewPager. Each page is a SearchPageFragment given search
 * type 0, 1 or 2 and held by a FragmentTabsAdapter. A floating menu switches all pages together to
 * one, two or three columns and reloads them when the size changes. The search menu item opens
 * SearchSettingsFragment and hands it the loader of the visible page. While the title holds that
 * fragment's tag, applyTopPadding() resets the data of every page.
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
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import ru.zendavex.adapter.FragmentTabsAdapter;
import ru.zendavex.app.LPApplication;

public class SearchTabsFragment extends BaseFragment {

    private static final String TAG = "ae";
    public FragmentTabsAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Created in onCreateView(). initState() and the grid buttons dereference them, so those run
     * only after the view exists.
     */
    private SearchPageFragment firstTab, secondTab, thirdTab;
    /**
     * Column count shared by all pages. It starts at 3, but it is pushed to the pages only when a
     * grid button changes it.
     */
    private int gridSize = 3;

    /**
     * Constructor
     */
    public SearchTabsFragment() {

        hasOptionsMenu = true;
    }

    /**
     * Create the view along with the tab listeners
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Create root view
        rootView = inflater.inflate(R.layout.fragment_search_tabs, null);


        PagerTabStrip pagerTabStrip = (PagerTabStrip) rootView.findViewById(R.id.pager_title_strip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.pager_stripe_color));

        // Create the pager
        pagerAdapter = new FragmentTabsAdapter(getChildFragmentManager());

        firstTab = new SearchPageFragment();
        secondTab = new SearchPageFragment();
        thirdTab = new SearchPageFragment();
        // The order of addFragment calls fixes pager positions 0, 1 and 2 to search types 0, 1 and
        // 2.
        firstTab.setSearchType(0);
        pagerAdapter.addFragment(firstTab);

        secondTab.setSearchType(1);
        pagerAdapter.addFragment(secondTab);

        thirdTab.setSearchType(2);
        pagerAdapter.addFragment(thirdTab);

        pager = ((ViewPager) rootView
                .findViewById(R.id.search_tab_list));
        pager.setAdapter(pagerAdapter);

        // With three pages, a limit of 2 keeps every page alive whichever one is shown, so
        // initState() reloads pages that are off screen too.
        pager.setOffscreenPageLimit(2);

        final FloatingActionsMenu menu = (FloatingActionsMenu) rootView.findViewById(R.id.changeGridSize);

        rootView.findViewById(R.id.setGridSizeLarge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each grid button reloads only when the size actually changes, but it always
                    // collapses the menu.
                    if(gridSize!=1) {
                        gridSize=1;
                        initState();
                    }
                    menu.collapse();
                }
            });
        rootView.findViewById(R.id.setGridSizeMiddle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gridSize!=2){
                    gridSize=2;
                    initState();
                }
                menu.collapse();
            }
        });
        rootView.findViewById(R.id.setGridSizeSmall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gridSize!=3) {
                    gridSize = 3;
                    initState();
                }
                menu.collapse();
            }
        });

        // Return the root view
        return rootView;
    }

    /**
     * Pushes the shared column count to every page and reloads each one, so all three pages stay
     * on the same grid size.
     */
    private void initState() {
        firstTab.setColumns(gridSize);
        firstTab.reload();
        secondTab.setColumns(gridSize);
        secondTab.reload();
        thirdTab.setColumns(gridSize);
        thirdTab.reload();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the pager on every resume.
        pagerAdapter.notifyDataSetChanged();
    }


    /**
     * @see BaseFragment#applyTopPadding()
     */
    @Override
    public void applyTopPadding() {
        // Matches the same tag string that onOptionsItemSelected() uses when it shows the settings
        // screen. The adapter check guards against calls before onCreateView().
        if ("ru.zendavex.ui.SearchSettingsFragment".equals(title) &&
                pagerAdapter != null) {
            for (SearchPageFragment f : pagerAdapter.getFragments()) {
                f.resetData();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    /**
     * @see BaseFragment#onVisible()
     */
    @Override
    public void onVisible() {
    }

    /**
     * @see BaseFragment#getTitle()
     */
    @Override
    public String getTitle() {
        if (getActivity() != null)
            return getString(R.string.str_people_near);
        else
            return null;
    }

    /**
     * Create the search button, and set the menu to display it
     */
    @Override
    public boolean prepareMenu(Menu menu) {
        // Item id 1 matches the check in onOptionsItemSelected(). The item is added only while
        // UserHomeActivity reports that it is not ready.
        if (LPApplication.getInstance() != null && !UserHomeActivity.getInstance().isReady()) {
            menu.add(0, 1, 0, LPApplication.getInstance().getString(R.string.str_action_bar_menu_title_search))
                    .setIcon(R.drawable.action_bar_search_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    /**
     * Handle selected menu options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == 1) {
            // Change fragment on action bar search button click
            if ((isReady())) {
                SearchSettingsFragment searchContent = new SearchSettingsFragment();
                // The cast requires the visible page to be a SearchPageFragment. Its loader
                // becomes the settings screen's listener, so saving there calls loadSettings(true)
                // on that page's loader.
                searchContent.setListener(((SearchPageFragment)pagerAdapter.getFragment(pager.getCurrentItem())).getLoader());
                UserHomeActivity.showFragment(searchContent, "ru.zendavex.ui.SearchSettingsFragment", false);
                setReady(false);
            }

            return true;
        }

        return false;
    }
}
