// Stand-in for the Facebook Android SDK login parts (not served by any registry). It cannot sign
// in: logInWithReadPermissions reports onCancel to the registered callback, unless a test has set
// a current AccessToken, then onSuccess with a LoginResult holding it (on the main looper).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private CallbackManagerImpl lastCallbackManager;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        CallbackManagerImpl impl = (CallbackManagerImpl) callbackManager;
        impl.setLoginCallback(callback);
        lastCallbackManager = impl;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity and permissions are ignored. The answer goes to the callback of the manager
        // registered last, directly rather than through CallbackManager.onActivityResult as in the
        // SDK's login flow.
        final CallbackManagerImpl manager = lastCallbackManager;
        new Handler(Looper.getMainLooper()).post(() -> {
            FacebookCallback<LoginResult> callback = manager != null ? manager.getLoginCallback() : null;
            if (callback == null) {
                return;
            }
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null) {
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
