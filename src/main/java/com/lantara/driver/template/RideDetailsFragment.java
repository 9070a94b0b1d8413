package com.lantara.driver.template;

import android.content.Intent;
import android.location.Location;

import com.lantara.android.sdk.model.temp.DriverRide;

/**
 * The ride screen hosted by RideDetailsActivity: the stored ride, its map and the driver's steps.
 */
public class RideDetailsFragment extends BaseRideFragment {

    /**
     * The host hears when the ride is cancelled and after each refresh.
     */
    public interface Callbacks {
        void onRideCancelled();

        void onRideRefreshed(DriverRide ride);
    }

    @Override
    void onRideRefreshed(boolean success) {
    }

    public void onDriveEnd(Intent intent) {
    }

    public void updateMap(Location location) {
    }

    public void onStopChargeSet(String label, int price) {
    }

    public void onMeteredFareSet(int price) {
    }

    public void onWaitingTimeSet(String rideId, int waitingTime) {
    }
}
