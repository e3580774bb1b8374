// Stand-in for Google Play services auth credentials (not served by any registry): Smart Lock for
// Passwords. The stand-in (Auth.CredentialsApi) keeps what save stores in memory, per app.
package com.google.android.gms.auth.api.credentials;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi {
    PendingResult<CredentialRequestResult> request(@NonNull GoogleApiClient client, @NonNull CredentialRequest request);

    PendingResult<Status> save(@NonNull GoogleApiClient client, @NonNull Credential credential);

    PendingResult<Status> delete(@NonNull GoogleApiClient client, @NonNull Credential credential);
}
