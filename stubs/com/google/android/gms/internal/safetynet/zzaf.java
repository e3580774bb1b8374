// Stand-in for Google Play services SafetyNet internals (not served by any registry): the
// SafetyNet client type that SafetyNet.java names.
package com.google.android.gms.internal.safetynet;

import com.google.android.gms.common.api.Api;

public class zzaf implements Api.Client {
    public zzaf() {
    }
}
