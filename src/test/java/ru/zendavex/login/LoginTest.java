/*
 * Creates an account, logs in through Fixtures.logIn and checks both the screen that follows and
 * the user the API client now holds.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

/** Logging in with login and password opens the home screen with that user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LoginTest {

    @Test
    public void loginWithPasswordOpensHome() {
        Fixtures.person("anna@example.com", "Anna", 2);
        // logIn returns the intent started after the login.
        Intent next = Fixtures.logIn("anna@example.com");
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
        // The current user's name comes from the account created above.
        assertEquals("Anna", LPApplication.getInstance().getApiClient().getCurrentUser().name);
    }
}
