/*
 * Static helpers for an Android dating client, built mostly around the default shared preferences,
 * toasts and dialogs, unit-aware formatting and device queries. Session state moves through
 * preferences: storeSession parses a login reply and hands it to saveLogin and saveUserProfile,
 * isLoggedIn and isActivated read back the flags they write, and logout sends a logout request,
 * then clears the store while keeping a fixed set of device keys. updateLocation keeps one static
 * listener that, like the call itself, writes "pos_lat" and "pos_lon". The toast and dialog
 * helpers all end in showToastWithDuration or showDialogWithAction, which skip empty text and
 * swallow exceptions, while the height and distance formatters ask usesImperialUnits which unit to
 * use.
 */
package com.daltaren.dating.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltaren.dating.ColApp;
import com.daltaren.dating.R;
import com.daltaren.dating.gcm.GcmRegistrar;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.User;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app util class
 */
public class AppUtils {
    /**
     * Log tag shared by every log call here, the simple class name.
     */
    public static final String LOG_TAG = AppUtils.class.getSimpleName();

    /**
     * scales foat value by screen density
     *
     * @param ctx   Context
     * @param value original value
     * @return scaled value
     */
    public static int scaleByDensity(Context ctx, float value) {
        // The density bucket is divided by 160, so 240 dpi gives a factor of 1.5 and 120 dpi one of
        // 0.75. The product is cut to an int: 10 at 120 dpi gives 7.
        int densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;

        return (int) (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * value);

    }

    /**
     * Whole years from the given date to now. The year difference is reduced by one when this
     * year's birthday month and day are still ahead. For example, a year difference of 24 in the
     * same month, with today on day 10 and the birth on day 15, gives 23. Both calendars use the
     * default time zone.
     */
    public static int getAge(Date date) {

        Calendar dateOfBirth = Calendar.getInstance();
        dateOfBirth.setTime(date);

        Calendar today = Calendar.getInstance();

        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < dateOfBirth.get(Calendar.MONTH)) {
            age--;
        } else
        if (today.get(Calendar.MONTH) == dateOfBirth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return age;
    }

