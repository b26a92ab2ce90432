/*
 * Formats times as text with a caller-supplied SimpleDateFormat pattern in the default locale.
 */
package com.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /** Formats unix seconds with pattern; "" when the text is not a number. */
    public static String parseFromTimestamp(String timestamp, String pattern) {
        if (timestamp == null) return "";
        try {
            // The input is in seconds and is scaled to milliseconds, so "60" means one minute
            // after the epoch.
            return format(new Date(Long.parseLong(timestamp.trim()) * 1000L), pattern);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String now(String pattern) {
        return format(new Date(), pattern);
    }

    private static String format(Date date, String pattern) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
