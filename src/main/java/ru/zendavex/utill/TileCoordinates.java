/*
 * Projects a Location onto a 256-pixel Mercator plane centered at 128, then stores both axes
 * multiplied by 2 to the 20th and rounded as tile coordinates.
 */
package ru.zendavex.utill;

import android.location.Location;

public class TileCoordinates {

    private long tileX;
    private long tileY;

    private static double mercatorScale = 40.74366543152521;
    private static double lonScale = 0.7111111111111111;

    public void updateFromLocation(Location location) {
        if (location == null) {
            return;
        }
        double[] center = project(location);
        tileX = Math.round(center[0] * Math.pow(2, 20));
        tileY = Math.round(center[1] * Math.pow(2, 20));
    }

    public long getTileX() {
        return tileX;
    }

    public long getTileY() {
        return tileY;
    }

    private double clamp(double val, double min, double max) {
        return Math.min(Math.max(val, min), max);
    }

    private double[] project(Location l) {
        double lng = l.getLongitude();
        // Longitude is wrapped into the range 0 to 360 before projection, so -30 becomes 330.
        while (lng > 360) {
            lng -= 360;
        }
        while (lng < 0) {
            lng += 360;
        }
        // Clamping the sine keeps (1 + siny)/(1 - siny) away from zero and infinity, so the log
        // stays finite at the poles.
        double siny = clamp(Math.sin(toRadians(l.getLatitude())), -0.9999, 0.9999);

        return new double[]{
                lng * lonScale + 128, 128 + 0.5 * Math.log((1 + siny) / (1 - siny)) * -mercatorScale
        };
    }

    private double toRadians(double deg) {
        return deg * (Math.PI / 180);
    }
}
