/*
 * Opens the dating cards screen from drawer row 2 and checks it against the test server. A like on
 * the top card must show up in the signed-in user's a-look list. Filters that nobody matches must
 * bring up a dialog whose positive button opens the search filters.
 */
package ru.zendavex.browse;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.adapter.CardAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The cards screen shows people of the search; the like button likes the top card on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DatingsTest {

    static boolean liked(Fixtures.Device me, String login) {
        // Asks the server for a-look with time 5; a missing data array counts as not liked.
        JSONArray data = me.call("a-look", "time", "5").optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            if (login.equals(data.optJSONObject(i).optString("login"))) return true;
        }
        return false;
    }

    @Test
    public void likeButtonLikesTopCard() {
        Fixtures.person("bob_d1", "Bob", 1).upload(0);
        Fixtures.Device ann = Fixtures.signIn("ann_d1", "Ann", 2);
        UserHomeActivity home = Home.open();
        DatingsFragment datings = Home.drawer(home, 2, "ru.zendavex.ui.DatingsFragment");
        // cardAdapter is private and read by reflection; it fills only after the server answers,
        // hence the wait.
        CardAdapter cards = ReflectionHelpers.getField(datings, "cardAdapter");
        assertTrue("no cards", Fixtures.waitFor(() -> cards.getCount() > 0));
        // Read before the click so the check below refers to the card that was on top when the
        // button was pressed.
        String top = cards.getUser(0).login;

        datings.getView().findViewById(R.id.dating_game_yes).performClick();
        assertTrue(Fixtures.waitFor(() -> liked(ann, top)));
    }

    /** With nobody left to show, the "no more" dialog offers the search filters. */
    @Test
    public void noCardsOffersFilters() {
        BlockRepository.loadBlocks();                 // as the start does before signing in
        Fixtures.signIn("ann_d1b", "Ann", 2);
        // filters saved earlier that nobody matches
        LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE).edit()
                .putInt("ann_d1b_bage", 78).putInt("ann_d1b_tage", 79).commit();
        UserHomeActivity home = Home.open();
        Home.drawer(home, 2, "ru.zendavex.ui.DatingsFragment");
        // The dialog appears only after the empty result arrives, so the test waits until it is
        // showing before pressing its positive button.
        assertTrue(Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Fixtures.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.SearchSettingsFragment") != null));
    }
}
