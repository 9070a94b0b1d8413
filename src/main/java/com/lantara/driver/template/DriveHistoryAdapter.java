/*
 * Binds ride-history rows held in a list that only grows: updateData appends and announces just
 * the inserted range. onBindViewHolder fills in the date, price, pickup and drop-off for each row.
 * A price is shown when the ride has both a transaction and pricing. It uses the first enabled
 * driver-rate commission's total, labelled as a commission, or, without one, the transaction
 * amount, but only when showPricing is set.
 */
package com.lantara.driver.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantara.android.sdk.model.Commission;
import com.lantara.android.sdk.model.Rate;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.temp.RideNoAcceptedDriver;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DriveHistoryAdapter extends RecyclerView.Adapter<DriveHistoryAdapter.ViewHolder> {

    private Context mContext;
    private List<RideNoAcceptedDriver> mRides;
    /**
     * Fixed at construction; it hides plain transaction amounts but never a driver commission.
     */
    private boolean showPricing;

    public DriveHistoryAdapter(Context context, boolean showPricing) {
        mContext = context;
        mRides = new ArrayList<>();
        this.showPricing = showPricing;
    }

    @Override
    public DriveHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View historyView = LayoutInflater.from(parent.getContext())
                                         .inflate(R.layout.list_item_drive_history, parent, false);
        ViewHolder viewHolder = new DriveHistoryAdapter.ViewHolder(historyView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DriveHistoryAdapter.ViewHolder holder, int position) {
        RideNoAcceptedDriver ride = mRides.get(position);

        // The labels are rebuilt on every bind from two strings, the label and the colon symbol.
        holder.mStartLabel.setText(mContext.getString(R.string.start).concat(mContext.getString(R.string.symbol_colon)));
        holder.mEndLabel.setText(mContext.getString(R.string.end).concat(mContext.getString(R.string.symbol_colon)));

        if (ride.getRideStartedTime() != null) {
            holder.mDateView.setText(DateTimeUtils.formatDate(mContext,
                    DateTimeUtils.convertDate(ride.getRideStartedTime())));
        } else {
            // Cleared when the start time is null, so a recycled row doesn't show another ride's
            // date.
            holder.mDateView.setText("");
        }

        // A price needs both values: the transaction gives the amount and the pricing gives the
        // currency. Cleared first, so a ride that shows no price doesn't keep another row's.
        holder.mPriceView.setText("");
        if (ride.getTransaction() != null
                && ride.getPricing() != null) {
            // This becomes true only when a commission passes hasDriverRate; it then both swaps
            // the amount and adds the commission label.
            boolean hasDriverRate = false;
            int amount = ride.getTransaction().getAmount();

            // Prefer the driver's commission total over the full transaction amount
            Transaction transaction = ride.getTransaction();
            if (transaction.getCommissions() != null
                    && !transaction.getCommissions().isEmpty()) {
                for (Commission commission : transaction.getCommissions()) {
                    if (hasDriverRate(commission)) {
                        amount = commission.getTotals().getTotal();
                        hasDriverRate = true;
                        // The loop stops at the first match, so a later driver-rate commission is
                        // ignored.
                        break;
                    }
                }
            }
            // With showPricing false and no driver commission, the price view stays empty.
            if (hasDriverRate || showPricing) {
                String total = TextUtils.formatPriceAsString(amount,
                        ride.getPricing().getCurrency());
                if (hasDriverRate) {
                    // The formatted price is prefixed with the commission string and a colon.
                    total = String.format("%s: %s", mContext.getString(R.string.commission), total);
                }

                holder.mPriceView.setText(total);
            }
        }

        if (ride.getFrom() != null) {
            holder.mPickupView.setText(ride.getFrom());
        }

        if (ride.getTo() != null) {
            // An empty destination shows the destination_unspecified string instead of a blank.
            holder.mDropoffView.setText(ride.getTo().length() > 0
                    ? ride.getTo()
                    : mContext.getString(R.string.destination_unspecified));
        }
    }

    /**
     * True only when the rate exists, has a type matching the Driver rate value, and is enabled; a
     * null rate or type gives false.
     */
    private boolean hasDriverRate(Commission commission) {
        return commission.getRate() != null
                && commission.getRate().getType() != null
                && commission.getRate().getType().contentEquals(Rate.RateType.Driver.getValue())
                && commission.getRate().isEnabled();
    }

    @Override
    public int getItemCount() {
        return mRides.size();
    }

    /**
     * Appends after the current rows. For example, with 10 rows and 5 new ones, items 10 to 14 are
     * announced as inserted.
     */
    public void updateData(List<RideNoAcceptedDriver> rides) {
        int positionStart = getItemCount();
        mRides.addAll(rides);
        notifyItemRangeInserted(positionStart, rides.size());
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mDateView;
        private TextView mPriceView;
        private TextView mPickupView;
        private TextView mDropoffView;

        private TextView mStartLabel;
        private TextView mEndLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            mDateView = (TextView)itemView.findViewById(R.id.tv_drive_history_date);
            mPriceView = (TextView)itemView.findViewById(R.id.tv_drive_history_price);
            mPickupView = (TextView)itemView.findViewById(R.id.tv_drive_history_start);
            mDropoffView = (TextView)itemView.findViewById(R.id.tv_drive_history_end);

            mStartLabel = (TextView)itemView.findViewById(R.id.tv_drive_history_start_label);
            mEndLabel = (TextView)itemView.findViewById(R.id.tv_drive_history_end_label);
        }
    }

}
