/*
 * Drives the app from a push notification into the home screen and checks where it lands.
 * openFromPush builds the launch intent a notification produces and hands it to
 * HomeShellTest.launch, which yields the home activity. Each test first signs a user in through
 * Fixtures, then opens a deep link. Assertions poll through Fixtures.waitFor, because fragments
 * and server effects appear asynchronously after launch, and fragments are found by the tags the
 * home activity gives them.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.MessagesTabsFragment2;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;

/** A push or deep link opens the screen it names and confirms its event. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushRoutingTest {

    /**
     * The deep link travels as the "deeplink" extra next to the notification flag, on an intent
     * aimed at the splash screen rather than at the home screen.
     */
    static UserHomeActivity openFromPush(String deepLink) {
        // what AfterPushLauncher hands the launcher when the app is not running
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("isStartedFromNotification", true).putExtra("deeplink", deepLink);
        // get() returns the home activity the launch ends on; the tests then read its fragment
        // manager.
        return HomeShellTest.launch(push).get();
    }

    @Test
    public void viewLinkOpensThatProfile() {
        Fixtures.signIn("route1@example.com", "Anna", 2);
        // Bob's public login is read from his own profile call, since the link names users by that
        // login and not by email.
        String bob = Fixtures.person("route2@example.com", "Bob", 1).call("a-myprofile").optString("login");
        UserHomeActivity home = openFromPush("app://user/view?login=" + bob);
        FragmentManager fm = home.getSupportFragmentManager();
        // The profile fragment is looked up under the other-user tag, and the instanceof check
        // stays false while the lookup still returns null.
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag("ru.zendavex.ui.OtherUserProfileFragment") instanceof UserProfileFragment));
        TextView name = fm.findFragmentByTag("ru.zendavex.ui.OtherUserProfileFragment").getView().findViewById(R.id.profile_header_name);
        // startsWith rather than equals, so text the header adds after the name does not fail the
        // check; it is polled because the header may be filled after the fragment appears.
        assertTrue(Fixtures.waitFor(() -> name.getText().toString().startsWith("Bob")));
    }

    @Test
    public void messagesLinkOpensMessagesAndAcceptsItsEvent() {
        Fixtures.Device anna = Fixtures.signIn("route3@example.com", "Anna", 2);
        Fixtures.Device bob = Fixtures.person("route4@example.com", "Bob", 1);
        TestApp.server.setBalance("route4@example.com", 100);
        // errno 0 means the gift payment from Bob's balance of 100 succeeded, which leaves a gift
        // event in Anna's profile.
        assertEquals(0, bob.call("a-mapi_payment", "service", "gift", "login", "route3@example.com", "id", "1", "approve", "1").optInt("errno"));
        // The id of Anna's first event goes into event_id, so opening the link can confirm exactly
        // that event.
        long eventId = anna.call("a-myprofile").optJSONArray("events").optJSONObject(0).optLong("id");

        UserHomeActivity home = openFromPush("app://user/messages?login=" + bob.call("a-myprofile").optString("login") + "&event_id=" + eventId);
        FragmentManager fm = home.getSupportFragmentManager();
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag(UserHomeActivity.classNameSecond) instanceof MessagesTabsFragment2));
        // An empty events list shows the event named in the link was confirmed on the server.
        assertTrue(Fixtures.waitFor(() -> anna.call("a-myprofile").optJSONArray("events").length() == 0));
    }

    @Test
    public void chatsMemberLinkOpensMyChatsTab() {
        Fixtures.signIn("route5@example.com", "Anna", 2);
        UserHomeActivity home = openFromPush("app://chat?entry=chats_member");
        FragmentManager fm = home.getSupportFragmentManager();
        String myChats = "ru.zendavex.ui.GeoChatFragment.my";
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag(myChats) instanceof GeoChatTabsFragment));
        // Index 2 is the tab the chats_member entry selects within the chat tabs fragment.
        assertEquals(2, ((GeoChatTabsFragment) fm.findFragmentByTag(myChats)).selectedTab);
        // The bottom navigation must mark my chats, and not near chats, as the current item.
        assertTrue(home.bottomNavigation.getMenu().findItem(R.id.action_my_chats).isChecked());
        assertFalse(home.bottomNavigation.getMenu().findItem(R.id.action_near_chats).isChecked());
    }
}
