/*
 * Shows a map that cannot be moved by touch, centred on the device's last known location, with a
 * notice saying there are no rides of the chosen type. newInstance stores the ride type in the
 * arguments; onViewCreated reads it, sets the notice and asks for the map. When the map is ready,
 * onMapReady styles it and moves it to the last location. updateMap and updateTitle let the host
 * move the camera or change the notice later, and the fragment's lifecycle calls are forwarded to
 * the MapView.
 */
package com.lantara.driver.template;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantara.android.shared.util.LocationUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class DriveMenuMapFragment extends Fragment implements OnMapReadyCallback {

    private MapView mMapView;
    private GoogleMap mMap;
    private TextView mNoticeView;

    /**
     * -1 means no type; setNoticeText leaves the notice unchanged for any value other than 0, 2 or
     * 3.
     */
    private int mRideTypeInt = -1;

    public static DriveMenuMapFragment newInstance(int rideType) {

        DriveMenuMapFragment fragment = new DriveMenuMapFragment();

        Bundle args = new Bundle();
        // The key must match the one read in onViewCreated.
        args.putInt("com.lantara.android.extra.RIDE_TYPE", rideType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drive_menu_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to -1 when the argument is missing, which leaves the notice untouched.
        mRideTypeInt = getArguments().getInt("com.lantara.android.extra.RIDE_TYPE", -1);

        mNoticeView = (TextView)view.findViewById(R.id.tv_drive_menu_notice);

        mMapView = (MapView)view.findViewById(R.id.mv_drive_menu_map);
        // The MapView must get onCreate, with the saved state, before getMapAsync and the other
        // forwarded calls.
        mMapView.onCreate(savedInstanceState);

        // The notice is set before the map loads, so it shows even while the map is pending.
        setNoticeText();

        mMapView.getMapAsync(this);
    }

    private void setNoticeText() {
        if (mRideTypeInt == 2) { // available rides
            // The background is set only when the text changes, so a notice that already holds
            // this text keeps its current background.
            if (!mNoticeView.getText().toString().contentEquals(getString(R.string.no_available_rides_message))) {
                mNoticeView.setText(getString(R.string.no_available_rides_message));
                mNoticeView.setBackgroundResource(R.color.blue_500);
            }
        } else if (mRideTypeInt == 0) { // active rides
            if (!mNoticeView.getText().toString().contentEquals(getString(R.string.no_active_rides_message))) {
                mNoticeView.setText(getString(R.string.no_active_rides_message));
                mNoticeView.setBackgroundResource(R.color.green_500);
            }
        } else if (mRideTypeInt == 3) { // future rides
            if (!mNoticeView.getText().toString().contentEquals(getString(R.string.no_future_rides_message))) {
                mNoticeView.setText(getString(R.string.no_future_rides_message));
                mNoticeView.setBackgroundResource(R.color.blue_500);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // The callback can arrive after the fragment is detached, so each use of the activity is
        // guarded.
        if (getActivity() != null) {
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    getActivity(),R.raw.style_map));
        }

        // The my-location layer is turned on only when fine location permission is granted; the
        // maps library rejects it without that permission.
        if (getActivity() != null
            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // With gestures off, the camera moves only from code, here or in updateMap.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (getActivity() != null) {
            LatLng latLng = LocationUtils.getLastLatLng(getActivity());
            if (latLng != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                        16.0F));
            }
        }
    }

    /**
     * Ignored until onMapReady has stored the map, or when no location is given.
     */
    public void updateMap(Location location) {
        if (location == null || mMap == null) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0F));
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    /**
     * The MapView belongs to the fragment's view, which can be destroyed and made again while the
     * fragment lives on, so it is destroyed with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * mNoticeView is set in onViewCreated, so this must not be called before the view exists.
     */
    public void updateTitle(int rideTypeInt) {
        mRideTypeInt = rideTypeInt;
        setNoticeText();
    }
}
