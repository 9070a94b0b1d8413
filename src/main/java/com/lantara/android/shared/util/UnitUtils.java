/*
 * Converts metres to kilometres or miles and gives the matching unit label; both methods treat
 * unit 1 as kilometres and every other value as miles.
 */
package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.shared.R;

/**
 * Distances in a pricing's distance unit: 1 is kilometres, any other value miles.
 */
public class UnitUtils {

    private static final int UNIT_KILOMETERS = 1;
    private static final double METERS_PER_MILE = 1609.344;

    public static double MetersToLocaleDistance(double meters, int distanceUnit) {
        // For example, 5000 m gives 5.0 with unit 1 and about 3.107 with any other unit.
        return distanceUnit == UNIT_KILOMETERS ? meters / 1000 : meters / METERS_PER_MILE;
    }

    public static String DistanceUnitAbbreviation(Context context, int distanceUnit) {
        return context.getString(distanceUnit == UNIT_KILOMETERS ? R.string.shared_km : R.string.shared_mi);
    }
}
