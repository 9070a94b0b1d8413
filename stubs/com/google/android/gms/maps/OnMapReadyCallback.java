// Stand-in for Google Play services maps' OnMapReadyCallback (com.google.android.gms.maps).
package com.google.android.gms.maps;

/**
 * Receives the map from getMapAsync, on the main thread.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
