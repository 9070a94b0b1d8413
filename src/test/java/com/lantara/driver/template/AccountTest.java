/*
 * Robolectric tests that drive the account flows through the app's own screens against the
 * in-process stub backend set up by AppTest. Each test taps through the welcome, sign-up, login or
 * settings screens, then checks two things: what the screen shows (dialog message, toast, whether
 * it finishes) and what the backend recorded in the users, sessions and resets arrays of
 * StubBackend.state(). The helpers build screen chains with launch and follow, so each step needs
 * the previous screen to have asked for the next one. The pending tests stop a screen before the
 * backend's answer arrives and check that the answer is still handled.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantara.android.shared.dialog.ResetPasswordDialog;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;

/** J2 sign up, J3 log in, J4 reset password, J31 log out: the account jobs, from the welcome screen. */
public class AccountTest extends AppTest {

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        // "long-enough" has 11 characters and is accepted; the short-password test uses "seven-7",
        // which has 7.
        SignupActivity signup = signup("long-enough");
        // The backend answers off the main thread, so waitFor keeps idling the looper until the
        // sign-up screen finishes itself.
        waitFor(signup::isFinishing);
        JsonObject user = null;
        // Looks up the user with the form's email; if none matches, user stays null and the next
        // line throws a NullPointerException rather than failing an assertion.
        for (JsonElement u : StubBackend.state().getAsJsonArray("users")) {
            if ("new@example.com".equals(u.getAsJsonObject().get("email").getAsString())) {
                user = u.getAsJsonObject();
            }
        }
        assertEquals("Nina", user.get("firstName").getAsString());
        // The form's national number 0612345670 with Netherlands +31 is stored without its leading
        // 0 and prefixed with +31.
        assertEquals("+31612345670", user.get("phone").getAsString());
        assertTrue(SessionUtils.hasActiveAccount(signup));
        // enter follows the main screen the sign-up asked for and walks through onboarding when
        // needed; the main screen not finishing means the new driver got in.
        assertFalse(enter(signup).isFinishing());
    }

    @Test
    public void signUpWithShortPasswordShowsInvalidPassword() throws Exception {
        SignupActivity signup = signup("seven-7");
        // The dialog is read right after the single idle in signup, with no waitFor.
        assertEquals(signup.getString(R.string.invalid_password_text), dialogMessage());
        // Still the seeded count: one less than the 4 that signUpLeftWhilePendingStillSignsIn sees
        // after a successful sign-up.
        assertEquals(3, StubBackend.state().getAsJsonArray("users").size());
    }

    @Test
    public void logInSignsInAndOpensMainScreen() throws Exception {
        DriveMenuActivity main = signIn();
        assertFalse(main.isFinishing());
        assertTrue(SessionUtils.hasActiveAccount(main));
        // The sign-in is the only session the backend holds; log-out brings this back to 0.
        assertEquals(1, StubBackend.state().getAsJsonArray("sessions").size());
    }

    /** The driver switches apps while the login is pending: its answer still signs the driver in. */
    @Test
    public void logInLeftWhilePendingStillSignsIn() throws Exception {
        // submitLogIn returns before idling, so the login answer is still pending when the screen
        // is stopped.
        LoginActivity login = submitLogIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        leaveUntilAnswered(login);
        assertFalse(enter(login).isFinishing());
    }

    @Test
    public void signUpLeftWhilePendingStillSignsIn() throws Exception {
        // Unlike signup, fillSignup does not submit, so the click below goes out with no idle and
        // the request stays pending.
        SignupActivity signup = fillSignup("long-enough");
        signup.findViewById(R.id.b_signup_submit).performClick();
        leaveUntilAnswered(signup);
        assertEquals(4, StubBackend.state().getAsJsonArray("users").size());
        assertTrue(SessionUtils.hasActiveAccount(signup));
        // The stopped sign-up screen must still have asked for the main screen.
        follow(signup, DriveMenuActivity.class);
    }

    /**
     * Stops the screen before the backend answers, as Android does when the driver switches apps,
     * and waits for the answer to close it; its progress dialog must be gone.
     */
    static void leaveUntilAnswered(Activity screen) throws Exception {
        // Pause then stop, the order Android uses when the driver leaves the app.
        controller(screen).pause().stop();
        waitFor(screen::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logInWithMalformedEmailShowsInvalidEmail() {
        // The address has no @, and the dialog is checked after logIn's single idle.
        LoginActivity login = logIn("driver.example.com", DRIVER_PASSWORD);
        assertEquals(login.getString(R.string.invalid_email_text), dialogMessage());
    }

    @Test
    public void logInWithWrongPasswordShowsBackendError() throws Exception {
        LoginActivity login = logIn(DRIVER_EMAIL, "wrong-password");
        // Waits until an AlertDialog is the latest dialog; its message is the backend's text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Wrong email or password", dialogMessage());
        // A refused login keeps the login screen open and leaves no account signed in.
        assertFalse(login.isFinishing());
        assertFalse(SessionUtils.hasActiveAccount(login));
    }

    @Test
    public void resetPasswordIsRecordedAndConfirmed() throws Exception {
        LoginActivity login = resetPassword(DRIVER_EMAIL);
        // The reset record and the toast both arrive after the backend answers, so the test waits
        // for both together.
        waitFor(() -> StubBackend.state().getAsJsonArray("resets").size() == 1 && ShadowToast.getLatestToast() != null);
        assertEquals(DRIVER_EMAIL, StubBackend.state().getAsJsonArray("resets").get(0).getAsJsonObject().get("email").getAsString());
        assertEquals(login.getString(R.string.password_reset_email_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordWithMalformedEmailShowsInvalidEmail() {
        // "driver@" has no domain part; no reset may reach the backend.
        LoginActivity login = resetPassword("driver@");
        assertEquals(login.getString(R.string.invalid_email_text), dialogMessage());
        assertEquals(0, StubBackend.state().getAsJsonArray("resets").size());
    }

    @Test
    public void logOutFromSettingsReturnsToWelcomeScreen() throws Exception {
        DriveMenuActivity main = signIn();
        SettingsActivity settings = openSettings(main);
        preference(settings, R.string.dr_pref_log_out_key).performClick();
        // Log out asks for confirmation first; the positive button confirms it.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(settings::isFinishing);
        // The backend's session is deleted as well as the local account.
        assertEquals(0, StubBackend.state().getAsJsonArray("sessions").size());
        assertFalse(SessionUtils.hasActiveAccount(settings));
        follow(settings, AuthenticateActivity.class);
    }

    @Test
    public void logOutWhileOnlineGoesOfflineFirst() throws Exception {
        SettingsActivity settings = openSettings(goOnline(signIn()));
        preference(settings, R.string.dr_pref_log_out_key).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(settings::isFinishing);
        // The drive session that goOnline started is inactive at the backend after log-out.
        assertEquals(0, driveSession().get("active").getAsInt());
        assertEquals(0, StubBackend.state().getAsJsonArray("sessions").size());
        follow(settings, AuthenticateActivity.class);
    }

    /** Fills in the sign-up form from the welcome screen (phone in the Netherlands) and submits it. */
    private static SignupActivity signup(String password) {
        SignupActivity signup = fillSignup(password);
        signup.findViewById(R.id.b_signup_submit).performClick();
        // One idle is enough for local validation dialogs; the backend's answer may still be
        // pending.
        idle();
        return signup;
    }

    /** Fills in the sign-up form from the welcome screen, phone in the Netherlands. */
    private static SignupActivity fillSignup(String password) {
        // A null intent starts the welcome screen as the launcher would.
        AuthenticateActivity welcome = launch(AuthenticateActivity.class, null);
        welcome.findViewById(R.id.signup_button).performClick();
        SignupActivity signup = follow(welcome, SignupActivity.class);
        ((EditText) signup.findViewById(R.id.et_signup_email)).setText("new@example.com");
        ((EditText) signup.findViewById(R.id.et_signup_password)).setText(password);
        ((EditText) signup.findViewById(R.id.et_signup_first_name)).setText("Nina");
        ((EditText) signup.findViewById(R.id.et_signup_last_name)).setText("Newman");
        LantaraPhoneNumberView phone = signup.findViewById(R.id.dr_signup_phone_number_view);
        // The country button opens a list dialog. Every item starting with "Netherlands +31" is
        // clicked, so the last match wins, and with no match the country is left as it was.
        phone.mCountryButton.performClick();
        ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().startsWith("Netherlands +31")) {
                countries.performItemClick(null, i, i);
            }
        }
        // Typed in national form with its trunk 0, after the country is chosen.
        phone.mEditText.setText("0612345670");
        signup.findViewById(R.id.dr_signup_checkbox_privacypolicy).performClick();
        return signup;
    }

    /** Opens the reset dialog from the login screen with the email typed there, and sends it. */
    private static LoginActivity resetPassword(String email) {
        AuthenticateActivity welcome = launch(AuthenticateActivity.class, null);
        welcome.findViewById(R.id.signin_button).performClick();
        LoginActivity login = follow(welcome, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        login.findViewById(R.id.tv_login_forgot_password).performClick();
        // DialogFragment.show commits asynchronously, so the looper must idle before the fragment
        // can be found by its tag.
        idle();
        ResetPasswordDialog dialog = (ResetPasswordDialog) login.getSupportFragmentManager().findFragmentByTag("resetPassword");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return login;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is not showing; it throws if no dialog was ever shown.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
