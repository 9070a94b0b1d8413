// Stand-in for the Zendrive SDK's ZendriveSettingError (com.zendrive.sdk).
package com.zendrive.sdk;

/**
 * One device setting that keeps Zendrive from detecting drives.
 */
public class ZendriveSettingError {

    public final ZendriveIssueType type;

    ZendriveSettingError(ZendriveIssueType type) {
        this.type = type;
    }
}
