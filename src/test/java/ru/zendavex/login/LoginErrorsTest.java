/*
 * Checks the client-side and server-side refusals on the login form, reading each outcome from the
 * toast it shows. The same screen is used for both attempts, with the toast record reset in
 * between.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.LoginAuthorizationActivity;
import ru.zendavex.ui.LoginMainActivity;

/** Login rules: a wrong password is counted against the server's limit, an empty one is never sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LoginErrorsTest {

    /**
     * Polls until any toast exists and returns the latest; the wait's result is not checked, so a
     * missing toast gives null and fails the comparison in the caller.
     */
    private static String toast() {
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void wrongPasswordShowsAttemptsAndEmptyOneIsNotSent() {
        // The account must exist so the second attempt fails only on the password.
        Fixtures.person("ivan@login.example", "Ivan", 1);
        LoginMainActivity main = Fixtures.launchToLogin();
        main.findViewById(R.id.login_btn_auth).performClick();
        LoginAuthorizationActivity screen = Fixtures.open(Fixtures.nextStarted(main), LoginAuthorizationActivity.class);
        ((EditText) screen.findViewById(R.id.user_login)).setText("ivan@login.example");
        ((EditText) screen.findViewById(R.id.user_password)).setText("");
        screen.findViewById(R.id.login_auth_btn_ok).performClick();
        // The empty password is turned away with the app's own string resource message.
        assertEquals(LPApplication.getInstance().getString(R.string.err_username_password_null), toast());

        // Without the reset, toast() would return the previous message at once.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.user_password)).setText("wrong-one");
        screen.findViewById(R.id.login_auth_btn_ok).performClick();
        // The first wrong password counts as attempt 1 of 5.
        assertEquals("Wrong login or password 1 from 5", toast());
        // A failed login starts no screen and keeps this one open.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
