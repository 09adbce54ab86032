/*
 * Checks two room actions against the test server. In the first, Anna reads Bob's message in a
 * room and sends a reply without having joined. The app then marks her subscribed, and Bob's fetch
 * returns her reply first. In the second, Anna is already subscribed through the server and leaves
 * from the action bar avatar's menu after confirming. Afterwards the room reports her unsubscribed
 * and her chat list on the server is empty.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;

/** A chat opened from the list shows its messages, and a message typed in it reaches the others. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GeoChatRoomTest {

    @Test
    public void openChatReadAndSend() throws Exception {
        Fixtures.Device bob = Fixtures.person("geo-room-bob@example.com", "Bob", 1);
        String chatId = String.valueOf(bob.call("a-gchat", "act", "chat_create", "title", "Room talk").getLong("chat_id"));
        bob.call("a-gchat", "act", "msg_new", "chat_id", chatId, "msg", "hello all", "chat_id_to", "0");
        Fixtures.signIn("geo-room-anna@example.com", "Anna", 2);
        Geo.home();
        // Geo.room waits until exactly one message has loaded.
        GeoChatFragment room = Geo.room("Room talk", 1);
        assertEquals("hello all", room.getMessagesAdapter().getMessage(0).msg);

        ((EditText) room.getView().findViewById(R.id.chat_send_te_message_send)).setText("hi there");
        room.getView().findViewById(R.id.chat_send_btn_send).performClick();
        // Anna was not a member, so sending has to subscribe her, and the wait covers that server
        // round trip.
        assertTrue(Fixtures.waitFor(() -> room.getGeoChat().subscribed));
        JSONObject got = bob.call("a-gchat", "act", "msg_get", "chat_id", chatId, "offset", "0", "limit", "50");
        // With offset 0 the test expects the newest message first, so index 0 is Anna's reply, not
        // Bob's earlier message.
        assertEquals("hi there", got.getJSONArray("messages").getJSONObject(0).getString("msg"));
    }

    /** The avatar menu in the room's action bar leaves the chat after the confirmation. */
    @Test
    public void leaveChatFromAvatarMenu() {
        Fixtures.Device bob = Fixtures.person("geo-leave-bob@example.com", "Bob", 1);
        String chatId = String.valueOf(bob.call("a-gchat", "act", "chat_create", "title", "Quiet room").optLong("chat_id"));
        Fixtures.Device anna = Fixtures.signIn("geo-leave-anna@example.com", "Anna", 2);
        anna.call("a-gchat", "act", "chat_subscr", "chat_id", chatId);
        UserHomeActivity home = Geo.home();
        // The chat has no messages, so the room is opened waiting for a count of 0.
        GeoChatFragment room = Geo.room("Quiet room", 0);
        assertTrue(Fixtures.waitFor(() -> room.getGeoChat().subscribed));

        // The menu is built for the room screen but no item is selected, because the avatar is
        // inside item 1's action view.
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        menu.findItem(1).getActionView().findViewById(R.id.geoChatAvatar).performClick();
        assertTrue(Fixtures.waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item's listener is called directly with the leave item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.geo_chat_leave_chat));
        // Leaving asks for confirmation first, and the positive button confirms it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Fixtures.waitFor(() -> !room.getGeoChat().subscribed));
        // Anna's type 1 chat list on the server must now be empty.
        assertEquals(0, anna.call("a-gchat", "act", "chat_list", "type", "1").optJSONArray("chats").length());
    }
}
