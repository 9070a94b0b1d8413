package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.StubBackend;

/** J15-J17: the ride screen takes an accepted ride through its steps, and the offer's travel time. */
public class RideDetailsTest extends AppTest {

    private static JsonObject ride() {
        for (com.google.gson.JsonElement r : StubBackend.state().getAsJsonArray("rides")) {
            if ("ride-dam".equals(r.getAsJsonObject().get("id").getAsString())) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    /** Taps the main action showing the label and waits for the next label. */
    private static void step(Activity screen, String label, String next) throws Exception {
        TextView action = screen.findViewById(R.id.b_ride_details_action);
        assertEquals(label, action.getText().toString());
        action.performClick();
        waitFor(() -> next.contentEquals(action.getText()));
    }

    private static void price(String amount) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.shared_price_amount)).setText(amount);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void offerShowsTravelTimeInMinutes() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        openAvailableRide(main);
        // The driver's fix is at the pickup: no travel, not a distance read as a time ("0 m").
        TextView duration = main.findViewById(R.id.tv_accept_ride_duration);
        waitFor(() -> duration.getText().length() > 0);
        assertEquals("Travel to passenger: 0 mins", duration.getText().toString());
    }

    @Test
    public void driverTakesTheRideToTheCharge() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        step(screen, "EN ROUTE", "ARRIVED");
        assertEquals("EnRoute", ride().get("status").getAsString());
        step(screen, "ARRIVED", "PICKED UP");
        assertEquals("Arrived", ride().get("status").getAsString());
        step(screen, "PICKED UP", "DROPPED OFF");
        assertEquals("InProgress", ride().get("status").getAsString());
        // Driven by the Rijksmuseum (a detour), the trip is longer than the straight line.
        gpsFix(52.3600, 4.8852);
        gpsFix(52.3791, 4.9003);
        step(screen, "DROPPED OFF", "Charge");
        assertEquals("Completed", ride().get("status").getAsString());
        assertTrue(ride().get("distance").getAsDouble() > 2000);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        follow(screen, ChargeOverviewActivity.class);
    }

    @Test
    public void noShowClosesTheRideScreen() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        step(screen, "EN ROUTE", "ARRIVED");
        step(screen, "ARRIVED", "PICKED UP");
        screen.findViewById(R.id.b_ride_details_no_show).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertEquals("NoShow", ride().get("status").getAsString());
    }

    @Test
    public void waitTimeStopAndMeteredFareReachTheBackend() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        step(screen, "EN ROUTE", "ARRIVED");
        step(screen, "ARRIVED", "PICKED UP");
        screen.findViewById(R.id.b_ride_details_wait).performClick();
        idle();
        Thread.sleep(1100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ride().get("waitingTime").getAsInt() > 0);

        step(screen, "PICKED UP", "DROPPED OFF");
        screen.findViewById(R.id.b_ride_details_stop).performClick();
        idle();
        price("4.50");
        waitFor(() -> ride().getAsJsonArray("_surcharges").size() == 1);
        JsonObject stop = ride().getAsJsonArray("_surcharges").get(0).getAsJsonObject();
        assertEquals("Stop 1", stop.get("description").getAsString());
        assertEquals(450, stop.get("amount").getAsInt());

        screen.findViewById(R.id.b_ride_details_fare).performClick();
        idle();
        price("25.00");
        waitFor(() -> ride().has("meteredFare"));
        assertEquals(2500, ride().get("meteredFare").getAsInt());
    }
}
