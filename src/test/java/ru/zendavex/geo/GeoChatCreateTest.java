/*
 * Drives the geo chat form through the home screen and checks the result both in the app and on
 * the test server. The first test opens the form from the chat list's create button and applies
 * it, expecting the new chat to open as the user's own. The second test creates a chat directly
 * through the server, opens the form from that chat's row and renames it. It then checks on the
 * server that the same chat id now carries the new title.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.GeoChatCreateFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The create button opens the form; applying it creates the chat and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GeoChatCreateTest {

    @Test
    public void createChatOpensIt() {
        // Signing in comes first because Geo.home only opens the home screen of an app that is
        // already signed in.
        Fixtures.signIn("geo-create-anna@example.com", "Anna", 2);
        UserHomeActivity home = Geo.home();
        Geo.tabs().getView().findViewById(R.id.create_geo_chat).performClick();
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatCreateFragment));
        ((EditText) UserHomeActivity.currentFragment.getView().findViewById(R.id.geo_chat_name)).setText("Night owls");
        // The form has no button of its own in this test, so applying goes through the activity's
        // action bar menu item with id 1, built for the form screen.
        Geo.selectMenuItem(home, 1);

        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatFragment));
        assertEquals("Night owls", ((GeoChatFragment) UserHomeActivity.currentFragment).getGeoChat().title);
        // The chat must open as one the user owns, not only with a matching title.
        assertTrue(((GeoChatFragment) UserHomeActivity.currentFragment).getGeoChat().own);
    }

    /** The edit button on my own chat's row opens the form filled in; applying it renames the chat. */
    @Test
    public void editOwnChatRenamesIt() {
        Fixtures.Device anna = Fixtures.signIn("geo-edit-anna@example.com", "Anna", 2);
        // The chat is made through the server, so it must appear on the MY page before its row can
        // be found.
        String chat = String.valueOf(anna.call("a-gchat", "act", "chat_create", "title", "Draft name").optLong("chat_id"));
        UserHomeActivity home = Geo.home();
        Geo.rowView(Geo.tabs(), Geo.MY, "Draft name").findViewById(R.id.geo_chat_edit_button).performClick();
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatCreateFragment));
        EditText name = UserHomeActivity.currentFragment.getView().findViewById(R.id.geo_chat_name);
        // The form must open already filled in with the chat's current name.
        assertEquals("Draft name", name.getText().toString());
        name.setText("Final name");
        Geo.selectMenuItem(home, 1);

        // Wait until the server itself reports the new title on Anna's first listed chat, not only
        // the app's view of it.
        assertTrue(Fixtures.waitFor(() -> "Final name".equals(anna.call("a-gchat", "act", "chat_list", "type", "1")
                .optJSONArray("chats").optJSONObject(0).optString("title"))));
        // The same chat_id shows that the form renamed the existing chat rather than creating a
        // second one.
        assertEquals(chat, anna.call("a-gchat", "act", "chat_list", "type", "1").optJSONArray("chats").optJSONObject(0).optString("chat_id"));
    }
}
