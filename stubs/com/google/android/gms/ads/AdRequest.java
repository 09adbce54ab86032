// Stand-in for Google Mobile Ads' AdRequest: keeps the targeting the app sets; no request is ever sent.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;

    private AdRequest() {}

    public static final class Builder {
        private Location location;
        private int gender;
        private Date birthday;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
