/*
 * Shows a ride's surcharges in a RecyclerView as one combined list built from two sources: the
 * hard coded rows first, then the ride's own surcharges. Each setter stores its list and rebuilds
 * the combined list, so that order holds after every call. updateSurcharge changes only the
 * combined list, and the next setter call discards that change. Row clicks and long clicks go to
 * the hosting Context, which must implement Callbacks. Position 0 never reacts, and position 1 can
 * be clicked but not long clicked.
 */
package com.lantara.driver.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.shared.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SurchargesAdapter extends RecyclerView.Adapter<SurchargesAdapter.ViewHolder> {

    /**
     * Passed unchanged to TextUtils.formatPriceAsString for every amount and to
     * onSurchargeClicked. It may be null if the caller passed none.
     */
    private String mCurrencyCode;
    private Callbacks mCallbacks;
    /**
     * This field and mHardCodedSurcharges keep the references the caller passed in. mSurcharges is
     * the adapter's own list, and it is the one the RecyclerView reads.
     */
    private List<Surcharge> mRideSurcharges;
    private List<Surcharge> mHardCodedSurcharges;
    private List<Surcharge> mSurcharges;

    /**
     * Sets the ride surcharges shown after the hard coded ones
     *
     */
    public void setRideSurcharges(List<Surcharge> items) {
        mRideSurcharges = items;
        updateData();
    }

    public void setHardCodedSurcharges(List<Surcharge> items) {
        mHardCodedSurcharges = items;
        updateData();
    }

    /**
     * Clears and refills mSurcharges in place instead of replacing it, so a list returned earlier
     * by getSurcharges stays current. Example: two hard coded and three ride surcharges give five
     * rows, with the ride rows at positions 2 to 4.
     */
    private void updateData() {
        mSurcharges.clear();
        mSurcharges.addAll(mHardCodedSurcharges);
        mSurcharges.addAll(mRideSurcharges);
        notifyDataSetChanged();
    }

    /**
     * Returns the live combined list, not a copy.
     */
    public List<Surcharge> getSurcharges() {  return mSurcharges; }

    /**
     * Replaces only the combined row; the source lists keep the old item, so a later setter call
     * brings it back. position must lie between 0 and getItemCount() - 1, or set throws
     * IndexOutOfBoundsException.
     */
    public void updateSurcharge(int position, Surcharge surcharge) {
        mSurcharges.set(position, surcharge);
        notifyItemChanged(position);
    }

    public List<Surcharge> getRideSurcharges() { return mRideSurcharges; }

    /**
     *  Callback registered should be an implementation for
     *  "Surcharges activities".
     */
    public interface Callbacks {
        void onSurchargeClicked(Surcharge surcharge, String currencyCode);
        void onSurchargeLongClicked(Surcharge surcharge);
    }

    /***
     * Constructor
     *
     * @param context - the context
     */
    public SurchargesAdapter(final Context context, String currencyCode) {
        mCurrencyCode = currencyCode;
        mSurcharges = new ArrayList<>();
        mHardCodedSurcharges = new ArrayList<>();
        mRideSurcharges = new ArrayList<>();
        // Makes a context without Callbacks fail when the adapter is built rather than at the
        // first click, and rethrows with a message naming the context.
        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callback");
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mNameView;
        private ImageView mEditView;
        private TextView mAmountView;

        public ViewHolder(View itemView) {
            super(itemView);
            mEditView = (ImageView) itemView.findViewById(R.id.edit);
            mNameView = (TextView) itemView.findViewById(R.id.name);
            mAmountView = (TextView) itemView.findViewById(R.id.amount);
        }
    }

    /***
     * @see RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_surcharge, parent, false);
        return new ViewHolder(view);
    }

    /***
     * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are reused for other positions, so both blocks below set every flag and listener
        // they rely on instead of trusting what an earlier bind left.
        final Surcharge surcharge = mSurcharges.get(position);

        holder.mNameView.setText(surcharge.getDescription());
        holder.mAmountView.setText(TextUtils.formatPriceAsString(surcharge.getAmount(),
                mCurrencyCode));
        // Position 0 is never clickable, whatever its editable flag. Other rows are clickable only
        // when the surcharge is driver editable.
        if(position == 0 || !surcharge.isDriverEditable()) {
            holder.mEditView.setVisibility(View.INVISIBLE);
            holder.itemView.setClickable(false);
            holder.itemView.setEnabled(false);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.mEditView.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(true);
            holder.itemView.setClickable(true);
            holder.itemView.setLongClickable(true);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onSurchargeClicked(surcharge, mCurrencyCode);
                }
            });
        }

        // Runs after the click block, so for position 1 it overrides the setLongClickable(true)
        // set above. Long clicks therefore reach only editable rows from position 2 onward.
        if(position == 0 || position == 1 || !surcharge.isDriverEditable()) {
            holder.itemView.setLongClickable(false);
            holder.itemView.setOnLongClickListener(null);
        } else {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mCallbacks.onSurchargeLongClicked(surcharge);
                    // Returning true marks the long press as consumed.
                    return true;
                }
            });
        }
    }

    /**
     * @see RecyclerView.Adapter#getItemCount()
     */
    @Override
    public int getItemCount() {
        return mSurcharges.size();
    }
}
