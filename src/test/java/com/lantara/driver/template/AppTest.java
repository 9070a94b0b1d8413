package com.lantara.driver.template;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.vehicles.vehicles.VehiclesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import backend.StubBackend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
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
    /** The requests of the app's one queue that are not answered yet. */
    private static final Set<Request<?>> sOpenRequests = ConcurrentHashMap.newKeySet();
    private static final RequestQueue.RequestEventListener sRequestCounter = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            sOpenRequests.add(request);
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            sOpenRequests.remove(request);
        }
    };

    @Before
    public void startBackend() throws Exception {
        // Earlier tests' screens stay registered with the process-wide LocalBroadcastManager: start
        // a new one, so that this test's broadcasts reach this test's screens only.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BaseDriveActivity.sBroadcastManager = null;
        ActivityUtils.setInChat(false); // an earlier test's chat screen was never stopped
        StubBackend.start();
        StubBackend.reset();
        sControllers.clear();
        // The framework's wall clock starts in 1970; a device's shows today (DateUtils.isToday).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The app keeps the drive state in static fields, which outlive a test's Application.
        Application app = RuntimeEnvironment.getApplication();
        DriverUtils.setOffline(app);
        RequestQueue queue = VolleyHelper.getInstance(app).getRequestQueue();
        queue.removeRequestEventListener(sRequestCounter);
        queue.addRequestEventListener(sRequestCounter);
        // The host binds the location service that every driving screen asks for.
        mService = Robolectric.buildService(LantaraService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LantaraService.class), mService.onBind(null));
    }

    /**
     * The app's request queue outlives the test: an answer still on its way would reach this
     * test's screens during the next one.
     */
    @After
    public void cancelRequests() {
        VolleyHelper.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        sOpenRequests.clear();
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

    /** The controller of a screen started by launch or follow, to take it through its lifecycle. */
    protected static ActivityController<?> controller(Activity activity) {
        return sControllers.get(activity);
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
     * Grants the permissions the activity asks for in the system's prompt, as the driver does,
     * prompt after prompt until it asks for no more.
     */
    protected static void grantPermissions(Activity activity) {
        while (answerPermissionPrompt(activity, PackageManager.PERMISSION_GRANTED)) {
            idle();
        }
    }

    /**
     * Answers the system's permission prompt that the activity opened last, as Android delivers
     * the driver's answer; false when no prompt is open.
     */
    protected static boolean answerPermissionPrompt(Activity activity, int result) {
        Intent prompt = shadowOf(activity).peekNextStartedActivity();
        if (prompt == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.getAction())) {
            return false;
        }
        shadowOf(activity).getNextStartedActivity();
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        return true;
    }

    /** A GPS fix at the given place, as the device's location provider reports it. */
    protected static void gpsFix(double lat, double lng) {
        gpsFix(lat, lng, 5);
    }

    /** A GPS fix at the given place, accurate to the given metres. */
    protected static void gpsFix(double lat, double lng, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    /** Taps the main screen's status item (go online or offline). */
    protected static void tapStatus(DriveMenuActivity main) {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_drive_menu_status));
        idle();
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the dialog shown last. */
    protected static void tapDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Opens the go-online screen from the main screen of a signed-in driver, as the driver does:
     * a GPS fix at Dam Square, the status item, Allow on the data-collection consent, and the
     * location permissions granted. Answers the go-online screen with its companies loaded.
     */
    protected GoOnlineActivity openGoOnline(DriveMenuActivity main) throws Exception {
        gpsFix(52.3731, 4.8926);
        // The host runs the start commands of the location service that the main screen started.
        for (Intent start; (start = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
            mService.onStartCommand(start, 0, 1);
        }
        tapStatus(main);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        grantPermissions(main);
        GoOnlineActivity goOnline = follow(main, GoOnlineActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return goOnline;
    }

    /**
     * Picks the company at the given position (0 Canal Cabs, 1 Harbour Taxi) on the company
     * screen opened from the go-online screen, and waits until the go-online screen shows it.
     */
    protected static void pickCompany(GoOnlineActivity goOnline, int position) throws Exception {
        goOnline.findViewById(R.id.cv_go_online_company).performClick();
        SelectCompanyActivity companies = follow(goOnline, SelectCompanyActivity.class);
        ListView list = companies.findViewById(R.id.lv_select_company);
        waitFor(() -> list.getAdapter() != null);
        String name = ((Company) list.getAdapter().getItem(position)).getName();
        list.performItemClick(list.getChildAt(position), position, position);
        waitFor(companies::isFinishing);
        returnTo(companies, goOnline);
        TextView shown = goOnline.findViewById(R.id.go_online_textview_company);
        waitFor(() -> name.contentEquals(shown.getText()) && !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Picks the vehicle in the given row of the vehicles screen's first tab, opened from the
     * go-online screen, and waits until the go-online screen shows it.
     */
    protected static void pickVehicle(GoOnlineActivity goOnline, int position) throws Exception {
        goOnline.findViewById(R.id.select_vehicle_cardview).performClick();
        VehiclesActivity vehicles = follow(goOnline, VehiclesActivity.class);
        RecyclerView list = vehicles.findViewById(R.id.vehicles_recyclerview);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        returnTo(vehicles, goOnline);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Takes the signed-in driver online from the main screen through the app's screens: the
     * go-online screen opened as in openGoOnline, company Canal Cabs (c-canal) and vehicle
     * v-prius picked on their screens, and its go-online button. Answers the main screen, in
     * front again, online (drive session ds-1 at the backend) and with its ride lists loaded.
     */
    protected DriveMenuActivity goOnline(DriveMenuActivity main) throws Exception {
        GoOnlineActivity goOnline = openGoOnline(main);
        pickCompany(goOnline, 0);
        pickVehicle(goOnline, 0);
        goOnline.findViewById(R.id.b_go_online_vehicle_submit).performClick();
        waitFor(goOnline::isFinishing);
        returnTo(goOnline, main);
        TabLayout tabs = main.findViewById(R.id.tl_drive_menu);
        waitFor(() -> "Canal Cabs".contentEquals(main.getSupportActionBar().getTitle())
                && tabs.getTabAt(0).getText().toString().endsWith(")"));
        return main;
    }

    /** Delivers an intent to a running activity, as Android does for a singleTop one. */
    protected static void newIntent(Activity activity, Intent intent) {
        sControllers.get(activity).newIntent(intent);
        idle();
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
        LoginActivity login = submitLogIn(email, password);
        idle();
        return login;
    }

    /** As logIn, but returns as soon as the login is sent, before the app handles anything. */
    protected static LoginActivity submitLogIn(String email, String password) {
        AuthenticateActivity welcome = launch(AuthenticateActivity.class, null);
        welcome.findViewById(R.id.signin_button).performClick();
        LoginActivity login = follow(welcome, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.b_login_submit).performClick();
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
        return call("POST", path, body, signInAt("rita@example.com", "ride-along-1"));
    }

    /** Signs the account in at the backend, as another device does; answers the access token. */
    protected static String signInAt(String email, String password) throws Exception {
        return call("POST", "/sessions", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", null)
                .get("accessToken").getAsString();
    }

    /** Sends a request to the backend, as a client other than the app; answers its JSON reply. */
    protected static JsonObject call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + StubBackend.PORT + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("X-Api-Key", StubBackend.state().get("apiKey").getAsString());
        if (token != null) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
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
     * Taps the view once the app's requests have been answered: the driver taps what the screen
     * shows, not what an answer still on its way is about to change.
     */
    protected static void tapAnswered(View view) throws Exception {
        waitForAnswers();
        view.performClick();
    }

    /** Waits until the app's requests have been answered and the answers handled. */
    protected static void waitForAnswers() throws Exception {
        waitFor(sOpenRequests::isEmpty);
    }

    /** Taps the ride screen's main action and waits for the next step's label. */
    protected static void step(Activity screen, String next) throws Exception {
        TextView action = screen.findViewById(R.id.b_ride_details_action);
        tapAnswered(action);
        waitFor(() -> next.contentEquals(action.getText()));
    }

    /**
     * Takes the accepted ride on the given ride screen through its steps with the main action
     * (en route, arrived, picked up, dropped off); answers the charge overview that opens.
     */
    protected static ChargeOverviewActivity completeRide(RideDetailsActivity screen) throws Exception {
        for (String next : new String[]{"ARRIVED", "PICKED UP", "DROPPED OFF", "Charge"}) {
            step(screen, next);
        }
        return follow(screen, ChargeOverviewActivity.class);
    }

    /** Fills in the open price dialog (a null label leaves it) and presses OK. */
    protected static void price(String label, String amount) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (label != null) {
            ((EditText) dialog.findViewById(R.id.shared_price_label)).setText(label);
        }
        ((EditText) dialog.findViewById(R.id.shared_price_amount)).setText(amount);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the view with the given id on the screen. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The backend's record of the driver's drive session. */
    protected static JsonObject driveSession() {
        return StubBackend.state().getAsJsonArray("driveSessions").get(0).getAsJsonObject();
    }

    /** The driver taps Refresh on the main screen. */
    protected static void refresh(DriveMenuActivity main) {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_drive_menu_refresh));
        idle();
    }
}
