// Stand-in for Google Play services common internal (not served by any registry): marks members
// meant for Google's own apps.
package com.google.android.gms.common.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface ShowFirstParty {
}
