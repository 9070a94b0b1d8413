package com.lantara.creditcardinput.widget;

/**
 * Told when CreditCardInputView moves between its card number stage and its card details stage.
 */
public interface OnAnimateListener {

    void OnShowCardDetails();

    void OnShowCardNumber();
}
