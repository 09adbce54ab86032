/*
 * Checks the view_user_profile item of a message's menu. Bob's karma is set to 57 on the server,
 * then he creates a chat and writes in it. Anna opens his profile from that message, and it must
 * show his karma through the app's format string. Its request button must leave Bob a dating event
 * that names the chat.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.GeoChatUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;

/** A writer's profile from the message menu shows their karma and sends them a dating request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GeoChatMemberTest {

    @Test
    public void memberProfileSendsDatingRequest() throws Exception {
        Fixtures.Device bob = Fixtures.person("geo-member-bob@example.com", "Bob", 1);
        // Set before the profile is fetched, so the screen has a known value to show.
        TestApp.server.setKarma("geo-member-bob@example.com", 57);
        String chat = String.valueOf(bob.call("a-gchat", "act", "chat_create", "title", "Member hall").optLong("chat_id"));
        bob.call("a-gchat", "act", "msg_new", "chat_id", chat, "msg", "who wants to talk?", "chat_id_to", "0");
        Fixtures.signIn("geo-member-anna@example.com", "Anna", 2);
        Geo.home();

        Geo.messageMenu(Geo.room("Member hall", 1), "who wants to talk?", R.id.view_user_profile);
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatUserProfileFragment));
        TextView karma = UserHomeActivity.currentFragment.getView().findViewById(R.id.carma_value);
        // The expected text is built from the same string resource and value, so the check does
        // not depend on the resource's wording.
        String expected = LPApplication.getInstance().getString(R.string.str_other_profile_karma, 57);
        assertTrue(Fixtures.waitFor(() -> expected.equals(karma.getText().toString())));

        UserHomeActivity.currentFragment.getView().findViewById(R.id.request_person_button).performClick();
        assertTrue(Fixtures.waitFor(() -> Geo.event(bob, "dating") != null));
        // The dating request records the chat it was sent from.
        assertEquals(Long.parseLong(chat), Geo.event(bob, "dating").getJSONObject("chat").optLong("chat_id"));
    }
}
