package com.nornenix.ebook.app.utils.date;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times as the screens show them, and the day counts that the caching and dialog rules
 * use.
 */
public class DateUtils {
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Whole days from start to end: 0 within the first 24 hours.
     */
    public static int daysBetween(long start, long end) {
        return (int) ((end - start) / DAY_MILLIS);
    }

    /**
     * True when the time lies less than a day back.
     */
    public static boolean isRecent(long time) {
        return daysBetween(time, System.currentTimeMillis()) == 0;
    }

    /**
     * The time in TIME_FORMAT. format does the same.
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date(time));
    }

    public static String format(long time) {
        return formatTime(time);
    }

    /**
     * A time given as epoch milliseconds in the pattern; any other text is already a date and is
     * returned as it is.
     */
    public static String formatTime(String time, String pattern) {
        if (TextUtils.isEmpty(time) || !TextUtils.isDigitsOnly(time)) {
            return time;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(time)));
    }

    /**
     * The clock, for example 09:05.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /**
     * Now as an HTTP date (RFC 1123, GMT), the form of Last-Modified and If-Modified-Since.
     */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
