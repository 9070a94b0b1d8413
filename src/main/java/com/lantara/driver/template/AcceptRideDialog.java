/*
 * Shows a driver one ride offer in a dialog fragment and lets them accept it, reject it or close
 * it. onCreate reads the ride from the fragment arguments and the stored drive session.
 * onViewCreated then starts the map load and fills a label/value list from the ride. When the map
 * is ready, onMapReady places markers, frames the camera and requests a route from the driver to
 * the pickup. Assigned offers with an expiry get a countdown timer that closes the dialog when it
 * runs out; onPause cancels the timer and onResume rebuilds it. Accept and reject send requests
 * after a session check, tagged with the fragment so onStop can cancel them, and report outcomes
 * to the hosting activity through Callbacks.
 */
package com.lantara.driver.template;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Offer;
import com.lantara.android.sdk.model.Permissions;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.data.IGetRideDirectionsListener;
import com.lantara.driver.template.utils.DirectionUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the confirm and decline buttons, and as the map-ready
 * callback for the embedded map fragment.
 */
public class AcceptRideDialog extends DialogFragment implements View.OnClickListener, OnMapReadyCallback {

    private static final String TAG = LogUtils.makeLogTag(AcceptRideDialog.class);

    /**
     * Header views for the travel time to the pickup, the seconds left on the offer, and the
     * pickup time. mDurationView stays hidden until a route time is drawn, and onMapReady checks
     * that before asking for directions.
     */
    private TextView mDurationView, mExpireView, mWhenView;
    private ListView lvDetailsList;
    private Button bConfirm, bDecline;

    private ProgressDialog mProgressDialog;

    private CountDownTimer mCountDownTimer;

    private AcceptRideAdapter acceptRideAdapter;

    /**
     * Drive session from DriverUtils; it supplies the driver's location and the permissions that
     * decide whether the destination may be shown. When it is null, onCreate dismisses the dialog
     * and onViewCreated skips setup.
     */
    private DriveSessionNoCarCompany m_currentDrive;

    /**
     * Ride being offered, rebuilt from the fragment arguments in onCreate.
     */
    private DriverRide m_currentPickup;

    /**
     * Scheduled pickup time, set in getRideDetails. It stays null for rides without one; onClick
     * treats those as today, and getRelativePickupTime must only be called once it is set.
     */
    private Calendar cTime;
    private int iVariablePrice, iPickupCharge;

    private boolean isInitial = false, isVariable = false, isCorporate = false;
    /**
     * True while mCountDownTimer is counting. It is cleared in onPause and onFinish so that
     * onResume knows to rebuild the timer.
     */
    private boolean isTimerRunning = false;

    /**
     * Offer type from the arguments: 1 is an assigned offer, which gets a reject button and a
     * countdown, and 2 is an available ride, going by the analytics labels. It holds -1 until
     * onCreate reads it.
     */
    private int iType = -1;

    /**
     * Parallel lists behind the details ListView: each index in labelList belongs with the same
     * index in valueList, so entries are always added to both together.
     */
    private ArrayList<String> labelList = new ArrayList<>();
    private ArrayList<String> valueList = new ArrayList<>();

    private GoogleMap mMap;
    private SupportMapFragment mSupportMapFragment;

    /**
     * Pickup, drop-off and driver coordinates. Each stays null unless its source list has exactly
     * two entries.
     */
    private LatLng startLoc, destLoc, driverLoc;
    private Marker markerStart, markerEnd, markerDriver;

    /**
     * Starts as the no-op callbacks, so calls made before onAttach or after onDetach do nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    public interface Callbacks {
        void onRideFulFilled(DriverRide ride);
        void onRideDeclined();
        void onRideDismissed();
    }

    /**
     * Packs the ride as a string and the offer type into the arguments bundle so they survive
     * fragment recreation. The keys must match the ones read in onCreate.
     */
    public static AcceptRideDialog newInstance(final DriverRide pickup, final int iType) {
        AcceptRideDialog newFragment = new AcceptRideDialog();
        Bundle args = new Bundle();
        args.putString("com.lantara.android.extra.RIDE", RideUtils.serializeRide(pickup));
        args.putInt("com.lantara.android.extra.RIDE_TYPE", iType);
        newFragment.setArguments(args);
        return newFragment;
    }

