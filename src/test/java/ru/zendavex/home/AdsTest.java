/*
 * Exercises the home screen's ad handling. The tests check which ad managers exist for a regular
 * and a premium account, and that interstitials requested after resume stay unshown when no ad is
 * delivered. They also check that a failed banner load clears the shown flags, and that a server
 * event of type banner opens a web popup whose close removes the event on the server. The
 * activity's public fields are read directly after the main looper is driven or a waitFor
 * condition holds.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gamemeet.datingapp.best.date.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.UserHomeActivity;

/** O1, O2, O3: the home screen's ad managers (the ad networks, stand-ins, have no ad to give) and the server's banner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AdsTest {

    @Test
    public void interstitialsRequestedOnResumeStayUnshownWhenNoAdComes() {
        Fixtures.signIn("ads1@example.com", "Anna", 2);
        UserHomeActivity home = HomeShellTest.openHome();
        assertNotNull(home.googleAdManager);
        assertNotNull(home.appHelper);
        assertNull("no myTarget native ads on the home screen", home.adHelper);

        // 2 s after resume both interstitials are requested; no ad comes, so none counts as ready
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.googleAdShown);
        assertFalse(home.yandexAdShown);

        // a banner that fails to load is no longer counted as shown
        home.bannerShown = true;
        home.adShown = true;
        home.googleAdManager.loadBanner();
        home.appHelper.loadBanner();
        assertTrue(Fixtures.waitFor(() -> !home.bannerShown && !home.adShown));
    }

    @Test
    public void premiumUserGetsNoAds() {
        Fixtures.person("ads2@example.com", "Anna", 2);
        // Premium is set to expire 30 days ahead in Unix seconds: 30 × 86400 = 2,592,000 seconds
        // from now.
        TestApp.server.setPremium("ads2@example.com", System.currentTimeMillis() / 1000 + 30 * 86400);
        // The account signs in only after premium is set, so the current user comes back with
        // isStar true, which is checked below.
        assertTrue(HomeShellTest.api().authorize("ads2@example.com", Fixtures.PASSWORD, false, false, false, false).success);
        UserHomeActivity home = HomeShellTest.openHome();
        assertTrue(HomeShellTest.api().getCurrentUser().isStar);
        assertNull(home.googleAdManager);
        assertNull(home.appHelper);
    }

    @Test
    public void serverBannerShowsInAPopupAndClosingDeletesIt() throws Exception {
        Fixtures.Device anna = Fixtures.person("ads3@example.com", "Anna", 2);
        TestApp.server.addEvent("ads3@example.com", new JSONObject().put("type", "banner")
                .put("url", "http://127.0.0.1:" + TestApp.server.getPort() + "/img/banner_@.png"));
        assertTrue(HomeShellTest.api().authorize("ads3@example.com", Fixtures.PASSWORD, false, false, false, false).success);

        UserHomeActivity home = HomeShellTest.openHome();
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        assertNotNull(home.currentPopup.getContentView().findViewById(R.id.banner_webview));
        home.currentPopup.getContentView().findViewById(R.id.btn_back).performClick();
        // Closing must delete the event on the server, which shows as the profile's events array
        // becoming empty.
        assertTrue(Fixtures.waitFor(() -> anna.call("a-myprofile").optJSONArray("events").length() == 0));
    }
}
