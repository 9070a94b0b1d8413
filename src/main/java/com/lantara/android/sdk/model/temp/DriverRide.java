package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.api.GsonRequest;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.Offer;
import com.lantara.android.sdk.model.Ride;

import java.util.List;

/** A ride as its driver sees it: with the service level, offers, extras and the chat. */
public class DriverRide extends Ride {

    private DriverServiceLevel serviceLevel;
    private int passengers;
    private String couponCode;
    private String reservationNumber;
    private String driverNotes;
    private double distance;
    private int waitingTime;
    private Extras extras;
    private List<Offer> offers;
    private AcceptedDriver acceptedDriver;
    private boolean ratedByDriver;

    /** A ride with every field of the ended ride. */
    public static DriverRide CreateDriverRide(DriverEndedRide endedRide) {
        return GsonRequest.GSON.fromJson(GsonRequest.GSON.toJsonTree(endedRide), DriverRide.class);
    }

    public DriverServiceLevel getServiceLevel() { return serviceLevel; }

    public int getPassengers() { return passengers; }

    public String getCouponCode() { return couponCode; }

    public String getReservationNumber() { return reservationNumber; }

    public String getDriverNotes() { return driverNotes; }

    /** In metres. */
    public double getDistance() { return distance; }

    /** In seconds. */
    public int getWaitingTime() { return waitingTime; }

    public Extras getExtras() { return extras; }

    /** This driver's live offer of the ride, if any. */
    public List<Offer> getOffers() { return offers; }

    /** Set once a driver has the ride. */
    public AcceptedDriver getAcceptedDriver() { return acceptedDriver; }

    public boolean isRatedByDriver() { return ratedByDriver; }

    /** Extra details of the ride: names and values paired by index. */
    public static class Extras {
        private List<String> names;
        private List<String> values;

        public List<String> getNames() { return names; }

        public List<String> getValues() { return values; }
    }

    /** The driver who has the ride, with the ride's chat. */
    public static class AcceptedDriver {
        private Chat chat;

        public Chat getChat() { return chat; }
    }
}
