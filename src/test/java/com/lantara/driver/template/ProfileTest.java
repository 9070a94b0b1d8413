/*
 * Drives the profile and password screens, opened from settings, against the stub backend, and
 * checks both what the screen shows and what the backend holds. Each test signs in and opens its
 * screen with openFromSettings. Profile tests enter values through fill and read the stored driver
 * back through user(). Password tests enter values through fillChangePassword, and use
 * changePassword when the request should simply run. The photo test feeds a generated JPEG through
 * a faked gallery result, so no image file is needed.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import backend.StubBackend;

/** J27 edit the profile and its photo, J28 change the password: from the settings screen. */
public class ProfileTest extends AppTest {

    /**
     * A full round trip: a picked photo is uploaded and shown, edited fields reach the backend
     * with the phone in international form, and reopening the screen shows the saved values as
     * typed.
     */
    @Test
    public void profileAndPhotoAreSavedAndShown() throws Exception {
        DriveMenuActivity main = signIn();
        EditProfileActivity edit = openFromSettings(main, R.string.dr_pref_edit_profile_key, EditProfileActivity.class);

        // The photo, picked in the gallery app, which answers with the picture's content address.
        edit.findViewById(R.id.fl_edit_profile_photo_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Clicking the dialog's second item starts the picker; capturing that intent lets the
        // result below answer the same request.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The JPEG is registered under the content URI before the result arrives, so the screen
        // can open that stream when it reads the picked picture.
        shadowOf(edit.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg()));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The upload is asynchronous, so the checks wait until the locally stored user has a
        // photo.
        waitFor(() -> UserUtils.getUser(edit).getPhoto() != null);
        assertEquals(edit.getString(R.string.photo_added), ShadowToast.getTextOfLatestToast());
        // The photo reference kept locally must equal the one the backend holds.
        assertEquals(user().get("photo").getAsString(), UserUtils.getUser(edit).getPhoto());
        // A BitmapDrawable in the view shows the picture was decoded and displayed, not only
        // stored.
        assertTrue(((ImageView) edit.findViewById(R.id.iv_edit_profile_photo)).getDrawable() instanceof BitmapDrawable);

        fill(edit, "Danielle", "Drover", "dani@example.com", "06 11223344");
        edit.findViewById(R.id.b_edit_profile_save).performClick();
        // Waiting on isFinishing lets the save request complete before the toast and the backend
        // are checked.
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        JsonObject user = user();
        // The phone is typed in local form but stored with its country code: the leading 0 of "06
        // 11223344" becomes +31, giving +31611223344.
        assertEquals("Danielle Drover dani@example.com +31611223344", user.get("firstName").getAsString() + " "
                + user.get("lastName").getAsString() + " " + user.get("email").getAsString() + " " + user.get("phone").getAsString());

        // A fresh screen from the same main activity, so the values shown come from the saved
        // user, not the first screen's fields.
        EditProfileActivity again = openFromSettings(main, R.string.dr_pref_edit_profile_key, EditProfileActivity.class);
        assertEquals("Danielle", text(again, R.id.et_edit_profile_first_name_value));
        assertEquals("dani@example.com", text(again, R.id.et_edit_profile_email_value));
        // The phone view gives the number back in the local form it was typed in, not the stored
        // international one.
        assertEquals("06 11223344", ((LantaraPhoneNumberView) again.findViewById(R.id.dr_edit_profile_phone_number_view)).getPhone());
    }

