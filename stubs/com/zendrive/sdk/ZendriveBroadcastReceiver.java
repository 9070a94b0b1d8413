// Stand-in for the Zendrive SDK's ZendriveBroadcastReceiver (com.zendrive.sdk).
package com.zendrive.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Zendrive's events. Zendrive hands each event to a new instance of the class given to
 * setup, through onReceive, which calls the matching method.
 */
public abstract class ZendriveBroadcastReceiver extends BroadcastReceiver {

    static final String ACTION_DRIVE_START = "com.zendrive.sdk.DRIVE_START";
    static final String ACTION_DRIVE_END = "com.zendrive.sdk.DRIVE_END";
    static final String ACTION_SETTINGS_CHANGED = "com.zendrive.sdk.SETTINGS_CHANGED";
    static final String EXTRA_TRACKING_ID = "trackingId";
    static final String EXTRA_DISTANCE_METERS = "distanceMeters";
    static final String EXTRA_ERRORS_FOUND = "errorsFound";
    static final String EXTRA_WARNINGS_FOUND = "warningsFound";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_DRIVE_START.equals(action)) {
            // This stub passes an empty DriveStartInfo and reads nothing from the intent, while
            // the Zendrive SDK fills in the drive's details; onDriveResume and onAccident are
            // never called from this onReceive.
            onDriveStart(context, new DriveStartInfo());
        } else if (ACTION_DRIVE_END.equals(action)) {
            // The estimate is all there is to analyse here, so the analysis follows at once.
            EstimatedDriveInfo estimate = new EstimatedDriveInfo();
            estimate.trackingId = intent.getStringExtra(EXTRA_TRACKING_ID);
            estimate.distanceMeters = intent.getDoubleExtra(EXTRA_DISTANCE_METERS, 0);
            onDriveEnd(context, estimate);
            AnalyzedDriveInfo analyzed = new AnalyzedDriveInfo();
            analyzed.trackingId = estimate.trackingId;
            analyzed.distanceMeters = estimate.distanceMeters;
            onDriveAnalyzed(context, analyzed);
        } else if (ACTION_SETTINGS_CHANGED.equals(action)) {
            onZendriveSettingsConfigChanged(context, intent.getBooleanExtra(EXTRA_ERRORS_FOUND, false),
                    intent.getBooleanExtra(EXTRA_WARNINGS_FOUND, false));
        }
    }

    public abstract void onDriveStart(Context context, DriveStartInfo info);

    public abstract void onDriveEnd(Context context, EstimatedDriveInfo info);

    public abstract void onDriveResume(Context context, DriveResumeInfo info);

    public abstract void onAccident(Context context, AccidentInfo info);

    public abstract void onDriveAnalyzed(Context context, AnalyzedDriveInfo info);

    public abstract void onZendriveSettingsConfigChanged(Context context, boolean errorsFound,
                                                         boolean warningsFound);
}
