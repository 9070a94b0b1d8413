package com.lantara.android.shared.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Ratings the driver gave riders in this process, by ride id, on a 0-10 scale.
 */
public class RatingUtils {

    private static final Map<String, Integer> sRatings = new HashMap<>();

    public static synchronized void setRating(String rideId, int rating) {
        sRatings.put(rideId, rating);
    }
}
