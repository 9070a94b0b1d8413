// Stand-in for the Zendrive SDK's ZendriveOperationCallback (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * Answer of an asynchronous Zendrive operation, called on the main thread.
 */
public interface ZendriveOperationCallback {
    void onCompletion(ZendriveOperationResult result);
}
