/*
 * Hosts the ride details screen for the ride returned by DriverUtils.getRide and passes outside
 * events to a single RideDetailsFragment found by a fixed tag. A broadcast receiver, registered
 * only while the activity is resumed, turns chat and event actions into a ride refresh and passes
 * drive-end intents to the fragment. Location updates, activity results, ride actions and the
 * callbacks from the price, profile and wait time dialogs are each forwarded to the fragment when
 * it is present and of the expected type. The screen is kept on while this activity is shown.
 */
package com.lantara.driver.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.dialog.ProfileDialog;
import com.lantara.driver.template.utils.DriverUtils;

public class RideDetailsActivity extends BaseDriveActivity implements PriceDialog.Callback,
        ProfileDialog.Callback,
        AddWaitTimeDialog.Callback,
        RideDetailsFragment.Callbacks{

    /**
     * The single tag under which the fragment is added and later looked up.
     */
    private static final String FRAGMENT_RIDE_DETAILS = "ride_details";
    private IntentFilter mFilter;
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Chat and event actions trigger a refresh; the drive-end action, prefixed with this
            // app's package name, is passed on with its intent.
            if(intent != null) {
                if(intent.getAction().contentEquals("com.lantara.android.action.NEWCHAT") ||
                        intent.getAction().contentEquals("com.lantara.android.action.EVENT")){
                    refreshFragment();
                }
                if(intent.getAction().contentEquals(getPackageName() + ".ZENDRIVE.DRIVE_END")) {
                    if(getRideDetailsFragment() != null){
                        getRideDetailsFragment().onDriveEnd(intent);
                    }
                }
            }
        }
    };

    private void refreshFragment(){
        if(rideDetailsAdded()){
            RideDetailsFragment fragment = getRideDetailsFragment();
            // false is passed to doRefreshRide for refreshes caused by broadcasts.
            fragment.doRefreshRide(false);
        }
    }

    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DriverRide ride = DriverUtils.getRide(this);
        if(ride == null){
            finish();
            // Returns before setContentView, so nothing else is set up for a missing ride.
            return;
        }
        setContentView(R.layout.activity_ride_details);
        // Posting delays the title until after onCreate has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getActionBarToolbar().setTitle(ride.getReservationNumber());
            }
        });

        // On recreation the fragment manager brings the fragment back under the same tag, so it is
        // added only on a fresh start to avoid a duplicate.
        if (savedInstanceState == null) {
            RideDetailsFragment fragment = new RideDetailsFragment();
            Bundle args = new Bundle();
            // The location known to the base activity at creation is handed over as an argument.
            args.putParcelable("com.lantara.android.extra.CURRENT_LOC", m_currentLoc);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_ride_details, fragment, FRAGMENT_RIDE_DETAILS)
                    .commit();
        }

        setToolbarBack();
        buildIntentFilter();

        // Holds the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AnalyticsHelper.Companion.getInstance().track(this,
                getString(R.string.analytics_event_ride_details_viewed));
    }

    private void buildIntentFilter(){
        mFilter = new IntentFilter();
        mFilter.addAction("com.lantara.android.action.NEWCHAT");
        mFilter.addAction("com.lantara.android.action.EVENT");
        mFilter.addAction(getPackageName() + ".ZENDRIVE.DRIVE_END");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregistering in onPause, so broadcasts that arrive while the activity is
        // paused are not received.
        sBroadcastManager.registerReceiver(mBroadcastReceiver, mFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        sBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void updateLocation(Location location){
        super.updateLocation(location);
        // Updates sent before the fragment is attached are dropped for the map; the base class
        // still handles them.
        if(rideDetailsAdded()){
            RideDetailsFragment fragment = getRideDetailsFragment();
            fragment.updateMap(location);
        }
    }

    private boolean rideDetailsAdded(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_RIDE_DETAILS);
        // A fragment found by tag but not yet attached counts as absent.
        return fragment != null && fragment.isAdded();
    }

    private RideDetailsFragment getRideDetailsFragment(){
        // Returns null when no fragment is registered under the tag, so callers check before use.
        return (RideDetailsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_RIDE_DETAILS);
    }

    @Override
    public void onRideCancelled(){
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_RIDE_DETAILS);
        if(fragment != null && fragment instanceof RideDetailsFragment) {
            // Results are passed to the fragment explicitly.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void notifyRideActionTaken(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_RIDE_DETAILS);
        // Forwarded only when the tagged fragment is a BaseDriveFragment.
        if(fragment != null && fragment instanceof BaseDriveFragment){
            ((BaseDriveFragment)fragment).notifyRideActionTaken();
        }
    }


    @Override
    public void onPriceSet(String label, int price, String tag) {
        // The dialog tag selects the target: stop charges get label and price, metered fares get
        // only the price, and other tags are ignored.
        if(tag.equals("dialog_add_stop_charge")){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_RIDE_DETAILS);
            if(fragment != null && fragment instanceof RideDetailsFragment) {
                ((RideDetailsFragment)fragment).onStopChargeSet(label, price);
            }
        }else if(tag.contentEquals("dialog_metered_fare")){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_RIDE_DETAILS);
            if(fragment != null && fragment instanceof RideDetailsFragment){
                ((RideDetailsFragment)fragment).onMeteredFareSet(price);
            }
        }
    }

    @Override
    public void onRideRefreshed(DriverRide ride) {
        //Do nothing
    }

    @Override
    public void onEditProfile() {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    @Override
    public void onWaitingTimeSet(String rideId, int waitingTime, String tag) {
        // Passed on unchanged, including the ride id that came from the dialog.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_RIDE_DETAILS);
        if(fragment != null && fragment instanceof RideDetailsFragment) {
            ((RideDetailsFragment) fragment).onWaitingTimeSet(rideId, waitingTime);
        }
    }
}
