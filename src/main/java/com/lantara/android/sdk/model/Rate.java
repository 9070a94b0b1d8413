package com.lantara.android.sdk.model;

/** A commission rate: whose share it is and whether it applies. */
public class Rate {

    private String type;
    private boolean enabled;

    /** One of the {@link RateType} values. */
    public String getType() { return type; }

    public boolean isEnabled() { return enabled; }

    /** Values of a rate's type. */
    public enum RateType {
        Driver("Driver");

        private final String mValue;

        RateType(String value) { mValue = value; }

        public String getValue() { return mValue; }
    }
}
