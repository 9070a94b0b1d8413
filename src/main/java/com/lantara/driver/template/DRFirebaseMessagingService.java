/*
 * Builds a notification from each FCM data message and announces it with a local broadcast.
 * onMessageReceived reads the mode into mModeInt with getMode, then the switch fills in the title,
 * sound, content intent, actions and channel. Anything left null falls back to the app name, the
 * general sound and the drive menu. mModeInt is shared state: sendBroadcast, getChatIntent and
 * getDefaultIntent all read it, so it must be set before they run. It is also the notification id,
 * and a chat message for the chat already on screen is broadcast but not shown.
 */
package com.lantara.driver.template;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.service.AssignedRideService;
import com.lantara.driver.template.utils.DriverUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns FCM data messages into notifications and a local broadcast. The "lantara_mode" value
 * picks the layout: 5 is chat, 7 is a ride offer with accept and reject actions, 11 is a ride
 * assignment, and anything else is a plain notification.
 */
public class DRFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Holds the mode of the message being handled, or -1 when lantara_mode is absent; its value is
     * only meaningful after getMode has run in onMessageReceived.
     */
    private int mModeInt = -1;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Every key is read from the data payload; "message" fills both the collapsed text and the
        // expanded big-text style.
        Map<String, String> data = message.getData();
        String content = data.get("message");
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(content);
        // Starts on the ride_events_id channel; only chat (chat_events_id) and mode 7
        // (ride_offers_id) switch it later, so mode 11 and unknown modes stay here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ride_events_id")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.lantara_blue))
                .setContentText(content)
                .setStyle(bigStyle);

        String rideId = data.get("lantara_objectId");

        String title;
        PendingIntent intent = null;
        // Stays false outside mode 5, so only a chat message can suppress the notification.
        boolean viewingChat = false;

        mModeInt = getMode(data);

        Uri sound = null;

        switch (mModeInt) {
            // chat message
            case 5:
                // When this ride's chat is already open, title stays null and no notification is
                // posted; the broadcast alone tells the screen.
                viewingChat = isViewingChat(rideId);
                if (!viewingChat) {
                    title = getString(R.string.new_chat_message);
                    // The same PendingIntent opens the chat on tap and carries the reply action.
                    intent = getChatIntent(rideId);


                    // The key "extra_voice_reply" is where the reply text is placed in the intent
                    // ChatActivity receives, so the reading side must use the same key.
                    RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                            .setLabel(getString(R.string.reply))
                            .build();

                    builder.addAction(new NotificationCompat.Action
                            .Builder(R.drawable.ic_reply_24dp, getString(R.string.reply),
                            intent)
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true)
                            .build());

                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setCategory(Notification.CATEGORY_MESSAGE);
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);

                    builder.setChannelId("chat_events_id");
                } else {
                    title = null;
                }
                break;
            case 7:
            case 11:
                title = getString(R.string.new_ride_assignment);
                // Both modes use the job-offer sound; on API 26 and later the channel's own sound
                // setting applies instead of the one set on the builder.
                sound = getAssignedSound();
                PendingIntent acceptPendingIntent;
                PendingIntent rejectPendingIntent;

                // Heads-up priority only when no activity is between start and stop. Otherwise
                // the app is visible and default priority is used.
                builder.setPriority(ActivityUtils.getOpenActivities() > 0 ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_HIGH);
                builder.setCategory(Notification.CATEGORY_REMINDER);
                builder.setDefaults(Notification.DEFAULT_VIBRATE);

                // ride offers get accept/reject actions
                if (mModeInt == 7){
                    Intent acceptIntent = new Intent(this, AssignedRideService.class);
                    acceptIntent.setAction("accept");
                    // The ride id tells AssignedRideService which offer is answered, and the
                    // action string "accept" or "reject" tells it how.
                    acceptIntent.putExtra("rideId", rideId);

                    Intent rejectIntent = new Intent(this, AssignedRideService.class);
                    rejectIntent.setAction("reject");
                    rejectIntent.putExtra("rideId", rideId);

                    // Request codes 1 and 2 keep accept and reject as separate PendingIntents.
                    // FLAG_ONE_SHOT lets each fire only once; FLAG_UPDATE_CURRENT gives them this
                    // offer's ride id when an earlier offer's are still outstanding.
                    acceptPendingIntent = PendingIntent.getService(this, 1, acceptIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Action actionAccept = new NotificationCompat.Action.Builder(R.drawable.ic_check_24dp,
                            getString(R.string.accept), acceptPendingIntent).build();
                    rejectPendingIntent = PendingIntent.getService(this, 2, rejectIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Action actionReject = new NotificationCompat.Action.Builder(R.drawable.ic_block_black_24dp,
                            getString(R.string.reject), rejectPendingIntent).build();

                    builder.addAction(actionAccept);
                    builder.addAction(actionReject);

                    builder.setChannelId("ride_offers_id");
                }

                break;
            default:
                title = null;
                break;
        }

        // Fallbacks for what the switch left unset: mode 11 and unknown modes open
        // DriveMenuActivity, and every mode except 7 and 11 gets the general sound.
        builder.setContentTitle(title == null ? getString(R.string.app_name) : title)
                .setSound(sound == null ? getDefaultSound() : sound)
                .setContentIntent(intent == null ? getDefaultIntent() : intent);

        // Sent before the notification and even when it is suppressed, so open screens hear about
        // every message.
        sendBroadcast(rideId);

        if (!viewingChat) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // The id is the mode, so two offers in a row both use id 7 and the second replaces the
            // first; a message with no mode uses -1.
            notificationManager.notify(mModeInt, builder.build());
        }
    }

    /**
     * All three must hold: some activity is started, LantaraApp's lifecycle callbacks have marked
     * ChatActivity as in chat, and the stored ride's id equals the message's lantara_objectId. A
     * null ride or a null rideId gives false.
     */
    private boolean isViewingChat(String rideId) {
        // true when the chat of this ride is currently open in the foreground
        boolean isViewingChat = false;

        DriverRide ride = DriverUtils.getRide(this);

        if (ActivityUtils.getOpenActivities() > 0) {
            if(ActivityUtils.isInChat() && ride != null && ride.getId().equals(rideId)){
                isViewingChat = true;
            }
        }

        return isViewingChat;
    }

    /**
     * Mode 5 goes out as NEWCHAT and every other mode, -1 included, as EVENT; both carry the
     * object id and the mode as NOTIFICATION_ID so receivers can tell messages apart.
     */
    private void sendBroadcast(String objectId) {
        Intent resultIntent;

        if (mModeInt == 5) {
            resultIntent = new Intent("com.lantara.android.action.NEWCHAT");
        } else {
            resultIntent = new Intent("com.lantara.android.action.EVENT");
        }

        resultIntent.putExtra("com.lantara.android.extra.PUSHOBJECT_ID", objectId);
        resultIntent.putExtra("com.lantara.android.extra.NOTIFICATION_ID", mModeInt);

        // The manager is a static shared with BaseDriveActivity; it is created here when no
        // activity has set it yet, so the broadcast is still sent.
        if(BaseDriveActivity.sBroadcastManager == null)
            BaseDriveActivity.sBroadcastManager = LocalBroadcastManager.getInstance(this);

        BaseDriveActivity.sBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The request code is mModeInt, always 5 here, and FLAG_UPDATE_CURRENT swaps in the latest
     * ride id, so one chat PendingIntent is reused. It is mutable because the RemoteInput reply
     * must add its text to the intent when it fires.
     */
    private PendingIntent getChatIntent(String rideId) {
        Intent resultIntent = new Intent(this, ChatActivity.class);
        resultIntent.putExtra("OpenedDirectly", true);
        resultIntent.putExtra("com.lantara.android.extra.RIDE_ID", rideId);

        return PendingIntent.getActivity(this, mModeInt, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * The request code is the current mode, so each mode keeps its own drive-menu PendingIntent.
     */
    private PendingIntent getDefaultIntent(){
        Intent resultIntent = new Intent(this, DriveMenuActivity.class);
        return PendingIntent.getActivity(this, mModeInt, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Uri getAssignedSound() {
        // Builds an android.resource URI from the package name and the raw resource id, the form a
        // notification sound takes for bundled audio.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.lantara_job_offer);
    }

    private Uri getDefaultSound(){
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.lantara_general_notification);
    }

    /**
     * A missing "lantara_mode" gives -1. A non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int getMode(Map<String,String> data){
        String mode = data.get("lantara_mode");

        int mInt;
        if (mode != null) {
            mInt = Integer.valueOf(mode);
        } else {
            mInt = -1;
        }
        return mInt;
    }
}
