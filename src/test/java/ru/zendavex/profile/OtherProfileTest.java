/*
 * Exercises another user's profile as the signed-in user sees it, with the other person's data
 * written to the test server from their own device. openProfile builds the profile fragment for a
 * login and shows it, and manageMenu reads the popup that the activity's options menu opens. One
 * test checks the header and questionnaire, then likes and favourites the person. The complaint
 * tests open the complaint screen from that popup and read the server's list of complaints. The
 * @After hook settles the home screen between tests.
 */
package ru.zendavex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.ComplainsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;

/** Another user's profile (header, questionnaire, like, manage menu) and complaining about them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class OtherProfileTest {

    @After
    public void settle() {
        // Runs after each test, so whatever a test left behind is settled before the next one
        // starts.
        Home.settle();
    }

    /** Opens the person's profile as the home screen does for a "user/view" link. */
    static UserProfileFragment openProfile(String login) {
        // The user object comes from the API client for the login and is handed to the fragment
        // before it is shown.
        OtherUser user = LPApplication.getInstance().getApiClient().getOtherUser(login);
        UserProfileFragment fr = new UserProfileFragment();
        fr.setUser(user);
        // Uses the same tag as a profile opened from a link, then returns the fragment that ended
        // up on screen.
        UserHomeActivity.showFragment(fr, "ru.zendavex.ui.OtherUserProfileFragment", false);
        return Home.shown(UserProfileFragment.class);
    }

    /** Opens the profile's manage popup through the home screen's options menu. */
    static PopupMenu manageMenu(UserHomeActivity home) {
        // The menu is rebuilt on every call, so the popup matches whatever fragment is shown now.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // The item with id 1 opens the manage popup, which is then read back as the latest popup
        // Robolectric saw.
        home.onOptionsItemSelected(menu.findItem(1));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void profileShowsHeaderAndQuestionnaireAndTakesLikeAndFavourite() {
        Fixtures.Device bob = Home.person("Bob", 1);
        // Status and "about" are written from Bob's own device before Amy signs in, so the profile
        // loads them from the server.
        bob.call("a-status", "status", "Sailing today");
        bob.call("a-edit/prof-self", "about", "Sailor from the coast");
        String bobLogin = Home.login(bob);
        UserHomeActivity home = Home.start("Amy", 2);

        UserProfileFragment profile = openProfile(bobLogin);
        // The questionnaire fills in after loading, so the test waits for the "about" text to
        // appear anywhere in the view.
        Fixtures.waitFor(() -> Home.hasText(profile.getView(), "Sailor from the coast"));
        assertTrue(((TextView) profile.getView().findViewById(R.id.profile_header_name)).getText().toString().startsWith("Bob, "));
        assertEquals("Sailing today", ((TextView) profile.getView().findViewById(R.id.profile_header_status_text)).getText().toString());
        assertTrue(Home.hasText(profile.getView(), "Sailor from the coast"));

        Home.click(profile, R.id.button_like);
        // Bob's own profile counts are read from his device, and like_me must reach exactly 1.
        Fixtures.waitFor(() -> bob.call("a-myprofile").optJSONObject("counts").optInt("like_me") == 1);
        assertEquals(1, bob.call("a-myprofile").optJSONObject("counts").optInt("like_me"));

        Home.pause();
        PopupMenu manage = manageMenu(home);
        // The listener is called directly with the favourite item, standing in for a tap.
        shadowOf(manage).getOnMenuItemClickListener().onMenuItemClick(manage.getMenu().findItem(R.id.user_to_favorite));
        // Read from Amy's side: her view of Bob's page must report fid 2 once the favourite is
        // stored.
        Fixtures.waitFor(() -> Home.me.call("a-page", "login", bobLogin).optInt("fid") == 2);
        assertEquals(2, Home.me.call("a-page", "login", bobLogin).optInt("fid"));
    }

    /** Opens the complaint screen from the profile's manage menu. */
    static ComplainsFragment openComplaint(UserHomeActivity home, String login) {
        // The profile has to be on screen before the manage menu is built, or the popup would
        // belong to another fragment.
        openProfile(login);
        PopupMenu manage = manageMenu(home);
        shadowOf(manage).getOnMenuItemClickListener().onMenuItemClick(manage.getMenu().findItem(R.id.user_show_complain));
        return Home.shown(ComplainsFragment.class);
    }

    @Test
    public void complaintIsSentWithReasonAndTextAndScreenCloses() throws Exception {
        String bobLogin = Home.login(Home.person("Bob", 1));
        UserHomeActivity home = Home.start("Amy", 2);
        ComplainsFragment complain = openComplaint(home, bobLogin);
        ListView reasons = complain.getView().findViewById(R.id.complain_lv);
        // The reason at list position 1 is the one checked later in the server's record.
        reasons.performItemClick(null, 1, 1);
        ((EditText) complain.getView().findViewById(R.id.complain_text)).setText("Photos are not his");
        // OK sends the complaint, and the screen closes back to the profile.
        Home.click(complain, R.id.complain_btn_ok);

        // The profile being shown again is how the test checks that the complaint screen closed.
        Home.shown(UserProfileFragment.class);
        JSONArray sent = TestApp.server.getComplaints();
        // The new complaint is taken as the last entry of the server's list.
        JSONObject last = sent.getJSONObject(sent.length() - 1);
        assertEquals(bobLogin, last.getString("login"));
        // The reason at list position 1 arrives on the server as code 2.
        assertEquals(2, last.getInt("co"));
        assertEquals("Photos are not his", last.getString("comm"));
    }

    /** The last reason, "Other", needs a text: without one the tap sends nothing and the screen stays. */
    @Test
    public void otherReasonWithoutTextIsNotSent() {
        String bobLogin = Home.login(Home.person("Bob", 1));
        UserHomeActivity home = Home.start("Amy", 2);
        ComplainsFragment complain = openComplaint(home, bobLogin);
        // The count before the tap lets the test prove that nothing was added, whatever other
        // tests sent earlier.
        int before = TestApp.server.getComplaints().length();
        ((EditText) complain.getView().findViewById(R.id.complain_text)).setText("   ");
        Home.click(complain, R.id.complain_btn_ok);
        // Pending work runs before the server's list is read again.
        Home.pause();
        assertEquals(before, TestApp.server.getComplaints().length());
        // The complaint fragment must still be the current one, by identity, meaning the screen
        // did not close.
        assertTrue(UserHomeActivity.currentFragment == complain);
    }
}
