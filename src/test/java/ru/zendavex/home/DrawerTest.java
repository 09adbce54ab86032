/*
 * Opens side-drawer rows through tapRow, which calls the drawer adapter's onItemClick directly
 * with a freshly built row view. Each test then checks which fragment sits under which
 * UserHomeActivity tag. Geo chats are gated: the first tap shows an agreement popup. Only
 * accepting it opens the geo chat tabs and stores the agreement in AppPreferences.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.adapter.DrawerAdapter;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.SympathyTabsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;

/** The side drawer's rows open their screens; geo chats ask for the agreement first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DrawerTest {

    /** A finger lifted on a drawer row: what the drawer's and the list's touch listeners call. */
    static void tapRow(int position) {
        // UserHomeActivity.adapter is a static that exists only once the home screen has built its
        // drawer, so openHome must come first.
        DrawerAdapter rows = UserHomeActivity.adapter;
        // The row view is inflated fresh with a null convert view and passed to the click handler
        // together with its position.
        rows.onItemClick(rows.listView, rows.getView(position, null, rows.listView), position, 0);
    }

    @Test
    public void likesRowOpensLikes() {
        Fixtures.signIn("drawer1@example.com", "Anna", 2);
        UserHomeActivity home = HomeShellTest.openHome();
        // Position 6 is the likes row in the drawer order.
        tapRow(6);
        FragmentManager fm = home.getSupportFragmentManager();
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag(UserHomeActivity.classNameFourth) instanceof SympathyTabsFragment));
        // The likes screen replaces the default screen rather than stacking over it, so nothing is
        // left under the first tag.
        assertTrue(fm.findFragmentByTag(UserHomeActivity.classNameFirst) == null);
    }

    @Test
    public void geoChatsRowAsksForAgreementFirst() {
        Fixtures.signIn("drawer2@example.com", "Anna", 2);
        UserHomeActivity home = HomeShellTest.openHome();
        FragmentManager fm = home.getSupportFragmentManager();
        tapRow(3);
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        // Nothing opens behind the popup before the agreement is given, and the preference is
        // still unset.
        assertTrue(fm.findFragmentByTag(UserHomeActivity.classNameFifth) == null);
        assertFalse(AppPreferences.isAnonymousChatAgreed());

        home.currentPopup.getContentView().findViewById(R.id.btn_geo_chat_rules_agree).performClick();
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag(UserHomeActivity.classNameFifth) instanceof GeoChatTabsFragment));
        assertTrue(AppPreferences.isAnonymousChatAgreed());
    }
}
