package com.lantara.creditcardinput.data;

/**
 * A card as entered in CreditCardInputView: digits of the number, expiry month and year (two or
 * four digits), CVV and postal code.
 */
public class CreditCard {

    private final String mCardNumber;
    private final int mMonth;
    private final int mYear;
    private final String mCvv;
    private final String mZip;

    public CreditCard(String cardNumber, int month, int year, String cvv, String zip) {
        mCardNumber = cardNumber;
        mMonth = month;
        mYear = year;
        mCvv = cvv;
        mZip = zip;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public int getMonth() {
        return mMonth;
    }

    /**
     * The year with four digits: a two-digit year is taken as 20YY.
     */
    public int getNormalizedYear() {
        return mYear < 100 ? 2000 + mYear : mYear;
    }

    public String getCvv() {
        return mCvv;
    }

    public String getZip() {
        return mZip;
    }
}
