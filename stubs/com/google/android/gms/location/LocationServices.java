// Stand-in for Google Play services' LocationServices (com.google.android.gms.location).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location API and its two services.
 */
public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
