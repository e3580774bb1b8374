// Stand-in for the Facebook Android SDK login parts (not served by any registry): a Facebook
// access token. There is no Facebook sign-in here: the current token is null unless a test sets
// one with setCurrentAccessToken (it stays set for the process until logOut or a new set).
package com.facebook;

import android.support.annotation.Nullable;

public final class AccessToken {

    /**
     * The token lives only in this static field for the life of the process. The SDK keeps its
     * current token in storage, so it survives restarts.
     */
    private static volatile AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String accessToken, String applicationId, String userId) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    @Nullable
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(@Nullable AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
