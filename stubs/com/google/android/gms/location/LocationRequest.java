// Stand-in for Google Play services location (not served by any registry): what a location
// request asks for; FusedLocationProviderClient reads it.
package com.google.android.gms.location;

import android.support.annotation.NonNull;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = interval / 6;
    private int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    @NonNull
    public static LocationRequest create() {
        return new LocationRequest();
    }

    @NonNull
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    @NonNull
    public LocationRequest setInterval(long millis) {
        // Play services rejects a negative interval and, unless setFastestInterval was called,
        // resets the fastest interval to a sixth of it; this stub only stores the value, so the
        // fastest interval stays 600000 ms.
        this.interval = millis;
        return this;
    }

    @NonNull
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    @NonNull
    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
