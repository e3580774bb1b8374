// Stand-in for Google Play services SafetyNet (not served by any registry): the client builder
// that SafetyNet.java (src/main/java) holds as CLIENT_BUILDER. The stand-in needs no client, so it
// builds nothing.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.safetynet.zzaf;

final class SafetyNetClientBuilder extends Api.AbstractClientBuilder<zzaf, Api.ApiOptions.NoOptions> {
}
