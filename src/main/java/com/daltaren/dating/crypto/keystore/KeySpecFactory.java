package com.daltaren.dating.crypto.keystore;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

/**
 * Creates the {@link KeyGenParameterSpec} for a key with the given name.
 * <p/>
 * Supports API 23 or later devices only.
 */
@TargetApi(Build.VERSION_CODES.M)
interface KeySpecFactory {

    /**
     * Returns the key generation spec for the keystore alias keyName.
     */
    KeyGenParameterSpec createKeySpec(String keyName);
}
