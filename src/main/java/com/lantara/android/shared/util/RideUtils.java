package com.lantara.android.shared.util;

import com.google.gson.GsonBuilder;
import com.lantara.android.sdk.model.temp.DriverRide;

/**
 * Rides as JSON for arguments and extras.
 */
public class RideUtils {

    /**
     * Dates are written as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in the device's time zone; read back
     * with the same pattern they are the same instants.
     */
    public static String serializeRide(DriverRide ride) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().toJson(ride);
    }
}
