/*
 * Base screen for the driver app. While resumed, it handles local broadcasts about location fixes,
 * GPS settings, permission prompts, refresh and logout. It leads the driver through a
 * data-recording consent dialog and then a chain of permission requests: fine location, and from
 * Android Q also background location and activity recognition, each asked only after the previous
 * one is granted. It starts and binds the location service on each resume and stops it on stop
 * unless the drive session is online. It sets up Zendrive and starts a session for the stored
 * drive session. onCreate must build the filter before onResume registers the receiver.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.utils.TripManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zendrive.sdk.Zendrive;
import com.zendrive.sdk.ZendriveConfiguration;
import com.zendrive.sdk.ZendriveDriveDetectionMode;
import com.zendrive.sdk.ZendriveDriverAttributes;
import com.zendrive.sdk.ZendriveOperationCallback;
import com.zendrive.sdk.ZendriveOperationResult;

import java.text.DecimalFormat;
import java.util.Date;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;

/**
 * Subclasses supply notifyRideActionTaken, which every ride-offer outcome from AcceptRideDialog
 * ends in; permission results arrive through onRequestPermissionsResult below.
 */
public abstract class BaseDriveActivity extends LantaraActivity implements ActivityCompat.OnRequestPermissionsResultCallback, AcceptRideDialog.Callbacks {
    /**
     * These actions reach mLocationReceiver only when sent through sBroadcastManager, because
     * LocalBroadcastManager delivers only broadcasts sent within the app through it.
     */
    public static final String ACTION_LOCATION = "com.lantara.android.action.LOCATION";
    public static final String ACTION_GPS = "com.lantara.android.action.GPS";
    public static final String ACTION_REFRESH = "com.lantara.android.action.REFRESH";
    public static final String ACTION_LOGOUT = "com.lantara.android.action.LOGOUT";
    public static final String ACTION_LOCATION_PERMISSION = "com.lantara.android.action.LOCATION_PERMISSION";
    public static final String ACTION_RECOLLECTION_PERMISSION = "com.lantara.android.action.DATA_RECOLLECTION";
    public static final String TAG = LogUtils.makeLogTag(BaseDriveActivity.class);
    /**
     * Default-preferences key set to true when the driver taps Allow in the data-recording dialog;
     * once true, the consent dialog is skipped and the flow goes straight to the location
     * permissions.
     */
    public static final String RECOLLECTION_PREF = "recollection_accepted";
    /**
     * Static, and reassigned in each onCreate to the application-context instance; onResume and
     * onPause use it to register and unregister the receiver.
     */
    public static LocalBroadcastManager sBroadcastManager;

    //region local
    NotificationManager notificationManager;
    InputMethodManager inputMethodManager;
    public static final String ACTION_ZENDRIVE = "com.lantara.android.action.ZENDRIVE";
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String DIALOG_LOCATION_PERMISSION = "location_permission";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Activity result codes; of these, onActivityResult acts only on REQUEST_CHECK_SETTINGS.
     */
    private static final int REQUEST_PLAY_SERVICE_ERROR = 1002;
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final int REQUEST_CHECK_SETTINGS = 1003;
    /**
     * Permission request codes. onRequestPermissionsResult advances the chain 0 to 1 to 2 on
     * Android Q and later.
     */
    private static final int REQUEST_CODE_LOCATION = 0;
    private static final int REQUEST_CODE_BACKGROUND_LOCATION = 1;
    private static final int REQUEST_CODE_ACTIVITY_RECOGNITION = 2;

    /**
     * Assigned in onCreate; the consent methods read it, so they must not run before onCreate.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Bool to track whether the app is already resolving an error
     */
    private boolean mResolvingError = false;

    /**
     * Bound service variables
     */
    private LantaraService mService;
    /**
     * Starts from bindService's return value and is updated by the connection callbacks; onStop
     * unbinds only while it is true.
     */
    private boolean mBound = false;

