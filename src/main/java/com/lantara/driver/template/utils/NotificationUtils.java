/*
 * Builds the tracking notification shown while the driver is online, on the "ride_tracking_id"
 * channel, with a tap that opens DriveMenuActivity. getTrackingNotificationId gives the fixed id
 * used to post or replace it.
 */
package com.lantara.driver.template.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.lantara.driver.template.R;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;

public class NotificationUtils {
    public static Notification createTrackingNotification(Context context){
        return new NotificationCompat.Builder(context, "ride_tracking_id")
                .setContentTitle(context.getString(R.string.driver_online))
                .setContentText(context.getString(R.string.trip_tracking_is_enabled))
                .setSmallIcon(getSmallIcon(context))
                .setColor(ContextCompat.getColor(context, R.color.lantara_blue))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(getNotificationIntent(context))
                .build();
    }

    private static int getSmallIcon(Context context) {
        // Resolves a drawable named ic_notification at runtime in the app's own package.
        // getIdentifier returns 0 when none exists, and the launcher icon is used instead.
        int id = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (id != 0) {
            return context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        }
        return R.mipmap.ic_launcher;
    }

    private static PendingIntent getNotificationIntent(Context context) {
        Intent mainActivityIntent = new Intent(context, DriveMenuActivity.class);
        mainActivityIntent.setAction(Intent.ACTION_MAIN);
        mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The fixed request code 1 with FLAG_UPDATE_CURRENT makes every call reuse one
        // PendingIntent and update its extras; FLAG_IMMUTABLE stops whoever sends it from filling
        // in the intent.
        return PendingIntent.getActivity(context, 1, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static int getTrackingNotificationId(){
        return 100;
    }
}
