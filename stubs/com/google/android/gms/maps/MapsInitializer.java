// Stand-in for Google Maps' MapsInitializer: nothing to set up, answers success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
