/*
 * Binds a list of Vehicle objects to RecyclerView rows and can add a loading footer after the last
 * vehicle. While the footer flag is set, the item count is the vehicle count plus one, and
 * getItemViewType marks only that last position as the footer. showLoadMoreView and
 * hideLoadMoreView flip the flag and announce a single insert or removal at the end. updateData
 * replaces or appends the backing list and refreshes everything. Each item row fills its views
 * from one vehicle and forwards taps and long presses to the Callback given to the constructor.
 */
package com.lantara.driver.template.vehicles.vehicles;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.driver.template.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link RecyclerView.Adapter} for Vehicles.
 */
public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.BaseViewHolder> {
    /**
     * Used both for Glide requests and for resolving strings and colors during binding.
     */
    private final Context mContext;
    /**
     * Backing list owned by the adapter. updateData copies incoming elements into it rather than
     * keeping the caller's list.
     */
    private List<Vehicle> mVehicles = new ArrayList<>();
    private final Callback mCallback;

    public boolean isLoadMoreShowing() {
        return isLoadMoreShowing;
    }

    /**
     * When true, one extra row after the vehicles is the loading footer; getItemCount,
     * getItemViewType and the show/hide methods all read it.
     */
    private boolean isLoadMoreShowing = false;

    public VehiclesAdapter(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        // Only LOADMORE gets the loading layout; every other view type gets the vehicle row
        // layout.
        if (viewType == VIEW_TYPES.LOADMORE) {
            holder = new LoadMoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading, parent, false));
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select_vehicle, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    public void hideLoadMoreView() {
        if (isLoadMoreShowing) {
            isLoadMoreShowing = false;
            // The flag is cleared first, so getItemCount already excludes the footer and equals
            // its old index. With 5 vehicles, the footer sat at 5 and the count is now 5.
            notifyItemRemoved(getItemCount());
        }
    }

    public void showLoadMoreView() {
        if (!isLoadMoreShowing) {
            isLoadMoreShowing = true;
            // The flag is set first, so the new count includes the footer and count minus one is
            // its index. With 5 vehicles, the count becomes 6 and position 5 is reported inserted.
            // A second call in a row does nothing.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder viewHolder, int position) {
        final int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPES.ITEM) {
            onBindItemViewHolder((ItemViewHolder) viewHolder, position);
        } else if (viewType == VIEW_TYPES.LOADMORE) {
            // Footer rows need no data, so their bind hook is empty.
            onBindLoadMoreViewHolder(viewHolder, position);
        }
    }

    private void onBindItemViewHolder(final ItemViewHolder viewHolder, int position) {
        Vehicle vehicle = mVehicles.get(position);
        viewHolder.setItem(vehicle);
        viewHolder.setCallback(mCallback);
        // A row with a photo URL loads it and shows the placeholder drawable if the load fails.
        if (!TextUtils.isEmpty(vehicle.getPhoto())) {
            Glide.with(mContext)
                    .load(vehicle.getPhoto())
                    .apply(new RequestOptions().error(R.drawable.ic_placeholder_vehicle)).into(viewHolder.vehiclePhoto);
        } else {
            // A load still pending for the vehicle this holder showed before must not land here.
            Glide.with(mContext).clear(viewHolder.vehiclePhoto);
            viewHolder.vehiclePhoto.setImageResource(R.drawable.ic_placeholder_vehicle);
        }

        // Each of the three known approval statuses gets its own label and background color; any
        // other value sets neither here.
        if (vehicle.getApprovalStatus() == Vehicle.ApprovalStatus.Approved.getValue()) {
            viewHolder.mVehicleApprovalStatus.setText(mContext.getString(R.string.approved));
            viewHolder.mVehicleApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_green_500));
        } else if (vehicle.getApprovalStatus() == Vehicle.ApprovalStatus.Pending.getValue()) {
            viewHolder.mVehicleApprovalStatus.setText(mContext.getString(R.string.pending));
            viewHolder.mVehicleApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange_500));
        } else if (vehicle.getApprovalStatus() == Vehicle.ApprovalStatus.Rejected.getValue()) {
            viewHolder.mVehicleApprovalStatus.setText(mContext.getString(R.string.rejected));
            viewHolder.mVehicleApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_500));
        }

        viewHolder.vehicleYearMakeModel.setText(vehicle.getYear() + " " + vehicle.getMake() + " " + vehicle.getModel());

        // Each label is its resource string with the colon string appended.
        viewHolder.mVehicleTypeLabel.setText(mContext.getString(R.string.type).concat(mContext.getString(R.string.symbol_colon)));
        if (vehicle.getType() != null) {
            viewHolder.mVehicleType.setText(vehicle.getType());
        } else {
            viewHolder.mVehicleType.setText(mContext.getString(R.string.none));
        }

        viewHolder.licenseLabel.setText(mContext.getString(R.string.license_plate).concat(mContext.getString(R.string.symbol_colon)));
        if (vehicle.getLicensePlate() != null) {
            viewHolder.vehicleLicense.setText(vehicle.getLicensePlate());
        } else {
            viewHolder.vehicleLicense.setText(mContext.getString(R.string.none));
        }

        viewHolder.numberLabel.setText(mContext.getString(R.string.vehicle_num).concat(mContext.getString(R.string.symbol_colon)));
        if (vehicle.getVehicleNumber() != null) {
            viewHolder.vehicleNumber.setText(vehicle.getVehicleNumber());
        } else {
            viewHolder.vehicleNumber.setText(mContext.getString(R.string.none));
        }

        viewHolder.specificationsLabel.setText(mContext.getString(R.string.specifications).concat(mContext.getString(R.string.symbol_colon)));
        // Collects whichever of the luxury, taxi and WAV flags are set, in that order.
        List<String> specificationList = new ArrayList<>();
        if (vehicle.isLuxury()) {
            specificationList.add(mContext.getString(R.string.luxury));
        }
        if (vehicle.isTaxi()) {
            specificationList.add(mContext.getString(R.string.taxi));
        }
        if (vehicle.isWav()) {
            specificationList.add(mContext.getString(R.string.WAV));
        }
        // Joined with a bare comma, so a vehicle flagged luxury and WAV shows those two strings
        // with only a comma between them. If no flag is set, the none string is shown.
        String specificationString = specificationList.size() > 0 ? TextUtils.join(",", specificationList) : mContext.getString(R.string.none);
        viewHolder.vehicleSpecifications.setText(specificationString);

        // A vehicle with a non-empty user value shows its approval status and accepts long
        // presses; otherwise the status is hidden and long press is off.
        final boolean canSelect = !TextUtils.isEmpty(vehicle.getUser());
        viewHolder.mVehicleApprovalStatus.setVisibility(canSelect ? View.VISIBLE : View.GONE);
        // Runs on every bind because a recycled row keeps the flag from its last vehicle. The
        // constructor's setOnLongClickListener had already made the row long-clickable.
        viewHolder.itemView.setLongClickable(canSelect);
    }

    /**
     * Intentionally empty: the loading layout shows the same thing at every position.
     */
    private void onBindLoadMoreViewHolder(final BaseViewHolder viewHolder, int position) {
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position can be the footer, and only while the flag is set.
        if (isLoadMoreShowing && position == (getItemCount() - 1)) {
            return VIEW_TYPES.LOADMORE;
        } else {
            return VIEW_TYPES.ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // Vehicles plus the footer row when shown: 5 vehicles with the footer gives 6.
        return getAdapterItemCount() + getAdditionalItems();
    }

    private int getAdditionalItems() {
        return isLoadMoreShowing ? 1 : 0;
    }

    /**
     * Count of vehicles alone, without the footer.
     */
    public int getAdapterItemCount() {
        return mVehicles.size();
    }

    public void updateData(List<Vehicle> vehicles, boolean append) {
        // With append false, the list is cleared first and the new vehicles replace it. With
        // append true, they go after the existing ones. The footer flag is left as it was.
        if (!append) {
            mVehicles.clear();
        }
        mVehicles.addAll(vehicles);
        // Full refresh; no per-row change notifications are sent.
        notifyDataSetChanged();
    }

    /**
     * View type constants returned by getItemViewType and read back in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static class VIEW_TYPES {
        public final static int ITEM = 0;
        public final static int LOADMORE = 1;
    }

    /**
     * Common base so one adapter can hand out both kinds of row.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class LoadMoreViewHolder extends BaseViewHolder {
        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the row's views once at creation and is itself the row's click and long-click
     * listener.
     */
    public static class ItemViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView vehiclePhoto;
        private TextView mVehicleApprovalStatus;
        private TextView vehicleYearMakeModel;
        private TextView mVehicleTypeLabel;
        private TextView mVehicleType;
        private TextView licenseLabel;
        private TextView vehicleLicense;
        private TextView numberLabel;
        private TextView vehicleNumber;
        private TextView specificationsLabel;
        private TextView vehicleSpecifications;
        /**
         * Vehicle and callback are set again on each bind, so clicks report the vehicle currently
         * shown.
         */
        private Vehicle mVehicle;
        private Callback mCallback;

        public ItemViewHolder(View itemView) {
            super(itemView);
            vehiclePhoto = (ImageView) itemView.findViewById(R.id.iv_select_vehicle_photo);
            mVehicleApprovalStatus = (TextView) itemView.findViewById(R.id.select_vehicle_textview_approvalstatus);
            vehicleYearMakeModel = (TextView) itemView.findViewById(R.id.tv_select_vehicle_year_make_model);
            mVehicleTypeLabel = (TextView) itemView.findViewById(R.id.select_vehicle_textview_type_label);
            mVehicleType = (TextView) itemView.findViewById(R.id.select_vehicle_textview_type);
            licenseLabel = (TextView) itemView.findViewById(R.id.select_vehicle_textview_licenseplate_label);
            vehicleLicense = (TextView) itemView.findViewById(R.id.select_vehicle_textview_licenseplate);
            numberLabel = (TextView) itemView.findViewById(R.id.select_vehicle_textview_vehiclenumber_label);
            vehicleNumber = (TextView) itemView.findViewById(R.id.select_vehicle_textview_vehiclenumber);
            specificationsLabel = (TextView) itemView.findViewById(R.id.select_vehicle_textview_specifications_label);
            vehicleSpecifications = (TextView) itemView.findViewById(R.id.select_vehicle_textview_specifications);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setItem(Vehicle vehicle) {
            mVehicle = vehicle;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onClick(View v) {
            // Taps before the first bind, while the vehicle or callback is still null, are
            // ignored.
            if (mCallback != null && mVehicle != null) {
                mCallback.onVehicleClicked(mVehicle);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mCallback != null && mVehicle != null) {
                mCallback.onVehicleLongClicked(mVehicle);
                // Returning true consumes the long press; false lets it pass on when nothing was
                // bound.
                return true;
            }
            return false;
        }
    }

    /**
     * Receives taps and long presses on item rows, passed in through the adapter's constructor.
     */
    public interface Callback {
        void onVehicleClicked(Vehicle vehicle);
        void onVehicleLongClicked(Vehicle vehicle);
    }
}
