/*
 * Drives one ride on the driver's screen, from acceptance to charging. updateViews turns the
 * ride's status into the status label, the action button's next step, which buttons show and the
 * detail rows, while the map shows pickup, drop-off and the driver. Each step (a status change,
 * drop-off with its distance, waiting time, metered fare or a stop's surcharge) goes through
 * doUpdateRide or onStopChargeSet. These validate the session, send a request tagged with this
 * fragment and, on answer, store the ride and refresh. onRideRefreshed compares the new status
 * with mStatus and runs onStatusChanged, which does the TripManager and RideDistanceHelper
 * bookkeeping and opens the charge overview on completion. Requests still queued are cancelled in
 * onStop.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.model.TripState;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.utils.PrefUtils;
import com.lantara.driver.template.utils.RideDistanceHelper;
import com.lantara.driver.template.utils.TripManager;
import com.zendrive.sdk.Zendrive;

import java.util.ArrayList;
import java.util.List;

/**
 * The ride screen hosted by RideDetailsActivity: the stored ride, its map and the driver's steps
 * through it (en route, arrived, picked up, dropped off; cancel or no-show; stops, metered fare,
 * wait time, navigation and chat). Each step goes to the backend and its answer is redrawn.
 */
public class RideDetailsFragment extends BaseRideFragment implements OnMapReadyCallback {

    public static final String TAG = LogUtils.makeLogTag(RideDetailsFragment.class);

    /**
     * Passed to the host's startActivityForResult, which forwards the result here unchanged.
     */
    private static final int REQUEST_CHARGE = 7000;
    /**
     * Tags for the dialogs that take a stop's charge, the metered fare and the waiting time.
     */
    private static final String DIALOG_ADD_STOP_CHARGE = "dialog_add_stop_charge";
    private static final String DIALOG_METERED_FARE = "dialog_metered_fare";
    private static final String DIALOG_WAIT_TIME = "dialog_wait_time";

    /**
     * The host hears when the ride is cancelled and after each refresh.
     */
    public interface Callbacks {
        void onRideCancelled();

        void onRideRefreshed(DriverRide ride);
    }

    /**
     * The host activity, set in onAttach.
     */
    private Callbacks mCallbacks;
    /**
     * Holds the dialog of the most recent request; the shared error listener and the response
     * handlers dismiss whatever it holds.
     */
    private ProgressDialog mProgressDialog;

    private TextView mStatusView;
    private Button mActionButton, mNavigateButton, mWaitButton, mStopButton, mFareButton, mNoShowButton, mCancelButton;
    /**
     * mLabels and mValues are parallel lists, so row i shows label i with value i. The adapter
     * holds these same lists, which updateViews refills in place before notifying it.
     */
    private final List<String> mLabels = new ArrayList<>();
    private final List<String> mValues = new ArrayList<>();
    private ChargeOverviewDetailsAdapter mAdapter;

    private SupportMapFragment mMapFragment;
    /**
     * Stays null until onMapReady; updateMap only records the position until then.
     */
    private GoogleMap mMap;
    private Marker mDriverMarker;
    /**
     * The driver's latest known position, kept even while the map is not ready so onMapReady can
     * place the marker there.
     */
    private LatLng mDriverLoc;

    /**
     * The status last drawn; a refresh that changes it takes the step's trip bookkeeping.
     */
    private String mStatus;
    /**
     * Set at drop-off while the ride's Zendrive drive ends; onDriveEnd then completes the ride.
     */
    private boolean mAwaitingDriveEnd;

