/*
 * Tests the default search screen that the home opens first. Its pager pages list people from the
 * test server, and the filters screen reached through menu item 1 changes both the shown results
 * and the profile stored on the server. Paging must append results without repeats. The helpers
 * find the tabs fragment under the tag in UserHomeActivity.classNameFirst and read a page's
 * private adapter by reflection.
 */
package ru.zendavex.browse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.adapter.SearchGridAdapter2;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.ui.SearchPageFragment;
import ru.zendavex.ui.SearchSettingsFragment;
import ru.zendavex.ui.SearchTabsFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The default home screen browses people; its filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SearchTest {

    static boolean shows(SearchPageFragment page, String login) {
        // A page with no view has no results yet; a missing adapter also counts as not shown.
        if (page.getView() == null) return false;
        SearchGridAdapter2 adapter = org.robolectric.util.ReflectionHelpers.getField(page, "adapter");
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (login.equals(adapter.getUser(i).login)) return true;
        }
        return false;
    }

    static SearchTabsFragment searchTabs(UserHomeActivity home) {
        SearchTabsFragment[] tabs = new SearchTabsFragment[1];
        // Waits for the pager adapter as well, since the page list is read from it right after.
        assertTrue("no search screen", Fixtures.waitFor(() -> (tabs[0] = (SearchTabsFragment) home.getSupportFragmentManager()
                .findFragmentByTag(UserHomeActivity.classNameFirst)) != null && tabs[0].pagerAdapter != null));
        return tabs[0];
    }

    @Test
    public void galleryShowsPersonWithPhoto() {
        Fixtures.person("bob_c1", "Bob", 1).upload(0);
        Fixtures.signIn("ann_c1", "Ann", 2);
        SearchTabsFragment tabs = searchTabs(Home.open());
        assertTrue(Fixtures.waitFor(() -> shows(tabs.pagerAdapter.getFragments().get(0), "bob_c1")));
    }

    /** The filters screen, opened from the search menu, saves the filters, sends them and reloads the pages with them. */
    @Test
    public void savedFiltersAreSentAndReloadThePages() {
        BlockRepository.loadBlocks();                 // as the start does before signing in
        Fixtures.person("bob_c2", "Bob", 1).upload(0);
        Fixtures.person("eve_c2", "Eve", 2).upload(0);
        Fixtures.Device ann = Fixtures.signIn("ann_c2", "Ann", 2);   // looks for men
        UserHomeActivity home = Home.open();
        SearchTabsFragment tabs = searchTabs(home);
        SearchPageFragment city = tabs.pagerAdapter.getFragments().get(2);
        // The menu is used only once the tabs report ready as well as showing Bob.
        assertTrue(Fixtures.waitFor(() -> shows(city, "bob_c2") && tabs.isReady()));

        // Menu item id 1 on the tabs opens the filters; id 1 on the filters screen then saves
        // them.
        tabs.onOptionsItemSelected(new RoboMenuItem(1));
        SearchSettingsFragment[] settings = new SearchSettingsFragment[1];
        assertTrue(Fixtures.waitFor(() -> (settings[0] = (SearchSettingsFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ru.zendavex.ui.SearchSettingsFragment")) != null && settings[0].getView() != null));
        ((ToggleButton) settings[0].getView().findViewById(R.id.radio_male)).setChecked(false);
        ((ToggleButton) settings[0].getView().findViewById(R.id.radio_female)).setChecked(true);
        settings[0].onOptionsItemSelected(new RoboMenuItem(1));

        // After saving with only the female toggle on, the page reloads: Eve appears and Bob is
        // gone.
        assertTrue(Fixtures.waitFor(() -> shows(city, "eve_c2")));
        assertFalse(shows(city, "bob_c2"));
        // The sent filter is checked on the server, where the meet block's m_pol reads 2, the
        // value Eve was created with.
        assertTrue(Fixtures.waitFor(() -> "2".equals(ann.call("a-myprofile").optJSONObject("blocks").optJSONObject("meet").optString("m_pol"))));
    }

    /** Paging: a full page of results asks for the next one, which is appended. */
    @Test
    public void nextPageIsAppended() {
        for (int i = 0; i < 22; i++) {
            Fixtures.person("bob_p" + i, "Bob", 1).upload(0);
        }
        Fixtures.signIn("ann_p", "Ann", 2);
        SearchPageFragment city = searchTabs(Home.open()).pagerAdapter.getFragments().get(2);
        // bob_p0 and bob_p21 are the first and last of the 22 created; the test expects both in
        // the same page's adapter.
        assertTrue(Fixtures.waitFor(() -> shows(city, "bob_p0") && shows(city, "bob_p21")));
        SearchGridAdapter2 adapter = org.robolectric.util.ReflectionHelpers.getField(city, "adapter");
        java.util.Set<String> logins = new java.util.HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // HashSet.add returns false for a login already seen, so an overlapping or repeated
            // page fails here.
            assertTrue("shown twice: " + adapter.getUser(i).login, logins.add(adapter.getUser(i).login));
        }
    }
}
