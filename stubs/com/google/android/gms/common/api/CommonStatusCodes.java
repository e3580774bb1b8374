// Stand-in for Google Play services common api (not served by any registry): status codes.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int ERROR = 13;
    public static final int CANCELED = 16;

    protected CommonStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            case RESOLUTION_REQUIRED:
                return "RESOLUTION_REQUIRED";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case ERROR:
                return "ERROR";
            case CANCELED:
                return "CANCELED";
            // Codes this stub does not name end here, where Play services would give their names.
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
