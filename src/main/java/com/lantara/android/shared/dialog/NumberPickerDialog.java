/*
 * Wraps a NumberPicker bounded by min and max in an AlertDialog and passes the chosen value to the
 * Callback when OK is pressed; Cancel or dismissal calls nothing. newInstance only stores the
 * arguments, and each show() builds a fresh picker and dialog, so no state is kept between calls.
 */
package com.lantara.android.shared.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

/**
 * Asks for a whole number between a minimum and a maximum, and hands it to the Callback.
 */
public class NumberPickerDialog {

    public interface Callback {
        void onSubmit(int numberPicked);
    }

    private final Context mContext;
    private final String mTitle;
    private final int mMin;
    private final int mMax;
    private final Callback mCallback;

    private NumberPickerDialog(Context context, String title, int min, int max, Callback callback) {
        mContext = context;
        mTitle = title;
        mMin = min;
        mMax = max;
        mCallback = callback;
    }

    public static NumberPickerDialog newInstance(Context context, String title, int min, int max, Callback callback) {
        return new NumberPickerDialog(context, title, min, max, callback);
    }

    public void show() {
        final NumberPicker picker = new NumberPicker(mContext);
        // NumberPicker throws IllegalArgumentException for a negative minimum, or for a maximum
        // below the minimum. Setting min first means min > max fails on the next line.
        picker.setMinValue(mMin);
        picker.setMaxValue(mMax);
        // The wheel stops at its ends instead of wrapping from max back to min.
        picker.setWrapSelectorWheel(false);
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clearFocus commits a number typed into the picker's text field, so
                        // getValue returns it rather than the previous wheel value.
                        picker.clearFocus();
                        mCallback.onSubmit(picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
