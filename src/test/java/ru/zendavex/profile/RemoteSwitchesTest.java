/*
 * Runs the home screen under Robolectric with TestApp and checks that the Google ad manager is
 * created for an ordinary user but stays null for a user the test server marks premium.
 */
package ru.zendavex.profile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.UserHomeActivity;

/** The remote switches (read at start from the app's defaults) turn adverts on for everyone but premium users. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RemoteSwitchesTest {

    @After
    public void settle() {
        Home.settle();
    }

    @Test
    public void advertsLoadForOrdinaryUsers() {
        UserHomeActivity home = Home.start("Amy", 2);
        // The manager may be set after start returns, so it is polled for rather than checked at
        // once.
        Fixtures.waitFor(() -> home.googleAdManager != null);
        assertNotNull(home.googleAdManager);
    }

    @Test
    public void noAdvertsForPremiumUsers() {
        Fixtures.Device amy = Home.person("Amy", 2);
        // The premium expiry is in Unix seconds, one day (86400 s) after now.
        TestApp.server.setPremium(Home.login(amy), System.currentTimeMillis() / 1000 + 86400);
        UserHomeActivity home = Home.start(amy);
        // Nothing can be polled for when a null is expected, so pending work is let run before the
        // check.
        Home.pause();
        assertNull(home.googleAdManager);
    }
}
