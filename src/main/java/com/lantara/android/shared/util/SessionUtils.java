package com.lantara.android.shared.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;

import java.util.HashMap;

/**
 * The signed-in driver's tokens, kept in the private preferences file "lantara_shared": keys
 * "access_token", "refresh_token" and "expires_at" (milliseconds). An access token that expires
 * within a minute is refreshed before a request is made with it.
 */
public class SessionUtils {

    /**
     * Told that a request found the session valid (on the main thread).
     */
    public interface Callback {
        void onSessionValid();
    }

    /**
     * Told that the backend refused the refresh token: the driver is signed out.
     */
    public interface SessionInvalidCallback {
        void onSessionInvalid();
    }

    static final String PREFERENCES = "lantara_shared";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String ACTION_LOGOUT = "com.lantara.android.action.LOGOUT";
    private static final long EXPIRY_MARGIN = 60 * 1000;

    private static SessionInvalidCallback sSessionInvalidCallback;

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void initialize(SessionInvalidCallback callback) {
        sSessionInvalidCallback = callback;
    }

    public static void setAuthData(Context context, Session session) {
        SharedPreferences.Editor editor = getPreferences(context).edit()
                .putString(KEY_ACCESS_TOKEN, session.getAccessToken())
                .putLong(KEY_EXPIRES_AT, session.getExpiresAt() != null ? session.getExpiresAt().getTime() : 0);
        // A session renewed with the push token alone may come without the refresh token.
        if (session.getRefreshToken() != null) {
            editor.putString(KEY_REFRESH_TOKEN, session.getRefreshToken());
        }
        editor.apply();
    }

    public static String getAccessToken(Context context) {
        return getPreferences(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public static String getRefreshToken(Context context) {
        return getPreferences(context).getString(KEY_REFRESH_TOKEN, null);
    }

    public static boolean hasActiveAccount(Context context) {
        return getAccessToken(context) != null;
    }

    public static void invalidateAuthData(Context context) {
        getPreferences(context).edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_EXPIRES_AT)
                .apply();
    }

    public static void validateSession(Context context, Callback callback) {
        validateSession(context, null, callback);
    }

    /**
     * Calls back at once while the access token is fresh; otherwise refreshes it first. When the
     * refresh fails the progress dialog (if any) is dismissed and the error shown; when the backend
     * refuses the refresh token the driver is also signed out: auth data and user cleared, the
     * SessionInvalidCallback told and "com.lantara.android.action.LOGOUT" broadcast locally.
     */
    public static void validateSession(final Context context, final ProgressDialog progressDialog,
                                       final Callback callback) {
        if (getPreferences(context).getLong(KEY_EXPIRES_AT, 0) - EXPIRY_MARGIN > System.currentTimeMillis()) {
            onMainThread(callback);
            return;
        }
        VolleyHelper.getInstance(context).addToRequestQueue(RequestHelper.getInstance(context)
                .BuildCreateSessionRequest(getRefreshToken(context), new HashMap<String, Object>(),
                        new Response.Listener<Session>() {
                            @Override
                            public void onResponse(Session session) {
                                setAuthData(context, session);
                                callback.onSessionValid();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                if (error instanceof AuthFailureError) {
                                    invalidateAuthData(context);
                                    UserUtils.invalidateUser(context);
                                    if (sSessionInvalidCallback != null) {
                                        sSessionInvalidCallback.onSessionInvalid();
                                    }
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_LOGOUT));
                                }
                                ErrorHelper.handleError(context, error);
                            }
                        }));
    }

    private static void onMainThread(final Callback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onSessionValid();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSessionValid();
                }
            });
        }
    }
}
