package com.lantara.android.sdk.model;

import com.lantara.android.sdk.model.temp.DriverRide;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's rides by queue: available (open to take), pending (offered to this driver) and
 * accepted. The available rides are split in two: on demand are those with no scheduled time or
 * one within the next hour, future are those scheduled more than an hour from now.
 */
public class RideQueue {

    private static final long FUTURE_AFTER_MS = 60 * 60 * 1000;

    private List<DriverRide> available = new ArrayList<>();
    private List<DriverRide> pending = new ArrayList<>();
    private List<DriverRide> accepted = new ArrayList<>();

    public List<DriverRide> getAvailable() { return available; }

    public void setAvailable(List<DriverRide> available) { this.available = available; }

    public List<DriverRide> getPending() { return pending; }

    public void setPending(List<DriverRide> pending) { this.pending = pending; }

    public List<DriverRide> getAccepted() { return accepted; }

    public void setAccepted(List<DriverRide> accepted) { this.accepted = accepted; }

    /** A new list of the available rides due now or within the hour. */
    public List<DriverRide> getOnDemand() { return availableRides(false); }

    /** A new list of the available rides scheduled more than an hour from now. */
    public List<DriverRide> getFuture() { return availableRides(true); }

    private List<DriverRide> availableRides(boolean future) {
        long limit = System.currentTimeMillis() + FUTURE_AFTER_MS;
        List<DriverRide> rides = new ArrayList<>();
        for (DriverRide ride : available) {
            boolean later = ride.getScheduledTime() != null && ride.getScheduledTime().getTime() > limit;
            if (later == future) {
                rides.add(ride);
            }
        }
        return rides;
    }
}
