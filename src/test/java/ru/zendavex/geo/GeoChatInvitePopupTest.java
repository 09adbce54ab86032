/*
 * Checks what happens when the app is started from a notification whose deeplink names a chat with
 * entry=invite. Bob creates the chat through the server, and Anna is signed in with the agreement
 * already given. She should first see a popup naming the chat, with the chat itself opened
 * underneath. Its open button then leads to the activity's phone popup, which closes without a
 * toast once a number is submitted. The popup helper reads whichever PopupWindow Robolectric saw
 * last, so each wait checks for a view that belongs to the popup it expects.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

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
import ru.zendavex.utill.AppPreferences;

/** Joining a chat from an invitation shows the invite-a-friend popup, then asks for a phone to invite from. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GeoChatInvitePopupTest {

    @Test
    public void invitationJoinShowsInviteFriendThenPhonePopup() {
        Fixtures.Device bob = Fixtures.person("geo-popup-bob@example.com", "Bob", 1);
        long chat = bob.call("a-gchat", "act", "chat_create", "title", "Friends club").optLong("chat_id");
        Fixtures.signIn("geo-popup-anna@example.com", "Anna", 2);
        AppPreferences.setAnonymousChatAgreed(true);
        // The extras mimic a tapped notification, and the deeplink carries the chat id returned by
        // chat_create.
        Intent push = new Intent().putExtra("isStartedFromNotification", true)
                .putExtra("deeplink", "app://chat?cid=" + chat + "&entry=invite");
        UserHomeActivity home = Geo.start(push);

        // Other popups may be the latest one, so wait until the latest one contains the chat name
        // view that only the invite popup has.
        assertTrue(Fixtures.waitFor(() -> popup() != null && popup().getContentView().findViewById(R.id.alert_chat_name) != null));
        PopupWindow invite = popup();
        assertEquals("Friends club", ((TextView) invite.getContentView().findViewById(R.id.alert_chat_name)).getText().toString());
        // The chat opens behind the popup before its button is pressed.
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatFragment));
        invite.getContentView().findViewById(R.id.open_chat_button).performClick();

        // The phone popup is tracked by the activity's currentPopup, not by the latest-popup
        // helper.
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        ((EditText) home.currentPopup.getContentView().findViewById(R.id.user_phone_number)).setText("+15550001");
        home.currentPopup.getContentView().findViewById(R.id.invite_friends_set_friends).performClick();
        // Submitting a phone number clears currentPopup, and no toast means no error was shown.
        assertTrue(Fixtures.waitFor(() -> home.currentPopup == null));
        assertNull(ShadowToast.getLatestToast());
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
