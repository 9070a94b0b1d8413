/*
 * Signs a driver in with email and password, and sends password-reset requests from the same
 * screen. Clicks lead to validation, which shows an alert for a bad email or an empty password, or
 * else builds a Volley request through RequestHelper and queues it, tagged with this activity. On
 * login success the session and its user are stored and passed to analytics, the drive menu
 * starts, and the activity finishes with RESULT_OK. Failures go to ErrorHelper. Both request flows
 * share mProgressDialog, and onDestroy cancels whatever is still queued.
 */
package com.lantara.driver.template;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.dialog.ResetPasswordDialog;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.PushUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverError;

/**
 * Activity for user to login
 */
public class LoginActivity extends LantaraActivity implements View.OnClickListener, ResetPasswordDialog.Callback {

    public final static String TAG = LogUtils.makeLogTag(LoginActivity.class);

    private EditText mEmailView;
    private EditText mPasswordView;

    /**
     * Holds the dialog of the most recent request, since doLogin and doResetPassword each replace
     * it. Their callbacks dismiss whichever dialog the field holds when they run.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button mSubmitButton = (Button) this.findViewById(R.id.b_login_submit);
        mSubmitButton.setOnClickListener(this);

        mEmailView = (EditText) this.findViewById(R.id.et_login_email);
        mPasswordView = (EditText) this.findViewById(R.id.et_login_password);

        TextView mForgotView = (TextView) this.findViewById(R.id.tv_login_forgot_password);
        mForgotView.setOnClickListener(this);

        setToolbarBack();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.b_login_submit) {
            verifyLogin();
        } else if (id == R.id.tv_login_forgot_password) {
            showResetPasswordDialog();
        }
    }

    /**
     * The email is checked first, so an invalid email with an empty password shows only the email
     * alert. A password passes with any length above zero, so whitespace counts: "  " has length 2
     * and is sent.
     */
    private void verifyLogin() {
        //Check if email is valid
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        if (AccountUtils.isEmailValid(email)) {
            //Check if password is valid
            if (password.length() > 0) {
                doLogin(email, password);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.invalid_password))
                        .setMessage(getString(R.string.invalid_password_text))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.invalid_email))
                    .setMessage(getString(R.string.invalid_email_text))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void doLogin(String email, String password) {
        // Shown before the request is queued and dismissed only by the success or error callback
        // below.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session session) {
                //Guard against destroyed object
                if (isFinishing())
                    return;

                // Reached only while the activity is not finishing. The early return above skips
                // the dismiss and the navigation, because the screen is already closing.
                mProgressDialog.dismiss();
                // The session is stored first, then the user is stored and given to analytics. All
                // of this happens before the drive menu is started.
                SessionUtils.setAuthData(LoginActivity.this, session);

                User user = session.getUser();
                UserUtils.setUser(LoginActivity.this, user);
                AnalyticsHelper.Companion.getInstance().setUser(LoginActivity.this, user);

                Intent driveMenu = new Intent(LoginActivity.this, DriveMenuActivity.class);
                startActivity(driveMenu);
                // RESULT_OK reports success to an activity that started this one for a result.
                // finish then takes the login screen off the back stack, so Back from the drive
                // menu does not return here.
                setResult(RESULT_OK);
                finish();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //Guard against destroyed object
                if (isFinishing())
                    return;

                mProgressDialog.dismiss();

                // A new DriverError is passed for each failure, together with the Volley error, so
                // ErrorHelper can show the problem to the user.
                ErrorHelper.handleError(LoginActivity.this, error, new DriverError());
            }
        };

        // The current push token is sent with the login request, along with the credentials.
        String token = PushUtils.getToken();
        RequestHelper helper = RequestHelper.getInstance(this);
        Request request = helper.BuildEmailLoginRequest(email, password, token, listener, errorListener);
        // Tagging with this activity lets onDestroy cancel it through cancelAll(this). Volley
        // delivers no callback for a cancelled request.
        request.setTag(this);

        VolleyHelper.getInstance(this).addToRequestQueue(request);
    }

    private void showResetPasswordDialog() {
        // Prefills the dialog with whatever is typed in the email field, even if it is empty or
        // invalid. The check happens later, in onResetPassword.
        ResetPasswordDialog dialog = ResetPasswordDialog.newInstance(mEmailView.getText().toString());
        dialog.show(getSupportFragmentManager(), "resetPassword");
    }

    @Override
    public void onResetPassword(String email) {
        if (AccountUtils.isEmailValid(email)) {
            doResetPassword(email);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.invalid_email))
                    .setMessage(getString(R.string.invalid_email_text))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Uses the same pattern as doLogin: progress dialog, guarded listeners and a tagged request.
     * It sends no push token, and on success it only shows a toast, leaving the user on this
     * screen.
     */
    private void doResetPassword(String email) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        Response.Listener<Object> listener = new Response.Listener<Object>() {
            @Override
            public void onResponse(Object data) {
                //Guard against destroyed object
                if (isFinishing())
                    return;

                mProgressDialog.dismiss();

                Toast.makeText(LoginActivity.this, getString(R.string.password_reset_email_message), Toast.LENGTH_SHORT).show();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //Guard against destroyed object
                if (isFinishing())
                    return;

                mProgressDialog.dismiss();

                ErrorHelper.handleError(LoginActivity.this, error, new DriverError());
            }
        };

        RequestHelper helper = RequestHelper.getInstance(this);
        // The redirect URL is the url_redirect string formatted with the package name placed in
        // both of its first two arguments.
        Request request = helper.BuildForgotPasswordRequest(email, getString(R.string.url_redirect, getPackageName(), getPackageName()), listener, errorListener);
        // Tagged like the login request, so onDestroy's cancelAll(this) also drops a pending
        // reset.
        request.setTag(this);
        VolleyHelper.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Cancel all requests tagged with this activity
        if(VolleyHelper.getInstance(this).getRequestQueue() != null) {
            // Runs at destroy, so a login or reset request pending while the screen is only
            // stopped still answers. It is skipped when the helper returns no queue.
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
