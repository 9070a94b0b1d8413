/*
 * Shows label/value string pairs as rows of a RecyclerView. Each row binds the label and the value
 * at the same index into one inflated detail layout.
 */
package com.lantara.driver.template;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class ChargeOverviewDetailsAdapter extends RecyclerView.Adapter<ChargeOverviewDetailsAdapter.ViewHolder> {
    private List<String> mLabels = Collections.emptyList();
    private List<String> mValues = Collections.emptyList();

    /**
     * The lists are kept by reference, not copied. The owner can refill them in place and then
     * call notifyDataSetChanged to show the new rows.
     */
    public ChargeOverviewDetailsAdapter(List<String> labels, List<String> values) {
        mLabels = labels;
        mValues = values;
    }

    @Override
    public ChargeOverviewDetailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_ride_detail, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final String label = mLabels.get(position);
        // mValues must be at least as long as mLabels. Otherwise this get throws for trailing
        // positions.
        final String value = mValues.get(position);
        holder.mLabelView.setText(label);
        holder.mValueView.setText(value);
    }

    @Override
    public int getItemCount() {
        // The row count comes from the labels alone, so the two lists must grow and shrink
        // together.
        return mLabels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mLabelView;
        private TextView mValueView;

        public ViewHolder(View itemView) {
            super(itemView);

            mLabelView = (TextView) itemView.findViewById(R.id.tv_ride_detail_label);
            mValueView = (TextView) itemView.findViewById(R.id.tv_ride_detail_value);
        }
    }

    public interface Callbacks {
        void onRateClicked(int index);
    }
}
