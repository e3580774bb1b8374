// Stand-in for Google Play services auth credentials (not served by any registry): the answer to
// a credential request.
package com.google.android.gms.auth.api.credentials;

import android.support.annotation.Nullable;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    @Nullable
    Credential getCredential();
}
