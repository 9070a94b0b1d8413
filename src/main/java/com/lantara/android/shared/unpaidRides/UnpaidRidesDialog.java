/*
 * newInstance serialises the rides with the shared GsonRequest.GSON into the argument bundle, and
 * onCreateDialog parses them back and turns each into one text line of a list dialog. The list has
 * no item listener and only an OK button, so it is informational only.
 */
package com.lantara.android.shared.unpaidRides;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.google.gson.reflect.TypeToken;
import com.lantara.android.sdk.api.GsonRequest;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.shared.R;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.TextUtils;

import java.util.List;

/**
 * Lists a rider's unpaid rides: when each was, from where, and what it costs in its currency.
 */
public class UnpaidRidesDialog extends DialogFragment {

    private static final String ARG_RIDES = "rides";

    public static UnpaidRidesDialog newInstance(List<Ride> rides) {
        Bundle args = new Bundle();
        args.putString(ARG_RIDES, GsonRequest.GSON.toJson(rides));
        UnpaidRidesDialog dialog = new UnpaidRidesDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The TypeToken carries the generic List<Ride> type, which List.class alone would lose to
        // erasure, so Gson builds Ride objects.
        List<Ride> rides = GsonRequest.GSON.fromJson(getArguments().getString(ARG_RIDES),
                new TypeToken<List<Ride>>() {}.getType());
        String[] items = new String[rides.size()];
        for (int i = 0; i < items.length; i++) {
            Ride ride = rides.get(i);
            // A ride without a scheduled time gets an empty date string instead of a formatted
            // one.
            String date = ride.getScheduledTime() == null ? "" : DateTimeUtils.formatDate(getActivity(),
                    DateTimeUtils.convertDate(ride.getScheduledTime()));
            // getTransaction() is used without a null check, so every ride passed in needs a
            // transaction. Currency falls back to null when pricing is missing.
            items[i] = getString(R.string.shared_unpaid_ride, date, ride.getFrom(),
                    TextUtils.formatPriceAsString(ride.getTransaction().getAmount(),
                            ride.getPricing() != null ? ride.getPricing().getCurrency() : null));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.shared_unpaid_rides)
                .setItems(items, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
