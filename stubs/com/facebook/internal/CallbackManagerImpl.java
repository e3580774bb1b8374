// Stand-in for the Facebook Android SDK login parts (not served by any registry): the callback
// manager; it holds the login callback that LoginManager reports to.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public final class CallbackManagerImpl implements CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    public FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false. The SDK's manager hands the result to the callback registered for that
        // request code and returns true when one handled it.
        return false;
    }
}
