/*
 * Loads the companies open to the current driver, shows them in a pull-to-refresh list, and turns
 * a tap into a new session for that company. onPostCreate and pull-to-refresh both call
 * getCompanies, which validates the session and then queues a tagged request. The response goes
 * into mCompanyList and, through setCompanyList, into the adapter. A tap passes its row position
 * to doUpdateSession, which reads the same mCompanyList and sends a create-session request with
 * the refresh token. On success it stores the returned session, user and company id. When branding
 * is not hidden, two buttons open web pages in a browser.
 */
package com.lantara.driver.template;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.PrefUtils;

import java.util.List;
import java.util.Map;

/**
 * Lists the companies open to the signed-in driver and, on a tap, creates a session for the chosen
 * one, then finishes with RESULT_OK. Both network requests are tagged with this activity so
 * onDestroy can cancel them.
 */
public class SelectCompanyActivity extends LantaraActivity {

    public static final String TAG = LogUtils.makeLogTag(SelectCompanyActivity.class);

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ContentLoadingProgressBar mProgressBar;
    private ListView mCompanyView;
    /**
     * Created on the first non-empty load and reused afterwards; it stays null until then, which
     * is why setCompanyList checks it before clearing or updating.
     */
    private SelectCompanyAdapter mCompanyAdapter;
    private TextView mNoticeView;
    /**
     * Built anew on each tap in doUpdateSession and dismissed by whichever response listener runs.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Last loaded result; taps look up a company here by row position, so it must hold the same
     * rows in the same order as the adapter.
     */
    private List<Company> mCompanyList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_company);

        mSwipeRefreshLayout = findViewById(R.id.srl_lantara);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.blue_light,
                R.color.green_light,
                R.color.orange_light,
                R.color.red_light);
        // Pull to refresh sends the request again. Loading starts in onPostCreate, not onStart, so
        // this is the only way to reload once the screen is up.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getCompanies();
            }
        });

        mCompanyView = findViewById(R.id.lv_select_company);
        mCompanyView.setOnItemClickListener(mCompanyClickListener);

        mNoticeView = findViewById(R.id.tv_select_company_notice);

        // With hide_branding set, the whole find/apply block is removed. Otherwise each of its
        // views is null-checked, so a layout without one of them skips it instead of throwing.
        if (getResources().getBoolean(R.bool.hide_branding)) {
            LinearLayout findCompanyApplyView = findViewById(R.id.select_company_linearlayout_find_apply);
            findCompanyApplyView.setVisibility(View.GONE);
        }
        else {
            TextView findCompanyView = findViewById(R.id.select_company_textview_findcompany);
            if (findCompanyView != null) {
                // The label is two string resources joined, already_have_a_company followed by
                // symbol_question.
                findCompanyView.setText(getString(R.string.already_have_a_company).concat(getString(R.string.symbol_question)));
            }

            TextView applyView = findViewById(R.id.select_company_textview_apply);
            if (applyView != null) {
                applyView.setText(getString(R.string.looking_for_work).concat(getString(R.string.symbol_question)));
            }

            Button findCompanyButton = findViewById(R.id.select_company_button_findcompany);
            if (findCompanyButton != null) {
                findCompanyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getString(R.string.url_company_find));
                        Intent iFindCompany = new Intent(Intent.ACTION_VIEW, uri);
                        // resolveActivity returns null when no installed app handles the view
                        // intent. startActivity would then throw ActivityNotFoundException, so a
                        // toast is shown instead.
                        if (iFindCompany.resolveActivity(getPackageManager()) != null) {
                            startActivity(iFindCompany);
                        } else {
                            Toast.makeText(v.getContext(), getString(R.string.error_no_browser), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            Button applyButton = findViewById(R.id.select_company_button_apply);
            if (applyButton != null) {
                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern as the find-company button, but with the apply URL.
                        Uri uri = Uri.parse(getString(R.string.url_company_apply));
                        Intent iApply = new Intent(Intent.ACTION_VIEW, uri);
                        if (iApply.resolveActivity(getPackageManager()) != null) {
                            startActivity(iApply);
                        } else {
                            Toast.makeText(v.getContext(), getString(R.string.error_no_browser), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        mProgressBar = findViewById(R.id.progress);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has set the content view, so the toolbar and list exist before the
        // first request is queued.
        setToolbarBack();

        getCompanies();
    }

    private void getCompanies() {
        final Context context = this;
        // The request is built inside the callback, so the access token is read only after
        // validateSession has reported the session valid.
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(context).addToRequestQueue(
                        RequestHelper.getInstance(context).BuildGetCompaniesRequest(
                                SessionUtils.getAccessToken(context),
                                new Response.Listener<List<Company>>() {
                                    @Override
                                    public void onResponse(List<Company> companies) {
                                        // Both listeners end the refresh spinner and hide the
                                        // progress bar, so the loading UI stops however the
                                        // request ends.
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mProgressBar.hide();
                                        mCompanyList = companies;
                                        setCompanyList();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mProgressBar.hide();
                                        ErrorHelper.handleError(context, error, new DriverError());
                                    }
                                }
                        ).setTag(SelectCompanyActivity.this));
            }
        });
    }

    private void setCompanyList() {
        // A null or empty result empties the list and shows the dialog and the notice.
        if (mCompanyList != null && mCompanyList.size() > 0) {
            if (mNoticeView.getVisibility() != View.GONE) {
                mNoticeView.setVisibility(View.GONE);
            }
            // Later loads copy rows into the existing adapter in place. The first load wraps
            // mCompanyList itself, so the adapter and the field start out as one list object.
            if (mCompanyAdapter != null) {
                mCompanyAdapter.updateData(mCompanyList);
            }
            else {
                mCompanyAdapter = new SelectCompanyAdapter(mCompanyList);
                mCompanyView.setAdapter(mCompanyAdapter);
            }
        }
        else {
            // Rows of an earlier load must go too, or a tap indexes into the empty list.
            if (mCompanyAdapter != null) {
                mCompanyAdapter.clear();
            }
            // Shown on every empty load, including one from pull to refresh; the OK button has no
            // listener and only closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.no_companies_found_title))
                    .setMessage(getString(R.string.no_companies_found_message))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            if (mNoticeView.getVisibility() != View.VISIBLE) {
                mNoticeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Example: a tap on the third row gives i = 2, and mCompanyList.get(2) is the company shown
     * there because the adapter holds the same rows in the same order.
     */
    private void doUpdateSession(int i) {
        final Context context = this;
        // Captured before the request, so the id saved on success belongs to the tapped company
        // even if a reload replaces mCompanyList in the meantime.
        final Company company = mCompanyList.get(i);
        Map<String, String> params = new ArrayMap<>();
        // The company id goes to the server under the key group.
        params.put("group", company.getId());

        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        // Unlike in getCompanies, the progress dialog is also handed to validateSession here.
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(context).addToRequestQueue(
                        RequestHelper.getInstance(context).BuildCreateSessionRequest(
                                SessionUtils.getRefreshToken(context),
                                params,
                                new Response.Listener<Session>() {
                                    @Override
                                    public void onResponse(Session session) {
                                        mProgressDialog.dismiss();

                                        // Save session data
                                        SessionUtils.setAuthData(context, session);
                                        // The user is taken from the returned session after its
                                        // auth data is stored, so the saved user and the analytics
                                        // user come from that same session.
                                        User user = session.getUser();
                                        UserUtils.setUser(context, user);
                                        AnalyticsHelper.Companion.getInstance().setUser(context, user);

                                        // Set selected company id
                                        PrefUtils.setSelectedCompanyId(context, company.getId());

                                        // Set result code
                                        setResult(RESULT_OK);
                                        // setResult comes before finish, so the caller receives
                                        // RESULT_OK when this activity closes.
                                        finish();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mProgressDialog.dismiss();
                                        // On failure the dialog closes and the activity stays
                                        // open, so the driver can tap another row.
                                        ErrorHelper.handleError(context, error, new DriverError());
                                    }
                                }
                        ).setTag(SelectCompanyActivity.this));
            }
        });
    }

    private AdapterView.OnItemClickListener mCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes mCompanyList directly; this class adds no header rows that would
            // shift it.
            doUpdateSession(i);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels every request tagged with this activity, so no response callback reaches the
        // views after the screen is destroyed.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * Caches the row's views. It is filled once per newly inflated row and stored as that row's
     * tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView bannerView;
        TextView nameView;
    }

    class SelectCompanyAdapter extends ArrayAdapter<Company> {
        private final List<Company> mCompanies;
        public SelectCompanyAdapter(List<Company> companies) {
            // The same list object goes to ArrayAdapter and into mCompanies, so updateData's
            // in-place edits are what both getCount and getView see.
            super(SelectCompanyActivity.this, R.layout.list_item_select_company, companies);
            this.mCompanies = companies;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Company company = mCompanies.get(position);
            ViewHolder holder;
            View view = null;

            // A null convertView means a new row is inflated. Otherwise the recycled view's holder
            // is reused, and only its content is rebound below.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.list_item_select_company, parent, false);

                holder.bannerView = (ImageView) view.findViewById(R.id.select_company_imageview_email_banner);
                holder.nameView = (TextView) view.findViewById(R.id.tv_select_company_name);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // A banner needs both company settings and a non-empty URL. If the load fails, error()
            // puts the placeholder in its place.
            if (company.getCompanySettings() != null && !TextUtils.isEmpty(company.getCompanySettings().getEmailBanner())) {
                Glide.with(getContext())
                        .load(company.getCompanySettings().getEmailBanner())
                        .apply(new RequestOptions().error(R.drawable.ic_placeholder_company))
                        .into(holder.bannerView);
            }
            else {
                // A load still pending for the row's earlier company would replace the placeholder.
                Glide.with(getContext()).clear(holder.bannerView);
                holder.bannerView.setImageResource(R.drawable.ic_placeholder_company);
            }
            if (company.getName() != null) {
                holder.nameView.setText(company.getName());
            }

            return view;
        }

        public void updateData(List<Company> companies) {
            // Edits the backing list in place rather than swapping it, since ArrayAdapter keeps
            // the reference it was given; notifyDataSetChanged then redraws the rows.
            mCompanies.clear();
            mCompanies.addAll(companies);
            notifyDataSetChanged();
        }
    }
}
