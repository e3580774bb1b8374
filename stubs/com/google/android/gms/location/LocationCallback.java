// Stand-in for Google Play services location (not served by any registry): receives location
// updates.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
