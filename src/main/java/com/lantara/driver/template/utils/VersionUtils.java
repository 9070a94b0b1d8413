/*
 * initialize runs clearSharedPreferencesIfNeeded, which fetches the default SharedPreferences and
 * changes no stored values.
 */
package com.lantara.driver.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VersionUtils {
    private static final String PREFS_CLEARED = "prefs_cleared";

    private static SharedPreferences getSharedPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void initialize(Context context){
        clearSharedPreferencesIfNeeded(context);
    }

    private static void clearSharedPreferencesIfNeeded(Context context){
        getSharedPreferences(context);
    }
}
