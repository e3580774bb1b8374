// Stand-in for Google Analytics (not served by any registry): hands out trackers that only log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    @NonNull
    public static synchronized GoogleAnalytics getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read. */
    @NonNull
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
