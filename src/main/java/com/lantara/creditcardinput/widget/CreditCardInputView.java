/*
 * Collects a card in two stages. While the number is typed, afterTextChanged strips it to digits,
 * shows the brand's logo and, once CardUtils accepts the number, calls showCardDetails. That hides
 * the number behind its last four digits and slides in the expiry, CVV and postal code fields. A
 * tap on the last four calls showCardNumber to go back. The OnAnimateListener hears both moves,
 * and hasCard checks every field before getCard builds the CreditCard.
 */
package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.util.CardUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Card entry in two stages: first the number; once it is a valid card number the view slides to
 * the details (expiry MM/YY, CVV, postal code), and a tap on the last four digits goes back.
 */
public class CreditCardInputView extends LinearLayout {

    private final ImageView mBrandView;
    private final EditText mNumberView;
    private final TextView mLastFourView;
    private final LinearLayout mDetailsView;
    private final EditText mExpiryView;
    private final EditText mCvvView;
    private final EditText mZipView;
    private OnAnimateListener mOnAnimateListener;

    public CreditCardInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mBrandView = new ImageView(context);
        mBrandView.setImageResource(CardUtils.Brand.UNKNOWN.getImageResource());
        // Turns 40 dp into pixels for the square brand logo.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        addView(mBrandView, new LayoutParams(size, size));

        mNumberView = addField(this, R.string.shared_card_number, InputType.TYPE_CLASS_NUMBER);
        mNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit, including text set through setNumber, so setting a
                // complete valid number moves straight to the details.
                String number = getNumber();
                mBrandView.setImageResource(CardUtils.getBrandFromNumber(number).getImageResource());
                if (CardUtils.isValidNumber(number)) {
                    showCardDetails();
                }
            }
        });

        // Stays hidden until a valid number is entered; tapping it goes back to editing the
        // number.
        mLastFourView = new TextView(context);
        mLastFourView.setVisibility(GONE);
        mLastFourView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCardNumber();
            }
        });
        addView(mLastFourView);

        // The details row takes the remaining width through weight 1, and it is hidden until the
        // number is valid.
        mDetailsView = new LinearLayout(context);
        mDetailsView.setVisibility(GONE);
        addView(mDetailsView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mExpiryView = addField(mDetailsView, R.string.shared_card_expiry,
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        mCvvView = addField(mDetailsView, R.string.shared_card_cvv, InputType.TYPE_CLASS_NUMBER);
        mZipView = addField(mDetailsView, R.string.shared_card_zip,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }

    /**
     * Each field gets weight 1 and zero width, so the fields in one row share its width equally.
     */
    private EditText addField(LinearLayout parent, int hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine();
        parent.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return field;
    }

    public void setOnAnimateListener(OnAnimateListener listener) {
        mOnAnimateListener = listener;
    }

    public void setNumber(String number) {
        mNumberView.setText(number);
    }

    /**
     * Takes a month of one or two digits followed by a four-digit year, e.g. "32027" or "122027".
     */
    public void setExpiration(String expiration) {
        // The last four characters are the year and the rest is the month; for example, "32027"
        // has split 1, giving month 3 and year 27, which shows as "03/27".
        int split = expiration.length() - 4;
        mExpiryView.setText(String.format(Locale.US, "%02d/%02d",
                Integer.parseInt(expiration.substring(0, split)),
                Integer.parseInt(expiration.substring(split)) % 100));
    }

    /**
     * True when the number is valid, the expiry is a month not yet past, the CVV has the brand's
     * length and a postal code is given.
     */
    public boolean hasCard() {
        String number = getNumber();
        int[] expiry = getExpiry();
        Calendar now = Calendar.getInstance();
        // A two-digit year is read as 20YY, as CreditCard.getNormalizedYear does.
        int year = expiry[1] < 100 ? 2000 + expiry[1] : expiry[1];
        // Calendar.MONTH counts from 0, so the current month still passes; for example, 03/27 in
        // March 2027 compares 2027*12+3 with 2027*12+2. The CVV length must match the brand, such
        // as 4 for American Express.
        return CardUtils.isValidNumber(number)
                && expiry[0] >= 1 && expiry[0] <= 12
                && year * 12 + expiry[0] > now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH)
                && mCvvView.getText().toString().matches("\\d+")
                && mCvvView.length() == CardUtils.getBrandFromNumber(number).getCvvLength()
                && mZipView.getText().toString().trim().length() > 0;
    }

    public CreditCard getCard() {
        int[] expiry = getExpiry();
        // The year is passed as typed (two or four digits); CreditCard normalizes it.
        return new CreditCard(getNumber(), expiry[0], expiry[1], mCvvView.getText().toString(),
                mZipView.getText().toString().trim());
    }

    private String getNumber() {
        // Spaces and any other non-digits are dropped before checking the brand or the number.
        return mNumberView.getText().toString().replaceAll("\\D", "");
    }

    /**
     * Month and year from the expiry field's digits (MMYY or MMYYYY), {0, 0} when they are neither.
     */
    private int[] getExpiry() {
        // For example, "03/27" gives {3, 27} and "032027" gives {3, 2027}; other lengths give {0,
        // 0}, which hasCard rejects as month 0.
        String digits = mExpiryView.getText().toString().replaceAll("\\D", "");
        if (digits.length() != 4 && digits.length() != 6) {
            return new int[]{0, 0};
        }
        return new int[]{Integer.parseInt(digits.substring(0, 2)), Integer.parseInt(digits.substring(2))};
    }

    private void showCardDetails() {
        // afterTextChanged calls this again on each edit while the number stays valid, so it
        // returns when the details are already showing.
        if (mDetailsView.getVisibility() == VISIBLE) {
            return;
        }
        String number = getNumber();
        // A valid number always has at least 15 digits, so it has a last four.
        mLastFourView.setText(number.substring(number.length() - 4));
        mNumberView.setVisibility(GONE);
        mLastFourView.setVisibility(VISIBLE);
        mDetailsView.setVisibility(VISIBLE);
        // The details start half the view's width to the right and slide to their place.
        mDetailsView.setTranslationX(getWidth() / 2f);
        mDetailsView.animate().translationX(0);
        mExpiryView.requestFocus();
        if (mOnAnimateListener != null) {
            mOnAnimateListener.OnShowCardDetails();
        }
    }

    private void showCardNumber() {
        // The typed number is kept, so making it valid again shows the details once more.
        mDetailsView.setVisibility(GONE);
        mLastFourView.setVisibility(GONE);
        mNumberView.setVisibility(VISIBLE);
        // The number field slides in from half the width to the left, the opposite way to the
        // details.
        mNumberView.setTranslationX(-getWidth() / 2f);
        mNumberView.animate().translationX(0);
        mNumberView.requestFocus();
        if (mOnAnimateListener != null) {
            mOnAnimateListener.OnShowCardNumber();
        }
    }
}
