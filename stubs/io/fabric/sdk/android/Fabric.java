// Stand-in for Fabric (io.fabric.sdk.android): starting kits, held in memory.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts kits. Only one Fabric exists; later calls add their kits to it.
 */
public class Fabric {

    private static Fabric sInstance;

    private final List<Kit> mKits = new ArrayList<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        sInstance.mKits.addAll(Arrays.asList(kits));
        return sInstance;
    }
}
