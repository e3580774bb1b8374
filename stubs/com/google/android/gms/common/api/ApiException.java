// Stand-in for Google Play services common api (not served by any registry): a failed call's
// Status as an exception.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public class ApiException extends Exception {

    protected final Status mStatus;

    public ApiException(@NonNull Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }

    @NonNull
    public Status getStatus() {
        return mStatus;
    }
}
