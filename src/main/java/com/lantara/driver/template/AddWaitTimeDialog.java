/*
 * Shows a running waiting-time clock for a ride and reports the total in seconds to the host
 * activity when the driver saves. Counting starts from the seconds given in the arguments, or from
 * the value saved before recreation. While the dialog is resumed, a Handler reposts a runnable
 * every second that recomputes the total from the wall-clock time elapsed since onCreate. Save
 * hands the ride id, the seconds and the caller's tag to the activity's Callback and dismisses;
 * cancel closes without reporting.
 */
package com.lantara.driver.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

public class AddWaitTimeDialog extends DialogFragment {

    private static final String EXTRA_WAITINGTIME = "waitingTime";
    private static final String EXTRA_CALLBACKTAG = "callbackTag";

    private Handler mHandler;
    private Runnable startTimer;

    private Calendar mStartTime;

    private int mTimeInt;
    private int mStartInt;
    private TextView mTimeView;

    /**
     * Implemented by the host activity; the tag lets one activity tell apart several dialogs it
     * opened.
     */
    public interface Callback {
        /**
         * Called when the waiting time is saved.
         */
        void onWaitingTimeSet(String rideId, int waitingTimeSeconds, String callbackTag);
    }

    private Callback mCallback;
    private String mRideId;
    private String mCallbackTag;

    /**
     * waitingTimeSeconds is stored under EXTRA_WAITINGTIME and used as a count of seconds:
     * calculateTime adds elapsed seconds to it.
     */
    public static AddWaitTimeDialog newInstance(String rideId, int waitingTimeSeconds, String callbackTag) {
        final AddWaitTimeDialog instance = new AddWaitTimeDialog();

        Bundle args = new Bundle();
        // The ride id is stored under this literal key and read back with the same literal in
        // onCreate.
        args.putString("com.lantara.android.extra.RIDE_ID", rideId);
        args.putInt(EXTRA_WAITINGTIME, waitingTimeSeconds);
        args.putString(EXTRA_CALLBACKTAG, callbackTag);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Attaching to an activity that does not implement Callback fails right away instead
            // of failing later on save.
            mCallback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRideId = getArguments().getString("com.lantara.android.extra.RIDE_ID");
        // After recreation the saved running total becomes the new start and mStartTime resets to
        // now, so the count continues from where it stopped.
        if(savedInstanceState==null) {
            mStartInt = getArguments().getInt(EXTRA_WAITINGTIME, 0);
        } else {
            mStartInt = savedInstanceState.getInt(EXTRA_WAITINGTIME, 0);
        }
        mTimeInt = mStartInt;
        mStartTime = Calendar.getInstance();
        mHandler = new Handler();
        // Each tick reschedules itself 1000 ms later until onStop removes it.
        startTimer = new Runnable() {
            @Override
            public void run() {
                calculateTime();
                mHandler.postDelayed(this,1000);
            }
        };
        mCallbackTag = getArguments().getString(EXTRA_CALLBACKTAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(STYLE_NO_TITLE, 0);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_stop, null);

        mTimeView = (TextView) view.findViewById(R.id.tv_add_stop_time);
        TextView waitingLabel = (TextView) view.findViewById(R.id.tv_add_stop_waiting);
        waitingLabel.setText(getString(R.string.waiting).concat(getString(R.string.symbol_ellipse)));

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setWaitingTime();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void setWaitingTime() {
        // mTimeInt is the value from the last tick, so it can lag real time by up to a second.
        mCallback.onWaitingTimeSet(mRideId, mTimeInt, mCallbackTag);
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A delay of 0 makes the first tick run immediately, so the clock shows a value without
        // waiting a second.
        mHandler.postDelayed(startTimer,0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Because time is measured from mStartTime, the interval while stopped is still counted
        // once ticking resumes.
        mHandler.removeCallbacks(startTimer);
    }

    private void calculateTime() {
        Calendar now = Calendar.getInstance();
        int milliseconds = (int) (now.getTimeInMillis()) - (int)(mStartTime.getTimeInMillis());
        // Whole seconds only: a start of 30 and 2500 ms elapsed gives 32.
        mTimeInt = mStartInt + (milliseconds)/1000;
        convertTime();
    }

    private void convertTime() {
        int timeValue = mTimeInt;
        // Example: 3725 seconds gives 62 minutes, 1 hour, 5 seconds, then 2 minutes after the
        // modulo, shown as "1:02:05".
        int minutes = timeValue / 60;
        int hours = minutes / 60;
        int seconds = timeValue % 60;
        minutes = minutes % 60;
        updateTime(hours, minutes, seconds);

    }

    private void updateTime(int hours, int minutes, int seconds) {
        mTimeView.setText(String.format("%01d:%02d:%02d", hours, minutes, seconds));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the running total, which onCreate reads as the start after recreation.
        outState.putInt(EXTRA_WAITINGTIME, mTimeInt);
    }

}
