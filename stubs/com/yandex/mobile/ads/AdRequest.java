// Stand-in for Yandex Mobile Ads' AdRequest: keeps the location the app sets; no request is ever sent.
package com.yandex.mobile.ads;

import android.location.Location;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        private Location location;

        public Builder withLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
