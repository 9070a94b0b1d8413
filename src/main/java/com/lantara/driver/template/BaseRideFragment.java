package com.lantara.driver.template;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;

import java.util.Date;

/**
 * Base Ride Fragment that handles refreshing the mRide variable
 * This happens before filling out individual fields,
 * because Ride could have been updated remotely.
 */

public abstract class BaseRideFragment extends BaseDriveFragment {

    public static final String TAG = LogUtils.makeLogTag(BaseRideFragment.class);

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog mProgressDialog;
    /**
     * Loaded from storage in onCreate and replaced on each successful refresh. When it is null, a
     * refresh only stops the swipe indicator.
     */
    protected DriverRide mRide;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the stored copy without a network call, so fields can be filled before the refresh
        // returns.
        getRide();
    }

    /**
     * Set the stored ride as our mRide
     * This does not perform a network request to refresh data,
     * to do that, see doRefreshRide()
     */
    protected void getRide() {
        mRide = DriverUtils.getRide(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The swipe layout is optional; pull-to-refresh is wired only when the layout has one.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.red_500, R.color.blue_500, R.color.green_500);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // pull-to-refresh uses its own refresh indicator
                    refreshData(false);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the Activity exists, with a progress dialog for the first load.
        doRefreshRide(true);
    }

    /**
     * Refreshes data in a ride fragment
     * Do not post progress dialog by default,
     * only when they want to via 'showProgress'
     * @param showProgress - post progress dialog
     */
    protected void refreshData(boolean showProgress) {
        if (getActivity() == null) { return; }
        mDriveSession = DriverUtils.getDriveSession(getActivity());
        // Always check for drivesession
        if (mDriveSession == null || !DriverUtils.isDriveSessionOnline(mDriveSession)) {
            // With no session, or an offline one, fetch the session first. onGotDriveSession then
            // refreshes the ride.
            doGetDriveSession();
        } else {
            doRefreshRide(showProgress);
        }
    }

    /**
     * Refresh the current ride from the API
     * @param showProgress - show progress dialog while refreshing?
     */
    protected void doRefreshRide(final boolean showProgress) {
        // With no ride, or when detached, stop the swipe indicator and return without calling
        // onRideRefreshed.
        if (mRide == null || getActivity() == null) {
            finishRefreshing();
            return;
        }

        if (showProgress) {
            mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
            mProgressDialog.show();
        }

        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) { return; }

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                        .BuildGetDriverRideRequest(SessionUtils.getAccessToken(getActivity()), mRide.getId(),
                                new Response.Listener<DriverRide>() {
                                    @Override
                                    public void onResponse(DriverRide ride) {
                                        // Keep the new ride even if detached; saving it and
                                        // notifying need an Activity.
                                        mRide = ride;

                                        if (getActivity() == null) { return; }

                                        finishRefreshing();
                                        // Dismiss only the dialog this call showed.
                                        if (mProgressDialog != null && showProgress) {
                                            mProgressDialog.dismiss();
                                        }

                                        DriverUtils.setRide(getActivity(), ride);

                                        // Update the high-accuracy flag before subclasses react to
                                        // the new ride.
                                        checkDriveSessionImportant(ride);
                                        onRideRefreshed(true);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) { return; }

                                finishRefreshing();
                                if (mProgressDialog != null && showProgress) {
                                    mProgressDialog.dismiss();
                                }
                                ErrorHelper.handleError(getActivity(), error, new DriverError());
                                onRideRefreshed(false);
                            }
                        }).setTag(BaseRideFragment.this));
            }
        });
    }

    /**
     * Sets the drive session's high-accuracy flag based on the passed-in ride model
     */
    private void checkDriveSessionImportant(DriverRide ride) {
        // With no status the high-accuracy flag is left as it was.
        if (ride == null || TextUtils.isEmpty(ride.getStatus())) { return; }
        boolean isImportant = false;
        String rideStatus = ride.getStatus();
        // Active rides always need high accuracy. Other rides need it only if they are not
        // finished and start within 10 minutes.
        if (isRideActive(rideStatus)) {
            isImportant = true;
        } else {
            if (!isRideFinished(rideStatus) && isRideStartingSoon(ride.getScheduledTime())) {
                isImportant = true;
            }
        }
        DriverUtils.setDriveSessionHighAccuracy(getActivity(), isImportant);
    }

    /**
     * Check if the ride is considered 'active' by using the RideStatus group
     * @return  true if the ride is EnRoute, Arrived, or InProgress
     */
    private boolean isRideActive(@NonNull String status) {
        return status.equals(Ride.RideStatus.EnRoute.getValue())
                || status.equals(Ride.RideStatus.Arrived.getValue())
                || status.equals(Ride.RideStatus.InProgress.getValue());
    }

    /**
     * Check if the ride is considered 'finished' by using the RideStatus group
     * @return  true if the ride is Completed, Cancelled or NoShow
     */
    private boolean isRideFinished(@NonNull String status) {
        return status.equals(Ride.RideStatus.Completed.getValue())
                || status.equals(Ride.RideStatus.Cancelled.getValue())
                || status.equals(Ride.RideStatus.NoShow.getValue());
    }

    /**
     * Checks whether the provided time is sometime in the very-near future (10 minutes or below)
     * @param time - time that the ride is scheduled for
     */
    private boolean isRideStartingSoon(Date time) {
        // 10 * 60 * 1000 = 600000 ms.
        long threshold = 10 * 60 * 1000;     // 10 minutes in ms
        long now = System.currentTimeMillis();
        long scheduledTimeMs = DateTimeUtils.convertDate(time).getTime();

        // A ride due in 5 minutes gives 300000 < 600000, so true. A past time gives a negative
        // difference, so a late ride that is not finished also counts as starting soon.
        return scheduledTimeMs - now <  threshold;
    }

    /**
     * Callback after ride has been refreshed
     */
    abstract void onRideRefreshed(boolean success);

    /**
     * Stops only the swipe indicator; the progress dialog is handled in the request callbacks.
     */
    private void finishRefreshing() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * If we got our Drive session first, let's refresh ride
     * @param success - whether or not drivesession request was successful
     */
    @Override
    public void onGotDriveSession(boolean success) {
        // update ride
        if (success) {
            // With a fresh session, refresh the ride without a dialog. On failure, report false so
            // subclasses stop waiting.
            doRefreshRide(false);
        } else {
            finishRefreshing();
            onRideRefreshed(false);
        }
    }
}
