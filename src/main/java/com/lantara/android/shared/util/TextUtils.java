package com.lantara.android.shared.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Text formatting for prices.
 */
public class TextUtils {

    /**
     * Formats an amount in the currency's smallest unit, e.g. 1999 and "USD" give "$19.99". A
     * null currency formats in the device locale's currency.
     */
    public static String formatPriceAsString(int amount, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        if (currencyCode != null) {
            format.setCurrency(Currency.getInstance(currencyCode));
        }
        int digits = format.getCurrency().getDefaultFractionDigits();
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format.format(BigDecimal.valueOf(amount, digits));
    }
}
