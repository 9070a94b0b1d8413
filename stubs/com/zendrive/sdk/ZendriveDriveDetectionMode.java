// Stand-in for the Zendrive SDK's ZendriveDriveDetectionMode (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * How drives are detected. With AUTO_OFF, the only mode here, drives are the ones started through
 * the insurance periods.
 */
public enum ZendriveDriveDetectionMode {
    AUTO_OFF
}
