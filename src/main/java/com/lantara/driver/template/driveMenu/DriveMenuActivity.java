/*
 * Shows a driver's rides in three swipeable tabs (accepted, available and future), with a toolbar
 * action that switches the driver between online and offline. Menu actions, local broadcasts and
 * fragment callbacks all end in updatePagerFragment, which asks only the page on screen to
 * re-render or reload. The cached drive session, mDriveSession, decides the status action, the tab
 * counts, the toolbar title, Zendrive tracking and whether the location service runs in the
 * foreground. Selecting a ride opens ride details, the charge overview or an accept dialog, and a
 * successful result from either activity offers to go offline. The receiver is registered in
 * onResume and unregistered in onPause, and Volley requests tagged with this activity are
 * cancelled in onStop.
 */
package com.lantara.driver.template.driveMenu;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.RideQueue;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.dialog.ProfileDialog;
import com.lantara.android.shared.util.DeepLinkUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.PackageUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.AcceptRideDialog;
import com.lantara.driver.template.BaseDriveActivity;
import com.lantara.driver.template.BaseDriveFragment;
import com.lantara.driver.template.ChargeOverviewActivity;
import com.lantara.driver.template.EditProfileActivity;
import com.lantara.driver.template.OnboardActivity;
import com.lantara.driver.template.R;
import com.lantara.driver.template.RideDetailsActivity;
import com.lantara.driver.template.RideDetailsFragment;
import com.lantara.driver.template.SettingsActivity;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.utils.PrefUtils;
import com.zendrive.sdk.Zendrive;
import com.zendrive.sdk.ZendriveOperationCallback;
import com.zendrive.sdk.ZendriveOperationResult;

import io.fabric.sdk.android.Fabric;

/**
 * Serves as the callback target for the profile dialog, the accept-ride dialog, the ride-details
 * fragment and the pager's DriveMenuFragments, so those components report back here and do not
 * touch the pager themselves.
 */
public class DriveMenuActivity extends BaseDriveActivity implements ProfileDialog.Callback, AcceptRideDialog.Callbacks, RideDetailsFragment.Callbacks, DriveMenuFragment.Callbacks {

    /**
     * Request code for RideDetailsActivity; onActivityResult treats it and 5000, the
     * charge-overview code, the same way on RESULT_OK.
     */
    public static final int REQUEST_RIDE = 0;

    private static final String TAG = LogUtils.makeLogTag(DriveMenuActivity.class);
    private static final String DIALOG_GO_OFFLINE = "go_offline";

    private DriveMenuPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Cached copy of the stored session, reloaded only in onPrepareOptionsMenu and
     * onGotDriveSession; toggleDriveSessionStatus and getTabTitle read this cache, so they see the
     * state as of the last reload.
     */
    private DriveSessionNoCarCompany mDriveSession;
    private MenuItem mStatusItem;
    /**
     * onlineView is the "go online" action shown while offline, and offlineView the "go offline"
     * action shown while online.
     */
    private View onlineView;
    private View offlineView;
    /**
     * Shared between doGoOffline and its Volley callbacks, which dismiss it on success or error.
     */
    private ProgressDialog mProgressDialog;


    /**
     * Built in onCreate and used by onResume to register the broadcast receiver.
     */
    private IntentFilter mFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isDebug = PackageUtils.isDebug(getPackageName());
        // Crash reporting is started only for non-debug packages, and logUser is skipped in debug
        // for the same reason.
        if (!isDebug) {
            Fabric.with(this, new Crashlytics());
        }

