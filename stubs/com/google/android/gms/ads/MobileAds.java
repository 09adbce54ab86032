// Stand-in for Google Mobile Ads' MobileAds: nothing to initialise, no ads are served here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, String applicationCode) {
        Log.v("MobileAds", "stand-in: no ads");
    }
}
