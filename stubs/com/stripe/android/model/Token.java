// Stand-in for Stripe's Token (com.stripe.android.model).
package com.stripe.android.model;

/**
 * A card token, to be handed to the backend instead of the card.
 */
public final class Token {

    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