    /**
     * Sends a screen-view hit named with the activity's fully qualified class name to the
     * application's Tracker, or only logs an error when there is none. The application's
     * FirebaseAnalytics is returned either way. The activity's application must be a ColApp, or
     * the cast throws.
     */
    public static FirebaseAnalytics trackScreen(Activity act) {


        ColApp application = (ColApp) act.getApplication();
        FirebaseAnalytics analytics = application.getFirebaseAnalytics();
        Tracker tracker = application.getTracker();
        if (tracker != null) {
            String screen = act.getClass().getName();
            Log.i(LOG_TAG, "Track screen: " + screen);

            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .build());
        } else {
            Log.e(LOG_TAG, "Tracker is null");
        }
        return analytics;
    }

    public static String formatHeightInches(int cm) {
        // The factor is 1/2.54 inches per centimetre, and the inches are truncated before they are
        // split into feet: 180 cm gives 70.87, then 70 inches, then 5 feet and 10 inches, printed
        // as 5'10".
        double d = cm * 0.39370078740157477;
        int hInches = (int) d;
        int hFeet = hInches / 12;
        int hRemIn = hInches % 12;
        return hFeet + "\'" + hRemIn + "\"";
    }

    /**
     * Maps a gender and orientation code, compared case-sensitively, to a label. MALE with HETERO
     * or FEMALE with LES gives the girls text, and FEMALE with HETERO or MALE with GAY gives the
     * men text. BI gives the both text for any gender, and anything else, including null, gives an
     * empty string.
     */
    public static String getLookingForText(Resources resources, String gender, String lookingFor) {
        if (gender == null || lookingFor == null) {
            return "";
        }

        if ((gender.equals("MALE") && lookingFor.equals("HETERO")) || (gender.equals("FEMALE") && lookingFor.equals("LES"))) {
            return resources.getString(R.string.lookingForGirl);
        } else if ((gender.equals("FEMALE") && lookingFor.equals("HETERO")) || (gender.equals("MALE") && lookingFor.equals("GAY"))) {
            return resources.getString(R.string.lookingForMen);
        } else if (lookingFor.equals("BI")) {
            return resources.getString(R.string.lookingForBoth);
        } else {
            // should not happen
            return "";
        }
    }

    /**
     * The input is epoch seconds, so it is scaled to milliseconds: "60" becomes 60000 ms. A null
     * or non-numeric string makes parseLong throw NumberFormatException, and the current time is
     * formatted instead.
     */
    public static String formatTimestamp(String seconds) {
        String date = "";
        try {
            long stamp = Long.parseLong(seconds) * 1000;
            date = DateFormatter.dateTime.format(new Date(stamp));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // use current date
            date = DateFormatter.dateTime.format(new Date());
        }
        return date;
    }

    /**
     * Returns null when the object or key is null, when the key is missing or holds JSON null, or
     * when reading fails. Otherwise getString also turns non-string values into text, so a number
     * 5 comes back as "5".
     */
    public static String getJsonString(JSONObject json, String key) {
        String str = null;
        try {
            if (json != null && key != null) {
                if (json.has(key) && !json.isNull(key)) {
                    str = json.getString(key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * From API 24 the configuration holds a list of locales and the first, preferred one is used.
     * Older releases only have the single locale field.
     */
    public static Locale getLocale(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ctx.getResources().getConfiguration().getLocales().get(0);
        } else {
            return ctx.getResources().getConfiguration().locale;
        }
    }

    /**
     * The whole text of a raw resource, or null when it cannot be read.
     */
    public static String readRaw(Context ctx, int rawId) {
        // The "\A" delimiter only matches at the start of input, so next() returns the whole
        // stream as one token. An empty resource has no token and yields "". The
        // try-with-resources closes the scanner and the stream under it.
        try (Scanner scanner = new Scanner(ctx.getResources().openRawResource(rawId), "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The listener of the latest updateLocation call; the next call removes it before it registers
     * its own.
     */
    private static LocationListener locationListener;

    /**
     * Does nothing useful unless ACCESS_COARSE_LOCATION is granted. With it, the call swaps the
     * static listener for a new one on the network provider, asking for updates at most every
     * 600000 ms (10 minutes) and 100 m, then stores the last known fix at once. Without it, prompt
     * decides between asking for the permission, with request code 1, and only logging. Any
     * exception is swallowed.
     */
    public static void updateLocation(final Activity activity, boolean prompt) {
        try {
            int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                // The listener captures the application context, not the activity, so the static
                // field keeps no activity alive after it finishes.
                final Context context = activity.getApplicationContext();
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Unregistering the previous listener first keeps repeated calls from stacking
                // registrations that would all write the same keys.
                if (lm != null && locationListener != null) {
                    lm.removeUpdates(locationListener);
                }
                locationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        if (location != null) {
                            edit.putString("pos_lat", String.valueOf(location.getLatitude()));
                            edit.putString("pos_lon", String.valueOf(location.getLongitude()));
                            edit.apply();

                            Log.d(LOG_TAG, "location update: " + location.toString());
                        }
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                };
                if (lm != null) {
                    try {
                        // LocationManager throws IllegalArgumentException when the network
                        // provider does not exist on the device. It is caught so the last-known
                        // lookup below still runs.
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000, 100, locationListener);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                Location location = null;
                if (lm != null) {
                    // This can be null before the device has had any network fix. In that case
                    // nothing is written and earlier "pos_lat"/"pos_lon" values stay.
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                if (location != null) {
                    edit.putString("pos_lat", String.valueOf(location.getLatitude()));
                    edit.putString("pos_lon", String.valueOf(location.getLongitude()));
                    edit.apply();
                    Log.d(LOG_TAG, "location: " + location.toString());
                } else {
                    Log.d(LOG_TAG, "location: unknown");
                }
            } else {
                if (prompt) {
                    // Request code 1 is what the activity's onRequestPermissionsResult receives
                    // for this prompt.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    Log.d(LOG_TAG, "ACCESS_COARSE_LOCATION not granted");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToastResId (final Context ctx, int resId) {
        if (ctx != null) {
            try {
                // getString throws for an unknown resource id, which the catch absorbs.
                showToastWithDuration(ctx, ctx.getString(resId), Toast.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the "login" flag that isLoggedIn reads. session_id is only overwritten when one is
     * given, so passing null keeps the stored session.
     */
    public static void saveLogin(final Context context, int userId, String username, String sessionId) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("login", true);
        edit.putInt("user_id", userId);
        edit.putString("username", username);
        if (sessionId != null) {
            edit.putString("session_id", sessionId);
        }
        edit.apply();
    }

    public static void vibrate(final Context context, final long duration) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    /**
     * The session id, ANDROID_ID and cm id are gathered for the logout request before the
     * preferences are cleared further down. Reading them after the clear would send empty values.
     */
    public static void logout(Context context, ApiClient.ResponseCallback callback) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        // unregister cm id
        GcmRegistrar.create(context).unregister();

        DataSync.syncAll(context);

        // send logout request
        final String sessionId = p.getString("session_id", "");
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        HashMap<String, String> logoutData = new HashMap<>();
        logoutData.put("session_id", sessionId);
        logoutData.put("android_id", androidId);
        logoutData.put("registration_id", AppUtils.getCmId(context));
        ApiClient restClient = new ApiClient(context);
        // The request goes to the "logout" action with the progress text from
        // R.string.logoutProcess, and the caller's callback gets its reply.
        restClient.sendRequest("logout", logoutData, true, context.getString(R.string.logoutProcess), callback);

        SharedPreferences.Editor edit = p.edit();
        // An editor applies clear() before any put on the same editor, regardless of call order.
        // So only the keys written below survive, and "login" is gone, which makes isLoggedIn
        // false. Keys that were missing are written with the defaults shown, for example
        // rating_time as -1.
        edit.clear();
        // save device stats
        edit.putString("username", p.getString("username", ""));
        edit.putString("profil_pic", p.getString("profil_pic", ""));
        edit.putString("gender", p.getString("gender", ""));
        edit.putLong("rating_time", p.getLong("rating_time", -1));
        edit.putInt("rating_resume", p.getInt("rating_resume", 0));
        edit.putBoolean("used_facebook_login", p.getBoolean("used_facebook_login", false));
        edit.putBoolean("used_google_credentials", p.getBoolean("used_google_credentials", false));
        edit.putBoolean("push_sound", p.getBoolean("push_sound", true));
        edit.putBoolean("push_vibrate", p.getBoolean("push_vibrate", true));
        // save distance unit
        edit.putString("distance_unit", p.getString("distance_unit", null));
        edit.putString("endpoint", p.getString("endpoint", "live"));
        edit.apply();

        Log.d(LOG_TAG, "preferences: " + p.getAll().toString());

        try {
            // Shutting down the image loader is best effort; a failure must not stop the rest of
            // the logout.
            ImageLoader.getInstance(context).shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dynamic shortcuts exist from API 25, and every dynamic launcher shortcut the app
        // registered is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.removeAllDynamicShortcuts();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Long toast. A null context or text is ignored here, and empty text is dropped one level
     * down.
     */
    public static void showToast(Context ctx, String text) {
        if (ctx != null && text != null) {
            showToastWithDuration(ctx, text, Toast.LENGTH_LONG);
        }
    }

    public static void showToastWithDuration(Context ctx, String text, int duration) {
        // Empty or null text shows nothing, and makeText or show failures are caught and printed.
        if (text != null && !text.equals("")) {
            try {
                Toast.makeText(ctx, text, duration).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Untitled dialog whose OK button runs the runnable after dismissing. Dismissing with back
     * runs nothing, because no cancel listener is set.
     */
    public static void showOkDialog(final Context ctx, String message, final Runnable onOkRunnable) {
        if (ctx != null && message != null) {
            showDialogWithAction(ctx, null, message, onOkRunnable);
        }
    }

    public static void showDialog(final Context ctx, String dialogTitle, String message) {
        if (ctx != null && message != null) {
            showDialogWithAction(ctx, dialogTitle, message, null);
        }
    }

    /**
     * All dialog helpers end here. It does nothing for a null context or a null or empty message.
     * The single positive button dismisses first and then runs the optional runnable. Failures
     * while building or showing the dialog are caught, so callers never see them.
     */
    public static void showDialogWithAction(final Context ctx, final String dialogTitle, final String message, final Runnable onOkRunnable) {
        if (ctx != null && message != null && !message.equals("")) {
            try {
                final AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
                if (dialogTitle != null) {
                    alertDialog.setTitle(dialogTitle);
                }
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (onOkRunnable != null) {
                                    onOkRunnable.run();
                                }
                            }
                        });
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the system download UI is present, the file is queued into the public Downloads folder
     * with a notification when it completes. Otherwise the URL goes to any app that handles
     * ACTION_VIEW, usually a browser.
     */
    public static void downloadFile(final Context context, final String url, final String fileName, final String title, final String desc) {
        if (getDownloadManagerAvailable(context)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription(desc);
            request.setTitle(title);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } else {
            // open URL with a view intent
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        }
    }

    public static void saveUserProfile(Context context, String email, boolean activated, boolean verified, String gender, String profilePic,
                                       String orientation, String birthday, String location, String lat, String lon) {
        // LES and GAY are both stored as HOMO, so the saved orientation no longer carries the
        // gender-specific code.
        if (orientation.equals("LES") || orientation.equals("GAY")) {
            orientation = "HOMO";
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A literal "null" string is treated like a missing address and removes the key.
        if (email != null && !email.equals("null")) {
            edit.putString("mail", email);
        } else {
            edit.remove("mail");
        }
        edit.putBoolean("activated", activated);
        edit.putBoolean("verified", verified);
        edit.putString("gender", gender);
        if (profilePic != null) {
            edit.putString("profil_pic", profilePic);
        } else {
            edit.remove("profil_pic");
        }
        edit.putString("orientation", orientation);
        edit.putString("birthday", birthday);
        edit.putString("city", location);
        edit.putString("lat", lat);
        edit.putString("lon", lon);
        edit.apply();
    }

    /**
     * Stores the session and the profile of a login or sign-up reply ("session_id" and "self"),
     * as LauncherActivity.completeSessionLogin does. Returns false, after an error message, when
     * the reply lacks them.
     */
    public static boolean storeSession(Context context, JSONObject response) {
        // A missing key throws JSONException and ends in a toast. A present but empty session id
        // ends in a dialog instead. Both paths return false, and nothing is stored on either of
        // them.
        try {
            String sessionId = response.getString("session_id");
            JSONObject self = response.getJSONObject("self");
            if (sessionId.equals("")) {
                showMessageDialog(context, context.getString(R.string.apiCallError));
                return false;
            }
            // The login is saved first, then the profile. activated and verified count as true
            // only when the reply holds exactly "1".
            saveLogin(context, Integer.valueOf(self.getString("id")), self.getString("username"), sessionId);
            saveUserProfile(context, getJsonString(self, "mail"), self.getString("activated").equals("1"),
                    self.getString("verified").equals("1"), self.getString("gender"), getJsonString(self, "profil_pic"),
                    self.getString("orientation"), self.getString("birthday"), self.getString("city"),
                    self.getString("lat"), self.getString("lon"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(context, context.getString(R.string.apiCallError));
            return false;
        }
    }

    /**
     * Lets the window resize for the soft keyboard, so the form stays visible; with fullscreen
     * set, the status bar is hidden as well.
     */
    public static void applyWindowSettings(Activity activity, boolean fullscreen) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The pattern is compiled on every call. matches() needs the whole string to match, so
     * "[0-9]+" accepts "12" but not "12a".
     */
    public static boolean matchesRegex(String regex, String string) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }

    /**
     * Returns 0 when the package manager cannot find this app's own package.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses 1.62 km per mile, rounded to the nearest whole mile: 10 km gives 6.17, shown as "6 mi".
     */
    public static String formatDistance(Context ctx, int distInKm) {
        if (AppUtils.usesImperialUnits(ctx)) {
            // miles
            return Math.round(distInKm / 1.62) + " mi";
        } else {
            // km
            return distInKm + " km";
        }
    }

    /**
     * Turns a DateFormatter.dateTime string into a relative label, or null when it cannot be
     * parsed. Buckets by seconds ago: under 60 is "now", then minutes, hours, days under 7 days,
     * weeks under 30 days, months of 30 days under 360 days, and years of 360 days. Integer
     * division truncates, so 119 s is 1 minute and 10 days (864000 s) is 1 week. A time in the
     * future gives a negative delta and "now".
     */
    public static String timeAgo(Context context, String dateStr, int wrapFormatResId) {
        String result = null;

        // get delta time
        long nowSeconds = new Date().getTime() / 1000;
        long seconds = 0;
        try {
            seconds = DateFormatter.dateTime.parse(dateStr).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        int delta = (int) (nowSeconds - seconds);

        long days = 0;

        if (delta < 1 * 60) {
            result = context.getString(R.string.now);
        } else if (delta < 60 * 60) {
            long minutes = Math.round(delta / 60);
            result = context.getResources().getQuantityString(R.plurals.minutes, (int) minutes, (int) minutes);
        } else if (delta < 24 * 60 * 60) {
            long hours = Math.round(delta / 60 / 60);
            result = context.getResources().getQuantityString(R.plurals.hours, (int) hours, (int) hours);
        } else if (delta < 7 * 24 * 60 * 60) {
            days = Math.round(delta / 60 / 60 / 24);
            result = context.getResources().getQuantityString(R.plurals.days, (int) days, (int) days);
        } else if (delta < 30 * 24 * 60 * 60) {
            long weeks = Math.round(delta / 60 / 60 / 24 / 7);
            result = context.getResources().getQuantityString(R.plurals.weeks, (int) weeks, (int) weeks);
        } else if (delta < 12 * 30 * 24 * 60 * 60) {
            long months = Math.round(delta / 60 / 60 / 24 / 30);
            result = context.getResources().getQuantityString(R.plurals.months, (int) months, (int) months);
        } else {
            long years = Math.round(delta / 60 / 60 / 24 / 30 / 12);
            result = context.getResources().getQuantityString(R.plurals.years, (int) years, (int) years);
        }

        // The wrapping format is applied only above 60 s, so "now" is never wrapped. An exact 60 s
        // reads "1 minute" without the wrapper.
        if (wrapFormatResId > 0 && delta > 60) {
            result = context.getString(wrapFormatResId, result);
        }

        return result;
    }

    /**
     * Appends a fixed suffix to the input, hashes its UTF-8 bytes with SHA-1 and returns 40
     * upper-case hex digits. It returns null if the algorithm or the encoding is missing.
     */
    public static String sha1Hash(String toHash) {
        final String hashKey = "HASH_SALT_PLACEHOLDER";
        toHash += hashKey;
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            // upper-case hex representation of the digest
            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : bytes) {
                // Formatter prints a Byte as an unsigned 8-bit value, so -1 becomes "FF" and every
                // byte gives exactly two digits.
                hexBuilder.append(String.format("%02X", b));
            }
            hash = hexBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hash;
    }

    public static void showShortToast(Context ctx, String text) {
        if (ctx != null && text != null) {
            showToastWithDuration(ctx, text, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Logs "topic - user id: message" to Firebase Crash. A blank User stands in when none can be
     * built from preferences, and initializeApp makes sure a default FirebaseApp exists before
     * logging. Errors inside are swallowed.
     */
    public static void reportError(Context ctx, String topic, String msg) {
        if (ctx != null) {
            try {
                User user = User.fromPreferences(ctx);
                if (user == null) {
                    user = new User();
                }
                FirebaseApp.initializeApp(ctx);
                FirebaseCrash.log(topic + " - " + user.getUserIdAsString() + ": " + msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" when this app's own package cannot be found.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Imperial output keeps the metric value in brackets: 180 gives 5'10" (180 cm).
     */
    public static String formatHeightCm(Context context, int centimeters) {
        if (usesImperialUnits(context)) {
            String height = AppUtils.formatHeightInches(centimeters);
            return height + " (" + centimeters + " cm)";
        } else {
            return centimeters + " cm";
        }
    }

    /**
     * Same untitled, actionless dialog as showDialog without a title.
     */
    public static void showMessageDialog(final Context context, String msg) {
        if (context != null && msg != null) {
            showDialogWithAction(context, null, msg, null);
        }
    }

    /**
     * Same conversion as formatDistance, 1.62 km per mile, rounded.
     */
    public static String formatDistanceUnit(Context context, int kilometers) {
        if (usesImperialUnits(context)) {
            return Math.round(kilometers / 1.62) + " mi";
        } else {
            return kilometers + " km";
        }
    }

    /**
     * A null or non-numeric string returns "". Otherwise "12" becomes "12 km", or in imperial
     * units 7.41, rounded to "7 mi".
     */
    public static String formatDistanceString(Context context, String distStr) {
        String result = "";

        int dist = 0;
        try {
            dist = Integer.parseInt(distStr);
        } catch (NumberFormatException e) {
            return result;
        }

        result = formatDistance(context, dist);
        return result;
    }

    /**
     * The flag is set by saveLogin and dropped by the clear in logout.
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLoggedIn = p.getBoolean("login", false);
        Log.d(LOG_TAG, "isLoginEnabled() -> " + isLoggedIn);
        return isLoggedIn;
    }

    public static int dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5, so 5 rather than a truncated 4.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static String getGenderLabel(Context context, String gender) {
        // Any value other than "MALE", including null, is labelled female.
        return (gender != null && gender.equals("MALE")) ? context.getString(R.string.male) : context.getString(R.string.female);
    }

    /**
     * The flag is written by saveUserProfile from the reply's "activated" value.
     */
    public static boolean isActivated(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isActivated = p.getBoolean("activated", false);
        Log.d(LOG_TAG, "isActivated() -> " + isActivated);
        return isActivated;
    }

    /**
     * "" when no messaging id has been stored; logout sends it as registration_id.
     */
    public static String getCmId(Context ctx) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        return p.getString("cm_id", "");
    }

    /**
     * True only when the system downloads UI activity resolves as a launcher entry. Before API 9,
     * or on any exception, it reports false and downloadFile falls back to a view intent.
     */
    public static boolean getDownloadManagerAvailable(Context context) {
        boolean available = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    available = true;
                }
            }
        } catch (Exception e) {
            available = false;
        }
        return available;
    }

    /**
     * Returns a DisplayMetrics with all fields zero when there is no window manager or reading
     * fails, so callers dividing by its sizes must allow for that.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                display.getMetrics(displayMetrics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayMetrics;
    }

    /**
     * True only for an active network that is also connected; null managers and exceptions count
     * as offline.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    // we have network
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A stored "distance_unit" decides alone: "imperial" means true and any other stored string
     * means false. With none stored, the current locale's country, upper-cased, is looked up in
     * DeviceInfo.countryCodes.
     */
    public static boolean usesImperialUnits(Context context) {
        Preferences p = Preferences.getInstance(context);
        String unit = p.getString("distance_unit", null);
        if (unit != null) {
            return unit.equals("imperial");
        } else {
            // auto detect unit by country code
            return Arrays.asList(DeviceInfo.countryCodes).contains(getLocale(context).getCountry().toUpperCase());
        }
    }

    /**
     * View-only terms dialog: with no runnables it gets just a Close button.
     */
    public static void showTerms(final Context ctx) {
        showTerms(ctx, null, null);
    }

    /**
     * Shows the terms page in a WebView inside a dialog. A large progress bar, full width and 200
     * px tall, is added after the web view so it draws on top until the first page finishes.
     * Accept and Cancel buttons appear only when both runnables are given. With one or none, only
     * Close is offered and neither runnable runs.
     */
    public static void showTerms(final Context ctx, final Runnable acceptRunnable, final Runnable cancelRunnable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // create a layout that will hold the progress bar and the web view
        RelativeLayout relativeLayout = new RelativeLayout(ctx);

        // progress bar
        final ProgressBar progressBar = new ProgressBar(ctx, null,
                android.R.attr.progressBarStyleLarge);

        ViewGroup.LayoutParams progressBarLayout =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 200);
        progressBar.setLayoutParams(progressBarLayout);

        // add the members to the relative layout
        // web view
        final WebView webView = new WebView(ctx);
        // The language code is upper-cased for the query, so "de" is sent as "DE".
        String url = "https://www.app-site.example/terms.php?lang=" + getLocale(ctx).getLanguage().toUpperCase();
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every finished load, including followed links; only the first one has
                // a visible bar to hide.
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same view and returning true keeps navigation inside the
                // dialog instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        relativeLayout.addView(webView);
        relativeLayout.addView(progressBar);

        builder.setView(relativeLayout);

        if (acceptRunnable != null && cancelRunnable != null) {
            // add positive button
            builder.setPositiveButton(ctx.getString(R.string.acceptTermsShort), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    acceptRunnable.run();
                }
            });
            // add cancel button
            builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancelRunnable.run();
                }
            });
            // make sure cancel runnable gets executed also when user uses back action
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelRunnable.run();
                }
            });
        } else {
            // Just close dialog
            builder.setNegativeButton(ctx.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // The builder needs an activity context to show its window.
        builder.show();
    }
}
