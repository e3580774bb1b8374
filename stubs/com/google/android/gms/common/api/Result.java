// Stand-in for Google Play services common api (not served by any registry): an API call's result.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
