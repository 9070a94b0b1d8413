/*
 * Shows a paged, searchable list of vehicles and lets the user pick one or delete one with a long
 * press. A type argument chooses between the driver's own vehicles and the fleet's. Every load
 * goes through doGetVehicles. It validates the session, then queues a Volley request tagged with
 * this fragment. The success or error listener then updates the adapter and resets every loading
 * indicator. The isLoading flag and the adapter's load-more footer stop scroll-triggered page
 * loads from overlapping. The host context must implement Callback, and requests still pending are
 * cancelled in onDestroy.
 */
package com.lantara.driver.template.vehicles.vehicles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.driver.template.R;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.PrefUtils;

import java.util.List;

public class VehiclesFragment extends Fragment {

    /**
     * Only an exact match with TYPE_PERSONAL selects the driver-vehicles request in doGetVehicles.
     * Any other value, TYPE_FLEET included, selects the fleet request.
     */
    public static final String TYPE_PERSONAL = "personal";
    public static final String TYPE_FLEET = "fleet";
    private static final String ARG_VEHICLETYPE = "vehicleType";
    private static final String EXTRA_SEARCHQUERY = "searchQuery";
    /**
     * Used only in shouldLoadMore: a list holding fewer than 20 items never triggers a further
     * page load.
     */
    private static final int PAGE_SIZE = 20;
    private String mVehicleType;
    private RecyclerView mRecyclerView;
    private VehiclesAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Callback mCallback;
    /**
     * Set true at the start of each doGetVehicles call and cleared by the success or error
     * listener. While it is true, shouldLoadMore refuses to start another page.
     */
    private boolean isLoading = false;
    private boolean computingShouldScrollMore = false;
    /**
     * Passed unchanged into every list request, and null until setSearchQuery is called. It is
     * written to the saved state and read back in onViewStateRestored.
     */
    private String mSearchQuery;
    private ContentLoadingProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    private TextView mNoVehiclesView;
    /**
     * Handed to the adapter, so row taps go to the host Callback and long presses open a delete
     * confirmation.
     */
    private VehiclesAdapter.Callback mVehicleCallback = new VehiclesAdapter.Callback() {
        @Override
        public void onVehicleClicked(Vehicle vehicle) {

            // mCallback is cleared in onDetach, so a tap arriving after detach is dropped rather
            // than sent to a host that is gone.
            if(!isAdded() || mCallback == null){
                return;
            }

            mCallback.onVehicleSelected(vehicle);
        }

        @Override
        public void onVehicleLongClicked(final Vehicle vehicle) {
            if(!isAdded()){
                return;
            }

            // The dialog only triggers a delete from its positive button. Cancel passes a null
            // listener, so it just dismisses the dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.delete_car)
                            .concat(getString(R.string.symbol_question)))
                    .setMessage(getString(R.string.delete_car_message))
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doDeleteVehicle(vehicle.getId());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    };

