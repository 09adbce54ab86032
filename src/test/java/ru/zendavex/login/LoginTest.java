package ru.zendavex.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.LoginAuthorizationActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.UserHomeActivity;

/** A4: logging in with login and password opens the home screen with that user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LoginTest {

    @Test
    public void loginWithPasswordOpensHome() {
        Fixtures.person("anna@example.com", "Anna", 2);
        LoginMainActivity main = Fixtures.launchToLogin();
        main.findViewById(R.id.login_btn_auth).performClick();
        LoginAuthorizationActivity screen = Fixtures.open(Fixtures.nextStarted(main), LoginAuthorizationActivity.class);
        ((EditText) screen.findViewById(R.id.user_login)).setText("anna@example.com");
        ((EditText) screen.findViewById(R.id.user_password)).setText(Fixtures.PASSWORD);
        screen.findViewById(R.id.login_auth_btn_ok).performClick();

        Intent next = Fixtures.nextStarted(screen);
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Anna", LPApplication.getInstance().getApiClient().getCurrentUser().name);
    }
}
