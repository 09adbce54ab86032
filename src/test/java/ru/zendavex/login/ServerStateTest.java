/*
 * Signs a user in and runs the splash screen until it reaches home, then makes the app's init
 * request fail and checks which screen opens next. One test removes the active network and the
 * other switches the shared test server to maintenance. `retry()` taps the retry button on each
 * error screen. While offline, retry starts nothing until the saved network info is restored, and
 * then it goes home. The maintenance stub instead restarts the splash screen, which then goes
 * home. The test server's maintenance flag is shared state, so it is reset in a `finally` block.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.NoConnectionActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WorksOnServerStub;
import ru.zendavex.utill.AppPreferences;

/** Losing the network or a server in maintenance shows a screen whose retry starts over and goes home. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ServerStateTest {

    /**
     * Finds the retry button by position, as the second child of the first view under the content
     * frame, so reordering either error layout breaks both tests.
     */
    private static void retry(android.app.Activity screen) {
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
    }

    @Test
    public void offlineShowsNoConnectionAndRetryGoesHomeOnceOnline() {
        Fixtures.signIn("omar@login.example", "Omar", 1);
        AppPreferences.markIntroShown();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This first start has to reach home, so the session is known to work before the failure
        // is provoked.
        assertEquals(UserHomeActivity.class.getName(), Fixtures.nextStarted(splash).getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) LPApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the app sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        LPApplication.getInstance().getApiClient().requestMapiInit();
        Intent next = Fixtures.nextStarted(splash);
        NoConnectionActivity screen = Fixtures.open(next, NoConnectionActivity.class);

        retry(screen);
        // Still offline, so tapping retry must start no activity at all.
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);
        retry(screen);
        // Once the network is back, the same retry button leads straight to home.
        assertEquals(UserHomeActivity.class.getName(), Fixtures.nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void maintenanceShowsStubAndRetryStartsAgain() {
        Fixtures.signIn("mark@login.example", "Mark", 1);
        AppPreferences.markIntroShown();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(UserHomeActivity.class.getName(), Fixtures.nextStarted(splash).getComponent().getClassName());
        TestApp.server.setMaintenance(true);
        try {
            LPApplication.getInstance().getApiClient().requestMapiInit();
            WorksOnServerStub stub = Fixtures.open(Fixtures.nextStarted(splash), WorksOnServerStub.class);
            // Maintenance is turned off before the retry, so the restarted start-up can succeed.
            TestApp.server.setMaintenance(false);
            retry(stub);
            // Retry from the stub does not go home directly; it starts the splash screen again,
            // and that splash then reaches home.
            SplashActivity again = Fixtures.open(Fixtures.nextStarted(stub), SplashActivity.class);
            assertEquals(UserHomeActivity.class.getName(), Fixtures.nextStarted(again).getComponent().getClassName());
        } finally {
            TestApp.server.setMaintenance(false);
        }
    }
}
