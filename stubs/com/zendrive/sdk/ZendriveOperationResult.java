// Stand-in for the Zendrive SDK's ZendriveOperationResult (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * Outcome of a Zendrive operation.
 */
public class ZendriveOperationResult {

    private final boolean mSuccess;

    ZendriveOperationResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
