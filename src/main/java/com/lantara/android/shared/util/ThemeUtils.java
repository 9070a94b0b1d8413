package com.lantara.android.shared.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import com.lantara.android.shared.R;

/**
 * Applies the theme chosen in the settings (preference dr_prefs_theme_key): "dark" turns night
 * mode on, anything else ("light", the default) turns it off.
 */
public class ThemeUtils {

    private static final String THEME_DARK = "dark";

    public static void setDefaultTheme(Context context) {
        String theme = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.dr_prefs_theme_key), null);
        AppCompatDelegate.setDefaultNightMode(THEME_DARK.equals(theme)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
