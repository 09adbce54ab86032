/*
 * Opens the hidden developer menu by showing the karma profile and sending eleven raw down/up
 * touch pairs to its `dm` view. The tests then set a new API base URL. A URL inside the API path
 * is saved at once, applied to `LPApplication` asynchronously, and followed by a move to the login
 * screen. A URL outside that path is refused with a toast and leaves the saved URL as it was.
 * Background tasks are settled after each test so they don't reach the next one.
 */
package ru.zendavex.profile;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.DevMenuFragment;
import ru.zendavex.ui.KarmaProfileFragment;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;

/** The hidden developer menu (eleven taps in the karma profile) sets the API base URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DevMenuTest {

    @After
    public void settle() {
        Home.settle();
    }

    static DevMenuFragment openDevMenu() {
        // Shows the karma profile under the tag the app uses for its own karma profile.
        UserHomeActivity.showFragment(new KarmaProfileFragment(), "ru.zendavex.ui.MyKarmaProfileFragment", false);
        View dm = Home.shown(KarmaProfileFragment.class).getView().findViewById(R.id.dm);
        // Waits for the fragment's loading to finish before tapping, so the taps reach a settled
        // screen.
        Home.settle();
        for (int i = 0; i < 11; i++) {
            long now = SystemClock.uptimeMillis();
            // Each tap is a DOWN and an UP event at the same instant; a plain `performClick` is
            // not used.
            dm.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            dm.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        DevMenuFragment menu = Home.shown(DevMenuFragment.class);
        // Two seconds pass so the new screen accepts taps, since screens ignore taps for 1.5 s.
        Home.pause();
        return menu;
    }

    @Test
    public void chosenBaseUrlIsUsedAfterSigningOut() {
        UserHomeActivity home = Home.start("Amy", 2);
        DevMenuFragment menu = openDevMenu();
        ListView servers = menu.getView().findViewById(R.id.complain_lv);
        // Choosing list item 1 copies that entry into the URL field, as the next two lines check.
        servers.performItemClick(null, 1, 1);
        String chosen = servers.getAdapter().getItem(1).toString();
        assertEquals(chosen, ((EditText) menu.getView().findViewById(R.id.complain_text)).getText().toString());
        // Keeps the test server's host but moves to a different path that still ends in
        // /dating/api/.
        String typed = TestApp.server.getBaseUrl().replace("/dating/api/", "/test/dating/api/");
        ((EditText) menu.getView().findViewById(R.id.complain_text)).setText(typed);
        Home.click(menu, R.id.complain_btn_ok);

        assertEquals(typed, AppPreferences.getLastBaseUrl());
        Fixtures.waitFor(() -> typed.equals(LPApplication.baseServerApiUrl));
        Home.pause();
        // After the pause, applying the new URL leaves home for the login screen.
        assertEquals(LoginMainActivity.class.getName(), Fixtures.nextStarted(home).getComponent().getClassName());
        assertEquals(typed, LPApplication.baseServerApiUrl);
    }

    @Test
    public void urlOutsideTheApiPathIsRefused() {
        Home.start("Amy", 2);
        DevMenuFragment menu = openDevMenu();
        String before = AppPreferences.getLastBaseUrl();
        ((EditText) menu.getView().findViewById(R.id.complain_text)).setText("http://127.0.0.1:1/other/");
        Home.click(menu, R.id.complain_btn_ok);
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal toast's exact text.
        assertEquals("Неверный формат URL", ShadowToast.getTextOfLatestToast());
        // The refused URL is not saved.
        assertEquals(before, AppPreferences.getLastBaseUrl());
    }
}
