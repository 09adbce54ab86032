// Stand-in for Google Maps' Marker: title, snippet, position and icon kept in memory.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final String snippet;
    private final LatLng position;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
        position = options.position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
