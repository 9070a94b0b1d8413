// Stand-in for the Zendrive SDK's AnalyzedDriveInfo (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * A finished drive as reported to ZendriveBroadcastReceiver.
 */
public class AnalyzedDriveInfo extends DriveInfo {
}
