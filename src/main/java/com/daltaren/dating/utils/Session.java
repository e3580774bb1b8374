/*
 * Copies the boolean flags whose keys end in "_enabled" from the default preferences into a map,
 * answers isEnabled from that map and writes the map back on save. Every get() makes a new object
 * with an empty map, so init must run before isEnabled can report true.
 */
package com.daltaren.dating.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Feature flags of the app session (for example "signup_safety_enabled"), kept in the default
 * preferences. init() loads them, save() writes them back.
 */
public class Session {

    private final SharedPreferences prefs;
    private final Map<String, Boolean> flags = new HashMap<>();

    private Session(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static Session get(Context context) {
        return new Session(context);
    }

    public void init() {
        flags.clear();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // A key such as "intro_enabled" with a Boolean value is taken; a String value under
            // such a key, or any other key, is skipped.
            if (entry.getKey().endsWith("_enabled") && entry.getValue() instanceof Boolean) {
                flags.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Boolean> entry : flags.entrySet()) {
            editor.putBoolean(entry.getKey(), entry.getValue());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public boolean isEnabled(String key) {
        Boolean enabled = flags.get(key);
        // A key missing from the map reads as false.
        return enabled != null && enabled;
    }
}
