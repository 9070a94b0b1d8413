/*
 * Runs the driver settings screen. It inflates the preference list, sends clicks to other screens,
 * the browser, an email app or a location history dialog, and drives logout. Logout goes
 * promptLogout, then doGoOffline if the drive session is online, then doLogout, which clears the
 * stored auth data and user and restarts at the login screen. doGoOffline and doLogout share one
 * progress dialog field. A shared-preference listener, live only between onResume and onPause,
 * refreshes the directions summary and reapplies the theme. Every network request is tagged with
 * this fragment, and onStop cancels all of them.
 */
package com.lantara.driver.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v14.preference.PreferenceFragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.util.SystemUtils;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.adapter.LocationUpdateAdapter;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.model.LocationUpdate;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.ThemeUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {
    private final String TAG = LogUtils.makeLogTag(SettingsFragment.class);

    /**
     * Default SharedPreferences key whose value the location history handler reads as a JSON array
     * of LocationUpdate objects; an absent key is read as an empty string.
     */
    public final static String KEY_LOCATION_HISTORY = "location_history";

    /**
     * Holds the spinner for whichever request is in flight. doGoOffline and doLogout each replace
     * it with a new dialog, and the go-offline success path dismisses its own dialog before
     * doLogout shows the next one.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated before any findPreference call. None of the results below are
        // null-checked, so each key looked up here must exist in pref_settings.
        addPreferencesFromResource(R.xml.pref_settings);

        Resources resources = getResources();
        Preference editProfilePreference = findPreference(resources.getString(R.string.dr_pref_edit_profile_key));
        // Each Intent is built once, when the preferences are created, and reused on every click;
        // returning true from the listener marks the click as handled.
        final Intent editProfileIntent = new Intent(getActivity(), EditProfileActivity.class);
        editProfilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(editProfileIntent);
                return true;
            }
        });

        Preference changePasswordPreference = findPreference(resources.getString(R.string.dr_pref_change_password_key));
        final Intent changePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
        changePasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(changePasswordIntent);
                return true;
            }
        });

        Preference logoutPreference = findPreference(resources.getString(R.string.dr_pref_log_out_key));
        logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                promptLogout();
                return true;
            }
        });

        Preference driveHistoryPreference = findPreference(resources.getString(R.string.dr_pref_drive_history_key));
        final Intent driveHistoryIntent = new Intent(getActivity(), DriveHistoryActivity.class);
        driveHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(driveHistoryIntent);
                return true;
            }
        });

        Preference driverRatingsPreference = findPreference(resources.getString(R.string.dr_pref_driver_ratings_key));
        final Intent driverRatingsIntent = new Intent(getActivity(), DriverRatingsActivity.class);
        driverRatingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(driverRatingsIntent);
                return true;
            }
        });

        Preference viewTutorialPreference = findPreference(resources.getString(R.string.dr_pref_view_tutorial_key));
        final Intent tutorialIntent = new Intent(getActivity(), OnboardActivity.class);
        viewTutorialPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(tutorialIntent);
                return true;
            }
        });

        Preference aboutPreference = findPreference(resources.getString(R.string.dr_pref_about_key));
        // The About title is a format string filled with the app name, so it reads correctly for
        // whichever app name the build carries.
        aboutPreference.setTitle(resources.getString(R.string.dr_pref_about_client_label, resources.getString(R.string.app_name)));
        Uri aboutUrl = Uri.parse(getString(R.string.url_about));
        final Intent aboutIntent = new Intent(Intent.ACTION_VIEW, aboutUrl);
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clicks can arrive after the fragment detaches; returning false leaves the click
                // unhandled instead of using a null activity.
                if (getActivity() == null) {
                    return false;
                }

                // resolveActivity returns null when no app can open the URL. Starting an intent
                // with no handler throws ActivityNotFoundException, so a toast is shown instead.
                if (aboutIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(aboutIntent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_no_browser), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        Preference contactUsPreference = findPreference(resources.getString(R.string.dr_pref_contact_us_key));
        // Built once by getEmailIntent with the contact address and an app-name subject.
        final Intent emailIntent = getEmailIntent(resources.getString(R.string.email_contact), resources.getString(R.string.app_name));
        contactUsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference)
            {
                // When no installed app handles mailto, the click is still reported as handled but
                // nothing visible happens.
                if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
                return true;
            }
        });

        Preference buildVersionPreference = findPreference(resources.getString(R.string.dr_pref_build_version_key));
        String version = SystemUtils.GetPackageVersion(getActivity().getPackageManager(), getActivity().getPackageName());
        // The summary from the XML stays in place when the version lookup yields an empty string.
        if (version.length() > 0) {
            buildVersionPreference.setSummary(version);
        }

        Preference viewLocationHistoryPreference = findPreference(resources.getString(R.string.dr_pref_location_history_key));
        viewLocationHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() == null) {
                    return false;
                }

                // An empty string is the default when no history has been saved; Gson then yields
                // null, as the comment below notes.
                String jsonArrayLocationUpdates = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_LOCATION_HISTORY, "");

                Gson gson = new Gson();
                // Gson builds an ArrayList for a Collection type, which is what lets the assignment
                // below hold. When nothing has been stored yet, fromJson returns null, and the
                // null check further down shows the "not available" message instead.
                Type collectionType = new TypeToken<Collection<LocationUpdate>>(){}.getType();
                ArrayList<LocationUpdate> arrLocationUpdates = gson.fromJson(jsonArrayLocationUpdates, collectionType);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.location_history_title))
                        .setPositiveButton(android.R.string.ok, null);

                // A stored empty array "[]" parses to a list of size 0 and takes the same
                // not-available branch as missing data.
                if (arrLocationUpdates != null && arrLocationUpdates.size() > 0) {
                    ListAdapter adapter = new LocationUpdateAdapter(getActivity(), arrLocationUpdates);
                    // The adapter fills the dialog with one row per stored update; passing a null
                    // item listener means the rows only display data.
                    builder.setAdapter(adapter, null);
                } else {
                    builder.setMessage(getString(R.string.location_history_not_available));
                }
                builder.show();
                return true;
            }
        });

        // Only the directions preference gets a live summary. It is bound here for the initial
        // value and rebound in onSharedPreferenceChanged.
        bindPreferenceSummaryToValue(findPreference(resources.getString(R.string.dr_pref_directions_key)));
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and removed in onPause, so theme and directions changes are handled only
        // while the screen is in front.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Checks the current ride first. While its status equals InProgress, the dialog has a title
     * and message but no buttons, so logout is impossible until the ride ends. Otherwise the
     * confirm button picks the path from the drive session state.
     */
    protected void promptLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (DriverUtils.getRide(getActivity()) != null && DriverUtils.getRide(getActivity()).getStatus().equals(Ride.RideStatus.InProgress.getValue())) {
            builder.setTitle(getString(R.string.unable_to_logout_title))
                    .setMessage(getString(R.string.unable_to_logout_message));
        } else {
            builder.setTitle(getString(R.string.log_out).concat(getString(R.string.symbol_question)))
                    .setMessage(getString(R.string.log_out_message, getString(R.string.app_name)))
                    .setPositiveButton(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // An online drive session is taken offline on the server first;
                            // doGoOffline then calls doLogout on success. Without an online
                            // session, logout runs directly.
                            if (DriverUtils.getDriveSession(getActivity()) != null && DriverUtils.isDriveSessionOnline(DriverUtils.getDriveSession(getActivity()))) {
                                doGoOffline();
                            } else {
                                doLogout();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    private void doGoOffline() {
        // Does nothing when the fragment is detached or not resumed, so no dialog is shown on a
        // hidden screen. The same guard applies when doLogout is later called from the go-offline
        // success path.
        if (getActivity() == null || !isResumed()) {
            return;
        }

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        // The progress dialog is passed to the session check. The request below is built only
        // inside onSessionValid, so it carries the access token that SessionUtils holds at that
        // point.
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }

                // setTag(this) on the request lets onStop cancel it through cancelAll(this).
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGoOfflineRequest(
                        SessionUtils.getAccessToken(getActivity()),
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object object) {
                                if (getActivity() == null) {
                                    return;
                                }

                                // The order matters. The spinner is dismissed, the local driver
                                // state is set offline and the event is tracked before doLogout
                                // shows its own spinner and sends the logout request.
                                mProgressDialog.dismiss();
                                DriverUtils.setOffline(getActivity());
                                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_driver_went_offline));
                                doLogout();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) {
                                    return;
                                }

                                mProgressDialog.dismiss();
                                // When going offline fails, the error goes to ErrorHelper with a
                                // DriverError and logout is not attempted, so the user stays
                                // signed in.
                                ErrorHelper.handleError(getActivity(), error, new DriverError());
                            }
                        }
                ).setTag(SettingsFragment.this));
            }
        });
    }

    private void doLogout() {
        if (getActivity() == null || !isResumed()) {
            return;
        }

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildLogoutRequest(
                        SessionUtils.getAccessToken(getActivity()),
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object object) {
                                if (getActivity() == null) {
                                    return;
                                }

                                mProgressDialog.dismiss();
                                // Local auth data and user are cleared only after the server
                                // accepts the logout; on failure both stay in place.
                                SessionUtils.invalidateAuthData(getActivity());
                                UserUtils.invalidateUser(getActivity());

                                Intent intent = new Intent(getActivity(), AuthenticateActivity.class);
                                // CLEAR_TASK together with NEW_TASK drops every activity in the
                                // current task, so Back from the login screen cannot return to
                                // settings.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) {
                                    return;
                                }

                                mProgressDialog.dismiss();
                                ErrorHelper.handleError(getActivity(), error, new DriverError());
                            }
                        }
                ).setTag(SettingsFragment.this));
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Fires after a value is saved. A directions change rebinds its summary from the stored
        // value; a theme change restarts the settings screens.
        if (key.contentEquals(getString(R.string.dr_pref_directions_key))) {
            bindPreferenceSummaryToValue(findPreference(getString(R.string.dr_pref_directions_key)));
        } else if (key.equals(getString(R.string.dr_prefs_theme_key))) {
            // Skipped when the fragment is not in front, so no activities are launched from the
            // background.
            if (!this.isResumed()) {
                return;
            }

            // Applies the newly chosen theme before restarting the screens.
            ThemeUtils.setDefaultTheme(getActivity());

            Intent upIntent = new Intent(getActivity(), SettingsActivity.class);
            // Rebuilds the task as the declared parent stack of SettingsActivity plus a fresh
            // SettingsActivity, so every screen in the stack is recreated and picks up the new
            // theme.
            TaskStackBuilder.create(getActivity())
                    .addParentStack(SettingsActivity.class)
                    .addNextIntent(upIntent)
                    .startActivities();
        }
    }

    /**
     * Binds the preference's summary to its value and keeps it
     * updated when the value changes.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);

        // Set the summary immediately from the preference's
        // current value.
        setPreferenceSummary(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    /**
     * Only ListPreference summaries are handled; any other preference type is left unchanged. The
     * value is compared as a string with the entry values, and the matching display entry becomes
     * the summary. For example, a value equal to the second entry value gives index 1, so the
     * summary shows the second entry.
     */
    private void setPreferenceSummary(Preference preference, Object value) {
        String stringValue = value.toString();
        String key = preference.getKey();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the value matches no entry value (for example an empty string from
            // an unset preference); the summary then stays as it was.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            if (index >= 0)
                preference.setSummary(listPreference.getEntries()[index]);
        }
    }

    /**
     * Called before the new value is saved; returning true lets it persist. The summary is set
     * here from the incoming value, and onSharedPreferenceChanged sets it again after the save.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        setPreferenceSummary(preference, value);
        return true;
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The recipient goes
     * in EXTRA_EMAIL as an array, and the subject is the app name followed by " Android".
     */
    private Intent getEmailIntent(String emailTo, String appName) {
        return new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo})
                .putExtra(Intent.EXTRA_SUBJECT, appName + " Android");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels every queued or running request tagged with this fragment, so their callbacks do
        // not run after the screen stops. The queue is checked for null first.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
