package com.lantara.android.sdk.model;

import java.util.List;

/** The money side of a ride; amounts in minor currency units. */
public class Transaction {

    private int amount;
    private int subtotal;
    private int surcharge;
    private int waiting;
    private int tolls;
    private int tip;
    private int discount;
    private int tax;
    private int fee;
    private int paymentMethod;
    private int status;
    private List<Commission> commissions;

    /** What the rider pays in all. */
    public int getAmount() { return amount; }

    /** The fare before surcharges, waiting, tolls and tip. */
    public int getSubtotal() { return subtotal; }

    public int getSurcharge() { return surcharge; }

    public int getWaiting() { return waiting; }

    public int getTolls() { return tolls; }

    public void setTolls(int tolls) { this.tolls = tolls; }

    public int getTip() { return tip; }

    public int getDiscount() { return discount; }

    public int getTax() { return tax; }

    public int getFee() { return fee; }

    /** One of the {@link PaymentMethod} values. */
    public int getPaymentMethod() { return paymentMethod; }

    public void setPaymentMethod(int paymentMethod) { this.paymentMethod = paymentMethod; }

    /** One of the {@link PaymentStatus} values, or another value (0) when not charged. */
    public int getStatus() { return status; }

    public List<Commission> getCommissions() { return commissions; }

    /** How the ride is paid. */
    public enum PaymentMethod {
        Cash(1), ChargeCredit(2), Account(3), Invoice(4);

        private final int mValue;

        PaymentMethod(int value) { mValue = value; }

        public int getValue() { return mValue; }
    }

    /** Where the charge stands. */
    public enum PaymentStatus {
        Complete(1), Pending(2), Flagged(3), PARTIALLY_PAID(4), OVER_PAID(5), REFUNDED(6);

        private final int mValue;

        PaymentStatus(int value) { mValue = value; }

        public int getValue() { return mValue; }
    }
}
