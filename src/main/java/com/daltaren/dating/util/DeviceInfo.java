/*
 * Holds values computed once when the class loads: the current timezone ID, a manufacturer, model
 * and Android release string, and a fixed array of country codes.
 */
package com.daltaren.dating.util;

import android.os.Build;
import android.text.format.Time;

/**
 * Field cache of device information
 */
public class DeviceInfo {

    public static final String timezone = Time.getCurrentTimezone();

    public static final String deviceName = Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";

    public static final String[] countryCodes = { "US", "LR", "MM" };
}
