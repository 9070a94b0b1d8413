/*
 * setLastLatLng stores a "lat,lng" string built by createLatLngString, and getLastLatLng splits it
 * back on the comma. The list helpers share the backend's [lat, lng] order. isValidLatLng guards
 * getLatLngFromList.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;
import java.util.List;

/**
 * Positions: conversions between LatLng and the backend's [lat, lng] lists, distances, and the
 * driver's last known position (kept in the shared preferences file, key "last_lat_lng").
 */
public class LocationUtils {

    private static final String KEY_LAST_LAT_LNG = "last_lat_lng";

    public static LatLng convertLocationtoLatLang(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static void setLastLatLng(Context context, LatLng latLng) {
        SessionUtils.getPreferences(context).edit()
                .putString(KEY_LAST_LAT_LNG, createLatLngString(latLng.latitude, latLng.longitude))
                .apply();
    }

    /**
     * The position last stored, or null when there is none.
     */
    public static LatLng getLastLatLng(Context context) {
        String latLng = SessionUtils.getPreferences(context).getString(KEY_LAST_LAT_LNG, null);
        if (latLng == null) {
            return null;
        }
        String[] parts = latLng.split(",");
        // For example, "52.52,13.405" splits into two parts. Double.toString never emits a comma,
        // so there are always exactly two.
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    /**
     * Distance in metres.
     */
    public static double calculateDistance(LatLng from, LatLng to) {
        float[] results = new float[1];
        // distanceBetween writes the distance to results[0]; one slot is enough because the
        // bearings are only filled into longer arrays.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    public static LatLng getLatLngFromList(List<Double> coordinates) {
        // Expects exactly two non-null values as checked by isValidLatLng; a shorter list throws
        // IndexOutOfBoundsException, and a null entry throws NullPointerException on unboxing.
        return new LatLng(coordinates.get(0), coordinates.get(1));
    }

    public static boolean isValidLatLng(List<Double> coordinates) {
        return coordinates != null && coordinates.size() == 2
                && coordinates.get(0) != null && coordinates.get(1) != null;
    }

    /**
     * "lat,lng", as the go-online request sends it.
     */
    public static String createLatLngString(double lat, double lng) {
        // Double concatenation is locale-independent with a dot decimal, e.g. 52.52 and 13.405
        // give "52.52,13.405". Tiny values may use exponent form, such as 1.0E-4, which
        // parseDouble reads back.
        return lat + "," + lng;
    }

    public static JSONArray createLatLngJSONArray(double lat, double lng) {
        try {
            // JSONArray.put(double) throws JSONException for NaN or infinite values; here that is
            // rethrown unchecked.
            return new JSONArray().put(lat).put(lng);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static List<Double> convertLatLngToList(LatLng latLng) {
        // Arrays.asList gives a fixed-size list in lat, lng order, so callers cannot add to it.
        return Arrays.asList(latLng.latitude, latLng.longitude);
    }
}
