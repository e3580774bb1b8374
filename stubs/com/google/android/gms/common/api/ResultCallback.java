// Stand-in for Google Play services common api (not served by any registry): receives a
// PendingResult's result on the main looper.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public interface ResultCallback<R extends Result> {
    void onResult(@NonNull R result);
}
