package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.support.design.widget.TabLayout;

import com.google.gson.JsonObject;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import org.junit.Test;

import backend.StubBackend;

/** J11: going online with a company and a vehicle. */
public class GoOnlineTest extends AppTest {

    @Test
    public void driverGoesOnlineWithCompanyAndVehicle() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        JsonObject session = StubBackend.state().getAsJsonArray("driveSessions").get(0).getAsJsonObject();
        assertEquals(1, session.get("active").getAsInt());
        assertEquals("c-canal", session.get("company").getAsString());
        assertEquals("v-prius", session.get("vehicle").getAsString());
        // The main screen lists the company's rides: ride-dam due now, ride-zuidas in three hours.
        TabLayout tabs = main.findViewById(R.id.tl_drive_menu);
        assertEquals("My Rides (0)", tabs.getTabAt(0).getText().toString());
        assertEquals("Available (1)", tabs.getTabAt(1).getText().toString());
        assertEquals("Future (1)", tabs.getTabAt(2).getText().toString());
        // The location service runs in the foreground with its notification, which opens the app.
        Notification tracking = shadowOf(mService).getLastForegroundNotification();
        assertEquals(main.getString(R.string.driver_online),
                shadowOf(tracking).getContentTitle().toString());
        assertTrue((shadowOf(tracking.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        // and sends the driver's next fixes to the backend.
        gpsFix(52.3791, 4.9003);
        waitFor(() -> session.has("locationTime"));
        assertEquals("[52.3791,4.9003]", session.get("currentLoc").toString());
    }
}
