/*
 * Shows the money breakdown of a finished ride and lets the driver pick a payment method and swipe
 * to charge it. updateViews redraws every part of the screen from mRide, which comes from
 * BaseRideFragment. It runs after view creation, after a ride refresh, after a payment-method
 * update, after a charge and after the card screens return. Picking a spinner entry sends a copy
 * of the transaction with the new method to the server. Completing the swipe sends the charge
 * request. After a successful charge, the host activity either opens the rider rating screen or
 * finishes. Every request is tagged with this fragment so onDestroy can cancel it.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.GsonRequest;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.Permissions;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.temp.DriverEndedRide;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.creditcardinput.util.CardUtils;
import com.lantara.driver.template.utils.DriverError;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.view.SlideView;
import com.lantara.driver.template.view.SlideViewDragListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works on the shared mRide field; it replaces that field with the server's ride after a
 * payment-method update or a charge, and stores the result with DriverUtils.setRide.
 */
public class ChargeOverViewFragment extends BaseRideFragment implements View.OnClickListener{

    public static final String TAG = LogUtils.makeLogTag(ChargeOverViewFragment.class);

    /**
     * Request codes for screens started on the host activity. REQUEST_UPDATE is shared by the tip,
     * subtotal and surcharge editors, REQUEST_CARD by the two card screens, and REQUEST_RATE by
     * rider rating.
     */
    public static final int REQUEST_RATE = 6000;
    public static final int REQUEST_UPDATE = 6100;
    public static final int REQUEST_CARD = 6200;

    private Spinner mSpinner;
    private SlideView mSlideView;
    private TextView mCardNumView;
    private TextView mCardErrorView;
    private ImageView mAddCardView;

    private CardView mCardContainer;
    private TableRow mSubtotalContainer;
    private TableRow mTaxTipFeesContainer;
    private TableRow mSurchargesContainer;

    private TextView mTipLabel;
    private TextView mTotalView;
    private TextView mSubtotalView;
    private TextView mTipView;
    private ImageView mCardIcon;
    private TextView mSurchargesView;
    private TextView mDiscountView;
    private TextView mTaxTipFeesView;
    private LinearLayout mCustomerNameContainer;
    private TextView mCustomerNameView;

    /**
     * Null until the first card fetch answers. Only the first entry is displayed, while
     * sendToUpdatePaymentMethod checks only whether the list is non-empty.
     */
    private List<Card> mCards;

    /**
     * Each charge or method update builds a new dialog here, and that call's callbacks dismiss
     * whatever dialog the field holds at that moment.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Labels backing the spinner. A spinner position indexes this list directly, so it must stay
     * the same list the current adapter wraps; updateViews clears and refills it before setting a
     * new adapter.
     */
    private ArrayList<String> mPaymentMethods = new ArrayList<>();
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Only a completed drag matters; a failed drag leaves the screen unchanged.
     */
    private SlideViewDragListener mSlideViewDragListener = new SlideViewDragListener() {
        @Override
        public void onDragFailed() {
            // nothing
        }

        @Override
        public void onDragComplete() {
            // The charge uses the payment method already stored on mRide, not the spinner's
            // current text.
            doChargeRide();
        }
    };

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_charge_overview_new, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSpinner = view.findViewById(R.id.dr_charge_overview_spinner_payment_method);
        // Maps the chosen label back to a payment method by comparing it with the localized
        // strings. A request is sent only when the choice differs from the ride's current method.
        // If a programmatic selection from setSpinnerValue fires this listener, it therefore sends
        // nothing, which keeps updateViews and this listener from looping.
        mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (getActivity() == null)
                    return;

                // With no ride or transaction there is no current method to compare against, so
                // the selection is ignored.
                if (mRide == null || mRide.getTransaction() == null)
                    return;

                int pMethod = mRide.getTransaction().getPaymentMethod();

