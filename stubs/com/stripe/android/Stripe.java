// Stand-in for Stripe's Stripe client (com.stripe.android): tokens are made locally.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

/**
 * Turns a card into a token without a server. The token id is
 * "tok_&lt;last4&gt;_&lt;expMonth&gt;_&lt;expYear&gt;_&lt;brand&gt;", e.g. "tok_4242_12_2030_Visa";
 * the stand-in backend reads the card from it.
 */
public class Stripe {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDefaultPublishableKey;

    public Stripe(Context context) {
    }

    public void setDefaultPublishableKey(String publishableKey) {
        mDefaultPublishableKey = publishableKey;
    }

    /**
     * Checks the number, expiry and CVC, then answers with the token or the first problem found.
     */
    public void createToken(final Card card, final TokenCallback callback) {
        final String error;
        if (!card.validateNumber()) {
            error = "Your card number is invalid.";
        } else if (!card.validateExpiryDate()) {
            error = "Your card's expiry date is invalid or past.";
        } else if (!card.validateCVC()) {
            error = "Your card's security code is invalid.";
        } else {
            error = null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(new Exception(error));
                } else {
                    callback.onSuccess(new Token("tok_" + card.getLast4() + "_" + card.getExpMonth() + "_"
                            + card.getExpYear() + "_" + card.getBrand()));
                }
            }
        });
    }
}
