package com.lantara.android.sdk.model;

/** A rider's payment card; failed is set when its last charge was declined. */
public class Card {

    private String id;
    private String brand;
    private String lastFour;
    private int expirationMonth;
    private int expirationYear;
    private boolean primary;
    private boolean failed;
    private String failedReason;

    public String getId() { return id; }

    public String getBrand() { return brand; }

    public String getLastFour() { return lastFour; }

    public int getExpirationMonth() { return expirationMonth; }

    public int getExpirationYear() { return expirationYear; }

    public boolean isPrimary() { return primary; }

    public boolean isFailed() { return failed; }

    public String getFailedReason() { return failedReason; }
}
