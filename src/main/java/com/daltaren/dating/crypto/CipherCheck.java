package com.daltaren.dating.crypto;

import android.annotation.TargetApi;
import android.os.Build;

import javax.crypto.Cipher;

/**
 * Container class for {@link #isCipherUsable(Cipher)}.
 * Supports API 23 or later devices only.
 */
public class CipherCheck {

    static final byte[] testData = new byte[]{0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8};

    /**
     * Checks whether the Cipher is usable by running it over a short test block.
     *
     * @param cipher the initialized cipher to test
     * @return true if the cipher processed the test data, false otherwise
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isCipherUsable(Cipher cipher) {
        // Any exception from doFinal on the 8-byte test block makes this return false. The output
        // is discarded.
        try {
            cipher.doFinal(testData);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
