package com.daltaren.dating;

import android.support.v7.app.AppCompatActivity;

import com.daltaren.dating.analytics.AnalyticsLogger;

/**
 * Base activity with the app's analytics logger.
 */
public class AnalyticsBaseActivity extends AppCompatActivity {

    private AnalyticsLogger analytics;

    public AnalyticsLogger getAnalytics() {
        if (analytics == null) {
            analytics = new AnalyticsLogger(((ColApp) getApplication()).getFirebaseAnalytics());
        }
        return analytics;
    }
}
