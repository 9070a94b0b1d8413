/*
 * Robolectric tests of the driver app's ride offers, run against the stub backend that the AppTest
 * base drives. Each test signs in and goes online, posts a ride request as the rider through
 * request(), and then refreshes or launches a screen until offered() finds that ride's id in a
 * visible AcceptRideDialog. The tests then tap the dialog's buttons, read its detail rows and
 * timers through the small helpers, and check the ride's status and fields at the backend.
 * localTime() changes the JVM's default time zone, so restoreZone() puts the saved zone back after
 * every test.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lantara.android.sdk.api.GsonRequest;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** J13 an offer pops up and is accepted, rejected, closed or runs out; JobOfferActivity; J14 claiming a future ride. */
public class OfferTest extends AppTest {

    /**
     * Read once, when the class loads, so it holds the zone that was in force before any test
     * called localTime().
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /**
     * Runs after each test, whether it passed or failed, so a zone set by localTime() never
     * reaches the next test.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** Rita asks Canal Cabs for a ride from Leidseplein to Amsterdam Centraal, minutes from now (null: now). */
    private static String request(Integer minutes) throws Exception {
        // The scheduled time is written in UTC with a literal Z suffix, so it does not depend on
        // the default zone that localTime() may have changed.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With null the field is left out of the JSON entirely, making an immediate (ASAP)
        // request; otherwise minutes * 60000L is done in long arithmetic, e.g. 45 gives a time
        // 2,700,000 ms after now.
        String when = minutes == null ? "" : ",\"scheduledTime\":\""
                + utc.format(new Date(System.currentTimeMillis() + minutes * 60000L)) + "\"";
        // The returned id is the value each test later compares with offered() and passes to
        // backendRide().
        return asRider("/rider/rides", "{\"company\":\"c-canal\",\"from\":\"Leidseplein, Amsterdam\",\"to\":\"Amsterdam Centraal\","
                + "\"startLoc\":[52.3641,4.883],\"destLoc\":[52.3791,4.9003],\"passengers\":3" + when + "}").get("id").getAsString();
    }

    /** The id of the ride whose offer shows on the screen, or null. */
    private static String offered(Activity screen) {
        // Returns null both when no offer dialog exists and when one is attached but not visible,
        // so waiting for null also covers a dialog that has been dismissed.
        AcceptRideDialog offer = offer(screen);
        // The dialog carries its ride as JSON in its arguments; it is parsed back with the same
        // Gson instance the SDK uses, and only the id is kept.
        return offer == null ? null : GsonRequest.GSON.fromJson(offer.getArguments().getString("com.lantara.android.extra.RIDE"), DriverRide.class).getId();
    }

