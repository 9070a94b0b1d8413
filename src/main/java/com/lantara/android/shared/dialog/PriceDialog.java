/*
 * A DialogFragment that edits a label and a price. All inputs are kept in fragment arguments so
 * they survive re-creation. The price comes in and goes out as an int in the currency's minor unit
 * and is shown as a decimal by shifting it by the currency's default fraction digits. OK is
 * validated in place: a bad price, or an empty label when it is editable, shows an error and keeps
 * the dialog open. A valid pair goes to the host activity, which must implement Callback, and then
 * the dialog is dismissed.
 */
package com.lantara.android.shared.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantara.android.shared.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Asks for a label and a price in a currency. The price goes to the host activity's Callback in
 * the currency's smallest unit, with the tag the dialog was shown under.
 */
public class PriceDialog extends DialogFragment {

    public interface Callback {
        void onPriceSet(String label, int price, String tag);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_LABEL = "label";
    private static final String ARG_PRICE = "price";
    private static final String ARG_CURRENCY = "currency";
    private static final String ARG_LABEL_EDITABLE = "labelEditable";

    /**
     * A null currency means the device locale's.
     */
    public static PriceDialog newInstance(String title, String label, int price, String currencyCode,
                                          boolean labelEditable) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_LABEL, label);
        args.putInt(ARG_PRICE, price);
        args.putString(ARG_CURRENCY, currencyCode);
        args.putBoolean(ARG_LABEL_EDITABLE, labelEditable);
        PriceDialog dialog = new PriceDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String currencyCode = args.getString(ARG_CURRENCY);
        // Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217.
        Currency currency = currencyCode != null ? Currency.getInstance(currencyCode)
                : NumberFormat.getCurrencyInstance().getCurrency();
        // For example 2 for EUR and 0 for JPY. The same count drives both the display and the
        // parsing, so a value that goes out and comes back unchanged keeps its integer.
        final int digits = currency.getDefaultFractionDigits();
        final boolean labelEditable = args.getBoolean(ARG_LABEL_EDITABLE);

        View view = getActivity().getLayoutInflater().inflate(R.layout.shared_dialog_price, null);
        final EditText labelView = (EditText) view.findViewById(R.id.shared_price_label);
        final EditText priceView = (EditText) view.findViewById(R.id.shared_price_amount);
        ((TextView) view.findViewById(R.id.shared_price_currency)).setText(currency.getSymbol());
        labelView.setText(args.getString(ARG_LABEL));
        labelView.setEnabled(labelEditable);
        // BigDecimal.valueOf(1250, 2) is 12.50; toPlainString keeps it out of exponent notation.
        priceView.setText(BigDecimal.valueOf(args.getInt(ARG_PRICE), digits).toPlainString());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK listener is set once shown, so that a missing label or bad price keeps it open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String label = labelView.getText().toString().trim();
                        int price;
                        try {
                            // With 2 digits, typing 12.5 gives 1250. Typing 12.505 gives 1250.5,
                            // and intValueExact throws ArithmeticException for it; it does the
                            // same for anything beyond int range. Empty or non-numeric text throws
                            // NumberFormatException. The price is checked before the label, so its
                            // error shows first.
                            price = new BigDecimal(priceView.getText().toString()).movePointRight(digits).intValueExact();
                        } catch (NumberFormatException | ArithmeticException e) {
                            priceView.setError(getString(R.string.shared_invalid_price));
                            return;
                        }
                        // A disabled label may be empty; either way the trimmed label is what the
                        // callback receives.
                        if (labelEditable && label.isEmpty()) {
                            labelView.setError(getString(R.string.shared_invalid_label));
                            return;
                        }
                        ((Callback) getActivity()).onPriceSet(label, price, getTag());
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