                // Position matches mPaymentMethods because that list is what the adapter shows.
                String choice = mPaymentMethods.get(position);
                if (choice.equals(getString(R.string.cash))) {
                    if (pMethod != Transaction.PaymentMethod.Cash.getValue()) {
                        doUpdateRidePaymentMode(Transaction.PaymentMethod.Cash.getValue());
                    }
                } else if (choice.equals(getString(R.string.credit))) {
                    if (pMethod != Transaction.PaymentMethod.ChargeCredit.getValue()) {
                        doUpdateRidePaymentMode(Transaction.PaymentMethod.ChargeCredit.getValue());
                    }
                } else if (choice.equals(getString(R.string.external))) {
                    if (pMethod != Transaction.PaymentMethod.Account.getValue()) {
                        doUpdateRidePaymentMode(Transaction.PaymentMethod.Account.getValue());
                    }
                } else if (choice.equals(getString(R.string.invoice))) {
                    if (pMethod != Transaction.PaymentMethod.Invoice.getValue()) {
                        doUpdateRidePaymentMode(Transaction.PaymentMethod.Invoice.getValue());
                    }
                } else {
                    // Reached only when the label matches none of the four method strings.
                    Toast.makeText(getActivity(), getString(R.string.error_invalid_payment_method), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> view) {
                // nothing
            }
        };
        mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);

        mSlideView = (SlideView) view.findViewById(R.id.dr_charge_overview_slide_view);
        mSlideView.setSlideViewDragListener(mSlideViewDragListener);

        mCardContainer = view.findViewById(R.id.fl_charge_ride_card);
        // The card row opens the card list or the add-card screen, depending on mCards.
        mCardContainer.setOnClickListener(this);
        mCardIcon = view.findViewById(R.id.iv_charge_ride_card);

        mSubtotalContainer = view.findViewById(R.id.subtotal_container);
        mSurchargesContainer = view.findViewById(R.id.surcharges_container);
        mSurchargesContainer.setOnClickListener(this);

        mTaxTipFeesContainer = (TableRow) view.findViewById(R.id.charge_overview_tablerow_tax_tip_fees_container);
        // The tip row is not kept in a field; its taps go through onClick whatever the tip
        // permission.
        TableRow tipContainer = (TableRow) view.findViewById(R.id.dr_charge_overview_tip_container);
        tipContainer.setOnClickListener(this);
        mCardNumView = (TextView) view.findViewById(R.id.tv_charge_ride_card);
        mCardErrorView = view.findViewById(R.id.tv_charge_ride_card_error);
        mAddCardView = (ImageView) view.findViewById(R.id.iv_charge_ride_add_card);

        mTotalView = (TextView) view.findViewById(R.id.total);
        mSubtotalView = (TextView) view.findViewById(R.id.subtotal);
        mSurchargesView = (TextView) view.findViewById(R.id.surcharges);
        mTipView = (TextView) view.findViewById(R.id.tip);
        mDiscountView = (TextView) view.findViewById(R.id.discount);
        mTaxTipFeesView = (TextView) view.findViewById(R.id.tax_tip_fees);
        mTipLabel = view.findViewById(R.id.dr_charge_overview_textview_tip_label);

        mCustomerNameContainer = view.findViewById(R.id.charge_overview_linearlayout_customer_name_container);
        mCustomerNameView = view.findViewById(R.id.charge_overview_textview_customer_name);

        // Fills the screen at once if the ride is already loaded; otherwise updateViews returns
        // without touching any view.
        updateViews();
    }

    @Override
    void onRideRefreshed(boolean success) {
        updateViews();
    }

    /**
     * Both guards return before any view changes, so a ride without transaction, pricing or
     * currency leaves the previous values on screen. Combined rows are sums. For example,
     * surcharge 2.00, waiting 1.50 and tolls 3.00 show 6.50 under surcharges. Tax 1.00, tip 2.00
     * and fee 0.50 show 3.50, so the tip also appears inside the tax/tip/fees row.
     */
    void updateViews() {
        if (mRide == null || mRide.getTransaction() == null)
            return;
        if (mRide.getPricing() == null || mRide.getPricing().getCurrency() == null)
            return;

        Transaction txn = mRide.getTransaction();
        String cur = mRide.getPricing().getCurrency();

        mTotalView.setText(TextUtils.formatPriceAsString(txn.getAmount(), cur));
        mSubtotalView.setText(TextUtils.formatPriceAsString(txn.getSubtotal(), cur));
        mSurchargesView.setText(TextUtils.formatPriceAsString((txn.getSurcharge() + txn.getWaiting() + txn.getTolls()), cur));
        mTipView.setText(TextUtils.formatPriceAsString(txn.getTip(), cur));
        mDiscountView.setText(TextUtils.formatPriceAsString(txn.getDiscount(), cur));
        mTaxTipFeesView.setText(TextUtils.formatPriceAsString((txn.getTax() + txn.getTip() + txn.getFee()), cur));

        // The name is set only when both parts are present; otherwise any earlier text stays.
        if (mRide.getRider() != null && mRide.getRider().getFirstName() != null && mRide.getRider().getLastName() != null) {
            String riderName = String.format("%s %s", mRide.getRider().getFirstName(), mRide.getRider().getLastName());
            mCustomerNameView.setText(riderName);
        }

        // A null Permissions object is treated by the three setters below as every permission
        // granted.
        Permissions perms = DriverUtils.getDriveSession(getActivity()).getPermissions();

        setViewPricingPermission(perms);
        setEditPricingPermission(perms);
        setAddTipPermission(perms);

        final int payment = txn.getPaymentMethod();

        if (perms != null) {
            mPaymentMethods.clear();
            // The ride's current method is always listed even when the driver lacks permission for
            // it, so setSpinnerValue can select it. Invoice is otherwise listed only for
            // corporate-level rides.
            if (payment == Transaction.PaymentMethod.Cash.getValue() || perms.isChargeCash())
                mPaymentMethods.add(getString(R.string.cash));
            if (payment == Transaction.PaymentMethod.ChargeCredit.getValue() || perms.isChargeCredit())
                mPaymentMethods.add(getString(R.string.credit));
            if (payment == Transaction.PaymentMethod.Account.getValue() || perms.isChargeAccount())
                mPaymentMethods.add(getString(R.string.external));
            if (payment == Transaction.PaymentMethod.Invoice.getValue() || mRide.getLevelType() == ServiceLevel.LevelType.Corporate.getValue())
                mPaymentMethods.add(getString(R.string.invoice));

            // A fresh adapter is built on each redraw, so the spinner always reflects the refilled
            // list.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mPaymentMethods);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(dataAdapter);
        } else {
            // Without permissions, cash, credit and external are all offered; invoice still needs
            // an invoice ride or a corporate-level ride.
            mPaymentMethods.clear();
            mPaymentMethods.add(getString(R.string.cash));
            mPaymentMethods.add(getString(R.string.credit));
            mPaymentMethods.add(getString(R.string.external));
            if (payment == Transaction.PaymentMethod.Invoice.getValue() || mRide.getLevelType() == ServiceLevel.LevelType.Corporate.getValue())
                mPaymentMethods.add(getString(R.string.invoice));

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mPaymentMethods);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(dataAdapter);
        }
        
        // Each branch selects the method in the spinner, then sets the slide's title, colour and
        // enabled state. A status counted as charged shows the charged title in a darker shade and
        // disables the slide, so a charged ride cannot be swiped again. Only credit shows the card
        // row, and it fetches cards unless the ride was hailed. A method outside these four
        // changes neither the slide nor the card row.
        if (payment == Transaction.PaymentMethod.ChargeCredit.getValue()) {
            setSpinnerValue(getString(R.string.credit));
            if (isRideCharged(txn.getStatus())) {
                mSlideView.mTitleView.setText(getString(R.string.charged));
                if (getActivity() != null) {
                    mSlideView.mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_900));
                }
                mSlideView.setEnabled(false);
            } else {
                mSlideView.mTitleView.setText(getString(R.string.swipe_to, getString(R.string.charge_credit).toLowerCase()));
                if (getActivity() != null)
                    mSlideView.mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_500));
                mSlideView.setEnabled(true);
            }
            mCardContainer.setVisibility(View.VISIBLE);
            // Hailed rides skip the fetch, so the card row keeps its earlier or default content.
            if (!isHailedRide(mRide))
                doGetUserCards();
        } else if (payment == Transaction.PaymentMethod.Cash.getValue()) {
            setSpinnerValue(getString(R.string.cash));
            if (isRideCharged(txn.getStatus())) {
                mSlideView.mTitleView.setText(getString(R.string.charged));
                if (getActivity() != null) {
                    mSlideView.mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_900));
                }
                mSlideView.setEnabled(false);
            } else {
                mSlideView.mTitleView.setText(getString(R.string.swipe_to, getString(R.string.charge_cash).toLowerCase()));
                if (getActivity() != null)
                    mSlideView.mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_500));
                mSlideView.setEnabled(true);
            }
            mCardContainer.setVisibility(View.GONE);
        } else if (payment == Transaction.PaymentMethod.Account.getValue()) {
            setSpinnerValue(getString(R.string.external));
            if (isRideCharged(txn.getStatus())) {
                mSlideView.mTitleView.setText(getString(R.string.charged));
                if (getActivity() != null) {
                    mSlideView.mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.orange_900));
                }
                mSlideView.setEnabled(false);
            } else {
                mSlideView.mTitleView.setText(getString(R.string.swipe_to, getString(R.string.charge_account).toLowerCase()));
                if (getActivity() != null)
                    mSlideView.mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.orange_500));
                mSlideView.setEnabled(true);
            }
            mCardContainer.setVisibility(View.GONE);
        } else if (payment == Transaction.PaymentMethod.Invoice.getValue()) {
            setSpinnerValue(getString(R.string.invoice));
            if (isRideCharged(txn.getStatus())) {
                mSlideView.mTitleView.setText(getString(R.string.charged));
                if (getActivity() != null) {
                    mSlideView.mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.purple_900));
                }
                mSlideView.setEnabled(false);
            } else {
                mSlideView.mTitleView.setText(getString(R.string.swipe_to, getString(R.string.invoice).toLowerCase()));
                if (getActivity() != null)
                    mSlideView.mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.purple_500));
                mSlideView.setEnabled(true);
            }
            mCardContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Pricing rows and the customer-name row are shown in turn: with pricing visible the name is
     * hidden, and without it the name replaces the totals.
     */
    private void setViewPricingPermission(Permissions perms) {
        boolean showPricing = (perms == null || perms.isViewPricing());
        int visibility = showPricing ? View.VISIBLE : View.GONE;
        mSubtotalContainer.setVisibility(visibility);
        mTaxTipFeesContainer.setVisibility(visibility);
        mTotalView.setVisibility(visibility);

        visibility = showPricing ? View.GONE : View.VISIBLE;
        mCustomerNameContainer.setVisibility(visibility);
    }

    /**
     * With tip permission the label joins the tip and signature strings with " & " and the tip
     * amount is shown; without it only the signature string remains and the amount is hidden.
     */
    private void setAddTipPermission(Permissions perms) {
        boolean showTip = perms == null || perms.isAddTip();
        mTipLabel.setText(showTip ? String.format("%s & %s", getString(R.string.tip), getString(R.string.signature)) : getString(R.string.signature));
        mTipView.setVisibility(showTip ? View.VISIBLE : View.GONE);
    }

    /**
     * Without edit permission the subtotal row loses its click listener and is disabled, so
     * onClick never receives its id.
     */
    private void setEditPricingPermission(Permissions perms) {
        boolean showPricing = perms == null || perms.isUpdateRidePricing();
        mSubtotalContainer.setOnClickListener(showPricing ? this : null);
        mSubtotalContainer.setEnabled(showPricing);
    }

    /**
     * Selects without animation. A label not in the current list gives index -1, and then only a
     * toast is shown and the spinner keeps its selection.
     */
    private void setSpinnerValue(String value) {
        int index = mPaymentMethods.indexOf(value);
        if (index != -1) {
            mSpinner.setSelection(index, false);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_invalid_payment_method), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * These six statuses count as already charged; any other status leaves the slide enabled for
     * charging.
     */
    private boolean isRideCharged(int paymentStatus) {
        return  paymentStatus == Transaction.PaymentStatus.Complete.getValue() ||
                paymentStatus == Transaction.PaymentStatus.Pending.getValue() ||
                paymentStatus == Transaction.PaymentStatus.Flagged.getValue() ||
                paymentStatus == Transaction.PaymentStatus.PARTIALLY_PAID.getValue() ||
                paymentStatus == Transaction.PaymentStatus.OVER_PAID.getValue() ||
                paymentStatus == Transaction.PaymentStatus.REFUNDED.getValue();
    }
    
    /**
     * Validates the session first, then queues a card request for the ride's rider. It returns
     * early when the fragment is detached, both before and after validation.
     */
    public void doGetUserCards() {
        if (getActivity() == null)
            return;

        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null)
                    return;

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildGetCardsRequest(SessionUtils.getAccessToken(getActivity()), mRide.getRider().getId(),
                                new Response.Listener<List<Card>>() {
                            @Override
                            public void onResponse(List<Card> cards) {
                                // Cards are stored before the attachment check, so a later
                                // sendToUpdatePaymentMethod still sees them even if the views
                                // could not be updated.
                                mCards = cards;
                                if (getActivity() == null)
                                    return;
                                updateCardViews();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null)
                                    return;

                                ErrorHelper.handleError(getActivity(), error, new DriverError());
                            }
                        }).setTag(ChargeOverViewFragment.this)
                );
            }
        });
    }

    /**
     * A card is displayed only when the list's first entry is primary. A non-empty list whose
     * first card is not primary is shown like an empty one, with the add icon and the no-card
     * text. The visibility checks skip calls that would change nothing.
     */
    private void updateCardViews() {
        if (mCards != null && mCards.size() > 0 && mCards.get(0).isPrimary()) {
            if (mAddCardView.getVisibility() != View.GONE)
                mAddCardView.setVisibility(View.GONE);

            Card card = mCards.get(0);
            mCardNumView.setText(getRedactedString(card));
            mCardIcon.setImageResource(CardUtils.getBrandFromString(card.getBrand()).getImageResource());

            // A failed card keeps its number and brand icon, and adds the failure reason in red
            // below.
            if (com.lantara.android.shared.util.CardUtils.isCardFailed(card)) {
                mCardErrorView.setVisibility(View.VISIBLE);
                mCardErrorView.setText(com.lantara.android.shared.util.CardUtils.getFailedReasonString(getActivity(), card));
                mCardErrorView.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark));
            } else {
                mCardErrorView.setVisibility(View.GONE);
            }
        } else {
            if (mAddCardView.getVisibility() != View.VISIBLE)
                mAddCardView.setVisibility(View.VISIBLE);

            mCardErrorView.setVisibility(View.GONE);
            mCardNumView.setText(getString(R.string.no_card_on_file));
            mCardIcon.setImageResource(R.drawable.ic_creditcard_unknown);
        }
    }

    /**
     * The brand is compared with the localized American Express title to choose between two format
     * strings; both receive only the last four digits.
     */
    private String getRedactedString(final Card card) {
        return card.getBrand().contentEquals(getString(R.string.american_express_title)) ? getString(R.string.card_redacted_amex, card.getLastFour()) :
                getString(R.string.card_redacted_other, card.getLastFour());
    }

    /**
     * Dispatches by view id to the matching screen; the subtotal id arrives only while editing is
     * permitted.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.subtotal_container) {
            sendToUpdateSubtotal();
        } else if (id == R.id.dr_charge_overview_tip_container) {
            sendToAddTip();
        } else if (id == R.id.surcharges_container) {
            sendToUpdateSurcharges();
        } else if (id == R.id.fl_charge_ride_card) {
            sendToUpdatePaymentMethod();
        }
    }

    /**
     * Started on the host activity, so the result reaches the activity's onActivityResult rather
     * than this fragment's directly.
     */
    private void sendToAddTip() {
        Intent intent = new Intent(getActivity(), AddTipActivity.class);
        getActivity().startActivityForResult(intent, REQUEST_UPDATE);
    }

    private void sendToUpdateSubtotal() {
        Intent intent = new Intent(getActivity(), EditRatesActivity.class);
        getActivity().startActivityForResult(intent, REQUEST_UPDATE);
    }

    private void sendToUpdateSurcharges() {
        Intent intent = new Intent(getActivity(), EditSurchargesActivity.class);
        getActivity().startActivityForResult(intent, REQUEST_UPDATE);
    }

    /**
     * Returns quietly when detached, paused or without a ride. The slide is disabled before any
     * request so a second swipe cannot send a duplicate charge, and only the error path enables it
     * again. The progress dialog is handed to session validation as well as to the callbacks.
     */
    private void doChargeRide() {
        if (mRide == null || getActivity() == null || !isResumed())
            return;

        mSlideView.setEnabled(false);
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null)
                    return;

                Company company = DriverUtils.getCompany(getActivity());

                // Any missing level in this chain falls through to the request without a company
                // id; only an explicit enabled flag sends the company id.
                if (company != null
                        && company.getCompanySettings() != null
                        && company.getCompanySettings().getBillingSettings() != null
                        && company.getCompanySettings().getBillingSettings().getMultiTransaction() != null
                        && company.getCompanySettings().getBillingSettings().getMultiTransaction().getEnabled()) {
                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                            RequestHelper.getInstance(getActivity()).BuildChargeRideRequest(SessionUtils.getAccessToken(getActivity()), company.getId(), mRide.getId(),
                                    mRide.getTransaction().getPaymentMethod(), true, new Response.Listener<DriverEndedRide>() {
                                @Override
                                public void onResponse(DriverEndedRide endedRide) {
                                    if (getActivity() == null)
                                        return;

                                    mProgressDialog.dismiss();

                                    // The ended ride becomes the new mRide and is stored before
                                    // the redraw, so updateViews and finishChargedRide both read
                                    // the charged state.
                                    mRide = DriverRide.CreateDriverRide(endedRide);

                                    DriverUtils.setRide(getActivity(), mRide);
                                    updateViews();
                                    finishChargedRide();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (getActivity() == null)
                                        return;

                                    mProgressDialog.dismiss();

                                    // The rider id goes into the error only when both the rider
                                    // and its id exist; otherwise DriverError gets a null map.
                                    Map<String, String> params = null;
                                    if (mRide.getRider() != null && mRide.getRider().getId() != null) {
                                        params = new HashMap<>();
                                        params.put("com.lantara.android.extra.USER_ID", mRide.getRider().getId());
                                    }

                                    ErrorHelper.handleError(getActivity(), error, new DriverError(params));
                                    // Re-enabling the slide lets the driver retry after handling
                                    // the error.
                                    mSlideView.setEnabled(true);
                                }
                            }).setTag(ChargeOverViewFragment.this)
                    );
                } else {
                    // Same flow as the company branch; only the request arguments differ.
                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                            RequestHelper.getInstance(getActivity()).BuildChargeRideRequest(SessionUtils.getAccessToken(getActivity()),
                                    mRide.getId(), mRide.getTransaction().getPaymentMethod(), true, new Response.Listener<DriverEndedRide>() {
                                @Override
                                public void onResponse(DriverEndedRide endedRide) {
                                    if (getActivity() == null)
                                        return;

                                    mProgressDialog.dismiss();

                                    mRide = DriverRide.CreateDriverRide(endedRide);

                                    DriverUtils.setRide(getActivity(), mRide);
                                    updateViews();
                                    finishChargedRide();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (getActivity() == null)
                                        return;

                                    mProgressDialog.dismiss();

                                    Map<String, String> params = null;
                                    if (mRide.getRider() != null && mRide.getRider().getId() != null) {
                                        params = new HashMap<>();
                                        params.put("com.lantara.android.extra.USER_ID", mRide.getRider().getId());
                                    }

                                    ErrorHelper.handleError(getActivity(), error, new DriverError(params));
                                    mSlideView.setEnabled(true);
                                }
                            }).setTag(ChargeOverViewFragment.this)
                    );
                }
            }
        });
    }

    /**
     * Returns quietly when detached, paused or without a ride. The copy is made before session
     * validation, so it reflects the transaction as it was when the spinner changed. On failure
     * only the dialog is dismissed and the error handled; mRide keeps its old method.
     */
    private void doUpdateRidePaymentMode(final int method) {
        if (mRide == null || getActivity() == null || !isResumed())
            return;

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        final Ride.RideUpdateParams params = new Ride.RideUpdateParams();
        // The Gson round trip through a JSON tree builds a separate Transaction object, so setting
        // the method below does not change mRide.
        params.transaction = GsonRequest.GSON.fromJson(GsonRequest.GSON.toJsonTree(mRide.getTransaction()), Transaction.class);
        // The new method is written onto a copy of the transaction that is sent as the update
        // parameters; the local ride keeps its method until the server's copy replaces it.
        params.transaction.setPaymentMethod(method);

        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null)
                    return;
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildUpdateRideRequest(
                                SessionUtils.getAccessToken(getActivity()), mRide.getId(), params,
                                new Response.Listener<DriverRide>() {
                                    @Override
                                    public void onResponse(DriverRide updated) {
                                        if (getActivity() == null)
                                            return;

                                        mProgressDialog.dismiss();

                                        // Replacing mRide and redrawing rebuilds the spinner and
                                        // slide for the new method; a switch to credit also starts
                                        // a card fetch.
                                        mRide = updated;

                                        DriverUtils.setRide(getActivity(), mRide);
                                        updateViews();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null)
                                            return;

                                        mProgressDialog.dismiss();

                                        ErrorHelper.handleError(getActivity(), error, new DriverError());
                                    }
                                }).setTag(ChargeOverViewFragment.this)
                );
            }
        });
    }

    /**
     * Needs a rider id, which both target screens receive. Any non-empty card list opens the list
     * screen, even one whose first card is not primary; a null or empty list opens the add-card
     * screen.
     */
    public void sendToUpdatePaymentMethod() {
        if (mRide == null || mRide.getRider() == null || mRide.getRider().getId() == null)
            return;

        Intent intent;
        if (mCards != null && mCards.size() > 0)
            intent = new Intent(getActivity(), PaymentMethodsActivity.class);
        else
            intent = new Intent(getActivity(), AddPaymentMethodActivity.class);
        // The same extra key is used for the rider id in charge errors.
        intent.putExtra("com.lantara.android.extra.USER_ID", mRide.getRider().getId());
        getActivity().startActivityForResult(intent, REQUEST_CARD);
    }

    /**
     * An edit screen returning OK triggers a ride refresh without further arguments. A card screen
     * triggers a redraw whatever its result, which for credit rides fetches the cards again. A
     * rating returning OK finishes the host activity with OK; any other rating result leaves it
     * open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_UPDATE && resultCode == Activity.RESULT_OK) {
            // update the ride
            doRefreshRide(false);
        } else if (requestCode == REQUEST_CARD) {
            updateViews();
        } else if (requestCode == REQUEST_RATE && resultCode == Activity.RESULT_OK) {
            if (getActivity() == null)
                return;

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * After a charge, the rating screen opens unless the driver already rated the rider or the
     * ride was hailed. Otherwise the host activity finishes at once with RESULT_OK.
     */
    public void finishChargedRide() {
        Toast.makeText(getActivity(), getString(R.string.ride_charged), Toast.LENGTH_SHORT).show();

        if (!mRide.isRatedByDriver() && !isHailedRide(mRide)) {
            Intent intent = new Intent(getActivity(), RateRiderActivity.class);
            getActivity().startActivityForResult(intent, REQUEST_RATE);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * A null type counts as not hailed.
     */
    private boolean isHailedRide(DriverRide ride) {
        return ride.getType() != null && ride.getType().equals(Ride.Type.Hail.getValue());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the slide view react to the pause as well.
        mSlideView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every request here is tagged with this fragment, so cancelAll(this) drops those still
        // queued or in flight when the fragment is destroyed, and their callbacks are not run.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
