/*
 * Robolectric test of the profile views screen: one person's device calls a-page with the
 * signed-in user's login, the screen is opened through Home's drawer helper, and the first tab's
 * list must come to hold that person.
 */
package ru.zendavex.browse;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.adapter.UserViewsAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewsListFragment;
import ru.zendavex.ui.ViewsTabsFragment;

/** Who viewed my profile, by today / week / month. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ViewsTest {

    @Before
    public void clearCaches() {
        LPApplication.clearDatabase();
    }

    /**
     * page.adapter can still be null before the page has loaded, so the loop checks it on each
     * step and yields false until it exists.
     */
    static boolean lists(ViewsListFragment page, String login) {
        UserViewsAdapter a = page.adapter;
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            if (login.equals(a.getUser(i).login)) return true;
        }
        return false;
    }

    @Test
    public void todayListsWhoOpenedMyProfile() {
        Fixtures.Device bob = Fixtures.person("bob_f1", "Bob", 1);
        Fixtures.signIn("ann_f1", "Ann", 2);
        bob.call("a-page", "login", "ann_f1");

        ViewsTabsFragment tabs = Home.drawer(Home.open(), 5, UserHomeActivity.TAG);
        // The page at position 0 of the pager adapter is the one taken as today.
        ViewsListFragment today = tabs.adapter.getFragments().get(0);
        assertTrue(Fixtures.waitFor(() -> lists(today, "bob_f1")));
    }
}