    /**
     * Shared by both request paths. It does nothing once the fragment is detached, and otherwise
     * dismisses the last progress dialog shown.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (getActivity() == null) { return; }
            mProgressDialog.dismiss();
            ErrorHelper.handleError(getActivity(), error, new DriverError());
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without Callbacks fails here, at attach, with a message naming it, rather than
        // later at the first callback.
        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_ride_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStatusView = (TextView) view.findViewById(R.id.tv_ride_details_status);
        mActionButton = (Button) view.findViewById(R.id.b_ride_details_action);
        mNavigateButton = (Button) view.findViewById(R.id.b_ride_details_navigate);
        mWaitButton = (Button) view.findViewById(R.id.b_ride_details_wait);
        mStopButton = (Button) view.findViewById(R.id.b_ride_details_stop);
        mFareButton = (Button) view.findViewById(R.id.b_ride_details_fare);
        mNoShowButton = (Button) view.findViewById(R.id.b_ride_details_no_show);
        mCancelButton = (Button) view.findViewById(R.id.b_ride_details_cancel);

        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next step follows the status: Accepted, EnRoute, Arrived, InProgress, then
                // the charge of the completed ride.
                if (is(Ride.RideStatus.EnRoute)) {
                    doUpdateStatus(Ride.RideStatus.Arrived);
                } else if (is(Ride.RideStatus.Arrived)) {
                    doUpdateStatus(Ride.RideStatus.InProgress);
                } else if (is(Ride.RideStatus.InProgress)) {
                    doDropOff();
                } else if (is(Ride.RideStatus.Completed)) {
                    sendToChargeOverview();
                } else {
                    // Any status not matched above, such as Accepted, starts the drive to the
                    // pickup.
                    doUpdateStatus(Ride.RideStatus.EnRoute);
                }
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling and no-show send their status only after the driver answers yes.
                confirmStep(R.string.cancel_ride_question, Ride.RideStatus.Cancelled);
            }
        });
        mNoShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStep(R.string.no_show_question, Ride.RideStatus.NoShow);
            }
        });
        mNavigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates to the destination once the rider is on board, and to the pickup
                // before that.
                navigate(is(Ride.RideStatus.InProgress) ? mRide.getDestLoc() : mRide.getStartLoc());
            }
        });
        view.findViewById(R.id.b_ride_details_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the notification's extras the chat reads the stored ride, and Up comes
                // back here.
                startActivity(new Intent(getActivity(), ChatActivity.class));
            }
        });
        mWaitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog counts on from the waiting time the ride already has.
                AddWaitTimeDialog.newInstance(mRide.getId(), mRide.getWaitingTime(), DIALOG_WAIT_TIME)
                        .show(getActivity().getSupportFragmentManager(), DIALOG_WAIT_TIME);
            }
        });
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop number shown is one past the stops counted for this ride, so 2 counted
                // stops give stop 3; the price starts at 0 in the ride's currency.
                DialogUtils.ShowPriceDialog(getString(R.string.add_stop),
                        getString(R.string.stop_number, DriverUtils.getStopCount(getActivity(), mRide.getId()) + 1),
                        0, getCurrency(), true, DIALOG_ADD_STOP_CHARGE, getActivity().getSupportFragmentManager());
            }
        });
        mFareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.ShowPriceDialog(getString(R.string.metered_fare), getString(R.string.metered_fare),
                        0, getCurrency(), false, DIALOG_METERED_FARE, getActivity().getSupportFragmentManager());
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_ride_details);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the live lists that updateViews fills.
        mAdapter = new ChargeOverviewDetailsAdapter(mLabels, mValues);
        recyclerView.setAdapter(mAdapter);

        // The host's CURRENT_LOC, else the last known position, places the driver until a fix
        // comes in through updateMap.
        mDriverLoc = getArguments() == null ? null : (LatLng) getArguments().getParcelable("com.lantara.android.extra.CURRENT_LOC");
        if (mDriverLoc == null) {
            mDriverLoc = LocationUtils.getLastLatLng(getActivity());
        }
        // A new map fragment is put in the child container each time the view is created;
        // getMapAsync calls onMapReady once the map can be used.
        mMapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.fl_ride_details_map, mMapFragment).commit();
        mMapFragment.getMapAsync(this);

        // If the ride is already known, this draw sets mStatus, the baseline that later refreshes
        // compare against.
        updateViews();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Styles the map and turns off its toolbar even when there is no ride yet; the markers and
        // camera need a ride.
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_map));
        mMap.getUiSettings().setMapToolbarEnabled(false);
        if (mRide == null) { return; }

        LatLng pickup = null;
        // A marker is added only for coordinates LocationUtils accepts.
        if (LocationUtils.isValidLatLng(mRide.getStartLoc())) {
            pickup = LocationUtils.getLatLngFromList(mRide.getStartLoc());
            addMarker(pickup, R.string.pickup_location_title, BitmapDescriptorFactory.HUE_BLUE);
        }
        if (LocationUtils.isValidLatLng(mRide.getDestLoc())) {
            addMarker(LocationUtils.getLatLngFromList(mRide.getDestLoc()), R.string.dropoff_location_title,
                    BitmapDescriptorFactory.HUE_GREEN);
        }
        if (mDriverLoc != null) {
            mDriverMarker = addMarker(mDriverLoc, R.string.your_location_title, BitmapDescriptorFactory.HUE_YELLOW);
        }
        // The camera centres on the driver, else on the pickup, at zoom 14; with neither, it stays
        // where it is.
        LatLng center = mDriverLoc != null ? mDriverLoc : pickup;
        if (center != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
        }
    }

    private Marker addMarker(LatLng position, int titleId, float hue) {
        // Uses the default pin, tinted by hue, so pickup, drop-off and driver get different
        // colours.
        return mMap.addMarker(new MarkerOptions().position(position).title(getString(titleId))
                .icon(BitmapDescriptorFactory.defaultMarker(hue)));
    }

    /**
     * Moves the driver's marker, and the camera with it, to the fix.
     */
    public void updateMap(Location location) {
        // A null fix is ignored, so the last position stays.
        if (location == null) { return; }
        // The position is stored before the map check, so a fix that comes before onMapReady still
        // places the marker there.
        mDriverLoc = LocationUtils.convertLocationtoLatLang(location);
        if (mMap == null) { return; }
        // The marker is created here when the driver's position was unknown at the time onMapReady
        // ran.
        if (mDriverMarker == null) {
            mDriverMarker = addMarker(mDriverLoc, R.string.your_location_title, BitmapDescriptorFactory.HUE_YELLOW);
        } else {
            mDriverMarker.setPosition(mDriverLoc);
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLng(mDriverLoc));
    }

