// Stand-in for Google Play services Places autocomplete UI (not served by any registry). There is
// no Places service here: IntentBuilder.build makes an intent for the (absent) autocomplete
// screen, which under Robolectric is only recorded. getPlace/getStatus read the result intent;
// a test builds one with newResultIntent (RESULT_OK) or newErrorIntent (RESULT_ERROR).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = 2;

    private static final String ACTION = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";

    private static final String EXTRA_ID = "place_id";
    private static final String EXTRA_NAME = "place_name";
    private static final String EXTRA_ADDRESS = "place_address";
    private static final String EXTRA_LAT = "place_lat";
    private static final String EXTRA_LNG = "place_lng";
    private static final String EXTRA_STATUS = "status";

    private PlaceAutocomplete() {
    }

    @Nullable
    public static Place getPlace(@NonNull Context context, @Nullable Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ID)) {
            return null;
        }
        final String id = intent.getStringExtra(EXTRA_ID);
        final String name = intent.getStringExtra(EXTRA_NAME);
        final String address = intent.getStringExtra(EXTRA_ADDRESS);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0));
        return new Place() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    @NonNull
    public static Status getStatus(@NonNull Context context, @Nullable Intent intent) {
        Status status = intent == null ? null : intent.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status
                : new Status(CommonStatusCodes.ERROR, "Places autocomplete is not available in the stand-in");
    }

    /** For tests: the data of a RESULT_OK answer holding this place. */
    @NonNull
    public static Intent newResultIntent(String id, String name, String address, LatLng latLng) {
        return new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_LAT, latLng.latitude)
                .putExtra(EXTRA_LNG, latLng.longitude);
    }

    /** For tests: the data of a RESULT_ERROR answer. */
    @NonNull
    public static Intent newErrorIntent(@NonNull Status status) {
        return new Intent().putExtra(EXTRA_STATUS, status);
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent(ACTION);

        public IntentBuilder(int mode) {
            intent.putExtra("mode", mode);
        }

        public IntentBuilder setFilter(@Nullable AutocompleteFilter filter) {
            if (filter != null) {
                intent.putExtra("filter_type", filter.getTypeFilter());
            }
            return this;
        }

        public IntentBuilder setBoundsBias(@Nullable LatLngBounds bounds) {
            if (bounds != null) {
                intent.putExtra("bounds_bias", new double[]{
                        bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude});
            }
            return this;
        }

        public Intent build(@NonNull Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // The activity is ignored and nothing is checked, so this never throws; Play services
            // throws GooglePlayServicesRepairableException or
            // GooglePlayServicesNotAvailableException when it is out of date or missing.
            return new Intent(intent);
        }
    }
}
