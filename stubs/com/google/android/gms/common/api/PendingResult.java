// Stand-in for Google Play services common api (not served by any registry): the answer of an
// API call, handed to a ResultCallback on the main looper.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(@NonNull ResultCallback<? super R> callback);
}
