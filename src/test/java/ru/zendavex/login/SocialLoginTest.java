/*
 * Drives network sign-in by building the intent the login screen would send, carrying a network
 * number, a token, an empty user id and an expiry. An unknown token leads to the registration form
 * with the login row hidden, then the city step flagged `social_auth`, then home. A token that
 * another device already tied to a registered account leads straight home with `RESULT_OK`. A web
 * flow that has no network page closes with `RESULT_CANCELED`.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.LoginCreateUserActivity;
import ru.zendavex.ui.LoginCreateUserLocationActivity;
import ru.zendavex.ui.LoginSocialAuthorizationActivity;
import ru.zendavex.ui.UserHomeActivity;

/** A network token (as the login screen hands it on) leads a new user through registration, a known one home. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SocialLoginTest {

    /** What LoginMainActivity starts when the Facebook SDK reports a token. */
    private static LoginSocialAuthorizationActivity facebook(String token) {
        // Brings the app to its login screen first, as in a real start, before the authorization
        // activity is launched on top.
        Fixtures.launchToLogin();
        Intent intent = new Intent(LPApplication.getInstance(), LoginSocialAuthorizationActivity.class)
                .putExtra("social", 2).putExtra("token", token).putExtra("user_id", "").putExtra("expires_in", "3600000");
        // `setup()` runs the activity through its lifecycle to resumed, which starts the token
        // exchange with the server.
        return Robolectric.buildActivity(LoginSocialAuthorizationActivity.class, intent).setup().get();
    }

    @Test
    public void newNetworkUserRegistersThroughFormAndCity() {
        LoginSocialAuthorizationActivity social = facebook("fb-new-1");
        LoginCreateUserActivity form = Fixtures.open(Fixtures.nextStarted(social), LoginCreateUserActivity.class);
        // A network sign-in has no login to type, so the form hides that row.
        assertEquals(View.GONE, form.findViewById(R.id.userCreateLoginRow).getVisibility());
        ((EditText) form.findViewById(R.id.userCreateNickname)).setText("Zoe");
        ((EditText) form.findViewById(R.id.userBirthday)).setText("7/8/1993");
        // The nickname and birthday filled in above are the only fields this path needs before the
        // form moves on to the city step.
        form.findViewById(R.id.login_create_new_btn_ok).performClick();
        LoginCreateUserLocationActivity step = Fixtures.open(Fixtures.nextStarted(form), LoginCreateUserLocationActivity.class);
        // The flag tells the city step that this registration came from a network token.
        assertTrue(step.getIntent().getBooleanExtra("social_auth", false));
        // Types "Riv" into the city search and picks the first match, using the helper shared with
        // `RegistrationTest`.
        RegistrationTest.pickFirstCity(step, "Riv");
        step.findViewById(R.id.login_enter_location_btn_ok).performClick();
        assertEquals(UserHomeActivity.class.getName(), Fixtures.nextStarted(step).getComponent().getClassName());
        // The name typed in the form becomes the current user's name once registration finishes.
        assertEquals("Zoe", LPApplication.getInstance().getApiClient().getCurrentUser().name);
    }

    @Test
    public void knownNetworkUserGoesHome() {
        // A separate device session ties token fb-known-1 to an account and registers it with full
        // profile fields, so the app later meets an existing user.
        Fixtures.Device other = new Fixtures.Device("nina");
        other.call("a-oauth_token/", "osys", "4", "access_token", "fb-known-1");
        other.call("a-register", "name", "Nina", "pol", "2", "bday", "1", "bmonth", "2", "byear", "1995",
                "looksex", "1", "purp", "1", "country", "1", "region", "11", "city", "101", "conditions", "1");

        LoginSocialAuthorizationActivity social = facebook("fb-known-1");
        Intent next = Fixtures.nextStarted(social);
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
        // The activity reports success to its caller as well as opening home.
        assertEquals(Activity.RESULT_OK, shadowOf(social).getResultCode());
    }

    @Test
    public void webFlowWithoutNetworkPageClosesCancelled() {
        Fixtures.launchToLogin();
        Intent intent = new Intent(LPApplication.getInstance(), LoginSocialAuthorizationActivity.class)
                .putExtra("usewebauth", true).putExtra("social", 1);
        LoginSocialAuthorizationActivity social = Robolectric.buildActivity(LoginSocialAuthorizationActivity.class, intent).setup().get();
        // Polls until the activity finishes, since it closes asynchronously.
        assertTrue(Fixtures.waitFor(social::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(social).getResultCode());
    }
}
