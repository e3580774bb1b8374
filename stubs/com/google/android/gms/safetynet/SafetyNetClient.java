// Stand-in for Google Play services SafetyNet (not served by any registry): reCAPTCHA cannot be
// solved here, so verifyWithRecaptcha fails with an ApiException (NETWORK_ERROR), unless a test
// has set a token with setTestRecaptchaToken; then it succeeds with that token.
package com.google.android.gms.safetynet;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SafetyNetClient {

    private static volatile String testToken;

    SafetyNetClient(@NonNull Activity activity) {
    }

    /** For tests only: the token that verifyWithRecaptcha returns; null makes it fail again. */
    public static void setTestRecaptchaToken(@Nullable String token) {
        testToken = token;
    }

    @NonNull
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(@NonNull String siteKey) {
        TaskCompletionSource<SafetyNetApi.RecaptchaTokenResponse> source = new TaskCompletionSource<>();
        String token = testToken;
        if (token != null) {
            source.setResult(new SafetyNetApi.RecaptchaTokenResponse(token));
        } else {
            source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR,
                    "reCAPTCHA is not available in the stand-in")));
        }
        return source.getTask();
    }
}
