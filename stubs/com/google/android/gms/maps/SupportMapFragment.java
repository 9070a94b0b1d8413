// Stand-in for Google Play services maps' SupportMapFragment (com.google.android.gms.maps), on
// the support library's Fragment.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing a plain grey view in place of the map. Its map exists once the view is
 * made; callbacks asked for before that wait for it.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        if (mMap == null) {
            mMap = new GoogleMap(inflater.getContext());
        }
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            mMap.deliverTo(callback);
        }
        mPendingCallbacks.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPendingCallbacks.add(callback);
        } else {
            mMap.deliverTo(callback);
        }
    }
}
