/*
 * Holds helpers that the other home tests share, plus its own shell tests. api returns the
 * application's ApiClient, launch runs the splash activity and then the home activity it starts,
 * and openHome waits for the default screen. The tests check the default search screen and its
 * unread badge, that Back pops a stacked profile, that bottom navigation opens the user's chats,
 * and that the premium row only offers premium.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.SearchTabsFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;
import ru.zendavex.utill.AppPreferences;

/** Home shell, bottom navigation, premium row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HomeShellTest {

    /**
     * This is the ApiClient the app itself uses, so its cached current user is what the screens
     * see.
     */
    static ApiClient api() {
        return LPApplication.getInstance().getApiClient();
    }

    /** Runs the launcher (which loads the form blocks) with the given extras on to the home screen. */
    static ActivityController<UserHomeActivity> launch(Intent extras) {
        // The intro is marked as shown before the splash runs; the assertion below expects the
        // home activity to be the next one started.
        AppPreferences.markIntroShown();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, extras).setup().get();
        // Robolectric records started activities instead of launching them, so the intent the
        // splash sent is taken and replayed into a real home activity.
        Intent next = Fixtures.nextStarted(splash);
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
        // setup drives the home activity through create, start and resume.
        return Robolectric.buildActivity(UserHomeActivity.class, next).setup();
    }

    /** The signed-in app started to its home screen, showing the default screen. */
    static UserHomeActivity openHome() {
        UserHomeActivity home = launch(null).get();
        FragmentManager fm = home.getSupportFragmentManager();
        // The default screen is added asynchronously under classNameFirst; the callers assume it
        // exists once this returns.
        assertTrue("no default screen", Fixtures.waitFor(() -> fm.findFragmentByTag(UserHomeActivity.classNameFirst) != null));
        return home;
    }

    @Test
    public void homeShowsSearchWithUnreadBadgeAndBackLeavesStackedScreen() {
        Fixtures.person("shell1@example.com", "Anna", 2);
        Fixtures.Device bob = Fixtures.person("shell2@example.com", "Bob", 1).confirmPhone();
        // The message is sent before sign-in so that home opens with exactly one unread message,
        // the "1" expected on the badge.
        bob.call("a-mapi", "snd", "shell1@example.com", "msg", "hi");
        assertTrue(api().authorize("shell1@example.com", Fixtures.PASSWORD, false, false, false, false).success);

        UserHomeActivity home = openHome();
        assertTrue(UserHomeActivity.currentFragment instanceof SearchTabsFragment);
        assertTrue(Fixtures.waitFor(() -> "1".equals(home.messagesBadge.getText().toString())));

        UserProfileFragment profile = new UserProfileFragment();
        profile.setUser(api().getOtherUser("shell2@example.com"));
        // The profile is stacked under a tag other than its class name; Back must pop it and leave
        // the search screen current.
        UserHomeActivity.showFragment(profile, "ru.zendavex.ui.OtherUserProfileFragment", false);
        FragmentManager fm = home.getSupportFragmentManager();
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag("ru.zendavex.ui.OtherUserProfileFragment") != null));
        home.onBackPressed();
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag("ru.zendavex.ui.OtherUserProfileFragment") == null));
        assertTrue(UserHomeActivity.currentFragment instanceof SearchTabsFragment);
    }

    @Test
    public void bottomNavigationOpensMyChats() {
        Fixtures.signIn("shell3@example.com", "Anna", 2);
        UserHomeActivity home = openHome();
        home.bottomNavigation.setSelectedItemId(R.id.action_my_chats);
        FragmentManager fm = home.getSupportFragmentManager();
        // The user's chats are registered under a tag ending in ".my".
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag("ru.zendavex.ui.GeoChatFragment.my") instanceof GeoChatTabsFragment));
        assertTrue(home.bottomNavigation.getMenu().findItem(R.id.action_my_chats).isChecked());
    }

    @Test
    public void premiumRowOffersPremiumWithoutGrantingIt() {
        Fixtures.signIn("shell4@example.com", "Anna", 2);
        UserHomeActivity home = openHome();
        home.findViewById(R.id.premium_row_container).performClick();
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        assertNotNull(home.currentPopup.getContentView().findViewById(R.id.premium_btn));
        // Opening the offer must not grant premium to the current user.
        assertFalse(api().getCurrentUser().isStar);
    }
}
