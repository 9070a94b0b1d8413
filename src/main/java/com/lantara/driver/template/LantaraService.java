/*
 * Tracks the device's position with a Google Play services location client and reports it to the
 * app and to the server. Startup runs as a chain: onCreate builds the client and registers a
 * foreground-toggle receiver, onStartCommand connects, onConnected checks permissions, and a
 * location settings check then starts high-accuracy fused updates. Each accepted fix is broadcast
 * locally to activities, saved as the last position and added to ride distance. While the drive
 * session is online, the fix is also uploaded to the server, throttled by time and distance. Each
 * upload result is prepended to a capped JSON history in default shared preferences, and some
 * errors set the driver offline or log the user out through local broadcasts.
 */
package com.lantara.driver.template;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.LocationUpdate;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.utils.NotificationUtils;
import com.lantara.driver.template.utils.RideDistanceHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

public class LantaraService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = LogUtils.makeLogTag(LantaraService.class);

    private static final int TIMEFRAME = 30000; // 30 Seconds in ms
    /**
     * Requested update interval of 1000 ms, passed to the fused location request.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * Dividing by 1 keeps the fastest interval equal to the requested one, so both are 1000 ms.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 1;

    /**
     * Built in onCreate and rebuilt in startLantaraService if null; its connected state gates the
     * settings check, update requests and their removal in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Position of the previous accepted fix, used to measure distance moved between consecutive
     * fixes; it is replaced after every non-null updateLocation, online or not.
     */
    protected LatLng mLastUpdateLatLng;
    /**
     * Time of the last successful server upload; 0 means no upload yet, which makes
     * validateNewLocation upload the next fix unconditionally.
     */
    protected long mLastUpdateTime;
    /**
     * Position sent in the last successful upload; the throttle compares the current fix against
     * it, not against the previous fix.
     */
    protected LatLng mLastLoc;

    /**
     * The package name is prepended at registration and on receipt, so only intents carrying this
     * app's package-specific action toggle the foreground state.
     */
    public static final String ACTION_LOCATION_SERVICE_SET_FOREGROUND_SUFFIX = ".LOCATION_SERVICE_SET_FOREGROUND";
    /**
     * Boolean extra read by the receiver; when absent it defaults to false, which leaves the
     * foreground state.
     */
    public static final String EXTRA_SET_FOREGROUND = "set_foreground";
    /**
     * Set after registration so onDestroy unregisters the receiver only if it was registered.
     */
    private boolean mForegroundReceiverRegistered;
    /**
     * Last applied foreground state; repeated broadcasts asking for the same state are ignored, so
     * startForeground or stopForeground is not repeated.
     */
    private boolean mForeground;

    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private PendingResult<LocationSettingsResult> mPendingResult;

    /**
     * Latest accepted fix as LatLng; this is the value uploaded, saved as last position and
     * recorded in the history.
     */
    protected LatLng m_currentLoc;

    protected final static String LOCATION_KEY = "location-key";
    protected final static String LAST_UPDATED_TIME_KEY = "last-updated-time-key";

    private SharedPreferences sharedPreferences;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set when a RESOLUTION_REQUIRED result is broadcast, so further settings checks do not
     * broadcast again until startLocationUpdates clears it.
     */
    private boolean mResolvingLocation = false;
    /**
     * True while an upload request is in flight; new fixes skip the throttle check meanwhile, so a
     * later upload cannot start before the current one finishes.
     */
    private boolean mUpdatingLocation = false;

    /**
     * Last accepted Location object; its bearing and speed are sent with each upload.
     */
    private Location mCurrentLocation;

    @Override
    public void onLocationChanged(Location location) {
        // Fixes whose accuracy radius is over 100 m are dropped: a 35 m fix is processed, while a
        // 150 m fix only shows a toast, and only when GPS debugging is enabled in preferences.
        if (location.getAccuracy() <= 100.0f) {
            mCurrentLocation = location;
            updateLocation(mCurrentLocation);
        } else if (sharedPreferences.getBoolean(getString(R.string.dr_pref_gps_debugging_key), false)) {
            Toast.makeText(this, getString(R.string.error_location_inaccurate), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Fans out one fix: the local broadcast and the stored last position happen for every non-null
     * fix, while distance accumulation and server upload happen only while a drive session exists
     * and is online.
     */
    protected void updateLocation(Location location){
        if(location != null) {
            sendLocationBroadcast(location);
            m_currentLoc = LocationUtils.convertLocationtoLatLang(location);
            LocationUtils.setLastLatLng(this, m_currentLoc);
            if(DriverUtils.getDriveSession(this) != null) {
                if(DriverUtils.isDriveSessionOnline(DriverUtils.getDriveSession(this))) {
                    if (mLastUpdateLatLng != null) {
                        // Distance from the previous fix; a movement of 10 or less is not added to
                        // ride distance, but the reference point still moves forward below.
                        double distance = LocationUtils.calculateDistance(mLastUpdateLatLng, m_currentLoc);
                        if (distance > 10) {
                            RideDistanceHelper.INSTANCE.addDistance(distance);
                        }
                    }
                    // Skipped while a request is outstanding, so a fix arriving during an upload
                    // is not uploaded by itself; a later fix can still trigger one.
                    if(!mUpdatingLocation){
                        validateNewLocation();
                    }
                }
            }
            // Updated after the distance step so the next fix measures from this one; a null
            // location leaves it unchanged.
            mLastUpdateLatLng = m_currentLoc;
        }
    }

    /**
     * The static broadcast manager on BaseDriveActivity is created lazily here if no activity has
     * set it, and the same pattern is repeated in every send method below.
     */
    private void sendLocationBroadcast(Location location){
        Intent intent = new Intent();
        intent.setAction("com.lantara.android.action.LOCATION");
        intent.putExtra("location", location);
        if(BaseDriveActivity.sBroadcastManager == null)
            BaseDriveActivity.sBroadcastManager = LocalBroadcastManager.getInstance(LantaraService.this);
        BaseDriveActivity.sBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The permission prompt request is broadcast only while the drive session is online; when
     * offline, a missing permission just stops the startup chain silently.
     */
    private void sendLocationPermissionBroadcast(){
        if(DriverUtils.isDriveSessionOnline(DriverUtils.getDriveSession(this))){
            Intent intent = new Intent();
            intent.setAction("com.lantara.android.action.LOCATION_PERMISSION");
            if(BaseDriveActivity.sBroadcastManager == null)
                BaseDriveActivity.sBroadcastManager = LocalBroadcastManager.getInstance(LantaraService.this);
            BaseDriveActivity.sBroadcastManager.sendBroadcast(intent);
        }
    }

    private void sendRecollectionPermissionBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.lantara.android.action.DATA_RECOLLECTION");
        if(BaseDriveActivity.sBroadcastManager == null)
            BaseDriveActivity.sBroadcastManager = LocalBroadcastManager.getInstance(LantaraService.this);
        BaseDriveActivity.sBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the settings Status from a RESOLUTION_REQUIRED result to receivers of the GPS
     * action.
     */
    private void sendGPSBroadcast(Status status){
        Intent intent = new Intent();
        intent.setAction("com.lantara.android.action.GPS");
        intent.putExtra("gps", status);
        if(BaseDriveActivity.sBroadcastManager == null)
            BaseDriveActivity.sBroadcastManager = LocalBroadcastManager.getInstance(LantaraService.this);
        BaseDriveActivity.sBroadcastManager.sendBroadcast(intent);
    }

    private void sendRefreshBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.lantara.android.action.REFRESH");
        if(BaseDriveActivity.sBroadcastManager == null)
            BaseDriveActivity.sBroadcastManager = LocalBroadcastManager.getInstance(LantaraService.this);
        BaseDriveActivity.sBroadcastManager.sendBroadcast(intent);
    }

    private void sendLogoutBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.lantara.android.action.LOGOUT");
        if(BaseDriveActivity.sBroadcastManager == null)
            BaseDriveActivity.sBroadcastManager = LocalBroadcastManager.getInstance(LantaraService.this);
        BaseDriveActivity.sBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Decides whether a fix is worth uploading. With no prior successful upload it always uploads.
     * Otherwise, high-accuracy sessions upload after more than 5000 ms or more than 100 distance
     * units from the last uploaded point, and other sessions after 15000 ms or 500. For example, 6
     * s after the last upload with only 50 units moved, a high-accuracy session uploads but a
     * normal one does not.
     */
    private void validateNewLocation(){
        if(mLastLoc == null || mLastUpdateTime == 0) {
            doUpdateLocation();
        } else {
            long currentTime = System.currentTimeMillis();
            if (DriverUtils.isDriveSessionHighAccuracy(this)) {
                if (currentTime - mLastUpdateTime > 5000 ||
                    LocationUtils.calculateDistance(mLastLoc, m_currentLoc) > 100) {
                    doUpdateLocation();
                }
            } else {
                if (currentTime - mLastUpdateTime > 15000 ||
                    LocationUtils.calculateDistance(mLastLoc, m_currentLoc) > 500 ) {
                    doUpdateLocation();
                }
            }
        }
    }

    /**
     * The session is validated before anything is sent. The in-flight flag is raised only once the
     * session is valid. The request carries the access token, coordinates, bearing and speed, and
     * both callbacks clear the flag before handling the result.
     */
    private void doUpdateLocation(){
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                mUpdatingLocation = true;
                VolleyHelper.getInstance(LantaraService.this).addToRequestQueue(
                        RequestHelper.getInstance(LantaraService.this).BuildUpdateLocationRequest(
                                SessionUtils.getAccessToken(LantaraService.this),
                                LocationUtils.createLatLngJSONArray(m_currentLoc.latitude, m_currentLoc.longitude),
                                mCurrentLocation.getBearing(),
                                mCurrentLocation.getSpeed(),
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        mUpdatingLocation = false;
                                        storeLocationUpdate();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mUpdatingLocation = false;
                                        handleError(error);
                                    }
                                })
                                .setTag(LantaraService.this)
                );
            }
        });
    }

    /**
     * Maps an upload failure to a reaction and a user-visible debug message, then records the
     * failure in the history with the server's error text when one is present.
     */
    private void handleError(VolleyError error){
        LantaraError dError = ErrorUtils.getLantaraError(error);
        // 4003: the driver has been set offline by the server
        if(dError != null && dError.getStatus() == 4003) {
            if(DriverUtils.getDriveSession(LantaraService.this) != null) {
                DriverUtils.getDriveSession(LantaraService.this).setActive(0);
            }
            DriverUtils.setOffline(LantaraService.this);
            sendRefreshBroadcast();
            showGPSMessageIfEnabled(getString(R.string.error_location_offline));
        } else if (error instanceof AuthFailureError) {
            SessionUtils.invalidateAuthData(this);
            UserUtils.invalidateUser(this);
            sendLogoutBroadcast();
            showGPSMessageIfEnabled(getString(R.string.error_location_logged_out));
        } else if (error instanceof TimeoutError) {
            showGPSMessageIfEnabled(getString(R.string.error_location_timeout));
        } else if (error instanceof NoConnectionError) {
            showGPSMessageIfEnabled(getString(R.string.error_location_noconnection));
        } else if (error instanceof NetworkError) {
            showGPSMessageIfEnabled(getString(R.string.error_location_network, getString(R.string.app_name)));
        } else {
            showGPSMessageIfEnabled(getString(R.string.error_location_failed));
        }
        // Records the failure with the current time and position, but the history entry gets no
        // coordinates because it is not a success.
        saveLocationUpdateResult(false, (dError != null && !TextUtils.isEmpty(dError.getError())) ? dError.getError() : null);
    }

    /**
     * Moving the last-upload point and time forward resets the throttle in validateNewLocation, so
     * the next upload waits for the time or distance threshold again.
     */
    private void storeLocationUpdate(){
        mLastLoc = m_currentLoc;
        mLastUpdateTime = System.currentTimeMillis();
        saveLocationUpdateResult(true, mLastUpdateTime, mLastLoc);
        showGPSMessageIfEnabled(getString(R.string.location_update_successful));
    }

    private void showGPSMessageIfEnabled(String msg){
        if(sharedPreferences.getBoolean(getString(R.string.dr_pref_gps_debugging_key), false)){
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveLocationUpdateResult(boolean success, String error){
        saveLocationUpdateResult(success, error, System.currentTimeMillis(), m_currentLoc);
    }

    private void saveLocationUpdateResult(boolean success, long timeStamp, LatLng location){
        saveLocationUpdateResult(success, null, timeStamp, location);
    }

    /**
     * Reads the JSON history, starting a new list when parsing yields null, prepends the newest
     * entry and trims the list. With 24 stored entries, adding one makes 25, and subList(24, 25)
     * is cleared, so at most the 24 newest entries are kept.
     */
    private void saveLocationUpdateResult(boolean success, String error, long timeStamp, LatLng location){
        String locationJson = sharedPreferences.getString("location_history", "");
        ArrayList<LocationUpdate> locations = new Gson().fromJson(locationJson,
                new TypeToken<Collection<LocationUpdate>>(){}.getType());
        if(locations == null)
            locations = new ArrayList<>();
        LocationUpdate locationUpdate = new LocationUpdate();
        locationUpdate.timeStamp = timeStamp;
        locationUpdate.success = success;
        locationUpdate.message = error;
        // Coordinates are stored only for successful uploads that have a position.
        if(success && location != null)
            locationUpdate.coordinates = LocationUtils.convertLatLngToList(location);
        locations.add(0, locationUpdate);
        if(locations.size() >= 25){
            locations.subList(24, locations.size()).clear();
        }
        
        String json = new Gson().toJson(locations);
        sharedPreferences.edit()
                .putString("location_history", json)
                .apply();
    }

    /**
     * The client and location requests are built before preferences load, but nothing uses
     * preferences until a fix or command arrives, so the order is harmless.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        buildGoogleApiClient();
        getSharedPreferences();
        registerSetForegroundReceiver();
    }

    
    /**
     * Register an intent receiver that will handle setting the service's foreground state.
     */
    private void registerSetForegroundReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ACTION_LOCATION_SERVICE_SET_FOREGROUND_SUFFIX);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mSetForegroundReceiver, filter);
        mForegroundReceiverRegistered = true;
    }

    private void getSharedPreferences(){
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * Asks for high-accuracy fixes every 1000 ms. The settings request is built afterward because
     * it embeds this request, and building it earlier would capture a null request.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        createLocationSettingsRequest();
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build
     * a {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    private void createLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Runs only on a connected client with a built settings request. The result arrives
     * asynchronously, and updates start only on SUCCESS. If the change is unavailable, nothing
     * happens and no updates are requested.
     */
    private void checkLocationSettingsSatisfied(){
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected() && mLocationSettingsRequest != null) {
            mPendingResult = LocationServices.SettingsApi.checkLocationSettings(
                    mGoogleApiClient, mLocationSettingsRequest);
            mPendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            startLocationUpdates();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            if (!mResolvingLocation) {
                                mResolvingLocation = true;
                                sendGPSBroadcast(status);
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            break;
                    }
                }
            });
        }
    }

    /**
     * Each start command re-runs the startup chain. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLantaraService();
        return START_NOT_STICKY;
    }

    /**
     * Turning foreground on posts the tracking notification; turning it off also removes that
     * notification.
     */
    private void setForeGroundService(boolean isForeground){
        if(isForeground){
            Notification notification = NotificationUtils.createTrackingNotification(this);
            startForeground(NotificationUtils.getTrackingNotificationId(), notification);
        }else{
            stopForeground(true);
        }
    }

    /**
     * Starts the LantaraService
     */
    private void startLantaraService(){
        if(mGoogleApiClient == null)
            buildGoogleApiClient();

        if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()){
            connectGoogleApiClient();
        } else {
            verifyLocationPermission();
        }
    }

    private void connectGoogleApiClient(){
        if(mGoogleApiClient != null && !mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
    }

    /**
     * This is called when the LantaraService is destroyed.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        if (mForegroundReceiverRegistered && (mSetForegroundReceiver != null)) {
            LocalBroadcastManager.getInstance(this).
                    unregisterReceiver(mSetForegroundReceiver);
            mForegroundReceiverRegistered = false;
        }
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        if(DriverUtils.isDriveSessionOnline(DriverUtils.getDriveSession(this))) {
            if (sharedPreferences.getBoolean(getString(R.string.dr_pref_gps_debugging_key), false)) {
                Toast.makeText(this,
                        getString(R.string.location_update_stopped, getString(R.string.app_name)),
                        Toast.LENGTH_LONG).show();
            }
        }
        if(VolleyHelper.getInstance(this).getRequestQueue() != null)
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    /**
     * This listens for an intent to set the service's foreground state.
     */
    private BroadcastReceiver mSetForegroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(getPackageName() + ACTION_LOCATION_SERVICE_SET_FOREGROUND_SUFFIX)) {
                    boolean isForeground = intent.getBooleanExtra(EXTRA_SET_FOREGROUND, false);
                    if (mForeground != isForeground) {
                        mForeground = isForeground;
                        setForeGroundService(isForeground);
                    }
                }
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Continues the startup chain after connect, including reconnects triggered by suspension or
     * failure.
     */
    @Override
    public void onConnected(Bundle bundle) {
        verifyLocationPermission();
    }

    /**
     * Return true if all permissions needed for location capture are granted.
     */
    private boolean hasRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasFinePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasBackgroundLocation = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasActivityRecognition = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
            return hasFinePermission && hasBackgroundLocation && hasActivityRecognition;
        } else {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Verify that location permissions have been granted.
     */
    public void verifyLocationPermission() {
        if (hasRequiredPermissions()) {
            initializeLocation();
            verifyDataRecollectionPermission();
        } else {
            sendLocationPermissionBroadcast();
        }
    }

    /**
     * Verify that data recollection permissions have been granted.
     */
    public void verifyDataRecollectionPermission() {
        boolean recollectionPermission = sharedPreferences.getBoolean("recollection_accepted", false);
        if(!recollectionPermission) {
            sendRecollectionPermissionBroadcast();
        }
    }


    /**
     * With no fix yet, this seeds one from the client's last known location, which bypasses the
     * 100 m accuracy filter and may be null. Otherwise it reprocesses the stored fix, which is a
     * no-op when it is null. In both cases it then runs the settings check that starts continuous
     * updates.
     */
    public void initializeLocation(){
        if(mCurrentLocation == null && hasRequiredPermissions()) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mCurrentLocation != null) {
                updateLocation(mCurrentLocation);
            }
        } else {
            updateLocation(mCurrentLocation);
        }
        checkLocationSettingsSatisfied();
    }

    /**
     * Clears the resolving flag so a later settings failure can prompt again. If the client is
     * disconnected or fine location is not granted, it restarts the startup chain instead of
     * requesting updates.
     */
    protected void startLocationUpdates() {
        mResolvingLocation = false;
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected() &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } else {
            startLantaraService();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        connectGoogleApiClient();
    }

    /**
     * Handle connection failure by reconnecting.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connectGoogleApiClient();
    }

    /**
     * Binder given to local clients.
     */
    public class LocalBinder extends Binder {
        public LantaraService getService() {
            // Return this instance of LantaraService so clients can call public methods
            return LantaraService.this;
        }
    }
}
