/*
 * Drives the home screen under Robolectric through three karma flows. The first shows the server's
 * karma on the profile and sends the buy button to the wallet. The second checks that the rules
 * pager fills in the server's rule constants. The third checks that attaching a photo in a chat
 * below the karma threshold raises a popup. Each test signs in through the Geo and Fixtures
 * helpers, moves on by clicking views and then polls with Fixtures.waitFor, because fragment swaps
 * and server replies land later on other loops. UserHomeActivity.currentFragment is a static that
 * the tests read after every navigation, so each read is preceded by a wait on its type.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.KarmaProfileFragment;
import ru.zendavex.ui.KarmaRulezFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;

/** The karma profile, the karma rules, and the need-more-karma popup where karma gates a job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class KarmaTest {

    /** The chat lists' profile button opens the karma persona with the karma the server holds. */
    @Test
    public void karmaProfileShowsServersKarma() {
        // The account is seeded with karma 1234, a value that cannot be mistaken for a default,
        // and the profile must show exactly that.
        Geo.signInWithKarma("geo-karma-anna@example.com", "Anna", 2, 1234);
        Geo.home();
        Geo.tabs().getView().findViewById(R.id.geo_chat_profile).performClick();
        // The fragment switch happens asynchronously, so the test waits for the new type before it
        // looks up any of its views.
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof KarmaProfileFragment));
        TextView karma = UserHomeActivity.currentFragment.getView().findViewById(R.id.carma_value);
        // isReady is awaited together with the text so the buy button below is clicked only after
        // the profile has finished loading.
        assertTrue(Fixtures.waitFor(() -> "1234".equals(karma.getText().toString())
                && UserHomeActivity.currentFragment.isReady()));
        // without the store's billing, buying karma goes to the wallet top-up
        UserHomeActivity.currentFragment.getView().findViewById(R.id.btn_buy_karma).performClick();
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof WalletFragment));
    }

    /** The rules pager, opened from the karma profile, pages on a tap and fills in the server's constants. */
    @Test
    public void rulesPagerFillsInServerConstants() throws Exception {
        Fixtures.signIn("geo-rules-anna@example.com", "Anna", 2);
        Geo.home();
        Geo.tabs().getView().findViewById(R.id.geo_chat_profile).performClick();
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof KarmaProfileFragment
                && UserHomeActivity.currentFragment.isReady()));
        // a constant with a currency sign goes in as it is
        LPApplication.constantDictionary.optJSONObject("rulezconst").put("pen_ava_set", "$20");
        UserHomeActivity.currentFragment.getView().findViewById(R.id.btn_show_karma_laws).performClick();
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof KarmaRulezFragment));

        ViewPager pager = UserHomeActivity.currentFragment.getView().findViewById(R.id.view_pager);
        // The rules are expected to have nine chapters.
        assertEquals(9, pager.getAdapter().getCount());
        // Each tap on the pager advances one page, so three taps move it from page 0 to page 3.
        for (int i = 0; i < 3; i++) {
            pager.performClick();
        }
        assertEquals(3, pager.getCurrentItem());
        // Pages are inflated after the switch, so the test waits for page 3's text to exist; page
        // 4 is read next because the pager keeps the page beside the current one alive.
        assertTrue(Fixtures.waitFor(() -> pageText(pager, 3) != null));
        assertEquals("You can post photos in chats once your karma reaches 200.", pageText(pager, 3));
        assertEquals("Setting a chat avatar costs $20 karma.", pageText(pager, 4));
        // Puts back a numeric value so the static dictionary does not keep the string after this
        // test.
        LPApplication.constantDictionary.optJSONObject("rulezconst").put("pen_ava_set", 20);
    }

    /**
     * Finds a page's body text by matching its chapter title from the string array against each
     * child of the pager, since child order need not follow page order; it returns null while that
     * page is not inflated.
     */
    private static String pageText(ViewPager pager, int page) {
        String title = pager.getResources().getStringArray(R.array.karma_rulez_chapter_titles)[page];
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView t = pager.getChildAt(i).findViewById(R.id.karma_rulez_chapter_title);
            if (t != null && title.contentEquals(t.getText())) {
                return ((TextView) pager.getChildAt(i).findViewById(R.id.karma_rulez_chapter)).getText().toString();
            }
        }
        return null;
    }

    /** A photo in a chat below the karma threshold asks for more karma; its rules link opens the rules. */
    @Test
    public void photoBelowThresholdAsksForMoreKarma() {
        Fixtures.Device bob = Fixtures.person("geo-need-bob@example.com", "Bob", 1);
        bob.call("a-gchat", "act", "chat_create", "title", "Photo corner");
        // 150 karma is below the threshold of 200 that the popup is expected to show, so the photo
        // attach must be refused.
        Geo.signInWithKarma("geo-need-anna@example.com", "Anna", 2, 150);
        UserHomeActivity home = Geo.home();
        // Opens the chat titled "Photo corner" that the other device created just above.
        GeoChatFragment room = Geo.room("Photo corner", 0);
        room.getView().findViewById(R.id.btn_attach_from_photo).performClick();

        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        TextView amount = home.currentPopup.getContentView().findViewById(R.id.karma_amount);
        assertEquals("150", amount.getText().toString());
        // The expected threshold line is built from the same format resource with 200, so the
        // check does not depend on the wording.
        assertEquals(home.getString(R.string.str_neeed_more_karma_treshold, 200),
                ((TextView) home.currentPopup.getContentView().findViewById(R.id.karma_threshold)).getText().toString());
        home.currentPopup.getContentView().findViewById(R.id.btn_show_karma_laws).performClick();
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof KarmaRulezFragment));
    }
}
