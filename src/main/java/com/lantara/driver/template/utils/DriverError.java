/*
 * Maps server error statuses reported through ErrorHelper to driver-side reactions: showing the
 * message, refreshing payment cards, or taking the driver offline and restarting on
 * DriveMenuActivity. onAppSpecificError picks the reaction by status and returns true when it has
 * handled the error, false otherwise. The offline path clears stored driver state through
 * DriverUtils.setOffline. It then either refreshes DriveMenuActivity in place or relaunches it as
 * a fresh task carrying the optional extras.
 */
package com.lantara.driver.template.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.shared.R;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.driver.template.BaseDriveActivity;
import com.lantara.driver.template.ChargeOverviewActivity;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import java.util.Map;

public class DriverError implements ErrorHelper.Callback {

    /**
     * Optional key/value pairs copied onto the DriveMenuActivity intent only when setUserOffline
     * relaunches it; null or empty adds nothing.
     */
    private Map<String,String> extras;

    public DriverError(){

    }
    public DriverError(Map<String,String> extras){
        this.extras=extras;
    }

    /**
     * A status not listed in the switch gives false. For 2102–2105 and 2115 the result is true
     * even when the message is empty and no dialog appears.
     */
    @Override
    public boolean onAppSpecificError(final Context context, String action, LantaraError errors) {
        switch(errors.getStatus()){
            case 2102:
            case 2103:
            case 2104:
            case 2105:
            case 2115:
                // show the error; on the charge screen reload the cards afterwards
                if(!TextUtils.isEmpty(errors.getError()))
                    new android.support.v7.app.AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.error))
                        .setMessage(errors.getError())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the charge screen reloads its cards and moves on to
                                // updating the payment method after OK; on any other screen the
                                // dialog just closes.
                                if (context instanceof ChargeOverviewActivity) {
                                    ((ChargeOverviewActivity)context).doGetUserCards();
                                    ((ChargeOverviewActivity)context).sendToUpdatePaymentMethod();
                                }
                            }
                        })
                        .show();
                return true;
            // Example: action "fulfillRide" gives false and leaves all state untouched, while
            // "rideQueue" clears state and gives true; a null action also gives false.
            case 4001:
                //make user offline
                if (action != null && (action.equals("rideQueue") || action.equals("driveSession"))) {
                    setUserOffline(context, action);
                    return true;
                }
                return false;
            case 4002:
            case 4003:
                setUserOffline(context, action);
                return true;
            case 4007:
                if (!TextUtils.isEmpty(errors.getError()))
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.error))
                            .setMessage(errors.getError())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //clear driver backstack
                                    Intent intent = new Intent(context, DriveMenuActivity.class);
                                    // CLEAR_TASK takes effect only together with NEW_TASK, so both
                                    // flags empty the existing task and start DriveMenuActivity as
                                    // its only activity. This path adds no extras.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            })
                            .show();
                else {
                    //clear driver backstack
                    Intent intent = new Intent(context, DriveMenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                return true;
        }
        return false;
    }

    private void setIntentExtras(Intent intent){
        if(extras != null && !extras.isEmpty()){
            for(Map.Entry<String,String> entry : extras.entrySet()){
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
    }

    private void setUserOffline(Context context, String action){
        DriverUtils.setOffline(context);
        // Only a BaseDriveActivity context changes the screen; for any other context the state is
        // cleared and nothing is shown.
        if(context instanceof BaseDriveActivity){
            // On DriveMenuActivity the screen is refreshed in place unless the failing action was
            // "fulfillRide", which takes the relaunch branch like the other driving screens.
            if(context instanceof DriveMenuActivity && (action == null || !action.equals("fulfillRide"))){
                ((DriveMenuActivity)context).onGotDriveSession();
            } else {
                //clear driver backstack
                Intent intent = new Intent(context, DriveMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                setIntentExtras(intent);
                context.startActivity(intent);
            }
        }
    }
}
