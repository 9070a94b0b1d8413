/*
 * Tests adding a vehicle from the vehicles screen, reached by signing in, opening the go-online
 * screen and picking the first company. openAddVehicle fills the form's text fields and pickers;
 * takePhoto stands in for a camera app by writing a JPEG to the output URI of the capture intent
 * and delivering its result. The go-online and vehicles screens are kept in fields so that
 * returnTo can bring them back in order once a screen finishes. The tests check the screens and
 * the backend's vehicles and uploads arrays.
 */
package com.lantara.driver.template;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantara.driver.template.vehicles.addVehicle.AddVehicleActivity;
import com.lantara.driver.template.vehicles.vehicles.VehiclesActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Map;

import backend.StubBackend;

/** J10: adding a vehicle with its photo from the vehicles screen. */
public class AddVehicleTest extends AppTest {

    /**
     * Set by openAddVehicle; vehiclesThatFailToLoadLeaveTheListShown sets only mGoOnline and
     * leaves mVehicles unset.
     */
    private GoOnlineActivity mGoOnline;
    private VehiclesActivity mVehicles;

    private AddVehicleActivity openAddVehicle() throws Exception {
        mGoOnline = openGoOnline(signIn());
        // Position 0 is Canal Cabs.
        pickCompany(mGoOnline, 0);
        mGoOnline.findViewById(R.id.select_vehicle_cardview).performClick();
        mVehicles = follow(mGoOnline, VehiclesActivity.class);
        mVehicles.findViewById(R.id.fab_select_vehicle).performClick();
        AddVehicleActivity add = follow(mVehicles, AddVehicleActivity.class);
        ((EditText) add.findViewById(R.id.et_add_vehicle_make)).setText("Tesla");
        ((EditText) add.findViewById(R.id.et_add_vehicle_model)).setText("Model 3");
        ((EditText) add.findViewById(R.id.et_add_vehicle_license)).setText("TS-333-X");
        // Year takes list item 3; colour and type take item 0.
        pick(add, R.id.tv_add_vehicle_year, 3);
        pick(add, R.id.tv_add_vehicle_color, 0);
        pick(add, R.id.tv_add_vehicle_type, 0);
        // Seats opens a dialog confirmed with its positive button rather than a plain list.
        touch(add, R.id.tv_add_vehicle_seats);
        tapDialog(BUTTON_POSITIVE);
        return add;
    }

