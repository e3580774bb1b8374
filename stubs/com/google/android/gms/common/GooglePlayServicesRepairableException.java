// Stand-in for Google Play services common (not served by any registry): Play services need an
// update or repair.
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends UserRecoverableException {
    /**
     * Unlike Play services, no getConnectionStatusCode reads this code back.
     */
    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }
}
