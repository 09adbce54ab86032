/*
 * Covers the "invite" item in a message's menu. Bob creates a chat and writes in it through the
 * server. Anna creates her own chat and subscribes to Bob's, then opens his room and asks to
 * invite the writer. The invite screen must list Anna's chat, and its invite button must leave Bob
 * a gcinvite event that points at that chat.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.GeoChatInviteFragment;
import ru.zendavex.ui.UserHomeActivity;

/** A message's "invite" lists my other chats; inviting its writer into one sends them the invitation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GeoChatInviteTest {

    @Test
    public void inviteWriterIntoMyOtherChat() throws Exception {
        Fixtures.Device bob = Fixtures.person("geo-inv-bob@example.com", "Bob", 1);
        String bobsChat = String.valueOf(bob.call("a-gchat", "act", "chat_create", "title", "Bob's bench").getLong("chat_id"));
        bob.call("a-gchat", "act", "msg_new", "chat_id", bobsChat, "msg", "anyone here?", "chat_id_to", "0");
        Fixtures.Device anna = Fixtures.signIn("geo-inv-anna@example.com", "Anna", 2);
        String annasChat = String.valueOf(anna.call("a-gchat", "act", "chat_create", "title", "Anna's corner").getLong("chat_id"));
        // Anna joins Bob's chat through the server, so she opens the room as a member.
        anna.call("a-gchat", "act", "chat_subscr", "chat_id", bobsChat);
        Geo.home();

        GeoChatFragment room = Geo.room("Bob's bench", 1);
        // Waits for both members to be counted before the menu is opened; the result is not
        // asserted.
        Fixtures.waitFor(() -> room.getMessagesAdapter().participantCount == 2);
        Geo.messageMenu(room, "anyone here?", R.id.invite_user);
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatInviteFragment));

        ListView chats = UserHomeActivity.currentFragment.getView().findViewById(R.id.myGeoChatList);
        // findViewById on the list returns the first matching row, so this waits until at least
        // one chat row is drawn.
        assertTrue(Fixtures.waitFor(() -> chats.findViewById(R.id.geo_chat_invite_button) != null));
        // That first row must be Anna's own chat.
        assertEquals("Anna's corner", ((TextView) chats.findViewById(R.id.geo_chat_invite_title)).getText().toString());
        chats.findViewById(R.id.geo_chat_invite_button).performClick();

        // The invitation is checked on Bob's side, as the newest gcinvite event in his profile.
        assertTrue(Fixtures.waitFor(() -> Geo.event(bob, "gcinvite") != null));
        assertEquals(Long.parseLong(annasChat), Geo.event(bob, "gcinvite").getJSONObject("chat_to").getLong("chat_id"));
    }
}
