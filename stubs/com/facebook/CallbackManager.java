// Stand-in for the Facebook Android SDK login parts (not served by any registry): routes activity
// results to the SDK. The stand-in starts no Facebook screens, so onActivityResult never has
// anything to handle and returns false.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
