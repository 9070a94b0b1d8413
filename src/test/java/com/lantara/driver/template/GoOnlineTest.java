/*
 * Tests the path from the main screen's status control to being online. It covers the
 * location-consent and permission dialogs, choosing a company and a vehicle on their own screens,
 * and the resulting drive session, tracking service and ride lists, all against StubBackend's JSON
 * state. Each test starts from signIn and either uses the shared AppTest steps (openGoOnline,
 * pickCompany, pickVehicle, goOnline) or reaches the same screens by hand to check one branch.
 * Dialogs are read through the latest one Robolectric recorded, so each check depends on the order
 * in which dialogs appear. Two tests leave a screen before the backend answers and check that the
 * answer still takes effect.
 */
package com.lantara.driver.template;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.vehicles.vehicles.VehiclesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import backend.StubBackend;

/** J7 consent and permissions, J8 company, J9 vehicle, J11 going online. */
public class GoOnlineTest extends AppTest {

    /**
     * Reads a label from the most recently shown dialog only, so each check must come right after
     * the step that opened that dialog.
     */
    private static CharSequence button(int which) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).getText();
    }

    @Test
    public void declinedConsentAsksNoPermission() throws Exception {
        DriveMenuActivity main = signIn();
        tapStatus(main);
        // The first dialog after the status tap is the consent prompt, with Allow as its positive
        // button.
        assertEquals(main.getString(R.string.allow), button(BUTTON_POSITIVE));
        tapDialog(BUTTON_NEGATIVE);
        // The consent is required: Go back asks again, Close ends the attempt.
        assertEquals(main.getString(R.string.go_back), button(BUTTON_POSITIVE));
        tapDialog(BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.allow), button(BUTTON_POSITIVE));
        tapDialog(BUTTON_NEGATIVE);
        // The first decline leaves the Go back dialog; its negative button ends the attempt.
        tapDialog(BUTTON_NEGATIVE);
        // After the consent is declined twice, no permission has been requested and no screen has
        // been started.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void goingOnlineWaitsForLocationPermission() throws Exception {
        DriveMenuActivity main = signIn();
        tapStatus(main);
        tapDialog(BUTTON_POSITIVE);
        // Accepting the consent requests exactly one permission, fine location.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(answerPermissionPrompt(main, PERMISSION_DENIED));
        // A denial opens the app's own permission dialog and not the go-online screen.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_custom_permission_title);
        assertEquals(main.getString(R.string.dr_permission_background_location_denied_title), title.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Asked again, without the consent already given; granted, the go-online screen opens.
        tapStatus(main);
        // The second status tap skips the consent and shows the same denial dialog again.
        assertEquals(title.getText(), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.et_dialog_custom_permission_title)).getText());
        grantPermissions(main);
        // Once the permission is granted, the go-online screen is the activity started.
        follow(main, GoOnlineActivity.class);
    }

    @Test
    public void chosenCompanyIsStoredAndShown() throws Exception {
        DriveMenuActivity main = signIn();
        GoOnlineActivity goOnline = openGoOnline(main);
        // The driver drives for two companies and has chosen none yet.
        assertEquals(View.VISIBLE, goOnline.findViewById(R.id.go_online_textview_no_company).getVisibility());
        // Index 1 in the company list picks the second of the driver's two companies.
        pickCompany(goOnline, 1);
        assertEquals(View.GONE, goOnline.findViewById(R.id.go_online_textview_no_company).getVisibility());
        ImageView banner = goOnline.findViewById(R.id.go_online_imageview_company);
        // Checks that the banner was created from the placeholder drawable resource.
        assertEquals(R.drawable.ic_placeholder_company, shadowOf(banner.getDrawable()).getCreatedFromResId());
        // The app's session at the backend is now the company's.
        JsonArray sessions = StubBackend.state().getAsJsonArray("sessions");
        // The newest session is the last entry of the sessions array, and its group must be the
        // company just picked.
        assertEquals("c-harbour", sessions.get(sessions.size() - 1).getAsJsonObject().get("group").getAsString());
        // The go-online screen opened again starts with it.
        goOnline.onBackPressed();
        returnTo(goOnline, main);
        tapStatus(main);
        grantPermissions(main);
        GoOnlineActivity again = follow(main, GoOnlineActivity.class);
        TextView name = again.findViewById(R.id.go_online_textview_company);
        // The name is loaded asynchronously on the reopened screen, so it is polled; contentEquals
        // compares the CharSequence without converting it.
        waitFor(() -> "Harbour Taxi".contentEquals(name.getText()));
    }

    @Test
    public void companyPickedWhileLeavingIsStillApplied() throws Exception {
        GoOnlineActivity goOnline = openGoOnline(signIn());
        SelectCompanyActivity companies = openCompanies(goOnline);
        ListView list = companies.findViewById(R.id.lv_select_company);
        // Clicks position 1 (id 1) and then leaves the screen before the backend answers the
        // choice.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AccountTest.leaveUntilAnswered(companies);
        returnTo(companies, goOnline);
        TextView name = goOnline.findViewById(R.id.go_online_textview_company);
        // The go-online screen must still show the company picked on the screen that was left
        // early.
        waitFor(() -> "Harbour Taxi".contentEquals(name.getText()));
    }

    @Test
    public void refreshWithNoCompaniesLeftEmptiesTheList() throws Exception {
        SelectCompanyActivity companies = openCompanies(openGoOnline(signIn()));
        // The driver no longer drives for any company, and pulls the list to refresh it.
        StubBackend.state().getAsJsonArray("users").get(0).getAsJsonObject().add("_companies", new JsonArray());
        // Reads the SwipeRefreshLayout's private mListener by reflection and calls it, as a pull
        // gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                companies.findViewById(R.id.srl_lantara), "mListener").onRefresh();
        waitFor(() -> companies.findViewById(R.id.tv_select_company_notice).getVisibility() == View.VISIBLE);
        // The list must be emptied, not left showing the two companies of the previous load.
        assertEquals(0, ((ListView) companies.findViewById(R.id.lv_select_company)).getAdapter().getCount());
    }

    /** Opens the company screen from the go-online screen, and waits for its two companies. */
    private static SelectCompanyActivity openCompanies(GoOnlineActivity goOnline) throws Exception {
        goOnline.findViewById(R.id.cv_go_online_company).performClick();
        SelectCompanyActivity companies = follow(goOnline, SelectCompanyActivity.class);
        ListView list = companies.findViewById(R.id.lv_select_company);
        // The adapter can be null until the first load, so it is checked before its count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return companies;
    }

    @Test
    public void vehicleSearchedDeletedAndPicked() throws Exception {
        GoOnlineActivity goOnline = openGoOnline(signIn());
        pickCompany(goOnline, 0);
        goOnline.findViewById(R.id.select_vehicle_cardview).performClick();
        VehiclesActivity vehicles = follow(goOnline, VehiclesActivity.class);
        // The fragments are read in the order the screen added them: the first is taken as the
        // personal tab, the second as the fleet tab.
        List<Fragment> tabs = vehicles.getSupportFragmentManager().getFragments();
        RecyclerView personal = tabs.get(0).getView().findViewById(R.id.vehicles_recyclerview);
        RecyclerView fleet = tabs.get(1).getView().findViewById(R.id.vehicles_recyclerview);
        waitFor(() -> personal.getAdapter().getItemCount() == 2 && fleet.getAdapter().getItemCount() == 2);
        // A search, as the search view submits it, filters both tabs.
        newIntent(vehicles, new Intent(Intent.ACTION_SEARCH).setClass(vehicles, VehiclesActivity.class)
                .putExtra(SearchManager.QUERY, "transit"));
        // The query leaves one personal vehicle and no fleet vehicle, so the fleet tab shows its
        // notice.
        waitFor(() -> personal.getAdapter().getItemCount() == 1 && fleet.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, tabs.get(1).getView().findViewById(R.id.tv_select_vehicle_notice).getVisibility());
        // A long press deletes the driver's own vehicle, once confirmed.
        personal.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        tapDialog(BUTTON_POSITIVE);
        waitFor(() -> personal.getAdapter().getItemCount() == 0);
        assertEquals(vehicles.getString(R.string.vehicle_deleted), ShadowToast.getTextOfLatestToast());
        // The deletion must reach the backend: its vehicles array no longer contains v-transit.
        assertFalse(StubBackend.state().getAsJsonArray("vehicles").toString().contains("v-transit"));
        // Closing the search lists every vehicle again; a fleet vehicle is picked.
        MenuItem search = ((Toolbar) vehicles.findViewById(R.id.tb_lantara)).getMenu().findItem(R.id.vehicles_menuitem_search);
        search.expandActionView();
        // Expanding and then collapsing the search view clears the query and reloads both tabs;
        // the personal count stays at 1 because of the deletion.
        search.collapseActionView();
        waitFor(() -> personal.getAdapter().getItemCount() == 1 && fleet.getAdapter().getItemCount() == 2);
        ((ViewPager) vehicles.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The add-vehicle button is hidden on the fleet tab.
        assertEquals(View.GONE, vehicles.findViewById(R.id.fab_select_vehicle).getVisibility());
        // Lets the pager's switch finish before the fleet row at position 1 is clicked.
        idle();
        fleet.findViewHolderForAdapterPosition(1).itemView.performClick();
        returnTo(vehicles, goOnline);
        TextView vehicle = goOnline.findViewById(R.id.tv_select_vehicle_year_make_model);
        waitFor(() -> "2022 Mercedes-Benz E-Class".contentEquals(vehicle.getText()));
        assertEquals("CC-02", ((TextView) goOnline.findViewById(R.id.select_vehicle_textview_vehiclenumber)).getText().toString());
    }

    @Test
    public void driverGoesOnlineWithCompanyAndVehicle() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        JsonObject session = driveSession();
        // An active value of 1 marks the drive session as online, tied to the chosen company and
        // vehicle.
        assertEquals(1, session.get("active").getAsInt());
        assertEquals("c-canal", session.get("company").getAsString());
        assertEquals("v-prius", session.get("vehicle").getAsString());
        // The main screen lists the company's rides: ride-dam due now, ride-zuidas in three hours.
        TabLayout tabs = main.findViewById(R.id.tl_drive_menu);
        // The tab titles carry the list counts.
        assertEquals("My Rides (0)", tabs.getTabAt(0).getText().toString());
        assertEquals("Available (1)", tabs.getTabAt(1).getText().toString());
        assertEquals("Future (1)", tabs.getTabAt(2).getText().toString());
        // The location service runs in the foreground with its notification, which opens the app.
        Notification tracking = shadowOf(mService).getLastForegroundNotification();
        assertEquals(main.getString(R.string.driver_online),
                shadowOf(tracking).getContentTitle().toString());
        // Tests the FLAG_IMMUTABLE bit of the notification's content intent.
        assertTrue((shadowOf(tracking.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        // and sends the driver's next fixes to the backend.
        gpsFix(52.3791, 4.9003);
        // A later location fix must reach the session: it is polled until locationTime appears,
        // then currentLoc is checked as a [latitude, longitude] array.
        waitFor(() -> session.has("locationTime"));
        assertEquals("[52.3791,4.9003]", session.get("currentLoc").toString());
    }

    @Test
    public void goingOnlineLeftWhilePendingStillGoesOnline() throws Exception {
        GoOnlineActivity goOnline = openGoOnline(signIn());
        pickCompany(goOnline, 0);
        pickVehicle(goOnline, 0);
        // Submits and leaves the go-online screen before the backend answers.
        goOnline.findViewById(R.id.b_go_online_vehicle_submit).performClick();
        AccountTest.leaveUntilAnswered(goOnline);
        // The session is still made active by the answer received after the screen was left.
        assertEquals(1, driveSession().get("active").getAsInt());
    }
}