    /**
     * Redraws, and when the status changed takes the step's trip bookkeeping. A cancelled or
     * no-show ride closes the screen.
     */
    @Override
    void onRideRefreshed(boolean success) {
        // Refreshes that arrive with no ride or after detaching are dropped.
        if (mRide == null || getActivity() == null) { return; }
        // The old status is read before updateViews overwrites mStatus.
        String before = mStatus;
        updateViews();
        // A failed refresh still redraws the stored ride, but it does not tell the host or do any
        // bookkeeping.
        if (!success) { return; }
        mCallbacks.onRideRefreshed(mRide);
        // A null old status means nothing was drawn yet, so the first known status is not treated
        // as a step. For example, Arrived to InProgress runs the pickup bookkeeping once.
        if (before != null && !before.equals(mStatus)) {
            onStatusChanged();
        }
        // This runs on every successful refresh that finds the ride cancelled or no-show, not only
        // on the change to that status.
        if (is(Ride.RideStatus.Cancelled) || is(Ride.RideStatus.NoShow)) {
            mCallbacks.onRideCancelled();
        }
    }

    private void onStatusChanged() {
        String rideId = mRide.getId();
        if (is(Ride.RideStatus.EnRoute)) {
            // Each branch matches the status just reached, so the bookkeeping runs once per change
            // seen by onRideRefreshed.
            TripManager.INSTANCE.acceptNewPassengerRequest(getActivity());
        } else if (is(Ride.RideStatus.InProgress)) {
            TripManager.INSTANCE.pickupAPassenger(getActivity(), rideId);
            // Distance tracking starts at pickup, and doDropOff reads it.
            RideDistanceHelper.INSTANCE.addRide(rideId);
        } else if (is(Ride.RideStatus.Completed)) {
            // The tracked distance is dropped only after the completion is answered, which is
            // after doDropOff has already read it for the request.
            RideDistanceHelper.INSTANCE.removeRide(rideId);
            // DriveMenuActivity offers to go offline once the ride screen returns RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            sendToChargeOverview();
        } else if (is(Ride.RideStatus.Cancelled) || is(Ride.RideStatus.NoShow)) {
            // Cancelled and no-show both end the request in TripManager.
            TripManager.INSTANCE.cancelARequest(getActivity());
        }
    }

