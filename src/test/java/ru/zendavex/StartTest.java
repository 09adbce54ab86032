package ru.zendavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.ui.IntroActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;

/** The first launch shows the intro; finishing it goes through the start again to the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StartTest {

    /** Runs the main looper until the activity starts another one (the start waits on the server). */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // Allows 20 seconds per hop because the launcher waits on the server; it returns null on
        // timeout.
        long until = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < until) {
            // Runs main-thread work first, then checks for a started activity and sleeps 50 ms
            // before the next try.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firstLaunchGoesThroughIntroToLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intro = nextStarted(splash);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // Clicking the skip button must lead back through the launcher, not straight to login.
        introActivity.findViewById(R.id.skip_intro_btn).performClick();
        Intent again = nextStarted(introActivity);
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());

        // The second launcher run gets the intent the intro sent, as Android would pass it.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, again).setup().get();
        Intent login = nextStarted(second);
        // A timeout gives a readable failure here instead of failing on the null intent.
        assertNotNull("the start reached no screen after the intro", login);
        assertEquals(LoginMainActivity.class.getName(), login.getComponent().getClassName());
    }
}
