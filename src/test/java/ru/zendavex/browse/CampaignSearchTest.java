/*
 * Switches a campaign on in the test server and loads it into the constants dictionary, as the
 * start would. It then taps the drawer row the campaign adds and checks the question dialog, the
 * filtered results and the layout of the campaign search screen. tapCampaignRow answers the dialog
 * if one is showing and waits for the fragment's view; shows reads the fragment's private adapter.
 * endCampaign switches the campaign off in both places so later tests get a drawer without the
 * extra row.
 */
package ru.zendavex.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.gamemeet.datingapp.best.date.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.adapter.SearchGridAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.CampaignSearchFragment;
import ru.zendavex.ui.UserHomeActivity;

/** A running campaign's drawer row asks its question once, then opens the campaign search (the older search screen). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CampaignSearchTest {

    @After
    public void endCampaign() {
        // The server and the app's cached dictionary are cleared separately; clearing only the
        // server would leave the row in the app.
        TestApp.server.setCampaign(0, null, null);
        if (LPApplication.constantDictionary != null) LPApplication.constantDictionary.remove("campaign");   // what the app keeps of it
    }

    static boolean shows(CampaignSearchFragment f, String login) {
        // The adapter is a private field read by reflection; a missing adapter counts as an empty
        // list.
        SearchGridAdapter adapter = ReflectionHelpers.getField(f, "peopleAdapter");
        for (OtherUser u : adapter == null ? new java.util.ArrayList<OtherUser>() : adapter.getSearchUsers()) {
            if (login.equals(u.login)) return true;
        }
        return false;
    }

    static CampaignSearchFragment tapCampaignRow(UserHomeActivity home) {
        int row = 1;    // the campaign row stands before the search row
        // onItemClick gets a view from getView, as a real tap would supply one.
        UserHomeActivity.adapter.onItemClick(UserHomeActivity.adapter.listView,
                UserHomeActivity.adapter.getView(row, null, UserHomeActivity.adapter.listView), row, 0);
        // The dialog is answered only while it shows, so the helper also serves the second tap,
        // when none appears.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        CampaignSearchFragment[] f = new CampaignSearchFragment[1];
        assertTrue(Fixtures.waitFor(() -> (f[0] = (CampaignSearchFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ru.zendavex.ui.CampaignSearchFragment")) != null && f[0].getView() != null));
        return f[0];
    }

    @Test
    public void campaignRowAsksOnceThenSearches() {
        Fixtures.person("bob_c3", "Bob", 1).upload(0);
        Fixtures.person("old_c3", "Old", 1).upload(0).call("a-edit/prof-main", "byear", "1960");   // out of the age filter
        Fixtures.signIn("ann_c3", "Ann", 2);
        TestApp.server.setCampaign(7, "Spring", "Join?");
        LPApplication.getInstance().getApiClient().updateConstantDictionary();    // as the start does
        // The dictionary update is asynchronous, so the home opens only once the campaign entry is
        // there; otherwise the drawer could be built without its row.
        assertTrue(Fixtures.waitFor(() -> LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("campaign")));
        UserHomeActivity home = Home.open();

        CampaignSearchFragment search = tapCampaignRow(home);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(Fixtures.waitFor(() -> shows(search, "bob_c3")));
        assertFalse("the filters were not applied", shows(search, "old_c3"));
        assertEquals("no gallery row", View.GONE, search.getView().findViewById(R.id.gallery_container).getVisibility());

        // Row 3 here is row 2 in DatingsTest, shifted by the campaign row inserted at 1.
        Home.drawer(home, 3, "ru.zendavex.ui.DatingsFragment");   // rows below the campaign move down one
        // Dialogs are reset so that any dialog found afterwards must come from the second tap.
        ShadowAlertDialog.reset();
        tapCampaignRow(home);
        assertNull("asked twice", ShadowAlertDialog.getLatestAlertDialog());
    }
}
