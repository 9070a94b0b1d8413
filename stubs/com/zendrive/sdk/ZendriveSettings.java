// Stand-in for the Zendrive SDK's ZendriveSettings (com.zendrive.sdk).
package com.zendrive.sdk;

import java.util.List;

/**
 * Result of the settings check: the errors found, empty when all is well.
 */
public class ZendriveSettings {

    public final List<ZendriveSettingError> errors;

    ZendriveSettings(List<ZendriveSettingError> errors) {
        this.errors = errors;
    }
}
