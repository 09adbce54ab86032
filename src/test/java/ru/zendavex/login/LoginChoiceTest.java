/*
 * Checks the buttons of the login choice screen by the activities they start for a result.
 * Registration is checked by its intent and request code. The network sign-in buttons are each
 * answered with a cancelled result, after which the screen must start nothing more and stay open.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.LoginCreateUserActivity;
import ru.zendavex.ui.LoginMainActivity;

/** The login choice screen opens registration; a network sign-in that comes back cancelled leaves it open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LoginChoiceTest {

    @Test
    public void registerRouteOpensFormAndCancelledSignInsStay() {
        LoginMainActivity main = Fixtures.launchToLogin();
        main.findViewById(R.id.login_btn_create_new).performClick();
        ShadowActivity.IntentForResult reg = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginCreateUserActivity.class.getName(), reg.intent.getComponent().getClassName());
        // Registration is started with request code 1.
        assertEquals(1, reg.requestCode);

        while (shadowOf(main).getNextStartedActivityForResult() != null) ; // the launcher's start of this screen
        // Facebook is tapped through its wrapper view.
        for (int button : new int[]{R.id.login_btn_login_google, R.id.login_btn_login_vkontakte, R.id.login_btn_login_facebook_wrapper}) {
            main.findViewById(button).performClick();
            ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
            // A cancelled result with no data, as when the user backs out of the network sign-in.
            shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
            // Null means the cancel led to no follow-up screen.
            assertNull(shadowOf(main).getNextStartedActivityForResult());
        }
        assertFalse(main.isFinishing());
    }
}
