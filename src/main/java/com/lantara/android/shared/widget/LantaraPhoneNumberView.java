package com.lantara.android.shared.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A phone number entry: a country button (the region the number is read in) beside the number
 * field. Focusability and touch listeners set on this view apply to the whole row.
 */
public class LantaraPhoneNumberView extends LinearLayout {

    public LantaraCountryButton mCountryButton;
    public EditText mEditText;
    private OnTouchListener mTouchListener;

    public LantaraPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mCountryButton = new LantaraCountryButton(context);
        addView(mCountryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mEditText = new EditText(context);
        mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        mEditText.setSingleLine();
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public String getPhone() {
        return mEditText.getText().toString();
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        if (mEditText != null) {
            mEditText.setFocusable(focusable);
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        if (mEditText != null) {
            mEditText.setFocusableInTouchMode(focusableInTouchMode);
        }
    }

    /**
     * The listener sees touches on the children too, before they do.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mTouchListener != null && mTouchListener.onTouch(this, event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
