package com.lantara.creditcardinput.util;

import com.lantara.android.shared.R;

/**
 * Card brands: found from the number's leading digits or from a brand name, each with its logo.
 */
public class CardUtils {

    /**
     * A card brand with its name, number prefixes, number length, CVV length and logo.
     */
    public enum Brand {
        VISA("Visa", "4", 16, 3, R.drawable.shared_ic_card_visa),
        MASTERCARD("MasterCard", "5[1-5]|2[2-7]", 16, 3, R.drawable.shared_ic_card_mastercard),
        AMERICAN_EXPRESS("American Express", "3[47]", 15, 4, R.drawable.shared_ic_card_amex),
        DISCOVER("Discover", "6011|65|64[4-9]", 16, 3, R.drawable.shared_ic_card_discover),
        UNKNOWN("Unknown", "", 16, 3, R.drawable.shared_ic_card_unknown);

        private final String mName;
        private final String mPrefix;
        private final int mLength;
        private final int mCvvLength;
        private final int mImageResource;

        Brand(String name, String prefix, int length, int cvvLength, int imageResource) {
            mName = name;
            mPrefix = prefix;
            mLength = length;
            mCvvLength = cvvLength;
            mImageResource = imageResource;
        }

        public int getImageResource() {
            return mImageResource;
        }

        public int getLength() {
            return mLength;
        }

        public int getCvvLength() {
            return mCvvLength;
        }
    }

    /**
     * The brand named by a backend card ("Visa", "American Express"...), UNKNOWN for any other.
     */
    public static Brand getBrandFromString(String brand) {
        for (Brand b : Brand.values()) {
            if (b.mName.equalsIgnoreCase(brand)) {
                return b;
            }
        }
        return Brand.UNKNOWN;
    }

    /**
     * The brand whose prefix starts the number's digits, UNKNOWN when none does.
     */
    public static Brand getBrandFromNumber(String number) {
        for (Brand b : Brand.values()) {
            if (b != Brand.UNKNOWN && number.matches("(" + b.mPrefix + ").*")) {
                return b;
            }
        }
        return Brand.UNKNOWN;
    }

    /**
     * True when the digits have their brand's length and pass the Luhn check.
     */
    public static boolean isValidNumber(String number) {
        if (!number.matches("\\d+") || number.length() != getBrandFromNumber(number).getLength()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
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
}
