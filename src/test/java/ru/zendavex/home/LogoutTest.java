/*
 * Walks the exit path: the settings button in the drawer header, the settings screen, the menu's
 * exit item and the confirmation dialog. The test then checks that the home activity finishes,
 * that the local User row is gone, and that the login activity starts after a short delay.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.gamemeet.datingapp.best.date.R;

import java.time.Duration;

import com.activeandroid.sebbia.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SettingsFragment;
import ru.zendavex.ui.UserHomeActivity;

/** "exit" in the settings logs out on the server and returns to the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LogoutTest {

    @Test
    public void exitFromSettingsLogsOut() {
        Fixtures.signIn("logout1@example.com", "Anna", 2);
        UserHomeActivity home = HomeShellTest.openHome();
        // Row 0 is built fresh and its settings button clicked; the settings screen is registered
        // under the edit-profile tag.
        UserHomeActivity.adapter.getView(0, null, UserHomeActivity.adapter.listView).findViewById(R.id.profile_settings).performClick();
        FragmentManager fm = home.getSupportFragmentManager();
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag("ru.zendavex.ui.EditMyProfileFragment") instanceof SettingsFragment));

        // clickMenuItem selects the options-menu item with id 1, which leads to the confirmation
        // dialog.
        shadowOf(home).clickMenuItem(1);
        AlertDialog really = ShadowAlertDialog.getLatestAlertDialog();
        really.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The User table in the local ActiveAndroid database must be empty once logout has
        // completed.
        assertTrue(Fixtures.waitFor(() -> home.isFinishing() && new Select().from(User.class).executeSingle() == null));
        // Advancing the clock 600 ms lets the delayed start of the login screen run before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
