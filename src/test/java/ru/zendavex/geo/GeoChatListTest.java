/*
 * Follows the drawer path into geo chats without the agreement set in advance. The drawer item
 * must show the rules popup first. Agreeing stores the agreement and opens the chat tabs. The tabs
 * must list Bob's chat on the near page and Anna's own chat on her page, but not Bob's chat there.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;

/** The drawer's geo chats item asks for the agreement first, then lists the chats. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GeoChatListTest {

    @Test
    public void drawerOpensAgreementThenChatLists() {
        Fixtures.Device bob = Fixtures.person("geo-list-bob@example.com", "Bob", 1);
        // Bob's chat is near Anna but is not hers.
        bob.call("a-gchat", "act", "chat_create", "title", "Park talk", "color_id", "2");
        Fixtures.signIn("geo-list-anna@example.com", "Anna", 2)
                .call("a-gchat", "act", "chat_create", "title", "Anna's den");
        // Geo.start is used instead of Geo.home so the agreement is not pre-set and the drawer has
        // to ask for it.
        UserHomeActivity home = Geo.start(new Intent());
        // a lifted finger on the drawer's row 3 (tag '3'), as the drawer's touch listener hands it on
        UserHomeActivity.adapter.onItemClick(UserHomeActivity.adapter.listView, null, 3, 0);
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        home.currentPopup.getContentView().findViewById(R.id.btn_geo_chat_rules_agree).performClick();
        // The agree button must save the choice before the lists open.
        assertTrue(AppPreferences.isAnonymousChatAgreed());
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatTabsFragment));

        GeoChatTabsFragment tabs = (GeoChatTabsFragment) UserHomeActivity.currentFragment;
        assertTrue(Geo.row(tabs, Geo.NEAR, "Park talk") >= 0);
        assertTrue(Geo.row(tabs, Geo.MY, "Anna's den") >= 0);
        // find does not wait; the MY page is already loaded because the row lookup above found
        // Anna's chat there.
        assertTrue("my chats list only the chats I am in", Geo.find(tabs.pagerAdapter.getFragments().get(Geo.MY), "Park talk") < 0);
    }
}
