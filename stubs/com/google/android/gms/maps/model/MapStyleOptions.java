// Stand-in for Google Play services maps' MapStyleOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

/**
 * A map style as JSON text.
 */
public final class MapStyleOptions {

    private final String mJson;

    public MapStyleOptions(String json) {
        mJson = json;
    }

    /**
     * Reads the style from a raw resource.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        InputStream in = context.getResources().openRawResource(resourceId);
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String json = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return new MapStyleOptions(json);
    }

    public String getJson() {
        return mJson;
    }
}
