/*
 * Shows the user's saved payment cards in a pull-to-refresh list and lets the user add a card,
 * make one primary or delete one. Each server call first runs SessionUtils.validateSession and
 * then queues a Volley request tagged with this activity. The fetched cards are held in
 * mCreditCards and handed to PaymentMethodsAdapter, whose row click and long-click callbacks route
 * back into this activity. When launched with a payment status extra it also shows a notice. For
 * status 2102 it loads failed rides first and, once a primary card is set, asks the server to
 * reconcile them before returning RESULT_OK.
 */
package com.lantara.driver.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.driver.template.utils.DriverError;

import java.util.Collections;
import java.util.List;

/**
 * Implements the adapter callbacks so row taps reach onCardClicked and onCardLongClicked; the
 * adapter casts its context to these callbacks, so this activity must be the context it is built
 * with.
 */
public class PaymentMethodsActivity extends LantaraActivity
        implements PaymentMethodsAdapter.Callbacks {

    public static final String TAG = LogUtils.makeLogTag(PaymentMethodsActivity.class);

    /**
     * Payment status from the launching intent; -1 means none was given. That skips the notice
     * and, together with a null user id, makes a successful add reload the list instead of
     * finishing.
     */
    private int mStatusInt = -1;
    /**
     * User id from the intent, sent with every card request; null when the extra is absent.
     */
    private String mUserId;
    /**
     * Reassigned by each set-primary or delete call and dismissed from that call's response
     * callbacks.
     */
    private ProgressDialog mProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mMessage;
    /**
     * Starts as an immutable empty list so the adapter and updateUI can read its size before the
     * first fetch returns; it is replaced wholesale by each server response and never edited in
     * place.
     */
    private List<Card> mCreditCards = Collections.emptyList();
    private RecyclerView mRecyclerView;
    private PaymentMethodsAdapter mPaymentMethodsAdapter;
    private LinearLayout mNoticeContainer;
    /**
     * mNoticeView is looked up only when a payment status was passed, so showNotice relies on that
     * branch of onCreate having run.
     */
    private TextView mNoticeView,mClickNoticeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);

        if (getIntent() != null) {
            // Extras are read once here: a missing status yields -1 and a missing user id yields
            // null.
            mStatusInt = getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", -1);
            mUserId = getIntent().getStringExtra("com.lantara.android.extra.USER_ID");


        } if (mStatusInt != -1) {
            mClickNoticeView = (TextView) findViewById(R.id.tv_payment_methods_click_notice);
            mNoticeView = (TextView) findViewById(R.id.tv_payment_methods_notice);
            mNoticeContainer = (LinearLayout) findViewById(R.id.payment_methods_notice_container);

            // 2102: payment status that requires loading the failed rides
            if (mStatusInt == 2102) {
                // Loads failed rides asynchronously; the notice is filled in only when that
                // response arrives.
                doGetFailedRides(mUserId);
            } else {
                // Any other status gets notice text that CardUtils picks from the status code.
                showNotice(CardUtils.getNoticeText(this, mStatusInt));
            }
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_light, R.color.green_light,
                R.color.orange_light, R.color.red_light);
        // Pulling down refetches the cards; updateUI turns the spinner off after a successful
        // fetch.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        doGetCreditCards();
                    }
                }
        );

        mMessage = (TextView) findViewById(R.id.message);
        mClickNoticeView = (TextView) findViewById(R.id.tv_payment_methods_click_notice);
        mNoticeContainer = (LinearLayout) findViewById(R.id.payment_methods_notice_container);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_payment_methods);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 600 ties the result back to the check in onActivityResult.
                Intent addCardIntent = new Intent(PaymentMethodsActivity.this, AddPaymentMethodActivity.class);
                mStatusInt = getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", -1);
                // Only the user id is forwarded to the add-card screen.
                addCardIntent.putExtra("com.lantara.android.extra.USER_ID", mUserId);
                startActivityForResult(addCardIntent, 600);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_payment_methods);
        // Row changes don't resize the RecyclerView itself, so it can skip measuring its own
        // bounds on data changes.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with the empty list; doGetCreditCards later swaps in server data
        // through updateData.
        mPaymentMethodsAdapter = new PaymentMethodsAdapter(this, mCreditCards);
        mRecyclerView.setAdapter(mPaymentMethodsAdapter);

        setToolbarBack();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first fetch runs after onCreate has finished, so the adapter and all views exist by
        // the time the response arrives.
        doGetCreditCards();
    }

    /**
     * Validates the session before building the request, so the request carries the access token
     * read at that moment. The isFinishing guards stop late callbacks from touching views. The
     * activity tag lets onDestroy cancel the request.
     */
    private void doGetCreditCards() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(PaymentMethodsActivity.this).BuildGetCardsRequest(
                                SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                mUserId,
                                new Response.Listener<List<Card>>() {
                                    @Override
                                    public void onResponse(List<Card> response) {
                                        if (!isFinishing()) {
                                            // The response replaces the list reference and the
                                            // adapter gets the same list, so updateUI and the
                                            // delete dialog read the same size the rows show.
                                            mCreditCards = response;
                                            mPaymentMethodsAdapter.updateData(mCreditCards);
                                            updateUI();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            ErrorHelper.handleError(PaymentMethodsActivity.this,
                                                    error, new DriverError());
                                        }
                                    }
                                }
                        ).setTag(PaymentMethodsActivity.this)
                );
            }
        });
    }

    /**
     * Shows the empty-state message only when there are no cards and stops the pull-to-refresh
     * spinner. Visibility and text are set only when they differ from the current values.
     */
    private void updateUI() {
        if (mCreditCards.size() > 0) {
            if (mMessage.getVisibility() != View.GONE) {
                mMessage.setVisibility(View.GONE);
            }

        } else {
            if (mMessage.getVisibility() != View.VISIBLE) {
                mMessage.setVisibility(View.VISIBLE);
            }
            if (!mMessage.getText().toString().contentEquals(getString(R.string.no_cards_added))) {
                mMessage.setText(getString(R.string.no_cards_added));
            }
        }

        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Requires mNoticeView, which onCreate looks up only when a payment status extra is present.
     */
    void showNotice(String text) {
        mNoticeView.setText(text);
        mNoticeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with other request codes, and adds that did not return RESULT_OK, are ignored.
        if (requestCode == 600) {
            if (resultCode == RESULT_OK) {
                // With neither a status nor a user id, a new card just reloads the list. Otherwise
                // the screen reports RESULT_OK to its caller and closes; for example, status 2102
                // with a user id finishes at once.
                if(mStatusInt == -1 && mUserId == null) {
                    doGetCreditCards();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }


            }
        }
    }

    @Override
    public void onCardClicked(Card card) {
        // Checks run in order: a failed card is refused first, even if it is primary, then a card
        // that is already primary. Only the remaining cards trigger a server call.
        if (CardUtils.isCardFailed(card)) {
            Toast.makeText(this, getString(R.string.error_card_primary_message), Toast.LENGTH_SHORT).show();
        } else if (card.isPrimary()) {
            Toast.makeText(this, getString(R.string.error_card_already_primary), Toast.LENGTH_SHORT).show();
        } else {
            doSetPrimaryCard(card.getId());
        }
    }

    @Override
    public void onCardLongClicked(Card card) {
        // Deletion rules are checked only after the user confirms in the dialog.
        showConfirmDeleteCardDialog(card);
    }

    /**
     * Shows a progress dialog, hands it to validateSession, and sends the set-primary request. The
     * server answers with the updated card list, which replaces the local one.
     */
    private void doSetPrimaryCard(final String cardId) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(PaymentMethodsActivity.this).BuildSetPrimaryCardRequest(
                                SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                mUserId,
                                cardId,
                                new Response.Listener<List<Card>>() {
                                    @Override
                                    public void onResponse(List<Card> response) {
                                        if (!isFinishing()) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(PaymentMethodsActivity.this, getString(R.string.primary_card_set), Toast.LENGTH_SHORT).show();
                                            mCreditCards = response;
                                            mPaymentMethodsAdapter.updateData(mCreditCards);
                                            // For status 2102 the new primary card is followed by
                                            // a reconcile call that closes the screen on success.
                                            // Otherwise RESULT_OK is set but the screen stays
                                            // open.
                                            if (mStatusInt == 2102) {
                                                doReconcileFailedRides(mUserId);
                                            } else {
                                                setResult(RESULT_OK);
                                            }

                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(PaymentMethodsActivity.this, error, new DriverError());
                                        }
                                    }
                                }
                        ).setTag(PaymentMethodsActivity.this)
                );
            }
        });
    }

    /**
     * Asks the server to reconcile this user's failed rides. On success it sets RESULT_OK and
     * finishes; on failure it reports through ErrorHelper with no DriverError and stays open.
     */
    private void doReconcileFailedRides(final String userId) {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(PaymentMethodsActivity.this).BuildReconcileFailedRidesRequest(
                                SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                userId,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        if (!isFinishing()) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                        }
                                    }
                                }
                        ).setTag(PaymentMethodsActivity.this)
                );
            }
        });
    }

    /**
     * Confirms before deleting. The primary card and the last remaining card are refused with an
     * explaining dialog, so this screen never deletes the only card.
     */
    private void showConfirmDeleteCardDialog(final Card card) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.delete_credit_card_title))
                    .setMessage(getString(R.string.delete_credit_card_message))
                    .setPositiveButton(getString(R.string.delete_credit_card_title).concat(getString(R.string.symbol_question)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    if (card.isPrimary()) {
                                        if (!isFinishing()) {
                                            DialogUtils.ShowSimpleDialog(
                                                    PaymentMethodsActivity.this,
                                                    getString(R.string.cannot_delete_card_title),
                                                    getString(R.string.cannot_delete_primary_card_message)
                                            );
                                        }
                                    } else {
                                        // The size comes from the last fetch. For example, with
                                        // two cards the non-primary one is deleted, while a lone
                                        // card gets the cannot-delete dialog.
                                        if (mCreditCards.size() > 1) {
                                            doDeleteCreditCard(card.getId());
                                        } else {
                                            if (!isFinishing()) {
                                                DialogUtils.ShowSimpleDialog(
                                                        PaymentMethodsActivity.this,
                                                        getString(R.string.cannot_delete_card_title),
                                                        getString(R.string.cannot_delete_card_message)
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Fetches the user's failed rides and fills the notice. It shows a total balance when there is
     * one ride or all rides share a currency, and otherwise a count with a tap target that lists
     * the unpaid rides.
     */
    private void doGetFailedRides(final String userId) {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(PaymentMethodsActivity.this).BuildGetFailedRidesRequest(
                                SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                userId,
                                new Response.Listener<List<Ride>>() {
                                    @Override
                                    public void onResponse(List<Ride> response) {
                                        if (!isFinishing()) {

                                            // A null or empty response hides the whole notice
                                            // container.
                                            if (response != null && response.size() > 0) {
                                                mNoticeContainer.setVisibility(View.VISIBLE);

                                                // For example, three rides in one currency show one
                                                // summed balance, while two rides in different
                                                // currencies show a count of 2 and make the notice
                                                // tappable.
                                                if (response.size() == 1 || CardUtils.hasSingleCurrencyFailedRides(response)) {
                                                    // The currency code comes from the rides, which
                                                    // share one.
                                                    int balance = CardUtils.calculateBalance(response);
                                                    showNotice(getString(R.string.overdue_payments,
                                                            TextUtils.formatPriceAsString(balance, CardUtils.getBalanceCurrency(response))));

                                                    // Clears the hint and tap handler in case a
                                                    // multi-currency response set them earlier.
                                                    mClickNoticeView.setVisibility(View.GONE);
                                                    mNoticeContainer.setOnClickListener(null);
                                                } else {
                                                    showNotice(getString(R.string.overdue_payments_multicurrency, response.size()));
                                                    // Unpaid rides are computed once here and captured
                                                    // by the listener, so every tap shows this snapshot.
                                                    final List<Ride> unpaidRides = CardUtils.getUnpaidRides(response);
                                                    mClickNoticeView.setVisibility(View.VISIBLE);
                                                    mNoticeContainer.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            UnpaidRidesDialog.newInstance(unpaidRides).show(getSupportFragmentManager(), "unpaidRides");
                                                        }
                                                    });
                                                }
                                            } else {
                                                mNoticeContainer.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            ErrorHelper.handleError(PaymentMethodsActivity.this, error, new DriverError());
                                        }
                                    }
                                }
                        ).setTag(PaymentMethodsActivity.this)
                );
            }
        });
    }

    /**
     * Shows a progress dialog and sends the delete request. On success it reloads the whole list
     * from the server rather than removing the card locally, so the rows and the primary flag
     * match the server.
     */
    private void doDeleteCreditCard(final String cardId) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(PaymentMethodsActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(PaymentMethodsActivity.this).BuildDeleteCardRequest(
                                SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                mUserId,
                                cardId,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        if (!isFinishing()) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(PaymentMethodsActivity.this, getString(R.string.card_deleted), Toast.LENGTH_SHORT).show();
                                            // The reload refreshes mCreditCards, the adapter and
                                            // the empty-state message together.
                                            doGetCreditCards();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(PaymentMethodsActivity.this, error, new DriverError());
                                        }
                                    }
                                }
                        ).setTag(PaymentMethodsActivity.this)
                );
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy(); // always call the superclass method first

        // Cancels every request tagged with this activity, so none of their callbacks run after
        // the screen is destroyed.
        if (VolleyHelper.getInstance(PaymentMethodsActivity.this).getRequestQueue() != null) {
            VolleyHelper.getInstance(PaymentMethodsActivity.this).getRequestQueue().cancelAll(PaymentMethodsActivity.this);
        }
    }
}
