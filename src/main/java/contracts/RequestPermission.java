/*
 * Wraps one permission name in the single-element array a runtime permission request takes, and
 * turns the grant array back into a Boolean.
 */
package contracts;

import android.content.pm.PackageManager;

/**
 * Asks for one runtime permission; the result is whether it was granted.
 */
public class RequestPermission {

    public String[] createInput(String permission) {
        return new String[]{permission};
    }

    public Boolean parseResult(int[] grantResults) {
        // An empty array counts as not granted, and only the first entry is read.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
