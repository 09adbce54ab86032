/*
 * Checks that the long-poll service feeds the open home screen. Robolectric records startService
 * calls without running them, so startPolling takes the recorded intent and starts the service by
 * hand. messagesReachBadge then keeps sending until the badge shows, because the poll sees only
 * what arrives after it registers. One test checks the badge count; the other raises an event
 * popup through a paid gift.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.ui.UserHomeActivity;

/** What the long poll brings (new messages, counters, events) reaches the open home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LiveUpdatesTest {

    /** Starts the long-poll service that the home screen asked for, as Android would. */
    static ServiceController<LongPollingClientService> startPolling() {
        // A one-element array lets the waitFor lambda hand out the intent it found.
        Intent[] started = new Intent[1];
        // Each getNextStartedService call consumes one recorded intent, so any services started
        // earlier are skipped until the long-poll intent comes up.
        assertTrue(Fixtures.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && LongPollingClientService.class.getName().equals(started[0].getComponent().getClassName())));
        // create followed by startCommand, with flags 0 and start id 1, runs the service's start
        // path as the system would.
        return Robolectric.buildService(LongPollingClientService.class, started[0]).create().startCommand(0, 1);
    }

    /** Bob writes until the home screen's badge shows it: the poll registers on its own thread, and
     *  what is sent before that is not in its stream. */
    static void messagesReachBadge(UserHomeActivity home, Fixtures.Device bob, String to) {
        // The counter lives in an array so the lambda can increment it.
        int[] tick = {0};
        assertTrue(Fixtures.waitFor(() -> {
            // A message is sent on the first check and then on every 20th check (0, 20, 40 and so
            // on), which spaces out the retries instead of sending on every check.
            if (tick[0]++ % 20 == 0) bob.call("a-mapi", "snd", to, "msg", "hi");
            return home.messagesBadge.getVisibility() == View.VISIBLE;
        }));
    }

    @Test
    public void messageArrivingWhileHomeIsOpenShowsOnTheBadge() {
        Fixtures.signIn("live1@example.com", "Anna", 2);
        Fixtures.Device bob = Fixtures.person("live2@example.com", "Bob", 1).confirmPhone();
        UserHomeActivity home = HomeShellTest.openHome();
        assertTrue(home.messagesBadge.getVisibility() != View.VISIBLE);

        ServiceController<LongPollingClientService> poll = startPolling();
        try {
            messagesReachBadge(home, bob, "live1@example.com");
            // Any positive count passes, since several messages may have gone out before the badge
            // appeared.
            assertTrue(Integer.parseInt(home.messagesBadge.getText().toString()) > 0);
        } finally {
            // The service is destroyed in finally so it stops even when an assertion fails.
            poll.destroy();
        }
    }

    @Test
    public void eventArrivingWhileHomeIsOpenIsShown() {
        Fixtures.signIn("live3@example.com", "Anna", 2);
        Fixtures.Device bob = Fixtures.person("live4@example.com", "Bob", 1).confirmPhone();
        // The sender gets a balance of 100 so it can pay for the gift below.
        TestApp.server.setBalance("live4@example.com", 100);
        UserHomeActivity home = HomeShellTest.openHome();
        ServiceController<LongPollingClientService> poll = startPolling();
        try {
            messagesReachBadge(home, bob, "live3@example.com");
            // The popup is checked to be absent first, so the popup awaited below can only come
            // from the gift event.
            assertTrue(home.currentPopup == null);
            bob.call("a-mapi_payment", "service", "gift", "login", "live3@example.com", "id", "3", "approve", "1");
            assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()
                    && home.currentPopup.getContentView().findViewById(R.id.receive_gift_user_name) != null));
        } finally {
            // Stops the service even if the gift check fails.
            poll.destroy();
        }
    }
}
