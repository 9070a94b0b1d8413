/*
 * Keeps the driver's drive session and ride queue current for the fragments that extend it, and
 * pops up a job-offer dialog for newly pending rides. Session and ride loads first pass through
 * SessionUtils.validateSession, then send Volley requests tagged with this fragment. Results are
 * written to DriverUtils storage and passed back through the onGotDriveSession, onGotAllRides and
 * onGotRides hooks. The two isRefreshing flags stop overlapping loads. Offers are shown one at a
 * time, guarded by DriverUtils' offer-showing flag; notifyRideActionTaken must be called after an
 * offer is handled to release that flag and show the next one.
 */
package com.lantara.driver.template;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.RideQueue;
import com.lantara.android.sdk.model.data.PagingParams;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;

import java.util.List;

/**
 * Base Fragment to do driver refreshing logic.
 * This should be extended by top-level Fragments (ridequeue, ride, etc)
 * so they can get new ride queues
 */

public abstract class BaseDriveFragment extends Fragment {

    public static final String TAG = LogUtils.makeLogTag(BaseDriveFragment.class);

    private static final int REQUEST_JOB_OFFER = 12345;

    /**
     * Reloaded from storage by showNewJobOffer each time it runs; the first pending ride is taken
     * out of this queue once its dialog is committed.
     */
    protected RideQueue mRideQueue;
    private boolean offerShown = false;
    /**
     * Each flag is set when a load starts and cleared in every path that ends it, so a second call
     * made meanwhile returns at once. isRefreshingRides is shared by doGetAllRides and doGetRides,
     * so only one rides load of either kind runs at a time.
     */
    public boolean isRefreshingRides = false, isRefreshingDriveSession = false;

    // Data :
    protected DriveSessionNoCarCompany mDriveSession;

    // Loading :
    private ContentLoadingProgressBar mProgressBar;
    /**
     * These views are looked up in onViewCreated and may be null if the layout lacks them, so
     * every loading toggle checks them first.
     */
    private FrameLayout mContentView;
    private TextView mMessageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from the stored session, which may be null until doGetDriveSession succeeds;
        // doGetAllRides does nothing while it is null.
        mDriveSession = DriverUtils.getDriveSession(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mContentView = (FrameLayout) view.findViewById(R.id.contentView);
        mMessageView = (TextView) view.findViewById(R.id.messageView);
    }

