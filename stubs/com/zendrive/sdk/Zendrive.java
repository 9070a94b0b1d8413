// Stand-in for the Zendrive SDK's Zendrive class (com.zendrive.sdk): setup, sessions, insurance
// periods and the settings check, all held in memory.
package com.zendrive.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point of the SDK. State changes take effect at once; results are answered through the
 * callbacks on the main thread. A drive runs while period 2 or 3 is on with a tracking id; its
 * distance is summed from GPS fixes, and it ends (and is reported to the receiver class given to
 * setup) when the period changes or stops, or on teardown.
 */
public final class Zendrive {

    /** One SDK state per application, so each process (or test) starts with none. */
    private static final Map<Context, Zendrive> sInstances = new WeakHashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ZendriveConfiguration mConfiguration;
    private Class<? extends ZendriveBroadcastReceiver> mReceiverClass;
    private String mSessionId;
    private int mPeriod;
    /** The tracking id of the drive in progress, or null when there is none. */
    private String mTrackingId;
    private double mDistanceMeters;
    private Location mLastFix;

    private final LocationListener mDriveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mLastFix != null) {
                mDistanceMeters += mLastFix.distanceTo(location);
            }
            mLastFix = location;
        }
    };

    private Zendrive() {
    }

    private static synchronized Zendrive get(Context context) {
        Context app = context.getApplicationContext();
        Zendrive zendrive = sInstances.get(app);
        if (zendrive == null) {
            zendrive = new Zendrive();
            sInstances.put(app, zendrive);
        }
        return zendrive;
    }

    public static boolean isSDKSetup(Context context) {
        return get(context).mConfiguration != null;
    }

    /**
     * Fails without an SDK key or a driver id. After setup, any setting that keeps drives from
     * being detected is reported to the receiver as a settings change.
     */
    public static void setup(Context context, ZendriveConfiguration configuration,
                             Class<? extends ZendriveBroadcastReceiver> receiverClass,
                             Class<? extends ZendriveNotificationProvider> notificationProviderClass,
                             ZendriveOperationCallback callback) {
        Zendrive zendrive = get(context);
        boolean ok = !TextUtils.isEmpty(configuration.mSdkKey) && !TextUtils.isEmpty(configuration.mDriverId);
        if (ok) {
            zendrive.mConfiguration = configuration;
            zendrive.mReceiverClass = receiverClass;
            if (!checkSettings(context).isEmpty()) {
                zendrive.deliver(context, new Intent(ZendriveBroadcastReceiver.ACTION_SETTINGS_CHANGED)
                        .putExtra(ZendriveBroadcastReceiver.EXTRA_ERRORS_FOUND, true));
            }
        }
        zendrive.answer(callback, ok);
    }

    /**
     * Ends the drive in progress and forgets the setup.
     */
    public static void teardown(Context context, ZendriveOperationCallback callback) {
        Zendrive zendrive = get(context);
        zendrive.endDrive(context);
        zendrive.mConfiguration = null;
        zendrive.mSessionId = null;
        zendrive.mPeriod = 0;
        zendrive.answer(callback, true);
    }

    public static void startSession(Context context, String sessionId) {
        Zendrive zendrive = get(context);
        if (zendrive.mConfiguration != null) {
            zendrive.mSessionId = sessionId;
        }
    }

    public static void stopSession(Context context) {
        get(context).mSessionId = null;
    }

    /**
     * Period 1: on duty with no passenger; no drive is recorded.
     */
    public static void startPeriod1(Context context, ZendriveOperationCallback callback) {
        get(context).changePeriod(context, 1, null, callback);
    }

    /**
     * Period 2: on the way to a pickup; starts a drive with the tracking id.
     */
    public static void startDriveWithPeriod2(Context context, String trackingId, ZendriveOperationCallback callback) {
        get(context).changePeriod(context, 2, trackingId, callback);
    }

    /**
     * Period 3: passenger in the car; starts a drive with the tracking id.
     */
    public static void startDriveWithPeriod3(Context context, String trackingId, ZendriveOperationCallback callback) {
        get(context).changePeriod(context, 3, trackingId, callback);
    }

    /**
     * Off duty: ends the period and the drive in progress.
     */
    public static void stopPeriod(Context context, ZendriveOperationCallback callback) {
        get(context).changePeriod(context, 0, null, callback);
    }

    /**
     * Answers null when the SDK is not set up.
     */
    public static void getZendriveSettings(Context context, final ZendriveSettingsCallback callback) {
        final ZendriveSettings settings = isSDKSetup(context) ? new ZendriveSettings(checkSettings(context)) : null;
        get(context).mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(settings);
            }
        });
    }

    /**
     * Fails when the SDK is not set up, or when period 2 or 3 has no tracking id. The same period
     * with the same tracking id keeps the drive going.
     */
    private void changePeriod(Context context, int period, String trackingId, ZendriveOperationCallback callback) {
        boolean drive = period == 2 || period == 3;
        boolean ok = mConfiguration != null && (!drive || !TextUtils.isEmpty(trackingId));
        if (ok && (period != mPeriod || !TextUtils.equals(trackingId, mTrackingId))) {
            endDrive(context);
            mPeriod = period;
            if (drive) {
                mTrackingId = trackingId;
                mDistanceMeters = 0;
                mLastFix = null;
                locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f,
                        mDriveListener, Looper.getMainLooper());
                deliver(context, new Intent(ZendriveBroadcastReceiver.ACTION_DRIVE_START));
            }
        }
        answer(callback, ok);
    }

    /**
     * Reports the drive in progress, if any, with the distance driven.
     */
    private void endDrive(Context context) {
        if (mTrackingId == null) {
            return;
        }
        locationManager(context).removeUpdates(mDriveListener);
        deliver(context, new Intent(ZendriveBroadcastReceiver.ACTION_DRIVE_END)
                .putExtra(ZendriveBroadcastReceiver.EXTRA_TRACKING_ID, mTrackingId)
                .putExtra(ZendriveBroadcastReceiver.EXTRA_DISTANCE_METERS, mDistanceMeters));
        mTrackingId = null;
    }

    private static List<ZendriveSettingError> checkSettings(Context context) {
        List<ZendriveSettingError> errors = new ArrayList<>();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            errors.add(new ZendriveSettingError(ZendriveIssueType.LOCATION_PERMISSION_DENIED));
        }
        if (!locationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            errors.add(new ZendriveSettingError(ZendriveIssueType.LOCATION_SETTINGS_ERROR));
        }
        if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode()) {
            errors.add(new ZendriveSettingError(ZendriveIssueType.POWER_SAVER_MODE_ENABLED));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted()) {
            errors.add(new ZendriveSettingError(ZendriveIssueType.BACKGROUND_RESTRICTION_ENABLED));
        }
        return errors;
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Hands the event to a new instance of the receiver class on the main thread.
     */
    private void deliver(final Context context, final Intent intent) {
        final Class<? extends ZendriveBroadcastReceiver> receiverClass = mReceiverClass;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    receiverClass.getDeclaredConstructor().newInstance().onReceive(context.getApplicationContext(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private void answer(final ZendriveOperationCallback callback, final boolean success) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCompletion(new ZendriveOperationResult(success));
            }
        });
    }
}
