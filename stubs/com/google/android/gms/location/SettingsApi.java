// Stand-in for Google Play services' SettingsApi: reads which providers Android's LocationManager has and
// has enabled; success when GPS or network location is usable, else RESOLUTION_REQUIRED (6).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    SettingsApi() {}

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsPresent = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsUsable = gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkUsable = networkPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(gpsPresent, gpsUsable, networkPresent, networkUsable);
        // Success (0) whenever either provider is enabled, whatever the request asks; Play
        // services instead weighs the requests' priorities against the device settings.
        Status status = new Status(gpsUsable || networkUsable ? 0 : 6);
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status, states));
    }
}
