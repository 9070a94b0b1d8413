package com.lantara.android.shared.util;

/**
 * Log tags.
 */
public class LogUtils {

    private static final int MAX_TAG_LENGTH = 23;

    /**
     * The class's simple name, cut to the 23 characters android.util.Log accepts.
     */
    public static String makeLogTag(Class<?> cls) {
        String name = cls.getSimpleName();
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }
}
