package com.daltaren.dating.analytics;

import android.app.Activity;

import com.daltaren.dating.util.AppUtils;

/**
 * Reports the start screen to the analytics tracker.
 */
public class AppStartTracker {

    public static void track(Activity activity) {
        AppUtils.trackScreen(activity);
    }
}
