// Stand-in for Google Play services' SettingsApi (com.google.android.gms.location).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Checks that the device's location settings allow the requested updates. Updates come from the
 * GPS provider, so the check is whether it is on: SUCCESS if so, RESOLUTION_REQUIRED if it is
 * off, SETTINGS_CHANGE_UNAVAILABLE if the device has none.
 */
public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        int code;
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            code = LocationSettingsStatusCodes.SUCCESS;
        } else if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        } else {
            code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
