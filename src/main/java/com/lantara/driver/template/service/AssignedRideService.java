/*
 * An IntentService that accepts or rejects an assigned ride, named by an intent extra, through a
 * queued Volley request. Each action first posts an ongoing notification with an indeterminate
 * progress bar under id 7. The request then runs with the session access token. Its success or
 * error listener shows a toast and cancels that notification. On success, an accept also stores
 * the returned ride and opens RideDetailsActivity. Intents with no action or ride id, or with any
 * other action, do nothing.
 */
package com.lantara.driver.template.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.R;
import com.lantara.driver.template.RideDetailsActivity;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverUtils;

public class AssignedRideService extends IntentService {

    /**
     * Intent extra key and the two action strings that callers building intents for this service
     * must use.
     */
    public static final String EXTRA_RIDEID = "rideId";
    public static final String ACTION_ACCEPT = "accept";
    public static final String ACTION_REJECT = "reject";

    public AssignedRideService() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(AssignedRideService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String rideId = intent.getStringExtra(EXTRA_RIDEID);

        // Empty or null values are both rejected by TextUtils.isEmpty, so no request is sent
        // without a ride id.
        if(TextUtils.isEmpty(action) || TextUtils.isEmpty(rideId))
            return;

        // Any action other than accept or reject falls through with no effect.
        switch (action) {
            case ACTION_ACCEPT: {
                doAcceptRide(rideId);
                break;
            }
            case ACTION_REJECT: {
                doRejectRide(rideId);
                break;
            }
        }

    }

    /**
     * Only queues the request, so onHandleIntent returns before the response; the listeners do the
     * rest later.
     */
    private void doAcceptRide(String rideId) {
        setNotificationLoading(getString(R.string.accepting_ride)
                .concat(getString(R.string.symbol_ellipse)));
        RequestHelper rHelper = RequestHelper.getInstance(this);
        VolleyHelper.getInstance(this).addToRequestQueue(rHelper.BuildFulfillRideRequest(
                SessionUtils.getAccessToken(this),
                rideId,
                new Response.Listener<DriverRide>() {
                    @Override
                    public void onResponse(DriverRide ride) {
                        // Store the new active ride
                        DriverUtils.setRide(AssignedRideService.this, ride);
                        Toast.makeText(AssignedRideService.this,
                                R.string.ride_accepted,
                                Toast.LENGTH_SHORT).show();
                        Intent rideIntent = new Intent(
                                AssignedRideService.this,
                                RideDetailsActivity.class);
                        // NEW_TASK is needed to start an activity from a service context;
                        // CLEAR_TOP reuses an existing RideDetailsActivity in the stack.
                        rideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(rideIntent);
                        cancelNotification();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(AssignedRideService.this,
                                R.string.error_ride_accept_failed,
                                Toast.LENGTH_SHORT).show();
                        cancelNotification();
                    }
                }));
    }

    /**
     * Uses the same id 7 that cancelNotification removes, so each new call replaces the previous
     * progress notification. Ongoing with auto-cancel off, it stays until cancelled, and tapping
     * it opens DriveMenuActivity.
     */
    private void setNotificationLoading(String message) {
        Intent intent = new Intent(this, DriveMenuActivity.class);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                7,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder progressBuilder = new NotificationCompat.Builder(
                this,
                "ride_offers_id")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.lantara_blue))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(getString(R.string.new_ride_assignment))
                .setContentText(message)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentPendingIntent);

        NotificationManagerCompat.from(this)
                .notify(7, progressBuilder.build());
    }

    /**
     * Works like doAcceptRide, but the response body is ignored and nothing is stored or opened.
     */
    private void doRejectRide(String rideId){
        setNotificationLoading(getString(R.string.rejecting_ride)
                .concat(getString(R.string.symbol_ellipse)));
        RequestHelper rHelper = RequestHelper.getInstance(this);
        VolleyHelper.getInstance(this).addToRequestQueue(rHelper.BuildDeclineRideRequest(
                SessionUtils.getAccessToken(this),
                rideId,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        Toast.makeText(AssignedRideService.this,
                                R.string.ride_rejected,
                                Toast.LENGTH_SHORT).show();
                        cancelNotification();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(
                                AssignedRideService.this,
                                R.string.error_ride_rejection_failed,
                                Toast.LENGTH_SHORT).show();
                        cancelNotification();
                    }
                }
        ));
    }

    /**
     * Removes the progress notification posted by setNotificationLoading, on both success and
     * error.
     */
    private void cancelNotification() {
        NotificationManagerCompat.from(this).cancel(7);
    }
}
