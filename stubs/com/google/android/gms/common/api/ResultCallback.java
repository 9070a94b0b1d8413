// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

/**
 * Receives a PendingResult's result on the main thread.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
