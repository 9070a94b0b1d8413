/*
 * Runs the driver signup screen. It collects email, password, first and last name, a phone number
 * with country, and consent to the privacy policy. verifySignup checks these in a fixed order, and
 * the first failure shows a dialog and stops. doSignup then sends an email signup request with the
 * push token; on success it stores the session and user, starts DriveMenuActivity, returns
 * RESULT_OK and finishes. onCountrySelected keeps the phone field's formatter and hint in step
 * with the chosen country, and onDestroy cancels requests tagged with this activity.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.PushUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraCountryButton;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverError;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class SignupActivity extends LantaraActivity implements View.OnClickListener, LantaraCountryButton.Callback {

    public static final String TAG = LogUtils.makeLogTag(SignupActivity.class);

    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private LantaraPhoneNumberView mPhoneView;
    private CheckBox mPrivacyPolicyView;

    private ProgressDialog mProgressDialog;
    /**
     * The formatter currently attached to the phone field; kept so onCountrySelected can detach it
     * before attaching one for the new country.
     */
    private PhoneNumberFormattingTextWatcher mPhoneFormatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        mEmailView = (EditText)findViewById(R.id.et_signup_email);
        mPasswordView = (EditText)findViewById(R.id.et_signup_password);
        mFirstNameView = (EditText)findViewById(R.id.et_signup_first_name);
        mLastNameView = (EditText)findViewById(R.id.et_signup_last_name);
        mPhoneView = (LantaraPhoneNumberView)findViewById(R.id.dr_signup_phone_number_view);
        mPhoneView.mCountryButton.setDefaultLocale();


        Button mSubmitButton = (Button)findViewById(R.id.b_signup_submit);
        mSubmitButton.setOnClickListener(this);

        mPrivacyPolicyView = (CheckBox) findViewById(R.id.dr_signup_checkbox_privacypolicy);
        TextView privacyPolicyTextView = (TextView) findViewById(R.id.dr_signup_textview_privacypolicy);

        // The clickable span opens the terms URL. updateDrawState keeps the default link styling
        // from super but turns off the underline.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showTermsConditions();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        String privacyPolicy = getString(R.string.privacy_policy);
        // Builds the text as terms, a space, then the privacy label. The span starts where the
        // label first occurs; with a 10-character terms string the label starts at index 11 and
        // the span ends at 11 plus its length.
        String totalText = String.format("%s %s", getString(R.string.login_terms), privacyPolicy);

        SpannableString spannableString = new SpannableString(totalText);
        int place = totalText.indexOf(privacyPolicy);
        spannableString.setSpan(clickableSpan, place, place + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicyTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan.
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        setToolbarBack();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.b_signup_submit) {
            verifySignup();
        }
    }

    private void showTermsConditions() {
        Uri uriTerms = Uri.parse(getString(R.string.url_terms));
        final Intent intentTerms = new Intent(Intent.ACTION_VIEW, uriTerms);

        // The terms page opens only when some app can view the URL; otherwise the tap does
        // nothing.
        if (intentTerms.resolveActivity(getPackageManager()) != null) {
            startActivity(intentTerms);
        }
    }

    /**
     * Checks run in order: email, password, first name, last name, phone, privacy box. The phone
     * is parsed with the selected country's ISO code only when non-empty; otherwise phoneToVerify
     * stays null and the empty check rejects it before isPhoneValid sees null.
     */
    private void verifySignup() {
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String firstName = mFirstNameView.getText().toString();
        String lastName = mLastNameView.getText().toString();
        String phone = mPhoneView.getPhone();
        Phonenumber.PhoneNumber phoneToVerify = null;
        if (phone.length() > 0) {
            phoneToVerify = AccountUtils.createPhoneNumber(phone, mPhoneView.mCountryButton.getISO());
        }

        if (!AccountUtils.isEmailValid(email)) {
            // Each failure dialog is skipped while the activity is finishing, but the method still
            // returns.
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_email), getString(R.string.invalid_email_text));
            }
            return;
        }

        // Passwords shorter than 8 characters are rejected; a 7-character password fails here and
        // an 8-character one passes.
        if (password.length() < 8) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_password), getString(R.string.invalid_password_text));
            }
            return;
        }

        if (TextUtils.isEmpty(firstName)) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_first_name), getString(R.string.invalid_name_text));
            }
            return;
        }

        if (TextUtils.isEmpty(lastName)) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_last_name), getString(R.string.invalid_name_text));
            }
            return;
        }

        if (TextUtils.isEmpty(phone) || !AccountUtils.isPhoneValid(phoneToVerify)) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_phone_number), getString(R.string.invalid_phone_number_text));
            }
            return;
        }

        // The parsed number is reformatted by AccountUtils, so the request sends the formatted
        // form, not the raw text in the field.
        phone = AccountUtils.formatPhoneNumber(phoneToVerify);

        // The privacy checkbox is checked last, so earlier field errors are reported first.
        if (!mPrivacyPolicyView.isChecked()) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.privacy_policy_error), getString(R.string.invalid_privacy_policy_message));
            }
            return;
        }

        doSignup(email, password, firstName, lastName, phone);
    }

    private void doSignup(String email, String password, String firstName, String lastName, String phone) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        // The push token is sent with the signup request.
        String registrationId = PushUtils.getToken();
        VolleyHelper.getInstance(this).addToRequestQueue(RequestHelper.getInstance(this).BuildEmailSignupRequest(
                email,
                password,
                firstName,
                lastName,
                phone,
                registrationId,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session session) {
                        // Responses that arrive while the activity is finishing are dropped.
                        // onDestroy also cancels requests tagged with this activity.
                        if (isFinishing()) {
                            return;
                        }

                        // Stores the session's auth data and user before the next screen opens, so
                        // DriveMenuActivity starts with a signed-in user.
                        mProgressDialog.dismiss();
                        SessionUtils.setAuthData(SignupActivity.this, session);
                        User user = session.getUser();
                        UserUtils.setUser(SignupActivity.this, user);

                        AnalyticsHelper.Companion.getInstance().setUser(SignupActivity.this, user);

                        Intent intent = new Intent(SignupActivity.this, DriveMenuActivity.class);
                        startActivity(intent);
                        // RESULT_OK tells a caller that started this screen for a result that
                        // signup succeeded.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isFinishing()) {
                            return;
                        }

                        // On failure the form stays filled in and ErrorHelper shows the error with
                        // a DriverError.
                        mProgressDialog.dismiss();
                        ErrorHelper.handleError(SignupActivity.this, error, new DriverError());
                    }
                }
        ).setTag(this));
    }

    @Override
    public void onPhoneNumberRetrieved(String number) {
        // Puts a number supplied through the country button callback into the phone field.
        mPhoneView.mEditText.setText(number);
    }

    @Override
    public void onCountrySelected(String countryIso) {
        // From Lollipop on, the formatter follows the selected country. Older versions only
        // support the formatter that uses the device locale's country. The earlier country's
        // formatter is removed first.
        mPhoneView.mEditText.removeTextChangedListener(mPhoneFormatter);
        // A watcher for the chosen country needs Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPhoneFormatter = new PhoneNumberFormattingTextWatcher(countryIso);
        } else {
            mPhoneFormatter = new PhoneNumberFormattingTextWatcher();
        }
        mPhoneView.mEditText.addTextChangedListener(mPhoneFormatter);
        // The hint shows the country's example number in its own format. It is set only when an
        // example exists, has a national number and the ISO code is non-empty; otherwise the
        // previous hint stays.
        Phonenumber.PhoneNumber exampleNumber = PhoneNumberUtil.getInstance().getExampleNumber(countryIso);
        if (exampleNumber != null && exampleNumber.hasNationalNumber() && !TextUtils.isEmpty(countryIso)) {
            mPhoneView.mEditText.setHint(PhoneNumberUtil.getInstance().formatInOriginalFormat(exampleNumber, countryIso));
        }

        // Setting the same text again runs it through the new formatter, so input typed under the
        // old country is reformatted.
        if (!TextUtils.isEmpty(mPhoneView.mEditText.getText().toString())) {
            mPhoneView.mEditText.setText(mPhoneView.mEditText.getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels requests tagged with this activity so their callbacks do not run after it is
        // destroyed.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
