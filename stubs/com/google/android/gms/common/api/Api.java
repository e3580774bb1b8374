// Stand-in for Google Play services common api (not served by any registry): the descriptor of an
// API that a GoogleApiClient may use. Only its name is kept; the stand-in services need no client.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public final class Api<O extends Api.ApiOptions> {

    private final String name;

    public <C extends Client> Api(@NonNull String name, @NonNull AbstractClientBuilder<C, O> clientBuilder, @NonNull ClientKey<C> clientKey) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    /** Options a caller passes with an API. */
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }

    /** A connection to one API. */
    public interface Client {
    }

    /** Identifies an API's client. */
    public static final class ClientKey<C extends Client> {
        public ClientKey() {
        }
    }

    /** Builds an API's client. */
    public abstract static class AbstractClientBuilder<T extends Client, O> {
        public AbstractClientBuilder() {
        }
    }
}
