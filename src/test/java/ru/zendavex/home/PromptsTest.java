/*
 * Checks three prompts on the home screen. The first is the rate-the-app flow, started from a
 * developer-menu button. The second is the series of permission requests the home screen makes.
 * The third is the photo-upload promo, which comes back once enough time has passed since it was
 * last offered. Each test advances the main looper with idleFor to release delayed steps and reads
 * the activity's current popup.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.gamemeet.datingapp.best.date.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.DevMenuFragment;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;

/** Rate-the-app prompt, permissions and the photo-upload promo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PromptsTest {

    @Test
    public void fiveStarsSendTheReviewAndOfferTheStore() {
        Fixtures.signIn("prompt1@example.com", "Anna", 2);
        UserHomeActivity home = HomeShellTest.openHome();
        DevMenuFragment dev = new DevMenuFragment();
        // The developer menu is pushed directly as a fragment to reach the button that starts the
        // rating flow.
        UserHomeActivity.showFragment(dev, "ru.zendavex.ui.DevMenuFragment", false);
        assertTrue(Fixtures.waitFor(() -> dev.getView() != null));
        dev.getView().findViewById(R.id.popup_btn_9).performClick();

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A positive answer to the first question is expected to lead to the star popup.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        ViewGroup stars = home.currentPopup.getContentView().findViewById(R.id.vote_buttons);
        // The last child of vote_buttons is taken as the top rating of five stars.
        stars.getChildAt(stars.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The stored vote must become voteOne, and a new popup must then offer the store button.
        assertTrue(Fixtures.waitFor(() -> AppPreferences.getVote() == AppPreferences.voteOne));
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()
                && home.currentPopup.getContentView().findViewById(R.id.btn_rate_in_market) != null));
    }

    @Test
    public void homeAsksForLocationAndStoragePermissions() {
        Fixtures.signIn("prompt2@example.com", "Anna", 2);
        UserHomeActivity home = HomeShellTest.openHome();
        // The first request is coarse location under request code 8002; after 500 ms the latest
        // request carries code 4, which shows a second request follows the first.
        assertEquals(8002, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, shadowOf(home).getLastRequestedPermission().requestCode);
    }

    @Test
    public void photoUploadPromoOpensProfileOnGalleryTab() {
        Fixtures.signIn("prompt3@example.com", "Anna", 2);
        // the promo comes back an hour after it was last offered
        RuntimeEnvironment.getApplication().getSharedPreferences("lpsettings", Context.MODE_PRIVATE).edit()
                .putLong("app_last_up_and_elite_reminder_time", System.currentTimeMillis() - 2 * 60 * 60 * 1000).commit();
        UserHomeActivity home = HomeShellTest.openHome();
        // Advancing 1.5 seconds lets the delayed promo appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));

        home.currentPopup.getContentView().findViewById(R.id.select_from_gallery).performClick();
        FragmentManager fm = home.getSupportFragmentManager();
        // Choosing the gallery opens the user's own profile under the classNameSixth tag.
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag(UserHomeActivity.classNameSixth) instanceof MyProfileFragment));
    }
}
