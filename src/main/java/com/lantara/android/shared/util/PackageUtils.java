package com.lantara.android.shared.util;

/**
 * Build flavours read from the package name's suffix.
 */
public class PackageUtils {

    public static boolean isDev(String packageName) {
        return packageName.endsWith(".dev");
    }

    public static boolean isDebug(String packageName) {
        return packageName.endsWith(".debug");
    }
}
