/*
 * Pushes a refreshed Firebase registration token to the backend. When Firebase reports a new
 * token, it validates the session, sends the token in an update-session request and stores the
 * returned session as the new auth data. Failures are only logged, and nothing here retries them.
 */
package com.lantara.driver.template;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DRFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private final String TAG = DRFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Only the fact of the refresh is logged, never the token itself.
        final String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(final String token) {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // The request is not tagged, unlike the chat requests, so no cancelAll by tag
                // reaches it.
                VolleyHelper.getInstance(DRFirebaseInstanceIDService.this).addToRequestQueue(
                        RequestHelper.getInstance(DRFirebaseInstanceIDService.this).BuildUpdateSessionRequest(token, new Response.Listener<Session>() {
                            @Override
                            public void onResponse(Session session) {
                                // The reply replaces the stored auth data, so later requests use
                                // the updated session.
                                SessionUtils.setAuthData(DRFirebaseInstanceIDService.this, session);
                                Log.d(TAG, "Refreshed token sent to server successfully");
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(TAG, "Error sending refreshed token to server");
                            }
                        }));
            }
        });
    }
}
