package ru.zendavex.geo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.GeoChatListFragment;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;

/** What the geo chat tests share: the home screen with the chat lists open, rows and menu items. */
final class Geo {
    /** Page indices of GeoChatTabsFragment: popular, near, my. */
    static final int NEAR = 1, MY = 2;

    /** Registers someone whom the server holds at that karma and signs the app in as them. */
    static Fixtures.Device signInWithKarma(String login, String name, int sex, int karma) {
        Fixtures.Device d = Fixtures.person(login, name, sex);
        TestApp.server.setKarma(login, karma);
        assertTrue(LPApplication.getInstance().getApiClient().authorize(login, Fixtures.PASSWORD, false, false, false, false).success);
        return d;
    }

    /** Opens the home screen of the signed-in app, the chat agreement already given. */
    static UserHomeActivity home() {
        AppPreferences.setAnonymousChatAgreed(true);
        return start(new Intent());
    }

    /** Starts the home screen with the intent; the screen shown by an earlier test's home is forgotten first. */
    static UserHomeActivity start(Intent intent) {
        UserHomeActivity.currentFragment = null;
        return Robolectric.buildActivity(UserHomeActivity.class, intent).setup().get();
    }

    /** Opens the geo chat lists as the drawer does once the agreement is given. */
    static GeoChatTabsFragment tabs() {
        UserHomeActivity.adapter.openFragment(new GeoChatTabsFragment(), UserHomeActivity.classNameFifth, false);
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatTabsFragment));
        return (GeoChatTabsFragment) UserHomeActivity.currentFragment;
    }

    /** The row position of the titled chat on a page once it is loaded there, or -1. */
    static int row(GeoChatTabsFragment tabs, int page, String title) {
        GeoChatListFragment list = tabs.pagerAdapter.getFragments().get(page);
        Fixtures.waitFor(() -> find(list, title) >= 0);
        return find(list, title);
    }

    /** The row position of the titled chat on a page as it stands now, or -1. */
    static int find(GeoChatListFragment list, String title) {
        if (list.adapter == null) return -1;
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            GeoChat c = list.adapter.getChat(i);
            if (c != null && title.equals(c.title)) return i;
        }
        return -1;
    }

    /** Taps the titled chat's row on a page. */
    static void tapRow(GeoChatTabsFragment tabs, int page, String title) {
        rowView(tabs, page, title).performClick();
    }

    /** The shown row of the titled chat on a page. */
    static View rowView(GeoChatTabsFragment tabs, int page, String title) {
        int i = row(tabs, page, title);
        RecyclerView rv = tabs.pagerAdapter.getFragments().get(page).getView().findViewById(R.id.geoChatList);
        assertTrue(Fixtures.waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null));
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Taps the titled chat on the near page and waits for the room with that many messages loaded. */
    static GeoChatFragment room(String title, int messages) {
        tapRow(tabs(), NEAR, title);
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof GeoChatFragment));
        GeoChatFragment room = (GeoChatFragment) UserHomeActivity.currentFragment;
        assertTrue(Fixtures.waitFor(() -> room.getMessagesAdapter().getCount() == messages));
        return room;
    }

    /** Opens the menu of the shown message with that text, as its menu button does. */
    static PopupMenu messageMenu(GeoChatFragment room, String text) {
        ListView list = room.getView().findViewById(R.id.current_geo_chat_list);
        View[] row = new View[1];
        assertTrue(Fixtures.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.geoChatMessage);
                if (t != null && text.contentEquals(t.getText())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }));
        row[0].findViewById(R.id.message_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Opens the menu of the shown message with that text, as its menu button does, and picks the item. */
    static void messageMenu(GeoChatFragment room, String text, int item) {
        PopupMenu popup = messageMenu(room, text);
        MenuItem picked = popup.getMenu().findItem(item);
        assertTrue("no such item in the message menu", picked != null);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(picked);
    }

    /** The attachment of the newest event of that type the server holds for the person, or null. */
    static JSONObject event(Fixtures.Device who, String type) {
        JSONArray events = who.call("a-myprofile").optJSONArray("events");
        for (int i = events == null ? -1 : events.length() - 1; i >= 0; i--) {
            JSONObject at = events.optJSONObject(i).optJSONObject("attach");
            if (at != null && type.equals(at.optString("type"))) return at;
        }
        return null;
    }

    /** The action bar item as the activity builds its menu for the current screen, then selected. */
    static void selectMenuItem(UserHomeActivity home, int id) {
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(id));
    }

    private Geo() {
    }
}
