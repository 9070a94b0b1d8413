package com.lantara.android.sdk.model;

/** An extra charge on a ride, in minor currency units. */
public class Surcharge {

    private String id;
    private String description;
    private int amount;
    private boolean driverEditable;
    private boolean serviceLevelSurcharge;

    /** A new surcharge the driver can edit. */
    public static Surcharge CreateSurcharge(String description, int amount) {
        Surcharge surcharge = new Surcharge();
        surcharge.description = description;
        surcharge.amount = amount;
        surcharge.driverEditable = true;
        return surcharge;
    }

    /** A copy of the original, with its id and flags, carrying the new description and amount. */
    public static Surcharge UpdateSurcharge(Surcharge original, String description, int amount) {
        Surcharge surcharge = CreateSurcharge(description, amount);
        surcharge.id = original.id;
        surcharge.driverEditable = original.driverEditable;
        surcharge.serviceLevelSurcharge = original.serviceLevelSurcharge;
        return surcharge;
    }

    public String getId() { return id; }

    public String getDescription() { return description; }

    public int getAmount() { return amount; }

    public boolean isDriverEditable() { return driverEditable; }

    /** True for a surcharge that comes with the ride's service level. */
    public boolean isServiceLevelSurcharge() { return serviceLevelSurcharge; }
}
