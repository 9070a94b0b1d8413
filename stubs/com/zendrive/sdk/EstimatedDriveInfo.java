// Stand-in for the Zendrive SDK's EstimatedDriveInfo (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * A finished drive as reported to ZendriveBroadcastReceiver.
 */
public class EstimatedDriveInfo extends DriveInfo {
}
