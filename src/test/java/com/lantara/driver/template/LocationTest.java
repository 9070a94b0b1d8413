package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** J35: the location service while the driver is online. */
public class LocationTest extends AppTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The map of the main screen's first tab, shown while that list is empty. */
    private static GoogleMap map(DriveMenuActivity main) {
        ViewPager pager = main.findViewById(R.id.vp_drive_menu);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((DriveMenuActivity.DriveMenuPagerAdapter) pager.getAdapter()).getRegisteredFragment(0)
                .getChildFragmentManager().findFragmentById(R.id.drive_menu_fragment_map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The places the location history lists, newest first. */
    private JsonArray history() {
        JsonArray places = new JsonArray();
        String json = PreferenceManager.getDefaultSharedPreferences(mApp).getString("location_history", "[]");
        JsonParser.parseString(json).getAsJsonArray().forEach(entry -> places.add(entry.getAsJsonObject().get("coordinates")));
        return places;
    }

    /** Lets a second pass: fixes come at most once a second, as the service asks. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fixesMoveTheMapAndReachTheBackendAtTheirPace() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        GoogleMap map = map(main);
        gpsFix(52.3791, 4.9003); // the first fix online is sent at once
        waitFor(() -> history().size() == 1);
        assertEquals("[52.3791,4.9003]", driveSession().get("currentLoc").toString());
        assertEquals(52.3791, map.getCameraPosition().target.latitude, 1e-9);
        later();
        gpsFix(52.3800, 4.9003); // 100 m on, soon after: the map follows, the backend waits (15 s or 500 m)
        assertEquals(52.3800, map.getCameraPosition().target.latitude, 1e-9);
        later();
        gpsFix(52.3900, 4.9003, 150); // too inaccurate: dropped
        assertEquals(52.3800, map.getCameraPosition().target.latitude, 1e-9);
        later();
        gpsFix(52.3850, 4.9003); // 650 m on: sent
        waitFor(() -> history().size() == 2);
        assertEquals("[[52.385,4.9003],[52.3791,4.9003]]", history().toString());
        assertEquals("[52.385,4.9003]", driveSession().get("currentLoc").toString());
    }

    @Test
    public void missingPermissionOrLocationSettingMakesTheAppAsk() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        // In the system's settings the driver takes back background location and turns GPS off,
        // then comes back to the app, whose location service starts again.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SettingsActivity settings = openSettings(main);
        settings.finish();
        returnTo(settings, main);
        for (Intent start; (start = shadowOf(mApp).getNextStartedService()) != null; ) {
            mService.onStartCommand(start, 0, 2);
        }
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        grantPermissions(main);
        // Then the app asks for the location setting; the driver turns GPS on and comes back.
        ShadowActivity.IntentForResult asked;
        do {
            asked = shadowOf(main).getNextStartedActivityForResult();
        } while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(asked.intent.getAction()));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        waitFor(() -> history().size() == 1); // the last fix, sent again once allowed
        later();
        gpsFix(52.3579, 4.8816); // Museumplein, 2 km off: sent
        waitFor(() -> "[52.3579,4.8816]".equals(driveSession().get("currentLoc").toString()));
    }

    @Test
    public void setOfflineAtTheBackendTheAppGoesOffline() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        assertEquals(main.getString(R.string.driver_online),
                shadowOf(shadowOf(mService).getLastForegroundNotification()).getContentTitle());
        // The driver's other device goes offline; the next fix sent is refused (4003).
        call("DELETE", "/drivesessions/current", null, signInAt(DRIVER_EMAIL, DRIVER_PASSWORD));
        gpsFix(52.3791, 4.9003);
        waitFor(main::isFinishing);
        DriveMenuActivity restarted = follow(main, DriveMenuActivity.class);
        waitFor(() -> shadowOf(mService).isForegroundStopped());
        assertEquals(main.getString(R.string.app_name), restarted.getSupportActionBar().getTitle());
        assertTrue(shadowOf(restarted).getOptionsMenu().findItem(R.id.action_drive_menu_status).getTitle().toString()
                .equals(main.getString(R.string.go_online_title)));
    }
}
