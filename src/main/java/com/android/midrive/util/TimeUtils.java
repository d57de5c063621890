package com.android.midrive.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.android.midrive.R;

import java.util.Calendar;

/**
 * Formats durations and times for display, with the app's string and plural resources.
 */
public class TimeUtils {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** Dates this many days back or more are shown as a date rather than "N days ago". */
    private static final int DAYS_AGO_LIMIT = 7;

    /**
     * A duration in milliseconds as a count of its largest unit, rounded up so a wait is never
     * understated: 30000 gives "30 seconds", 90000 gives "2 mins" (R.plurals seconds, mins, hours,
     * days).
     */
    public static String formatInterval(Context context, long millis) {
        Resources res = context.getResources();
        int pluralsId;
        long unit;
        if (millis >= DAY) {
            pluralsId = R.plurals.days;
            unit = DAY;
        } else if (millis >= HOUR) {
            pluralsId = R.plurals.hours;
            unit = HOUR;
        } else if (millis >= MINUTE) {
            pluralsId = R.plurals.mins;
            unit = MINUTE;
        } else {
            pluralsId = R.plurals.seconds;
            unit = SECOND;
        }
        int count = (int) ((Math.max(millis, 0) + unit - 1) / unit);
        return res.getQuantityString(pluralsId, count, count);
    }

    /**
     * A time in milliseconds relative to now: under a minute ago "just now", then "N mins ago",
     * "N hours ago" up to a day, "yesterday" for the day before today, "N days ago" within a week,
     * then the date (R.string.month_day_format this year, year_month_day_format before). Times in
     * the future are shown as a date.
     */
    public static String formatDateString(Context context, long millis) {
        Resources res = context.getResources();
        long now = System.currentTimeMillis();
        long delta = now - millis;
        if (delta >= 0 && delta < MINUTE) {
            return res.getString(R.string.just_now);
        }
        if (delta >= 0 && delta < HOUR) {
            int mins = (int) (delta / MINUTE);
            return res.getQuantityString(R.plurals.mins_ago, mins, mins);
        }
        if (delta >= 0 && delta < DAY) {
            int hours = (int) (delta / HOUR);
            return res.getQuantityString(R.plurals.hours_ago, hours, hours);
        }

        Calendar today = startOfDay(now);
        Calendar day = startOfDay(millis);
        // Rounded, so a daylight-saving shift of an hour does not change the count.
        int days = (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis())
                / (double) DAY);
        if (days == 1) {
            return res.getString(R.string.yesterday);
        }
        if (days > 1 && days < DAYS_AGO_LIMIT) {
            return res.getQuantityString(R.plurals.days_ago, days, days);
        }
        int formatId = today.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                ? R.string.month_day_format : R.string.year_month_day_format;
        return DateFormat.format(res.getString(formatId), millis).toString();
    }

    private static Calendar startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
