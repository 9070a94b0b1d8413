/*
 * Lists the ratings the logged-in user has received. onPostCreate loads the user, shows the
 * progress bar and makes the first fetch; swipe-to-refresh fetches again. Each fetch validates the
 * session, then requests ratings by the user's id. A response replaces the whole list in both
 * mRatingsList and the adapter, then updates the empty-list message. An error only stops the
 * spinners and passes the error to ErrorHelper.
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
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.utils.DriverError;

import java.util.Collections;
import java.util.List;

public class DriverRatingsActivity extends LantaraActivity {

    public static final String TAG = LogUtils.makeLogTag(DriverRatingsActivity.class);

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private DriverRatingsAdapter mAdapter;
    private TextView mMessage;
    private ContentLoadingProgressBar mProgressBar;

    private User mUser;
    /**
     * Starts as an empty list so the adapter and updateUI work before any response; every response
     * then replaces it.
     */
    private List<Rating> mRatingsList = Collections.emptyList();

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
                doGetDriverRatings();
            }
        });

        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given the same empty list; later lists arrive through updateData.
        mAdapter = new DriverRatingsAdapter(mRatingsList);
        mRecyclerView.setAdapter(mAdapter);

        mMessage = (TextView)findViewById(R.id.message);
        mProgressBar = (ContentLoadingProgressBar)findViewById(R.id.progress);

        setToolbarBack();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Must be set before doGetDriverRatings, since the request reads mUser.getId().
        mUser = UserUtils.getUser(DriverRatingsActivity.this);
        // The progress bar is shown only for this first load; refreshes use the swipe spinner.
        mProgressBar.show();
        doGetDriverRatings();
    }

    private void doGetDriverRatings() {
        SessionUtils.validateSession(DriverRatingsActivity.this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(DriverRatingsActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(DriverRatingsActivity.this)
                                .BuildGetRatingsDriverRequest(
                                        SessionUtils.getAccessToken(DriverRatingsActivity.this),
                                        mUser.getId(),
                                        new Response.Listener<List<Rating>>() {
                                            @Override
                                            public void onResponse(List<Rating> list) {
                                                mSwipeRefreshLayout.setRefreshing(false);
                                                mProgressBar.hide();
                                                // Kept in step with the adapter because updateUI
                                                // reads this list's size rather than the adapter's.
                                                mRatingsList = list;
                                                mAdapter.updateData(list);
                                                updateUI();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                mSwipeRefreshLayout.setRefreshing(false);
                                                mProgressBar.hide();
                                                // Nothing else changes on error: the previous list
                                                // and message stay as they were.
                                                ErrorHelper.handleError(DriverRatingsActivity.this, error, new DriverError());
                                            }
                                        }
                                )
                                .setTag(DriverRatingsActivity.this)
                );
            }
        });
    }

    /**
     * Shows the no-ratings message only for an empty list, and checks visibility and text first so
     * each is set only when it changes.
     */
    private void updateUI() {
        if (mRatingsList.size() > 0) {
            if (mMessage.getVisibility() != View.GONE) {
                mMessage.setVisibility(View.GONE);
            }
        } else {
            if (mMessage.getVisibility() != View.VISIBLE) {
                mMessage.setVisibility(View.VISIBLE);
            }
            if (!mMessage.getText().toString().contentEquals(getString(R.string.no_ratings_received))) {
                mMessage.setText(getString(R.string.no_ratings_received));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only requests tagged with this activity, so no callback updates views after the
        // activity is destroyed.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(DriverRatingsActivity.this);
        }
    }

}
