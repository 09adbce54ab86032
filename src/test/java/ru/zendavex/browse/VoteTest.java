/*
 * Robolectric tests of liking from another person's profile, reached by tapping a row of the likes
 * screen. profileFromList drives that path with SympathyTest's tab and lists helpers and returns
 * the profile once its view exists. Each test then taps the like button and waits for the server's
 * state or for the popup the tap brings.
 */
package ru.zendavex.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.ChatFragment;
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.SympathyTabsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;

/** Like / unlike from a profile; a like that makes it mutual shows the popup that leads to the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VoteTest {

    @Before
    public void clearCaches() {
        LPApplication.clearDatabase();
    }

    /** Opens the likes screen, then the profile of the person on the given tab's list, by tapping the row. */
    static UserProfileFragment profileFromList(UserHomeActivity home, int filter, String login) {
        SympathyTabsFragment tabs = Home.drawer(home, 6, UserHomeActivity.classNameFourth);
        SympathyFragment page = SympathyTest.tab(tabs, filter);
        assertTrue(Fixtures.waitFor(() -> SympathyTest.lists(page, login)));
        // Only the row at position 0 is tapped, so the awaited login must be the first on that
        // list; the one-element arrays let the lambdas hand back what they find, since captured
        // locals must be effectively final.
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.sympathy_list);
        RecyclerView.ViewHolder[] row = new RecyclerView.ViewHolder[1];
        assertTrue(Fixtures.waitFor(() -> (row[0] = list.findViewHolderForAdapterPosition(0)) != null));
        row[0].itemView.findViewById(R.id.contact_container_inner).performClick();
        UserProfileFragment[] profile = new UserProfileFragment[1];
        // The fragment is found by this tag and cast to UserProfileFragment; its view must exist
        // before callers search it for the like button.
        assertTrue(Fixtures.waitFor(() -> (profile[0] = (UserProfileFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ru.zendavex.ui.OtherUserProfileFragment")) != null && profile[0].getView() != null));
        return profile[0];
    }

    @Test
    public void unlikeFromProfile() {
        Fixtures.Device bob = Fixtures.person("bob_d2", "Bob", 1);
        Fixtures.Device ann = Fixtures.person("ann_d2", "Ann", 2);
        ann.call("a-likes", "login", "bob_d2", "likes", "1");
        // Ann's like and her premium are both set before the app signs in as her, so the page with
        // filter 5 lists Bob from the start.
        TestApp.server.setPremium("ann_d2", java.time.Instant.now().getEpochSecond() + 86400);
        SympathyTest.signIn("ann_d2");
        UserProfileFragment profile = profileFromList(Home.open(), 5, "bob_d2");

        profile.getView().findViewById(R.id.button_like).performClick();
        // Tapping like on someone already liked takes the like back, checked from Ann's device
        // through DatingsTest.liked.
        assertTrue(Fixtures.waitFor(() -> !DatingsTest.liked(ann, "bob_d2")));
    }

    @Test
    public void mutualLikeShowsPopupLeadingToChat() {
        Fixtures.Device bob = Fixtures.person("bob_e2", "Bob", 1);
        Fixtures.signIn("ann_e2", "Ann", 2);
        // Bob likes Ann first, so Ann's like from the profile makes it mutual.
        bob.call("a-likes", "login", "ann_e2", "likes", "1");
        UserHomeActivity home = Home.open();
        UserProfileFragment profile = profileFromList(home, 4, "bob_e2");

        profile.getView().findViewById(R.id.button_like).performClick();
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        assertEquals("Bob, 31", ((TextView) home.currentPopup.getContentView().findViewById(R.id.dating_request_chat_title)).getText().toString());
        home.currentPopup.getContentView().findViewById(R.id.btn_mutual_sympathy).performClick();
        // The popup's button must leave a ChatFragment under the CurrentChatFragment tag.
        assertTrue(Fixtures.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment") instanceof ChatFragment));
    }
}
