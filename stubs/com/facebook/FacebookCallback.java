// Stand-in for the Facebook Android SDK login parts (not served by any registry): the outcome of
// a login.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
