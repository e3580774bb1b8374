// Stand-in for Google Play services SafetyNet internals (not served by any registry): the
// first-party API object that SafetyNet.java names.
package com.google.android.gms.internal.safetynet;

public class zzag {
    public zzag() {
    }
}
