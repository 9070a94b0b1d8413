/*
 * Exercises the driver's chat for ride-dam under Robolectric. Each test signs in, goes online and
 * accepts the ride through the shared AppTest steps, then opens ChatActivity from the ride screen.
 * It drives the chat by typing and tapping, and checks both the rendered rows and the messages
 * stored at StubBackend. Row helpers ask the list adapter for fresh views instead of reading
 * laid-out children. The tests cover an incoming rider message and push, a resend after a dropped
 * connection, the ETA attachment, empty input, and a send that finishes while the screen is
 * stopped.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import backend.StubBackend;

/** J18 chat with the rider of ride-dam from the ride screen. */
public class ChatTest extends AppTest {

    /** The ride-dam chat's messages at the backend. */
    private static JsonArray messages() {
        // The path is read afresh on every call, so waitFor conditions see messages the app posts
        // after the test starts.
        return backendRide("ride-dam").getAsJsonObject("acceptedDriver").getAsJsonObject("chat").getAsJsonArray("messages");
    }

    /**
     * Goes through the ride screen's chat button, so the chat gets whatever ride data that screen
     * passes to it.
     */
    private static ChatActivity openChat(RideDetailsActivity screen) {
        screen.findViewById(R.id.b_ride_details_chat).performClick();
        return follow(screen, ChatActivity.class);
    }

