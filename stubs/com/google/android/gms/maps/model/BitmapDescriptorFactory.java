// Stand-in for Google Play services maps' BitmapDescriptorFactory (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

/**
 * Makes marker images. Hues are in degrees on the colour wheel.
 */
public final class BitmapDescriptorFactory {

    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_BLUE = 240.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
