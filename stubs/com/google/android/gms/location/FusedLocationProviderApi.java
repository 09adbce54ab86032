// Stand-in for Google Play services' FusedLocationProviderApi: hands requests on to Android's
// LocationManager (GPS for high accuracy, passive for no power, network otherwise).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new ConcurrentHashMap<>();

    FusedLocationProviderApi() {}

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the newest of the enabled providers' last known fixes, judged by time, or null if
     * none of them has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        LocationManager lm = manager(client);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
                : request.getPriority() == LocationRequest.PRIORITY_NO_POWER ? LocationManager.PASSIVE_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        if (!lm.getAllProviders().contains(provider)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        android.location.LocationListener old = registered.put(listener, forward);
        if (old != null) {
            lm.removeUpdates(old);
        }
        // Where the real API throws on a thread without a Looper, this falls back to the main
        // thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        lm.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), forward, looper);
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
        return new PendingResult<Status>(new Status(0));
    }
}
