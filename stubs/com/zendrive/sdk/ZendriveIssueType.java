// Stand-in for the Zendrive SDK's issue type enum (com.zendrive.sdk), the type of
// ZendriveSettingError.type.
package com.zendrive.sdk;

/**
 * Why Zendrive cannot detect drives.
 */
public enum ZendriveIssueType {
    BACKGROUND_RESTRICTION_ENABLED,
    GOOGLE_PLAY_SETTINGS_ERROR,
    LOCATION_PERMISSION_DENIED,
    LOCATION_SETTINGS_ERROR,
    POWER_SAVER_MODE_ENABLED
}
