// Stand-in for Google Play services Places (not served by any registry): a picked place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getAddress();

    CharSequence getName();

    LatLng getLatLng();
}
