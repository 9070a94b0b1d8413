package com.lantara.android.shared.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.lantara.android.shared.R;

import java.util.Date;

/**
 * Dates of backend models and their display.
 */
public class DateTimeUtils {

    /**
     * The instant a backend model's date stands for. The SDK reads the backend's UTC times
     * ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") in UTC, so its dates already are that instant.
     */
    public static Date convertDate(Date date) {
        return date;
    }

    public static String formatDate(Context context, Date date) {
        return DateFormat.getMediumDateFormat(context).format(date);
    }

    /**
     * The time in the device's 12 or 24 hour style.
     */
    public static String formatTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * The time between two instants in whole minutes, e.g. "1 h 5 min" or "12 min".
     */
    public static String calculateTime(Context context, long start, long end) {
        long minutes = Math.max(0, end - start) / 60000;
        if (minutes < 60) {
            return context.getString(R.string.shared_duration_minutes, minutes);
        }
        return context.getString(R.string.shared_duration_hours_minutes, minutes / 60, minutes % 60);
    }
}
