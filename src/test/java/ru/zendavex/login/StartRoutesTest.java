/*
 * With a saved session and the intro already seen, starting from a web profile link opens home.
 * The link's last path segment is passed on as a `deeplink` extra in the app's own URL scheme.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;

/** A kept session opens home, with a web link to a profile turned into the app's own link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StartRoutesTest {

    /**
     * Marks the intro as shown so the splash does not route to it, then launches the splash with
     * the given intent and returns whatever it starts.
     */
    private static Intent start(Intent launch) {
        AppPreferences.markIntroShown();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        return Fixtures.nextStarted(splash);
    }

    @Test
    public void keptSessionWithWebLinkOpensHomeOnThatProfile() {
        Fixtures.signIn("pavel@login.example", "Pavel", 1);
        Intent next = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page/u1234")));
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
        // Example: /page/u1234 becomes `<scheme>://user/view?login=u1234`, with the scheme read
        // from resources.
        assertEquals(LPApplication.getInstance().getString(R.string.deep_link_scheme) + "://user/view?login=u1234",
                next.getStringExtra("deeplink"));
    }
}
