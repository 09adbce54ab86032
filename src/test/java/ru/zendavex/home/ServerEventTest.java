/*
 * Checks how server events found in the signed-in user's profile are presented on the home screen
 * and answered. Each test sets up events through calls from a second device or through
 * TestApp.server, then authorizes the API client directly as the receiving user and opens home
 * through HomeShellTest. The home activity exposes the popup it is showing as currentPopup. Tests
 * tap its buttons and then poll the receiving user's events list to see what the server still
 * holds.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.MessagesTabsFragment2;
import ru.zendavex.ui.UserHomeActivity;

/** A server event in the profile is shown as a popup, and answering it confirms it on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ServerEventTest {

    @Test
    public void giftEventPopupAcceptedOpensMessages() {
        // Both users are made with Fixtures.person; Anna's session is set up separately below,
        // after the events exist.
        Fixtures.Device anna = Fixtures.person("event1@example.com", "Anna", 2);
        Fixtures.Device bob = Fixtures.person("event2@example.com", "Bob", 1);
        TestApp.server.setBalance("event2@example.com", 100);
        // A gift from Bob with approve 1 leaves one event in Anna's profile; errno 0 confirms the
        // payment went through.
        assertEquals(0, bob.call("a-mapi_payment", "service", "gift", "login", "event1@example.com", "id", "1", "approve", "1").optInt("errno"));
        // Authorizing only after the gift is sent means the event already exists when the home
        // screen opens as Anna.
        assertTrue(HomeShellTest.api().authorize("event1@example.com", Fixtures.PASSWORD, false, false, false, false).success);

        UserHomeActivity home = HomeShellTest.openHome();
        // The popup is shown asynchronously, so the test polls until it is both set and showing.
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        View popup = home.currentPopup.getContentView();
        // The gift popup names the sender.
        assertEquals("Bob", ((TextView) popup.findViewById(R.id.receive_gift_user_name)).getText().toString());

        // Accepting must both switch to the messages fragment and confirm the event.
        popup.findViewById(R.id.btn_accept_dating_request).performClick();
        FragmentManager fm = home.getSupportFragmentManager();
        assertTrue(Fixtures.waitFor(() -> fm.findFragmentByTag(UserHomeActivity.classNameSecond) instanceof MessagesTabsFragment2));
        // Zero events left shows the accept answered the gift's event on the server.
        assertTrue(Fixtures.waitFor(() -> anna.call("a-myprofile").optJSONArray("events").length() == 0));
    }

    @Test
    public void eventsAreAnsweredOneAfterAnother() throws Exception {
        Fixtures.Device anna = Fixtures.person("event3@example.com", "Anna", 2);
        Fixtures.Device bob = Fixtures.person("event4@example.com", "Bob", 1);
        // A webpage event with alert 1 is queued before the gift, so Anna has two events when home
        // opens.
        TestApp.server.addEvent("event3@example.com", new JSONObject().put("type", "webpage").put("alert", 1).put("msg", "Welcome back"));
        TestApp.server.setBalance("event4@example.com", 100);
        // The errno is not checked here; the first test already covers that the gift payment
        // succeeds.
        bob.call("a-mapi_payment", "service", "gift", "login", "event3@example.com", "id", "2", "approve", "1");
        assertTrue(HomeShellTest.api().authorize("event3@example.com", Fixtures.PASSWORD, false, false, false, false).success);

        UserHomeActivity home = HomeShellTest.openHome();
        // the notice is shown as a toast and confirmed, then the gift comes up
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        // The notice's message text reaches the user as the latest toast.
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        // Two events minus the confirmed notice leaves one, the gift's, still on the server while
        // its popup is showing.
        assertEquals(1, anna.call("a-myprofile").optJSONArray("events").length());

        // declining deletes the gift's event on the server
        home.currentPopup.getContentView().findViewById(R.id.btn_back).performClick();
        assertTrue(Fixtures.waitFor(() -> anna.call("a-myprofile").optJSONArray("events").length() == 0));
        // With no further event, currentPopup is cleared to null after the decline.
        assertTrue(Fixtures.waitFor(() -> home.currentPopup == null));
    }

    /** A dating request's popup shows, and once it is closed the geo chat invite behind it shows too. */
    @Test
    public void datingRequestThenInviteBothShow() {
        Fixtures.Device anna = Fixtures.person("event5@example.com", "Anna", 2);
        Fixtures.Device bob = Fixtures.person("event6@example.com", "Bob", 1);
        // Bob creates a geo chat; its id is passed as a string to the following calls.
        String chat = String.valueOf(bob.call("a-gchat", "act", "chat_create", "title", "Evening walk").optLong("chat_id"));
        // Anna's user id is taken from her own msg_get response on that chat, and the dating and
        // invite calls address her by it.
        String annaId = String.valueOf(anna.call("a-gchat", "act", "msg_get", "chat_id", chat).optLong("user_id"));
        bob.call("a-gchat", "act", "user_dating", "chat_id", chat, "user_id", annaId);
        // The invite names the same chat as chat_id_to, so both popups show the same title.
        bob.call("a-gchat", "act", "user_invite", "chat_id", chat, "user_id", annaId, "chat_id_to", chat);
        assertTrue(HomeShellTest.api().authorize("event5@example.com", Fixtures.PASSWORD, false, false, false, false).success);

        UserHomeActivity home = HomeShellTest.openHome();
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        // The first popup is the dating request, carrying the chat's title.
        assertEquals("Evening walk", ((TextView) home.currentPopup.getContentView().findViewById(R.id.dating_request_chat_title)).getText().toString());
        home.currentPopup.getContentView().findViewById(R.id.btn_back).performClick();

        // The wait is for a popup holding invite_to_chat_name, which tells the invite apart from
        // the dating popup it replaces.
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.getContentView().findViewById(R.id.invite_to_chat_name) != null));
        assertEquals("Evening walk", ((TextView) home.currentPopup.getContentView().findViewById(R.id.invite_to_chat_name)).getText().toString());
        // One event is still on the server while the invite popup waits for an answer.
        assertEquals(1, anna.call("a-myprofile").optJSONArray("events").length());
    }
}
