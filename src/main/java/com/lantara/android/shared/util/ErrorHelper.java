package com.lantara.android.shared.util;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.android.shared.R;

/**
 * Tells the user why a request failed. A backend error ({"status", "error"}) goes first to the
 * app's Callback; unless that handles it, its message is shown in an "Error" dialog (a toast when
 * the context is no activity). Failures without one get a message for their kind.
 */
public class ErrorHelper {

    public interface Callback {
        /**
         * True when the app has dealt with the error itself.
         */
        boolean onAppSpecificError(Context context, String action, LantaraError errors);
    }

    public static void handleError(Context context, VolleyError error) {
        handleError(context, error, null, null);
    }

    public static void handleError(Context context, VolleyError error, Callback callback) {
        handleError(context, error, callback, null);
    }

    public static void handleError(Context context, VolleyError error, Callback callback, String action) {
        LantaraError lantaraError = ErrorUtils.getLantaraError(error);
        if (callback != null && lantaraError != null && callback.onAppSpecificError(context, action, lantaraError)) {
            return;
        }
        String message;
        if (lantaraError != null && !android.text.TextUtils.isEmpty(lantaraError.getError())) {
            message = lantaraError.getError();
        } else if (error instanceof TimeoutError) {
            message = context.getString(R.string.shared_error_timeout);
        } else if (error instanceof NoConnectionError) {
            message = context.getString(R.string.shared_error_no_connection);
        } else if (error instanceof NetworkError) {
            message = context.getString(R.string.shared_error_network);
        } else if (error instanceof AuthFailureError) {
            message = context.getString(R.string.shared_error_auth);
        } else {
            message = context.getString(R.string.shared_error_unknown);
        }
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
