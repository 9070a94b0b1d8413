// Stand-in for the Zendrive SDK's DriveStartInfo (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * Event details handed to ZendriveBroadcastReceiver; the app reads none of them.
 */
public class DriveStartInfo {
}
