/*
 * Takes an accepted ride through the ride screen against the stub backend and checks the backend's
 * ride after each step. acceptRide, goOnline, signIn and the two-argument step come from AppTest.
 * The three-argument step here first asserts the action button's current label, so the tests also
 * prove the label order EN ROUTE, ARRIVED, PICKED UP, DROPPED OFF, Charge. Every test works on the
 * ride stored as ride-dam, read through ride().
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import com.lantara.driver.template.utils.DriverUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.TimeZone;

/** J15-J17: the ride screen takes an accepted ride through its steps, and the offer's travel time. */
public class RideDetailsTest extends AppTest {

    private static JsonObject ride() {
        // Reads the ride from the stub backend on each call, so the checks see the latest stored
        // state.
        return backendRide("ride-dam");
    }

    /** Taps the main action showing the label and waits for the next label. */
    private static void step(Activity screen, String label, String next) throws Exception {
        // Fails when the screen is not at the expected step, before anything is tapped.
        assertEquals(label, text(screen, R.id.b_ride_details_action));
        step(screen, next);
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
        // Each tap moves the backend status one step: EnRoute, Arrived, InProgress, then
        // Completed.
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
        // Over 2000 m shows the fixes sent while driving counted toward the trip distance.
        assertTrue(ride().get("distance").getAsDouble() > 2000);
        // The ride screen finishes with RESULT_OK and leads on to the charge overview.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        follow(screen, ChargeOverviewActivity.class);
    }

    @Test
    public void storedRideKeepsItsTimesAfterARestart() throws Exception {
        // Sets GMT+02:00 as default so a time written and read in different zones would be two
        // hours off; the finally block restores the saved zone for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            RideDetailsActivity screen = acceptRide(goOnline(signIn()));
            Date scheduled = DriverUtils.getRide(screen).getScheduledTime();
            // A new process holds only what was saved.
            Field ride = DriverUtils.class.getDeclaredField("sRide");
            ride.setAccessible(true);
            ride.set(null, null);
            assertEquals(scheduled, DriverUtils.getRide(screen).getScheduledTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noShowClosesTheRideScreen() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        step(screen, "EN ROUTE", "ARRIVED");
        step(screen, "ARRIVED", "PICKED UP");
        // No-show is tapped at the PICKED UP step and confirmed; the screen must close and the
        // ride become NoShow.
        screen.findViewById(R.id.b_ride_details_no_show).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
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
        // Sleeps 1.1 s of real time and advances the main looper 1 s, so both the wall clock and
        // the scheduled timer pass a second of waiting.
        Thread.sleep(1100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // After the positive button the backend's waitingTime must become greater than zero.
        waitFor(() -> ride().get("waitingTime").getAsInt() > 0);

        step(screen, "PICKED UP", "DROPPED OFF");
        screen.findViewById(R.id.b_ride_details_stop).performClick();
        idle();
        // Amounts are typed in euros and stored in cents: 4.50 becomes 450, and 25.00 below
        // becomes 2500.
        price(null, "4.50");
        waitFor(() -> ride().getAsJsonArray("_surcharges").size() == 1);
        JsonObject stop = ride().getAsJsonArray("_surcharges").get(0).getAsJsonObject();
        assertEquals("Stop 1", stop.get("description").getAsString());
        assertEquals(450, stop.get("amount").getAsInt());

        screen.findViewById(R.id.b_ride_details_fare).performClick();
        idle();
        price(null, "25.00");
        waitFor(() -> ride().has("meteredFare"));
        assertEquals(2500, ride().get("meteredFare").getAsInt());
    }

    @Test
    public void cancelClosesTheRideScreen() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        step(screen, "EN ROUTE", "ARRIVED");
        screen.findViewById(R.id.b_ride_details_cancel).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        assertEquals("Cancelled", ride().get("status").getAsString());
    }

    @Test
    public void navigationOpensTheNavigationAppAtThePickup() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        // A navigation app that takes google.navigation: links, as Google Maps does.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
        // Registers an activity for VIEW on the google.navigation scheme, so the navigate button
        // has an app to resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(maps, filter);
        screen.findViewById(R.id.b_ride_details_navigate).performClick();
        // The link targets the pickup: q= followed by its latitude and longitude.
        assertEquals("google.navigation:q=52.3731,4.8926", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void waitTimeShowsAmongTheSurcharges() throws Exception {
        RideDetailsActivity screen = acceptRide(goOnline(signIn()));
        step(screen, "EN ROUTE", "ARRIVED");
        screen.findViewById(R.id.b_ride_details_wait).performClick();
        idle();
        // About two seconds of waiting, in real time and on the main looper, so waitingTime
        // reaches at least 2.
        Thread.sleep(2100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ride().get("waitingTime").getAsInt() >= 2);
        step(screen, "ARRIVED", "PICKED UP");
        step(screen, "PICKED UP", "DROPPED OFF");
        step(screen, "DROPPED OFF", "Charge");
        ChargeOverviewActivity charge = follow(screen, ChargeOverviewActivity.class);
        charge.findViewById(R.id.surcharges_container).performClick();
        EditSurchargesActivity surcharges = follow(charge, EditSurchargesActivity.class);
        RecyclerView list = surcharges.findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The waiting minutes (none whole yet) and their charge as the backend priced them.
        assertEquals("Waiting time (0 min)", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Under a whole minute the label reads 0 min, while the backend priced the wait at 1,
        // shown as €0.01: the amount is in cents.
        assertEquals(1, ride().getAsJsonObject("transaction").get("waiting").getAsInt());
        assertEquals("€0.01", ((TextView) row.findViewById(R.id.amount)).getText().toString());
    }
}
