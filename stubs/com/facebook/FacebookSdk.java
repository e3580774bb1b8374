// Stand-in for the Facebook Android SDK login parts (not served by any registry): the SDK's
// start-up; nothing to set up here besides remembering the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    @Deprecated
    public static synchronized void sdkInitialize(Context context) {
        // Only stores the context. The SDK's sdkInitialize also reads the app id from the manifest
        // and starts its own services.
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
