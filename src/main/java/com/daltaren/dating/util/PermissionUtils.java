package com.daltaren.dating.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Helper for permission management
 */

public class PermissionUtils {
    private static final String LOG_TAG = "PermissionUtils";

    /**
     * Calls exactly one callback method, synchronously, and never requests the permission itself.
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user blocked further prompts, and the stored per-permission flag tells these apart.
     */
    public static void checkPermission(Activity activity, String permission, PermissionCallback callback){
        Log.d(LOG_TAG, "checkPermission");
        if(isMarshmallowOrLater()) {
            // check if we have the permission
            if (ContextCompat.checkSelfPermission(activity,
                    permission) == PackageManager.PERMISSION_GRANTED) {
                // Permission is already available
                Log.d(LOG_TAG, "Permission already granted");
                callback.onGranted();
            } else {
                // Permission is missing and must be requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // Provide an additional rationale to the user if the permission was not granted
                    // and the user would benefit from additional context for the use of the permission.
                    callback.onRationaleNeeded();
                } else {
                    // check if App is launched first time
                    if(isFirstLaunch(activity, permission)){
                        Log.d(LOG_TAG, "ApplicationLaunchedFirstTime");
                        // The flag is cleared before the callback, so every later call that gets
                        // no rationale reports onPermissionDisabled.
                        markLaunched(activity, permission);
                        callback.onFirstLaunch();
                    }else{
                        // Reached when the flag is already cleared and the platform asks for no
                        // rationale.
                        Log.d(LOG_TAG, "onPermissionDisabled");
                        callback.onPermissionDisabled();
                    }
                }
            }
        }else{
            // Android version < 23, so always use the previous available permissions system
            callback.onGranted();
        }
    }

    public interface PermissionCallback{
        void onGranted();
        void onRationaleNeeded();
        void onPermissionDisabled();
        void onFirstLaunch();
    }

    private static boolean isMarshmallowOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean isFirstLaunch(Activity activity, String permission){
        SharedPreferences prefs = activity.getSharedPreferences("preference_permission", Context.MODE_PRIVATE);
        // The key is per permission, and a missing key counts as a first launch.
        return prefs.getBoolean("is_app_launched_first_time_" + permission, true);
    }

    private static void markLaunched(Activity activity, String permission){
        // Save shared preference for permission
        SharedPreferences.Editor prefEditor = activity.getSharedPreferences("preference_permission", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("is_app_launched_first_time_" + permission, false);
        // apply writes in the background but updates the in-memory value at once, so an immediate
        // recheck already sees false.
        prefEditor.apply();
    }
}
