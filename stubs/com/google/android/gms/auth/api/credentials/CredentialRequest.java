// Stand-in for Google Play services auth credentials (not served by any registry): which saved
// credentials a request asks for.
package com.google.android.gms.auth.api.credentials;

import android.support.annotation.NonNull;

public final class CredentialRequest {
    private final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public boolean isPasswordLoginSupported() {
        return passwordLoginSupported;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;

        public Builder() {
        }

        @NonNull
        public Builder setPasswordLoginSupported(boolean supported) {
            this.passwordLoginSupported = supported;
            return this;
        }

        /**
         * Unlike Play services, which throws when no sign-in method is asked for, this builds a
         * request even with password login off.
         */
        @NonNull
        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