    /**
     * Replaces the query and reloads from the first item (skip 0) in full-screen mode. The current
     * list is hidden behind the progress bar and replaced, not appended to.
     */
    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        doGetVehicles(false, false);
    }

    public VehiclesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param vehicleType the type of vehicle. this can be either "personal" or "fleet"
     * @return A new instance of fragment VehiclesFragment.
     */
    public static VehiclesFragment newInstance(String vehicleType) {
        VehiclesFragment fragment = new VehiclesFragment();
        Bundle args = new Bundle();
        // The type is stored in the fragment arguments, which Android keeps when it recreates the
        // fragment. onCreate reads it back from there.
        args.putString(ARG_VEHICLETYPE, vehicleType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If the arguments lack the key, the fragment falls back to the fleet list.
            mVehicleType = getArguments().getString(ARG_VEHICLETYPE, TYPE_FLEET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vehicles, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views must be bound before any doGetVehicles call, because the loading and
        // listener code uses them directly.
        mProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mNoVehiclesView = (TextView) view.findViewById(R.id.tv_select_vehicle_notice);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_lantara);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_light, R.color.green_light,
                R.color.orange_light, R.color.red_light);
        // Pull-to-refresh reloads the first page without hiding the list. The spinner stops only
        // when a response or error arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doGetVehicles(true, false);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.vehicles_recyclerview);

        // Set up the adapter
        mAdapter = new VehiclesAdapter(getActivity(), mVehicleCallback);

        //Set up recyclerview for vehicle list
        setupRecyclerView(mRecyclerView);

        mRecyclerView.setAdapter(mAdapter);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The check runs only when the scroll state changes, such as a fling settling at the end.
        // It does not run on every scrolled pixel.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (shouldLoadMore(recyclerView)) {
                    loadMoreVehicles();
                }
            }
        });
    }

    /**
     * The footer is shown at once, which also makes shouldLoadMore return false until a listener
     * hides it. The actual request is posted one second later on a Handler bound to the calling
     * thread's looper.
     */
    private void loadMoreVehicles() {
        mAdapter.showLoadMoreView();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doGetVehicles(false, true);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable, 1000);
    }

    private boolean shouldLoadMore(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return false;
        }

        // This cast holds because setupRecyclerView always installs a LinearLayoutManager.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int totalItemCount = linearLayoutManager.getItemCount();
        int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();

        // For example, with 25 items and the last fully visible position at 24, 24 >= 24 counts as
        // the bottom. With 15 items it never does, since 15 < PAGE_SIZE. Loading more also
        // requires that the list cannot scroll further down, no load is running, and no footer is
        // shown.
        boolean isBottom = totalItemCount >= PAGE_SIZE
                && lastVisibleItemPosition >= totalItemCount - 1; //Checks if at bottom
        //Calls to load more items if user can't scroll down
        return !recyclerView.canScrollVertically(1) && isBottom && !isLoading
                && mAdapter != null && !mAdapter.isLoadMoreShowing();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the initial load, in full-screen mode with skip 0.
        doGetVehicles(false, false);
    }

    /**
     * The flags pick the mode. Both false is a fresh load that hides the list. isRefresh keeps the
     * list visible under the swipe spinner. isLoadMore appends rows starting after the items
     * already shown.
     */
    private void doGetVehicles(final boolean isRefresh, final boolean isLoadMore) {
        //Check that we are still bound to an activity before making API call
        if (!isAdded()) {
            return;
        }

        isLoading = true;

        // Only a fresh load hides the list and shows the central progress bar. A refresh or
        // load-more keeps the current rows on screen.
        if (!isRefresh && !isLoadMore) {
            mRecyclerView.setVisibility(View.GONE);
            mProgressBar.show();
        }

        // The request is built and queued only inside onSessionValid, after the session check
        // passes.
        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                //Check that we are still bound to an activity before making API call
                if (!isAdded()) {
                    return;
                }
                // Tagging the request with the fragment lets onDestroy cancel it with
                // cancelAll(this). The fragment type picks which request builder runs, and both
                // share the same listeners.
                VolleyHelper.getInstance(getActivity())
                        .addToRequestQueue(
                                (mVehicleType.contentEquals(TYPE_PERSONAL) ?
                                        RequestHelper.getInstance(getActivity()).BuildGetDriverVehiclesRequest(getAccessToken(), mSearchQuery, getSkipNum(isLoadMore), getResponseListener(isLoadMore), getErrorResponseListener())
                                        :  RequestHelper.getInstance(getActivity()).BuildGetFleetVehiclesRequest(getAccessToken(), mSearchQuery, getSkipNum(isLoadMore),getResponseListener(isLoadMore), getErrorResponseListener()))
                                        .setTag(VehiclesFragment.this));
            }
        });
    }

    /**
     * With 20 items loaded, a load-more asks the server to skip 20 and the results are appended.
     * Every other load skips 0 and replaces the list.
     */
    private int getSkipNum(boolean isLoadMore) {
        return isLoadMore ? mAdapter.getAdapterItemCount() : 0;
    }

    private String getAccessToken() {
        return SessionUtils.getAccessToken(getActivity());
    }

    /**
     * isLoadMore is captured here so that setVehicleList tells the adapter whether to append the
     * new rows or replace the old ones.
     */
    private Response.Listener getResponseListener(final boolean isLoadMore) {

        return new Response.Listener<List<Vehicle>>() {
            @Override
            public void onResponse(final List<Vehicle> vehicles) {

                if (!isAdded()) {
                    return;
                }

                // The data is applied before the footer is hidden and isLoading is cleared. Only
                // after that can the next scroll start another page.
                setVehicleList(vehicles, isLoadMore);
                isLoading = false;
                mRecyclerView.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                mAdapter.hideLoadMoreView();
                mProgressBar.hide();
            }
        };

    }

    /**
     * Resets the same indicators as the success path, so the user can retry by refreshing or
     * scrolling. Rows already loaded stay unchanged.
     */
    private Response.ErrorListener getErrorResponseListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                if (!isAdded()) {
                    return;
                }

                isLoading = false;
                mRecyclerView.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                mAdapter.hideLoadMoreView();
                mProgressBar.hide();
                ErrorHelper.handleError(getActivity(), error, new DriverError());
            }
        };
    }

    private void setVehicleList(List<Vehicle> vehicles, boolean isLoadMore){
        mAdapter.updateData(vehicles, isLoadMore);
        // Checked after each update, so the notice appears whenever the adapter ends up empty, for
        // example after a search that matches nothing.
        mNoVehiclesView.setVisibility(mAdapter.getAdapterItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement Callback fails immediately with a
        // RuntimeException.
        if(!(context instanceof Callback)){
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        mCallback = (Callback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference here is what the null check in onVehicleClicked relies on.
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests tagged with this fragment are cancelled when it is destroyed. Volley does not
        // deliver responses for cancelled requests.
        if(VolleyHelper.getInstance(getActivity()).getRequestQueue() != null){
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * Shows a blocking progress dialog and then validates the session. Only after that is the
     * delete request sent, tagged with this fragment like the list requests.
     */
    private void doDeleteVehicle(final String vehicleId) {
        //Check that we are still bound to an activity before making API call
        if(!isAdded()){
            return;
        }

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {

                //Check that we are still bound to an activity before making API call
                if(!isAdded()){
                    return;
                }

                VolleyHelper.getInstance(getActivity())
                        .addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildDeleteVehicleRequest(SessionUtils.getAccessToken(getActivity()), vehicleId, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {

                                if(!isAdded()){
                                    return;
                                }

                                mProgressDialog.dismiss();
                                Toast.makeText(getActivity(), getString(R.string.vehicle_deleted), Toast.LENGTH_SHORT).show();
                                String selectedVehicleId = PrefUtils.getSelectedVehicleId(getActivity());
                                // If the deleted vehicle was the stored selection, the selection
                                // is cleared. The host activity's result is also set to RESULT_OK,
                                // which is returned to whichever activity started it.
                                if(selectedVehicleId != null && selectedVehicleId.contentEquals(vehicleId)){
                                    PrefUtils.setSelectedVehicleId(getActivity(), null);
                                    getActivity().setResult(Activity.RESULT_OK);
                                }
                                // After a delete the whole list is reloaded from skip 0 in
                                // full-screen mode, so any pages loaded earlier must be scrolled
                                // in again.
                                doGetVehicles(false, false);

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                if(!isAdded()){
                                    return;
                                }

                                mProgressDialog.dismiss();
                                ErrorHelper.handleError(getActivity(), error, new DriverError());
                            }
                        })
                                .setTag(VehiclesFragment.this));
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the search query is kept across recreation. The loaded rows and the scroll position
        // are fetched again.
        outState.putString(EXTRA_SEARCHQUERY, mSearchQuery);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null){
            mSearchQuery = savedInstanceState.getString(EXTRA_SEARCHQUERY);
        }
    }

    /**
     * The host context must implement this interface, which onAttach enforces. onVehicleSelected
     * receives the vehicle the user tapped.
     */
    public interface Callback{
        void onVehicleSelected(Vehicle vehicle);
    }
}
