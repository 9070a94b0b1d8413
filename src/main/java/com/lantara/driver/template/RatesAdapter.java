/*
 * Shows a ride's price components as rows of description and amount formatted in one currency, and
 * reports a tapped row to the hosting context through Callback. The list is held by reference, so
 * the owner can change it and notify the adapter. Each bind reads the current drive session, and
 * rows are editable only when its permissions allow updating ride details.
 */
package com.lantara.driver.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.sdk.model.Permissions;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.driver.template.utils.DriverUtils;

import java.util.List;

public class RatesAdapter extends RecyclerView.Adapter<RatesAdapter.ViewHolder> {
    /**
     * Taken from the context passed to the constructor, not set separately.
     */
    private Callback mCallback;

    public interface Callback{
        void onRateClicked(Surcharge surcharge, String currencyCode);
    }

    private String mCurrencyCode;
    private List<Surcharge> mRates;
    private Context mContext;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mNameView;
        private TextView mAmountView;
        private ImageView mEditView;

        public ViewHolder(View v) {
            super(v);
            mEditView = (ImageView) v.findViewById(R.id.edit);
            mNameView = (TextView) v.findViewById(R.id.name);
            mAmountView = (TextView) v.findViewById(R.id.amount);
        }
    }

    public RatesAdapter(Context context, List<Surcharge> rates, String currencyCode) {
        mContext = context;
        mCurrencyCode = currencyCode;
        mRates = rates;
        try{
            // The context must implement Callback; otherwise the cast failure is rethrown with a
            // message naming the context.
            mCallback = (Callback) mContext;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString()
                    + " must implement Callback");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_surcharge, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Surcharge surcharge = mRates.get(position);
        holder.mNameView.setText(surcharge.getDescription());
        // All rows use the single currency code given at construction.
        holder.mAmountView.setText(TextUtils.formatPriceAsString(surcharge.getAmount(), mCurrencyCode));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the row's own Surcharge object, which the receiver can later match
                // against the list.
                mCallback.onRateClicked(surcharge, mCurrencyCode);
            }
        });
        // Read again on every bind, so a permission change shows up the next time rows are
        // rebound.
        DriveSessionNoCarCompany session = DriverUtils.getDriveSession(mContext);
        Permissions permissions = session != null ? session.getPermissions() : null;
        // With no session, no permissions or no update right, the edit icon is hidden and the row
        // disabled, which keeps touch from triggering the click listener set above.
        if(permissions == null || !permissions.isUpdateRideDetails()) {
            holder.mEditView.setVisibility(View.GONE);
            holder.itemView.setEnabled(false);
        }else{
            holder.mEditView.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        return mRates.size();
    }
}
