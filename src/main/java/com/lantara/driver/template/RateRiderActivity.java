/*
 * Collects a star rating and an optional message for a finished ride and submits them for the
 * rider of the ride that DriverUtils.getRide returns. The ride reaches the screen as JSON built by
 * newIntent, and onCreate closes at once when no ride comes back. The rating bar listener fills
 * the two rating fields, and the done button calls doRateRider only after a rating has been
 * picked. doRateRider validates the session, sends the request through the shared Volley queue
 * tagged with this activity, and on success stores the rating locally and finishes with RESULT_OK.
 * Leaving without rating, by back or the toolbar arrow, goes through a confirmation dialog.
 */
package com.lantara.driver.template;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.RatingUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;
import com.google.gson.Gson;

public class RateRiderActivity extends BaseDriveActivity implements RatingBar.OnRatingBarChangeListener {
    public static final String TAG = LogUtils.makeLogTag(RateRiderActivity.class);

    /**
     * Becomes true on the first rating bar change and is never reset, so a later change back to
     * zero stars still counts as rated.
     */
    private boolean m_isRated;
    /**
     * Twice the star value, rounded; see onRatingChanged.
     */
    private int m_rating;

    private ProgressDialog mProgressDialog;
    private EditText mMessageView;

    private DriverRide mRide;

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; only the dialog's
        // positive button finishes it.
        showRideNotRatedDialog();
    }

    private void showRideNotRatedDialog(){
        // Skips the dialog while the activity is already finishing, so no dialog is attached to a
        // window that is going away.
        if(!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.no_rating_title))
                    .setMessage(getString(R.string.no_rating_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving unrated still reports RESULT_OK, the same result a submitted
                            // rating gives.
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    public static Intent newIntent(Context context, Ride ride){
        Intent intent = new Intent(context, RateRiderActivity.class);
        // The ride is carried as a Gson JSON string under this extra key rather than as a
        // parcelable.
        intent.putExtra("com.lantara.android.extra.RIDE", new Gson().toJson(ride));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_rider);
        mRide = DriverUtils.getRide(this);
        if(mRide == null){
            // With no ride, none of the views get listeners; the else branch holds all of the
            // setup.
            finish();
        }else{
            mMessageView = (EditText) findViewById(R.id.et_rate_passenger_message_value);

            RatingBar ratingBar = (RatingBar) findViewById(R.id.rb_rate_passenger_rating_value);
            ratingBar.setOnRatingBarChangeListener(this);

            Button doneButton = (Button) findViewById(R.id.b_rate_passenger_finish);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(m_isRated){
                        // The message may be empty; it is sent as typed.
                        doRateRider(mMessageView.getText().toString());
                    }else{
                        new AlertDialog.Builder(RateRiderActivity.this)
                                .setTitle(getString(R.string.invalid_rating_title))
                                .setMessage(getString(R.string.invalid_rating_text))
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }
            });

            Toolbar toolbar = getActionBarToolbar();
            if(getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRideNotRatedDialog();
                }
            });
        }
    }

    private void doRateRider(final String message){
        // The same dialog is handed to validateSession and dismissed by whichever response
        // listener runs.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Runs only once the session is valid, so the access token read here is the
                // current one.
                final Request<?> request = RequestHelper.getInstance(RateRiderActivity.this)
                        .BuildRateRiderRequest(SessionUtils.getAccessToken(RateRiderActivity.this),
                                mRide.getId(),
                                m_rating, message,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        mProgressDialog.dismiss();
                                        Toast.makeText(RateRiderActivity.this, getString(R.string.rating_submitted),
                                                Toast.LENGTH_SHORT).show();
                                        // Stores the submitted value under the ride id only after
                                        // the server accepted it.
                                        RatingUtils.setRating(mRide.getId(), m_rating);
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mProgressDialog.dismiss();
                                        // The activity stays open after an error, so the driver
                                        // can press done again and send a new request.
                                        ErrorHelper.handleError(RateRiderActivity.this, error, new DriverError());
                                    }
                                });
                // Tagged with this activity so onDestroy can cancel it by tag.
                VolleyHelper.getInstance(RateRiderActivity.this).addToRequestQueue(request.setTag(RateRiderActivity.this));
            }
        });
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        m_isRated = true;
        // The half-star value is doubled into a whole number: 3.5 stars gives 7 and 4 stars gives
        // 8. fromUser is ignored, so changes made in code count as ratings too.
        m_rating = Math.round(rating * 2f);
    }

    /**
     * Left empty: this screen has no ride action to react to.
     */
    @Override
    protected void notifyRideActionTaken() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag drops a pending rating request, so its listeners do not run after the
        // activity is destroyed; while it is only stopped they still run and dismiss the dialog.
        if(VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