        // Without an active account the method stops here, before the layout, the pager and the
        // intent filter are set up.
        if (!SessionUtils.hasActiveAccount(this)) {
            return;
        }
        if (!isDebug)
            logUser();
        // introCompleted has a side effect: if the tutorial is not done it starts onboarding and
        // finishes this activity, so the pager is built only after the tutorial.
        if (introCompleted()) {
            setContentView(R.layout.activity_drive_menu);
            mViewPager = (ViewPager) findViewById(R.id.vp_drive_menu);
            mTabLayout = (TabLayout) findViewById(R.id.tl_drive_menu);
            mPagerAdapter = new DriveMenuPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mViewPager.setCurrentItem(position);
                    // Passes shouldRefreshData as false, so the newly selected fragment gets
                    // updateData rather than a network refresh.
                    updatePagerFragment(position, null, false, false, false);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The current page's swipe-to-refresh is enabled only while the pager is idle
                    // and is turned off during a drag or settle.
                    enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                }
            });
            // Tab labels come from the adapter's getPageTitle, which calls getTabTitle, so they
            // follow the cached session state.
            mTabLayout.setupWithViewPager(mViewPager);
        }
        buildIntentFilter();
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Copies the stored user into Crashlytics, setting only the fields that are non-empty.
     */
    private void logUser() {
        User user = UserUtils.getUser(this);
        if (user != null) {
            if (!TextUtils.isEmpty(user.getId()))
                Crashlytics.setUserIdentifier(user.getId());
            if (!TextUtils.isEmpty(user.getEmail()))
                Crashlytics.setUserEmail(user.getEmail());
            if (!TextUtils.isEmpty(user.getFirstName()))
                Crashlytics.setUserName(user.getFirstName());
        }
    }

    private boolean introCompleted() {
        if (!PrefUtils.isTutorialDone(this)) {
            startActivity(new Intent(this, OnboardActivity.class));
            finish();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The receiver checks for the same two actions, so an action added here must also be handled
     * in onReceive.
     */
    private void buildIntentFilter() {
        mFilter = new IntentFilter();
        mFilter.addAction("com.lantara.android.action.NEWCHAT");
        mFilter.addAction("com.lantara.android.action.EVENT");
    }

    /**
     * Acts only on the page currently shown; a position whose fragment is not registered yields
     * null and is skipped.
     */
    protected void enableDisableSwipeRefresh(boolean enable) {
        Fragment fragment = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment instanceof DriveMenuFragment) {
            ((DriveMenuFragment) fragment).setSwipeEnabledDisabled(enable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DeepLinkUtils.startSession(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DeepLinkUtils.setIntent(this, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts are handled only while the activity
        // is in the foreground.
        sBroadcastManager.registerReceiver(mBroadcastReceiver, mFilter);
    }

    /**
     * Always forces a data refresh (shouldRefreshData true), but only for the current page; the
     * other tabs are not reloaded.
     */
    public void refreshData(String status, boolean showPd, boolean shouldReloadDriveSession) {
        updatePagerFragment(mViewPager.getCurrentItem(), status, true, showPd, shouldReloadDriveSession);
    }

    @Override
    public void onPause() {
        sBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().contentEquals("com.lantara.android.action.NEWCHAT")
                        || intent.getAction().contentEquals("com.lantara.android.action.EVENT")) {
                    // Maps the notification id extra to a status hint: 6 gives "available", 7
                    // "pending", 11 "accepted", and any other id, including the -1 default for a
                    // missing extra, gives null. The hint goes to whichever tab is on screen.
                    int nId = intent.getIntExtra("com.lantara.android.extra.NOTIFICATION_ID", -1);
                    if (nId == 6) {
                        refreshData("available", false, false);
                    } else if (nId == 7) {
                        refreshData("pending", false, false);
                    } else if (nId == 11) {
                        refreshData("accepted", false, false);
                    } else {
                        refreshData(null, false, false);
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_drive_menu_status:
                toggleDriveSessionStatus();
                break;
            case R.id.action_drive_menu_refresh:
                // Reloads every list from its first page; a true third flag would reach the
                // fragment as loadMore and fetch a further page instead.
                refreshData(null, true, false);
                break;
            case R.id.action_drive_menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        // Every branch falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drive_menu, menu);
        // The status item is kept for onPrepareOptionsMenu, and both action views are inflated
        // anew each time the menu is created.
        mStatusItem = menu.findItem(R.id.action_drive_menu_status);
        createActionViews();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reloads the session each time the menu is prepared, for example after
        // supportInvalidateOptionsMenu in onGotDriveSession.
        mDriveSession = DriverUtils.getDriveSession(this);
        if (DriverUtils.isDriveSessionOnline(mDriveSession)) {
            // The title is replaced only when it differs; a null title is left unchanged.
            if (mStatusItem.getTitle() != null
                    && !mStatusItem.getTitle().toString().contentEquals(getString(R.string.go_offline_title))) {
                mStatusItem.setTitle(getString(R.string.go_offline_title));
            }
            // While online, the action view is the go-offline view; the else branch shows the
            // go-online view.
            MenuItemCompat.setActionView(mStatusItem, offlineView);
        } else {
            if (mStatusItem.getTitle() != null
                    && !mStatusItem.getTitle().toString().contentEquals(getString(R.string.go_online_title))){
                mStatusItem.setTitle(getString(R.string.go_online_title));
            }
            MenuItemCompat.setActionView(mStatusItem, onlineView);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void createActionViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, because the view becomes a menu action view. Both views call
        // the same toggle, which picks the direction from mDriveSession and not from which view
        // was clicked.
        onlineView = inflater.inflate(R.layout.action_online, null, false);
        onlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDriveSessionStatus();
            }
        });
        offlineView = inflater.inflate(R.layout.action_offline, null, false);
        offlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDriveSessionStatus();
            }
        });
    }

    private void toggleDriveSessionStatus() {
        // Online leads to a confirmation dialog whose positive button runs doGoOffline; offline
        // hands over to the base class's showRecollectionPermission.
        if (DriverUtils.isDriveSessionOnline(mDriveSession)) {
            AnalyticsHelper.Companion.getInstance().track(this,
                    getString(R.string.analytics_event_online_go_offline_button_clicked));
            // No dialog is built for an activity that is already finishing.
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.go_offline_title)
                                .concat(getString(R.string.symbol_question)))
                        .setMessage(getString(R.string.go_offline_text))
                        .setPositiveButton(getString(R.string.go_offline),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        doGoOffline();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        } else {
            super.showRecollectionPermission();
        }
    }

    /**
     * Shows the progress dialog, validates the session and then sends the go-offline request with
     * the current access token. On success it marks the driver offline locally, tracks the event
     * and calls onGotDriveSession, which rereads the stored session to update the UI. On error it
     * dismisses the dialog and passes the error to ErrorHelper with a DriverError.
     */
    private void doGoOffline() {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(DriveMenuActivity.this).addToRequestQueue(RequestHelper.getInstance(DriveMenuActivity.this)
                        .BuildGoOfflineRequest(SessionUtils.getAccessToken(DriveMenuActivity.this), new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                mProgressDialog.dismiss();
                                Toast.makeText(DriveMenuActivity.this, getString(R.string.you_are_now_offline), Toast.LENGTH_SHORT).show();
                                DriverUtils.setOffline(DriveMenuActivity.this);
                                AnalyticsHelper.Companion.getInstance().track(DriveMenuActivity.this,
                                        getString(R.string.analytics_event_driver_went_offline));
                                onGotDriveSession();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mProgressDialog.dismiss();
                                ErrorHelper.handleError(DriveMenuActivity.this, error, new DriverError());
                            }
                        }).setTag(DriveMenuActivity.this));
            }
        });
    }


    /**
     * Does nothing unless the Zendrive SDK is set up; otherwise it stops the session and tears the
     * SDK down, ignoring the completion result.
     */
    private void stopZendrive() {
        if (Zendrive.isSDKSetup(this)) {
            Zendrive.stopSession(DriveMenuActivity.this);
            Zendrive.teardown(this, new ZendriveOperationCallback() {
                @Override
                public void onCompletion(ZendriveOperationResult zendriveOperationResult) {
                }
            });

        }
    }

    /**
     * Online with a company name: the toolbar shows the company name, Zendrive starts and the
     * location service goes foreground. Online with no company or no name: the driver is marked
     * offline locally and the offline UI is shown. Any other case shows the offline UI. The menu
     * is invalidated in every case, so onPrepareOptionsMenu reloads the session and swaps the
     * status action.
     */
    @Override
    public void onGotDriveSession() {
        mDriveSession = DriverUtils.getDriveSession(DriveMenuActivity.this);
        if (mDriveSession != null && DriverUtils.isDriveSessionOnline(mDriveSession)) {
            if (DriverUtils.getCompany(this) != null && DriverUtils.getCompany(this).getName() != null) {
                setToolbarTitle(DriverUtils.getCompany(DriveMenuActivity.this).getName());
                startZendrive();
                setLocationServiceForeground(true);
            } else {
                DriverUtils.setOffline(this);
                showDriverOffline();
            }
        } else {
            showDriverOffline();
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Re-renders the current page without a fetch, relabels the tabs (which drop their counts when
     * the cached session is offline), restores the app-name title, stops Zendrive and takes the
     * location service out of the foreground.
     */
    private void showDriverOffline() {
        updatePagerFragment(mViewPager.getCurrentItem(), null, false, false, false);
        updateTabs();
        resetToolBarTitle();
        stopZendrive();
        setLocationServiceForeground(false);
    }

    /**
     * Sends a local broadcast whose action is built from the package name plus
     * ".LOCATION_SERVICE_SET_FOREGROUND", with a boolean "set_foreground" extra; any component
     * listening on that action receives it.
     */
    private void setLocationServiceForeground(boolean isForeground) {
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".LOCATION_SERVICE_SET_FOREGROUND");
        intent.putExtra("set_foreground", isForeground);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void resetToolBarTitle() {
        setToolbarTitle(getString(R.string.app_name));
    }

    private void setToolbarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void onGotRides() {
        updateTabs();
    }

    /**
     * Does nothing unless a DriveMenuFragment is registered at the position and attached.
     * shouldRefreshData chooses refreshData, which receives the status hint, the indicator flag
     * and the session-reload flag, or updateData, which receives none of them.
     */
    private void updatePagerFragment(int position, String status, boolean shouldRefreshData, boolean showRefreshIndicator, boolean shouldReloadDriveSession) {
        Fragment fragment = mPagerAdapter.getRegisteredFragment(position);
        if (fragment instanceof DriveMenuFragment && fragment.isAdded()) {
            if (shouldRefreshData) {
                ((DriveMenuFragment) fragment).refreshData(status, showRefreshIndicator, shouldReloadDriveSession);
            } else {
                ((DriveMenuFragment) fragment).updateData();
            }
        }
    }

    /**
     * Relies on exactly three tabs, matching the adapter's getCount.
     */
    protected void updateTabs() {
        mTabLayout.getTabAt(0).setText(getTabTitle(0));
        mTabLayout.getTabAt(1).setText(getTabTitle(1));
        mTabLayout.getTabAt(2).setText(getTabTitle(2));
    }

    @Override
    public void onItemSelected(final DriverRide ride, String rideQueue) {
        setSelectedRide(ride, rideQueue);
    }

    /**
     * The ride is stored through DriverUtils before branching; the activities started below
     * receive intents with no extras. An "accepted" ride whose status equals the Completed value
     * opens the charge overview, and any other accepted ride opens the details. "available" and
     * "future" open the accept dialog. Any other queue, such as "pending", only shows a toast.
     */
    private void setSelectedRide(DriverRide ride, String rideQueue) {
        DriverUtils.setRide(this, ride);

        switch (rideQueue) {
            case "accepted":
                if (!TextUtils.isEmpty(ride.getStatus()) && ride.getStatus().equals(Ride.RideStatus.Completed.getValue())) {
                    sendToChargeOverview();
                } else {
                    showRideDetails();
                }
                break;
            case "available":
            case "future":
                showAcceptRideDialog(ride);
                break;
            default:
                Toast.makeText(this, getString(R.string.invalid_selection), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void showRideDetails() {
        startActivityForResult(new Intent(this, RideDetailsActivity.class), REQUEST_RIDE);
    }

    private void sendToChargeOverview() {
        // 5000 is the request code that onActivityResult matches alongside REQUEST_RIDE.
        startActivityForResult(new Intent(this, ChargeOverviewActivity.class), 5000);
    }

    private void showAcceptRideDialog(DriverRide ride) {
        if (!isFinishing()) {
            // The dialog fragment is added over android.R.id.content and put on the back stack, so
            // Back removes it. commitAllowingStateLoss commits even after the state has been
            // saved, where a plain commit would throw.
            AcceptRideDialog dialog = AcceptRideDialog.newInstance(ride, 2);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, dialog).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from either ride activity counts; the dialog is posted to a main-thread
        // Handler so it is built after onActivityResult returns.
        if ((requestCode == REQUEST_RIDE || requestCode == 5000) && resultCode == RESULT_OK) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showTripCompletedDialog();
                }
            });
        }
    }

    /**
     * "Stay online" only records an analytics event; "go offline" records one and then runs the
     * same flow as the menu toggle.
     */
    private void showTripCompletedDialog() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.trip_completed))
                .setPositiveButton(getString(R.string.stay_online),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AnalyticsHelper.Companion.getInstance().track(DriveMenuActivity.this,
                                        getString(R.string.analytics_event_online_prompt_stay_online_button_clicked));
                            }
                        })
                .setNegativeButton(getString(R.string.go_offline),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AnalyticsHelper.Companion.getInstance().track(DriveMenuActivity.this,
                                        getString(R.string.analytics_event_online_prompt_go_offline_button_clicked));
                                doGoOffline();
                            }
                        }).show();
    }

    @Override
    public void updateLocation(Location location) {
        super.updateLocation(location);
        // The new location is forwarded to the map of the page on screen only.
        Fragment fragment = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment instanceof DriveMenuFragment) {
            ((DriveMenuFragment) fragment).updateMap(location);
        }
    }

    /**
     * Refreshes the current list, then handles the ride as accepted, which opens the details or,
     * when the ride is completed, the charge overview.
     */
    @Override
    public void onRideFulFilled(DriverRide ride) {
        super.onRideFulFilled(ride);
        refreshData(null, false, false);
        setSelectedRide(ride, "accepted");
    }

    @Override
    public void onRideDeclined() {
        super.onRideDeclined();
        refreshData(null, false, false);
    }

    @Override
    public void onEditProfile() {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    /**
     * Online: the title carries the queue size, where accepted counts for tab 0, on-demand for tab
     * 1 and future for tab 2, and a null queue or list counts as 0. For example, with two accepted
     * rides and title text T, tab 0 reads "T (2)". Offline: the plain title. A position outside 0
     * to 2 gives an empty string.
     */
    private CharSequence getTabTitle(int position) {
        boolean isMyRides = position == 0;
        boolean isAvailable = position == 1;
        boolean isFuture = position == 2;
        if (mDriveSession != null && DriverUtils.isDriveSessionOnline(mDriveSession)) {
            // online
            RideQueue rq = DriverUtils.getRideQueue(this);
            if (isMyRides) {
                int myRidesNumber = 0;
                if (rq != null && rq.getAccepted() != null) {
                    myRidesNumber = rq.getAccepted().size();
                }
                return String.format("%s (%s)", getString(R.string.my_rides_title), myRidesNumber);
            } else if (isAvailable) {
                int availableNumber = 0;
                if (rq != null && rq.getOnDemand() != null) {
                    availableNumber = rq.getOnDemand().size();
                }
                return String.format("%s (%s)", getString(R.string.available), availableNumber);
            } else if (isFuture) {
                int futureNumber = 0;
                if (rq != null && rq.getFuture() != null) {
                    futureNumber = rq.getFuture().size();
                }
                return String.format("%s (%s)", getString(R.string.future), futureNumber);
            }
        } else {
            // offline
            if (isMyRides) {
                return getString(R.string.my_rides_title);
            } else if (isAvailable) {
                return getString(R.string.available);
            } else if (isFuture) {
                return getString(R.string.future);
            }
        }

        return "";
    }


    /**
     * Ride cancellation and refresh need no handling on this screen.
     */
    @Override
    public void onRideCancelled() {
    }

    @Override
    public void onRideRefreshed(DriverRide driverRide) {
    }

    /**
     * Forwarded only when the current page is a BaseDriveFragment.
     */
    @Override
    public void notifyRideActionTaken() {
        Fragment fragment = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (fragment != null && fragment instanceof BaseDriveFragment) {
            ((BaseDriveFragment) fragment).notifyRideActionTaken();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every queued Volley request tagged with this activity, including a pending
        // go-offline request, whose listeners then do not run.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null)
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
    }

    /**
     * registeredFragments maps a position to the fragment instance actually attached, which can be
     * one restored by the FragmentManager rather than one made by getItem. Entries are added in
     * instantiateItem and removed in destroyItem, so a lookup for a page that is not instantiated
     * returns null.
     */
    public class DriveMenuPagerAdapter extends FragmentPagerAdapter {

        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public DriveMenuPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return DriveMenuFragment.newInstance("accepted");
                case 1:
                    return DriveMenuFragment.newInstance("available");
                case 2:
                    return DriveMenuFragment.newInstance("future");
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three cases in getItem and the three tabs
            // relabelled by updateTabs.
            return 3;
        }
    }

}
