/*
 * Lets a driver add a payment card, either typed into a card input view or filled from a card.io
 * camera scan. The card is tokenized with Stripe, and the token plus an optional label is sent to
 * the backend for the user id from the intent. When the intent carries a payment status, a notice
 * is shown. For status 2102 the failed rides are fetched to build that notice, and after the card
 * is saved a reconcile request runs before the activity finishes with RESULT_OK. One progress
 * dialog field is shared by the tokenize, save and reconcile steps, and every request is tagged
 * with the activity so onDestroy can cancel it.
 */
package com.lantara.driver.template;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.widget.CreditCardInputView;
import com.lantara.creditcardinput.widget.OnAnimateListener;
import com.lantara.driver.template.utils.DriverError;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;

import java.util.List;

public class AddPaymentMethodActivity extends LantaraActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
  public static final String TAG = LogUtils.makeLogTag(AddPaymentMethodActivity.class);

  private CreditCardInputView mCreditCardInputView;
  private TextView mNoticeView;
  private TextView mClickNoticeView;
  private EditText mLabel;
  private Button mSaveCardView;
  private TextInputLayout mLabelInputLayout;
  private ProgressDialog mProgressDialog;
  /**
   * -1 means no status extra was given. In that case the notice views are never looked up and stay
   * null, so setNoticeText and doGetFailedRides must only run when this is not -1.
   */
  private int mStatusInt = -1;
  private String mUserId = "";
  private LinearLayout mNoticeContainer;

  /**
   * Request code for the camera permission, matched in onRequestPermissionsResult.
   */
  private static final int REQUEST_PERMISSION_CAMERA = 0;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_payment_method);

    if(getIntent() != null)
    {
      mStatusInt = getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", -1);
      mUserId = getIntent().getStringExtra("com.lantara.android.extra.USER_ID");
    }

    if(mStatusInt != -1)
    {


      // The notice views are only looked up when a status was passed; otherwise these fields stay
      // null.
      mNoticeView = (TextView) findViewById(R.id.tv_add_payment_method_notice);
      mClickNoticeView = (TextView)findViewById(R.id.add_payment_method_click_notice);
      mNoticeContainer = (LinearLayout)findViewById(R.id.add_payment_method_notice_container);

      // 2102: payment status for unpaid rides
      if(mStatusInt == 2102) {
        doGetFailedRides(mUserId);
      } else {
        // For any other status the notice text comes from CardUtils straight away, with no network
        // call.
        setNoticeText(CardUtils.getNoticeText(this, mStatusInt));
      }

    }

    mLabelInputLayout = (TextInputLayout)findViewById(R.id.dr_add_card_label_inputlayout);
    mCreditCardInputView = (CreditCardInputView)findViewById(R.id.dr_add_payment_method_creditcardinputview);
    // The label field is shown only while the card view shows its details side, and hidden on the
    // number side with INVISIBLE so it keeps its space.
    mCreditCardInputView.setOnAnimateListener(new OnAnimateListener() {
      @Override
      public void OnShowCardDetails() {
        mLabelInputLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void OnShowCardNumber() {
        mLabelInputLayout.setVisibility(View.INVISIBLE);
      }
    });

    mSaveCardView = (Button)findViewById(R.id.b_add_payment_method_save);
    mSaveCardView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Save does nothing until the card view reports a complete card; an incomplete card is
        // ignored with no message.
        if(mCreditCardInputView.hasCard())
        {
          doTokenizeCreditCard(createStripeCard(mCreditCardInputView.getCard()));
        }
      }
    });
    mLabel = (EditText)findViewById(R.id.dr_add_card_label);
    // Not focusable, so a tap opens the label options dialog instead of the keyboard; the
    // free-text option makes it focusable later.
    mLabel.setFocusable(false);
    mLabel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(event.getActionMasked() == MotionEvent.ACTION_UP){
          new AlertDialog.Builder(AddPaymentMethodActivity.this)
                  .setTitle(getString(R.string.set_card_label))
                  .setItems(getResources().getStringArray(R.array.dr_card_label_options), mLabelDialogClickListener)
                  .show();
        }
        // Returning true consumes every touch, so the EditText never handles it itself; the dialog
        // opens only on ACTION_UP, once per tap.
        return true;
      }
    });


    // Fires when the free-text option moves focus here. The keyboard is shown from a posted
    // runnable so the view already has focus when showSoftInput runs.
    mLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, boolean hasFocus) {
        if(hasFocus){
          v.post(new Runnable() {
            @Override
            public void run() {
              showLabelKeyboard();
            }
          });
        }
      }
    });

    setToolbarBack();

    FrameLayout cardIoContainer = (FrameLayout)findViewById(R.id.fl_cardio_container);
    cardIoContainer.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Without camera permission it asks for it, first showing a rationale dialog if the system
        // says one should be shown; the scan then starts from onRequestPermissionsResult once
        // granted. With permission already granted, the scanner starts at once.
        if (ContextCompat.checkSelfPermission(AddPaymentMethodActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(AddPaymentMethodActivity.this,
                  Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(AddPaymentMethodActivity.this)
                    .setTitle(getString(R.string.camera_requested))
                    .setMessage(getString(R.string.dr_permission_camera_rational))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(AddPaymentMethodActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA);
                      }
                    })
                    .show();
          } else {
            ActivityCompat.requestPermissions(AddPaymentMethodActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION_CAMERA);
          }
        }else{
          sendToCardIoActivity();
        }
      }
    });

  }

  /**
   * Positions 0 and 1 set a fixed label and keep the field non-focusable; any other position
   * clears it and enables typing. Example: picking the third item makes the field focusable, then
   * the posted runnable either shows the keyboard if the field already has focus or requests
   * focus, which fires the focus listener that shows it.
   */
  private DialogInterface.OnClickListener mLabelDialogClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
      if(position == 0){
        mLabel.setText(getString(R.string.business));
        mLabel.setFocusable(false);
      }else if(position == 1){
        mLabel.setText(getString(R.string.personal));
        mLabel.setFocusable(false);
      }else{
        mLabel.setText("");
        mLabel.setFocusableInTouchMode(true);
        mLabel.post(new Runnable() {
          @Override
          public void run() {
            if(mLabel.hasFocus()){
              showLabelKeyboard();
            }
            else
            {
              mLabel.requestFocus();
            }
          }
        });
      }
    }
  };


  /**
   * Builds the Stripe card from the input view's number, month, normalized year, CVV and ZIP; the
   * Stripe Card.Builder takes month and year as ints.
   */
  private Card createStripeCard(CreditCard card) {
    int month = card.getMonth();
    int year = card.getNormalizedYear();

    return new Card.Builder(card.getCardNumber(), month, year, card.getCvv())
            .addressZip(card.getZip())
            .build();
  }

  private void sendToCardIoActivity(){
    Intent scanIntent = new Intent(this, CardIOActivity.class);

    // Configures card.io to skip its manual entry and confirmation screens, hide its logo and draw
    // the guide in the app's blue. Request code 1000 is matched in onActivityResult.
    scanIntent.putExtra("io.card.payment.suppressManual", true);
    scanIntent.putExtra("io.card.payment.guideColor", getResources().getColor(R.color.lantara_blue));
    scanIntent.putExtra("io.card.payment.suppressConfirmation", true);
    scanIntent.putExtra("io.card.payment.hideLogo", true);
    scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
    startActivityForResult(scanIntent, 1000);
  }

  void setNoticeText(String noticeText)
  {
    // Needs mNoticeView, which is only set when a payment status was passed.
    mNoticeView.setText(noticeText);
    mNoticeView.setVisibility(View.VISIBLE);
  }

  private void doTokenizeCreditCard(Card card) {

    // The dialog shown here stays open through the token save and, for status 2102, the reconcile
    // step; only the last step or a failure dismisses it.
    mProgressDialog = DialogUtils.BuildProgressDialog(this);
    mProgressDialog.show();

    Stripe stripe = new Stripe(this);
    // A package name ending in .debug selects the dev publishable key; any other package name
    // selects the prod key.
    stripe.setDefaultPublishableKey(getString(getPackageName().endsWith(".debug") ? R.string.stripe_dev : R.string.stripe_prod));
    stripe.createToken(card,
            new TokenCallback() {
              @Override
              public void onSuccess(Token token) {
                // Callbacks can arrive after the user has left, and the isFinishing guards stop UI
                // work then. On success the dialog is left open for the save step.
                if(isFinishing()) return;
                doSaveCreditCardToken(token.getId());
              }
              @Override
              public void onError(Exception error) {
                if(isFinishing()) return;
                mProgressDialog.dismiss();
                Toast.makeText(AddPaymentMethodActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
              }
            }
    );

  }

  private void doSaveCreditCardToken(final String token) {

    // The label is read when the token arrives, before the async session check; it is empty if no
    // label was chosen.
    final String label = mLabel.getText().toString();

    SessionUtils.validateSession(this,mProgressDialog, new SessionUtils.Callback() {
      @Override
      public void onSessionValid() {
        // Tagged with this activity so onDestroy can cancel the request.
        VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                RequestHelper.getInstance(AddPaymentMethodActivity.this).BuildCreateCardRequest(
                        SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                        mUserId, token, label, new Response.Listener() {
                          @Override
                          public void onResponse(Object response) {
                            if(isFinishing()) return;

                            Toast.makeText(AddPaymentMethodActivity.this, "Card added.", Toast.LENGTH_SHORT).show();

                            // For status 2102 the activity does not finish yet: reconcile runs
                            // first, and the dialog stays open until that request completes.
                            if(mStatusInt == 2102)
                            {
                              doReconcileFailedRides(mUserId);
                            }
                            else
                            {
                              mProgressDialog.dismiss();
                              setResult(RESULT_OK);
                              finish();
                            }

                          }
                        }, new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError error) {
                            if(isFinishing()) return;

                            mProgressDialog.dismiss();
                            // On failure the activity stays open with the entered card, so the
                            // user can press save again.
                            ErrorHelper.handleError(AddPaymentMethodActivity.this, error, new DriverError());                          }
                        }
                ).setTag(AddPaymentMethodActivity.this)
        );
      }
    });
  }

  private void doReconcileFailedRides(final String userId)
  {
    // No progress dialog is passed here, because the one shown while tokenizing is still up;
    // either callback dismisses it.
    SessionUtils.validateSession(this, new SessionUtils.Callback() {
      @Override
      public void onSessionValid() {

        VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                RequestHelper.getInstance(AddPaymentMethodActivity.this)
                        .BuildReconcileFailedRidesRequest(SessionUtils.getAccessToken(AddPaymentMethodActivity.this)
                                , userId, new Response.Listener() {
                                  @Override
                                  public void onResponse(Object response) {
                                    if(isFinishing()) return;

                                    mProgressDialog.dismiss();
                                    setResult(RESULT_OK);
                                    finish();
                                  }
                                }, new Response.ErrorListener() {
                                  @Override
                                  public void onErrorResponse(VolleyError error) {
                                    if(isFinishing()) return;

                                    mProgressDialog.dismiss();
                                    // Unlike the other requests, no DriverError is given to the
                                    // error handler.
                                    ErrorHelper.handleError(AddPaymentMethodActivity.this, error, null);
                                  }
                                }).setTag(AddPaymentMethodActivity.this)
        );

      }
    });

  }

  /**
   * Runs from onCreate only for status 2102 and fills the notice asynchronously; until the
   * response arrives, the notice container keeps its layout state.
   */
  private void doGetFailedRides(final String userId)
  {
    SessionUtils.validateSession(this, new SessionUtils.Callback() {
      @Override
      public void onSessionValid() {

        VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                RequestHelper.getInstance(AddPaymentMethodActivity.this).BuildGetFailedRidesRequest(
                        SessionUtils.getAccessToken(AddPaymentMethodActivity.this), userId, new Response.Listener<List<Ride>>() {
                          @Override
                          public void onResponse(List<Ride> rides) {
                            if(isFinishing()) return;

                            // A null or empty list hides the whole notice container.
                            if(rides !=null && rides.size() > 0){
                                mNoticeContainer.setVisibility(View.VISIBLE);
                              // A single summed balance is shown only when all rides share one
                              // currency. It is formatted with that currency, taken from the rides.
                              if(rides.size() == 1 || CardUtils.hasSingleCurrencyFailedRides(rides))
                                {
                                  // Example: two rides in one currency are summed by CardUtils
                                  // into one balance and shown in that currency, and no tap action
                                  // is set.
                                  int balance = CardUtils.calculateBalance(rides);
                                  setNoticeText(getString(R.string.overdue_payments, TextUtils.formatPriceAsString(
                                          balance,
                                          CardUtils.getBalanceCurrency(rides))));
                                  mClickNoticeView.setVisibility(View.GONE);
                                  mNoticeContainer.setOnClickListener(null);
                                }
                              else
                                {
                                  // With mixed currencies the notice shows the ride count, for
                                  // example 3 for three rides, and tapping the container opens
                                  // UnpaidRidesDialog with the rides CardUtils returns as unpaid.
                                  setNoticeText(getString(R.string.overdue_payments_multicurrency, rides.size()));

                                  // Taken once from this response, so the click listener always
                                  // shows this list.
                                  final List<Ride> unpaidRides = CardUtils.getUnpaidRides(rides);
                                  mClickNoticeView.setVisibility(View.VISIBLE);
                                  mNoticeContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                      UnpaidRidesDialog dialog = UnpaidRidesDialog.newInstance(unpaidRides);
                                      dialog.show(getSupportFragmentManager(), "unpaidRides");
                                    }
                                  });
                                }
                            } else {
                              mNoticeContainer.setVisibility(View.GONE);
                            }
                          }
                        }, new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError error) {
                            if(isFinishing()) return;
                            // On failure the notice container is left as it was.
                            ErrorHelper.handleError(AddPaymentMethodActivity.this, error, new DriverError());
                          }
                        }
                ).setTag(AddPaymentMethodActivity.this)
        );

      }
    });

  }

  @Override
  public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    super.onActivityResult(requestCode, responseCode, intent);
    {
      // Request code 1000 is the card.io scan started in sendToCardIoActivity. A null intent or
      // one with no scan result fills in nothing.
      if (requestCode == 1000) {

        if(intent == null || !intent.hasExtra("io.card.payment.scanResult")){
          return;
        }

        io.card.payment.CreditCard card = intent.getParcelableExtra("io.card.payment.scanResult");
        // The number is always copied. The expiry is copied only when card.io reports it valid, as
        // one string of the month digits followed by the year digits.
        mCreditCardInputView.setNumber(card.cardNumber);

        if(card.isExpiryValid()){
          mCreditCardInputView.setExpiration("" + card.expiryMonth + card.expiryYear);
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode){
      case REQUEST_PERMISSION_CAMERA:
        // The scan starts only if exactly one permission result came back and it was granted;
        // otherwise a denial toast is shown.
        if(permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          sendToCardIoActivity();
        }else{
          Toast.makeText(this, getString(R.string.dr_permission_camera_denied), Toast.LENGTH_LONG).show();
        }
    }
  }

  private void showLabelKeyboard() {
    InputMethodManager keyboard = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Flag 0 requests the keyboard with no extra show flags; callers run this only once mLabel has
    // focus.
    keyboard.showSoftInput(mLabel, 0);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Cancels every request tagged with this activity, so none of their callbacks run after the
    // activity is destroyed.
    if(VolleyHelper.getInstance(AddPaymentMethodActivity.this).getRequestQueue() != null)
    {
      VolleyHelper.getInstance(AddPaymentMethodActivity.this).getRequestQueue().cancelAll(AddPaymentMethodActivity.this);
    }

  }

}
