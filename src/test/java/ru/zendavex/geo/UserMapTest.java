/*
 * Places a second account at a known latitude and longitude by sending the matching tile
 * coordinates to the server. It then opens that account's profile through a notification deep
 * link, taps the location header and checks the map camera. The camera must reach zoom 17 and lie
 * within 1e-3 degrees of the original point, because the position round-trips through tile
 * coordinates and loses some precision.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.gamemeet.datingapp.best.date.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.MapViewFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;
import ru.zendavex.utill.TileCoordinates;

/** Tapping the location on someone's profile shows their reported position on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UserMapTest {

    @Test
    public void profileLocationOpensMapAtTheirPosition() throws Exception {
        Fixtures.Device bob = Fixtures.person("geo-map-bob@example.com", "Bob", 1);
        Location at = new Location("test");
        at.setLatitude(48.8584);
        at.setLongitude(2.2945);
        TileCoordinates tile = new TileCoordinates();
        tile.updateFromLocation(at);
        // The position goes to the server as tile x and tile y in the request path, not as
        // degrees.
        bob.call("a-mappos/x-" + tile.getTileX() + "/y-" + tile.getTileY());
        String bobLogin = bob.call("a-myprofile").getString("login");
        Fixtures.signIn("geo-map-anna@example.com", "Anna", 2);
        // The two extras make the launcher treat this start as coming from a notification and
        // route to the deep-linked profile by login.
        Intent link = new Intent().putExtra("isStartedFromNotification", true)
                .putExtra("deeplink", "app://user/view?login=" + bobLogin);
        Geo.start(link);
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof UserProfileFragment
                && UserHomeActivity.currentFragment.isReady()));

        UserHomeActivity.currentFragment.getView().findViewById(R.id.profile_header_location).performClick();
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof MapViewFragment));
        MapView view = UserHomeActivity.currentFragment.getView().findViewById(R.id.map_container);
        // A one-element array lets the lambda hand out the map that getMapAsync delivers.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // The wait covers the zoom as well as the map, so the camera move has been applied before
        // its target is read.
        assertTrue(Fixtures.waitFor(() -> map[0] != null && map[0].getCameraPosition().zoom == 17));
        // The 1e-3 tolerance absorbs the rounding from degrees to a tile and back.
        assertEquals(48.8584, map[0].getCameraPosition().target.latitude, 1e-3);
        assertEquals(2.2945, map[0].getCameraPosition().target.longitude, 1e-3);
    }
}
