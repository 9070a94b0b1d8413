// Stand-in for the Zendrive SDK's ZendriveConfiguration (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * What Zendrive.setup needs: the SDK key, the driver id and the detection mode.
 */
public class ZendriveConfiguration {

    final String mSdkKey;
    final String mDriverId;
    final ZendriveDriveDetectionMode mDetectionMode;
    ZendriveDriverAttributes mDriverAttributes;

    public ZendriveConfiguration(String sdkKey, String driverId, ZendriveDriveDetectionMode detectionMode) {
        mSdkKey = sdkKey;
        mDriverId = driverId;
        mDetectionMode = detectionMode;
    }

    public void setDriverAttributes(ZendriveDriverAttributes driverAttributes) {
        mDriverAttributes = driverAttributes;
    }
}
