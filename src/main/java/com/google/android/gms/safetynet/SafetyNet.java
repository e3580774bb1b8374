/*
 * Holds static singletons that register the SafetyNet API with the Play services client framework,
 * and creates clients bound to an Activity.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.safetynet.zzae;
import com.google.android.gms.internal.safetynet.zzaf;
import com.google.android.gms.internal.safetynet.zzag;

public final class SafetyNet {
    public static final Api.ClientKey<zzaf> CLIENT_KEY;
    public static final Api.AbstractClientBuilder<zzaf, Api.ApiOptions.NoOptions> CLIENT_BUILDER;
    @Deprecated
    public static final Api<Api.ApiOptions.NoOptions> API;
    @Deprecated
    public static final SafetyNetApi SafetyNetApi;
    @ShowFirstParty
    public static final zzag FIRST_PARTY_API;

    static {
        CLIENT_KEY = new Api.ClientKey<>();
        CLIENT_BUILDER = new SafetyNetClientBuilder();
        // The key and builder must be assigned before this line, because the Api object is built
        // from both of them.
        API = new Api<>("SafetyNet.API", CLIENT_BUILDER, CLIENT_KEY);
        SafetyNetApi = new zzae();
        FIRST_PARTY_API = new zzag();
    }

    /**
     * Private, so the class cannot be instantiated and only its static members are used.
     */
    private SafetyNet() {
    }

    /**
     * Returns a new client on each call; nothing is cached here.
     */
    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity);
    }
}
