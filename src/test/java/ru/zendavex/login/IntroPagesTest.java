/*
 * Walks the intro pager to its end with the next button and checks the last page's buttons and
 * where finish leads. Each tap is followed by idling the main looper, so the page change has been
 * applied before the current item is read.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.IntroActivity;
import ru.zendavex.ui.SplashActivity;

/** "next" pages through the intro; the last page trades skip and next for finish, which starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class IntroPagesTest {

    @Test
    public void nextReachesLastPageWhoseFinishStartsApp() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // Four taps move from index 0 to index 4, the page where finish replaces skip and next.
        for (int page = 1; page <= 4; page++) {
            intro.findViewById(R.id.next_page_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.VISIBLE, intro.findViewById(R.id.finish_intro_btn).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.skip_intro_btn).getVisibility());
        intro.findViewById(R.id.finish_intro_btn).performClick();
        // Fixtures.nextStarted gives the intent the intro started, which must target the splash
        // screen.
        assertEquals(SplashActivity.class.getName(), Fixtures.nextStarted(intro).getComponent().getClassName());
    }
}
