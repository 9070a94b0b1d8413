package com.lantara.driver.template.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Receives a directions result on the main thread: the route's points, its start and end
 * addresses, its distance as text and its duration in whole seconds. On failure every value is
 * null.
 */
public interface IGetRideDirectionsListener {
    void GetRideDirectionsComplete(ArrayList<LatLng> points, String startAddress, String endAddress,
                                   String distance, String duration);
}
