package com.lantara.android.sdk.model;

/** A ride's rates; amounts in minor units of an ISO 4217 currency. */
public class Pricing {

    private String currency;
    private int rateDistanceUnit;
    private int baseFare;
    private int rateDistance;
    private int rateDuration;
    private int ratePerPassenger;

    public String getCurrency() { return currency; }

    /** 1 for kilometres, anything else for miles. */
    public int getRateDistanceUnit() { return rateDistanceUnit; }

    public int getBaseFare() { return baseFare; }

    public void setBaseFare(int baseFare) { this.baseFare = baseFare; }

    /** Per distance unit. */
    public int getRateDistance() { return rateDistance; }

    public void setRateDistance(int rateDistance) { this.rateDistance = rateDistance; }

    /** Per minute. */
    public int getRateDuration() { return rateDuration; }

    public void setRateDuration(int rateDuration) { this.rateDuration = rateDuration; }

    public int getRatePerPassenger() { return ratePerPassenger; }

    public void setRatePerPassenger(int ratePerPassenger) { this.ratePerPassenger = ratePerPassenger; }
}
