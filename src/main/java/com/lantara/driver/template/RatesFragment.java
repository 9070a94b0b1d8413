/*
 * Lists the current ride's pricing as four editable rows and sends an edited price to the server.
 * updateRates rebuilds the rows from mRide's pricing in a fixed order (base fare, distance,
 * duration, per passenger), and OnSurchargeEdited relies on that order to map a row position back
 * to a pricing field. The row list is shared with RatesAdapter, so it is cleared and refilled in
 * place rather than replaced. An edit is shown at once, then doUpdateRidePricing validates the
 * session and sends the full pricing; whether it succeeds or fails, the rows are rebuilt from
 * mRide afterwards.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.GsonRequest;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;

import java.util.ArrayList;
import java.util.List;

public class RatesFragment extends BaseRideFragment {

    public static final String TAG = LogUtils.makeLogTag(RatesFragment.class);

    private RecyclerView mRecyclerView;
    private RatesAdapter mAdapter;
    private String mCurrencyCode;
    private ContentLoadingProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    /**
     * The same list instance is given to the adapter, so it must never be reassigned.
     */
    private List<Surcharge> mRates = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The currency is read once here and passed to the adapter when the view is made, so it
        // does not follow later pricing updates.
        if(mRide != null && mRide.getPricing() != null){
            mCurrencyCode = mRide.getPricing().getCurrency();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_lantara_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RatesAdapter(getActivity(), mRates, mCurrencyCode);
        mRecyclerView.setAdapter(mAdapter);
        mProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mProgressBar.hide();
        // Fills the rows as soon as the adapter exists.
        updateRates();
    }

    /**
     * Called after the ride is refreshed, so the rows follow the new pricing.
     */
    @Override
    void onRideRefreshed(boolean success){
        updateRates();
    }

    void updateRates(){
        if(mRide == null || mRide.getPricing() == null){
            // Without pricing the existing rows are left as they are.
            return ;
        }
        Pricing pricing = mRide.getPricing();
        mRates.clear();
        Surcharge baseFare = Surcharge.CreateSurcharge(getString(R.string.base_fare),
                pricing.getBaseFare());
        Surcharge ratePerDistance = Surcharge.CreateSurcharge(getRatePerDistanceText(),
                pricing.getRateDistance());
        Surcharge ratePerDuration = Surcharge.CreateSurcharge(getString(R.string.rate_duration),
                pricing.getRateDuration());
        Surcharge ratePerPassenger = Surcharge.CreateSurcharge(getString(R.string.rate_per_unit,
                getString(R.string.passenger)),
                pricing.getRatePerPassenger());
        // This order defines the positions 0 to 3 that OnSurchargeEdited turns into pricing
        // fields.
        mRates.add(baseFare);
        mRates.add(ratePerDistance);
        mRates.add(ratePerDuration);
        mRates.add(ratePerPassenger);
        // A full refresh, since every row object is new.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called only from updateRates after its null checks, so mRide and its pricing are present.
     */
    private String getRatePerDistanceText(){
        String ratePerDistanceText;
        // Unit 1 is shown as kilometers, anything else as miles
        if(mRide.getPricing().getRateDistanceUnit() == 1){
            ratePerDistanceText = getString(R.string.rate_per_unit, getString(R.string.kilometer));
        }else{
            ratePerDistanceText = getString(R.string.rate_per_unit, getString(R.string.mile));
        }
        return ratePerDistanceText;
    }

    private void doUpdateRidePricing(final Ride.RideUpdateParams params){
        // An edit made while the fragment is not resumed sends nothing.
        if(getActivity() == null || !isResumed()){
            return;
        }
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Session validation may finish after the fragment is detached, so the activity is
                // checked again before building the request.
                if(getActivity() == null){
                    return;
                }
                Request<?> request = RequestHelper.getInstance(getActivity())
                        .BuildUpdateRideRequest(SessionUtils.getAccessToken(getActivity()),
                                mRide.getId(), params,
                                new Response.Listener<DriverRide>() {
                                    @Override
                                    public void onResponse(DriverRide response) {
                                        if(getActivity() != null) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(getActivity(),
                                                    getString(R.string.rates_updated), Toast.LENGTH_SHORT).show();
                                            // The server's ride replaces the local one, including
                                            // its pricing.
                                            mRide = response;
                                            // Persists the updated ride, and the result tells the
                                            // launching screen that the ride changed.
                                            DriverUtils.setRide(getActivity(), mRide);
                                            getActivity().setResult(Activity.RESULT_OK);
                                            updateRates();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() != null) {
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(getActivity(), error, new DriverError());
                                            // Rebuilds rows from the unchanged mRide, replacing
                                            // the edited row with the server-held value.
                                            updateRates();
                                        }
                                    }
                                });
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(request.setTag(RatesFragment.this));
            }
        });
    }

    /**
     * Applies one edit: it finds the edited row by its values, replaces it, writes the price into
     * the matching field of a copy of mRide's pricing, and sends that whole pricing object. mRide
     * keeps its pricing until the server's ride replaces it, so a rejected edit is undone.
     */
    public void OnSurchargeEdited(Surcharge originalSurcharge, String label, int price){
        if(originalSurcharge != null && mRates != null && mRates.size() > 0){
            // A Gson round trip makes a separate Pricing, so the setters below do not change
            // mRide's pricing.
            Pricing pricing = GsonRequest.GSON.fromJson(GsonRequest.GSON.toJsonTree(mRide.getPricing()), Pricing.class);
            int position = getSurchargePosition(originalSurcharge);
            // No row matched the values the edit started from, for example because the list was
            // rebuilt in the meantime.
            if(position == -1){
                Toast.makeText(getActivity(), "Error, please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            // The row shows the new value before the server answers.
            mRates.set(position, Surcharge.CreateSurcharge(label, price));
            // Position 0 is base fare, 1 distance rate, 2 duration rate and 3 per-passenger rate,
            // as added in updateRates.
            if(position == 0){
                pricing.setBaseFare(price);
            }else if(position == 1){
                pricing.setRateDistance(price);
            }else if(position == 2){
                pricing.setRateDuration(price);
            }else if(position == 3){
                pricing.setRatePerPassenger(price);
            }
            mAdapter.notifyItemChanged(position);
            Ride.RideUpdateParams params = new Ride.RideUpdateParams();
            params.pricing = pricing;
            // Sends the whole copied pricing, not only the changed field.
            doUpdateRidePricing(params);
        }
    }

    /**
     * Matches by amount, description and the editable flag, not by object identity, and the first
     * matching row wins; -1 means none matched.
     */
    private int getSurchargePosition(Surcharge originalSurcharge){
        for(Surcharge surcharge : mRates){
            if(surcharge.getAmount() == originalSurcharge.getAmount() &&
                    surcharge.getDescription().equals(originalSurcharge.getDescription()) &&
                    surcharge.isDriverEditable() == originalSurcharge.isDriverEditable()){
                return mRates.indexOf(surcharge);
            }
        }
        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            // Drops pending requests tagged with this fragment so their listeners do not run after
            // it is destroyed.
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
