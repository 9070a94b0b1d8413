package com.lantara.driver.template;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.vehicles.vehicles.VehiclesActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.StubBackend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base of the app's tests: the stand-in backend runs in-process and is reseeded before each test;
 * screens are started as Android starts them, and the main looper idles while the backend answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The driver account of the backend's data file. */
    protected static final String DRIVER_EMAIL = "driver@example.com";
    protected static final String DRIVER_PASSWORD = "drive-safe-1";

    protected LantaraService mService;
    private static final Map<Activity, ActivityController<?>> sControllers = new HashMap<>();

    @Before
    public void startBackend() {
        StubBackend.start();
        StubBackend.reset();
        sControllers.clear();
        // The framework's wall clock starts in 1970; a device's shows today (DateUtils.isToday).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The app keeps the drive state in static fields, which outlive a test's Application.
        Application app = RuntimeEnvironment.getApplication();
        DriverUtils.setOffline(app);
        // The host binds the location service that every driving screen asks for.
        mService = Robolectric.buildService(LantaraService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LantaraService.class), mService.onBind(null));
    }

    /**
     * Starts an activity as Android does: an activity that finishes in onCreate is not resumed.
     */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        sControllers.put(controller.get(), controller);
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    /**
     * Starts the activity that the given one asked for last, checking its class.
     */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + next,
                next != null && type.getName().equals(next.getComponent().getClassName()));
        return launch(type, next);
    }

    /**
     * Signs the driver in from the welcome screen and walks through the first-time onboarding;
     * answers the main screen that opens.
     */
    protected static DriveMenuActivity signIn() throws Exception {
        LoginActivity login = logIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        waitFor(login::isFinishing);
        return enter(login);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, while background work (the backend's
     * answers) goes on.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Brings the caller back when the activity it started has finished, as Android does: the
     * caller, stopped behind it, restarts, gets its result if it asked for one, and resumes.
     */
    protected static void returnTo(Activity finished, Activity caller) {
        ActivityController<?> controller = sControllers.get(caller);
        controller.pause().stop().restart();
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (!started.intent.filterEquals(finished.getIntent()));
        if (started.requestCode >= 0) {
            shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        controller.resume();
        idle();
    }

    /**
     * Grants each permission the activity asks for, as the driver would in the system's prompt,
     * until it asks for no more.
     */
    protected static void grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest handled = null, request;
        while ((request = shadowOf(activity).getLastRequestedPermission()) != handled) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            handled = request;
            idle();
        }
    }

    /** A GPS fix at the given place, as the device's location provider reports it. */
    protected static void gpsFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    /**
     * Takes the signed-in driver online from the main screen, through the app's screens: the
     * status item, the data-collection consent, the location permissions (with a GPS fix at Dam
     * Square), and the go-online screen with company Canal Cabs (c-canal) and vehicle v-prius
     * picked on their screens. Answers the main screen, in front again, online (drive session
     * ds-1 at the backend) and with its ride lists loaded.
     */
    protected DriveMenuActivity goOnline(DriveMenuActivity main) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        gpsFix(52.3731, 4.8926);
        // The host runs the start commands of the location service that the main screen started.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            mService.onStartCommand(start, 0, 1);
        }
        idle();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_drive_menu_status));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        grantPermissions(main);

        final GoOnlineActivity goOnline = follow(main, GoOnlineActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        goOnline.findViewById(R.id.cv_go_online_company).performClick();
        SelectCompanyActivity companies = follow(goOnline, SelectCompanyActivity.class);
        ListView companyList = companies.findViewById(R.id.lv_select_company);
        waitFor(() -> companyList.getAdapter() != null);
        companyList.performItemClick(null, 0, 0); // Canal Cabs, the first of the driver's companies
        waitFor(companies::isFinishing);
        returnTo(companies, goOnline);
        TextView companyName = goOnline.findViewById(R.id.go_online_textview_company);
        waitFor(() -> "Canal Cabs".contentEquals(companyName.getText()));

        goOnline.findViewById(R.id.select_vehicle_cardview).performClick();
        VehiclesActivity vehicles = follow(goOnline, VehiclesActivity.class);
        RecyclerView vehicleList = vehicles.findViewById(R.id.vehicles_recyclerview); // the personal tab
        waitFor(() -> vehicleList.findViewHolderForAdapterPosition(0) != null);
        vehicleList.findViewHolderForAdapterPosition(0).itemView.performClick(); // v-prius
        returnTo(vehicles, goOnline);
        TextView vehicle = goOnline.findViewById(R.id.tv_select_vehicle_year_make_model);
        waitFor(() -> "2019 Toyota Prius".contentEquals(vehicle.getText()));

        goOnline.findViewById(R.id.b_go_online_vehicle_submit).performClick();
        waitFor(goOnline::isFinishing);
        returnTo(goOnline, main);
        TabLayout tabs = main.findViewById(R.id.tl_drive_menu);
        waitFor(() -> "Canal Cabs".contentEquals(main.getSupportActionBar().getTitle())
                && tabs.getTabAt(0).getText().toString().endsWith(")"));
        return main;
    }

    /**
     * Starts the main screen that the given one asked for, walking through the first-time
     * onboarding; answers the main screen.
     */
    protected static DriveMenuActivity enter(Activity from) {
        DriveMenuActivity main = follow(from, DriveMenuActivity.class);
        if (main.isFinishing()) {
            OnboardActivity onboard = follow(main, OnboardActivity.class);
            for (int page = 0; page < 5; page++) {
                onboard.findViewById(R.id.fl_onboard).performClick();
            }
            main = follow(onboard, DriveMenuActivity.class);
        }
        return main;
    }

    /** Opens Settings through the main screen's menu item. */
    protected static SettingsActivity openSettings(DriveMenuActivity main) {
        Toolbar toolbar = main.findViewById(R.id.tb_lantara);
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_drive_menu_settings));
        return follow(main, SettingsActivity.class);
    }

    /** Goes from the welcome screen to the login screen and submits the email and password. */
    protected static LoginActivity logIn(String email, String password) {
        AuthenticateActivity welcome = launch(AuthenticateActivity.class, null);
        welcome.findViewById(R.id.signin_button).performClick();
        LoginActivity login = follow(welcome, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.b_login_submit).performClick();
        idle();
        return login;
    }

    /** The settings screen's item with the given key (a string resource). */
    protected static Preference preference(SettingsActivity settings, int key) {
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        return fragment.findPreference(settings.getString(key));
    }

    /** Opens Settings from the main screen and clicks the item with the given key; answers the screen it opens. */
    protected static <T extends Activity> T openFromSettings(DriveMenuActivity main, int key, Class<T> type) {
        SettingsActivity settings = openSettings(main);
        preference(settings, key).performClick();
        return follow(settings, type);
    }

    /**
     * Opens the offer of the seeded ride-dam (Dam Square to Amsterdam Centraal, Canal Cabs, due in
     * five minutes) from the main screen's Available tab, as the driver taps its row; the driver
     * must be online with Canal Cabs (goOnline).
     */
    protected static void openAvailableRide(DriveMenuActivity main) throws Exception {
        ViewPager pager = main.findViewById(R.id.vp_drive_menu);
        pager.setCurrentItem(1);
        RecyclerView list = ((DriveMenuActivity.DriveMenuPagerAdapter) pager.getAdapter())
                .getRegisteredFragment(1).getView().findViewById(R.id.drive_menu_recyclerView);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    /**
     * Claims ride-dam through its offer (openAvailableRide, then Accept); answers the ride screen
     * that opens on it.
     */
    protected static RideDetailsActivity acceptRide(DriveMenuActivity main) throws Exception {
        openAvailableRide(main);
        main.findViewById(R.id.b_accept_ride_confirm).performClick();
        // The permission prompts of going online stay listed; the ride screen comes on top.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && shadowOf(main).peekNextStartedActivity().getComponent() != null);
        return follow(main, RideDetailsActivity.class);
    }

    /**
     * Signs rider Rita in at the backend and sends one of its rider-side requests (a POST, as
     * StubBackend's header lists them); answers the backend's JSON reply.
     */
    protected static JsonObject asRider(String path, String body) throws Exception {
        String token = post("/sessions", "{\"email\":\"rita@example.com\",\"password\":\"ride-along-1\"}", null)
                .get("accessToken").getAsString();
        return post(path, body, token);
    }

    /** POSTs the JSON body to the backend, with the access token when given; answers its reply. */
    protected static JsonObject post(String path, String body, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + StubBackend.PORT + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("X-Api-Key", StubBackend.state().get("apiKey").getAsString());
        if (token != null) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Reader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** The backend's record of the ride with the given id. */
    protected static JsonObject backendRide(String id) {
        for (JsonElement ride : StubBackend.state().getAsJsonArray("rides")) {
            if (id.equals(ride.getAsJsonObject().get("id").getAsString())) {
                return ride.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Taps the view once no progress dialog of its screen is showing: the driver can't tap while
     * one covers the screen.
     */
    protected static void tap(Activity screen, View view) throws Exception {
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
                    return false;
                }
            }
            return true;
        });
        view.performClick();
    }

    /**
     * Takes the accepted ride on the given ride screen through its steps with the main action
     * (en route, arrived, picked up, dropped off); answers the charge overview that opens.
     */
    protected static ChargeOverviewActivity completeRide(RideDetailsActivity screen) throws Exception {
        TextView action = screen.findViewById(R.id.b_ride_details_action);
        for (String next : new String[]{"ARRIVED", "PICKED UP", "DROPPED OFF", "Charge"}) {
            tap(screen, action);
            waitFor(() -> next.contentEquals(action.getText()));
        }
        return follow(screen, ChargeOverviewActivity.class);
    }
}
