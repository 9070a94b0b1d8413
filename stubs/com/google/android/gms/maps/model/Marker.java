// Stand-in for Google Play services maps' Marker (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

/**
 * A marker added to a GoogleMap.
 */
public final class Marker {

    private LatLng mPosition;
    private final String mTitle;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * This only sets a flag, and nothing clears it again. Google Maps instead draws the info
     * window on the map.
     */
    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
