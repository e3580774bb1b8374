// Stand-in for Google Play services common api (not served by any registry): a client whose
// connection always succeeds (the stand-in services run in process). connect() reports
// onConnected on the main looper; enableAutoManage connects when the activity starts and
// disconnects when it stops, as the real client does.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The context the client was built with (the stand-in services keep their state per app). */
    @NonNull
    public Context getContext() {
        return context;
    }

    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        mainHandler.post(() -> {
            if (state != CONNECTING) {
                return;
            }
            state = CONNECTED;
            for (ConnectionCallbacks cb : new ArrayList<>(callbacks)) {
                cb.onConnected(null);
            }
        });
    }

    public void disconnect() {
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Connection failures never happen here, so the listener is not called. */
        @NonNull
        public Builder enableAutoManage(@NonNull FragmentActivity activity, @Nullable OnConnectionFailedListener unresolvedConnectionFailedListener) {
            this.autoManageActivity = activity;
            return this;
        }

        /**
         * The API is ignored and nothing is recorded, so a client connects whatever APIs it was
         * given, unlike Play services.
         */
        @NonNull
        public Builder addApi(@NonNull Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        @NonNull
        public <O extends Api.ApiOptions.HasOptions> Builder addApi(@NonNull Api<O> api, @NonNull O options) {
            return this;
        }

        /**
         * Play services throws here when no API was added; this stub builds a client anyway.
         */
        @NonNull
        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(context, new ArrayList<>(callbacks));
            final FragmentActivity activity = autoManageActivity;
            if (activity != null) {
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(@NonNull Activity a, @Nullable Bundle b) {
                    }

                    @Override
                    public void onActivityStarted(@NonNull Activity a) {
                        if (a == activity) {
                            client.connect();
                        }
                    }

                    @Override
                    public void onActivityResumed(@NonNull Activity a) {
                    }

                    @Override
                    public void onActivityPaused(@NonNull Activity a) {
                    }

                    @Override
                    public void onActivityStopped(@NonNull Activity a) {
                        if (a == activity) {
                            client.disconnect();
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) {
                    }

                    @Override
                    public void onActivityDestroyed(@NonNull Activity a) {
                        if (a == activity) {
                            client.disconnect();
                            a.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
            return client;
        }
    }
}
