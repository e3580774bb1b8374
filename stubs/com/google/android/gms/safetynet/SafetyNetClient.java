// Stand-in for Google Play services SafetyNet (not served by any registry): reCAPTCHA cannot be
// solved here, so verifyWithRecaptcha fails with an ApiException (NETWORK_ERROR).
package com.google.android.gms.safetynet;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SafetyNetClient {

    SafetyNetClient(@NonNull Activity activity) {
    }

    @NonNull
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(@NonNull String siteKey) {
        TaskCompletionSource<SafetyNetApi.RecaptchaTokenResponse> source = new TaskCompletionSource<>();
        source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR,
                "reCAPTCHA is not available in the stand-in")));
        return source.getTask();
    }
}
