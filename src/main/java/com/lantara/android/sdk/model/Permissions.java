/*
 * Nine independent yes/no permissions, each a private field with only a getter and no setter, so
 * the object is read-only in this code once filled. A flag the data leaves out keeps Java's
 * default of false.
 */
package com.lantara.android.sdk.model;

/** What the company lets the driver do during a drive session. */
public class Permissions {

    /**
     * Nothing here checks how flags combine, for example updateRidePricing set while viewPricing
     * is false.
     */
    private boolean viewAvailableDestination;
    private boolean addTip;
    private boolean viewPricing;
    private boolean chargeCash;
    private boolean chargeCredit;
    private boolean chargeAccount;
    private boolean updateRidePricing;
    private boolean updateRideDetails;
    private boolean addSurcharges;

    public boolean isViewAvailableDestination() { return viewAvailableDestination; }

    public boolean isAddTip() { return addTip; }

    public boolean isViewPricing() { return viewPricing; }

    public boolean isChargeCash() { return chargeCash; }

    public boolean isChargeCredit() { return chargeCredit; }

    public boolean isChargeAccount() { return chargeAccount; }

    public boolean isUpdateRidePricing() { return updateRidePricing; }

    public boolean isUpdateRideDetails() { return updateRideDetails; }

    public boolean isAddSurcharges() { return addSurcharges; }
}
