// Stand-in for Google Play services SafetyNet internals (not served by any registry): the
// (deprecated) SafetyNetApi instance that SafetyNet.java names.
package com.google.android.gms.internal.safetynet;

import com.google.android.gms.safetynet.SafetyNetApi;

public class zzae implements SafetyNetApi {
    public zzae() {
    }
}
