/*
 * Runs the password reminder flow screen by screen, from the login screen through the code screen
 * to the new-password screen. openReminder and askCode chain the activities by taking each started
 * intent from Fixtures.nextStarted and opening it with Fixtures.open, so each screen gets the
 * extras its predecessor set. Codes are read back from TestApp.server by the public login passed
 * to the code screen. The final sign-in check goes straight through the API client.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import ru.zendavex.ui.PasswordReminderMainActivity;
import ru.zendavex.ui.PasswordReminderNewActivity;
import ru.zendavex.ui.PasswordReminderNextActivity;
import ru.zendavex.ui.SplashActivity;

/** A forgotten password is reset with the code the server sent, then the new one signs in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PasswordReminderTest {

    /**
     * The reminder is reached the way a user does: login choice, then the login form, then its
     * password reminder link.
     */
    private static PasswordReminderMainActivity openReminder() {
        LoginMainActivity main = Fixtures.launchToLogin();
        main.findViewById(R.id.login_btn_auth).performClick();
        LoginAuthorizationActivity login = Fixtures.open(Fixtures.nextStarted(main), LoginAuthorizationActivity.class);
        login.findViewById(R.id.login_auth_btn_pwd_remind).performClick();
        return Fixtures.open(Fixtures.nextStarted(login), PasswordReminderMainActivity.class);
    }

    /** The login is sent and the code screen opens for the account's public login. */
    private static PasswordReminderNextActivity askCode(String email) {
        PasswordReminderMainActivity remind = openReminder();
        ((EditText) remind.findViewById(R.id.reminder_login)).setText(email);
        remind.findViewById(R.id.reminderBtn).performClick();
        // The code screen receives the account's public login as its "login" extra.
        return Fixtures.open(Fixtures.nextStarted(remind), PasswordReminderNextActivity.class);
    }

    /**
     * Polls for any toast, then returns the latest, so a toast left from an earlier step must be
     * cleared with ShadowToast.reset before relying on it.
     */
    private static String toast() {
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void reminderAsksForCodeOfThatAccount() {
        Fixtures.person("rita@login.example", "Rita", 2);
        PasswordReminderNextActivity code = askCode("rita@login.example");
        String login = code.getIntent().getStringExtra("login");
        // The public login differs from the email typed and starts with "u"; the login itself is
        // the failure message.
        assertTrue(login, login.startsWith("u"));
        // The server's last code for that login must be four digits.
        assertTrue(TestApp.server.getLastCode(login).matches("\\d{4}"));
    }

    @Test
    public void receivedCodeLetsSetNewPasswordWhichThenSignsIn() {
        Fixtures.person("vera@login.example", "Vera", 2);
        PasswordReminderNextActivity code = askCode("vera@login.example");
        String login = code.getIntent().getStringExtra("login");
        ((EditText) code.findViewById(R.id.reminder_next_code)).setText(TestApp.server.getLastCode(login));
        code.findViewById(R.id.reminder_next_btn_ok).performClick();
        PasswordReminderNewActivity fresh = Fixtures.open(Fixtures.nextStarted(code), PasswordReminderNewActivity.class);

        ((EditText) fresh.findViewById(R.id.reminder_new_pwd1)).setText("newpass9");
        ((EditText) fresh.findViewById(R.id.reminder_new_pwd2)).setText("newpass9");
        fresh.findViewById(R.id.reminder_new_btn_ok).performClick();
        // After the new password is saved, the app moves to the splash screen.
        Intent next = Fixtures.nextStarted(fresh);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The new password signs in, while the old fixture password no longer does.
        assertTrue(LPApplication.getInstance().getApiClient().authorize("vera@login.example", "newpass9", false, false, false, false).success);
        assertFalse(LPApplication.getInstance().getApiClient().authorize("vera@login.example", Fixtures.PASSWORD, false, false, false, false).success);
    }

    @Test
    public void unknownLoginAndWrongCodeAreRefused() {
        PasswordReminderMainActivity remind = openReminder();
        ((EditText) remind.findViewById(R.id.reminder_login)).setText("nobody@login.example");
        remind.findViewById(R.id.reminderBtn).performClick();
        // An unknown login is refused with this message, and no screen opens.
        assertEquals("User not found", toast());
        assertNull(shadowOf(remind).getNextStartedActivity());

        // Olga is created only now, after the unknown-login check.
        Fixtures.person("olga@login.example", "Olga", 2);
        ShadowToast.reset();
        PasswordReminderNextActivity code = askCode("olga@login.example");
        // The entry typed below is whichever of "4321" and "1234" differs from the real code: if
        // the server sent "1234" the test types "4321", otherwise "1234", so the entry is always
        // wrong.
        String right = TestApp.server.getLastCode(code.getIntent().getStringExtra("login"));
        ((EditText) code.findViewById(R.id.reminder_next_code)).setText(right.equals("1234") ? "4321" : "1234");
        code.findViewById(R.id.reminder_next_btn_ok).performClick();
        assertEquals(LPApplication.getInstance().getString(R.string.str_reminder_wrong_code), toast());
        // A wrong code closes the code screen.
        assertTrue(code.isFinishing());
    }

    @Test
    public void differingNewPasswordsAreNotSentAndExitLogsOut() {
        // The new-password screen is opened directly, with no extras from a code step.
        PasswordReminderNewActivity fresh = Fixtures.open(
                new Intent(LPApplication.getInstance(), PasswordReminderNewActivity.class), PasswordReminderNewActivity.class);
        ((EditText) fresh.findViewById(R.id.reminder_new_pwd1)).setText("newpass9");
        ((EditText) fresh.findViewById(R.id.reminder_new_pwd2)).setText("newpass8");
        fresh.findViewById(R.id.reminder_new_btn_ok).performClick();
        // Differing entries produce this message and open no new screen.
        assertEquals(LPApplication.getInstance().getString(R.string.err_new_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fresh).getNextStartedActivity());

        // Exit leads to the login choice screen.
        fresh.findViewById(R.id.reminder_new_btn_exit).performClick();
        assertEquals(LoginMainActivity.class.getName(), Fixtures.nextStarted(fresh).getComponent().getClassName());
    }
}