    public AcceptRideDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement Callbacks; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    /**
     * If ride if for a future date/time, displays alert dialog prompting driver if they would like to accept it.
     */
    private void showFutureRideDialog() {
        // Wraps the relative time in bold HTML so it stands out inside the otherwise plain message
        // joined by TextUtils.concat.
        String dateTime = "<b>" + getRelativePickupTime() + "</b>";
        Spanned spannedDateTime = Html.fromHtml(dateTime);
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.future_ride))
                .setMessage(TextUtils.concat(
                        getString(R.string.ride_is_scheduled) + ": ",
                        spannedDateTime,
                        ". ",
                        getString(R.string.future_ride_question)))
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Accepting here goes straight to the request, because this alert is
                        // itself the confirmation for a future ride.
                        doFulfillRide();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel closes only this alert; the offer dialog stays open with its
                        // buttons enabled.
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public void onClick(View v) {
        // A decline click only reaches here for type 1, since the decline listener is set only in
        // that case.
        boolean isConfirm = v.getId() == R.id.b_accept_ride_confirm;
        boolean isDecline = v.getId() == R.id.b_accept_ride_decline;
        // Rides without a scheduled time are handled as rides for today
        boolean today = cTime == null || DateUtils.isToday(cTime.getTimeInMillis());

        // Example: a ride scheduled for tomorrow morning fails isToday, so confirm shows the
        // future-ride prompt instead of accepting at once.
        if (isConfirm) {
            if (today) {
                doFulfillRide();
            } else {
                showFutureRideDialog();
            }
        } else if (isDecline) {
            doDeclineRide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parses dates written as year-month-day, a T, a time with milliseconds and a literal Z.
        // The Z is matched as text, not read as a zone, so values are taken in the default time
        // zone.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        m_currentDrive = DriverUtils.getDriveSession(getActivity());
        m_currentPickup = gson.fromJson(getArguments().getString("com.lantara.android.extra.RIDE"), DriverRide.class);
        iType = getArguments().getInt("com.lantara.android.extra.RIDE_TYPE");

        // A missing session or ride closes the dialog at once. isCorporate and the viewed event
        // are then skipped, and onViewCreated checks the same fields before using them.
        if (m_currentDrive == null || m_currentPickup == null) {
            dismiss();
        } else {
            // Corporate rides switch the toolbar, the button bar and several labels to the account
            // styling in onCreateView and getRideDetails.
            isCorporate = m_currentPickup.getLevelType() == ServiceLevel.LevelType.Corporate.getValue();

            Map<String, Object> properties = AnalyticsHelper.Companion.getInstance()
                    .getDefaultProperties(getActivity(), m_currentPickup);
            // Adds the offer type label to the default properties for this ride; for example, type
            // 2 adds the available value.
            properties.put(getString(R.string.analytics_key_offer_type), getHumanReadableOfferType(iType));

            AnalyticsHelper.Companion.getInstance().track(getActivity(),
                    getString(R.string.analytics_event_ride_offer_viewed),
                    properties);
        }
    }

    /**
     * Maps the offer type to an analytics label: 1 is assigned, 2 is available, and anything else,
     * including -1, is unknown.
     */
    @NonNull
    private String getHumanReadableOfferType(int iType) {
        switch (iType) {
            case 1:
                return getString(R.string.analytics_value_assigned);
            case 2:
                return getString(R.string.analytics_value_available);
            default:
                return getString(R.string.analytics_value_unknown);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the dialog body. Its colours and titles depend on isCorporate and iType, which
        // onCreate has already set.
        final View view = inflater.inflate(R.layout.dialog_accept_ride, container, false);

        mDurationView = (TextView) view.findViewById(R.id.tv_accept_ride_duration);
        mWhenView = (TextView) view.findViewById(R.id.tv_accept_ride_when);
        mExpireView = (TextView) view.findViewById(R.id.tv_accept_ride_expire);

        lvDetailsList = (ListView) view.findViewById(R.id.lv_accept_ride);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.tb_accept_ride);
        Drawable navIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_24dp));
        // Tints the close icon dark on corporate rides and white otherwise, to match the toolbar
        // background chosen below.
        DrawableCompat.setTint(navIcon, ContextCompat.getColor(getActivity(), isCorporate ? R.color.gray_700 : R.color.white_pure));
        toolbar.setNavigationIcon(navIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog records a dismissal, not a rejection, and tells the host
                // through onRideDismissed.
                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_ride_offer_dismissed), AnalyticsHelper.Companion.getInstance().getDefaultProperties(getActivity(), m_currentPickup));

                mCallbacks.onRideDismissed();
                dismiss();
            }
        });
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), isCorporate ? R.color.gray_700 : R.color.white_pure));

        final LinearLayout buttonHolder = (LinearLayout) view.findViewById(R.id.ll_accept_ride_buttons_container);

        bConfirm = (Button) view.findViewById(R.id.b_accept_ride_confirm);
        bConfirm.setOnClickListener(this);

        bDecline = (Button) view.findViewById(R.id.b_accept_ride_decline);

        // Assigned offers get the orange bar and a visible reject button. Every other type hides
        // reject, so the driver can only accept or close.
        if (iType == 1) {
            toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), isCorporate ? R.color.bg_account : R.color.lantara_orange));
            buttonHolder.setBackgroundColor(isCorporate ? getResources().getColor(R.color.bg_account) : getResources().getColor(R.color.lantara_orange));
            toolbar.setTitle(getString(isCorporate? R.string.account_job_title: R.string.new_job_offer_title));
            bDecline.setVisibility(View.VISIBLE);
            bDecline.setOnClickListener(this);
            bDecline.setText(getString(R.string.reject));
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), isCorporate ? R.color.bg_account : R.color.lantara_blue));
            buttonHolder.setBackgroundColor(ContextCompat.getColor(getActivity(), isCorporate ? R.color.bg_account : R.color.bg_foreground));
            toolbar.setTitle(getString(isCorporate ? R.string.account_job_title : R.string.available_ride_title));
            bDecline.setVisibility(View.GONE);
        }

        // A new map fragment goes into the container each time the view is created; replace swaps
        // out any earlier fragment there.
        mSupportMapFragment = new SupportMapFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_accept_ride_map, mSupportMapFragment)
                .commit();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup needs both the ride and the session; without either one, no map or details are
        // loaded.
        if (m_currentPickup == null || m_currentDrive == null) {
            return;
        }

        // The map loads asynchronously, and the details list is filled right away without waiting
        // for it. getRideDetails also sets cTime, which onClick reads later.
        mSupportMapFragment.getMapAsync(this);
        getRideDetails();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_map));

        // The my-location dot is shown only when fine location permission has been granted; the
        // location button itself is turned off below.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // Location lists must hold exactly two values. Any other size leaves the LatLng null, and
        // the matching marker is skipped.
        if (m_currentPickup.getStartLoc() != null && m_currentPickup.getStartLoc().size() == 2) {
            startLoc = LocationUtils.getLatLngFromList(m_currentPickup.getStartLoc());
        }

        if (m_currentPickup.getDestLoc() != null && m_currentPickup.getDestLoc().size() == 2) {
            destLoc = LocationUtils.getLatLngFromList(m_currentPickup.getDestLoc());
        }

        if (m_currentDrive.getCurrentLoc() != null && m_currentDrive.getCurrentLoc().size() == 2) {
            driverLoc = LocationUtils.getLatLngFromList(m_currentDrive.getCurrentLoc());
        }

        // With both driver and pickup known, the camera fits both points; with only the pickup, it
        // centres there at zoom 12. Without a pickup, a toast reports the missing location and the
        // camera is not moved.
        if (startLoc != null) {
            if (driverLoc != null && getActivity() != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Bounds are fitted into a quarter of the screen in each direction with no
                // padding. Passing explicit sizes lets the update run before the map view is laid
                // out. Example: a 1080 by 1920 display gives a 270 by 480 pixel box.
                final int height = displayMetrics.heightPixels / 4;
                final int width = displayMetrics.widthPixels / 4;

                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(driverLoc);
                builder.include(startLoc);

                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, 0));
            } else {
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(startLoc, 12);
                mMap.moveCamera(center);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.unable_to_get_location), Toast.LENGTH_SHORT).show();
        }

        UiSettings settings = mMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        // All gestures are off, so the map moves only from code, such as the row taps in the
        // adapter.
        settings.setAllGesturesEnabled(false);

        if (startLoc != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(startLoc)
                    .title(getString(R.string.pickup_location_title))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            markerStart = mMap.addMarker(markerOptions);
            // The pickup marker's title shows at once; the other markers show theirs only when
            // tapped.
            markerStart.showInfoWindow();
        }

        // The drop-off marker follows canViewDestination, so drivers whose permissions hide the
        // destination don't see it on the map.
        if (destLoc != null && canViewDestination()) {
            MarkerOptions endMarkerOptions = new MarkerOptions()
                    .position(destLoc)
                    .title(getString(R.string.dropoff_location_title))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            markerEnd = mMap.addMarker(endMarkerOptions);
        }

        if (driverLoc != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(driverLoc)
                    .title(getString(R.string.your_location_title))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
            markerDriver = mMap.addMarker(markerOptions);
        }

        // If directions have not been drawn yet, then request and draw
        if (m_currentPickup != null && m_currentDrive != null &&
                driverLoc != null && startLoc != null && !mDurationView.isShown()) {
            // The route runs from the driver to the pickup, not to the drop-off. A hidden duration
            // view means no travel time has been drawn yet.
            getMapDirections(DirectionUtils.getDirectionsURL(driverLoc, startLoc));
        }
    }

    /**
     * The destination may be shown when the drive has no permissions object or the permissions
     * allow it; a null drive also counts as allowed.
     */
    private boolean canViewDestination() {
        final Permissions permissions = m_currentDrive != null ? m_currentDrive.getPermissions() : null;
        return permissions == null || permissions.isViewAvailableDestination();
    }

    /**
     * Attempts to get driving directions through Directions API. If successful, {@link #drawMapDirections(ArrayList, String, String)}
     * will be called.
     */
    private void getMapDirections(final String url) {
        // The listener can fire after the dialog has gone, so results are dropped unless the
        // dialog is still visible.
        DirectionUtils.getMapDirections(url, new IGetRideDirectionsListener() {
            @Override
            public void GetRideDirectionsComplete(final ArrayList<LatLng> arrayPoints, String startAddress, String endAddress, String distance, String timeTaken) {
                if (!isVisible()) {
                    return;
                }

                // timeTaken comes in whole seconds and is shown rounded to minutes.
                String travelTime = null;
                if (timeTaken != null) {
                    // Adding 30 before integer division rounds to the nearest minute. For example,
                    // 89 s gives 119 / 60 = 1 minute, 90 s gives 2, and 20 s gives 0.
                    int minutes = (Integer.parseInt(timeTaken) + 30) / 60;
                    travelTime = getResources().getQuantityString(R.plurals.minutes_abbrv, minutes, minutes);
                }
                // A null time leaves the duration view untouched, while the polyline is still
                // drawn whenever points exist.
                drawMapDirections(arrayPoints, travelTime, endAddress);
            }
        });
    }

    /**
     * Draws a polyline on the map to and from the correct locales.
     */
    public void drawMapDirections(final ArrayList<LatLng> arrayPoints, final String timeTaken, final String endAddress) {
        // Drawing is skipped unless the dialog is resumed, so views and resources are not touched
        // once it is paused or removed.
        if (!isResumed()) {
            return;
        }

        if (arrayPoints != null) {
            final PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(arrayPoints);
            polylineOptions.width(7);
            polylineOptions.color(getResources().getColor(R.color.purple_light));
            mMap.addPolyline(polylineOptions);
        }

        if (timeTaken != null) {
            if (mDurationView.getVisibility() != View.VISIBLE) {
                // Making this view visible is what stops onMapReady from requesting directions
                // again.
                mDurationView.setVisibility(View.VISIBLE);
            }

            final String travelTime = String.format("%s: %s",  getString(R.string.travel_to_pax), timeTaken);

            // The text is replaced only when it differs; for example, a second result with the
            // same minutes leaves the view alone.
            if (!mDurationView.getText().toString().contentEquals(travelTime)) {
                mDurationView.setText(travelTime);
            }
        }
    }

    private void doDeclineRide() {
        if (getActivity() == null) {
            return;
        }

        // The buttons are disabled and a progress dialog is shown until the request answers, so
        // the driver can't send a second accept or reject meanwhile.
        setButtonsEnabled(false);
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        // The decline request is built only once SessionUtils reports a valid session; the
        // progress dialog is passed to it as well.
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }

                // The request is tagged with this fragment, which lets onStop cancel it with
                // cancelAll(this).
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildDeclineRideRequest(SessionUtils.getAccessToken(getActivity()),
                                m_currentPickup.getId(), new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // Responses that arrive while the dialog is not resumed
                                        // are ignored, and its state is left as it was.
                                        if (!isResumed()) {
                                            return;
                                        }

                                        AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_ride_offer_rejected), AnalyticsHelper.Companion.getInstance().getDefaultProperties(getActivity(), m_currentPickup));

                                        setButtonsEnabled(true);
                                        mProgressDialog.dismiss();
                                        // A successful decline tells the host the ride was
                                        // declined, then closes the dialog.
                                        mCallbacks.onRideDeclined();
                                        dismiss();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError e) {
                                        if (!isResumed()) {
                                            return;
                                        }

                                        setButtonsEnabled(true);
                                        mProgressDialog.dismiss();
                                        // A failed decline doesn't keep the offer open: the host
                                        // is told the ride was dismissed and the dialog closes.
                                        mCallbacks.onRideDismissed();
                                        dismiss();
                                    }
                                }).setTag(AcceptRideDialog.this));
            }
        });
    }

    private void doFulfillRide() {
        // Besides needing an activity, accepting requires the dialog to be resumed. The
        // future-ride alert also calls in here.
        if (getActivity() == null || !isResumed()) {
            return;
        }

        setButtonsEnabled(false);
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity(), getString(R.string.accepting_ride));
        mProgressDialog.show();
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {

            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildFulfillRideRequest(SessionUtils.getAccessToken(getActivity()),
                                m_currentPickup.getId(), new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // Unlike the decline path, the result is handled whenever
                                        // an activity is present, even if the dialog is paused.
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        // The event name depends on the offer type, so assigned
                                        // and available rides are tracked as different acceptance
                                        // events.
                                        final String eventName = getAcceptRideAnalyticsMessage(iType);
                                        AnalyticsHelper.Companion.getInstance().track(getActivity(), eventName, AnalyticsHelper.Companion.getInstance().getDefaultProperties(getActivity(), m_currentPickup));

                                        setButtonsEnabled(true);
                                        mProgressDialog.dismiss();
                                        // The host receives the same ride object that was shown,
                                        // and then the dialog closes.
                                        mCallbacks.onRideFulFilled(m_currentPickup);
                                        dismiss();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError volleyError) {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        setButtonsEnabled(true);
                                        mProgressDialog.dismiss();
                                        // On failure the dialog stays open with the buttons
                                        // re-enabled so the driver can try again. ErrorHelper
                                        // reports the error under the fulfillRide label.
                                        ErrorHelper.handleError(getActivity(), volleyError, new DriverError(), "fulfillRide");
                                    }
                                }).setTag(AcceptRideDialog.this));
            }
        });
    }

    /**
     * Chooses the acceptance event name. For types other than 1 and 2, the unknown analytics value
     * string is used as the event name.
     */
    @NonNull
    private String getAcceptRideAnalyticsMessage(int iType) {
        switch (iType) {
            case 1:
                return getString(R.string.analytics_event_ride_offer_accepted);
            case 2:
                return getString(R.string.analytics_event_available_ride_accepted);
            default:
                return getString(R.string.analytics_value_unknown);
        }
    }

    /**
     * Both buttons are toggled together, and bDecline is toggled even when it is hidden.
     */
    private void setButtonsEnabled(final boolean isEnabled) {
        bConfirm.setEnabled(isEnabled);
        bDecline.setEnabled(isEnabled);
    }

    /**
     * Appends the detail rows in display order. It also sets the pickup time header and, for
     * assigned offers, starts the countdown.
     */
    private void getRideDetails() {
        // Street hails show a ride-type row in place of the rider's name. Otherwise the name row
        // needs both a first and a last name.
        if (m_currentPickup.getType() != null && m_currentPickup.getType().equals(Ride.Type.Hail.getValue())) {
            labelList.add(getString(R.string.ride_type_title));
            valueList.add(getString(R.string.street_hail_title));
        } else if (m_currentPickup.getRider() != null && m_currentPickup.getRider().getFirstName() != null && m_currentPickup.getRider().getLastName() != null) {
            labelList.add(getString(R.string.name));
            String riderName = getString(R.string.full_name, m_currentPickup.getRider().getFirstName(), m_currentPickup.getRider().getLastName());
            valueList.add(riderName);
        }

        if (m_currentPickup.getServiceLevel() != null) {
            // Corporate rides label the service row with the account service title.
            labelList.add(getString(isCorporate ? R.string.account_service_title : R.string.service));
            valueList.add(m_currentPickup.getServiceLevel().getName());
        }

        if (m_currentPickup.getFrom() != null) {
            labelList.add(getString(R.string.start));
            valueList.add(m_currentPickup.getFrom());
        }

        if (m_currentPickup.getTo() != null) {
            // The end row is added whenever a destination string exists. Its value reads
            // unavailable unless permissions exist and allow viewing, and an empty destination
            // shows the as-directed text.
            final Permissions permissions = m_currentDrive.getPermissions();

            labelList.add(getString(R.string.end));

            if (permissions != null && permissions.isViewAvailableDestination()) {
                valueList.add((m_currentPickup.getTo().length() > 0 ?
                        m_currentPickup.getTo() :
                        getString(R.string.as_directed)));
            } else {
                valueList.add(getString(R.string.unavailable));
            }
        }

        // Only rides with a scheduled time set cTime. Without one, mWhenView keeps its layout text
        // and onClick treats the ride as today.
        if (m_currentPickup.getScheduledTime() != null) {
            Date date = DateTimeUtils.convertDate(m_currentPickup.getScheduledTime());
            cTime = Calendar.getInstance();
            cTime.setTime(date);

            final String relativePickupTime = getRelativePickupTime();

            // A scheduled time that is already past gives null and is shown as an
            // as-soon-as-possible pickup.
            if (relativePickupTime == null) {
                mWhenView.setText(getString(R.string.pickup_asap));
            } else {
                mWhenView.setText(String.format("%s: %s", getString(R.string.pickup), relativePickupTime));
            }
        }

        // A count of zero or less produces no passengers row.
        if (m_currentPickup.getPassengers() > 0) {
            labelList.add(getString(R.string.passengers));
            valueList.add(String.valueOf(m_currentPickup.getPassengers()));
        }

        if (m_currentPickup.getCouponCode() != null && m_currentPickup.getCouponCode().length() > 0) {
            labelList.add(getString(R.string.coupon_code));
            valueList.add(m_currentPickup.getCouponCode());
        }

        // The countdown runs only for assigned offers that carry at least one offer, and
        // getExpireTime reads the first of them.
        if (isAssigned() && hasRideOffer()) {
            getExpireTime();
        }

        // Extra rows come after the fixed ones. Names and values are matched by index, so the
        // values list must be at least as long as the names list, and pairs with a null on either
        // side are skipped.
        if (m_currentPickup.getExtras() != null &&
                m_currentPickup.getExtras().getNames() != null &&
                m_currentPickup.getExtras().getValues() != null) {
            final ArrayList<String> extraNames = new ArrayList<>();
            final ArrayList<Object> extraValues = new ArrayList<>();

            extraNames.addAll(m_currentPickup.getExtras().getNames());
            extraValues.addAll(m_currentPickup.getExtras().getValues());

            for (int i = 0; i < extraNames.size(); i++) {
                if (extraNames.get(i) != null && extraValues.get(i) != null) {
                    labelList.add(extraNames.get(i));
                    valueList.add(String.valueOf(extraValues.get(i)));
                }
            }
        }

        // The adapter is created on the first call and shares these same list objects; later calls
        // only ask it to redraw.
        if (acceptRideAdapter == null) {
            acceptRideAdapter = new AcceptRideAdapter(labelList, valueList);
            lvDetailsList.setAdapter(acceptRideAdapter);
        } else {
            acceptRideAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True when the ride carries at least one offer; a null list and an empty list both count as
     * none.
     */
    private boolean hasRideOffer() {
        return m_currentPickup.getOffers() != null && m_currentPickup.getOffers().size() > 0;
    }

    /**
     * Only type 1 counts as assigned, so available rides and unknown types never get a countdown.
     */
    private boolean isAssigned() {
        return iType == 1;
    }

    private void calculateExpireTime(Date expireTime) {
        if (expireTime != null) {
            // Turns the absolute expiry into a remaining duration. Example: an expiry 45,500 ms
            // from now starts a 45.5 s timer, while 800 ms left counts as already expired.
            final long offset = expireTime.getTime() - System.currentTimeMillis();

            // At least one second must remain for a timer to start. Otherwise the expiry is
            // tracked and the dialog closes, as long as the fragment is still added.
            if (offset >= 1000) {
                startCountDownTimer(offset);
            } else if (isAdded()) {
                // The expiry event's properties are built from the ride id, not from the ride
                // object the other events use.
                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_ride_offer_expired), AnalyticsHelper.Companion.getInstance().getDefaultProperties(getActivity(), m_currentPickup.getId()));
                mCallbacks.onRideDismissed();
                dismiss();
            }
        }
    }

    private void startCountDownTimer(final long triggerTime) {
        // Ticks once a second for the remaining time. The field keeps the timer so onPause can
        // cancel it and onResume can tell that one was started.
        mCountDownTimer = new CountDownTimer(triggerTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, truncated; for example, 44,900 ms displays 44.
                mExpireView.setText(String.valueOf(millisUntilFinished / 1000));

                // Vibrates for one second whenever the shown seconds are a multiple of five, such
                // as at 45, 40 and 35.
                if ((millisUntilFinished / 1000) % 5 == 0 && getActivity() != null) {
                    // Vibrate for 1 second
                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(1000);
                }
            }

            @Override
            public void onFinish() {
                // The flag is cleared before the resumed check, so a timer that ends while paused
                // is not treated as still running.
                isTimerRunning = false;

                if (!isResumed()) {
                    return;
                }

                // Running out is reported as a dismissal, the same as closing the dialog by hand.
                mCallbacks.onRideDismissed();
                dismiss();
            }
        }.start();

        // Set right after start(); onResume reads it to decide whether to rebuild the timer.
        isTimerRunning = true;
    }

    /**
     * Requires cTime to be set. Returns a relative string for pickups up to a day away, an
     * absolute date and time for later ones, or null otherwise.
     */
    private String getRelativePickupTime() {
        final Calendar calendar = Calendar.getInstance();
        final long difference = cTime.getTimeInMillis() - calendar.getTimeInMillis();

        if (difference > 0) {
            // Example: 2 h 15 min 30 s ahead gives 2 hours and a remainder of 15 min 30 s, so 15
            // minutes, and both the hour and minute strings are returned. 40 min ahead gives only
            // the minutes string.
            final long elapsedHours = TimeUnit.MILLISECONDS.toHours(difference);
            final long remainder = difference - TimeUnit.HOURS.toMillis(elapsedHours);
            final long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(remainder);

            String abrHours = "";
            String abrMinutes = getResources().getQuantityString(R.plurals.minutes_abbrv, (int) elapsedMinutes, (int) elapsedMinutes);

            // Up to 24 whole hours ahead uses the relative form, so 24 h 50 min still reads
            // relatively. From 25 hours on, the formatted date and time are returned instead.
            if (elapsedHours <= 24) {
                abrHours = getResources().getQuantityString(R.plurals.hours_abbrv, (int) elapsedHours, (int) elapsedHours);

                if (elapsedHours > 0) {
                    return String.format("%s %s", abrHours, abrMinutes);
                } else {
                    return String.format("%s", abrMinutes);
                }
            }

            // Without an activity the date can't be formatted, and the method falls through to
            // null.
            if (getActivity() != null) {
                return DateTimeUtils.formatDate(getActivity(), cTime.getTime()) + " " + DateTimeUtils.formatTime(getActivity(), cTime.getTime());
            }
        }

        // Null also covers pickup times that are now or already past.
        return null;
    }

    /**
     * ArrayAdapter over the label list, where each row shows a label and its matching value. Some
     * rows get tap actions chosen by their label text.
     */
    public class AcceptRideAdapter extends ArrayAdapter<String> {

        private int selectableResourceId;

        public AcceptRideAdapter(ArrayList<String> labelList, ArrayList<String> valueList) {
            super(getActivity(), R.layout.list_item_ride_detail, labelList);
            // Points the fragment's list fields at the lists passed in; getView reads both lists
            // through those fields by position.
            AcceptRideDialog.this.labelList = labelList;
            AcceptRideDialog.this.valueList = valueList;
            // Resolved once here. Like the super call, this needs an attached activity.
            selectableResourceId = getSelectableResourceId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both lists are read at the same position, which relies on them having equal length.
            final String label = labelList.get(position);
            final String value = valueList.get(position);

            ViewHolder viewHolder;

            // Recycled rows carry their ViewHolder in the tag, so each child view is looked up
            // only once. Because rows are reused, every branch below must reset what an earlier
            // row may have set.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                final LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_ride_detail, parent, false);

                viewHolder.labelView = (TextView) convertView.findViewById(R.id.tv_ride_detail_label);
                viewHolder.valueView = (TextView) convertView.findViewById(R.id.tv_ride_detail_value);
                viewHolder.profileView = (ImageView) convertView.findViewById(R.id.iv_ride_detail_profile);
                viewHolder.containerView = (FrameLayout) convertView.findViewById(R.id.ll_ride_detail_container);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.labelView.setText(label);
            viewHolder.valueView.setText(value);
            // Hidden by default so a recycled name row doesn't leave the profile icon showing on
            // another row.
            viewHolder.profileView.setVisibility(View.GONE);

            // The profile button appears only when the first row is the rider's name. Hail rides
            // put the ride type there instead, so they never get it.
            if (position == 0 && label.contentEquals(getString(R.string.name))) {
                viewHolder.containerView.setForeground(null);

                viewHolder.profileView.setVisibility(View.VISIBLE);
                viewHolder.profileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsHelper.Companion.getInstance().track(v.getContext(), getString(R.string.analytics_event_ride_offer_rider_profile_button_clicked));
                        // Opens the rider's profile in a dialog on the activity's fragment
                        // manager.
                        DialogUtils.ShowProfileDialog(m_currentPickup.getRider(), true, getActivity().getSupportFragmentManager());
                    }
                });
            } else if (label.contentEquals(getString(R.string.start))) {

                // Start and end rows get the theme's selectable background, so a tap shows visual
                // feedback.
                viewHolder.containerView.setForeground(ContextCompat.getDrawable(getActivity(), selectableResourceId));
                viewHolder.containerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the start row moves the map to the pickup at zoom 10 through
                        // BaseDriveActivity.takeToLocation and reopens the pickup marker's title.
                        // startLoc and mMap are set only once onMapReady has run.
                        BaseDriveActivity.takeToLocation(startLoc, mMap, 10, true);
                        if (markerStart != null) {
                            markerStart.showInfoWindow();
                        }
                    }
                });
            }
            else if (label.contentEquals(getString(R.string.end)) && canViewDestination()) {
                // The end row is tappable only when canViewDestination allows it; the tap moves
                // the map to destLoc and shows the drop-off marker's title if that marker exists.
                viewHolder.containerView.setForeground(ContextCompat.getDrawable(getActivity(), selectableResourceId));
                viewHolder.containerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseDriveActivity.takeToLocation(destLoc, mMap, 10, true);
                        if (markerEnd != null) {
                            markerEnd.showInfoWindow();
                        }
                    }
                });
            } else {
                // Other rows clear any foreground left over from a recycled start or end row.
                viewHolder.containerView.setForeground(null);
            }

            return convertView;
        }
    }

    /**
     * Cached child views of one detail row, stored as that row's tag.
     */
    public static class ViewHolder {
        TextView labelView;
        TextView valueView;
        ImageView profileView;
        FrameLayout containerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Swaps back to the no-op callbacks so that late network or timer results don't reach a
        // detached activity.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onRideFulFilled(DriverRide ride) {
        }

        @Override
        public void onRideDeclined() {

        }

        @Override
        public void onRideDismissed() {

        }
    };

    /**
     * Looks up the theme's selectableItemBackground attribute, following references, and returns
     * its drawable resource id.
     */
    private int getSelectableResourceId() {
        TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        return outValue.resourceId;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the timer was stopped while the dialog was paused, restart it
        if (mCountDownTimer != null && !isTimerRunning && m_currentPickup != null && isAssigned() && hasRideOffer()) {
            // The expiry is an absolute time, so recomputing from it accounts for the time spent
            // paused, and an expiry that passed meanwhile closes the dialog. A non-null timer
            // means one was started before; the first start still comes from getRideDetails.
            getExpireTime();
        }
    }

    private void getExpireTime() {
        // The offer list must be non-empty, which callers check with hasRideOffer. Only the first
        // offer's expiry counts, and a missing expiry means no countdown.
        final Offer offer = m_currentPickup.getOffers().get(0);

        if (offer.getAutoAssignExpireTime() != null) {
            calculateExpireTime(DateTimeUtils.convertDate(offer.getAutoAssignExpireTime()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // If driver navigates away, cancel timer
        if (mCountDownTimer != null) {
            // The cancelled timer is kept rather than cleared, so onResume can see that one
            // existed.
            mCountDownTimer.cancel();
            isTimerRunning = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels any accept or decline request still queued or in flight, matched by the fragment
        // tag; Volley doesn't deliver responses to cancelled requests.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
