/*
 * Simulates Firebase pushes and notification taps against the stub backend, then checks the
 * notifications, toasts, backend rides and main-screen lists that follow. push builds a data
 * message and hands it straight to the app's messaging service; offer creates a ride as a rider,
 * then pushes it. Notifications are read back from the shadow NotificationManager under the number
 * passed as the push mode. tap sends a notification action's PendingIntent and passes the
 * resulting service intent to run, which idles every looper so the service's worker finishes.
 * settle is called before pushes that must find the main screen's lists idle.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.service.AssignedRideService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.StubBackend;

/** J32 push token refresh, J33 push messages, J34 accepting or rejecting an offer from its notification. */
public class PushTest extends AppTest {

    /**
     * Application context used to reach the notification manager, started services and string
     * resources.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Delivers an FCM data message to the app's messaging service, as FCM does on a device. */
    private static void push(String mode, String rideId, String message) {
        // The message text, the ride id and the mode go in as data keys; tests look the
        // notification up under the same number as the mode.
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("lantara_objectId", rideId);
        data.put("lantara_mode", mode);
        // A new service instance per message, called on the test thread instead of through
        // Firebase delivery.
        Robolectric.buildService(DRFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Idles so the notification and any main-screen work the push starts are done before the
        // caller checks them.
        idle();
    }

    /** Rita asks Canal Cabs for a ride now: the backend offers it to the online driver and pushes the offer. */
    private static String offer() throws Exception {
        // The rider request returns the new ride; its id is then pushed, so the app fetches the
        // same ride the backend offered.
        String id = asRider("/rider/rides", "{\"company\":\"c-canal\",\"from\":\"Leidseplein, Amsterdam\","
                + "\"startLoc\":[52.3641,4.883]}").get("id").getAsString();
        push("7", id, "A new ride from Leidseplein, Amsterdam");
        return id;
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id is posted, which tests assert once a
        // notification should be gone.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps the notification's action as the system does, and runs the service intent it sends through the service. */
    private void tap(Notification.Action action) throws Exception {
        // Fires the action's PendingIntent; under Robolectric the service is only recorded as
        // started, not run.
        action.actionIntent.send();
        Intent sent;
        // Skips any other services started in the meantime until the AssignedRideService intent
        // comes up.
        do {
            sent = shadowOf(mApp).getNextStartedService();
        } while (!AssignedRideService.class.getName().equals(sent.getComponent().getClassName()));
        run(sent);
    }

    /** Runs the intent through the service, as the host does, until its worker has handled it. */
    private static void run(Intent intent) {
        // Starts the service with that intent, flags 0 and start id 1, as for a first start.
        Robolectric.buildService(AssignedRideService.class, intent).create().startCommand(0, 1);
        // Idling every looper, not only the main one, lets a worker's queue drain as well.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void tokenRefreshReachesTheBackend() throws Exception {
        signIn();
        FirebaseInstanceId.getInstance().deleteInstanceId(); // Firebase rotates the token
        // After the delete, this returns a new token, which the backend must end up holding.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Calls the refresh callback directly, as Firebase does after rotating the token.
        Robolectric.buildService(DRFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        JsonObject driver = StubBackend.state().getAsJsonArray("users").get(0).getAsJsonObject();
        // The upload is asynchronous, so the test waits until the backend driver's _pushToken
        // equals the new token.
        waitFor(() -> driver.get("_pushToken").getAsString().equals(token));
    }

    /** Waits until the main screen's lists have loaded: a push arriving meanwhile finds them busy. */
    private static void settle(DriveMenuActivity main) throws Exception {
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Any BaseDriveFragment still refreshing means the lists are busy; the wait ends
                // only when none is.
                if (f instanceof BaseDriveFragment && ((BaseDriveFragment) f).isRefreshingRides) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * ActivityUtils counts open screens: pause then resume must leave the count unchanged, while
     * pause then stop must lower it by exactly one.
     */
    @Test
    public void aScreenCoveredAndUncoveredCountsAsOpenOnceUntilItStops() throws Exception {
        DriveMenuActivity main = signIn();
        int open = ActivityUtils.getOpenActivities();
        controller(main).pause().resume(); // a permission prompt came and went over it
        assertEquals(open, ActivityUtils.getOpenActivities());
        controller(main).pause().stop(); // the driver leaves the app
        assertEquals(open - 1, ActivityUtils.getOpenActivities());
    }

    @Test
    public void offerPushNotifiesWithAcceptAndRejectAndPopsTheOffer() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        settle(main);
        String id = offer();
        // The offer is posted under id 7 with two actions, accept first and reject second, on the
        // ride offers channel.
        Notification notification = notification(7);
        assertEquals(mApp.getString(R.string.new_ride_assignment), shadowOf(notification).getContentTitle());
        assertEquals("ride_offers_id", notification.getChannelId());
        assertEquals(mApp.getString(R.string.accept), notification.actions[0].title);
        assertEquals(mApp.getString(R.string.reject), notification.actions[1].title);
        // The main screen fetches the offer and pops it.
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Finds the offer dialog whose ride argument mentions this ride's id; the wait
                // ends only once that dialog is visible.
                if (f instanceof AcceptRideDialog && f.getArguments().getString("com.lantara.android.extra.RIDE").contains(id)) {
                    return f.isVisible();
                }
            }
            return false;
        });
        // Reject from the notification.
        tap(notification.actions[1]);
        // The toast comes after the service's backend call, so it is waited for rather than
        // asserted at once.
        waitFor(() -> mApp.getString(R.string.ride_rejected).equals(ShadowToast.getTextOfLatestToast()));
        // The backend records the rejecting driver in the ride's _declined list.
        assertEquals("[\"u-driver\"]", backendRide(id).get("_declined").toString());
    }

