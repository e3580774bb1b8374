// Stand-in for Google Play services common (not served by any registry): an error the user can
// fix through the given intent.
package com.google.android.gms.common;

import android.content.Intent;

public class UserRecoverableException extends Exception {
    /**
     * Kept, but unlike Play services no getIntent gives it back.
     */
    private final Intent intent;

    public UserRecoverableException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }
}
