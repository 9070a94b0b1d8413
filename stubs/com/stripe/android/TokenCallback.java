// Stand-in for Stripe's TokenCallback (com.stripe.android).
package com.stripe.android;

import com.stripe.android.model.Token;

/**
 * Answer of Stripe.createToken, on the main thread.
 */
public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}
