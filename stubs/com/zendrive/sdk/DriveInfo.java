// Stand-in for the Zendrive SDK's DriveInfo (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * A recorded drive: the tracking id it was started with and the distance driven.
 */
public class DriveInfo {
    public String trackingId;
    public double distanceMeters;
}
