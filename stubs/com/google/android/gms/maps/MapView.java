// Stand-in for Google Play services maps' MapView (com.google.android.gms.maps).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain grey view in place of the map, inflated from a layout. Of the lifecycle calls only
 * onDestroy does anything: it drops map deliveries not yet made.
 */
public class MapView extends FrameLayout {

    private final GoogleMap mMap;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        mMap = new GoogleMap(context);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mMap.deliverTo(callback);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mMap.mHandler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }
}
