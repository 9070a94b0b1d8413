// Stand-in for Google Play services maps' BitmapDescriptor (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

/**
 * A marker image; here only the default pin in a hue.
 */
public final class BitmapDescriptor {

    final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }
}
