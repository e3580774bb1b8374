// Stand-in for Google Play services auth sign-in (not served by any registry). The stand-in
// (Auth.GoogleSignInApi) cannot sign in: getSignInIntent names a sign-in screen that does not
// exist (Robolectric only records it), and getSignInResultFromIntent succeeds only when the
// result intent holds a GoogleSignInAccount under EXTRA_SIGN_IN_ACCOUNT, as a test may put there.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    String EXTRA_SIGN_IN_ACCOUNT = "signInAccount";

    @NonNull
    Intent getSignInIntent(@NonNull GoogleApiClient client);

    @Nullable
    GoogleSignInResult getSignInResultFromIntent(@NonNull Intent data);

    @NonNull
    PendingResult<Status> signOut(@NonNull GoogleApiClient client);
}
