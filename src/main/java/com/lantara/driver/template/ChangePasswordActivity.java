/*
 * Lets the signed-in user change their password. Tapping Save checks the new and confirm fields
 * and shows an alert if they fail; otherwise it shows a progress dialog, validates the session,
 * then sends the change request. Success shows a toast and closes the screen; failure goes to
 * ErrorHelper. Requests are tagged with the activity so onDestroy can cancel them.
 */
package com.lantara.driver.template;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.utils.DriverError;

public class ChangePasswordActivity extends LantaraActivity {

    public static final String TAG = LogUtils.makeLogTag(ChangePasswordActivity.class);
    private ProgressDialog mProgressDialog;

    /**
     * The current, new and confirm fields, read only when Save is tapped.
     */
    private EditText mCurrentView, mNewView, mConfirmView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Button save = (Button) findViewById(R.id.b_change_password_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyValues();
            }
        });

        mCurrentView = (EditText) findViewById(R.id.et_change_password_current);
        mNewView = (EditText) findViewById(R.id.et_change_password_new);
        mConfirmView = (EditText) findViewById(R.id.et_change_password_confirm);

        setToolbarBack();   // Set the toolbar back arrow for hierarchical navigation
    }

    /**
     * The current password is not checked locally; the server judges it. "abc12" is rejected for
     * being 5 characters, and "abc123" with a confirm of "abc124" is rejected for not matching.
     */
    private void verifyValues() {
        String current = mCurrentView.getText().toString();
        String newPass = mNewView.getText().toString();
        String confirm = mConfirmView.getText().toString();
        // verify:
        if (newPass.length() < 6 || !confirm.contentEquals(newPass)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.invalid_password))
                    .setMessage(getString(R.string.invalid_password_text))
                    .setPositiveButton(android.R.string.ok, null).show();
        } else {
            doChangePassword(current, newPass);
        }

    }

    /**
     * The progress dialog stays up until the request answers and is passed to validateSession
     * along with the request.
     */
    private void doChangePassword(final String oldPassword, final String newPassword) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this, getString(R.string.changing_password));
        mProgressDialog.show();
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(ChangePasswordActivity.this).addToRequestQueue(RequestHelper.getInstance(ChangePasswordActivity.this)
                        .BuildChangePasswordRequest(SessionUtils.getAccessToken(ChangePasswordActivity.this), oldPassword, newPassword, new Response.Listener<User>() {
                            @Override
                            public void onResponse(User sessionData) {
                                // Skipped once the activity is finishing, so the dialog and toast
                                // are not touched for a closing screen.
                                if (isFinishing()) {
                                    return;
                                }
                                mProgressDialog.dismiss();
                                Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                                // Closing the screen after success returns to the previous one.
                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                if (isFinishing()) {
                                    return;
                                }
                                mProgressDialog.dismiss();
                                // The dialog is dismissed first and the screen stays open, so the
                                // user can correct the fields and try again.
                                ErrorHelper.handleError(ChangePasswordActivity.this, volleyError, new DriverError());
                            }
                        }).setTag(ChangePasswordActivity.this));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests are tagged with this activity. Cancelled Volley requests deliver no response,
        // so no listener runs after the screen is destroyed; a stopped screen still gets its answer.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
