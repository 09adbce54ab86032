/*
 * Robolectric tests of the likes screen against TestApp.server: each test creates people with
 * Fixtures, records a like from one person's device, signs the app in and opens the screen through
 * Home's drawer helper. The static helpers tab and lists find the page whose filter matches and
 * check whether a login is among its adapter's users; VoteTest reuses both. The lists fill in the
 * background, so every check goes through Fixtures.waitFor instead of asserting once.
 */
package ru.zendavex.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.SympathyTabsFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The likes lists (I liked / liked me / mutual); without premium they stay locked behind the premium offer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SympathyTest {

    /** What the app keeps of the last user's lists goes, as at logout (earlier tests signed in other people). */
    @Before
    public void clearCaches() {
        LPApplication.clearDatabase();
    }

    /**
     * True as soon as any user held by the page's adapter has exactly this login; login must not
     * be null, since equals is called on it.
     */
    static boolean lists(SympathyFragment page, String login) {
        for (OtherUser u : page.sympathyAdapter.getUsers()) {
            if (login.equals(u.login)) return true;
        }
        return false;
    }

    /** Signs the app in as someone already registered (after a test's own grant, if any). */
    static void signIn(String login) {
        // The four false flags are passed as they stand; the test fails here unless the server
        // answers with success.
        assertTrue(LPApplication.getInstance().getApiClient().authorize(login, Fixtures.PASSWORD, false, false, false, false).success);
    }

    /**
     * Returns the first page whose filter equals the given value; when none matches it throws
     * AssertionError, so the test fails naming the filter instead of failing later on a null page.
     */
    static SympathyFragment tab(SympathyTabsFragment tabs, int filter) {
        for (SympathyFragment f : tabs.pagerAdapter.getFragments()) {
            if (f.filter == filter) return f;
        }
        throw new AssertionError("no tab " + filter);
    }

    @Test
    public void premiumUserSeesWhoLikedThem() {
        Fixtures.Device bob = Fixtures.person("bob_e1", "Bob", 1);
        Fixtures.person("ann_e1", "Ann", 2);
        bob.call("a-likes", "login", "ann_e1", "likes", "1");
        // Premium runs until 86400 seconds (one day) after now in Unix seconds, and is granted
        // before signIn so it is in place when the app logs in.
        TestApp.server.setPremium("ann_e1", java.time.Instant.now().getEpochSecond() + 86400);
        signIn("ann_e1");

        SympathyTabsFragment tabs = Home.drawer(Home.open(), 6, UserHomeActivity.classNameFourth);
        SympathyFragment likedMe = tab(tabs, 4);
        // The page with filter 4, held as likedMe, must come to list the person who liked; with
        // premium its block container is then GONE.
        assertTrue(Fixtures.waitFor(() -> lists(likedMe, "bob_e1")));
        assertEquals(View.GONE, likedMe.getView().findViewById(R.id.sympathy_block_container).getVisibility());
    }

    @Test
    public void withoutPremiumTheListIsLocked() {
        Fixtures.person("bob_e1b", "Bob", 1);
        Fixtures.Device ann = Fixtures.signIn("ann_e1b", "Ann", 2);
        ann.call("a-likes", "login", "bob_e1b", "likes", "1");

        SympathyTabsFragment tabs = Home.drawer(Home.open(), 6, UserHomeActivity.classNameFourth);
        SympathyFragment iLiked = tab(tabs, 5);
        // The listed person and the visible block container are awaited in one condition, so the
        // test passes only when both hold on the same check.
        assertTrue(Fixtures.waitFor(() -> lists(iLiked, "bob_e1b")
                && iLiked.getView().findViewById(R.id.sympathy_block_container).getVisibility() == View.VISIBLE));
    }

    /** A list load that fails stops the spinner on the main thread instead of dying on its worker. */
    @Test
    public void failedRefreshStopsTheSpinner() {
        Fixtures.person("bob_e1c", "Bob", 1);
        Fixtures.Device ann = Fixtures.signIn("ann_e1c", "Ann", 2);
        ann.call("a-likes", "login", "bob_e1c", "likes", "1");
        SympathyFragment iLiked = tab(Home.drawer(Home.open(), 6, UserHomeActivity.classNameFourth), 5);
        assertTrue(Fixtures.waitFor(() -> lists(iLiked, "bob_e1c")));

        SwipeRefreshLayout spinner = (SwipeRefreshLayout) iLiked.getView().findViewById(R.id.sympathy_container);
        TestApp.server.setMaintenance(true);
        try {
            // The reload starts while the server is in maintenance, so this load fails.
            iLiked.refresh();
            assertTrue(Fixtures.waitFor(() -> {
                // Each check advances the paused main looper by 250 ms, so what the failing load
                // posted to the main thread runs before isRefreshing is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return !spinner.isRefreshing();
            }));
        } finally {
            // Runs even when the wait fails, so later tests do not meet a server still in
            // maintenance.
            TestApp.server.setMaintenance(false);
        }
    }
}