    /**
     * Location variables
     */
    private Location mCurrentLocation;
    /**
     * Last location as a LatLng; a null location leaves the previous value in place.
     */
    protected LatLng m_currentLoc;
    /**
     * Static formatter shared by all instances and recreated in each onCreate; the pattern
     * "#,##0.00" formats 1234.5 as "1,234.50".
     */
    static DecimalFormat decimalFormat;
    /**
     * Key used in saving the Location parcelable
     */
    protected final static String LOCATION_KEY = "location-key";
    /**
     * Key used in saving the last updated time parcelable
     */
    protected final static String LAST_UPDATED_TIME_KEY = "last-updated-time-key";

    /**
     * Time when the location was updated
     */
    protected Date mLastUpdateTime;
    private boolean mAdvancingRide = false;
    /**
     * Set when a location-permission flow starts and cleared on any permission result; while it is
     * set, further ACTION_LOCATION_PERMISSION broadcasts are ignored, so requests do not stack up.
     */
    private boolean mResolvingPermissionError = false;
    //endregion

    /**
     * Broadcast Receiver handling location, GPS, permission, refresh and logout actions
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().contentEquals(ACTION_LOCATION)) {
                    // The "location" extra may be absent; updateLocation ignores null.
                    mCurrentLocation = intent.getParcelableExtra("location");
                    updateLocation(mCurrentLocation);
                } else if (intent.getAction().contentEquals(ACTION_GPS)) {
                    // The "gps" extra is a Status whose resolution opens the system
                    // location-settings prompt.
                    Status gpsStatus = intent.getParcelableExtra("gps");
                    if (gpsStatus != null) {
                        showLocationDialog(gpsStatus);
                    }
                } else if (intent.getAction().contentEquals(ACTION_LOCATION_PERMISSION)) {
                    if (!mResolvingPermissionError) {
                        requestLocationPermission();
                    }
                }
                // Checked apart from the chain above, but the action strings all differ, so each
                // intent runs at most one branch.
                if (intent.getAction().contentEquals(ACTION_RECOLLECTION_PERMISSION)) {
                    requestRecollectionPermission();
                } else if (intent.getAction().contentEquals(ACTION_REFRESH)) {
                    sendToMain();
                } else if (intent.getAction().contentEquals(ACTION_LOGOUT)) {
                    sendToSplash();
                }
            }
        }
    };

    /**
     * Clears the whole task and starts the authentication screen as the new root, so Back cannot
     * return to driver screens; this activity also finishes.
     */
    private void sendToSplash() {
        Intent intent = new Intent(this, AuthenticateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Same task reset as sendToSplash, but it restarts the task at DriveMenuActivity when a
     * refresh is broadcast.
     */
    private void sendToMain() {
        Intent intent = new Intent(this, DriveMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The single button runs the caller's listener, and the cancel listener covers Back or an
     * outside tap. The text views are looked up only after show(), because before that the
     * AlertDialog has not built its content. The link view gets LinkMovementMethod so its links
     * respond to taps.
     */
    private void showCustomDialog(String title, String description, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancelListener) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_custom_permission, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v).setPositiveButton(R.string.close, positive)
                .setOnCancelListener(cancelListener).create();
        dialog.show();

        ((TextView) dialog.findViewById(R.id.et_dialog_custom_permission_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.et_dialog_custom_permission_description)).setText(description);
        ((TextView) dialog.findViewById(R.id.et_dialog_custom_permission_link)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Requests only fine location here; the later permissions are requested from the results. If
     * the system says a rationale is due for any of the three permissions, an explanation dialog
     * comes first. Both closing and cancelling it go on to the request, so the dialog never ends
     * the flow.
     */
    public void requestLocationPermission() {
        mResolvingPermissionError = true;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_BACKGROUND_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, ACTIVITY_RECOGNITION)) {
            showCustomDialog(getString(R.string.dr_permission_location_title), getString(R.string.dr_permission_location_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestFineLocationPermission();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    requestFineLocationPermission();
                }
            });
        } else {
            requestFineLocationPermission();
        }
    }

    /**
     * Entry point of the consent and permission flow. When consent is already stored, it goes
     * straight to the permission requests; otherwise it shows the consent dialog.
     */
    public void showRecollectionPermission() {
        if (sharedPreferences.getBoolean(RECOLLECTION_PREF, false)) {
            requestLocationPermission();
        } else {
            requestRecollectionPermission();
        }
    }

    /**
     * Does nothing once consent is stored. Neither dialog can be cancelled. Allow stores the flag
     * and moves on to the permissions. Decline opens an explanation dialog: Go back calls this
     * method again, so a fresh consent dialog appears, and Close just dismisses, leaving the flag
     * false so the next call or broadcast asks again.
     */
    private void requestRecollectionPermission() {
        if (!sharedPreferences.getBoolean(RECOLLECTION_PREF, false)) {
            final View recordDataView = LayoutInflater.from(this).inflate(R.layout.dialog_record_data, null);
            final View recordDataRequiredView = LayoutInflater.from(this).inflate(R.layout.dialog_record_data_required, null);
            new AlertDialog.Builder(this).setView(recordDataView).setCancelable(false)
                    .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sharedPreferences.edit().putBoolean(RECOLLECTION_PREF, true).apply();
                            requestLocationPermission();
                        }
                    }).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AlertDialog recordDataRequiredDialog = new AlertDialog.Builder(BaseDriveActivity.this).setView(recordDataRequiredView).setCancelable(false)
                            .setPositiveButton(R.string.go_back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    requestRecollectionPermission();
                                }
                            }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    recordDataRequiredDialog.show();
                    ((TextView) recordDataRequiredDialog.findViewById(R.id.et_record_data_why_require_location_text)).setMovementMethod(LinkMovementMethod.getInstance());
                }
            }).show();
        }
    }

    /**
     * The settings prompt reports back through onActivityResult with REQUEST_CHECK_SETTINGS. If
     * sending the resolution intent fails, the exception is swallowed and no prompt appears.
     */
    private void showLocationDialog(Status gpsStatus) {
        try {
            gpsStatus.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException ex) {
            // Ignore the error.
        }
    }

    /**
     * Updates the driver's current location
     */
    protected void updateLocation(Location location) {
        // Subclasses may override this to react to each fix; null input leaves m_currentLoc
        // unchanged.
        if (location != null) {
            m_currentLoc = LocationUtils.convertLocationtoLatLang(location);
        }
    }

    /**
     * Called when the error dialog is dismissed.
     */
    public void onDialogDismissed() {
        // Called from ErrorDialogFragment.onDismiss, so the resolving flag clears however the
        // dialog closes.
        mResolvingError = false;
    }

    /**
     * A method to move the camera to the user's desired location
     *
     * @param pos A LatLng parameter of the location to take the user to
     */
    protected static void takeToLocation(LatLng pos, GoogleMap map, int zoom, boolean requireAnimation) {
        // Does nothing when either the position or the map is null; otherwise it animates or jumps
        // the camera to pos at the given zoom.
        if (pos != null) {
            if (map != null) {
                CameraUpdate cU = CameraUpdateFactory.newLatLngZoom(pos, zoom);
                if (requireAnimation) map.animateCamera(cU);
                else map.moveCamera(cU);
            }
        }
    }

    /**
     * A method to move the camera to the user's desired location with the defined zoom
     *
     * @param pos A LatLng parameter of the location to take the user to
     */
    protected static void takeToLocation(LatLng pos, GoogleMap map, boolean requireAnimation) {
        // Uses a fixed zoom level of 16.
        takeToLocation(pos, map, 16, requireAnimation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: buildFilter must run before onResume registers the receiver, and the
        // bundle restores mResolvingError after the activity is recreated.
        super.onCreate(savedInstanceState);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        decimalFormat = new DecimalFormat("#,##0.00");
        sBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        buildFilter();

        // Update values using data stored in the Bundle.
        getValuesFromBundle(savedInstanceState);
    }

    /**
     * This method defines the filter for the Driver Broadcast Receiver
     */
    private void buildFilter() {
        // Lists every action that onReceive handles; an action sent but not added here never
        // reaches the receiver.
        mFilter = new IntentFilter();
        //To update the user location on the map
        mFilter.addAction(ACTION_LOCATION);
        mFilter.addAction(ACTION_GPS);
        mFilter.addAction(ACTION_LOCATION_PERMISSION);
        mFilter.addAction(ACTION_RECOLLECTION_PERMISSION);
        mFilter.addAction(ACTION_REFRESH);
        mFilter.addAction(ACTION_LOGOUT);
    }

    /**
     * Starts and binds the location service with the current drive session
     */
    private void startLocationService() {
        // Called on each onResume. The current drive session is passed to the service as a Gson
        // JSON string; a null session becomes the text "null". startService keeps the service
        // running after onStop unbinds, and bindService's result seeds mBound before the
        // connection callback fires.
        Intent intent = new Intent(this, LantaraService.class);
        intent.putExtra("com.lantara.android.extra.DRIVE_SESSION", new Gson().toJson(DriverUtils.getDriveSession(this)));
        startService(intent);
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called only from onStop, and only when the drive session is not online.
     */
    private void stopLocationService() {
        stopService(new Intent(this, LantaraService.class));
    }

    /**
     * Defines the ServiceConnection used in binding the service
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to LantaraService, cast the IBinder and get the service instance
            LantaraService.LocalBinder binder = (LantaraService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void getValuesFromBundle(Bundle savedInstanceState) {
        // On a first launch the bundle is null and mResolvingError keeps its default of false.
        if (savedInstanceState != null) {
            // Update the value of mResolvingError from the Bundle
            mResolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        }
    }

    private boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBackgroundLocationPermission() {
        return ContextCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasActivityRecognitionPermission() {
        return ContextCompat.checkSelfPermission(this, ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android Q on, background location and activity recognition are separate runtime
     * permissions, so all three are needed; before Q, fine location is enough.
     */
    private boolean hasRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (hasFineLocationPermission() && hasBackgroundLocationPermission() && hasActivityRecognitionPermission());
        } else {
            return hasFineLocationPermission();
        }
    }

    /**
     * Method to setup Zendrive with the appropriate configuration for the driver
     */
    public void startZendrive() {
        // Runs only when the SDK is not yet set up and the permissions are held, and returns
        // quietly when no user is stored. The user id becomes the driver id, with detection mode
        // AUTO_OFF. Setup completes asynchronously; success starts the session, and failure shows
        // an error dialog unless the activity is finishing.
        if (!Zendrive.isSDKSetup(this) && hasRequiredPermissions()) {
            String companyApiKey;
            User mUser;

            companyApiKey = getZendriveSDKKey();
            mUser = UserUtils.getUser(this);

            if (mUser == null) {
                return;
            }

            ZendriveDriverAttributes driverAttributes = getZendriveDriverAttributes(mUser);
            ZendriveConfiguration configuration = new ZendriveConfiguration(companyApiKey, mUser.getId(), ZendriveDriveDetectionMode.AUTO_OFF);
            configuration.setDriverAttributes(driverAttributes);
            Zendrive.setup(getApplicationContext(), configuration, DRZendriveBroadcastReceiver.class, DRZendriveNotificationProvider.class, new ZendriveOperationCallback() {
                @Override
                public void onCompletion(ZendriveOperationResult result) {
                    if (!result.isSuccess()) {
                        //handle setup error
                        if (!isFinishing()) {
                            DialogUtils.ShowSimpleDialog(BaseDriveActivity.this, getString(R.string.error), getString(R.string.error_zendrive_setup_message));
                        }
                    } else {
                        startZendriveSession();
                    }
                }
            });
        }
    }

    private void startZendriveSession() {
        // A missing drive session or session id shows the setup error and tears Zendrive down
        // again, with an empty callback. Otherwise the Zendrive session and TripManager's on-duty
        // state both use the drive session id.
        DriveSessionNoCarCompany mDriveSession = DriverUtils.getDriveSession(this);
        if (mDriveSession == null || mDriveSession.getId() == null) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.error), getString(R.string.error_zendrive_setup_message));
            }
            Zendrive.teardown(this, new ZendriveOperationCallback() {
                @Override
                public void onCompletion(ZendriveOperationResult result) {
                }
            });
        } else {
            Zendrive.startSession(this, mDriveSession.getId());
            TripManager.INSTANCE.goOnDuty(this, mDriveSession.getId());
        }
    }

    /**
     * Copies only the non-null user fields. The phone number is reduced to its digits, so "(12)
     * 345-6789" becomes "123456789".
     */
    private ZendriveDriverAttributes getZendriveDriverAttributes(User mUser) {
        ZendriveDriverAttributes driverAttributes = new ZendriveDriverAttributes();
        if (mUser.getFirstName() != null) {
            driverAttributes.setFirstName(mUser.getFirstName());
        }
        if (mUser.getLastName() != null) {
            driverAttributes.setLastName(mUser.getLastName());
        }
        if (mUser.getEmail() != null) {
            driverAttributes.setEmail(mUser.getEmail());
        }
        if (mUser.getPhone() != null) {
            driverAttributes.setPhoneNumber(mUser.getPhone().replaceAll("[\\D]", ""));
        }
        return driverAttributes;
    }

    /**
     * Falls back to the bundled string resource when the company, its settings, its Zendrive block
     * or the key is missing, or when the key is empty.
     */
    private String getZendriveSDKKey() {
        Company mCompany = DriverUtils.getCompany(this);
        if (mCompany != null && mCompany.getCompanySettings() != null && mCompany.getCompanySettings().getZendrive() != null && !TextUtils.isEmpty(mCompany.getCompanySettings().getZendrive().getApiKey())) {
            return mCompany.getCompanySettings().getZendrive().getApiKey();
        } else {
            return getString(R.string.zendrive_apikey);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and paired with the unregister in onPause.
        sBroadcastManager.registerReceiver(mLocationReceiver, mFilter);
        // Checks Play services first, which shows its error dialog when they are unavailable; the
        // service starts only when they are available and an account is active.
        if (GooglePlayServicesAvailable() && SessionUtils.hasActiveAccount(this)) {
            startLocationService();
        }
    }

    /**
     * Each request asks for one permission, and onRequestPermissionsResult relies on that when it
     * checks permissions.length == 1.
     */
    private void requestFineLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
    }

    private void requestBackgroundLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE_BACKGROUND_LOCATION);
    }

    private void requestActivityRecognitionPermission() {
        ActivityCompat.requestPermissions(this, new String[]{ACTIVITY_RECOGNITION}, REQUEST_CODE_ACTIVITY_RECOGNITION);
    }

    /**
     * Helper method to check if google play services is available
     */
    private boolean GooglePlayServicesAvailable() {
        // When the result is not SUCCESS, the Play services error dialog is shown with
        // REQUEST_PLAY_SERVICE_ERROR. Because onResume calls this, the dialog reappears on every
        // resume while Play services stay unavailable.
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (isAvailable == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(isAvailable, this, REQUEST_PLAY_SERVICE_ERROR).show();
        }
        return false;
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no broadcast is handled once the pause begins.
        sBroadcastManager.unregisterReceiver(mLocationReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds first; the service itself keeps running only when the drive session is online,
        // so tracking continues in the background for an online driver.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        if (!DriverUtils.isDriveSessionOnline(DriverUtils.getDriveSession(this))) {
            stopLocationService();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so that getValuesFromBundle can restore it after recreation.
        savedInstanceState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Built once in onCreate and reused by every onResume.
     */
    private IntentFilter mFilter;

    /**
     * Builds the Directions API URL between two points
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {
        // Builds a Directions query as JSON output. For an origin of (1.5, 2.5) and a destination
        // of (3.0, 4.0), the parameters read "origin=1.5,2.5&destination=3.0,4.0&sensor=false".
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        String parameters = str_origin + "&" + str_dest + "&" + "sensor=false";
        String output = "json";
        return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
    }

    /**
     * Records the go-online analytics event and then opens GoOnlineActivity; it is reached when
     * the permission chain is fully granted.
     */
    private void showGoOnlineActivity() {
        AnalyticsHelper.Companion.getInstance().track(this, getString(R.string.analytics_event_go_online_button_clicked));
        startActivity(new Intent(this, GoOnlineActivity.class));
    }

    /**
     * helper method to display dialog messages
     */
    private void showDialogMessage(String title, String message) {
        // Both the button and a cancel simply dismiss; nothing else follows.
        showCustomDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared for every result, so a later ACTION_LOCATION_PERMISSION broadcast can start the
        // flow again. A grant counts only when the result holds exactly the one requested
        // permission; an empty result, as from an interrupted prompt, takes the denial branch.
        mResolvingPermissionError = false;
        if (requestCode == REQUEST_CODE_LOCATION) {
            if (permissions.length == 1 && permissions[0].contentEquals(ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On Q and later, a fine-location grant goes on to background location. Below Q,
                // the chain is complete, so the driver is sent to go online and the bound service
                // starts location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestBackgroundLocationPermission();
                } else {
                    showGoOnlineActivity();
                    if (mService != null) {
                        mService.initializeLocation();
                    }
                }
            } else {
                // The denial message depends on the platform version, because on Q and later more
                // permissions are still needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    showDialogMessage(getString(R.string.dr_permission_background_location_denied_title), getString(R.string.dr_permission_background_location_denied));
                } else {
                    showDialogMessage(getString(R.string.dr_permission_background_location_denied_title), getString(R.string.dr_permission_location_denied));
                }
            }
        }
        // A background-location grant goes on to activity recognition, the last step on Q and
        // later.
        if (requestCode == REQUEST_CODE_BACKGROUND_LOCATION) {
            if (permissions.length == 1 && permissions[0].contentEquals(ACCESS_BACKGROUND_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestActivityRecognitionPermission();
            } else {
                showDialogMessage(getString(R.string.dr_permission_background_location_denied_title), getString(R.string.dr_permission_background_location_denied));
            }
        }
        if (requestCode == REQUEST_CODE_ACTIVITY_RECOGNITION) {
            // The final grant on Q and later: same completion as the pre-Q branch above.
            if (permissions.length == 1 && permissions[0].contentEquals(ACTIVITY_RECOGNITION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showGoOnlineActivity();
                if (mService != null) {
                    mService.initializeLocation();
                }
            } else {
                showDialogMessage(getString(R.string.dr_permission_activity_recognition_denied_title), getString(R.string.dr_permission_activity_recognition_denied));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK from the location-settings prompt starts updates; a cancel leaves updates
        // unstarted until GPS is raised again.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                //user clicked OK, location updates can start
                if (mService != null) {
                    mService.startLocationUpdates();
                }
            }
        }
    }

    /**
     * A dialog that displays the error message to the user.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);

            // The error code is read from the arguments under DIALOG_ERROR, so whoever creates the
            // fragment must set it there; the resulting dialog reports with REQUEST_RESOLVE_ERROR.
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        /**
         * Assumes the host activity is a BaseDriveActivity; any other host makes this cast throw.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((BaseDriveActivity) getActivity()).onDialogDismissed();
        }
    }

    /**
     * Fulfilled, declined and dismissed offers are handled alike: each clears the offer-showing
     * flag and then lets the subclass react.
     */
    @Override
    public void onRideFulFilled(DriverRide mDriverRide) {
        DriverUtils.setOfferShowing(false);
        notifyRideActionTaken();
    }

    @Override
    public void onRideDeclined() {
        DriverUtils.setOfferShowing(false);
        notifyRideActionTaken();
    }

    @Override
    public void onRideDismissed() {
        DriverUtils.setOfferShowing(false);
        notifyRideActionTaken();
    }

    /**
     * Base Methods
     **/
    protected abstract void notifyRideActionTaken();

}
