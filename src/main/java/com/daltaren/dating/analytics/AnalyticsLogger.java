package com.daltaren.dating.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends app events to Firebase Analytics.
 */
public class AnalyticsLogger {

    private final FirebaseAnalytics analytics;

    public AnalyticsLogger(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public void logEvent(String name, Bundle params) {
        if (analytics != null) {
            analytics.logEvent(name, params);
        }
    }
}
