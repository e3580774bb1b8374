// Stand-in for Google Play services SafetyNet (not served by any registry): the API's types.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    /** The answer of SafetyNetClient.verifyWithRecaptcha: the user response token. */
    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
