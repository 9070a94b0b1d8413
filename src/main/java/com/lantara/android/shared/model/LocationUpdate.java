package com.lantara.android.shared.model;

import java.util.List;

/**
 * One location report to the backend as kept in the driver's location history: when, whether it
 * was accepted, the error message if not, and the [lat, lng] sent.
 */
public class LocationUpdate {

    public long timeStamp;
    public boolean success;
    public String message;
    public List<Double> coordinates;
}
