/*
 * Checks that the home screen saves on leave and resends on resume. One test edits the cached
 * current user, raises the profile-changed flag, pauses the activity and watches both the server
 * and the flag. The other two store an unsent ChatMessage in the local database before home opens.
 * One checks that the message is delivered and then marked sent; the other checks that it is
 * deleted when the recipient's account is gone.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.UserHomeActivity;

/** The home screen saves a changed profile and sends chat messages left unsent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AutosaveTest {

    @Test
    public void changedStatusIsSavedWhenHomeIsLeft() {
        Fixtures.Device anna = Fixtures.signIn("save1@example.com", "Anna", 2);
        ActivityController<UserHomeActivity> home = HomeShellTest.launch(null);
        HomeShellTest.api().getCurrentUser().status = "Out for coffee";
        // The flag marks the profile as changed; after the pause the test waits for the server to
        // hold the new status and for the flag to drop back to false.
        LPApplication.getInstance().setProfileChanged(true);

        home.pause();
        assertTrue(Fixtures.waitFor(() -> "Out for coffee".equals(anna.call("a-myprofile").optString("status"))));
        assertTrue(Fixtures.waitFor(() -> !LPApplication.getInstance().isProfileChanged()));
    }

    @Test
    public void unsentMessageIsSentOnResume() {
        Fixtures.signIn("save2@example.com", "Anna", 2).confirmPhone();
        Fixtures.Device bob = Fixtures.person("save3@example.com", "Bob", 1);
        OtherUser to = HomeShellTest.api().getOtherUser("save3@example.com");
        ChatMessage left = new ChatMessage();
        left.type = 1;
        left.text = "sent later";
        left.timestamp = System.currentTimeMillis() / 1000;
        // The message carries an explicit muid, which is also used as its mid.
        left.muid = 2000000001L;
        left.mid = left.muid;
        left.sent = false;
        left.otherUser = to;
        // save writes the message to the local database, where the home screen is expected to find
        // it when it resumes.
        left.save();

        HomeShellTest.openHome();
        assertTrue(Fixtures.waitFor(() -> {
            // The recipient's history with the sender must hold exactly one message with this
            // text, so a double send would also fail.
            JSONArray got = bob.call("a-mapi", "gmh", "save2@example.com").optJSONArray("messages");
            return got != null && got.length() == 1 && "sent later".equals(got.optJSONObject(0).optString("msg"));
        }));
        // The message is reloaded by id, so the sent flag is read from the database rather than
        // from the in-memory object.
        assertTrue(Fixtures.waitFor(() -> ChatMessage.load(ChatMessage.class, left.getId()).sent));
    }

    @Test
    public void unsentMessageToAGoneAccountIsDropped() {
        Fixtures.signIn("save4@example.com", "Anna", 2).confirmPhone();
        Fixtures.Device bob = Fixtures.person("save5@example.com", "Bob", 1);
        OtherUser to = HomeShellTest.api().getOtherUser("save5@example.com");
        ChatMessage left = new ChatMessage();
        left.type = 1;
        left.text = "too late";
        left.timestamp = System.currentTimeMillis() / 1000;
        left.sent = false;
        left.otherUser = to;
        left.save();
        // The recipient requests account deletion first; errno 0 confirms the request was
        // accepted.
        assertEquals(0, bob.call("a-accdelreq").optInt("errno"));

        HomeShellTest.openHome();
        // load returns null once the home screen has removed the row.
        assertTrue(Fixtures.waitFor(() -> ChatMessage.load(ChatMessage.class, left.getId()) == null));
    }
}
