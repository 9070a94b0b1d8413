// Stand-in for Google Play services' LocationSettingsResult (com.google.android.gms.location).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Outcome of a location settings check.
 */
public final class LocationSettingsResult {

    private final Status mStatus;

    LocationSettingsResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
