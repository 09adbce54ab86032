// Stand-in for Google Play services' LocationRequest: the interval, displacement and priority that the
// fused-location stand-in hands on to Android's LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_NO_POWER = 105;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private float smallestDisplacement;
    private int priority = 102;

    /**
     * No check on the value here, unlike Play services, which throws IllegalArgumentException for
     * a negative interval.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public int getPriority() {
        return priority;
    }
}
