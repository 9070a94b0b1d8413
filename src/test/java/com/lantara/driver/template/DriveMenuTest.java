package com.lantara.driver.template;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.driveMenu.DriveMenuAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** J6 the main screen's ride lists, J12 going offline. */
public class DriveMenuTest extends AppTest {

    /** Rita asks Canal Cabs for a ride from Leidseplein in the given minutes (rider-side request). */
    private static void requestRide(int minutes) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        asRider("/rider/rides", "{\"company\":\"c-canal\",\"from\":\"Leidseplein, Amsterdam\",\"startLoc\":[52.3641,4.883],"
                + "\"scheduledTime\":\"" + format.format(new Date(System.currentTimeMillis() + minutes * 60000L)) + "\"}");
    }

    /** The list fragment of the tab at the given position. */
    private static BaseDriveFragment fragment(DriveMenuActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.vp_drive_menu);
        return (BaseDriveFragment) ((DriveMenuActivity.DriveMenuPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
    }

    private static String tab(DriveMenuActivity main, int position) {
        return ((TabLayout) main.findViewById(R.id.tl_drive_menu)).getTabAt(position).getText().toString();
    }

    /** The view of the tab at the given position. */
    private static View page(DriveMenuActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.vp_drive_menu)).setCurrentItem(position);
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_drive_menu + ":" + position).getView();
    }

    /** The offline main screen: the notice, titles without counts, the app's name, no tracking. */
    private void assertOffline(DriveMenuActivity main) {
        TextView message = page(main, 0).findViewById(R.id.messageView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(main.getString(R.string.you_are_offline_title), message.getText().toString());
        assertEquals(main.getString(R.string.my_rides_title), tab(main, 0));
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
    }

    @Test
    public void listsShowTheRidesAndReloadFromTheMenu() throws Exception {
        DriveMenuActivity main = signIn();
        // The notice follows the drive-session answer, so it is read once the answers are in.
        waitForAnswers();
        assertOffline(main);
        goOnline(main);
        // No ride of the driver's yet: the notice over the map.
        View myRides = page(main, 0);
        assertEquals(View.VISIBLE, myRides.findViewById(R.id.drive_menu_framelayout_mapcontainer).getVisibility());
        assertEquals(main.getString(R.string.no_active_rides_message),
                ((TextView) myRides.findViewById(R.id.dr_drive_menu_map_textview)).getText().toString());
        // A ride requested meanwhile shows after Refresh; a second Refresh loads the same lists.
        requestRide(120);
        refresh(main);
        waitFor(() -> tab(main, 2).equals("Future (2)"));
        refresh(main);
        waitFor(() -> !main.getSupportFragmentManager().getFragments().isEmpty() && tab(main, 2).equals("Future (2)"));
        assertEquals("Available (1)", tab(main, 1));
        RecyclerView future = page(main, 2).findViewById(R.id.drive_menu_recyclerView);
        assertEquals(2, future.getAdapter().getItemCount());
        waitFor(() -> future.findViewHolderForAdapterPosition(0) != null);
        TextView from = future.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.drive_menu_ride_item_textview_from);
        assertEquals("Leidseplein, Amsterdam", from.getText().toString());
    }

    /**
     * Goes online with 20 rides within the hour, asked for before any driver is online, so none is
     * offered: a full first page of Available.
     */
    private DriveMenuActivity goOnlineWithAFullPage() throws Exception {
        for (int minutes = 10; minutes < 50; minutes += 2) {
            requestRide(minutes);
        }
        DriveMenuActivity main = goOnline(signIn());
        assertEquals("Available (20)", tab(main, 1));
        return main;
    }

    @Test
    public void nextPageLoadsAtTheEndOfAFullPage() throws Exception {
        DriveMenuActivity main = goOnlineWithAFullPage();
        RecyclerView list = page(main, 1).findViewById(R.id.drive_menu_recyclerView);
        assertEquals(20, list.getAdapter().getItemCount());
        list.smoothScrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> tab(main, 1).equals("Available (21)"));
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals("Future (1)", tab(main, 2));
        // At the end again: the next page starts after the last stored ride, so none comes twice.
        list.smoothScrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForAnswers();
        assertEquals("Future (1)", tab(main, 2));
    }

    @Test
    public void allListsLoadTheirNextPageAfterTheRidesHeld() throws Exception {
        DriveMenuActivity main = goOnlineWithAFullPage();
        waitForAnswers();
        fragment(main, 0).doGetAllRides(false, true);
        waitForAnswers();
        // The further page is added to the rides held, not put in their place.
        assertEquals("Available (21)", tab(main, 1));
        assertEquals("Future (1)", tab(main, 2));
    }

    @Test
    public void rowsShowTheirOwnRideAfterTheLoaderAndRecycling() throws Exception {
        // A corporate ride due before ride-dam, asked for while no driver is online.
        String corporate = asRider("/rider/rides", "{\"company\":\"c-canal\",\"from\":\"Rembrandtplein, Amsterdam\","
                + "\"startLoc\":[52.3663,4.8967],\"levelType\":1}").get("id").getAsString();
        DriveMenuActivity main = goOnline(signIn());
        RecyclerView list = page(main, 1).findViewById(R.id.drive_menu_recyclerView);
        DriveMenuAdapter adapter = (DriveMenuAdapter) list.getAdapter();
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // The loader row goes away below the rides; the last ride's row stays.
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(1);
        adapter.showLoadMoreView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        adapter.hideLoadMoreView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(last == list.findViewHolderForAdapterPosition(1));
        // The rider cancels the corporate ride: its row now shows the retail ride-dam.
        asRider("/rider/rides/" + corporate + "/cancel", "{}");
        refresh(main);
        waitFor(() -> tab(main, 1).equals("Available (1)") && list.findViewHolderForAdapterPosition(0) != null);
        CardView card = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ride_inactive_item_cardview);
        assertEquals(ContextCompat.getColor(main, R.color.bg_foreground), card.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void driverGoesOfflineFromTheToolbar() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        tapStatus(main);
        assertEquals(main.getString(R.string.go_offline_title) + "?", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.alertTitle)).getText().toString());
        tapDialog(BUTTON_NEGATIVE);
        assertEquals(1, driveSession().get("active").getAsInt());
        tapStatus(main);
        tapDialog(BUTTON_POSITIVE);
        waitFor(() -> main.getString(R.string.you_are_now_offline).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, driveSession().get("active").getAsInt());
        assertOffline(main);
        assertTrue(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void driverGoesOfflineAfterATrip() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        // The driver takes ride-dam, and its ride screen closes with RESULT_OK when the trip ends.
        RideDetailsActivity ride = acceptRide(main);
        ride.setResult(Activity.RESULT_OK);
        ride.finish();
        returnTo(ride, main);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.stay_online), prompt.getButton(BUTTON_POSITIVE).getText().toString());
        tapDialog(BUTTON_NEGATIVE);
        waitFor(() -> main.getString(R.string.you_are_now_offline).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, driveSession().get("active").getAsInt());
        assertOffline(main);
    }

    /** Nothing in the app adds this fragment: it is started through newInstance in a plain host. */
    @Test
    public void mapFragmentShowsTheNoticeAndFollowsTheDriver() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DriveMenuMapFragment fragment = DriveMenuMapFragment.newInstance(2);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TextView notice = host.findViewById(R.id.tv_drive_menu_notice);
        assertEquals(host.getString(R.string.no_available_rides_message), notice.getText().toString());
        fragment.updateTitle(3);
        assertEquals(host.getString(R.string.no_future_rides_message), notice.getText().toString());
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3791);
        fix.setLongitude(4.9003);
        fragment.updateMap(fix);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) host.findViewById(R.id.mv_drive_menu_map)).getMapAsync(ready -> map[0] = ready);
        idle();
        assertEquals(new LatLng(52.3791, 4.9003), map[0].getCameraPosition().target);
    }
}
