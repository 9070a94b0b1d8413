/*
 * Builds labelled ride details from the inherited mRide and shows them in a
 * ChargeOverviewDetailsAdapter. The label and value lists are made once and passed to the adapter
 * by reference. populateDetails clears and refills those same lists, then notifies the adapter.
 * Every row adds exactly one label and one value, which keeps the two lists aligned by index. Rows
 * are rebuilt each time onRideRefreshed runs, for example when the hosting activity selects this
 * page.
 */
package com.lantara.driver.template;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.UnitUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChargeOverviewDetailsFragment extends BaseRideFragment {
    /**
     * Shared with mAdapter, so these lists must be changed in place and never reassigned.
     */
    private List<String> mLabels = new ArrayList<>();
    private List<String> mValues = new ArrayList<>();

    private ChargeOverviewDetailsAdapter mAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_charge_overview_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with whatever the lists hold. If onRideRefreshed ran earlier, its
        // rows show at once.
        mAdapter = new ChargeOverviewDetailsAdapter(mLabels, mValues);
        recyclerView.setAdapter(mAdapter);

    }

    @Override
    void onRideRefreshed(boolean success) {
        populateDetails();
    }

    void populateDetails() {
        // With no ride, the lists and adapter are left unchanged, so the previous rows stay
        // visible.
        if (mRide != null) {
            // Clearing first stops rows from piling up across repeated refreshes.
            mLabels.clear();
            mValues.clear();

            // Reservation Number
            if (!TextUtils.isEmpty(mRide.getReservationNumber())) {
                mLabels.add(getString(R.string.reservation_num));
                mValues.add(mRide.getReservationNumber());
            }

            // Customer
            if (mRide.getRider() != null) {
                User rider = mRide.getRider();
                if (rider.getFirstName() != null && rider.getLastName() != null) {
                    mLabels.add(getString(R.string.customer));
                    mValues.add(String.format("%s %s", rider.getFirstName(), rider.getLastName()));
                }
            }

            // Service Level
            if (mRide.getServiceLevel() != null) {
                if (!TextUtils.isEmpty(mRide.getServiceLevel().getName())) {
                    mLabels.add(getString(R.string.service));
                    mValues.add(mRide.getServiceLevel().getName());
                }
            }

            // A null start leaves out the row, but an empty start is shown as an empty value.
            if (mRide.getFrom() != null) {
                mLabels.add(getString(R.string.start));
                mValues.add(mRide.getFrom());
            }

            if (mRide.getTo() != null) {
                mLabels.add(getString(R.string.end));
                String to = mRide.getTo();
                // A present but empty destination still gets a row, with a placeholder text
                // instead of a blank.
                if (to.length() <= 0) {
                    to = getString(R.string.destination_unspecified);
                }
                mValues.add(to);
            }

            // Date
            if (mRide.getScheduledTime() != null && getActivity() != null) {
                Date date = DateTimeUtils.convertDate(mRide.getScheduledTime());
                Calendar c = Calendar.getInstance();
                c.setTime(date);

                mLabels.add(getString(R.string.when));
                mValues.add(DateTimeUtils.formatDate(getActivity(), c.getTime()) + " " +
                        DateTimeUtils.formatTime(getActivity(), c.getTime()));
            }

            // Coupon Code
            if (mRide.getCouponCode() != null && mRide.getCouponCode().length() > 0) {
                mLabels.add(getString(R.string.coupon_code));
                mValues.add(mRide.getCouponCode());
            }

            // Distance
            mLabels.add(getString(R.string.distance));

            if (mRide.getDistance() > 0) {
                Pricing pricing = mRide.getPricing();
                // With no pricing, unit 0 is passed to both the conversion and the abbreviation.
                int rateDistanceUnit = pricing == null ? 0 : pricing.getRateDistanceUnit();
                // Shows at most two decimals and drops trailing zeros, so 7.0 is shown as "7" and
                // 3.5 as "3.5".
                DecimalFormat df = new DecimalFormat("#.##");

                mValues.add(String.format("%s %s",
                        df.format(UnitUtils.MetersToLocaleDistance(mRide.getDistance(), rateDistanceUnit)),
                        UnitUtils.DistanceUnitAbbreviation(getActivity(), rateDistanceUnit)));
            } else {
                mValues.add(getString(R.string.na));
            }

            // Duration
            if (mRide.getScheduledTime() != null && mRide.getRideEndTime() != null) {
                mLabels.add(getString(R.string.duration));

                mValues.add(calculateDuration());
            }

            // Notes
            if (mRide.getDriverNotes() != null && mRide.getDriverNotes().length() > 0) {
                mLabels.add(getString(R.string.internal_notes));
                mValues.add(mRide.getDriverNotes());
            }

            // Extras
            if (mRide.getExtras() != null && mRide.getExtras().getNames() != null && mRide.getExtras().getValues() != null) {
                ArrayList<String> extraNames = new ArrayList<>();
                ArrayList<Object> extraValues = new ArrayList<>();

                extraNames.addAll(mRide.getExtras().getNames());
                extraValues.addAll(mRide.getExtras().getValues());

                // Names and values are paired by index. A pair is skipped if either side is null,
                // and each kept value is shown through String.valueOf.
                for (int i = 0; i < extraNames.size(); i++) {
                    if (extraNames.get(i) != null && extraValues.get(i) != null) {
                        mLabels.add(extraNames.get(i));
                        mValues.add(String.valueOf(extraValues.get(i)));
                    }
                }
            }

            // The adapter holds the same lists, so this one call is enough to redraw the rebuilt
            // rows.
            mAdapter.notifyDataSetChanged();
        }
    }

    private String calculateDuration() {
        if (mRide.getRideStartedTime() == null || mRide.getRideEndTime() == null) {
            return getString(R.string.na);
        }

        Date startDate = DateTimeUtils.convertDate(mRide.getRideStartedTime());
        Date endDate = DateTimeUtils.convertDate(mRide.getRideEndTime());

        long startTimeMillis = startDate.getTime();
        long endTimeMillis = endDate.getTime();

        // The elapsed span is measured from when the ride started, not from its scheduled time,
        // and is given as two epoch-millisecond values.
        return DateTimeUtils.calculateTime(getActivity(), startTimeMillis, endTimeMillis);
    }
}
