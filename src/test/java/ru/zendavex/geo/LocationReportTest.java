/*
 * Checks that a location fix, delivered through Robolectric's shadow LocationManager once both
 * location permissions are granted, ends up as the signed-in user's map position on the test
 * server. A second account reads the user's page to see what the server holds. The expected tile
 * is computed with the same TileCoordinates conversion, so the test checks the report path rather
 * than the projection math.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.utill.TileCoordinates;

/** With location allowed, a new fix of the signed-in phone becomes its position on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LocationReportTest {

    @Test
    public void newFixIsReportedToTheServer() throws Exception {
        // Both permissions are granted before the app starts, and the test then waits until a
        // location listener is registered, so the simulated fix has someone to receive it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Fixtures.Device bob = Fixtures.person("geo-loc-bob@example.com", "Bob", 1);
        Fixtures.signIn("geo-loc-anna@example.com", "Anna", 2);
        // The login of the signed-in account, which the other device uses to look up its page.
        String anna = LPApplication.getInstance().getApiClient().getCurrentUser().login;
        Geo.start(new Intent());
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        assertTrue(Fixtures.waitFor(() -> !lm.getLocationUpdateListeners().isEmpty()));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(59.9343);
        fix.setLongitude(30.3351);
        fix.setTime(System.currentTimeMillis());
        lm.simulateLocation(fix);
        TileCoordinates tile = new TileCoordinates();
        tile.updateFromLocation(fix);
        // optLong returns 0 while map_x is absent, so a nonzero value marks that the report has
        // arrived; this relies on the tile x for these coordinates not being 0.
        assertTrue(Fixtures.waitFor(() -> bob.call("a-page", "login", anna).optLong("map_x") != 0));
        JSONObject page = bob.call("a-page", "login", anna);
        assertEquals(tile.getTileX(), page.getLong("map_x"));
        assertEquals(tile.getTileY(), page.getLong("map_y"));
    }
}