    /**
     * Passing a null convertView builds a new row from the adapter's current data, even for a
     * position the ListView has not laid out; position must be below the adapter's count.
     */
    private static View row(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.lv_chat);
        return list.getAdapter().getView(position, null, list);
    }

    /** The chat's messages as shown, one a line. */
    private static String shown(ChatActivity chat) {
        StringBuilder rows = new StringBuilder();
        // The count is read on each pass, so the text matches the adapter at the moment of the
        // call.
        for (int i = 0; i < ((ListView) chat.findViewById(R.id.lv_chat)).getAdapter().getCount(); i++) {
            // Each message text is followed by a newline: messages "a" and "b" give "a\nb\n", and
            // an empty chat gives "".
            rows.append(((TextView) row(chat, i).findViewById(R.id.tv_chat_message)).getText()).append('\n');
        }
        return rows.toString();
    }

    /** A finger's tap: a view that isn't clickable ignores it. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share the point (1,1), inside the view's bounds, and the same timestamp,
        // which makes a plain press-and-release gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Lets the work posted by the tap run before the caller checks anything.
        idle();
    }

    /**
     * The text is set before the tap, so an empty string exercises the send control's own check
     * for missing text.
     */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat)).setText(text);
        tap(chat.findViewById(R.id.fl_chat_send));
    }

    @Test
    public void chatWithTheRider() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        // The rider writes before the chat opens, so the first load of the chat must already
        // include this message.
        asRider("/rider/rides/ride-dam/chat", "{\"message\":\"I'm by the palace\"}");
        ChatActivity chat = openChat(screen);
        waitFor(() -> shown(chat).equals("I'm by the palace\n"));
        assertEquals("Chat with Rita", chat.getTitle().toString());

        send(chat, "On my way");
        // Waits for the second stored message, since the send reaches the backend asynchronously.
        waitFor(() -> messages().size() == 2);
        // Index 1 is the driver's message, appended after the rider's, and it must be attributed
        // to the signed-in driver.
        assertEquals("u-driver", messages().get(1).getAsJsonObject().get("user").getAsString());
        waitFor(() -> shown(chat).equals("I'm by the palace\nOn my way\n"));

        // Rita answers; the push service tells the open chat, as FCM delivers the backend's push.
        asRider("/rider/rides/ride-dam/chat", "{\"message\":\"Thanks!\"}");
        // The push carries only the ride id, a mode value and the display text; the rider's reply
        // is already stored at the backend before the push arrives.
        Map<String, String> push = new HashMap<>();
        push.put("message", "Rita: Thanks!");
        push.put("lantara_objectId", "ride-dam");
        push.put("lantara_mode", "5");
        Robolectric.buildService(DRFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        waitFor(() -> shown(chat).equals("I'm by the palace\nOn my way\nThanks!\n"));
    }

    @Test
    public void failedMessageIsSentAgain() throws Exception {
        ChatActivity chat = openChat(acceptRide(goOnline(signIn())));
        JsonObject held = StubBackend.state().deepCopy();
        // Stopping the backend makes the send fail, so the first row shows its retry icon.
        StubBackend.stop(); // the connection drops
        send(chat, "Five minutes");
        waitFor(() -> row(chat, 0).findViewById(R.id.iv_chat_send_failed).getVisibility() == View.VISIBLE);
        StubBackend.start(); // back, with what it held
        // The copied state is put back key by key, so the resend finds the ride and its chat as
        // they were before the drop.
        held.entrySet().forEach(e -> StubBackend.state().add(e.getKey(), e.getValue()));

        row(chat, 0).findViewById(R.id.iv_chat_send_failed).performClick();
        idle();
        // Resend: the row shows the message sending again, its retry icon gone at once.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs only one main-looper task, so the two checks below see the row right after the
        // button and before the backend's answer is handled.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog's button, before any answer
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.iv_chat_send_failed).getVisibility());
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.pb_chat_send).getVisibility());
        idle();
        // Exactly one stored message shows that the failed attempt left nothing behind and the
        // resend did not post twice.
        waitFor(() -> messages().size() == 1);
        assertEquals("Five minutes", messages().get(0).getAsJsonObject().get("message").getAsString());
        waitFor(() -> row(chat, 0).findViewById(R.id.iv_chat_send_failed).getVisibility() != View.VISIBLE);
        assertEquals("Five minutes\n", shown(chat));
    }

    @Test
    public void etaMessageTellsTheRouteToThePickup() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        gpsFix(52.3641, 4.883); // at Leidseplein, 1.2 km from Dam Square
        ChatActivity chat = openChat(screen);
        chat.findViewById(R.id.fl_attachment_send).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Send my ETA
        waitFor(() -> messages().size() == 1);
        String eta = messages().get(0).getAsJsonObject().get("message").getAsString();
        // The pattern accepts a 24-hour time such as "9:05" or a 12-hour one such as "09:05 PM",
        // followed by the rounded distance; the text is passed as the failure message.
        assertTrue(eta, eta.matches("I am on my way, arriving at \\d{1,2}:\\d{2}( [AP]M)? \\(1\\.2 km away\\)\\."));
    }

    @Test
    public void sendDoesNothingUntilTextIsTyped() throws Exception {
        ChatActivity chat = openChat(acceptRide(goOnline(signIn())));
        tap(chat.findViewById(R.id.fl_chat_send));
        // A tap on empty input must neither post nor add a row.
        assertEquals(0, messages().size());
        assertEquals("", shown(chat));
        send(chat, "Hi");
        waitFor(() -> messages().size() == 1);
        // A character deleted from a message leaves the rest to send.
        EditText input = chat.findViewById(R.id.et_chat);
        input.setText("Ok!");
        // delete(2, 3) removes the character at index 2, the "!", through the Editable, so the
        // stored message must be "Ok".
        input.getText().delete(2, 3);
        tap(chat.findViewById(R.id.fl_chat_send));
        waitFor(() -> messages().size() == 2);
        assertEquals("Ok", messages().get(1).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void messageSentAsTheScreenStopsIsSettledWhenItComesBack() throws Exception {
        ChatActivity chat = openChat(acceptRide(goOnline(signIn())));
        ((EditText) chat.findViewById(R.id.et_chat)).setText("At the corner");
        // performClick fires the send directly, and the screen is paused and stopped before the
        // backend can answer.
        chat.findViewById(R.id.fl_chat_send).performClick();
        controller(chat).pause().stop(); // the driver leaves before the backend answers
        waitFor(() -> messages().size() == 1);
        // Lets the pending answers arrive while the activity is still stopped.
        waitForAnswers();
        controller(chat).restart().resume();
        idle();
        assertEquals("At the corner\n", shown(chat));
        // A hidden progress bar and a visible time show that the row was settled by the answer
        // received while stopped.
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.pb_chat_send).getVisibility());
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.tv_chat_time).getVisibility());
    }
}
