/*
 * Lists the driver's rides of one type, given as an argument, in a swipe-to-refresh RecyclerView,
 * and shows a static Google Map with a notice instead when the session is online but the list is
 * empty. Each refresh goes through refreshData, which checks the stored drive session and then
 * fetches either the session or the rides. The base-class result hooks fill the adapter and end in
 * updateUI, which picks the list, the map or the offline message and stops the refresh indicators.
 * shouldShowMap is shared by showMap, hideMap and onMapReady, so a map asked for before it has
 * loaded is shown once it loads.
 */
package com.lantara.driver.template.driveMenu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.driver.template.BaseDriveFragment;
import com.lantara.driver.template.R;
import com.lantara.driver.template.utils.DriverUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.List;

public class DriveMenuFragment extends BaseDriveFragment
        implements OnMapReadyCallback {

    /**
     * Set in onAttach from the host activity; used to forward ride clicks and to report session
     * and ride results.
     */
    private Callbacks mCallbacks;

    /**
     * Load-more only starts once the list holds at least this many items, so a list of 12 rides
     * never asks for another page.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Read from the arguments in onCreate; setNoticeText only handles "available", "accepted" and
     * "future", and leaves the notice unchanged for any other value.
     */
    private String mRideType;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DriveMenuAdapter mAdapter;
    private TextView tvMessage;

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private FrameLayout mMapContainer;
    private TextView mNoticeView;
    /**
     * True while the map is meant to be visible; read by onMapReady and updateMap, and written
     * only by showMap and hideMap.
     */
    private boolean shouldShowMap = false;

    /**
     * Turns off gestures, the toolbar and the my-location button, so the map moves only through
     * moveCamera calls in this class.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_map));
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Map may not have initially been ready when showMap() was called
        if (shouldShowMap)
            showMap();
    }

    /**
     * The argument key must match the one read in onCreate, or mRideType stays null.
     */
    public static DriveMenuFragment newInstance(String rideType) {
        DriveMenuFragment fragment = new DriveMenuFragment();
        Bundle args = new Bundle();
        args.putString("com.lantara.android.extra.RIDE_TYPE", rideType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // A host that does not implement Callbacks fails here, and the exception is rethrown
            // naming the context.
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callbacks");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRideType = getArguments().getString("com.lantara.android.extra.RIDE_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_drive_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvMessage = (TextView) view.findViewById(R.id.messageView);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.drive_menu_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_light,
                R.color.green_light,
                R.color.orange_light,
                R.color.red_light);
        // A pull refreshes every ride type (null type) with loadLatest set.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(null, true, false);
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.drive_menu_recyclerView);

        // The adapter's click is forwarded to the host together with this fragment's ride type.
        mAdapter = new DriveMenuAdapter(getContext(), mRideType, new DriveMenuAdapter.Callback() {
            @Override
            public void onRideClicked(DriverRide ride) {
                mCallbacks.onItemSelected(ride, mRideType);
            }
        });
        setupRecyclerView(recyclerView);
        recyclerView.setAdapter(mAdapter);

        // Grab map container, Google Map, and notice text view
        mMapContainer = (FrameLayout) view.findViewById(R.id.drive_menu_framelayout_mapcontainer);
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.drive_menu_fragment_map);
        // The map loads asynchronously and arrives in onMapReady, so mMap stays null until then
        // and every map call checks for it.
        mMapFragment.getMapAsync(this);
        mNoticeView = (TextView) view.findViewById(R.id.dr_drive_menu_map_textview);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // Checked on every scroll state change; loading only starts when shouldLoadMore passes.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (shouldLoadMore(recyclerView)) {
                    loadMoreRides();
                }
            }
        });
    }

    /**
     * The footer is shown before the delay, and isLoadMoreShowing then makes shouldLoadMore false,
     * so more scroll events during the 1000 ms wait queue no further request; finishRefreshing
     * hides the footer after the result reaches updateUI.
     */
    private void loadMoreRides(){
        mAdapter.showLoadMoreView();
        Runnable loadMoreRunnable = new Runnable() {
            @Override
            public void run() {
                // Pages on from the stored rides of this type (for "available" these hold the
                // future rides too), so the result is added after the last ride held.
                doGetRides(mRideType, DriverUtils.getRidesByType(mRideType), false, true);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(loadMoreRunnable, 1000);
    }

    private boolean shouldLoadMore(RecyclerView recyclerView) {
        if(recyclerView == null)
            return false;

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int itemCount = layoutManager.getItemCount();
        int lastVisibleItemPos = layoutManager.findLastCompletelyVisibleItemPosition();

        // With 20 items and the last completely visible position 19, the page counts as full; with
        // 19 items it never does, whatever the scroll position.
        boolean isCurrentPageFull = itemCount >= PAGE_SIZE && lastVisibleItemPos >= (itemCount - 1);
        // canScrollVertically(1) being false means the list is at its bottom; the load also waits
        // while a session or ride refresh is in progress.
        return !recyclerView.canScrollVertically(1)
                && isCurrentPageFull
                && !isRefreshingDriveSession
                && !isRefreshingRides
                && mAdapter != null
                && !mAdapter.isLoadMoreShowing();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only when the fragment is attached, marked visible to the user and not already
        // refreshing rides.
        if (getActivity() != null && getUserVisibleHint() && !isRefreshingRides) {
            refreshData(null, false, false);
        }
    }

    /**
     * The text is compared before it is set, so repeated calls from showMap change nothing when
     * the notice is already right.
     */
    private void setNoticeText() {
        if (mRideType.equals("available")) {
            if (!mNoticeView.getText().toString().contentEquals(getString(R.string.no_available_rides_message))) {
                mNoticeView.setText(getString(R.string.no_available_rides_message));
                mNoticeView.setBackgroundResource(R.color.blue_500);
            }
        } else if (mRideType.equals("accepted")) {
            if (!mNoticeView.getText().toString().contentEquals(getString(R.string.no_active_rides_message))) {
                mNoticeView.setText(getString(R.string.no_active_rides_message));
                mNoticeView.setBackgroundResource(R.color.green_500);
            }
        } else if (mRideType.equals("future")) {
            if (!mNoticeView.getText().toString().contentEquals(getString(R.string.no_future_rides_message))) {
                mNoticeView.setText(getString(R.string.no_future_rides_message));
                mNoticeView.setBackgroundResource(R.color.blue_500);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getUserVisibleHint() && !isRefreshingRides) {
            refreshData(null, false, false);
        }
        // The my-location layer is switched on here and off in onPause; setMyLocationEnabled does
        // nothing while the map or the permission is missing.
        setMyLocationEnabled(true);
    }

    @Override
    public void onPause() {
        setMyLocationEnabled(false);
        super.onPause();
    }

    /**
     * With a missing or offline session, only the session is fetched, and the rides follow in
     * onGotDriveSession. A null rideType fetches all rides; otherwise only that type is fetched,
     * based on the adapter's current items. A detached fragment returns at once.
     */
    protected void refreshData(String rideType, boolean loadLatest, boolean loadMore) {

        if (getActivity() == null)
            return;

        mDriveSession = DriverUtils.getDriveSession(getActivity());

        if (mDriveSession == null || !DriverUtils.isDriveSessionOnline(mDriveSession)) {
            doGetDriveSession();
        } else {
            mCallbacks.onGotDriveSession();

            if(rideType == null)
                doGetAllRides(loadLatest,loadMore);
            else
                doGetRides(rideType, mAdapter.getItems(), loadLatest, loadMore);
        }
    }

    /**
     * Redraws from the stored rides without a network call; a null set leaves the adapter as it
     * is, but updateUI still runs.
     */
    protected void updateData() {
        List<DriverRide> rideSet = DriverUtils.getRidesByType(mRideType);
        if (rideSet != null) {
            mAdapter.updateData(rideSet, false);
        }
        updateUI();
    }

    /**
     * Ends both the pull indicator and the load-more footer; updateUI calls it at the end of each
     * pass once an activity is present.
     */
    private void finishRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
        mAdapter.hideLoadMoreView();
    }

    /**
     * After a good session fetch, only this fragment's ride type is requested, with neither
     * loadLatest nor loadMore set; otherwise updateUI shows the offline state.
     */
    @Override
    public void onGotDriveSession(boolean success) {
        mCallbacks.onGotDriveSession();
        if (success && mDriveSession != null && DriverUtils.isDriveSessionOnline(mDriveSession)) {
            doGetRides(mRideType, mAdapter.getItems(), false, false);
        } else {
            updateUI();
        }
    }

    /**
     * Takes this type's rides from the stored rides, not from a passed list, and passes loadMore
     * on to the adapter.
     */
    @Override
    public void onGotAllRides(boolean loadMore) {
        mCallbacks.onGotRides();

        List<DriverRide> rides = DriverUtils.getRidesByType(mRideType);
        mAdapter.updateData(rides, loadMore);

        updateUI();
    }

    /**
     * On failure the adapter keeps its items, but updateUI still runs so the refresh indicators
     * stop.
     */
    @Override
    public void onGotRides(boolean success, List<DriverRide> rideList, boolean loadMore) {
        if (success) {
            mCallbacks.onGotRides();
            mAdapter.updateData(rideList, loadMore);
        }
        updateUI();
    }

    /**
     * Moves only while the map is showing and keeps the current zoom, unlike the zoom of 16 set in
     * showMap.
     */
    public void updateMap(Location location) {
        if (location != null && mMap != null && shouldShowMap) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Re-reads the stored session rather than trusting mDriveSession, since any of the result
     * hooks may call this.
     */
    public void updateUI() {
        if (getActivity() == null)
            return;

        mDriveSession = DriverUtils.getDriveSession(getActivity());

        if (mDriveSession != null && DriverUtils.isDriveSessionOnline(mDriveSession)) {
            // Reset the message view
            if (tvMessage.getVisibility() != View.GONE)
                tvMessage.setVisibility(View.GONE);

            // Show the map/hide if not needed
            if (mAdapter.getAdapterItemCount() > 0) {
                // The map replaces the list only when the adapter has no rides.
                hideMap();
            } else {
                showMap();
            }
        } else {
            // Hide map and show the offline message
            hideMap();
            if (tvMessage.getVisibility() != View.VISIBLE)
                tvMessage.setVisibility(View.VISIBLE);
            if (!tvMessage.getText().toString().contentEquals(getString(R.string.you_are_offline_title)))
                tvMessage.setText(getString(R.string.you_are_offline_title));
        }

        finishRefreshing();
    }

    /**
     * The flag is set before mMap is checked, so if the map has not loaded yet, onMapReady calls
     * this again once it does.
     */
    private void showMap() {
        shouldShowMap = true;
        mMapContainer.setVisibility(View.VISIBLE);
        if (mMapFragment.getView() != null)
            mMapFragment.getView().setVisibility(View.VISIBLE);
        setNoticeText();
        setMyLocationEnabled(true);
        if (mMap != null && getActivity() != null) {
            LatLng latLng = LocationUtils.getLastLatLng(getActivity());
            if (latLng != null) {
                // Centres at zoom 16 on the last stored location; a null location leaves the
                // camera where it was.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
        }
    }

    private void hideMap() {
        shouldShowMap = false;
        mMapContainer.setVisibility(View.GONE);
        if (mMapFragment.getView() != null)
            mMapFragment.getView().setVisibility(View.GONE);
        setMyLocationEnabled(false);
    }

    /**
     * Does nothing if the map has not loaded, the fragment is detached or fine location permission
     * is not granted.
     */
    private void setMyLocationEnabled(boolean enabled) {
        if (mMap != null && getActivity() != null) {
            if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                mMap.setMyLocationEnabled(enabled);
        }
    }

    //Used to enable and disable swipe to refresh.
    public void setSwipeEnabledDisabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
    }

    /**
     * The host activity must implement these; onAttach casts the context to this type.
     */
    public interface Callbacks {
        void onItemSelected(DriverRide ride, String rideType);
        void onGotDriveSession();
        void onGotRides();
    }
}
