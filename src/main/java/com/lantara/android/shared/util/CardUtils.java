package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.shared.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Riders' cards that were declined and the rides left unpaid by them.
 */
public class CardUtils {

    public static boolean isCardFailed(Card card) {
        return card.isFailed();
    }

    /**
     * The backend's reason for the decline, or a general one.
     */
    public static String getFailedReasonString(Context context, Card card) {
        return android.text.TextUtils.isEmpty(card.getFailedReason())
                ? context.getString(R.string.shared_card_failed) : card.getFailedReason();
    }

    /**
     * What to tell the driver when a payment error sent them to the card screens: 2103 a declined
     * card can't be primary, 2104 no card on file, 2105 invalid or expired card, 2115 overdue
     * rides declined again.
     */
    public static String getNoticeText(Context context, int paymentStatus) {
        switch (paymentStatus) {
            case 2103:
                return context.getString(R.string.shared_notice_card_declined);
            case 2104:
                return context.getString(R.string.shared_notice_no_card);
            case 2105:
                return context.getString(R.string.shared_notice_card_invalid);
            case 2115:
                return context.getString(R.string.shared_notice_overdue_declined);
            default:
                return context.getString(R.string.shared_notice_payment);
        }
    }

    public static boolean hasSingleCurrencyFailedRides(List<Ride> rides) {
        String currency = null;
        for (Ride ride : getUnpaidRides(rides)) {
            String rideCurrency = ride.getPricing() != null ? ride.getPricing().getCurrency() : null;
            if (currency != null && !currency.equals(rideCurrency)) {
                return false;
            }
            currency = rideCurrency;
        }
        return true;
    }

    /**
     * What the unpaid rides come to, in minor units.
     */
    public static int calculateBalance(List<Ride> rides) {
        int balance = 0;
        for (Ride ride : getUnpaidRides(rides)) {
            balance += ride.getTransaction().getAmount();
        }
        return balance;
    }

    /**
     * The currency the balance is in: the first unpaid ride's, or the first ride's when none is
     * unpaid.
     */
    public static String getBalanceCurrency(List<Ride> rides) {
        List<Ride> unpaid = getUnpaidRides(rides);
        Ride ride = unpaid.isEmpty() ? rides.get(0) : unpaid.get(0);
        return ride.getPricing() != null ? ride.getPricing().getCurrency() : null;
    }

    /**
     * The rides whose charge is not complete.
     */
    public static List<Ride> getUnpaidRides(List<Ride> rides) {
        List<Ride> unpaid = new ArrayList<>();
        for (Ride ride : rides) {
            if (ride.getTransaction() != null
                    && ride.getTransaction().getStatus() != Transaction.PaymentStatus.Complete.getValue()) {
                unpaid.add(ride);
            }
        }
        return unpaid;
    }
}
