// Stand-in for the Zendrive SDK's ZendriveSettingsCallback (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * Answer of Zendrive.getZendriveSettings, called on the main thread; null when the SDK is not set
 * up.
 */
public interface ZendriveSettingsCallback {
    void onComplete(ZendriveSettings settings);
}
