// Stand-in for Google Play services common api (not served by any registry): pending results
// that already hold their answer; the callback still runs on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public final class PendingResults {

    private PendingResults() {
    }

    @NonNull
    public static <R extends Result> PendingResult<R> immediatePendingResult(@NonNull final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(@NonNull final ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            }
        };
    }
}