    /**
     * "06 1122" has too few digits, so saving must stop at validation: a toast, the screen still
     * open, and neither the backend nor the local user changed.
     */
    @Test
    public void invalidPhoneSavesNothing() throws Exception {
        EditProfileActivity edit = openFromSettings(signIn(), R.string.dr_pref_edit_profile_key, EditProfileActivity.class);
        fill(edit, "Danielle", "Drover", "dani@example.com", "06 1122");
        edit.findViewById(R.id.b_edit_profile_save).performClick();
        // idle rather than waitFor, since nothing should finish; it only lets pending work run
        // before the checks.
        idle();
        assertEquals(edit.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The backend keeps its seeded first name and the sign-in email, and the locally stored
        // user keeps its first name too.
        assertEquals("Dana", user().get("firstName").getAsString());
        assertEquals(DRIVER_EMAIL, user().get("email").getAsString());
        assertEquals("Dana", UserUtils.getUser(edit).getFirstName());
    }

    /** A driver stored without a last name and phone, as the screen allows, fills them in. */
    @Test
    public void missingLastNameAndPhoneAreSaved() throws Exception {
        // The fields are removed from the backend's driver before signing in, so the app signs in
        // with a user lacking them.
        user().remove("lastName");
        user().remove("phone");
        user().remove("phoneFormatted");
        EditProfileActivity edit = openFromSettings(signIn(), R.string.dr_pref_edit_profile_key, EditProfileActivity.class);
        fill(edit, "Dana", "Drover", DRIVER_EMAIL, "06 11223344");
        edit.findViewById(R.id.b_edit_profile_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Drover +31611223344", user().get("lastName").getAsString() + " " + user().get("phone").getAsString());
    }

    /**
     * Saving is clicked here rather than through changePassword, so AccountTest.leaveUntilAnswered
     * decides what happens while the request is pending; the toast and the new stored password
     * must still follow.
     */
    @Test
    public void passwordChangeLeftWhilePendingIsStillConfirmed() throws Exception {
        ChangePasswordActivity change = fillChangePassword("drive-safer-2", "drive-safer-2");
        change.findViewById(R.id.b_change_password_save).performClick();
        AccountTest.leaveUntilAnswered(change);
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // The stub backend keeps the current password under _password, so this shows the change
        // reached it.
        assertEquals("drive-safer-2", user().get("_password").getAsString());
    }

    @Test
    public void changedPasswordSignsIn() throws Exception {
        // After a successful change the screen finishes; signing in with the new password then
        // shows the backend accepts it.
        ChangePasswordActivity change = changePassword("drive-safer-2", "drive-safer-2");
        waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());

        LoginActivity login = logIn(DRIVER_EMAIL, "drive-safer-2");
        waitFor(login::isFinishing);
        assertTrue(SessionUtils.hasActiveAccount(login));
    }

    @Test
    public void unmatchedConfirmationIsRefused() throws Exception {
        // A confirmation that differs from the new password brings up an alert, keeps the screen
        // open after OK, and leaves the backend's password unchanged.
        ChangePasswordActivity change = changePassword("drive-safer-2", "drive-safer-3");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(change.getString(R.string.invalid_password_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(change.isFinishing());
        assertEquals(DRIVER_PASSWORD, user().get("_password").getAsString());
    }

    /**
     * Fills the form, taps save and idles once; callers wait for any later result themselves.
     */
    private static ChangePasswordActivity changePassword(String newPassword, String confirmation) throws Exception {
        ChangePasswordActivity change = fillChangePassword(newPassword, confirmation);
        change.findViewById(R.id.b_change_password_save).performClick();
        idle();
        return change;
    }

    private static ChangePasswordActivity fillChangePassword(String newPassword, String confirmation) throws Exception {
        // Each call signs in afresh and enters the known current password, so only the new
        // password and its confirmation vary between tests.
        ChangePasswordActivity change = openFromSettings(signIn(), R.string.dr_pref_change_password_key, ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.et_change_password_current)).setText(DRIVER_PASSWORD);
        ((EditText) change.findViewById(R.id.et_change_password_new)).setText(newPassword);
        ((EditText) change.findViewById(R.id.et_change_password_confirm)).setText(confirmation);
        return change;
    }

    /**
     * Three fields are plain EditTexts; the phone is set on the phone view's mEditText directly.
     */
    private static void fill(EditProfileActivity edit, String first, String last, String email, String phone) {
        ((EditText) edit.findViewById(R.id.et_edit_profile_first_name_value)).setText(first);
        ((EditText) edit.findViewById(R.id.et_edit_profile_last_name_value)).setText(last);
        ((EditText) edit.findViewById(R.id.et_edit_profile_email_value)).setText(email);
        ((LantaraPhoneNumberView) edit.findViewById(R.id.dr_edit_profile_phone_number_view)).mEditText.setText(phone);
    }

    /** The driver as the backend holds them. */
    private static JsonObject user() {
        // Takes the first entry of the stub backend's users array, which these tests treat as the
        // signed-in driver.
        return StubBackend.state().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private static byte[] jpeg() throws Exception {
        // Encodes a blank 640 by 480 RGB image as JPEG in memory, a real picture for the app to
        // decode.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
