/*
 * Lists and edits a ride's surcharges. The first two rows, waiting time and tolls, come from the
 * ride's transaction and are rebuilt by updateSurchargeViews. The remaining rows are fetched from
 * the server by getSurcharges, which runs when the ride is refreshed and after a successful add,
 * delete or surcharge update. An edit takes one of three paths: the tolls row updates the ride's
 * transaction, a service level surcharge is deleted and then created again, and any other
 * surcharge is updated in place. Each network path shows mProgressDialog and dismisses it in its
 * listeners, and a failed edit rebuilds the rows from saved or server data.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.GsonRequest;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Permissions;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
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

public class SurchargesFragment extends BaseRideFragment {

    public static final String TAG = LogUtils.makeLogTag(SurchargesFragment.class);

    /**
     * Passed as the tag of the price dialog opened by the add button.
     */
    public static final String DIALOG_ADD_SURCHARGE = "dialog_add_surcharge";

    /**
     * Set in onViewCreated. The list and edit methods use it without a null check, so they must
     * run after the view exists.
     */
    private SurchargesAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Shown or hidden by setAddSurchargePermission according to the drive session's permissions.
     */
    private FloatingActionButton mAddSurchargeView;

    private TextView mMessageView;

    /**
     * The same list object is reused on every rebuild. After setHardCodedSurcharges runs it holds
     * exactly two rows: waiting time at index 0 and tolls at index 1. onSurchargeEdited relies on
     * tolls being at index 1.
     */
    private List<Surcharge> hardCodedSurcharges;
    /**
     * Stays null when the ride or its pricing is missing in onCreate. It is not read again when
     * mRide is replaced later.
     */
    private String mCurrencyCode;

    /**
     * Replaced by each action that shows a dialog; listeners dismiss whichever dialog the field
     * holds when they run.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The currency is read once, at creation, and the adapter built in onViewCreated keeps
        // this value.
        if (mRide != null && mRide.getPricing() != null) {
            mCurrencyCode = mRide.getPricing().getCurrency();
        }
        hardCodedSurcharges = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_surcharges, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mAddSurchargeView = (FloatingActionButton) view.findViewById(R.id.fab);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter must exist before updateSurchargeViews pushes the hard coded rows into it.
        // getActivity() is passed because the adapter sends row clicks to the activity, which must
        // implement SurchargesAdapter.Callbacks.
        mAdapter = new SurchargesAdapter(getActivity(), mCurrencyCode);
        mRecyclerView.setAdapter(mAdapter);

        mMessageView = (TextView) view.findViewById(R.id.message);

        // Only the two hard coded rows appear at this point; the ride's surcharges arrive later
        // through getSurcharges.
        updateSurchargeViews();
    }

    private void getSurcharges() {
        // Without an activity or a ride there is no token to read and no ride id to request.
        if (getActivity() == null || mRide == null) {
            return;
        }

        // The token is read once, when the request is built.
        String sessionToken = SessionUtils.getAccessToken(getActivity());
        Response.Listener<List<Surcharge>> listener =
                new Response.Listener<List<Surcharge>>() {
                    @Override
                    public void onResponse(List<Surcharge> surcharges) {
                        // The reply can arrive after the fragment has left its activity; returning
                        // here avoids using a null activity.
                        if (getActivity() == null) {
                            return;
                        }

                        // Replaces only the ride rows; the adapter keeps the hard coded rows in
                        // front of them.
                        mAdapter.setRideSurcharges(surcharges);
                        // The list is reloaded after every add, edit and delete: the charge
                        // overview reloads the ride, whose total they change.
                        getActivity().setResult(Activity.RESULT_OK);

                        // Also rebuilds the hard coded rows and the add button from the current
                        // mRide.
                        updateSurchargeViews();
                    }
                };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }

                ErrorHelper.handleError(getActivity(), error);
            }
        };

        // This request is not tagged, so onDestroy does not cancel it. The null activity checks in
        // its listeners handle a late reply.
        VolleyHelper.getInstance(getActivity())
                .addToRequestQueue(
                        RequestHelper.getInstance(getActivity())
                                .BuildGetSurchargesRequest(sessionToken, mRide.getId(),
                                        listener, errorListener));
    }

    @Override
    void onRideRefreshed(boolean success) {
        // The success flag is ignored; the list is fetched either way.
        getSurcharges();
    }

    private void setHardCodedSurcharges() {
        // Returns before clearing, so the previous rows stay when the ride or its transaction is
        // missing.
        if (mRide == null || mRide.getTransaction() == null || getActivity() == null) {
            return;
        }

        // Cleared and refilled, and the same list object is handed to the adapter each time.
        hardCodedSurcharges.clear();
        Transaction transaction = mRide.getTransaction();

        // Integer division truncates: a waiting time of 150 becomes 2, and anything under 60
        // becomes 0.
        int waitingTimeMinutes = mRide.getWaitingTime()/60;

        Surcharge waiting = Surcharge.CreateSurcharge(
                getString(R.string.waiting_time, waitingTimeMinutes),
                transaction.getWaiting());

        Surcharge toll = Surcharge.CreateSurcharge(getString(R.string.tolls),
                transaction.getTolls());

        // The order matters: the adapter treats index 0 as read only, and onSurchargeEdited treats
        // index 1 as tolls.
        hardCodedSurcharges.add(waiting);
        hardCodedSurcharges.add(toll);

        // The adapter adds its current ride rows after these two and redraws.
        mAdapter.setHardCodedSurcharges(hardCodedSurcharges);
    }

    void updateSurchargeViews() {
        // Without a drive session nothing is updated: the add button keeps its visibility from the
        // layout, and the hard coded rows are not rebuilt.
        if (mRide == null || mRide.getTransaction() == null || getActivity() == null ||
                DriverUtils.getDriveSession(getActivity()) == null) {
            return;
        }

        // The permission and the rows are refreshed together, so the add button follows the
        // current session whenever the ride data changes.
        setAddSurchargePermission(DriverUtils.getDriveSession(getActivity()).getPermissions());
        setHardCodedSurcharges();
    }

    private void setAddSurchargePermission(final Permissions permissions) {
        // Adding is allowed by default. Only a non-null Permissions that denies adding hides the
        // button.
        boolean canAddSurcharge = true;

        if (permissions != null) {
            if (!permissions.isAddSurcharges()) {
                canAddSurcharge = false;
            }
        }

        mAddSurchargeView.setVisibility(canAddSurcharge ? View.VISIBLE : View.GONE);
        // The listener is cleared as well as the button hidden, so a hidden button has no action.
        mAddSurchargeView.setOnClickListener(canAddSurcharge ?
                mAddSurchargeClickListener : null);
    }


    private View.OnClickListener mAddSurchargeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {

                // Show a price dialog for entering the new surcharge
                DialogUtils.ShowPriceDialog(getString(R.string.add_surcharge),
                        null,
                        0, mCurrencyCode,
                        true,
                        DIALOG_ADD_SURCHARGE,
                        getActivity().getSupportFragmentManager());
            }
        }
    };

    private void doUpdateRideTransaction(final Ride.RideUpdateParams rideUpdateParams) {

        // Unlike the other request methods, this one also requires the fragment to be resumed, and
        // it validates the session before sending.
        if (getActivity() == null || !isResumed()) {
            return;
        }

        // The dialog is shown before the session check, so progress is visible during validation
        // too.
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }

                // Tagged with this fragment so that onDestroy can cancel it.
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildUpdateRideRequest(
                                SessionUtils.getAccessToken(getActivity()),
                                mRide.getId(), rideUpdateParams,
                                new Response.Listener<DriverRide>() {
                                    @Override
                                    public void onResponse(DriverRide ride) {

                                        if (getActivity() == null) {
                                            return;
                                        }

                                        mProgressDialog.dismiss();
                                        Toast.makeText(getActivity(),
                                                getString(R.string.surcharges_updated),
                                                Toast.LENGTH_SHORT).show();

                                        // Store the updated ride
                                        mRide = ride;
                                        DriverUtils.setRide(getActivity(), mRide);
                                        // RESULT_OK tells the activity's caller that the ride has
                                        // changed.
                                        getActivity().setResult(Activity.RESULT_OK);

                                        // Rebuilds the tolls row from the server's transaction,
                                        // which now holds the new amount.
                                        updateSurchargeViews();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() != null) {
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(getActivity(),
                                                    error, new DriverError());

                                            // On failure the rows are rebuilt from mRide, whose
                                            // transaction still holds the saved tolls.
                                            updateSurchargeViews();
                                        }
                                    }
                                }).setTag(SurchargesFragment.this));
            }
        });
    }

    /**
     * Sends a new surcharge built from the given values. The row appears only once the server
     * accepts it and the list is reloaded.
     */
    public void onSurchargeAdded(String description, int amount) {
        doAddSurcharge(Surcharge.CreateSurcharge(description, amount));
    }

    private void doAddSurcharge(final Surcharge surcharge) {
        if (getActivity() == null || mRide == null) {
            return;
        }

        // Each request method shows its own dialog, and both of its listeners dismiss it only if
        // it is still showing.
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                RequestHelper.getInstance(getActivity()).BuildCreateSurchargeRequest(
                        SessionUtils.getAccessToken(getActivity()),
                        mRide.getId(), surcharge, new Response.Listener<Surcharge>() {
                            @Override
                            public void onResponse(Surcharge response) {
                                if (getActivity() == null) {
                                    return;
                                }

                                // The field may be null or hold a dialog that is already
                                // dismissed; dismiss is called only on one that is still showing.
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }

                                // Reloads the list from the server instead of appending the
                                // response, so the rows match the server's list.
                                getSurcharges();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) {
                                    return;
                                }

                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }

                                // The shared error handling runs first, then a toast specific to
                                // adding.
                                ErrorHelper.handleError(getActivity(), error);
                                Toast.makeText(getActivity(), getString(R.string.error_adding_surcharge),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }));
    }

    /**
     * Sends the delete at once. The row disappears only after the reload that follows a successful
     * delete.
     */
    public void onDeleteSurchargeConfirmed(final Surcharge surcharge) {
        doDeleteSurcharge(surcharge);
    }

    private void doDeleteSurcharge(final Surcharge surcharge) {

        if (getActivity() == null || mRide == null) {
            return;
        }

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                RequestHelper.getInstance(getActivity()).BuildDeleteSurchargeRequest(
                        SessionUtils.getAccessToken(getActivity()),
                        mRide.getId(), surcharge.getId(),
                        new Response.Listener<Surcharge>() {
                    @Override
                    public void onResponse(Surcharge response) {
                        if (getActivity() == null) {
                            return;
                        }

                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }

                        getSurcharges();
                    }
                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) {
                                    return;
                                }

                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }

                                ErrorHelper.handleError(getActivity(), error);
                                Toast.makeText(getActivity(), getString(R.string.error_deleting_surcharge),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }));
    }

    public void onSurchargeEdited(Surcharge originalSurcharge, String description, int amount) {

        // Does nothing for a null original or an empty list.
        if (originalSurcharge != null && mAdapter.getItemCount() > 0) {
            // The row is found by value, not by reference; see getSurchargePosition.
            int index = getSurchargePosition(originalSurcharge, mAdapter.getSurcharges());

            // -1 means no row matches the original's amount, description and editable flag, so no
            // request is sent.
            if (index == -1) {
                Toast.makeText(getActivity(), "Error, please try again",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The edit is shown at once, before the server answers. Each failure path below
            // rebuilds the rows from saved or server data.
            Surcharge newSurcharge = Surcharge.UpdateSurcharge(originalSurcharge, description, amount);
            mAdapter.updateSurcharge(index, newSurcharge);

            // The tolls entry is stored on the ride transaction
            if (index == 1 && mRide.getTransaction() != null) {
                // A copy of mRide's transaction carries the new tolls, so mRide keeps the saved
                // amount until the server's ride replaces it.
                Transaction transaction = GsonRequest.GSON.fromJson(
                        GsonRequest.GSON.toJsonTree(mRide.getTransaction()), Transaction.class);
                // Only the tolls amount differs from the saved transaction; on this path the
                // description from the edit is not sent.
                transaction.setTolls(amount);
                Ride.RideUpdateParams rideUpdateParams = new Ride.RideUpdateParams();
                rideUpdateParams.transaction = transaction;
                // On this path the ride's surcharge list is not reloaded. Success rebuilds only
                // the hard coded rows from the returned ride.
                doUpdateRideTransaction(rideUpdateParams);
            } else if (originalSurcharge.isServiceLevelSurcharge()) {
                // Delete the original surcharge and create a new one
                doUpdateServiceLevelSurcharge(newSurcharge);
            } else {
                // Update the surcharge directly
                doUpdateSurcharge(newSurcharge);
            }
        }
    }

    /**
     * Replaces a service level surcharge by deleting it and then creating a new one with the
     * edited description and amount. The create is sent only after the delete succeeds. The
     * progress dialog stays up across both requests until the create's listener or the delete's
     * error listener dismisses it.
     */
    private void doUpdateServiceLevelSurcharge(final Surcharge surcharge) {

        if (getActivity() == null || mRide == null) {
            return;
        }

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                RequestHelper.getInstance(getActivity()).BuildDeleteSurchargeRequest(
                        SessionUtils.getAccessToken(getActivity()),
                        mRide.getId(), surcharge.getId(),
                        new Response.Listener<Surcharge>() {
                            @Override
                            public void onResponse(Surcharge response) {
                                if (getActivity() == null) {
                                    return;
                                }

                                // Built with CreateSurcharge, the same way as a new add, rather
                                // than by resending the deleted surcharge.
                                Surcharge newSurcharge = Surcharge.CreateSurcharge(
                                        surcharge.getDescription(), surcharge.getAmount());

                                // Nested in the delete's success listener, so it runs only after
                                // the server has accepted the delete.
                                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                                        RequestHelper.getInstance(getActivity()).BuildCreateSurchargeRequest(
                                                SessionUtils.getAccessToken(getActivity()),
                                                mRide.getId(), newSurcharge, new Response.Listener<Surcharge>() {
                                                    @Override
                                                    public void onResponse(Surcharge response) {
                                                        if (getActivity() == null) {
                                                            return;
                                                        }

                                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                            mProgressDialog.dismiss();
                                                        }

                                                        getSurcharges();
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        if (getActivity() == null) {
                                                            return;
                                                        }

                                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                            mProgressDialog.dismiss();
                                                        }

                                                        ErrorHelper.handleError(getActivity(), error);
                                                        Toast.makeText(getActivity(), getString(R.string.error_adding_surcharge),
                                                                Toast.LENGTH_SHORT).show();
                                                        // The original is deleted by now, so the
                                                        // server's rows are reloaded.
                                                        getSurcharges();
                                                    }
                                                }));
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) {
                                    return;
                                }

                                // A failed delete leaves the server unchanged, so only the local
                                // edit has to be undone.
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }

                                ErrorHelper.handleError(getActivity(), error);
                                Toast.makeText(getActivity(), getString(R.string.error_deleting_surcharge),
                                        Toast.LENGTH_SHORT).show();
                                // Rebuilds the rows from the saved ones, dropping the edit that
                                // was shown before the request.
                                mAdapter.setRideSurcharges(mAdapter.getRideSurcharges());
                            }
                        }));
    }

    /**
     * Sends the edited surcharge, as built by Surcharge.UpdateSurcharge in onSurchargeEdited, as
     * an update of the existing one.
     */
    private void doUpdateSurcharge(final Surcharge surcharge) {

        if (getActivity() == null || mRide == null || surcharge == null) {
            return;
        }

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                RequestHelper.getInstance(getActivity()).BuildUpdateSurchargeRequest(
                        SessionUtils.getAccessToken(getActivity()),
                        mRide.getId(), surcharge,
                        new Response.Listener<Surcharge>() {
                            @Override
                            public void onResponse(Surcharge response) {
                                if (getActivity() == null) {
                                    return;
                                }

                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }

                                // Reloads so the rows show the stored values rather than the local
                                // edit.
                                getSurcharges();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) {
                                    return;
                                }

                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }

                                ErrorHelper.handleError(getActivity(), error);
                                Toast.makeText(getActivity(), getString(R.string.error_updating_surcharge),
                                        Toast.LENGTH_SHORT).show();
                                // Rebuilds the rows from the saved ones, dropping the edit that
                                // was shown before the request.
                                mAdapter.setRideSurcharges(mAdapter.getRideSurcharges());
                            }
                        }));
    }

    /**
     * Returns the index of the first element that matches in amount, description and editable
     * flag, or -1 if none does. Example: if two editable rows both read Parking with amount 500,
     * editing either one yields the first row's index.
     */
    private int getSurchargePosition(Surcharge surcharge, List<Surcharge> surcharges) {
        for (Surcharge pSurcharge : surcharges) {
            if (pSurcharge.getAmount() == surcharge.getAmount() &&
                    pSurcharge.getDescription().equals(surcharge.getDescription()) &&
                    pSurcharge.isDriverEditable() == surcharge.isDriverEditable()) {
                return surcharges.indexOf(pSurcharge);
            }
        }
        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancelAll(this) removes only requests tagged with this fragment, which in this class
        // means the ride update request. Other requests complete, and their listeners return early
        // once getActivity() is null.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
