// Stand-in for Google Play services SafetyNet (not served by any registry): the client builder
// that SafetyNet.java (src/main/java) names as a_2. The stand-in needs no client, so it builds
// nothing.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.safetynet.zzaf;

final class a_2 extends Api.AbstractClientBuilder<zzaf, Api.ApiOptions.NoOptions> {
}
