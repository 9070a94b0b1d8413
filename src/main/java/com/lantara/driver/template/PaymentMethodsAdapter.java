/*
 * Binds each Card to a list row: a brand icon, a primary marker, a brand and last-four label, and
 * either the expiry date or, for a failed card, the failure reason in red. Row taps and long
 * presses go to the hosting context through the Callbacks interface, which the constructor
 * requires the context to implement. The list is never changed in place; updateData swaps the
 * reference and redraws every row.
 */
package com.lantara.driver.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.sdk.model.Card;
import com.lantara.creditcardinput.util.CardUtils;

import java.util.List;

public class PaymentMethodsAdapter
        extends RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder> {

    /**
     * Used to resolve strings and colors while binding rows.
     */
    private Context mContext;
    /**
     * Held by reference, not copied, so it is the caller's list object until updateData replaces
     * it.
     */
    private List<Card> mCards;
    private Callbacks mCallbacks;

    /**
     * Holds the four row views so binding doesn't repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIconView;
        private ImageView mPrimaryView;
        private TextView mNumberView;
        private TextView mExpirationView;

        public ViewHolder(View view) {
            super(view);

            mIconView = (ImageView) view.findViewById(R.id.iv_payment_methods_card_icon);
            mPrimaryView = (ImageView) view.findViewById(R.id.iv_payment_methods_primary);
            mNumberView = (TextView) view.findViewById(R.id.tv_payment_methods_card_number);
            mExpirationView = (TextView) view.findViewById(R.id.tv_payment_methods_card_expiration);
        }
    }

    public PaymentMethodsAdapter(Context context, List<Card> cards) {
        mContext = context;
        mCards = cards;
        try {
            // Fails at construction if the context cannot receive card clicks, rethrowing with a
            // message that names the context.
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public PaymentMethodsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_payment_methods, parent, false);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Card card = mCards.get(position);

        // The brand icon comes from the credit-card-input CardUtils. The failure checks below use
        // the shared CardUtils, which has the same simple name, so those calls are fully
        // qualified.
        holder.mIconView.setImageResource(CardUtils
                .getBrandFromString(card.getBrand())
                .getImageResource());

        holder.mPrimaryView.setVisibility(card.isPrimary() ? View.VISIBLE : View.GONE);

        // A primary card reads as brand, the ending-in text, the last four digits, then the
        // primary text in brackets; other cards omit the bracketed part.
        holder.mNumberView.setText(card.isPrimary() ?
                String.format("%s %s %s (%s)", card.getBrand(), mContext.getString(R.string.ending_in), card.getLastFour(), mContext.getString(R.string.primary)) :
                String.format("%s %s %s", card.getBrand(), mContext.getString(R.string.ending_in), card.getLastFour()));

        // A failed card shows its failure reason in place of the expiry, and the color below turns
        // dark red to match.
        holder.mExpirationView.setText(com.lantara.android.shared.util.CardUtils.isCardFailed(card) ? com.lantara.android.shared.util.CardUtils.getFailedReasonString(mContext, card) :
                String.format("%s: %s / %s", mContext.getString(R.string.expires), card.getExpirationMonth(), card.getExpirationYear()));

        holder.mExpirationView.setTextColor(com.lantara.android.shared.util.CardUtils.isCardFailed(card) ? mContext.getResources().getColor(R.color.red_dark) :
                mContext.getResources().getColor(R.color.black_light));

        // Listeners capture the card bound at this position and are replaced on every bind, so a
        // recycled row never reports an older card.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.onCardClicked(card);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCallbacks.onCardLongClicked(card);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    /**
     * Redraws every row, since no per-item change is known.
     */
    public void updateData(List<Card> data) {
        mCards = data;
        notifyDataSetChanged();
    }

    public interface Callbacks {
        public void onCardClicked(Card selectedCard);

        public void onCardLongClicked(Card selectedCard);
    }
}
