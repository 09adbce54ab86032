/*
 * Drives the signed-in user's own album screen end to end against the test server, and checks what
 * the server and another user's device see afterwards. Each test starts a home screen for a fresh
 * person, opens the albums fragment and waits for its grid, then acts on it. It acts either
 * through the add-photo popup and a faked gallery result, or by opening a photo full screen and
 * picking items from the popup built off the activity's options menu. The static helpers are
 * shared with other tests in the package. The @After hook settles the home screen between tests.
 */
package ru.zendavex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.UserAlbumsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserPhotoFullscreenFragment;

/** My albums with upload from the gallery; my photos full screen and their actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MyAlbumsTest {

    @After
    public void settle() {
        // Runs after every test, so whatever each test left behind is settled before the next one
        // starts.
        Home.settle();
    }

    /** A JPEG in the app's cache, as a gallery would hand it over. */
    static Uri picture(int width, int height) throws Exception {
        // System.nanoTime in the name keeps every call on its own file, so two pictures made in
        // one test never overwrite each other.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + System.nanoTime() + ".jpg");
        // The bytes come from Fixtures.jpeg at the requested size, so each file is a real image
        // the app can decode and upload.
        Files.write(f.toPath(), Fixtures.jpeg(width, height));
        return Uri.fromFile(f);
    }

    /** Picks the gallery item in the add-photo menu and answers the chooser with the picture. */
    static void pickFromGallery(UserHomeActivity home, Uri picture) {
        // Both permissions are granted on the shadow application before the menu item fires, so
        // the permission check passes under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The add-photo popup must already be showing, for example after a tap on grid cell 0;
        // otherwise there is no latest popup to use.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the gallery item, standing in for a real
        // tap.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.select_from_gallery));
        // The activity has to start exactly one activity for a result here, and the assertion
        // below requires that it is a chooser.
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Hands the activity RESULT_OK with the picture URI as the data, as if the user had picked
        // that picture in the chooser.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Cells of the first album's grid: the add cell and the photos. */
    static int cells(UserAlbumsFragment albums) {
        // Only the first grid in the fragment's view is found, so only the first album is counted.
        GridView grid = albums.getView().findViewById(R.id.gridview);
        // A missing grid yields -1 instead of throwing, so a wait condition such as cells(albums)
        // > 0 stays false until the grid exists.
        return grid == null ? -1 : grid.getAdapter().getCount();
    }

    @Test
    public void galleryPictureIsUploadedToMainAlbum() throws Exception {
        // Fresh signed-in user; the current user's album model below is the one the grid is built
        // from.
        UserHomeActivity home = Home.start("Zoe", 2);
        User user = LPApplication.getInstance().getApiClient().getCurrentUser();
        UserAlbumsFragment albums = openAlbums();
        ((GridView) albums.getView().findViewById(R.id.gridview)).performItemClick(null, 0, 0);

        // Cell 0 of the grid was clicked just before this, which is what opens the popup this
        // helper reads.
        pickFromGallery(home, picture(800, 600));
        // Waits on both the model and the view: two cells means the add cell plus the one uploaded
        // photo.
        Fixtures.waitFor(() -> user.mainAlbum.photos.size() == 1 && cells(albums) == 2);
        assertEquals(2, cells(albums));
        Fixtures.Device bob = Home.person("Bob", 1);
        // Asks the server from a second device for this user's page; exactly one entry in photos
        // shows the upload reached the server, not just the local model.
        assertEquals(1, bob.call("a-page", "login", user.login).optJSONArray("photos").length());
    }

    /** Opens the album screen as the profile tab's photo strip does. */
    static UserAlbumsFragment openAlbums() {
        // The fragment is shown through the home activity's static entry point under its
        // class-name tag.
        UserHomeActivity.showFragment(new UserAlbumsFragment(), "ru.zendavex.ui.UserAlbumsFragment", false);
        UserAlbumsFragment albums = Home.shown(UserAlbumsFragment.class);
        // Returns only once the grid has at least the add cell, so callers can click cells
        // straight away.
        Fixtures.waitFor(() -> cells(albums) > 0);
        return albums;
    }

    /** Opens the photo action popup of the full-screen photo through the home screen's options menu. */
    static PopupMenu photoActions(UserHomeActivity home) {
        // A fresh RoboMenu is filled by the activity itself, so its item ids match the ones the
        // app builds.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // Selecting the item with id 1 is what opens the popup; the popup is then read back as the
        // latest one Robolectric saw.
        home.onOptionsItemSelected(menu.findItem(1));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu popup, int id) {
        // findItem returns null for an id the popup did not add, so only ids present in the
        // current popup can be chosen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /**
     * Uploads two photos, opens the second one full screen, then makes it the avatar, hides it and
     * deletes it, checking the caption and the server after each step.
     */
    @Test
    public void fullScreenPhotoBecomesAvatarIsHiddenAndDeleted() throws Exception {
        // Fresh signed-in user for this test.
        UserHomeActivity home = Home.start("Amy", 2);
        User user = LPApplication.getInstance().getApiClient().getCurrentUser();
        // Both photos go through the API client directly, skipping the gallery flow, so the test
        // starts with two photos already on the server.
        for (int i = 0; i < 2; i++) {
            LPApplication.getInstance().getApiClient().uploadPhoto(user.mainAlbum, new File(picture(700, 500).getPath()), "");
        }
        UserAlbumsFragment albums = openAlbums();
        // Three cells are the add cell and the two photos.
        Fixtures.waitFor(() -> cells(albums) == 3);
        ((GridView) albums.getView().findViewById(R.id.gridview)).performItemClick(null, 2, 2);
        // Position 2 is the second photo because position 0 is the add cell, so the caption should
        // read "2 of 2".
        UserPhotoFullscreenFragment photo = Home.shown(UserPhotoFullscreenFragment.class);
        TextView caption = photo.getView().findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position);
        assertEquals("2 of 2", caption.getText().toString());
        // The second photo's id is kept so the end of the test can show that this photo, not the
        // other, was deleted.
        int second = user.mainAlbum.photos.get(1).photoId;

        choose(photoActions(home), R.id.make_avatar);
        // The caption changes only after the server answers, so the test waits on its suffix
        // before checking the whole text.
        Fixtures.waitFor(() -> caption.getText().toString().endsWith("(main photo)"));
        assertEquals("2 of 2 (main photo)", caption.getText().toString());

        choose(photoActions(home), R.id.hide);
        Fixtures.waitFor(() -> caption.getText().toString().endsWith("others)"));
        assertEquals("2 of 2 (main photo and hidden from others)", caption.getText().toString());
        // A second device views the user's page to check what others get.
        Fixtures.Device bob = Home.person("Bob", 1);
        // Two photos were uploaded and one is now hidden, so another user should get only one.
        assertEquals(1, bob.call("a-page", "login", user.login).optJSONArray("photos").length());

        choose(photoActions(home), R.id.delete);
        // Waits for both the model to shrink to one photo and the caption to show the new
        // position.
        Fixtures.waitFor(() -> user.mainAlbum.photos.size() == 1 && caption.getText().toString().startsWith("1 of 1"));
        // The one photo left in the local model must be the first one the server lists for the
        // owner.
        assertEquals(user.mainAlbum.photos.get(0).photoId, Home.me.call("a-myfoto").optJSONArray("photos").getJSONObject(0).getInt("id"));
        // Because the remaining photo is not the recorded second one, the deleted photo was the
        // one shown full screen.
        assertTrue(second != user.mainAlbum.photos.get(0).photoId);
    }

    /** A photo that is gone from the server stops its spinner in the full-screen view. */
    @Test
    public void photoGoneFromServerStopsTheSpinner() throws Exception {
        // One photo is uploaded, then removed on the server behind the app's back before it is
        // opened.
        Home.start("Amy", 2);
        User user = LPApplication.getInstance().getApiClient().getCurrentUser();
        LPApplication.getInstance().getApiClient().uploadPhoto(user.mainAlbum, new File(picture(700, 500).getPath()), "");
        UserAlbumsFragment albums = openAlbums();
        Fixtures.waitFor(() -> cells(albums) == 2);
        // Deleting on the server while the grid still lists the photo leaves the full-screen view
        // with an image it cannot load.
        Home.me.call("a-delfoto", "foto", String.valueOf(user.mainAlbum.photos.get(0).photoId));
        ((GridView) albums.getView().findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        View progress = Home.shown(UserPhotoFullscreenFragment.class).getView().findViewById(R.id.image_loader_progress);
        // waitFor's result is asserted, so a spinner that never hides fails the test instead of
        // passing quietly.
        assertTrue(Fixtures.waitFor(() -> progress.getVisibility() == View.GONE));
    }

    /** In an album other than the main one a photo can be made the album's cover, but not the avatar or hidden. */
    @Test
    public void photoOfOtherAlbumBecomesItsCover() throws Exception {
        // The person is made first so an extra album with one photo exists before the app signs
        // in.
        Fixtures.Device me = Home.person("Amy", 2);
        // The third argument, a password elsewhere in these tests, is null here.
        int album = TestApp.server.addAlbum(me.login, "Trips", null);
        me.upload(album);
        UserHomeActivity home = Home.start(me);
        // the profile tab loads all albums and opens them from its photo strip
        UserHomeActivity.showFragment(new MyProfileFragment(), UserHomeActivity.classNameSixth, false);
        // Page 0 of the profile pager is the profile tab that holds the photo strip.
        BaseFragment tab = Home.shown(MyProfileFragment.class).pagerAdapter.getFragment(0);
        // The strip becomes visible only once the albums have loaded, so it waits before tapping
        // it.
        Fixtures.waitFor(() -> tab.getView() != null && tab.getView().findViewById(R.id.photos_container).getVisibility() == View.VISIBLE);
        // Settles once more so the tap below lands on a fully laid out tab.
        Home.settle();
        Home.click(tab, R.id.photos_container);
        UserAlbumsFragment albums = Home.shown(UserAlbumsFragment.class);
        LinearLayout list = albums.getView().findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
        // Two rows are expected, with the extra album's grid in row 1, and the test waits until
        // that grid is built.
        Fixtures.waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.gridview) != null);
        ((GridView) list.getChildAt(1).findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        UserPhotoFullscreenFragment photo = Home.shown(UserPhotoFullscreenFragment.class);

        PopupMenu actions = photoActions(home);
        // Neither the avatar item nor the hide item is added for a photo outside the main album,
        // so findItem returns null for both.
        assertNull(actions.getMenu().findItem(R.id.make_avatar));
        assertNull(actions.getMenu().findItem(R.id.hide));
        choose(actions, R.id.make_thumbnail);
        TextView caption = photo.getView().findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position);
        Fixtures.waitFor(() -> caption.getText().toString().endsWith("(cover)"));
        // The cover caption has no space before the bracket, unlike the main-album captions above.
        assertEquals("1 of 1(cover)", caption.getText().toString());
        // Reads the first photo of the first album in the server's album list, whose cover_id must
        // then match it.
        int photoId = Home.me.call("a-myalbum").getJSONArray("albums").getJSONObject(0).getJSONArray("foto").getJSONObject(0).getInt("id");
        assertEquals(photoId, Home.me.call("a-myalbum").getJSONArray("albums").getJSONObject(0).getInt("cover_id"));
    }
}
