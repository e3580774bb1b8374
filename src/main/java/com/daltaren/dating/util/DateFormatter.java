/*
 * Date and time formatting helpers. Static format objects are shared app-wide, and each uses the
 * default locale as it was when the class was first loaded. DateFormatter.of wraps a Context so
 * formatTime can follow the device's 12- or 24-hour setting, and formatDateTime puts the medium
 * date in front of that time.
 */
package com.daltaren.dating.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * This pattern produces the yyyy-MM-dd HH:mm:ss text that hasRecentVisit compares against
     * datetime() output.
     */
    public static final DateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static final DateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static final DateFormat monthYear = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    public static final DateFormat longTime = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault());

    public static final DateFormat dayMonthYear = new SimpleDateFormat("dd. MMMM yyyy", Locale.getDefault());

    public static final DateFormat mediumDateTime = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

    public static final DateFormat mediumDate = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    public static final DateFormat longTimeAlt = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault());

    public static final DateFormat shortTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    private Context context;

    private DateFormatter(Context context) {
        this.context = context;
    }

    public static DateFormatter of(Context context) {
        return new DateFormatter(context);
    }

    /**
     * The pattern is chosen per call from the device setting. Example: 14:05 is shown as 14:05 on
     * a 24-hour device and as 02:05 with the locale's PM marker otherwise.
     */
    public String formatTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        if (android.text.format.DateFormat.is24HourFormat(this.context)) {
            return android.text.format.DateFormat.format("HH:mm", cal).toString();
        } else {
            return android.text.format.DateFormat.format("hh:mm a", cal).toString();
        }
    }

    /**
     * Combines the locale's medium date with the time from formatTime, so only the time part
     * follows the 12- or 24-hour setting.
     */
    public String formatDateTime(Date date) {
        return mediumDate.format(date) + " " + formatTime(date);
    }
}
