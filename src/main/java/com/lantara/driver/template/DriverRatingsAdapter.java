/*
 * Binds rating rows from the list it was last given; the list is stored as passed, without a copy.
 * updateData swaps in a new list and redraws every row. Each row shows the rater's name, the
 * message and a star bar.
 */
package com.lantara.driver.template;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lantara.android.sdk.model.Rating;

import java.util.List;

public class DriverRatingsAdapter extends RecyclerView.Adapter<DriverRatingsAdapter.ViewHolder> {

    private List<Rating> mRatings;

    public DriverRatingsAdapter(List<Rating> list) {
        mRatings = list;
    }

    @Override
    public DriverRatingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View ratingView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_driver_ratings, parent, false);
        ViewHolder viewHolder = new DriverRatingsAdapter.ViewHolder(ratingView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DriverRatingsAdapter.ViewHolder holder, int position) {
        Rating rating = mRatings.get(position);
        holder.mNameView.setText(rating.getName());
        holder.mMessageView.setText(rating.getMessage());
        // The stored value is halved before it reaches the bar; for example, a stored 8 shows as 4
        // stars.
        float ratingValue = rating.getRating() / 2;
        holder.mRatingView.setRating(ratingValue);
    }

    @Override
    public int getItemCount() {
        return mRatings.size();
    }

    /**
     * The list is replaced, not appended, so the whole data set is marked changed instead of a
     * range.
     */
    public void updateData(List<Rating> list) {
        mRatings = list;
        notifyDataSetChanged();
    }

    /**
     * Looks up the name, message and rating views once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mNameView;
        private TextView mMessageView;
        private RatingBar mRatingView;

        public ViewHolder(View itemView) {
            super(itemView);
            mNameView = (TextView)itemView.findViewById(R.id.tv_ratings_history_name);
            mMessageView = (TextView)itemView.findViewById(R.id.tv_ratings_history_message);
            mRatingView = (RatingBar)itemView.findViewById(R.id.rb_ratings_history_value);
        }
    }

}
