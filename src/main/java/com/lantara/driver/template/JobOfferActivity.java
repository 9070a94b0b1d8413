/*
 * Hosts a single AcceptRideDialog for the one ride passed in the launching intent. The ride
 * travels as a Gson JSON string under a fixed extra key, written by newIntent and read back in
 * onCreate. The dialog's callbacks decide how the screen ends: fulfilment stores the ride and
 * hands over to RideDetailsActivity, while a decline or the base-class hook closes the screen. The
 * back key is ignored.
 */
package com.lantara.driver.template;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.shared.dialog.ProfileDialog;
import com.lantara.driver.template.utils.DriverUtils;
import com.google.gson.Gson;

/**
 * Shows one incoming ride offer in AcceptRideDialog and closes once it is accepted, declined or
 * dismissed.
 */
public class JobOfferActivity extends BaseDriveActivity implements ProfileDialog.Callback, AcceptRideDialog.Callbacks {
    private DriverRide mRide;

    public static Intent newIntent(Context context, DriverRide ride) {
        Gson gson = new Gson();
        Intent intent = new Intent(context, JobOfferActivity.class);
        intent.putExtra("com.lantara.android.extra.RIDE", gson.toJson(ride));

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        mRide = gson.fromJson(getIntent().getStringExtra("com.lantara.android.extra.RIDE"), DriverRide.class);
        // A missing extra makes Gson return null, so a screen started without newIntent closes
        // before it inflates anything.
        if (mRide == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_job_offer);
        // Added only on first creation; after recreation the FragmentManager restores the dialog,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            AcceptRideDialog fragment = AcceptRideDialog.newInstance(mRide, 1);
            fm.beginTransaction().add(R.id.fl_job_offer, fragment, "acceptRideFragment").commit();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRideFulFilled(DriverRide ride) {
        DriverUtils.setRide(this, ride);
        Intent intent = new Intent(this, RideDetailsActivity.class);
        // FORWARD_RESULT hands this activity's result target on to RideDetailsActivity, so whoever
        // started the offer receives the result of the details screen.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        finish();
    }

    @Override
    public void onRideDeclined() {
        finish();
    }

    @Override
    public void onEditProfile() {
        Intent intent = new Intent(this, EditProfileActivity.class);
        startActivity(intent);
    }

    @Override
    protected void notifyRideActionTaken() { finish(); }

    //override onBackPressed and do nothing
    @Override
    public void onBackPressed() {}
}
