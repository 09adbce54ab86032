package ru.zendavex.browse;

import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;

import ru.zendavex.Fixtures;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The home screen as the browse tests reach it: opened, then a drawer row tapped. */
final class Home {

    static UserHomeActivity open() {
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        assertTrue("no drawer", Fixtures.waitFor(() -> UserHomeActivity.adapter != null && UserHomeActivity.adapter.listView != null));
        return home;
    }

    /** Taps the drawer row with the given tag (rows are indexed as drawer_items_tag_array) and returns the screen shown. */
    @SuppressWarnings("unchecked")
    static <T extends BaseFragment> T drawer(UserHomeActivity home, int row, String tag) {
        // as the drawer list's touch listener hands a tap on
        UserHomeActivity.adapter.onItemClick(UserHomeActivity.adapter.listView,
                UserHomeActivity.adapter.getView(row, null, UserHomeActivity.adapter.listView), row, 0);
        Object[] f = new Object[1];
        assertTrue("drawer row " + row + " opened nothing", Fixtures.waitFor(
                () -> (f[0] = home.getSupportFragmentManager().findFragmentByTag(tag)) != null && ((BaseFragment) f[0]).getView() != null));
        return (T) f[0];
    }

    private Home() {
    }
}
