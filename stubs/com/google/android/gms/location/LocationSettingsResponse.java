// Stand-in for Google Play services location (not served by any registry): a successful
// settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
