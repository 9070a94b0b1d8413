/*
 * Shows the driver's past rides as a list that grows one page at a time. onCreate wires
 * swipe-to-refresh and a scroll listener that both call doGetDriveHistory, and onPostCreate makes
 * the first call. Each call validates the session, then queues a ride-history request whose offset
 * is the adapter's current row count. A response appends its rows, drops the scroll listener once
 * the server's total is reached, and refreshes the empty-list message. The gettingRides flag is
 * raised before a call and cleared in both callbacks, so scrolling cannot start a second page
 * while one is pending.
 */
package com.lantara.driver.template;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Permissions;
import com.lantara.android.sdk.model.temp.DriveHistoryWrapper;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;

public class DriveHistoryActivity extends LantaraActivity {

    public static final String TAG = LogUtils.makeLogTag(DriveHistoryActivity.class);

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.OnScrollListener mScrollListener;
    private DriveHistoryAdapter mAdapter;
    private TextView mMessage;
    private ContentLoadingProgressBar mProgressBar;
    /**
     * True from the start of doGetDriveHistory until a response or error arrives; only the scroll
     * listener reads it, so a pull-to-refresh can still queue a request while one is pending.
     */
    private boolean gettingRides = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lantara_list);

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_light, R.color.green_light,
                R.color.orange_light, R.color.red_light);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doGetDriveHistory();
            }
        });

        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mScrollListener = createScrollListener(layoutManager);
        mRecyclerView.addOnScrollListener(mScrollListener);
        // With no drive session, permissions stays null, and canViewPricing then allows pricing.
        Permissions permissions = null;
        if (DriverUtils.getDriveSession(DriveHistoryActivity.this) != null) {
            permissions = DriverUtils.getDriveSession(DriveHistoryActivity.this).getPermissions();
        }
        // The pricing choice is fixed when the adapter is built; later permission changes don't
        // reach rows until the activity is created again.
        mAdapter = new DriveHistoryAdapter(DriveHistoryActivity.this, canViewPricing(permissions));
        mRecyclerView.setAdapter(mAdapter);

        mMessage = (TextView)findViewById(R.id.message);
        mProgressBar = (ContentLoadingProgressBar)findViewById(R.id.progress);

        setToolbarBack();
    }

    /**
     * A null Permissions counts as allowed; otherwise the result is whatever isViewPricing
     * reports.
     */
    private boolean canViewPricing(Permissions permissions) {
        return permissions == null
               || permissions.isViewPricing();
    }

    private RecyclerView.OnScrollListener createScrollListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the last item becomes visible
                if (mAdapter.getItemCount() > 0
                    && (layoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 1)
                    && !gettingRides) {
                    // With 10 rows, reaching position 9 fires this. The count > 0 check matters
                    // because an empty list reports position -1, which would otherwise match 0 - 1
                    // and fetch on every scroll.
                    doGetDriveHistory();
                }
            }
        };

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set the adapter, so the first request has offset 0.
        doGetDriveHistory();
    }

    private void doGetDriveHistory() {
        // Raised before session validation, so scrolling is blocked while validation is still
        // running too.
        gettingRides = true;
        SessionUtils.validateSession(DriveHistoryActivity.this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // The offset is the number of rows already shown. A pull-to-refresh therefore asks
                // for the rows after those, and the list is never cleared.
                VolleyHelper.getInstance(DriveHistoryActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(DriveHistoryActivity.this)
                                .BuildGetRideHistoryDriverRequest(
                                        SessionUtils.getAccessToken(DriveHistoryActivity.this),
                                        mAdapter.getItemCount(),
                                        new Response.Listener<DriveHistoryWrapper>() {
                                            @Override
                                            public void onResponse(DriveHistoryWrapper driveHistory) {
                                                gettingRides = false;
                                                // Rows are appended before the total check, so the
                                                // comparison sees the new count.
                                                mAdapter.updateData(driveHistory.getList());
                                                // For example, with a total of 12, the listener is
                                                // removed once the adapter holds 12 rows; at 10 rows
                                                // it stays.
                                                shouldRemoveScrollListener(driveHistory.getTotal());
                                                updateUI();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                gettingRides = false;
                                                // On error, the rows and the scroll listener are
                                                // kept, so a later scroll or pull can try the same
                                                // offset again.
                                                ErrorHelper.handleError(DriveHistoryActivity.this, error, new DriverError());
                                                updateUI();
                                            }
                                        }
                                )
                                .setTag(DriveHistoryActivity.this)
                );
            }
        });
    }

    /*
     * Determines whether the scroll listener should be removed,
     * based on the total number of rides for the driver.
     */
    private void shouldRemoveScrollListener(int totalCount) {
        if (totalCount <= mAdapter.getItemCount()) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
    }

    /**
     * The message shows only when no rows exist. Visibility and text are read first so each is set
     * only when it changes. Both spinners are stopped in either case.
     */
    private void updateUI() {
        if (mAdapter.getItemCount() > 0) {
            if (mMessage.getVisibility() != View.GONE) {
                mMessage.setVisibility(View.GONE);
            }
        } else {
            if (mMessage.getVisibility() != View.VISIBLE) {
                mMessage.setVisibility(View.VISIBLE);
            }
            if (!mMessage.getText().toString().contentEquals(getString(R.string.no_rides_given))) {
                mMessage.setText(getString(R.string.no_rides_given));
            }
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests were tagged with this activity, so this cancels only this screen's pending
        // history calls. Their callbacks then do not touch views after the activity is destroyed;
        // while it is only stopped they still run, so the flag and spinners are cleared.
        if (VolleyHelper.getInstance(DriveHistoryActivity.this).getRequestQueue() != null) {
            VolleyHelper.getInstance(DriveHistoryActivity.this).getRequestQueue().cancelAll(DriveHistoryActivity.this);
        }
    }

}
