/*
 * Runs the phone-confirmation flow that starts when a user without a confirmed phone taps chat on
 * someone's profile. The popup asking for a number and then for a code appears as the home
 * activity's currentPopup. The answer helper waits for the wanted field, fills it and presses its
 * button. The code is read back from the test server with getLastCode, and the result is checked
 * through the toast and the live flag in the user's profile. The second test gives a wrong code,
 * sees a message refused, confirms with the right code and sends again.
 */
package ru.zendavex.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.ChatFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;
import ru.zendavex.utill.AnchoredPopup;

/** A user without a confirmed phone who taps "chat" confirms their number with the code the server texts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PhoneTest {

    @After
    public void settle() {
        // Runs after each test, so whatever a test left behind is settled before the next one
        // starts.
        Home.settle();
    }

    /** Waits for the home screen's popup that holds the given view, types into it and taps its button. */
    static void answer(UserHomeActivity home, int field, String text, int button) {
        // Waits for the given field, not just any popup, since the number popup is replaced by the
        // code popup in the same slot.
        Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()
                && home.currentPopup.getContentView().findViewById(field) != null);
        AnchoredPopup popup = home.currentPopup;
        ((EditText) popup.getContentView().findViewById(field)).setText(text);
        // The button is looked up in the same popup captured above, so a popup swapped in after
        // typing is not the one clicked.
        popup.getContentView().findViewById(button).performClick();
    }

    @Test
    public void chatWithoutConfirmedPhoneAsksForNumberAndCode() {
        String bobLogin = Home.login(Home.person("Bob", 1));
        UserHomeActivity home = Home.start("Amy", 2);
        UserProfileFragment profile = OtherProfileTest.openProfile(bobLogin);
        // Tapping chat without a confirmed phone brings up the number popup instead of the chat.
        Home.click(profile, R.id.button_chat);

        // The number is typed with spaces, brackets and dashes, as a user might enter it.
        answer(home, R.id.phone_number, "+7 (912) 345-67-89", R.id.enter_phone_btn_ok);
        // The code exists only once the server has handled the number, so the test waits for it.
        Fixtures.waitFor(() -> TestApp.server.getLastCode(Home.me.login) != null);
        answer(home, R.id.code_number, TestApp.server.getLastCode(Home.me.login), R.id.enter_code_btn_ok);

        Fixtures.waitFor(() -> home.getString(R.string.str_live_confirmed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(home.getString(R.string.str_live_confirmed), ShadowToast.getTextOfLatestToast());
        // live becomes 1 on the server once the code is accepted.
        assertEquals(1, Home.me.call("a-myprofile").optInt("live"));
    }

    /** A wrong code is refused; the server then refuses a message (errno 6), the app asks again and the right code lets the next one through. */
    @Test
    public void wrongCodeIsRefusedAndTheNextMessageAsksAgain() {
        Fixtures.Device bob = Home.person("Bob", 1);
        String bobLogin = Home.login(bob);
        UserHomeActivity home = Home.start("Amy", 2);
        UserProfileFragment profile = OtherProfileTest.openProfile(bobLogin);
        Home.click(profile, R.id.button_chat);
        answer(home, R.id.phone_number, "89123456789", R.id.enter_phone_btn_ok);
        Fixtures.waitFor(() -> TestApp.server.getLastCode(Home.me.login) != null);
        // Picks a code that cannot be the real one: "2222" if the real code is "1111", otherwise
        // "1111".
        String wrong = TestApp.server.getLastCode(Home.me.login).equals("1111") ? "2222" : "1111";
        answer(home, R.id.code_number, wrong, R.id.enter_code_btn_ok);

        Fixtures.waitFor(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        // After the wrong code live is still 0, so the phone stays unconfirmed.
        assertEquals(0, Home.me.call("a-myprofile").optInt("live"));

        // A second tap on chat opens the chat screen this time.
        Home.click(profile, R.id.button_chat);
        ChatFragment chat = Home.shown(ChatFragment.class);
        Fixtures.waitFor(() -> chat.getMessagesAdapter() != null);
        send(chat, "hi Bob");
        Fixtures.waitFor(() -> {   // the chat opens the phone entry 700 ms after the server's errno 6
            // Each poll moves the main looper's clock by 100 ms, so the delayed popup shows after
            // about seven polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return home.currentPopup != null;
        });
        answer(home, R.id.phone_number, "89123456789", R.id.enter_phone_btn_ok);
        // The code popup has to replace the number popup before the code is typed.
        Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.getContentView().findViewById(R.id.code_number) != null);
        answer(home, R.id.code_number, TestApp.server.getLastCode(Home.me.login), R.id.enter_code_btn_ok);
        Fixtures.waitFor(() -> Home.me.call("a-myprofile").optInt("live") == 1);
        assertEquals(1, Home.me.call("a-myprofile").optInt("live"));

        send(chat, "hi again");
        // Only one message reaches Bob because "hi Bob" was refused, so "hi again" must be the
        // first and only entry.
        Fixtures.waitFor(() -> bob.call("a-mapi", "gmh", Home.login(Home.me)).optJSONArray("messages").length() == 1);
        assertEquals("hi again", bob.call("a-mapi", "gmh", Home.login(Home.me)).optJSONArray("messages").optJSONObject(0).optString("msg"));
    }

    private static void send(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.chat_send_te_message_send)).setText(text);
        chat.getView().findViewById(R.id.chat_send_btn_send).performClick();
    }
}
