// Stand-in for Google Play services location (not served by any registry): hands on to Android's
// LocationManager. getLastLocation = the newest getLastKnownLocation of all providers;
// requestLocationUpdates = LocationManager.requestLocationUpdates on the enabled providers, ending
// after the request's number of updates. A missing permission fails the task (SecurityException).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @NonNull
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        LocationManager lm = locationManager();
        if (lm == null) {
            source.setResult(null);
            return source.getTask();
        }
        Location newest = null;
        SecurityException denied = null;
        boolean anyAllowed = false;
        for (String provider : lm.getAllProviders()) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                anyAllowed = true;
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                denied = e;
            } catch (IllegalArgumentException ignored) {
                // unknown provider
            }
        }
        if (!anyAllowed && denied != null) {
            source.setException(denied);
        } else {
            source.setResult(newest);
        }
        return source.getTask();
    }

    @NonNull
    public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull final LocationCallback callback, @Nullable Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        final LocationManager lm = locationManager();
        if (lm == null) {
            source.setException(new IllegalStateException("no LocationManager"));
            return source.getTask();
        }
        removeLocationUpdates(callback);
        final int[] left = {request.getNumUpdates()};
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                synchronized (FusedLocationProviderClient.this) {
                    if (listeners.get(callback) != this || left[0] <= 0) {
                        return;
                    }
                    left[0]--;
                    if (left[0] == 0) {
                        listeners.remove(callback);
                        lm.removeUpdates(this);
                    }
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        List<String> providers = new ArrayList<>(lm.getProviders(true));
        // Play services does not map priorities onto Android providers as this does: no-power
        // keeps only the passive provider, and any priority other than high accuracy drops GPS
        // when the network provider is enabled.
        if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
            providers.retainAll(Collections.singletonList(LocationManager.PASSIVE_PROVIDER));
        } else if (request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY
                && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }
        // Unlike Play services, which delivers on the calling thread's looper when none is given,
        // this falls back to the main looper.
        Looper target = looper != null ? looper : Looper.getMainLooper();
        try {
            for (String provider : providers) {
                // The fastest interval becomes the minimum time and 0 metres the minimum distance;
                // the request's interval and smallest displacement are not passed on, unlike Play
                // services.
                lm.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, target);
            }
            synchronized (this) {
                listeners.put(callback, listener);
            }
            source.setResult(null);
        } catch (SecurityException e) {
            lm.removeUpdates(listener);
            source.setException(e);
        }
        return source.getTask();
    }

    @NonNull
    public Task<Void> removeLocationUpdates(@NonNull LocationCallback callback) {
        LocationListener listener;
        synchronized (this) {
            listener = listeners.remove(callback);
        }
        LocationManager lm = locationManager();
        if (listener != null && lm != null) {
            lm.removeUpdates(listener);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
