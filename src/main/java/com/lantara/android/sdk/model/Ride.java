package com.lantara.android.sdk.model;

import java.util.Date;
import java.util.List;

/** A ride: who, from where to where, when, where it stands, and its money. */
public class Ride {

    private String id;
    private String status;
    private String type;
    private int levelType;
    private User rider;
    private String from;
    private String to;
    private List<Double> startLoc;
    private List<Double> destLoc;
    private Date scheduledTime;
    private Date rideStartedTime;
    private Date rideEndTime;
    private Transaction transaction;
    private Pricing pricing;

    public String getId() { return id; }

    /** One of the {@link RideStatus} values, or "Pending"/"Accepted" before the driver's steps. */
    public String getStatus() { return status; }

    /** {@link Type#Hail} for a street hail. */
    public String getType() { return type; }

    /** A {@link ServiceLevel.LevelType} value; 0 for retail. */
    public int getLevelType() { return levelType; }

    public User getRider() { return rider; }

    /** The pickup address. */
    public String getFrom() { return from; }

    /** The destination address; empty when the rider gives directions on the way. */
    public String getTo() { return to; }

    /** The pickup as [lat, lng]. */
    public List<Double> getStartLoc() { return startLoc; }

    /** The destination as [lat, lng]. */
    public List<Double> getDestLoc() { return destLoc; }

    public Date getScheduledTime() { return scheduledTime; }

    public Date getRideStartedTime() { return rideStartedTime; }

    public Date getRideEndTime() { return rideEndTime; }

    public Transaction getTransaction() { return transaction; }

    public Pricing getPricing() { return pricing; }

    /** Kinds of ride. */
    public enum Type {
        Hail("Hail");

        private final String mValue;

        Type(String value) { mValue = value; }

        public String getValue() { return mValue; }
    }

    /** The statuses of the driver's steps through a ride. */
    public enum RideStatus {
        EnRoute("EnRoute"), Arrived("Arrived"), InProgress("InProgress"), Completed("Completed"),
        Cancelled("Cancelled"), NoShow("NoShow");

        private final String mValue;

        RideStatus(String value) { mValue = value; }

        public String getValue() { return mValue; }
    }

    /**
     * The changes one update request sends; fields left unset are not sent. transaction carries
     * the payment method, tolls and tip; pricing the base fare and rates.
     */
    public static class RideUpdateParams {
        public Transaction transaction;
        public Pricing pricing;
        private String status;
        private Integer waitingTime;
        private Integer meteredFare;
        private Double distance;

        /** The driver's next step: a {@link RideStatus} value. */
        public void setStatus(String status) { this.status = status; }

        /** The whole time waited for the rider, in seconds. */
        public void setWaitingTime(int seconds) { this.waitingTime = seconds; }

        /** The fare read off the taxi meter, in minor currency units. */
        public void setMeteredFare(int meteredFare) { this.meteredFare = meteredFare; }

        /** The distance driven with the rider, in metres. */
        public void setDistance(double meters) { this.distance = meters; }
    }
}
