/*
 * Covers how another user's photos look to the signed-in user, using people and albums set up
 * directly on the test server. The first test opens the full-screen pager from a profile's photo
 * strip and reads the page counter that the activity's options menu builds. The second opens the
 * album list and uses the password dialog, first with a wrong password and then with the right
 * one. It checks the toast, the album header and the lock indicator. Helpers rebuild the options
 * menu, or find the latest alert dialog, on each call.
 */
package ru.zendavex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.AlbumsTabFragment;
import ru.zendavex.ui.OtherAlbumsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;

/** Another user's photos full screen, and their album list with a password-protected album. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class OtherPhotosTest {

    @After
    public void settle() {
        // Runs after each test, so whatever a test left behind is settled before the next one
        // starts.
        Home.settle();
    }

    /** The page counter that the full-screen photos put in the action bar. */
    static String counter(UserHomeActivity home) {
        // The menu is rebuilt on every call, so the counter reflects the pager's current page when
        // it is called.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // The counter lives in the action view of the menu item with id 2, not in the fragment's
        // own layout.
        return ((TextView) menu.findItem(2).getActionView().findViewById(R.id.album_count)).getText().toString();
    }

    @Test
    public void profilePhotosOpenFullScreenAndPage() throws Exception {
        Fixtures.Device bob = Home.person("Bob", 1);
        // Two uploads give the pager two pages, so the counter can go from "1 / 2" to "2 / 2".
        bob.upload(0);
        bob.upload(0);
        String bobLogin = Home.login(bob);
        UserHomeActivity home = Home.start("Amy", 2);
        UserProfileFragment profile = OtherProfileTest.openProfile(bobLogin);
        // The photo strip shows only once the profile has loaded, so the test waits before tapping
        // it.
        Fixtures.waitFor(() -> profile.getView().findViewById(R.id.photos_container).getVisibility() == View.VISIBLE);
        Home.click(profile, R.id.photos_container);

        AlbumsTabFragment photos = Home.shown(AlbumsTabFragment.class);
        ViewPager pager = photos.getView().findViewById(R.id.otheruser_photoalbum_pag_view_image);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1 / 2", counter(home));
        // Switching the page has to update the action bar counter; the helper rebuilds the menu to
        // read the new value.
        pager.setCurrentItem(1);
        assertEquals("2 / 2", counter(home));
    }

    /** Types the password into the album's password dialog and confirms it. */
    static void enterPassword(LinearLayout albums, int index, String password) {
        // Tapping the album root of a locked album is what brings up the password dialog.
        albums.getChildAt(index).findViewById(R.id.album_root).performClick();
        // Waits until the dialog is both created and showing; the previous one may still be the
        // latest.
        Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.album_password)).setText(password);
        // Presses the positive button instead of dismissing, which sends the password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordAlbumOpensOnlyWithItsPassword() throws Exception {
        Fixtures.Device bob = Home.person("Bob", 1);
        bob.upload(0);
        // The third argument sets the album's password to "rose"; the first upload gives Bob a
        // photo in album 0.
        int album = TestApp.server.addAlbum(bob.login, "Private", "rose");
        bob.upload(album);
        String bobLogin = Home.login(bob);
        Home.start("Amy", 2);
        OtherAlbumsFragment fragment = new OtherAlbumsFragment();
        fragment.setUser(LPApplication.getInstance().getApiClient().getOtherUser(bobLogin));
        // Shown under the other-user-profile tag, as the profile screen itself opens it.
        UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
        OtherAlbumsFragment albums = Home.shown(OtherAlbumsFragment.class);
        LinearLayout list = albums.getView().findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
        // Row 0 is the album from the first upload and row 1 the locked album, which must show its
        // password view.
        Fixtures.waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.view_albums_password) != null);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.view_albums_password).getVisibility());

        // A wrong password first, so the refusal toast can be checked before the right one.
        enterPassword(list, 1, "tulip");
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal toast is filled in with the album's name, here "Private".
        assertEquals(albums.getString(R.string.str_other_user_profile_password_prompt_again_toast, "Private"), ShadowToast.getTextOfLatestToast());

        enterPassword(list, 1, "rose");
        // After the right password the header reads the album name, its photo count of 1 in
        // brackets and a trailing space.
        Fixtures.waitFor(() -> "Private (1) ".equals(((TextView) list.getChildAt(1).findViewById(R.id.view_albums_header)).getText().toString()));
        assertEquals("Private (1) ", ((TextView) list.getChildAt(1).findViewById(R.id.view_albums_header)).getText().toString());
        // Checked as anything but VISIBLE, so either GONE or INVISIBLE passes.
        assertTrue(list.getChildAt(1).findViewById(R.id.view_albums_password).getVisibility() != View.VISIBLE);
    }
}