    private boolean is(Ride.RideStatus status) {
        // Compares with the enum's string value; a null mStatus matches no status.
        return status.getValue().equals(mStatus);
    }

    private void updateViews() {
        // Nothing is drawn before onViewCreated has found the views or while there is no ride.
        if (mRide == null || mActionButton == null) { return; }
        mStatus = mRide.getStatus();

        // waiting covers Accepted, EnRoute, Arrived and any status not listed here.
        boolean waiting = !is(Ride.RideStatus.InProgress) && !is(Ride.RideStatus.Completed)
                && !is(Ride.RideStatus.Cancelled) && !is(Ride.RideStatus.NoShow);
        // Cancelled and NoShow both show the cancelled label.
        mStatusView.setText(is(Ride.RideStatus.EnRoute) ? R.string.en_route_caps
                : is(Ride.RideStatus.Arrived) ? R.string.arrived_caps
                : is(Ride.RideStatus.InProgress) ? R.string.in_progress_caps
                : is(Ride.RideStatus.Completed) ? R.string.completed_caps
                : waiting ? R.string.accepted_caps : R.string.cancelled);
        // The action button names the next step; for example, EnRoute shows "arrived" and
        // Completed opens the charge overview.
        mActionButton.setText(is(Ride.RideStatus.EnRoute) ? R.string.arrived_caps
                : is(Ride.RideStatus.Arrived) ? R.string.picked_up_caps
                : is(Ride.RideStatus.InProgress) ? R.string.dropped_off_caps
                : is(Ride.RideStatus.Completed) ? R.string.charge_overview_title : R.string.en_route_caps);
        // The action button is hidden only for cancelled and no-show rides.
        mActionButton.setVisibility(waiting || is(Ride.RideStatus.InProgress) || is(Ride.RideStatus.Completed) ? View.VISIBLE : View.GONE);
        mNavigateButton.setVisibility(waiting || is(Ride.RideStatus.InProgress) ? View.VISIBLE : View.GONE);
        // Cancel shows only before pickup, no-show only at Arrived, and wait time at Arrived or
        // InProgress; stops and metered fare show only during the trip.
        mCancelButton.setVisibility(waiting ? View.VISIBLE : View.GONE);
        mNoShowButton.setVisibility(is(Ride.RideStatus.Arrived) ? View.VISIBLE : View.GONE);
        mWaitButton.setVisibility(is(Ride.RideStatus.Arrived) || is(Ride.RideStatus.InProgress) ? View.VISIBLE : View.GONE);
        mStopButton.setVisibility(is(Ride.RideStatus.InProgress) ? View.VISIBLE : View.GONE);
        mFareButton.setVisibility(is(Ride.RideStatus.InProgress) ? View.VISIBLE : View.GONE);

        // The rows are rebuilt from scratch on every draw.
        mLabels.clear();
        mValues.clear();
        // The name row shows only when both the first and last names are present.
        if (mRide.getRider() != null && mRide.getRider().getFirstName() != null && mRide.getRider().getLastName() != null) {
            addRow(R.string.name, getString(R.string.full_name, mRide.getRider().getFirstName(), mRide.getRider().getLastName()));
        }
        addRow(R.string.start, mRide.getFrom());
        // An empty destination shows the as-directed text instead of leaving the row out.
        addRow(R.string.end, TextUtils.isEmpty(mRide.getTo()) ? getString(R.string.as_directed) : mRide.getTo());
        if (mRide.getScheduledTime() != null) {
            // The scheduled time shows as the formatted date followed by the formatted time.
            addRow(R.string.when, DateTimeUtils.formatDate(getActivity(), DateTimeUtils.convertDate(mRide.getScheduledTime()))
                    + " " + DateTimeUtils.formatTime(getActivity(), DateTimeUtils.convertDate(mRide.getScheduledTime())));
        }
        if (mRide.getPassengers() > 0) {
            addRow(R.string.passengers, String.valueOf(mRide.getPassengers()));
        }
        if (mRide.getServiceLevel() != null) {
            addRow(R.string.service, mRide.getServiceLevel().getName());
        }
        addRow(R.string.coupon_code, mRide.getCouponCode());
        addRow(R.string.internal_notes, mRide.getDriverNotes());
        if (mRide.getWaitingTime() > 0) {
            // The waiting time is in seconds and is cut down to whole minutes, so 150 gives 2.
            int minutes = mRide.getWaitingTime() / 60;
            addRow(R.string.waiting, getResources().getQuantityString(R.plurals.minutes_abbrv, minutes, minutes));
        }
        if (mRide.getExtras() != null && mRide.getExtras().getNames() != null && mRide.getExtras().getValues() != null) {
            // Names and values are paired up to the shorter list, so 3 names with 2 values give 2
            // rows. These rows skip addRow's empty check.
            for (int i = 0; i < mRide.getExtras().getNames().size() && i < mRide.getExtras().getValues().size(); i++) {
                mLabels.add(mRide.getExtras().getNames().get(i));
                mValues.add(mRide.getExtras().getValues().get(i));
            }
        }
        // The adapter is notified once, after all the rows are set.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * An empty value leaves the row out.
     */
    private void addRow(int labelId, String value) {
        // Null and empty values are both left out.
        if (!TextUtils.isEmpty(value)) {
            mLabels.add(getString(labelId));
            mValues.add(value);
        }
    }

    private String getCurrency() {
        // The currency is null when the ride has no pricing.
        return mRide.getPricing() == null ? null : mRide.getPricing().getCurrency();
    }

    private void confirmStep(int messageId, final Ride.RideStatus status) {
        new AlertDialog.Builder(getActivity())
                .setMessage(messageId)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Answering no only closes the dialog.
                        doUpdateStatus(status);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Opens the driver's navigation app (the directions setting: Google Maps or Waze) to the point.
     */
    private void navigate(List<Double> point) {
        // The point is a list holding latitude then longitude; an invalid point shows a toast
        // instead.
        if (!LocationUtils.isValidLatLng(point)) {
            Toast.makeText(getActivity(), getString(R.string.unable_to_get_location), Toast.LENGTH_SHORT).show();
            return;
        }
        String latLng = LocationUtils.createLatLngString(point.get(0), point.get(1));
        // Any provider setting other than Google Maps gets the Waze link.
        Uri uri = PrefUtils.getMapProvider(getActivity()).equals(getString(R.string.dr_pref_provider_google_maps))
                ? Uri.parse("google.navigation:q=" + latLng)
                : Uri.parse("https://waze.com/ul?ll=" + latLng + "&navigate=yes");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // When no app handles the link, startActivity would throw ActivityNotFoundException, so a
        // toast is shown instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_no_navigation_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the trip. While Zendrive tracks this ride's drive (from pickup on), the completion waits
     * for the drive's end and its distance; otherwise it carries the distance tracked here.
     */
    private void doDropOff() {
        TripState state = TripManager.INSTANCE.getState();
        // The ride waits for the drive's end only when Zendrive is set up, a passenger is in the
        // car and the tracked trip is this ride. The state is read before dropAPassenger is
        // called.
        mAwaitingDriveEnd = Zendrive.isSDKSetup(getActivity()) && state.getPassengersInCar() > 0
                && mRide.getId().equals(state.getTrackingId());
        TripManager.INSTANCE.dropAPassenger(getActivity());
        if (!mAwaitingDriveEnd) {
            // Otherwise the ride completes at once with the distance RideDistanceHelper tracked
            // since pickup.
            doComplete(RideDistanceHelper.INSTANCE.getDistance(mRide.getId()));
        }
    }

    /**
     * The drive-end broadcast: for this ride's drive after drop-off, completes the ride with the
     * distance driven.
     */
    public void onDriveEnd(Intent intent) {
        // Drive ends for other rides, or that come while no drop-off is waiting, are ignored.
        if (mAwaitingDriveEnd && mRide != null
                && mRide.getId().equals(intent.getStringExtra(DRZendriveBroadcastReceiver.EXTRA_TRACKINGID))) {
            // The flag is cleared before completing, so a repeated broadcast for the same drive
            // does not send a second completion.
            mAwaitingDriveEnd = false;
            // A broadcast without the distance extra completes the ride with 0 metres.
            doComplete(intent.getDoubleExtra(DRZendriveBroadcastReceiver.EXTRA_DISTANCEMETERS, 0));
        }
    }

    private void doComplete(double distanceMeters) {
        // Each update sends only the fields it sets.
        Ride.RideUpdateParams params = new Ride.RideUpdateParams();
        params.setStatus(Ride.RideStatus.Completed.getValue());
        params.setDistance(distanceMeters);
        doUpdateRide(params);
    }

    private void doUpdateStatus(Ride.RideStatus status) {
        Ride.RideUpdateParams params = new Ride.RideUpdateParams();
        params.setStatus(status.getValue());
        doUpdateRide(params);
    }

    /**
     * The waiting time from AddWaitTimeDialog, opened for this ride, in seconds.
     */
    public void onWaitingTimeSet(String rideId, int waitingTime) {
        Ride.RideUpdateParams params = new Ride.RideUpdateParams();
        params.setWaitingTime(waitingTime);
        doUpdateRide(params);
    }

    public void onMeteredFareSet(int price) {
        Ride.RideUpdateParams params = new Ride.RideUpdateParams();
        params.setMeteredFare(price);
        doUpdateRide(params);
    }

    /**
     * Sends the changes; the ride answered is stored and redrawn.
     */
    private void doUpdateRide(final Ride.RideUpdateParams params) {
        // An update with no ride or a detached fragment is not sent.
        if (mRide == null || getActivity() == null) { return; }
        // A new dialog replaces the field, so the listeners dismiss this one.
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        // validateSession first refreshes a token that is close to expiry; if that refresh fails,
        // it dismisses this dialog itself.
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // The fragment may have detached while the token was being refreshed.
                if (getActivity() == null) { return; }
                // The access token is read after validation, so a refreshed token is the one sent.
                // setTag(this) lets onStop cancel the request.
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                        .BuildUpdateRideRequest(SessionUtils.getAccessToken(getActivity()), mRide.getId(), params,
                                new Response.Listener<DriverRide>() {
                                    @Override
                                    public void onResponse(DriverRide ride) {
                                        if (getActivity() == null) { return; }
                                        mProgressDialog.dismiss();
                                        // The answer is kept in the field and in storage before
                                        // onRideRefreshed(true), which reads mRide; the stored
                                        // copy is what the chat screen reads.
                                        mRide = ride;
                                        DriverUtils.setRide(getActivity(), ride);
                                        onRideRefreshed(true);
                                    }
                                }, mErrorListener).setTag(RideDetailsFragment.this));
            }
        });
    }

    /**
     * Adds the stop's charge to the ride as a surcharge, counts the stop and reloads the ride.
     */
    public void onStopChargeSet(final String label, final int price) {
        // Follows the same session-then-request steps as doUpdateRide.
        if (mRide == null || getActivity() == null) { return; }
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) { return; }
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                        .BuildCreateSurchargeRequest(SessionUtils.getAccessToken(getActivity()), mRide.getId(),
                                Surcharge.CreateSurcharge(label, price), new Response.Listener<Surcharge>() {
                                    @Override
                                    public void onResponse(Surcharge surcharge) {
                                        if (getActivity() == null) { return; }
                                        mProgressDialog.dismiss();
                                        // The stop is counted only after the backend accepts the
                                        // surcharge, so the next stop number follows the accepted
                                        // stops.
                                        DriverUtils.addStop(getActivity(), mRide.getId());
                                        // The ride is reloaded because the answer is a surcharge,
                                        // not the updated ride.
                                        doRefreshRide(false);
                                    }
                                }, mErrorListener).setTag(RideDetailsFragment.this));
            }
        });
    }

    private void sendToChargeOverview() {
        // Started from the activity, so the result comes back through the host.
        getActivity().startActivityForResult(new Intent(getActivity(), ChargeOverviewActivity.class), REQUEST_CHARGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A charged ride is done with; the screen closes with the RESULT_OK set at completion.
        if (requestCode == REQUEST_CHARGE && resultCode == Activity.RESULT_OK && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancelAll(this) cancels every queued request tagged with this fragment, and Volley
        // delivers no response to their listeners.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
