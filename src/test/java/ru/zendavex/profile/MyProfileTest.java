package ru.zendavex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gamemeet.datingapp.best.date.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The profile hub, its profile tab and the questionnaire tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MyProfileTest {

    @After
    public void settle() {
        Home.settle();
    }

    private static MyProfileFragment openHub(UserHomeActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_profile);
        return Home.shown(MyProfileFragment.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The bottom navigation opens the hub: header with the user, profile tab then meet / me / self. */
    @Test
    public void bottomNavOpensProfileHub() {
        UserHomeActivity home = Home.start("Mia", 2);
        MyProfileFragment hub = openHub(home);
        ViewPager pager = hub.getView().findViewById(R.id.search_tab_list);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(home.getString(R.string.str_user_profile), pager.getAdapter().getPageTitle(0));
        assertEquals(home.getString(R.string.str_other_user_profile_meet), pager.getAdapter().getPageTitle(1));
        assertTrue(text(hub.getView(), R.id.profile_header_name).startsWith("Mia, "));
    }

    /** The profile tab shows the server's wallet balance and status; the premium button shows for non-premium. */
    @Test
    public void profileTabShowsBalanceAndStatusFromServer() {
        UserHomeActivity home = Home.start("Lea", 2);
        Home.me.call("a-status", "status", "Out hiking");
        String login = LPApplication.getInstance().getApiClient().getCurrentUser().login;
        TestApp.server.setBalance(login, 150);
        MyProfileFragment hub = openHub(home);
        View tab = hub.pagerAdapter.getFragment(0).getView();
        Fixtures.waitFor(() -> text(tab, R.id.wallet_amount).startsWith("150 "));
        assertEquals("150 " + home.getString(R.string.str_wallet_units), text(tab, R.id.wallet_amount));
        assertEquals("Out hiking", text(tab, R.id.status));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.button_premium).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.premium_expire).getVisibility());
    }

    /** Typing in the "about" field of the self tab is saved to the server by the home screen's autosave. */
    @Test
    public void questionnaireEditIsSavedToServer() {
        Fixtures.Device bob = Home.person("Bob", 1);
        UserHomeActivity home = Home.start("Ivy", 2);
        String login = LPApplication.getInstance().getApiClient().getCurrentUser().login;
        MyProfileFragment hub = openHub(home);
        ExpandableListView self = hub.pagerAdapter.getFragment(3).getView().findViewById(R.id.self);
        // row 0 is the block header, row 1 the "about" field
        View about = self.getExpandableListAdapter().getGroupView(1, false, null, self);
        ((EditText) about.findViewById(R.id.view_user_profile_attribut_value)).setText("I like maps");
        assertTrue(LPApplication.getInstance().isProfileChanged());

        home.saveProfileIfNeeded(true);
        Fixtures.waitFor(() -> !LPApplication.getInstance().isProfileChanged());
        assertEquals("I like maps", bob.call("a-page", "login", login).optJSONObject("blocks").optJSONObject("self").optString("about"));
    }

    /** A set field ("looking for" in the meet tab) is sent as bits and comes back as their mask. */
    @Test
    public void lookingForBothIsSavedAsMask() {
        UserHomeActivity home = Home.start("Ivy", 2);
        MyProfileFragment hub = openHub(home);
        ExpandableListView meet = hub.pagerAdapter.getFragment(1).getView().findViewById(R.id.meet);
        // row 0 is the block header, row 1 "looking for"
        View lookingFor = meet.getExpandableListAdapter().getGroupView(1, false, null, meet);
        ((ToggleButton) lookingFor.findViewById(R.id.radio_male)).setChecked(true);
        ((ToggleButton) lookingFor.findViewById(R.id.radio_female)).setChecked(true);

        home.saveProfileIfNeeded(true);
        Fixtures.waitFor(() -> !LPApplication.getInstance().isProfileChanged());
        assertEquals("3", Home.me.call("a-myprofile").optJSONObject("blocks").optJSONObject("meet").optString("m_pol"));
    }
}
