/*
 * Opens settings from the signed-in main screen and clicks its items, checking the screen, app or
 * dialog each leads to and the setting it changes. mSettings holds the open screen and must be set
 * before click, choose, assertOpens or install are used. Outside apps are faked with install; a
 * click whose intent has no handler installed shows a toast instead.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J26: the settings screen, opened from the main screen's menu, and each of its items. */
public class SettingsTest extends AppTest {

    /**
     * Set at the start of each test; every helper below acts on it.
     */
    private SettingsActivity mSettings;

    @Test
    public void itemsOpenTheirScreensAndApps() throws Exception {
        mSettings = openSettings(signIn());
        // Checking the next started activity right after each click ties each intent to its own
        // item.
        assertOpens(R.string.dr_pref_edit_profile_key, EditProfileActivity.class);
        assertOpens(R.string.dr_pref_change_password_key, ChangePasswordActivity.class);
        assertOpens(R.string.dr_pref_drive_history_key, DriveHistoryActivity.class);
        assertOpens(R.string.dr_pref_driver_ratings_key, DriverRatingsActivity.class);
        assertOpens(R.string.dr_pref_view_tutorial_key, OnboardActivity.class);

        click(R.string.dr_pref_log_out_key);
        // Log out asks first; the confirmation's message names the app.
        assertEquals("Log out of " + mSettings.getString(R.string.app_name) + "?", dialogMessage());

        String about = mSettings.getString(R.string.url_about);
        // The about item needs a handler for its URL, so one is installed before clicking.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse(about)));
        assertEquals("About " + mSettings.getString(R.string.app_name),
                preference(mSettings, R.string.dr_pref_about_key).getTitle().toString());
        click(R.string.dr_pref_about_key);
        assertEquals(about, shadowOf(mSettings).getNextStartedActivity().getDataString());

        // Contact us sends a mailto: SENDTO intent, so a mail handler is installed; the mail goes
        // to the contact address with the app name plus Android as subject.
        install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        click(R.string.dr_pref_contact_us_key);
        Intent email = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(mSettings.getString(R.string.email_contact), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(mSettings.getString(R.string.app_name) + " Android", email.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals("1.0", preference(mSettings, R.string.dr_pref_build_version_key).getSummary().toString());
    }

    @Test
    public void preferencesTakeEffect() throws Exception {
        // Online, the location service sends a fix to the backend; the location history lists it.
        DriveMenuActivity main = goOnline(signIn());
        gpsFix(52.3791, 4.9003);
        // A locationTime on the drive session shows the fix reached the backend.
        waitFor(() -> driveSession().has("locationTime"));
        waitForAnswers(); // the service records the upload in the history once answered
        mSettings = openSettings(main);
        click(R.string.dr_pref_location_history_key);
        ListView history = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View row = history.getAdapter().getView(0, null, history);
        // Exactly one entry, the fix just uploaded, shown as latitude, longitude.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("52.3791, 4.9003", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Picks the second directions entry; its summary and the stored provider value are checked
        // next.
        choose(R.string.dr_pref_directions_key, 1);
        assertEquals("Waze", preference(mSettings, R.string.dr_pref_directions_key).getSummary().toString());
        assertEquals("waze", PrefUtils.getMapProvider(mSettings));

        choose(R.string.dr_prefs_theme_key, 1);
        // Choosing the second theme turns night mode on app-wide.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The task is rebuilt under the new theme: Settings on top of the main screen.
        assertEquals(SettingsActivity.class.getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
        // Two activities are started in order, Settings first, then the main screen.
        assertEquals(DriveMenuActivity.class.getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());

        // GPS debugging: the location service now tells of each fix it sends.
        click(R.string.dr_pref_gps_debugging_key);
        // Advancing the clock 30 s makes the location service's next fix due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the next fix is due
        gpsFix(52.3731, 4.8926);
        waitFor(() -> mSettings.getString(R.string.location_update_successful).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aboutWithoutBrowserShowsToast() throws Exception {
        mSettings = openSettings(signIn());
        click(R.string.dr_pref_about_key);
        // No browser was installed here, so the about click starts nothing and shows the
        // no-browser toast.
        assertNull(shadowOf(mSettings).getNextStartedActivity());
        assertEquals(mSettings.getString(R.string.error_no_browser), ShadowToast.getTextOfLatestToast());
    }

    private void click(int key) {
        // Idles so dialogs, toasts and started activities appear before the caller checks them.
        preference(mSettings, key).performClick();
        idle();
    }

    /** Picks the list item at the given position in the list preference's dialog. */
    private void choose(int key, int position) {
        click(key);
        // Clicks an item of the latest alert dialog, the one the preceding click opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    private void assertOpens(int key, Class<? extends Activity> type) {
        click(key);
        // Compares only the class name of the started activity; the intent's extras are not
        // checked.
        assertEquals(type.getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Installs an app that handles the intent. */
    private void install(Intent intent) {
        // A minimal ResolveInfo with a made-up package and class name is enough for the package
        // manager to report a handler.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.handler";
        app.activityInfo.name = "Handler";
        shadowOf(mSettings.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    private static String dialogMessage() {
        // Reads the standard message view of the latest dialog, such as the log-out question.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
