/*
 * Each test builds a Location, turns it into tile coordinates with TileCoordinates, and maps them
 * back with Mercator at zoom 20. The result is a PointF with latitude in x and longitude in y,
 * checked to within 1e-3 degrees.
 */
package ru.zendavex.utill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.location.Location;

import org.junit.Test;

/** The position that LocationTracker sends (TileCoordinates) is what MapViewFragment places back (Mercator). */
public class MapPositionTest {

    private static PointF roundTrip(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        TileCoordinates tile = new TileCoordinates();
        tile.updateFromLocation(location);
        // The tile values are longs and are narrowed to int for toGeoAtZoom.
        return Mercator.toGeoAtZoom((int) tile.getTileX(), (int) tile.getTileY(), 20);
    }

    @Test
    public void sentPositionIsPlacedBackOnTheMap() {
        PointF geo = roundTrip(55.7558, 37.6173);
        assertEquals(55.7558, geo.x, 1e-3);
        assertEquals(37.6173, geo.y, 1e-3);
    }

    @Test
    public void westernLongitudeIsSentShiftedBy360AndPolesStayFinite() {
        PointF geo = roundTrip(-33.86, -30);
        assertEquals(-33.86, geo.x, 1e-3);
        // The input longitude is -30, and it comes back as -30 + 360 = 330.
        assertEquals(330, geo.y, 1e-3);
        TileCoordinates tile = new TileCoordinates();
        Location pole = new Location("test");
        pole.setLatitude(90);
        tile.updateFromLocation(pole);
        long y = tile.getTileY();
        // A null location leaves the last tile Y unchanged.
        tile.updateFromLocation(null);
        assertEquals(y, tile.getTileY());
        float lat = Mercator.toGeoAtZoom(0, (int) y, 20).x;
        // Latitude 90 gives a finite tile Y, which maps back to a latitude just under the pole.
        assertTrue(lat > 89 && lat < 90);
    }
}
