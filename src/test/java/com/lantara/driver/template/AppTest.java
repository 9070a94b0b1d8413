package com.lantara.driver.template;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import backend.StubBackend;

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

    @Before
    public void startBackend() {
        StubBackend.start();
        StubBackend.reset();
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
}
