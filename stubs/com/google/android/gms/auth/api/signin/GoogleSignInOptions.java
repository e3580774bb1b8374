// Stand-in for Google Play services auth sign-in (not served by any registry): what Google
// sign-in asks for.
package com.google.android.gms.auth.api.signin;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.HasOptions {

    /**
     * Unlike Play services, whose default asks for the user's id and basic profile, this default
     * holds only a cleared email flag.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean requestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private boolean requestEmail;

        public Builder(@NonNull GoogleSignInOptions options) {
            this.requestEmail = options.requestEmail;
        }

        @NonNull
        public Builder requestEmail() {
            this.requestEmail = true;
            return this;
        }

        @NonNull
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail);
        }
    }
}
