/*
 * Feeds a RecyclerView with a list of driver rides. Rows use two card layouts, plus an optional
 * trailing loading row. The adapter's type string decides which rides it loads, through
 * DriverUtils.getRidesByType, and how each row looks. "available" and "future" give inactive cards
 * with distance and service, while any other type gives active cards with rider name, time and
 * status. Binding fills the from, to and passenger fields shared by both card holders, then hands
 * off to a layout-specific binder, reading the drive session from DriverUtils on each bind. The
 * loading row exists only while the isLoadMoreShowing flag is set.
 */
package com.lantara.driver.template.driveMenu;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.sdk.model.Permissions;
import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.model.temp.DriverServiceLevel;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.UnitUtils;
import com.lantara.driver.template.R;
import com.lantara.driver.template.utils.DriverUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DriveMenuAdapter extends RecyclerView.Adapter<DriveMenuAdapter.BaseDriveMenuViewHolder> {
    /**
     * Row kinds returned by getItemViewType and used by onCreateViewHolder to pick a layout.
     * getItemViewType can also return -1 for a null ride, which onCreateViewHolder falls through
     * to the inactive layout.
     */
    public static class VIEW_TYPES {
        public static final int ITEM_INACTIVE = 0;
        public static final int ITEM_ACTIVE = 1;
        public static final int LOADMORE = 2;
    }

    /**
     * Implemented by the owner to hear row taps. Each holder is handed it during binding, and it
     * receives the ride bound to the tapped row.
     */
    public interface Callback {
        void onRideClicked(DriverRide ride);
    }

    /**
     * Backs the rows index for index. The loading row, when shown, sits after the last entry and
     * has no element here.
     */
    private List<DriverRide> mRides = new ArrayList<> ();
    /**
     * Tab kind given at construction. It must not be null, since updateData and getItemViewType
     * call equals on it. "available" and "future" select inactive rows, and any other value
     * selects active rows.
     */
    private String RIDE_TYPE;
    private Context mContext;
    private Callback mCallback;

    /**
     * Returns the live list itself, so changes made through it reach the screen only after a
     * notify call.
     */
    public List<DriverRide> getItems() {
        return mRides;
    }
    public DriveMenuAdapter(Context context, String type, Callback callback) {
        this.mContext = context;
        this.RIDE_TYPE = type;
        this.mCallback = callback;
    }

    /**
     * The list is refilled from DriverUtils.getRidesByType rather than from the argument; the
     * "available" tab reads the "onDemand" rides. A further page is already appended to the stored
     * list, so the rows are replaced whatever load_more says.
     */
    public void updateData(List<DriverRide> rides, boolean load_more) {
        // Clearing first makes the rows exactly the list returned for the type, with nothing left
        // over from earlier calls.
        mRides.clear();

        if (RIDE_TYPE.equals ("available")) {
            List<DriverRide> onDemandRides = DriverUtils.getRidesByType ("onDemand");
            mRides.addAll (onDemandRides);
        } else {
            List<DriverRide> ridesByType = DriverUtils.getRidesByType (RIDE_TYPE);
            mRides.addAll (ridesByType);
        }

        // A full refresh, because the row count and contents may change in any way. The
        // loading-row flag is left as it was.
        this.notifyDataSetChanged ();
    }

    @Override
    public BaseDriveMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout follows the view type: the loading layout, the active card, or the inactive
        // card for ITEM_INACTIVE and for -1.
        if (viewType == VIEW_TYPES.LOADMORE) {
            return new LoadMoreViewHolder (LayoutInflater.from (parent.getContext ()).inflate (R.layout.layout_loading, parent, false));
        } else if (viewType == VIEW_TYPES.ITEM_ACTIVE) {
            return new ActiveRideViewHolder (LayoutInflater.from (parent.getContext ()).inflate (R.layout.active_new, parent, false));
        } else {
            return new InactiveRideViewHolder (LayoutInflater.from (parent.getContext ()).inflate (R.layout.inactive_new, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(BaseDriveMenuViewHolder holder, int position) {
        // Loader rows have no ride behind them, so the type is checked before mRides is read at
        // this position.
        int view_type = getItemViewType (position);
        if (view_type == VIEW_TYPES.LOADMORE) {
            onBindLoadMoreViewHolder (holder, position);
        } else {
            DriverRide ride = mRides.get (position);
            // Set common stuff here
            holder.setItem (ride);
            holder.setCallback (mCallback);

            if (ride.getFrom () != null) {
                holder.mFromView.setText (ride.getFrom ());
            }

            // Destination, passengers and the layout-specific fields are filled only when a drive
            // session exists. Without one, those views keep whatever they last held.
            if (DriverUtils.getDriveSession (mContext) != null) {
                Permissions permissions = DriverUtils.getDriveSession (mContext).getPermissions ();

                // The destination is shown for active rows, when the session has no permissions
                // object, or for inactive rows whose permissions allow it. Any other inactive row
                // shows the unavailable text. An empty or null destination reads as as_directed.
                if (view_type == VIEW_TYPES.ITEM_ACTIVE || permissions == null || (view_type == VIEW_TYPES.ITEM_INACTIVE && permissions.isViewAvailableDestination ())) {
                    holder.mToView.setText (!TextUtils.isEmpty (ride.getTo ()) ? ride.getTo () : mContext.getString (R.string.as_directed));
                } else {
                    holder.mToView.setText (mContext.getString (R.string.unavailable));
                }

                holder.mPassengersView.setText (String.valueOf (ride.getPassengers ()));

                if (view_type == VIEW_TYPES.ITEM_ACTIVE) {
                    onBindActiveViewHolder ((ActiveRideViewHolder) holder, ride);
                } else if (view_type == VIEW_TYPES.ITEM_INACTIVE) {
                    onBindInactiveViewHolder ((InactiveRideViewHolder) holder, ride);
                }
            }
        }
    }


    /**
     * The loading layout has nothing to fill, so this binder does nothing.
     */
    private void onBindLoadMoreViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    private void onBindActiveViewHolder(ActiveRideViewHolder holder, DriverRide ride) {
        // Street hail rides show a fixed title instead of a rider name. Other rides show first and
        // last name only when both are non-null.
        if (ride.getType () != null && ride.getType ().equals (Ride.Type.Hail.getValue ())) {
            // Street hail ride
            holder.mNameView.setText(mContext.getString(R.string.street_hail_title));
        }
        else if (ride.getRider () != null) {
            User rider = ride.getRider ();
            if (rider.getFirstName () != null && rider.getLastName () != null) {
                holder.mNameView.setText (String.format ("%s %s", rider.getFirstName (), rider.getLastName ()));
            }
        }

        // Time and date go to separate views here, whereas the inactive card joins them in one
        // view.
        if (ride.getScheduledTime() != null) {
            holder.mTimeView.setText(DateTimeUtils.formatTime(mContext, DateTimeUtils.convertDate(ride.getScheduledTime())));
            holder.mDateView.setText(DateTimeUtils.formatDate(mContext, DateTimeUtils.convertDate(ride.getScheduledTime())));
        }

        // The badge shows when the driver has at least one unread chat message. With no chat
        // object, the icon keeps its previous visibility.
        if (ride.getAcceptedDriver().getChat() != null) {
            if (ride.getAcceptedDriver().getChat().getDriverChatUnread() > 0 ) {
                holder.mChatIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mChatIcon.setVisibility(View.GONE);
            }
        }

        String status = ride.getStatus ();

        // Completed rides show the payment state from the transaction. In-progress, arrived,
        // en-route, cancelled and no-show rides show the ride state instead, and any other status
        // hides the label.
        if (status.equals (Ride.RideStatus.Completed.getValue ())) {
            holder.mStatusView.setVisibility (View.VISIBLE);
            int paymentStatus = ride.getTransaction ().getStatus ();

            if (paymentStatus == Transaction.PaymentStatus.Pending.getValue ()) {
                holder.mStatusView.setText (mContext.getString (R.string.charge_pending_caps));
            } else if (paymentStatus == Transaction.PaymentStatus.Complete.getValue ()) {
                holder.mStatusView.setText (mContext.getString (R.string.charge_complete_caps));
            } else if (paymentStatus == Transaction.PaymentStatus.PARTIALLY_PAID.getValue ()) {
                holder.mStatusView.setText (mContext.getString (R.string.partially_paid).toUpperCase (Locale.ENGLISH));
            } else if (paymentStatus == Transaction.PaymentStatus.OVER_PAID.getValue ()) {
                holder.mStatusView.setText (mContext.getString (R.string.overpaid).toUpperCase (Locale.ENGLISH));
            } else if (paymentStatus == Transaction.PaymentStatus.REFUNDED.getValue ()) {
                holder.mStatusView.setText (mContext.getString (R.string.refunded).toUpperCase (Locale.ENGLISH));
            } else {
                // Any other payment status is shown as unpaid
                holder.mStatusView.setText (mContext.getString (R.string.unpaid_caps));
            }
        } else if (status.equals (Ride.RideStatus.InProgress.getValue ())) {
            holder.mStatusView.setVisibility (View.VISIBLE);
            holder.mStatusView.setText(mContext.getString(R.string.in_progress_caps));
        } else if (status.equals (Ride.RideStatus.Arrived.getValue ())) {
            holder.mStatusView.setVisibility (View.VISIBLE);
            holder.mStatusView.setText(mContext.getString(R.string.arrived_caps));
        } else if (status.equals (Ride.RideStatus.EnRoute.getValue ())) {
            holder.mStatusView.setVisibility (View.VISIBLE);
            holder.mStatusView.setText(mContext.getString(R.string.en_route_caps));
        } else if (status.equals (Ride.RideStatus.Cancelled.getValue ()) || status.equals (Ride.RideStatus.NoShow.getValue ())) {
            holder.mStatusView.setVisibility (View.VISIBLE);
            holder.mStatusView.setText(mContext.getString(R.string.cancelled).toUpperCase());
        } else {
            holder.mStatusView.setVisibility(View.GONE);
        }

    }

    private void onBindInactiveViewHolder(InactiveRideViewHolder holder, DriverRide ride) {
        if (ride.getScheduledTime () != null) {
            // Date comes before time here, joined by a single space.
            holder.mDateTimeView.setText (String.format ("%s %s", DateTimeUtils.formatDate (mContext, DateTimeUtils.convertDate (ride.getScheduledTime ())), DateTimeUtils.formatTime (mContext, DateTimeUtils.convertDate (ride.getScheduledTime ()))));
        }

        DriveSessionNoCarCompany session = DriverUtils.getDriveSession (mContext);
        // Distance needs the driver's current location and the ride start, each as a two-element
        // list for LocationUtils.getLatLngFromList. Any other size, or a missing session, shows
        // the unavailable text.
        if (session != null && session.getCurrentLoc () != null && session.getCurrentLoc ().size () == 2
            && ride.getStartLoc () != null && ride.getStartLoc ().size () == 2) {
            Pricing pricing = ride.getPricing ();
            // Without pricing the unit code is 0, and that code goes to both the conversion and
            // the abbreviation.
            int distanceUnit = pricing == null ? 0 : pricing.getRateDistanceUnit ();
            // "#.##" keeps at most two decimals and drops trailing zeros, so 3.14159 becomes
            // "3.14" and 2.0 becomes "2".
            DecimalFormat df = new DecimalFormat("#.##");
            // The distance LocationUtils computes between the two points is taken as metres,
            // converted to the ride's unit, and followed by that unit's abbreviation.
            holder.mDistanceView.setText (String.format ("%s %s", df.format (UnitUtils.MetersToLocaleDistance (LocationUtils.calculateDistance (LocationUtils.getLatLngFromList (session.getCurrentLoc ()), LocationUtils.getLatLngFromList (ride.getStartLoc ())), distanceUnit)), UnitUtils.DistanceUnitAbbreviation(mContext, distanceUnit)));
        } else {
            holder.mDistanceView.setText (mContext.getString (R.string.unavailable));
        }

        // Without a service level, the service text is left unchanged.
        if (ride.getServiceLevel () != null) {
            DriverServiceLevel serviceLevel = ride.getServiceLevel ();
            holder.mServiceView.setText (serviceLevel.getName ());
        }

        if (isCorporate (ride)) {
            // Corporate rides get the account background; the retail branch puts back the layout's
            // own, so a recycled row does not keep it.
            holder.mServiceIcon.setImageResource (R.drawable.ic_service_corporate);
            holder.mCardContainer.setCardBackgroundColor (ContextCompat.getColor (mContext, R.color.bg_account));
        } else {
            holder.mServiceIcon.setImageResource (R.drawable.ic_service_retail);
            holder.mCardContainer.setCardBackgroundColor (ContextCompat.getColor (mContext, R.color.bg_foreground));
        }
    }

    private boolean isCorporate(DriverRide ride) {
        // Compares the ride's level type with the Corporate level value. Any other value counts as
        // retail.
        return ride.getLevelType () == DriverServiceLevel.LevelType.Corporate.getValue ();
    }

    @Override
    public int getItemCount() {
        // Rides plus one while the loader shows, so 5 rides with the loader give a count of 6.
        return getAdapterItemCount () + getAdditionalItems ();
    }

    public int getAdapterItemCount() {
        return mRides.size ();
    }

    private int getAdditionalItems() {
        return isLoadMoreShowing ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 rides and the loader showing, the count is 6. Position 5 is therefore the loader,
        // and positions 0 to 4 map to rides.
        if (isLoadMoreShowing && position == getItemCount () - 1) {
            // If we show loadmore and this position is the last one we want it to be of Load More type.
            return VIEW_TYPES.LOADMORE;
        } else {
            DriverRide item = mRides.get (position);
            // A null ride yields -1, which matches none of the binders in onBindViewHolder.
            if (item == null) {
                return -1;
            } else if (!RIDE_TYPE.equals ("available") && !RIDE_TYPE.equals ("future")) {
                return VIEW_TYPES.ITEM_ACTIVE;
            } else {
                return VIEW_TYPES.ITEM_INACTIVE;
            }
        }
    }

    /**
     * True while the trailing loader row is part of the count. Only showLoadMoreView and
     * hideLoadMoreView change it.
     */
    private boolean isLoadMoreShowing;

    public void hideLoadMoreView () {
        // The guard makes repeated calls harmless and keeps each notification matched to a real
        // change in the count.
        if (isLoadMoreShowing) {
            isLoadMoreShowing = false;
            // With the flag cleared the count no longer holds the loader, so it is its position.
            notifyItemRemoved (getItemCount ());
        }
    }

    public void showLoadMoreView () {
        if (!isLoadMoreShowing) {
            isLoadMoreShowing = true;
            // Once the flag is set, the count already includes the loader, so its position is
            // count minus one. With 5 rides, it is inserted at position 5.
            notifyItemInserted (getItemCount () - 1);
        }
    }

    public boolean isLoadMoreShowing() {
        return isLoadMoreShowing;
    }


    /**
     * Shared holder for every row kind. It finds the from, to and passenger views by id and makes
     * the whole row clickable.
     */
    public static class BaseDriveMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mFromView, mToView, mPassengersView;

        private DriverRide mRide;
        private Callback mCallback;

        public BaseDriveMenuViewHolder (View itemView) {
            super (itemView);
            mFromView = (TextView) itemView.findViewById (R.id.drive_menu_ride_item_textview_from);
            mToView = (TextView) itemView.findViewById (R.id.drive_menu_ride_item_textview_to);
            mPassengersView = (TextView) itemView.findViewById (R.id.drive_menu_ride_item_textview_passengers);

            itemView.setOnClickListener (this);
        }

        @Override
        public void onClick (View view) {
            // Loader rows never get setItem, so their mRide stays null and taps on them do
            // nothing.
            if (mCallback != null && mRide != null) mCallback.onRideClicked (mRide);
        }

        public void setItem (DriverRide ride) {
            this.mRide = ride;
        }

        public void setCallback (Callback callback) {
            mCallback = callback;
        }
    }

    /**
     * Adds the name, time, date, status and chat badge views used by rows of active tabs.
     */
    public static class ActiveRideViewHolder extends BaseDriveMenuViewHolder {

        private TextView mNameView, mTimeView, mDateView, mStatusView;
        private ImageView mChatIcon;

        public ActiveRideViewHolder(View view) {
            super(view);
            mChatIcon = (ImageView) view.findViewById (R.id.ride_active_item_imageview_chat);
            mDateView = (TextView) view.findViewById (R.id.ride_active_item_textview_date);
            mNameView = (TextView) view.findViewById (R.id.ride_active_item_textview_name);
            mStatusView = (TextView) view.findViewById (R.id.ride_active_item_textview_status);
            mTimeView = (TextView) view.findViewById (R.id.ride_active_item_textview_time);
        }
    }

    /**
     * Adds the card, service icon, date-time, distance and service views used by available and
     * future rows.
     */
    public static class InactiveRideViewHolder extends BaseDriveMenuViewHolder {

        private TextView mDateTimeView, mDistanceView, mServiceView;
        private ImageView mServiceIcon;
        private CardView mCardContainer;

        public InactiveRideViewHolder(View view) {
            super(view);
            mCardContainer = (CardView) view.findViewById (R.id.ride_inactive_item_cardview);
            mServiceIcon = (ImageView) view.findViewById(R.id.ride_inactive_item_imageview_service);
            mDateTimeView = (TextView) view.findViewById(R.id.ride_inactive_item_textview_datetime);
            mDistanceView = (TextView) view.findViewById(R.id.ride_inactive_item_textview_distance);
            mServiceView = (TextView) view.findViewById(R.id.ride_inactive_item_textview_service);
        }
    }

    /**
     * Holder for the trailing loading row. It relies only on the base lookups and click handling.
     */
    public static class LoadMoreViewHolder extends BaseDriveMenuViewHolder {

        public LoadMoreViewHolder(View view) {
            super(view);
        }
    }

}
