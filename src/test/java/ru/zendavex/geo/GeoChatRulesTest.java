/*
 * Each test prepares chats, messages or bans directly on the test server, then acts through the
 * app and checks the outcome on the server or in the room. Moderator and block actions come from
 * the owner's message menu and show up in the writer's own chat list. A ban set with user_blame
 * makes the app toast the refusal and keep the message out of the list. A karma of 200 lets the
 * photo button start the camera. The chatOf helper returns an empty object when the chat is
 * missing, so the waits built on it keep polling instead of failing on null.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The rules geo chats rest on: who may appoint moderators, what a ban does, and the karma gate on photos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GeoChatRulesTest {

    /** The chat owner's message menu appoints the writer a moderator of the chat. */
    @Test
    public void ownerAppointsModerator() {
        Fixtures.Device bob = Fixtures.person("geo-mod-bob@example.com", "Bob", 1);
        Fixtures.Device anna = Fixtures.signIn("geo-mod-anna@example.com", "Anna", 2);
        String chat = String.valueOf(anna.call("a-gchat", "act", "chat_create", "title", "Anna's club").optLong("chat_id"));
        // Bob writes without subscribing first, and the message still lets Anna reach him through
        // its menu.
        bob.call("a-gchat", "act", "msg_new", "chat_id", chat, "msg", "can I help?", "chat_id_to", "0");
        Geo.home();

        // Anna owns the chat, so her message menu offers set_as_moderator.
        Geo.messageMenu(Geo.room("Anna's club", 1), "can I help?", R.id.set_as_moderator);
        // The flag is read from Bob's own chat list entry; until the entry appears, optInt on the
        // empty object gives 0 and the wait continues.
        assertTrue(Fixtures.waitFor(() -> chatOf(bob, chat).optInt("is_moder") == 1));
    }

    /** The owner's "block" on a message bans its writer: the server refuses their next message. */
    @Test
    public void ownerBlocksWriter() {
        Fixtures.Device bob = Fixtures.person("geo-block-bob@example.com", "Bob", 1);
        Fixtures.Device anna = Fixtures.signIn("geo-block-anna@example.com", "Anna", 2);
        String chat = String.valueOf(anna.call("a-gchat", "act", "chat_create", "title", "Calm place").optLong("chat_id"));
        bob.call("a-gchat", "act", "msg_new", "chat_id", chat, "msg", "spam spam", "chat_id_to", "0");
        Geo.home();

        Geo.messageMenu(Geo.room("Calm place", 1), "spam spam", R.id.block_user);
        // The ban shows in Bob's chat entry.
        assertTrue(Fixtures.waitFor(() -> chatOf(bob, chat).optInt("ban") == 1));
        // The server must refuse Bob's next message; the test expects errno 8 on that refusal.
        assertEquals(8, bob.call("a-gchat", "act", "msg_new", "chat_id", chat, "msg", "more", "chat_id_to", "0").optInt("errno"));
    }

    /** A member banned by the owner gets the server's refusal when writing, and the message is dropped. */
    @Test
    public void bannedMembersMessageIsRefused() {
        Fixtures.Device bob = Fixtures.person("geo-ban-bob@example.com", "Bob", 1);
        String chat = String.valueOf(bob.call("a-gchat", "act", "chat_create", "title", "Strict room").optLong("chat_id"));
        bob.call("a-gchat", "act", "msg_new", "chat_id", chat, "msg", "house rules apply", "chat_id_to", "0");
        Fixtures.Device anna = Fixtures.signIn("geo-ban-anna@example.com", "Anna", 2);
        anna.call("a-gchat", "act", "chat_subscr", "chat_id", chat);
        // Anna's user id is taken from her chat list entry, since user_blame needs an id and not a
        // login.
        long annaId = chatOf(anna, chat).optLong("user_id");
        // The owner bans Anna through the server before she opens the room.
        bob.call("a-gchat", "act", "user_blame", "chat_id", chat, "user_id", String.valueOf(annaId));
        Geo.home();

        GeoChatFragment room = Geo.room("Strict room", 1);
        // The menu is only opened here; Anna is not the owner, so the moderator item must be
        // missing.
        assertNull("only the owner appoints moderators",
                Geo.messageMenu(room, "house rules apply").getMenu().findItem(R.id.set_as_moderator));
        ((EditText) room.getView().findViewById(R.id.chat_send_te_message_send)).setText("let me in");
        room.getView().findViewById(R.id.chat_send_btn_send).performClick();
        assertTrue(Fixtures.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("You are banned in this chat", ShadowToast.getTextOfLatestToast());
        // The refused message is dropped, so the list stays at Bob's single message.
        assertTrue(Fixtures.waitFor(() -> room.getMessagesAdapter().getCount() == 1));
    }

    /** At the karma threshold a photo may be posted: the camera opens instead of the need-more-karma popup. */
    @Test
    public void karmaAtThresholdOpensCamera() {
        // Permissions are granted so the camera can open without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fixtures.Device bob = Fixtures.person("geo-cam-bob@example.com", "Bob", 1);
        bob.call("a-gchat", "act", "chat_create", "title", "Photo wall");
        // 200 is the karma level the test treats as the threshold, so Anna stands exactly at it.
        Geo.signInWithKarma("geo-cam-anna@example.com", "Anna", 2, 200);
        UserHomeActivity home = Geo.home();

        Geo.room("Photo wall", 0).getView().findViewById(R.id.btn_attach_from_photo).performClick();
        // The photo button must start the image capture activity.
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No popup, so the need-more-karma prompt was not shown.
        assertNull(home.currentPopup);
    }

    /** The chat as the person's own chat list gives it. */
    private static JSONObject chatOf(Fixtures.Device who, String chatId) {
        // Type 1 lists the chats the person belongs to, as the other tests read it.
        JSONArray chats = who.call("a-gchat", "act", "chat_list", "type", "1").optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            if (chatId.equals(chats.optJSONObject(i).optString("chat_id"))) return chats.optJSONObject(i);
        }
        // Returning an empty object instead of null lets callers use optInt and optLong directly.
        return new JSONObject();
    }
}
