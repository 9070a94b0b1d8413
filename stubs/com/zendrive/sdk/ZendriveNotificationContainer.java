// Stand-in for the Zendrive SDK's ZendriveNotificationContainer (com.zendrive.sdk).
package com.zendrive.sdk;

import android.app.Notification;

/**
 * A notification and its id, as handed over by a ZendriveNotificationProvider.
 */
public class ZendriveNotificationContainer {

    final int mId;
    final Notification mNotification;

    public ZendriveNotificationContainer(int id, Notification notification) {
        mId = id;
        mNotification = notification;
    }
}
