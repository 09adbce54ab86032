/*
 * Checks the received-gifts list against gifts paid for through the test server. A sender device
 * is given a balance and pays for a gift to a receiver, then the receiver, or a third user, opens
 * the gifts screen and the test reads the first row's name and comment. The first test reaches the
 * list from the receiver's own profile tab. The second reaches it from another user's profile
 * through OtherProfileTest.openProfile. The @After hook settles the home screen between tests.
 */
package ru.zendavex.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.MyGiftsFragment;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The gifts a user received, opened from the profile tab's gift strip (or from another user's profile). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MyGiftsTest {

    @After
    public void settle() {
        // Runs after each test, so whatever a test left behind is settled before the next one
        // starts.
        Home.settle();
    }

    /** The sender pays a gift for the receiver from a filled wallet. */
    static void sendGift(Fixtures.Device from, String toLogin, int giftId, String comment, boolean secret) {
        // The balance is set before paying so the payment call has funds; 100 is set on every
        // call, whatever was there before.
        TestApp.server.setBalance(Home.login(from), 100);
        // An errno of 0 means the server accepted the payment; the secret flag is sent as
        // "private" "1" or "0".
        assertEquals(0, from.call("a-mapi_payment", "service", "gift", "login", toLogin, "id", String.valueOf(giftId),
                "approve", "1", "comment", comment, "private", secret ? "1" : "0").optInt("errno"));
    }

    @Test
    public void receivedGiftIsListedWithSenderAndComment() {
        // Both people exist on the server before the app signs in as the receiver.
        Fixtures.Device bob = Home.person("Bob", 1);
        Fixtures.Device eva = Home.person("Eva", 2);
        sendGift(bob, Home.login(eva), 1, "For you", false);
        Home.start(eva);
        UserHomeActivity.showFragment(new MyProfileFragment(), UserHomeActivity.classNameSixth, false);
        // Page 0 of the profile pager is the tab holding the gift strip.
        BaseFragment tab = Home.shown(MyProfileFragment.class).pagerAdapter.getFragment(0);
        // The tab's view may not exist yet when the pager is first shown, so the test waits before
        // tapping.
        Fixtures.waitFor(() -> tab.getView() != null);
        Home.click(tab, R.id.all_gifts_container);

        MyGiftsFragment gifts = Home.shown(MyGiftsFragment.class);
        ListView list = gifts.getView().findViewById(R.id.gifts);
        // Waits until a row exists and its comment view is inflated, since the list fills in after
        // the server replies.
        Fixtures.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.user_gift_comment) != null);
        View row = list.getChildAt(0);
        // With an open gift the row shows the sender's display name.
        assertEquals("Bob", ((TextView) row.findViewById(R.id.user_gift_name)).getText().toString());
        assertEquals("For you", ((TextView) row.findViewById(R.id.user_gift_comment)).getText().toString());
    }

    /** Others looking at the receiver's gifts don't see who sent a private one. */
    @Test
    public void privateGiftHidesItsSenderFromOthers() {
        Fixtures.Device bob = Home.person("Bob", 1);
        Fixtures.Device eva = Home.person("Eva", 2);
        String evaLogin = Home.login(eva);
        sendGift(bob, evaLogin, 2, "Secret", true);
        // A third user signs in, so the private gift is viewed by neither its sender nor its
        // receiver.
        UserHomeActivity home = Home.start("Amy", 2);
        Home.click(OtherProfileTest.openProfile(evaLogin), R.id.all_gifts_container);

        ListView list = Home.shown(MyGiftsFragment.class).getView().findViewById(R.id.gifts);
        Fixtures.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.user_gift_name) != null);
        // The sender's name is replaced by the private-gift string, while the comment on the next
        // line is still shown.
        assertEquals(home.getString(R.string.str_gift_private), ((TextView) list.getChildAt(0).findViewById(R.id.user_gift_name)).getText().toString());
        assertEquals("Secret", ((TextView) list.getChildAt(0).findViewById(R.id.user_gift_comment)).getText().toString());
    }
}
