/*
 * Thin wrapper over the default SharedPreferences. getInstance returns a new wrapper on each call,
 * the static methods read the file directly, and getJsonObject turns a stored JSON string back
 * into an object.
 */
package com.daltaren.dating.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the app's default shared preferences, the same file PreferenceManager gives, so values
 * written through either are read back through the other.
 */
public class Preferences {

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = getPreferences(context);
    }

    public static Preferences getInstance(Context context) {
        return new Preferences(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The JSON object stored as a string under key, or null when nothing is stored or the string
     * does not parse.
     */
    @Nullable
    public static JSONObject getJsonObject(Context context, String key) {
        // A value of another type stored under key makes getString throw ClassCastException.
        String json = getPreferences(context).getString(key, null);
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                // Text that does not parse is logged, and null is returned just as when nothing is
                // stored.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Nullable
    public static JSONObject loadJsonCache(Context context, String key) {
        // Same result as getJsonObject.
        return getJsonObject(context, key);
    }
}
