package com.lantara.driver.template;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zendrive.sdk.AccidentInfo;
import com.zendrive.sdk.AnalyzedDriveInfo;
import com.zendrive.sdk.DriveResumeInfo;
import com.zendrive.sdk.DriveStartInfo;
import com.zendrive.sdk.EstimatedDriveInfo;
import com.zendrive.sdk.Zendrive;
import com.zendrive.sdk.ZendriveBroadcastReceiver;
import com.zendrive.sdk.ZendriveSettingError;
import com.zendrive.sdk.ZendriveSettings;
import com.zendrive.sdk.ZendriveSettingsCallback;

import java.util.List;

/**
 * Receives Zendrive SDK callbacks. Only drive analysis and settings changes are acted on; the
 * other callbacks do nothing.
 */
public class DRZendriveBroadcastReceiver extends ZendriveBroadcastReceiver {

    /**
     * The action is the package name plus this suffix, e.g. "<package>.ZENDRIVE.DRIVE_END".
     * Listeners must build the same string to receive it.
     */
    public static final String ACTION_ZENDRIVE_DRIVE_END_SUFFIX = ".ZENDRIVE.DRIVE_END";
    public static final String EXTRA_DISTANCEMETERS = "distanceMeters";
    public static final String EXTRA_TRACKINGID = "trackingId";

    /**
     * Called when drive monitoring begins.
     *
     * @param context Application context
     * @param info    Drive metadata
     */
    @Override
    public void onDriveStart(Context context, DriveStartInfo info) {
    }

    /**
     * Called when drive monitoring ends.
     *
     * @param context Application context
     * @param info    Drive metadata
     */
    @Override
    public void onDriveEnd(Context context, EstimatedDriveInfo info) {
    }

    /**
     * Called after drive resumes.
     *
     * @param context Application context
     * @param info    Drive metadata
     */
    @Override
    public void onDriveResume(Context context, DriveResumeInfo info) {
    }

    /**
     * Called upon detection of an accident
     *
     * @param context Application context
     * @param info    Accident metadata
     */
    @Override
    public void onAccident(Context context, AccidentInfo info) {
    }

    /**
     * Called when drive details have been analyzed; broadcasts the distance and tracking id
     * locally.
     */
    @Override
    public void onDriveAnalyzed(Context context, AnalyzedDriveInfo analyzedDriveInfo) {

        // Listeners read EXTRA_DISTANCEMETERS as a double and EXTRA_TRACKINGID as a string.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putDouble(EXTRA_DISTANCEMETERS, analyzedDriveInfo.distanceMeters);
        bundle.putString(EXTRA_TRACKINGID, analyzedDriveInfo.trackingId);
        intent.putExtras(bundle);
        intent.setAction(context.getPackageName() + ACTION_ZENDRIVE_DRIVE_END_SUFFIX);
        // Local broadcast, so it reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Called when Zendrive SDK changes configuration settings
     *
     * @param context               Application context
     * @param settingsHaveChanged   boolean flag that tells whether or not settings
     *                              have been updated
     * @param driveInProgress       boolean flag that tells if drive is in progress
     *                              while this callback is invoked
     */
    @Override
    public void onZendriveSettingsConfigChanged(Context context, boolean settingsHaveChanged,
                                                boolean driveInProgress) {
        // Settings are checked only when they actually changed, whether or not a drive is in
        // progress.
        if (settingsHaveChanged) { checkZendriveSettings(context); }
    }

    /**
     * Check whether or not Zendrive SDK is correctly configured
     *
     * @param context               Application context
     */
    public void checkZendriveSettings(final Context context) {
        // The result arrives asynchronously, so context is captured as final for the callback.
        Zendrive.getZendriveSettings(context, new ZendriveSettingsCallback() {
            @Override
            public void onComplete(@Nullable ZendriveSettings zendriveSettings) {
                // without a settings object or any error there is nothing to report
                if (zendriveSettings == null || zendriveSettings.errors.isEmpty()) {return;}

                List<ZendriveSettingError> errors = zendriveSettings.errors;

                // Starts as the generic error text. Each recognised error overwrites it, so the
                // last recognised one in the list wins.
                String tripDetectionErrorString = context.getString(R.string.trip_detection_error);
                for (ZendriveSettingError zendriveSettingError : errors) {
                    switch (zendriveSettingError.type) {
                        case BACKGROUND_RESTRICTION_ENABLED:
                            tripDetectionErrorString =
                                    context.getString(R.string.trip_detection_error_background_restriction);
                            break;
                        case GOOGLE_PLAY_SETTINGS_ERROR:
                            tripDetectionErrorString =
                                    context.getString(R.string.trip_detection_error_google_play);
                            break;
                        case LOCATION_PERMISSION_DENIED:
                            tripDetectionErrorString =
                                    context.getString(R.string.trip_detection_error_location_permission);
                            break;
                        case LOCATION_SETTINGS_ERROR:
                            tripDetectionErrorString =
                                    context.getString(R.string.trip_detection_error_location_settings);
                            break;
                        case POWER_SAVER_MODE_ENABLED:
                            tripDetectionErrorString =
                                    context.getString(R.string.trip_detection_error_power_saver);
                            break;
                    }
                }

                Toast.makeText(context, tripDetectionErrorString, Toast.LENGTH_LONG).show();

            }
        });
    }
}