    @Test
    public void acceptFromNotificationTakesTheOfferedRideAndOpensIt() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        String first = offer();
        // Both offers use notification id 7, so the tapped accept belongs to the second ride; only
        // that one may become Accepted while the first stays Pending.
        String second = offer(); // its notification replaces the first one's
        tap(notification(7).actions[0]);
        waitFor(() -> mApp.getString(R.string.ride_accepted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Accepted", backendRide(second).get("status").getAsString());
        assertEquals("Pending", backendRide(first).get("status").getAsString());
        assertNull(notification(7)); // the progress notification is gone
        // Accepting opens the ride screen from the main activity, titled with the ride's
        // reservation number.
        RideDetailsActivity details = follow(main, RideDetailsActivity.class);
        assertEquals(backendRide(second).get("reservationNumber").getAsString(), details.getSupportActionBar().getTitle().toString());
        // The backend tells of the assignment: a notification without actions, and My Rides refreshes.
        settle(main);
        push("11", second, "Ride assigned");
        // A notification without actions may hold null there, so null counts as zero.
        assertEquals(0, notification(11).actions == null ? 0 : notification(11).actions.length);
        assertEquals("ride_events_id", notification(11).getChannelId());
        TabLayout tabs = main.findViewById(R.id.tl_drive_menu);
        // The first tab's title ending in (1) shows My Rides was fetched again and now holds the
        // accepted ride.
        waitFor(() -> tabs.getTabAt(0).getText().toString().endsWith("(1)"));
    }

    @Test
    public void acceptWithoutRideIdIsIgnored() throws Exception {
        goOnline(signIn());
        String id = offer();
        // Counting toasts before and after catches any toast at all, not one particular text.
        int toasts = ShadowToast.shownToastCount();
        // An accept intent carrying no ride id must do nothing: no toast, the two-action offer
        // notification left in place, the ride still Pending.
        run(new Intent(mApp, AssignedRideService.class).setAction(AssignedRideService.ACTION_ACCEPT));
        idle();
        // Neither a progress notification nor a toast: the offer's notification stays, the ride unclaimed.
        assertEquals(2, notification(7).actions.length);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("Pending", backendRide(id).get("status").getAsString());
    }

    @Test
    public void chatPushRepliesInlineAndStaysQuietWhileThatChatIsOpen() throws Exception {
        goOnline(signIn());
        String id = offer();
        tap(notification(7).actions[0]);
        waitFor(() -> "Accepted".equals(backendRide(id).get("status").getAsString()));
        asRider("/rider/rides/" + id + "/chat", "{\"message\":\"I'm at the door\"}");
        push("5", id, "Rita: I'm at the door");
        Notification notification = notification(5);
        assertEquals(mApp.getString(R.string.new_chat_message), shadowOf(notification).getContentTitle());
        assertEquals("chat_events_id", notification.getChannelId());
        // Reply on the notification, as the system fills in the typed text.
        Notification.Action reply = notification.actions[0];
        // The typed reply travels as a RemoteInput result under extra_voice_reply in a fill-in
        // intent, the way the system supplies it.
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("extra_voice_reply", "Coming down");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // Sending with the fill-in intent merges it into the action's intent, so the app receives
        // the reply text.
        reply.actionIntent.send(mApp, 0, typed);
        // The reply opens the chat screen; launching it from the recorded intent makes it the open
        // chat when the next message is pushed.
        ChatActivity chat = launch(ChatActivity.class, shadowOf(mApp).getNextStartedActivity());
        JsonObject messages = backendRide(id).getAsJsonObject("acceptedDriver").getAsJsonObject("chat");
        // Two messages: the rider's and the reply sent from the notification.
        waitFor(() -> messages.getAsJsonArray("messages").size() == 2);
        assertTrue(messages.toString().contains("Coming down"));
        assertNull(notification(5));
        // While that chat is open, a new message posts no notification; the chat shows it.
        asRider("/rider/rides/" + id + "/chat", "{\"message\":\"Thanks\"}");
        push("5", id, "Rita: Thanks");
        // With this chat open no notification is posted; the chat's list grows to three messages
        // instead.
        assertNull(notification(5));
        ListView list = chat.findViewById(R.id.lv_chat);
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void otherPushNotifiesPlainlyAndRefreshesTheLists() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        // A UTC timestamp in ISO-8601 form, 2 × 3,600,000 ms = two hours ahead, so the ride is
        // scheduled rather than immediate.
        String later = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US) {{
            setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }}.format(new java.util.Date(System.currentTimeMillis() + 2 * 3600000L));
        String id = asRider("/rider/rides", "{\"company\":\"c-canal\",\"from\":\"Museumplein, Amsterdam\","
                + "\"startLoc\":[52.3579,4.8816],\"scheduledTime\":\"" + later + "\"}").get("id").getAsString();
        settle(main);
        push("6", id, "A new ride is available");
        Notification notification = notification(6);
        // A plain push gets the app name as title, no actions, and a tap that opens the main
        // screen.
        assertEquals(mApp.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertNull(notification.actions);
        assertEquals(DriveMenuActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        TabLayout tabs = main.findViewById(R.id.tl_drive_menu);
        // The third tab must come to read exactly "Future (2)" once the lists refresh.
        waitFor(() -> "Future (2)".contentEquals(tabs.getTabAt(2).getText()));
    }
}
