// Stand-in for Stripe's Card (com.stripe.android.model), with the card checks done for real.
package com.stripe.android.model;

import java.util.Calendar;

/**
 * A payment card. The brand comes from the number's prefix; the number must pass the Luhn check
 * and have the brand's length; the expiry must not be past; the CVC has 4 digits for American
 * Express and 3 for the others.
 */
public class Card {

    public static final String AMERICAN_EXPRESS = "American Express";
    public static final String DISCOVER = "Discover";
    public static final String JCB = "JCB";
    public static final String DINERS_CLUB = "Diners Club";
    public static final String VISA = "Visa";
    public static final String MASTERCARD = "MasterCard";
    public static final String UNKNOWN = "Unknown";

    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;
    private final String mAddressZip;

    private Card(Builder builder) {
        mNumber = builder.mNumber == null ? "" : builder.mNumber.replaceAll("[\\s-]", "");
        mExpMonth = builder.mExpMonth;
        mExpYear = builder.mExpYear;
        mCvc = builder.mCvc == null ? "" : builder.mCvc.trim();
        mAddressZip = builder.mAddressZip;
    }

    public String getBrand() {
        if (mNumber.startsWith("34") || mNumber.startsWith("37")) {
            return AMERICAN_EXPRESS;
        } else if (mNumber.startsWith("6011") || mNumber.startsWith("65") || prefixIn(644, 649)) {
            return DISCOVER;
        } else if (prefixIn(3528, 3589)) {
            return JCB;
        } else if (prefixIn(300, 305) || mNumber.startsWith("36") || mNumber.startsWith("38") || mNumber.startsWith("39")) {
            return DINERS_CLUB;
        } else if (mNumber.startsWith("4")) {
            return VISA;
        } else if (prefixIn(51, 55) || prefixIn(2221, 2720)) {
            return MASTERCARD;
        }
        return UNKNOWN;
    }

    /**
     * Whether the number starts with a value from low to high, both having the same digits.
     */
    private boolean prefixIn(int low, int high) {
        int digits = String.valueOf(low).length();
        if (mNumber.length() < digits || !mNumber.substring(0, digits).matches("\\d+")) {
            return false;
        }
        int prefix = Integer.parseInt(mNumber.substring(0, digits));
        return prefix >= low && prefix <= high;
    }

    public boolean validateNumber() {
        String brand = getBrand();
        if (UNKNOWN.equals(brand) || !mNumber.matches("\\d+")) {
            return false;
        }
        int length = AMERICAN_EXPRESS.equals(brand) ? 15 : DINERS_CLUB.equals(brand) ? 14 : 16;
        if (mNumber.length() != length) {
            return false;
        }
        // Luhn: from the right, every second digit is doubled (less 9 above 9); the sum ends in 0.
        int sum = 0;
        for (int i = 0; i < mNumber.length(); i++) {
            int digit = mNumber.charAt(mNumber.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * A month from 1 to 12, in this month or later.
     */
    public boolean validateExpiryDate() {
        if (mExpMonth == null || mExpYear == null || mExpMonth < 1 || mExpMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return mExpYear > year || (mExpYear == year && mExpMonth >= now.get(Calendar.MONTH) + 1);
    }

    public boolean validateCVC() {
        return mCvc.matches(AMERICAN_EXPRESS.equals(getBrand()) ? "\\d{4}" : "\\d{3}");
    }

    public String getLast4() {
        return mNumber.length() > 4 ? mNumber.substring(mNumber.length() - 4) : mNumber;
    }

    public Integer getExpMonth() {
        return mExpMonth;
    }

    public Integer getExpYear() {
        return mExpYear;
    }

    /**
     * Collects what the card is built from.
     */
    public static class Builder {

        private final String mNumber;
        private final Integer mExpMonth;
        private final Integer mExpYear;
        private final String mCvc;
        private String mAddressZip;

        public Builder(String number, Integer expMonth, Integer expYear, String cvc) {
            mNumber = number;
            mExpMonth = expMonth;
            mExpYear = expYear;
            mCvc = cvc;
        }

        public Builder addressZip(String addressZip) {
            mAddressZip = addressZip;
            return this;
        }

        public Card build() {
            return new Card(this);
        }
    }
}