    private static void touch(Activity activity, int field) {
        // The picker fields respond to a touch-up event, sent here at 0,0 with zero times and meta
        // state; the looper then idles so the dialog appears.
        activity.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** Touches the field and picks the item at the given position from the list it shows. */
    private static void pick(Activity activity, int field, int item) {
        touch(activity, field);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** Opens the camera from the photo button, a camera app being installed; answers its capture request. */
    private static Intent openCamera(AddVehicleActivity add) {
        // FileProvider keeps the folders of an earlier test's app, whose data folder was another.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A resolver for ACTION_IMAGE_CAPTURE makes the capture intent resolve to a fake camera
        // package.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(add.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        add.findViewById(R.id.add_vehicle_cardview_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // The app asks for permissions before starting the capture, so the capture intent is only
        // next after they are granted.
        grantPermissions(add);
        Intent capture = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }

    /** Takes a photo with the camera; it comes from the camera app through the app's FileProvider. */
    private static void takePhoto(AddVehicleActivity add) throws Exception {
        Intent capture = openCamera(add);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = add.getContentResolver().openOutputStream(output)) {
            // Acts as the camera by writing a 640x480 RGB_565 bitmap as a quality-90 JPEG to the
            // app's FileProvider URI.
            Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Null result data, as a camera that wrote to EXTRA_OUTPUT returns.
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void vehicleWithCameraPhotoIsAddedAndPicked() throws Exception {
        AddVehicleActivity add = openAddVehicle();
        takePhoto(add);
        assertEquals(View.VISIBLE, add.findViewById(R.id.iv_add_vehicle_photo).getVisibility());

        add.findViewById(R.id.add_vehicle_button_submit).performClick();
        waitFor(add::isFinishing);
        // The add screen finishes back to the vehicles screen, which then finishes back to
        // go-online, so returnTo runs in that order.
        returnTo(add, mVehicles);
        returnTo(mVehicles, mGoOnline);
        TextView shown = mGoOnline.findViewById(R.id.tv_select_vehicle_year_make_model);
        // The year precedes make and model in this label, so only the ending is checked.
        waitFor(() -> shown.getText().toString().endsWith(" Tesla Model 3"));
        JsonArray vehicles = StubBackend.state().getAsJsonArray("vehicles");
        // The new vehicle is the last one in the backend's array.
        JsonObject added = vehicles.get(vehicles.size() - 1).getAsJsonObject();
        assertEquals("TS-333-X", added.get("licensePlate").getAsString());
        // The photo name is built from the vehicle's own id, e.g. id 42 gives a name ending in
        // carphoto-42.jpg.
        assertTrue(added.get("photo").getAsString().endsWith("carphoto-" + added.get("id").getAsString() + ".jpg"));
        // The vehicles screen lists it with the driver's own.
        mGoOnline.findViewById(R.id.select_vehicle_cardview).performClick();
        RecyclerView personal = follow(mGoOnline, VehiclesActivity.class).findViewById(R.id.vehicles_recyclerview);
        // Waits for three rows once the list has loaded.
        waitFor(() -> personal.getAdapter().getItemCount() == 3);
    }

    @Test
    public void cancelledCaptureKeepsTheEarlierPhoto() throws Exception {
        AddVehicleActivity add = openAddVehicle();
        takePhoto(add);
        // A second capture is cancelled; the first photo must still be the one uploaded.
        shadowOf(add).receiveResult(openCamera(add), Activity.RESULT_CANCELED, null);
        idle();
        add.findViewById(R.id.add_vehicle_button_submit).performClick();
        waitFor(add::isFinishing);
        JsonArray uploads = StubBackend.state().getAsJsonArray("uploads");
        // Exactly one upload, holding a non-empty file.
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).getAsJsonObject().get("size").getAsInt() > 0);
    }

    @Test
    public void vehicleSubmittedBeforeLeavingIsAddedOnce() throws Exception {
        AddVehicleActivity add = openAddVehicle();
        // Taken before the click, so the same controller stops and restarts the screen.
        ActivityController<?> screen = controller(add);
        add.findViewById(R.id.add_vehicle_button_submit).performClick();
        // The driver switches to another app before the answer is handled, then comes back.
        screen.pause().stop();
        // The answer is handled while the screen is stopped.
        waitForAnswers();
        screen.restart().resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(add.isFinishing());
        // 5 seeded plus 1, so the vehicle was stored only once despite the stop and restart.
        assertEquals(6, StubBackend.state().getAsJsonArray("vehicles").size());
    }

    @Test
    public void vehiclesThatFailToLoadLeaveTheListShown() throws Exception {
        mGoOnline = openGoOnline(signIn());
        pickCompany(mGoOnline, 0);
        // The vehicles request fails while the backend is down.
        StubBackend.stop(); // the network is gone
        try {
            mGoOnline.findViewById(R.id.select_vehicle_cardview).performClick();
            VehiclesActivity vehicles = follow(mGoOnline, VehiclesActivity.class);
            waitForAnswers();
            assertEquals(View.VISIBLE, vehicles.findViewById(R.id.vehicles_recyclerview).getVisibility());
        } finally {
            // Restarted even when an assertion above fails.
            StubBackend.start();
        }
    }

    @Test
    public void vehicleWithoutModelIsRefused() throws Exception {
        AddVehicleActivity add = openAddVehicle();
        ((EditText) add.findViewById(R.id.et_add_vehicle_model)).setText("");
        add.findViewById(R.id.add_vehicle_button_submit).performClick();
        idle();
        // The refusal is a dialog whose title is read from R.id.alertTitle.
        assertEquals(add.getString(R.string.missing_information_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(add.isFinishing());
        // Still the 5 seeded vehicles.
        assertEquals(5, StubBackend.state().getAsJsonArray("vehicles").size());
    }
}
