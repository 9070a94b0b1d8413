/*
 * Lets the driver choose or type a tip for the ride, collect the rider's signature on a pad, and
 * send both to the server. Amounts are plain ints in the currency's smallest unit, the same unit
 * afterTextChanged produces. onCreate reads the subtotal and any existing tip from the ride's
 * transaction, and setBaseTip preselects the matching percentage button. Preset buttons or typed
 * text then set mTipFinal. On submit the signature bitmap is written to a PNG file and uploaded
 * first, and only after that upload succeeds, and if the session allows adding tips, is the tip
 * request sent and the activity finished with RESULT_OK.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Permissions;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.ImageUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.driver.template.utils.DriverUtils;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;

public class AddTipFragment extends BaseRideFragment implements TextWatcher, Button.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(AddTipFragment.class);

    /**
     * Defaults to false until onViewCreated reads the permissions; while false, setTipPercent
     * treats every button like the custom one.
     */
    private boolean canViewPricing = false;
    /**
     * Last formatted text that afterTextChanged wrote back into the tip field.
     */
    private String current = "";
    /**
     * Tip already on the ride's transaction, 0 when there is none; it is shown again whenever the
     * custom entry path is taken.
     */
    private int mTipInit = 0;
    /**
     * Amount sent on submit, set by a preset percentage or by parsing the tip field's text in
     * afterTextChanged.
     */
    private int mTipFinal = 0;
    /**
     * Base for the percentage presets; stays 0 without a transaction, which makes every preset 0.
     */
    private int mSubtotal = 0;

    private LinearLayout mTipContainer;
    private LinearLayout mTipPercentageContainer;
    private EditText mTipView;
    private Button mFifteenView;
    private Button mTwentyView;
    private Button mTwentyFiveView;
    private Button mCustomView;

    private ProgressDialog mProgressDialog;
    private String mSignatureSVG;
    private SignaturePad mSignaturePad;

    /**
     * Built in onViewCreated before the text listener is attached, because afterTextChanged reads
     * its currency on every change.
     */
    private NumberFormat m_format;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so setBaseTip later compares these values against the
        // presets.
        if(mRide != null && mRide.getTransaction() != null) {
            Transaction transaction = mRide.getTransaction();
            mSubtotal = transaction.getSubtotal();
            mTipInit = transaction.getTip();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_tip, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFifteenView = (Button) view.findViewById(R.id.b_tip_fifteen);
        mFifteenView.setOnClickListener(this);
        mTwentyView = (Button) view.findViewById(R.id.b_tip_twenty);
        mTwentyView.setOnClickListener(this);
        mTwentyFiveView = (Button) view.findViewById(R.id.b_tip_twenty_five);
        mTwentyFiveView.setOnClickListener(this);
        mCustomView = (Button) view.findViewById(R.id.b_tip_custom);
        mCustomView.setOnClickListener(this);
        mTipContainer = (LinearLayout) view.findViewById(R.id.dr_add_tip_amounts_container);

        // Currency.getInstance throws for a code it does not recognise, and mRide and its pricing
        // must be non-null at this point.
        Currency currency = Currency.getInstance(mRide.getPricing().getCurrency());
        m_format = NumberFormat.getCurrencyInstance();
        m_format.setMaximumFractionDigits(2);
        m_format.setCurrency(currency);

        mTipPercentageContainer = (LinearLayout) view.findViewById(R.id.add_tip_linearlayout_tip_percentage_container);
        mTipView = (EditText) view.findViewById(R.id.et_tip_value);
        // Move cursor to end
        mTipView.setSelection(mTipView.length());
        // Add listener after moving cursor
        mTipView.addTextChangedListener(this);

        final Button clearButton = (Button) view.findViewById(R.id.clear);
        clearButton.setOnClickListener(this);

        final Button submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        mSignaturePad = (SignaturePad) view.findViewById(R.id.dr_add_tip_signature_pad);
        // Submit and clear are enabled once the pad reports a signature and disabled again when it
        // is cleared.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                submitButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                submitButton.setEnabled(false);
                clearButton.setEnabled(false);
            }

        });

        // A missing drive session gives null permissions, and null permissions are treated as
        // allowing pricing to be viewed.
        Permissions permissions = DriverUtils.getDriveSession(getActivity())!=null ? DriverUtils.getDriveSession(getActivity()).getPermissions() : null;
        canViewPricing = permissions==null || permissions.isViewPricing();
        // Must come after the buttons, the tip field, its listener and canViewPricing are set,
        // since setBaseTip uses all of them.
        setBaseTip();
    }


    @Override
    void onRideRefreshed(boolean success) {
        updateUI();
    }

    private void updateUI() {
        if(getActivity()==null) {
            return;
        }
        // Here the drive session is dereferenced directly, so it must exist when a refresh
        // arrives.
        Permissions permissions = DriverUtils.getDriveSession(getActivity()).getPermissions();
        setAddTipPermission(permissions);
        setViewPricingPermission(permissions);
    }

    private void setViewPricingPermission(Permissions permissions) {
        canViewPricing = permissions==null || permissions.isViewPricing();
        // Hiding the percentage row still leaves the tip field visible inside the tip container.
        mTipPercentageContainer.setVisibility(canViewPricing?View.VISIBLE:View.GONE);
    }

    private void setAddTipPermission(Permissions permissions) {
        // Null permissions allow the tip controls, matching canSubmitTip.
        boolean canSetupTip = permissions==null || permissions.isAddTip();
        mTipContainer.setVisibility(canSetupTip?View.VISIBLE:View.GONE);
    }


    @Override
    public void onClick(View v) {
        // Clear and submit are handled first; any other clicked view resets all four preset
        // backgrounds before one is marked, so at most one shows as pressed.
        int id = v.getId();
        if(id == R.id.clear) {
            clearSignaturePad();
        }  else if(id == R.id.submit) {
            getSignature();
        } else {
            resetButtons();
            if (id == R.id.b_tip_fifteen) {
                setButtonPressed(mFifteenView);
                setTipPercent(15);
            } else if (id == R.id.b_tip_twenty) {
                setButtonPressed(mTwentyView);
                setTipPercent(20);
            } else if (id == R.id.b_tip_twenty_five) {
                setButtonPressed(mTwentyFiveView);
                setTipPercent(25);
            } else if (id == R.id.b_tip_custom) {
                setButtonPressed(mCustomView);
                setTipPercent(0);
            }
        }
    }

    private void getSignature() {
        // A negative tip stops submission before any file is written or request sent.
        if(mTipFinal < 0) {
            showInvalidTipDialog();
            return;
        }

        Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
        if (signatureBitmap != null) {
            File signatureFile = null;
            FileOutputStream out = null;
            try {
                signatureFile = ImageUtils.createImageFile(getActivity());
                out = new FileOutputStream(signatureFile);
                // The file returned by compressImageFile replaces the one just written, and that
                // returned file is what gets uploaded.
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, out);
                signatureFile = ImageUtils.compressImageFile(signatureFile);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Dropping the file reference here sends the flow to the invalid-signature dialog
                // below.
                signatureFile = null;
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // If the file cannot be created or written, it is dropped and the invalid-signature
            // dialog is shown instead of uploading.
            if (signatureFile!=null) {
                // mTipFinal is passed now, so later edits to the field do not change the amount
                // that is submitted.
                doUploadSignature(signatureFile, mTipFinal);
            } else {
                showInvalidSignatureDialog();
            }
        } else {
            showInvalidSignatureDialog();
        }
    }

    private void showInvalidTipDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.invalid_tip))
                .setMessage(getString(R.string.invalid_tip_text))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showInvalidSignatureDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.invalid_signature))
                .setMessage(getString(R.string.invalid_signature_text))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Second step of submission, reached only from the upload success listener; it reuses the
     * progress dialog that doUploadSignature is already showing. On success it dismisses that
     * dialog, shows a toast and finishes the activity with RESULT_OK; on failure it dismisses the
     * dialog and passes the error to ErrorHelper. The request carries this fragment as its tag, so
     * onDestroy can cancel it.
     */
    private void doSubmitTip(final int tipAmount) {
        if(getActivity()==null) {
            return;
        }
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Each callback rechecks the activity because it runs after network or session
                // work, when the fragment may already be detached.
                if(getActivity()==null) {
                    return;
                }
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                        .BuildDriverTipRideRequest(SessionUtils.getAccessToken(getActivity()),
                        mRide.getId(),
                        tipAmount,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                if(getActivity()==null) {
                                    return;
                                }
                                mProgressDialog.dismiss();
                                Toast.makeText(getActivity(), getString(R.string.tip_added), Toast.LENGTH_SHORT).show();
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(getActivity()!=null) {
                                    mProgressDialog.dismiss();
                                    ErrorHelper.handleError(getActivity(), error);
                                }
                            }
                        }).setTag(AddTipFragment.this));
            }
        });
    }

    private void doUploadSignature(final File signatureFile, final int tipAmount) {
        // When the fragment is not resumed, submit does nothing at all: no dialog, no upload and
        // no tip.
        if(mRide==null || getActivity()==null || !isResumed()) {
            return;
        }
        // Created here and shared with doSubmitTip, so a single dialog stays up across both
        // requests.
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        String signatureName = "";
        if(mRide.getRider()!=null && mRide.getRider().getFirstName()!=null) {
            // The name is the current Date text followed by "-Signature" and, when known, "-" plus
            // the rider's first name.
            signatureName = new Date().toString().concat("-Signature").concat("-" + mRide.getRider().getFirstName());
        } else {
            signatureName = new Date().toString().concat("-Signature");
        }
        final String finalSignatureName = signatureName;
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if(getActivity()==null) {
                    return;
                }
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                        .BuildUploadTipSignatureRequest(SessionUtils.getAccessToken(getActivity()),
                        mRide.getId(),
                        finalSignatureName,
                        signatureFile,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // The progress dialog is deliberately left open when the tip is
                                // sent next; without tip permission the signature alone completes
                                // the flow with RESULT_OK.
                                if(canSubmitTip()) {
                                    doSubmitTip(tipAmount);
                                } else {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(getActivity(), getString(R.string.signature_uploaded), Toast.LENGTH_SHORT).show();
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() != null) {
                                    mProgressDialog.dismiss();
                                    ErrorHelper.handleError(getActivity(), error);
                                }
                            }
                        }).setTag(AddTipFragment.this));
            }
        });

    }

    /**
     * Same rule as setAddTipPermission: null permissions allow a tip.
     */
    private boolean canSubmitTip() {
        if(getActivity()==null) {
            return false;
        }
        Permissions permissions = DriverUtils.getDriveSession(getActivity()).getPermissions();
        return permissions==null || permissions.isAddTip();
    }

    private void clearSignaturePad() {
        mSignaturePad.clear();
    }

    private void setButtonPressed(Button button) {
        button.setBackgroundResource(R.drawable.btn_blue_pressed);
    }

    /**
     * A positive percent with pricing visible computes the tip and locks the field; custom entry,
     * or hidden pricing, makes the field editable, forces the keyboard open and restores the
     * initial tip. In both branches updateTip calls setText, which fires afterTextChanged, and
     * that parse is what sets mTipFinal on the custom path.
     */
    private void setTipPercent(int percent) {
        if(percent>0 && canViewPricing) {
            mTipFinal = calculateTip(percent);
            mTipView.setFocusable(false);
            updateTip(mTipFinal);
        } else {
            mTipView.setFocusableInTouchMode(true);
            mTipView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTipView, InputMethodManager.SHOW_FORCED);
            updateTip(mTipInit);
        }

    }

    private int calculateTip(int percent) {
        // Integer division truncates: a subtotal of 1234 at 15 percent gives 18510 / 100 = 185.
        return (mSubtotal*percent)/100;
    }

    private void resetButtons() {
        mFifteenView.setBackgroundResource(R.drawable.btn_blue);
        mTwentyView.setBackgroundResource(R.drawable.btn_blue);
        mTwentyFiveView.setBackgroundResource(R.drawable.btn_blue);
        mCustomView.setBackgroundResource(R.drawable.btn_blue);
    }

    private void setBaseTip() {
        // Presets are tried in order and the first match wins. With a subtotal of 0, every preset
        // is 0, so an initial tip of 0 selects fifteen percent.
        if(mTipInit==(calculateTip(15))) {
            setButtonPressed(mFifteenView);
            setTipPercent(15);
        } else if(mTipInit==(calculateTip(20))) {
            setButtonPressed(mTwentyView);
            setTipPercent(20);
        } else if(mTipInit==(calculateTip(25))) {
            setButtonPressed(mTwentyFiveView);
            setTipPercent(25);
        } else {
            setButtonPressed(mCustomView);
            setTipPercent(0);
        }
    }

    private void updateTip(int tip) {
        // Without a currency the field keeps its old text and afterTextChanged does not run.
        if(mRide!=null && mRide.getPricing()!=null && mRide.getPricing().getCurrency()!=null) {
            mTipView.setText(TextUtils.formatPriceAsString(tip, mRide.getPricing().getCurrency()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Detached so the setText below does not re-enter this method; it is re-attached at the
        // end even when parsing fails.
        mTipView.removeTextChangedListener(this);

        // All non-digits are stripped, so separators and symbols vanish and the digits are read as
        // a count of smallest units.
        String cleanString = editable.toString().replaceAll("[\\D]", "");
        try {
            Integer cleanInt = Integer.valueOf(cleanString);
            // Caps the value at 99999 units, which is 999.99 for a two-decimal currency. A digit
            // string too long for an int throws before reaching this check and is handled by the
            // catch below.
            if(cleanInt>99999) {
                cleanString = "99999";
            }
            // Example for two default digits with text "$12.345": "12345" becomes 12345.00, is
            // divided by 100 to give 123.45, is shown as "$123.45", and is multiplied back to
            // 12345 for mTipFinal.
            int decimals = m_format.getCurrency().getDefaultFractionDigits();

            BigDecimal parsed = new BigDecimal(cleanString)
                    .setScale(decimals, BigDecimal.ROUND_FLOOR);
            double divisor = Math.pow(10, decimals);
            BigDecimal formatted = parsed.divide(new BigDecimal(divisor), BigDecimal.ROUND_FLOOR);

            current = m_format.format(formatted);

            mTipView.setText(current);
            // Keeps the cursor at the end so new digits keep shifting in from the right.
            mTipView.setSelection(current.length());

            BigDecimal cents = formatted.multiply(new BigDecimal(divisor), MathContext.DECIMAL32);
            mTipFinal = cents.intValue();
        } catch (NumberFormatException nfe) {
            // Reached when the field holds no digits, for example after everything is deleted; the
            // text and mTipFinal are then left unchanged.
            Log.e(TAG, "Error with number formatter.", nfe);
        }

        mTipView.addTextChangedListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the requests tagged in doSubmitTip and doUploadSignature, so their listeners do
        // not run after the fragment is destroyed.
        if(VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

}