    /**
     * Fetches the drive session from the server, stores it and then reports through
     * onGotDriveSession; returns at once if detached or if a fetch is already running.
     */
    protected void doGetDriveSession() {
        if (getActivity() == null || isRefreshingDriveSession) {
            return;
        }
        isRefreshingDriveSession = true;

        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // getActivity() is null once the fragment detaches, so check again inside each
                // callback before using it; the flag is cleared first.
                if (getActivity() == null) { isRefreshingDriveSession = false; return; }

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                        .BuildGetDriveSessionRequest(SessionUtils.getAccessToken(getActivity()), new Response.Listener<DriveSessionNoCarCompany>() {
                            @Override
                            public void onResponse(DriveSessionNoCarCompany driveSession) {
                                isRefreshingDriveSession = false;
                                // The field is updated even when detached, but storage and the
                                // hook are only touched while attached.
                                mDriveSession = driveSession;
                                if (getActivity() == null) { return; }
                                DriverUtils.setDriveSession(getActivity(), driveSession);

                                onGotDriveSession(true);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                isRefreshingDriveSession = false;
                                if (getActivity() == null) { return; }

                                ErrorHelper.handleError(getActivity(), volleyError, new DriverError(), "driveSession");
                                onGotDriveSession(false);
                            }
                        }).setTag(BaseDriveFragment.this));
            }
        });
    }

    /**
     * Receives true after the new session is stored, or false after the error has been handled; it
     * is not called once the fragment is detached.
     */
    public abstract void onGotDriveSession(boolean success);

    /**
     * Do a GET rides, which runs 3 rides calls and grabs all rides at once
     * Shows a progress bar
     * @param isRefreshing - if progress is already a Pull-to-refresh indicator
     */
    protected void doGetAllRides(final boolean isRefreshing, final boolean loadMore) {
        // Loads accepted, then available, then pending rides, each request started from the
        // previous one's callback, so one finishes before the next begins. A failed status keeps
        // that status's list from the stored queue.
        if (getActivity() == null || mDriveSession == null || isRefreshingRides) {
            return;
        }
        isRefreshingRides = true;
        // Uses the stored queue so that a failed step or a load-more page keeps the lists already
        // held; an empty RideQueue is used when none is stored.
        final RideQueue rideQueue = DriverUtils.getRideQueue(getActivity()) == null ? new RideQueue() : DriverUtils.getRideQueue(getActivity());

        // The full-screen bar is shown only for a plain first load; pull-to-refresh has its own
        // indicator and load-more keeps the list visible.
        if (!isRefreshing && !loadMore) {
            if (mProgressBar != null && mContentView != null && mMessageView != null) {
                mContentView.setVisibility(View.GONE);
                mMessageView.setVisibility(View.GONE);
                mProgressBar.show();
            }
        }

        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) { isRefreshingRides = false; return; }

                // get accepted
                getRides("accepted", rideQueue.getAccepted(), loadMore, new GetRidesCallback() {
                    @Override
                    public void onCompleted(boolean success, List<DriverRide> rides) {
                        // On success, load-more appends the new page to the list; otherwise the
                        // page replaces the list. On failure the list is left as it was.
                        if (success) { if (loadMore) { rideQueue.getAccepted().addAll(rides); } else { rideQueue.setAccepted(rides); } }

                        // get available
                        getRides("available", rideQueue.getAvailable(), loadMore, new GetRidesCallback() {
                            @Override
                            public void onCompleted(boolean success, List<DriverRide> rides) {
                                if (success) { if (loadMore) { rideQueue.getAvailable().addAll(rides); } else { rideQueue.setAvailable(rides); } }

                                // get pending (new job)
                                getRides("pending", rideQueue.getPending(), loadMore, new GetRidesCallback() {
                                    @Override
                                    public void onCompleted(boolean success, List<DriverRide> rides) {
                                        // Cleared here, in the last step, because only then is the
                                        // chain over; getRides always calls back, so this line is
                                        // always reached.
                                        isRefreshingRides = false;
                                        // While an offer shows, the list keeps it out: it is not offered again.
                                        if (success && !DriverUtils.isOfferShowing()) {
                                            if (loadMore) { rideQueue.getPending().addAll(rides); } else { rideQueue.setPending(rides); }
                                            // Stored first: showNewJobOffer reads the stored queue.
                                            DriverUtils.setRideQueue(getActivity(), rideQueue);
                                            showNewJobOffer();
                                        }

                                        if (getActivity() == null) { return; }

                                        // The content comes back and the bar is hidden whether or
                                        // not the steps succeeded.
                                        if (mProgressBar != null && mContentView != null) {
                                            mContentView.setVisibility(View.VISIBLE);
                                            mProgressBar.hide();
                                        }
                                        // Stored again so the accepted and available results
                                        // persist even when the pending step was skipped.
                                        DriverUtils.setRideQueue(getActivity(), rideQueue);
                                        onGotAllRides(loadMore);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches one page of one status. If detached or no drive session is stored, it calls the
     * callback with false and null, so the chain still ends.
     */
    private void getRides(final String rideStatus, List<DriverRide> driverRides, final boolean loadMore, final GetRidesCallback callback) {
        if (getActivity() == null) { callback.onCompleted(false, null); return; }
        // Re-reads the session from storage on every call, so a session refreshed elsewhere is
        // used for the drive-session id.
        mDriveSession = DriverUtils.getDriveSession(getActivity());
        if (mDriveSession == null) {
            callback.onCompleted(false, null);
            return;
        }

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                .BuildGetDriverRidesRequest(SessionUtils.getAccessToken(getActivity()), mDriveSession.getId(),
                        rideStatus, getPagingParams(driverRides, loadMore), new Response.Listener<List<DriverRide>>() {
                    @Override
                    public void onResponse(List<DriverRide> rides) {
                        if (getActivity() == null) { callback.onCompleted(false, null); return; }

                        // On success the callback gets the server's list; on error (or once
                        // detached) it gets false and null.
                        callback.onCompleted(true, rides);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (getActivity() == null) { callback.onCompleted(false, null); return; }

                        ErrorHelper.handleError(getActivity(), volleyError, new DriverError(), "rideQueue");
                        callback.onCompleted(false, null);
                    }
                }).setTag(BaseDriveFragment.this));
    }

    /**
     * Asks for 20 rides per page. For load-more, the last held ride is the cursor: with 40 rides
     * held, rides.get(39) supplies startId and startTime. Otherwise no cursor is set, so the first
     * page is fetched.
     */
    private PagingParams getPagingParams(List<DriverRide> rides, boolean loadMore) {
        PagingParams pagingParams = new PagingParams();
        pagingParams.setPerPage(20);

        if (loadMore && rides.size() > 0) {
            Ride lastRide = rides.get(rides.size() - 1);
            pagingParams.setStartId(lastRide.getId());
            pagingParams.setStartTime(lastRide.getScheduledTime());
        }

        return pagingParams;
    }

    /**
     * Called exactly once per getRides call, with success false and rides null on any failure.
     */
    public interface GetRidesCallback {
        void onCompleted(boolean success, List<DriverRide> rides);
    }

    /**
     * Do GET ride queue logic
     */
    public void doGetRides(final String rideStatus, List<DriverRide> driverRides, final boolean showProgressBar, final boolean loadMore) {
        // Loads one status on its own; unlike doGetAllRides it re-reads the session from storage
        // and hands the result to DriverUtils.setRideQueue with the loadMore flag.
        if (getActivity() == null) { return; }
        mDriveSession = DriverUtils.getDriveSession(getActivity());
        if (mDriveSession == null || isRefreshingRides) {
            return;
        }
        isRefreshingRides = true;

        // Callers pass their refresh-indicator flag here, as doGetAllRides's isRefreshing: the
        // full-screen bar is for a load that shows no indicator of its own.
        if (!showProgressBar && !loadMore) {
            if (mProgressBar != null && mContentView != null && mMessageView != null) {
                mContentView.setVisibility(View.GONE);
                mMessageView.setVisibility(View.GONE);
                mProgressBar.show();
            }
        }

        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) { isRefreshingRides = false; return; }

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                        .BuildGetDriverRidesRequest(SessionUtils.getAccessToken(getActivity()), mDriveSession.getId(),
                                rideStatus, getPagingParams(driverRides, loadMore), new Response.Listener<List<DriverRide>>() {
                            @Override
                            public void onResponse(List<DriverRide> rides) {
                                isRefreshingRides = false;
                                if (getActivity() == null) { return; }
                                if (mProgressBar != null && mContentView != null) {
                                    mContentView.setVisibility(View.VISIBLE);
                                    mProgressBar.hide();
                                }

                                // A pending list is not stored while an offer is on screen; other
                                // statuses are always stored.
                                if (!rideStatus.equals("pending") || !DriverUtils.isOfferShowing()) {
                                    DriverUtils.setRideQueue(rideStatus, rides, loadMore);
                                }

                                // Only a pending load can bring a new offer, so only it checks for
                                // one.
                                if (rideStatus.equals("pending")) {
                                    showNewJobOffer();
                                }
                                // Only the status just loaded is passed to the hook; on error the
                                // hook gets false and null.
                                onGotRides(true, rides, loadMore);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                isRefreshingRides = false;
                                if (getActivity() == null) { return; }
                                if (mProgressBar != null && mContentView != null) {
                                    mContentView.setVisibility(View.VISIBLE);
                                    mProgressBar.hide();
                                }
                                ErrorHelper.handleError(getActivity(), volleyError, new DriverError(), "rideQueue");
                                onGotRides(false, null, loadMore);
                            }
                        }).setTag(BaseDriveFragment.this));
            }
        });
    }

    /**
     * Both hooks do nothing by default; subclasses override the ones they need.
     */
    public void onGotRides(boolean success, List<DriverRide> rides, boolean loadMore) {}

    public void onGotAllRides(boolean loadMore) {}

    /**
     * True only for a non-null queue whose pending list is non-null and has at least one ride.
     */
    private boolean hasPendingRides(RideQueue rideQueue) {
        if (rideQueue != null && rideQueue.getPending() != null && rideQueue.getPending().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows a dialog fragment for new job offers
     */
    private void showNewJobOffer() {
        // Skipped unless attached and resumed, so a fragment transaction is not committed while
        // the fragment is paused.
        if (getActivity() == null || !isResumed()) { return; }

        mRideQueue = DriverUtils.getRideQueue(getActivity());
        if (mRideQueue != null && mRideQueue.getPending() != null && mRideQueue.getPending().size() > 0) {
            if (!DriverUtils.isOfferShowing()) {
                // Set before the transaction so any other call made meanwhile sees an offer
                // showing and does nothing.
                DriverUtils.setOfferShowing(true);
                // Offers the oldest pending ride, index 0.
                AcceptRideDialog acceptRideDialog = AcceptRideDialog.newInstance(mRideQueue.getPending().get(0), 1);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The dialog is added over the whole activity content and put on the back stack,
                // so Back removes it.
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(android.R.id.content, acceptRideDialog).addToBackStack(null).commit();
                // Taken out of the queue so the same ride is not offered again when the next offer
                // is chosen.
                mRideQueue.getPending().remove(0);
            }
        }
    }

    /**
     * To be called once the driver has acted on an offer: it clears the flag and shows the next
     * pending ride, if there is one.
     */
    public void notifyRideActionTaken() {
        DriverUtils.setOfferShowing(false);
        showNewJobOffer();
    }
}
