/*
 * Builds Android Keystore key specs for keys usable for both encryption and decryption, with the
 * block mode and padding given to the constructor, and requires the user to authenticate before
 * the key can be used.
 */
package com.daltaren.dating.crypto.keystore;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

class AuthenticatedKeySpecFactory implements KeySpecFactory {

    private final String blockMode;
    private final String encryptionPadding;

    AuthenticatedKeySpecFactory(String blockMode, String encryptionPadding) {
        this.blockMode = blockMode;
        this.encryptionPadding = encryptionPadding;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public KeyGenParameterSpec createKeySpec(String keyName) {
        // keyName becomes the keystore alias; each call returns a new spec.
        return new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(blockMode)
                .setEncryptionPaddings(encryptionPadding)
                // 用户身份验证
                .setUserAuthenticationRequired(true)
                .build();
    }
}