    private static AcceptRideDialog offer(Activity screen) {
        // Takes the first visible AcceptRideDialog among the activity's support fragments, so it
        // works both for the main screen and for JobOfferActivity.
        for (Fragment f : ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f instanceof AcceptRideDialog && f.isVisible()) {
                return (AcceptRideDialog) f;
            }
        }
        return null;
    }

    /** The offer's rows as "label: value", one a line. */
    private static String details(Activity screen) {
        // The list is found on the whole screen, so this needs an offer to be showing; otherwise
        // the lookup returns null and the next line throws.
        ListView list = screen.findViewById(R.id.lv_accept_ride);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh (null convertView), so rows that are scrolled out of view
            // are still read and counted.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.tv_ride_detail_label)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.tv_ride_detail_value)).getText()).append('\n');
        }
        return rows.toString();
    }

    private static void close(Activity screen) {
        // Closing is done through the toolbar's navigation icon, which shows up as an ImageButton
        // child; each ImageButton child is clicked.
        Toolbar toolbar = screen.findViewById(R.id.tb_accept_ride);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Lets the click's posted work run before the caller checks whether the offer is gone.
        idle();
    }

    /** Puts the device's clock in a zone where it now shows the given time of day. */
    private static void localTime(int hour, int minute) {
        // Minutes since midnight UTC at this moment, from 0 to 1439.
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        // Java's % keeps the sign of a negative difference, so adding 1440 and taking the
        // remainder again brings it into 0..1439. For example, at 22:00 UTC (1320) a target of
        // 23:30 (1410) gives 90.
        long offset = ((hour * 60 + minute - utcMinutes) % 1440 + 1440) % 1440;
        // Offsets above 12 hours become negative, keeping the zone within GMT-11:59 to GMT+12:00.
        // For example, at 01:00 UTC (60) a target of 23:30 first gives 1350, which becomes -90,
        // that is GMT-01:30.
        offset = offset > 720 ? offset - 1440 : offset;
        // For example, -90 becomes "GMT-01:30" and 90 becomes "GMT+01:30"; the sign and the
        // absolute hours and minutes are formatted separately.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Waits for the ride screen the main screen opens on a claimed ride. */
    private static RideDetailsActivity rideScreen(DriveMenuActivity main) throws Exception {
        // peek leaves the intent queued so that follow() can take it. The check for a component
        // skips started intents that do not name an activity class.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && shadowOf(main).peekNextStartedActivity().getComponent() != null);
        return follow(main, RideDetailsActivity.class);
    }

    @Test
    public void offerShowsTheRideAndAcceptTakesIt() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        String id = request(null);
        refresh(main);
        // Polls until the dialog shows this very request, so an older or unrelated offer does not
        // satisfy the wait.
        waitFor(() -> id.equals(offered(main)));
        assertEquals("New Job Offer", ((Toolbar) main.findViewById(R.id.tb_accept_ride)).getTitle().toString());
        assertEquals("Name: Rita Rider\nService: Standard\nStart: Leidseplein, Amsterdam\nEnd: Amsterdam Centraal\n"
                + "Passengers: 3\n", details(main));
        assertEquals("Pickup: ASAP", text(main, R.id.tv_accept_ride_when));
        // The route from the driver at Dam Square to the pickup, and the time to drive it.
        waitFor(() -> text(main, R.id.tv_accept_ride_duration).length() > 0);
        // The duration text is filled in only after the route has loaded, which is why the test
        // first waits for it to be non-empty.
        assertEquals("Travel to passenger: 2 mins", text(main, R.id.tv_accept_ride_duration));
        List<GoogleMap> map = new ArrayList<>();
        ((SupportMapFragment) offer(main).getChildFragmentManager().findFragmentById(R.id.fl_accept_ride_map)).getMapAsync(map::add);
        idle();
        assertEquals(1, map.get(0).getPolylines().size());
        // The seconds left are read while the countdown is already running, so the test allows
        // anything from 51 to 60.
        int left = Integer.parseInt(text(main, R.id.tv_accept_ride_expire));
        assertTrue(left > 50 && left <= 60);

        // Accepting should both change the ride at the backend and open that ride's details
        // screen, whose title is the reservation number.
        main.findViewById(R.id.b_accept_ride_confirm).performClick();
        RideDetailsActivity screen = rideScreen(main);
        assertEquals("Accepted", backendRide(id).get("status").getAsString());
        assertEquals("u-driver", backendRide(id).getAsJsonObject("acceptedDriver").get("user").getAsString());
        assertEquals(backendRide(id).get("reservationNumber").getAsString(), screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void offerShowsOnTheFirstLoadOfANewProcess() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        String id = request(null);
        // The backend must have answered the request before the queue is cleared, so the refresh
        // that follows is the first load to see the ride.
        waitForAnswers();
        DriverUtils.setRideQueue(main, null); // held in memory only: a new process starts without it
        refresh(main);
        waitFor(() -> id.equals(offered(main)));
    }

    @Test
    public void rejectShowsTheNextOfferAndCloseDismissesIt() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        String first = request(null);
        String second = request(null);
        refresh(main);
        waitFor(() -> first.equals(offered(main)));
        main.findViewById(R.id.b_accept_ride_decline).performClick();
        waitFor(() -> second.equals(offered(main)));
        // Declining records this driver in the first ride's _declined list, and the next pending
        // ride is then offered.
        assertEquals("[\"u-driver\"]", backendRide(first).get("_declined").toString());

        // The refresh that follows the decline has answered before the driver closes the offer.
        waitForAnswers();
        // Closing, unlike declining, leaves the second ride with an empty _declined list and still
        // Pending.
        close(main);
        waitFor(() -> offered(main) == null);
        assertEquals("[]", backendRide(second).get("_declined").toString());
        assertEquals("Pending", backendRide(second).get("status").getAsString());
    }

    @Test
    public void countdownBuzzesEveryFiveSecondsAndEndsTheOffer() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        String id = request(null);
        refresh(main);
        waitFor(() -> id.equals(offered(main)));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        List<String> buzzes = new ArrayList<>();
        // Steps the main looper one second at a time until the offer is gone, recording the
        // countdown text whenever the vibrator is running. This loop ends only if the expired
        // offer is actually dismissed.
        while (offered(main) != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (shadowOf(vibrator).isVibrating()) {
                buzzes.add(text(main, R.id.tv_accept_ride_expire));
            }
        }
        // A buzz each five seconds of the minute: none in between.
        assertEquals("[50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 0]", buzzes.subList(buzzes.size() - 11, buzzes.size()).toString());
        assertTrue(buzzes.size() <= 12);
        // An offer that runs out is neither accepted nor declined, so the ride stays Pending.
        assertEquals("Pending", backendRide(id).get("status").getAsString());
    }

    @Test
    public void offerOnAnotherDayAsksBeforeAccepting() throws Exception {
        // With the clock at 23:30, a ride 45 minutes away falls on the next calendar day, which is
        // what makes the app ask before accepting.
        localTime(23, 30);
        DriveMenuActivity main = goOnline(signIn());
        String id = request(45); // a quarter past midnight
        refresh(main);
        waitFor(() -> id.equals(offered(main)));
        main.findViewById(R.id.b_accept_ride_confirm).performClick();
        idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This ride is scheduled for: 44 mins. Do you want to accept it?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Until the driver confirms the question, nothing has been sent to the backend.
        assertEquals("Pending", backendRide(id).get("status").getAsString());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        rideScreen(main);
        assertEquals("Accepted", backendRide(id).get("status").getAsString());
    }

    @Test
    public void futureRideClaimedMovesToMyRides() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        // 24 h 31 min ahead, so in the Future tab this ride sorts after the one already listed and
        // lands at adapter position 1.
        String id = request(24 * 60 + 31); // tomorrow, after ride-zuidas
        refresh(main);
        ViewPager pager = main.findViewById(R.id.vp_drive_menu);
        pager.setCurrentItem(2);
        RecyclerView list = ((DriveMenuActivity.DriveMenuPagerAdapter) pager.getAdapter())
                .getRegisteredFragment(2).getView().findViewById(R.id.drive_menu_recyclerView);
        // Waits until the second row is bound, meaning the list now holds the new ride after the
        // existing one.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(id, offered(main));
        assertEquals("Available Ride", ((Toolbar) main.findViewById(R.id.tb_accept_ride)).getTitle().toString());
        assertEquals("Pickup: 24 hrs 30 mins", text(main, R.id.tv_accept_ride_when));
        main.findViewById(R.id.b_accept_ride_confirm).performClick();
        idle();
        tapDialog(DialogInterface.BUTTON_POSITIVE); // tomorrow: accept it?
        rideScreen(main);
        assertEquals("Accepted", backendRide(id).get("status").getAsString());
        android.support.design.widget.TabLayout tabs = main.findViewById(R.id.tl_drive_menu);
        // After the claim, the first tab's count shows the accepted ride and the Future tab counts
        // only the remaining one.
        waitFor(() -> tabs.getTabAt(0).getText().toString().endsWith("(1)"));
        assertEquals("Future (1)", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void jobOfferScreenClosesWhenDismissedAndHandsTheRideScreenOn() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        String id = request(null);
        DriverRide ride = GsonRequest.GSON.fromJson(backendRide(id), DriverRide.class);
        // The ride is built from the backend's own JSON, the way a pushed offer would carry it,
        // and given to the standalone offer screen.
        JobOfferActivity offer = launch(JobOfferActivity.class, JobOfferActivity.newIntent(main, ride));
        assertEquals(id, offered(offer));
        close(offer);
        // On this screen, dismissing the offer finishes the whole activity instead of returning to
        // a list.
        assertTrue(offer.isFinishing());

        // A second, fresh launch is needed because the first activity has already finished.
        offer = launch(JobOfferActivity.class, JobOfferActivity.newIntent(main, ride));
        offer.findViewById(R.id.b_accept_ride_confirm).performClick();
        waitFor(offer::isFinishing);
        assertEquals("Accepted", backendRide(id).get("status").getAsString());
        Intent next = shadowOf(offer).getNextStartedActivity();
        assertEquals(RideDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The ride screen's result (a trip done) goes to whoever opened the offer.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The dialog is gone once the ride has been accepted and handed on to the ride screen.
        assertNull(offered(offer));
    }
}
