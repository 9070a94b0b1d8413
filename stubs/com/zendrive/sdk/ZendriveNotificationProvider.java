// Stand-in for the Zendrive SDK's ZendriveNotificationProvider (com.zendrive.sdk).
package com.zendrive.sdk;

import android.content.Context;

/**
 * Supplies the notifications shown while Zendrive may be in a drive or is recording one.
 */
public interface ZendriveNotificationProvider {

    ZendriveNotificationContainer getMaybeInDriveNotificationContainer(Context context);

    ZendriveNotificationContainer getInDriveNotificationContainer(Context context);
}
