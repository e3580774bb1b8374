package com.google.android.gms.safetynet;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.safetynet.zzae;
import com.google.android.gms.internal.safetynet.zzaf;
import com.google.android.gms.internal.safetynet.zzag;

public final class SafetyNet {
    public static final Api.ClientKey<zzaf> c;
    public static final Api.AbstractClientBuilder<zzaf, Api.ApiOptions.NoOptions> d;
    @Deprecated
    public static final Api<Api.ApiOptions.NoOptions> a;
    @Deprecated
    public static final SafetyNetApi b;
    @ShowFirstParty
    public static final zzag e;

    static {
        c = new Api.ClientKey<>();
        d = new a_2();
        // The client key and builder are assigned first because this constructor takes their
        // current values; moving it above them would pass null.
        a = new Api<>("SafetyNet.API", d, c);
        b = new zzae();
        e = new zzag();
    }

    /**
     * Only static members here; the private constructor blocks instantiation.
     */
    private SafetyNet() {
        super();
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity);
    }
}
