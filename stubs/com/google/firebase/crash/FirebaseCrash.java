// Stand-in for Firebase Crash Reporting (not served by any registry): writes to the log only.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash-standin";

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
