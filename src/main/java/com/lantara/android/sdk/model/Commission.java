package com.lantara.android.sdk.model;

/** A commission on a charged ride: the rate it follows and what it comes to. */
public class Commission {

    private Rate rate;
    private Totals totals;

    public Rate getRate() { return rate; }

    public Totals getTotals() { return totals; }

    /** The commission's sums. */
    public static class Totals {
        private int total;

        /** In minor currency units. */
        public int getTotal() { return total; }
    }
}
