/*
 * Wraps the default SharedPreferences with static accessors for the tutorial flag, the selected
 * company and vehicle ids and the directions map provider. It also registers and unregisters
 * listeners for changes to any key.
 */
package com.lantara.driver.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.shared.util.LogUtils;
import com.lantara.driver.template.R;

public class PrefUtils {
    private static final String TAG = LogUtils.makeLogTag(PrefUtils.class);

    public static final String PREF_TUTORIAL_DONE = "pref_tutorial_done";
    public static final String PREF_SELECTED_COMPANY_ID = "pref_selected_company_id";
    public static final String PREF_SELECTED_VEHICLE_ID = "pref_selected_vehicle_id";

    public static boolean isTutorialDone(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TUTORIAL_DONE, false);
    }

    /**
     * Only ever stores true; this class offers no way to reset the flag.
     */
    public static void setTutorialDone(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_TUTORIAL_DONE, true).apply();
    }

    public static String getMapProvider(final Context context){
        // Both the key and the fallback come from string resources; without a saved choice the
        // Google Maps provider string is returned.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.dr_pref_directions_key), context.getString(R.string.dr_pref_provider_google_maps));
    }

    public static String getSelectedCompanyId(final Context context){
        // Null until setSelectedCompanyId is called; passing null to that setter removes the key,
        // since putString treats null as remove.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SELECTED_COMPANY_ID, null);
    }

    public static void setSelectedCompanyId(final Context context, String companyId){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_SELECTED_COMPANY_ID, companyId).apply();
    }

    public static String getSelectedVehicleId(final Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SELECTED_VEHICLE_ID, null);
    }

    public static void setSelectedVehicleId(final Context context, String vehicleId){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_SELECTED_VEHICLE_ID, vehicleId).apply();
    }

    /**
     * SharedPreferences holds listeners only weakly, so the caller must keep its own reference or
     * callbacks stop after garbage collection. Unregister with the same instance.
     */
    public static void registerOnSharedPreferenceChangeListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
