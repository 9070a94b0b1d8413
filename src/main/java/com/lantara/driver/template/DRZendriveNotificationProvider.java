/*
 * Supplies the Zendrive SDK with the foreground notification it shows while tracking, both when a
 * drive may be starting and during a confirmed drive. Both methods return the same tracking
 * notification and id from NotificationUtils, so the shown notification does not change when the
 * SDK moves from maybe-in-drive to in-drive.
 */
package com.lantara.driver.template;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.lantara.driver.template.utils.NotificationUtils;
import com.zendrive.sdk.ZendriveNotificationContainer;
import com.zendrive.sdk.ZendriveNotificationProvider;

public class DRZendriveNotificationProvider implements ZendriveNotificationProvider {

    /**
     * Limited to API 26 and later by its annotation; the in-drive method below has no such limit.
     */
    @NonNull
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public ZendriveNotificationContainer getMaybeInDriveNotificationContainer(@NonNull Context context) {

        Notification notification = NotificationUtils.createTrackingNotification(context);

        int notificationId = NotificationUtils.getTrackingNotificationId();

        return new ZendriveNotificationContainer(notificationId, notification);
    }

    @NonNull
    @Override
    public ZendriveNotificationContainer getInDriveNotificationContainer(@NonNull Context context) {

        Notification notification = NotificationUtils.createTrackingNotification(context);

        int notificationId = NotificationUtils.getTrackingNotificationId();

        return new ZendriveNotificationContainer(notificationId, notification);
    }
}
