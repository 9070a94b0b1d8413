/*
 * Exercises drive detection from the driver's side against the backend's drive session and ride
 * flow. The first test turns on power saving, goes online and expects the Zendrive SDK set up, an
 * on-duty TripState tracked by the drive session's id and a power-saver toast. It then turns power
 * saving off, expects a settings change to add no toast, and confirms going offline, after which
 * the SDK is torn down and the driver is off duty. The second test listens for local drive-end
 * broadcasts while it walks an accepted ride through its steps. It checks that each drive ends
 * under the right tracking id and that the ride's drive distance is what the backend stores for
 * the ride.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.model.TripState;
import com.lantara.driver.template.utils.TripManager;
import com.zendrive.sdk.Zendrive;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J36: drive detection (Zendrive) while the driver is online with a company. */
public class ZendriveTest extends AppTest {

    @Test
    public void goingOnlineStartsDriveDetectionAndGoingOfflineStopsIt() throws Exception {
        // The phone saves power, which keeps drives from being detected.
        Context app = RuntimeEnvironment.getApplication();
        // Power saving must be on before going online, so the check made on going online already
        // sees it and raises the toast awaited below.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        DriveMenuActivity main = goOnline(signIn());
        assertTrue(Zendrive.isSDKSetup(app));
        // With no ride yet, the TripState is on duty with both counts 0 and takes the active drive
        // session's id as its tracking id.
        assertEquals(new TripState(true, 0, 0, driveSession().get("id").getAsString()), TripManager.INSTANCE.getState()); // on duty
        waitFor(() -> app.getString(R.string.trip_detection_error_power_saver).equals(ShadowToast.getTextOfLatestToast()));
        // Power saving is turned off: the settings change that follows finds nothing wrong and tells nothing.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);
        // The toast count is taken after power saving is off, so any toast from the settings
        // change below would raise it.
        int toasts = ShadowToast.shownToastCount();
        new DRZendriveBroadcastReceiver().onZendriveSettingsConfigChanged(app, true, false);
        idle();
        // With nothing wrong, the settings change must show no toast at all, not even a different
        // one.
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Tapping the status and confirming the dialog with its positive button takes the driver
        // offline.
        tapStatus(main);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Teardown is polled, since it may finish only after the tap returns.
        waitFor(() -> !Zendrive.isSDKSetup(app));
        // Going offline must also clear the on-duty flag in TripManager's state.
        assertEquals(false, TripManager.INSTANCE.getState().isUserOnDuty());
    }

    @Test
    public void insurancePeriodsFollowTheRideWhoseDriveGivesItsDistance() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        String onDuty = driveSession().get("id").getAsString();
        List<Intent> drives = new ArrayList<>();
        // The receiver is registered before the ride starts, so it sees every drive-end broadcast,
        // and the list keeps them in arrival order.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                drives.add(intent);
            }
        }, new IntentFilter(main.getPackageName() + DRZendriveBroadcastReceiver.ACTION_ZENDRIVE_DRIVE_END_SUFFIX));
        RideDetailsActivity screen = acceptRide(main);
        step(screen, "ARRIVED"); // en route: a drive to the pickup (period 2)
        // After the ARRIVED step the second count is 1 and the tracking id is still the drive
        // session's.
        assertEquals(new TripState(true, 1, 0, onDuty), TripManager.INSTANCE.getState());
        step(screen, "PICKED UP");
        step(screen, "DROPPED OFF"); // passenger in car: the ride's own drive (period 3)
        // Once the passenger is aboard, the third count is 1 and the tracking id switches to the
        // ride's id, "ride-dam".
        assertEquals(new TripState(true, 0, 1, "ride-dam"), TripManager.INSTANCE.getState());
        // Switching tracking ids ends the on-duty drive, so exactly one drive-end broadcast
        // arrives first.
        waitFor(() -> drives.size() == 1);
        // That first drive was tracked under the drive session's id, not the ride's.
        assertEquals(onDuty, drives.get(0).getStringExtra(DRZendriveBroadcastReceiver.EXTRA_TRACKINGID));
        // The two fixes lie about 2.36 km apart in a straight line (0.0191 degrees of latitude,
        // about 2124 m, and 0.0151 degrees of longitude at 52.4 degrees north, about 1026 m). That
        // gap is what lets the ride's drive exceed the 2000 m checked below.
        gpsFix(52.3600, 4.8852);
        gpsFix(52.3791, 4.9003);
        step(screen, "Charge"); // dropped off: on duty again, the ride's drive ends
        // Charging returns the driver to on duty with both counts 0, while the tracking id stays
        // "ride-dam".
        assertEquals(new TripState(true, 0, 0, "ride-dam"), TripManager.INSTANCE.getState());
        // The second drive-end broadcast is the ride's own drive.
        Intent drive = drives.get(1);
        assertEquals("ride-dam", drive.getStringExtra(DRZendriveBroadcastReceiver.EXTRA_TRACKINGID));
        double meters = drive.getDoubleExtra(DRZendriveBroadcastReceiver.EXTRA_DISTANCEMETERS, 0);
        assertTrue(meters > 2000);
        // The backend stores a ride's distance as a rounded int of metres, so it must equal the
        // broadcast distance rounded the same way.
        assertEquals(Math.round(meters), backendRide("ride-dam").get("distance").getAsLong());
    }
}
