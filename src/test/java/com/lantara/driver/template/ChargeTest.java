/*
 * Robolectric tests for the charge overview reached after a driver completes a ride, and for the
 * screens it opens: details tab, payment method, tip and signature, rates, surcharges, the rider's
 * cards and the rider rating. Each test signs the driver in, goes online, accepts and completes a
 * ride, then drives the screens with clicks, text input and synthetic touch gestures. Results are
 * checked both on screen and in the StubBackend's shared JSON state, mostly the seeded ride
 * "ride-dam" and its transaction. After each action a test idles or polls with waitFor, because
 * backend answers arrive asynchronously and must land before views or state are checked.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.view.SlideView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.StubBackend;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/** J19-J25: the charge overview of a completed ride and the screens it opens. */
public class ChargeTest extends AppTest {

    /**
     * Reads the transaction afresh from the backend on every call, so repeated calls inside a
     * waitFor see updates the app has sent.
     */
    private static JsonObject transaction() {
        return backendRide("ride-dam").getAsJsonObject("transaction");
    }

    /**
     * The ride's current fare in cents, for example 553 for the cash test's ride.
     */
    private static int amount() {
        return transaction().get("amount").getAsInt();
    }

    /**
     * Formats cents the way the app shows them: 553 becomes "€5.53" and 5 becomes "€0.05". The
     * remainder gets two zero-padded digits, and Locale.US keeps the digits ASCII.
     */
    private static String euros(int cents) {
        return String.format(Locale.US, "€%d.%02d", cents / 100, cents % 100);
    }

    /** The rider's cards at the backend, as "lastFour" or "lastFour*" for the primary one. */
    private static List<String> cards(String rider) {
        // Only cards whose "_user" matches the rider are kept, in the backend's order. For
        // example, Rita's cards read "[4242, 8431*]" once the American Express card is primary.
        List<String> cards = new ArrayList<>();
        for (JsonElement e : StubBackend.state().getAsJsonArray("cards")) {
            JsonObject card = e.getAsJsonObject();
            if (rider.equals(card.get("_user").getAsString())) {
                cards.add(card.get("lastFour").getAsString() + (card.get("primary").getAsBoolean() ? "*" : ""));
            }
        }
        return cards;
    }

    /** The texts the view shows, in order, one space after each. */
    private static String text(View view) {
        // A TextView (buttons and edit fields included) ends the recursion and yields its text
        // plus one space. Any other non-group view adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        // Children are walked depth-first in layout order, so a row with "Visa ending in 0002
        // (primary)" and "Your card was declined." flattens to both strings, each followed by a
        // space.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** The row at the position, once the list shows it. */
    private static View row(RecyclerView list, int position) throws Exception {
        // findViewHolderForAdapterPosition stays null until the RecyclerView has laid out and
        // bound that position, so the wait must come before the row is read.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds one event of a gesture. Every event shares the same down time, and the event time
     * moves 16 ms per step: step 11 lands 176 ms after the down.
     */
    private static MotionEvent touch(long down, int step, int action, float x, float y) {
        return MotionEvent.obtain(down, down + 16 * step, action, x, y, 0);
    }

    /** Drags the slider's card with a finger from its start across its whole width and lets go. */
    private static void swipe(ChargeOverviewActivity charge) {
        SlideView slider = charge.findViewById(R.id.dr_charge_overview_slide_view);
        View card = slider.mCardView;
        // The finger starts 20 px inside the card's left edge at its vertical middle. These
        // coordinates are in the slider's own space, because events go straight to the slider.
        float x = card.getLeft() + 20, y = card.getTop() + card.getHeight() / 2f;
        // The down time comes from uptimeMillis, the clock MotionEvent times use.
        long down = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, x, y));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of a tenth of the card's width each: with a 400 px card the finger passes
            // x+40, x+80 … x+400.
            slider.dispatchTouchEvent(touch(down, i, MotionEvent.ACTION_MOVE, x + card.getWidth() * i / 10f, y));
        }
        // The lift happens a full card width right of the start, and idle then lets the app react
        // to the completed swipe.
        slider.dispatchTouchEvent(touch(down, 11, MotionEvent.ACTION_UP, x + card.getWidth(), y));
        idle();
    }

    /** Draws a stroke across the middle of the pad with a finger. */
    private static void sign(View pad) {
        // The stroke runs from x=20 to x=240 along the pad's middle, zig-zagging 30 px down on odd
        // steps so it is not a single straight line.
        float y = pad.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, 20, y));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(touch(down, i, MotionEvent.ACTION_MOVE, 20 + i * 20, y + (i % 2) * 30));
        }
        pad.dispatchTouchEvent(touch(down, 11, MotionEvent.ACTION_UP, 240, y));
    }

    /** Taps the charge overview's card row; answers the cards screen that opens. */
    private static PaymentMethodsActivity openCards(ChargeOverviewActivity charge) {
        charge.findViewById(R.id.fl_charge_ride_card).performClick();
        return follow(charge, PaymentMethodsActivity.class);
    }

    /** Taps + on the cards screen; answers the add-card screen that opens. */
    private static AddPaymentMethodActivity openAddCard(PaymentMethodsActivity cards) {
        cards.findViewById(R.id.fab_payment_methods).performClick();
        return follow(cards, AddPaymentMethodActivity.class);
    }

    /** The fields of the card input in order: number, expiry, CVV, postal code. */
    private static List<EditText> cardFields(View view, List<EditText> fields) {
        // Pre-order collection into the caller's list: a view that is itself an EditText is added
        // before its children are visited. With the card input this gives number, expiry, CVV and
        // postal code, in that order.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            cardFields(((ViewGroup) view).getChildAt(i), fields);
        }
        return fields;
    }

    /**
     * Signs rider Dirk in at the backend and requests a ride from Dam Square to Amsterdam
     * Centraal with Canal Cabs, due now (POST /rider/rides); answers the ride's id.
     */
    private static String dirkRequestsARide() throws Exception {
        // Signs rider Dirk in at the backend; the token returned is what authorises the ride
        // request below.
        String token = signInAt("dirk@example.com", "ride-along-2");
        return call("POST", "/rider/rides", "{\"company\":\"c-canal\",\"from\":\"Dam Square, Amsterdam\",\"to\":\"Amsterdam Centraal\","
                + "\"startLoc\":[52.3731,4.8926],\"destLoc\":[52.3791,4.9003]}", token).get("id").getAsString();
    }

    @Test
    public void driverChargesTheCompletedRideInCash() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        TextView total = charge.findViewById(R.id.total);
        // Polls until the total shown matches the backend's amount, so the overview has loaded the
        // priced ride before anything is asserted.
        waitFor(() -> euros(amount()).contentEquals(total.getText()));
        // Base fare, 1 extra passenger, the 850 m from Dam Square to Centraal, and a cent or less
        // for the seconds driven.
        assertEquals(300 + 100 + 153, amount(), 1);

        ViewPager tabs = charge.findViewById(R.id.vp_charge_overview);
        tabs.setCurrentItem(1);
        idle();
        // Fragment index 1 holds the second tab's page, which holds the ride details. It is read
        // only after idle so its view exists.
        View details = charge.getSupportFragmentManager().getFragments().get(1).getView();
        assertTrue(text(details).contains("Customer Rita Rider "));
        tabs.setCurrentItem(0);

        // The ride starts on "Credit". Selecting position 0 switches it to cash, and the slider
        // title changes as the app confirms.
        Spinner methods = charge.findViewById(R.id.dr_charge_overview_spinner_payment_method);
        assertEquals("Credit", methods.getSelectedItem());
        methods.setSelection(0);
        SlideView slider = charge.findViewById(R.id.dr_charge_overview_slide_view);
        waitFor(() -> "Swipe to charge cash".contentEquals(slider.mTitleView.getText()));
        // Checks that the switch to cash reached the backend before the ride is charged.
        assertEquals(1, transaction().get("paymentMethod").getAsInt());
        swipe(charge);
        waitFor(() -> "Ride charged".equals(ShadowToast.getTextOfLatestToast()));
        // After the charge toast, the backend transaction's status has moved to 1, the value the
        // cash and slide tests expect for a charged ride.
        assertEquals(1, transaction().get("status").getAsInt());
        follow(charge, RateRiderActivity.class);
    }

    @Test
    public void declinedCardShowsItsMessageAndTheCards() throws Exception {
        DriveMenuActivity main = signIn();
        String ride = dirkRequestsARide();
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(main)));
        TextView card = charge.findViewById(R.id.tv_charge_ride_card);
        // Waits until the overview shows a card ending in 0002, the card the backend then
        // declines.
        waitFor(() -> card.getText().toString().endsWith("0002"));
        swipe(charge);
        // Swiping with the declined card ends in an alert dialog rather than the charge toast, so
        // the wait checks the dialog's type and that it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The card ending in 0002 was declined. The fare is now overdue: add or choose another card.",
                message.getText().toString());
        assertEquals(7, backendRide(ride).getAsJsonObject("transaction").get("status").getAsInt()); // Failed
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        PaymentMethodsActivity cards = follow(charge, PaymentMethodsActivity.class);
        // The first row of the cards screen carries both the primary marker and the decline
        // notice.
        assertEquals("Visa ending in 0002 (primary) Your card was declined. ",
                text(row(cards.findViewById(R.id.rv_payment_methods), 0)));
        // A card added now is the one the overview shows and charges.
        AddPaymentMethodActivity add = openAddCard(cards);
        // The fields must be looked up after the add-card screen is created, because the card
        // input builds its own EditTexts.
        List<EditText> fields = cardFields(add.findViewById(R.id.dr_add_payment_method_creditcardinputview), new ArrayList<>());
        fields.get(0).setText("4242 4242 4242 4242");
        fields.get(1).setText("12/30");
        fields.get(2).setText("123");
        fields.get(3).setText("1012 AB");
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        // Saving finishes the add-card screen once the backend accepts the card. The test then
        // returns through the cards screen to the overview.
        waitFor(add::isFinishing);
        returnTo(add, cards);
        returnTo(cards, charge);
        // The overview must now show the newly added 4242 card before the second swipe, so the
        // charge goes to that card.
        waitFor(() -> card.getText().toString().endsWith("4242"));
        swipe(charge);
        waitFor(() -> "Ride charged".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tipAndSignatureAreSavedOnTheRide() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        // The fare is captured before tipping so the new total can be checked against it.
        int before = amount();
        charge.findViewById(R.id.dr_charge_overview_tip_container).performClick();
        AddTipActivity tip = follow(charge, AddTipActivity.class);
        tip.findViewById(R.id.b_tip_twenty).performClick();
        sign(tip.findViewById(R.id.dr_add_tip_signature_pad));
        tip.findViewById(R.id.submit).performClick();
        waitFor(tip::isFinishing);
        // A 20% tip on the 553-cent fare: 553 * 20 / 100 = 11060 / 100 = 110 cents in integer
        // arithmetic, which is why the total later waits for before + 110.
        assertEquals(553 * 20 / 100, transaction().get("tip").getAsInt());
        assertTrue(backendRide("ride-dam").has("_signature"));
        returnTo(tip, charge);
        TextView total = charge.findViewById(R.id.total);
        waitFor(() -> euros(before + 110).contentEquals(total.getText()));
        // The row that sums tax, tip and fees says so.
        assertTrue(text(charge.findViewById(R.id.charge_overview_tablerow_tax_tip_fees_container)).startsWith("Tax, tip & fees "));
    }

    @Test
    public void editedRatesReprice() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        int before = amount();
        charge.findViewById(R.id.subtotal_container).performClick();
        EditRatesActivity rates = follow(charge, EditRatesActivity.class);
        // Row 0 of the rates list is the base fare. Clicking it opens the price dialog, which
        // price then fills with no name.
        row(rates.findViewById(R.id.recycler_view), 0).performClick(); // base fare
        idle();
        price(null, "5.00");
        waitFor(() -> "Rates updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(500, backendRide("ride-dam").getAsJsonObject("pricing").get("baseFare").getAsInt());
        // The base fare goes from 300 to 500 cents, so the overview's total must rise by exactly
        // 200.
        back(rates, charge, before + 200);
    }

    private static EditSurchargesActivity openSurcharges(ChargeOverviewActivity charge) {
        charge.findViewById(R.id.surcharges_container).performClick();
        return follow(charge, EditSurchargesActivity.class);
    }

    /** Taps a row of the surcharges screen's list and fills in the price dialog it opens. */
    private static void edit(EditSurchargesActivity screen, int position, String amount) throws Exception {
        // Idle is needed between the click and price so the price dialog has opened before it is
        // filled.
        row(screen.findViewById(R.id.recycler_view), position).performClick();
        idle();
        price(null, amount);
    }

    /** Goes back from the screen to the charge overview; waits for the total shown there. */
    private static void back(Activity screen, ChargeOverviewActivity charge, int total) throws Exception {
        // Pressing back from the screen and then running returnTo brings the overview to the
        // front, and the wait makes sure it has repriced before the caller continues.
        screen.onBackPressed();
        returnTo(screen, charge);
        TextView view = charge.findViewById(R.id.total);
        waitFor(() -> euros(total).contentEquals(view.getText()));
    }

    @Test
    public void surchargesAndTollsAreAddedEditedAndDeleted() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        int before = amount();
        EditSurchargesActivity screen = openSurcharges(charge);
        screen.findViewById(R.id.fab).performClick();
        idle();
        price("Bridge fee", "3.00");
        // The new "Bridge fee" is polled in the backend's "_surcharges" array until its single
        // entry exists, before the row at position 2 is edited.
        waitFor(() -> backendRide("ride-dam").getAsJsonArray("_surcharges").size() == 1);
        // Positions 0 and 1 of the surcharges list are fixed rows (1 is tolls), so the first added
        // surcharge sits at position 2.
        edit(screen, 2, "4.00");
        waitFor(() -> text(row(screen.findViewById(R.id.recycler_view), 2)).startsWith("Bridge fee €4.00"));
        assertEquals(400, transaction().get("surcharge").getAsInt());
        // The surcharge was raised from 3.00 to 4.00, so the total is the earlier fare plus 400
        // cents.
        back(screen, charge, before + 400);

        EditSurchargesActivity again = openSurcharges(charge);
        edit(again, 1, "2.50"); // tolls
        waitFor(() -> "Surcharges updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(250, transaction().get("tolls").getAsInt());
        // A long click on the added surcharge asks for deletion. The positive button confirms it,
        // and the list shrinks back to its two fixed rows.
        row(again.findViewById(R.id.recycler_view), 2).performLongClick();
        idle();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = again.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(0, backendRide("ride-dam").getAsJsonArray("_surcharges").size());
        // With the 4.00 surcharge gone and 2.50 of tolls added, the total is before + 250.
        back(again, charge, before + 250);
    }

    /** The error dialog the app shows for the backend's message. */
    private static boolean errorShown(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be an AlertDialog and still showing, and its message must match exactly.
        // Any other dialog, or a dismissed one, counts as no error.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && message.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void rejectedEditsOfTollsSurchargesAndRatesAreUndone() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        int before = amount();
        EditSurchargesActivity screen = openSurcharges(charge);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        screen.findViewById(R.id.fab).performClick();
        idle();
        price("Bridge fee", "3.00");
        waitFor(() -> text(row(list, 2)).startsWith("Bridge fee €3.00"));
        // The transaction is marked charged only after the surcharge was added, so the add
        // succeeded and only the edits that follow are refused.
        transaction().addProperty("status", 1); // the ride is charged meanwhile: edits are refused
        edit(screen, 1, "2.50"); // tolls
        waitFor(() -> errorShown("This ride is already charged"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The tolls row still reads 0.00, both on screen and in the ride the app holds, so the
        // refused edit was rolled back locally too.
        assertTrue(text(row(list, 1)).startsWith("Tolls €0.00"));
        assertEquals(0, DriverUtils.getRide(screen).getTransaction().getTolls());
        edit(screen, 2, "4.00");
        // A refused surcharge edit reports itself with a toast and also leaves a dialog that is
        // dismissed with its positive button.
        waitFor(() -> "Could not update surcharge.".equals(ShadowToast.getTextOfLatestToast()));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(row(list, 2)).startsWith("Bridge fee €3.00"));
        // The ride is made uncharged again so returning to the overview reprices normally with the
        // 3.00 surcharge, giving before + 300.
        transaction().addProperty("status", 0);
        back(screen, charge, before + 300);

        charge.findViewById(R.id.subtotal_container).performClick();
        EditRatesActivity rates = follow(charge, EditRatesActivity.class);
        // The status is set to charged again only after the rates screen is open, so the refusal
        // comes from the base fare edit itself.
        transaction().addProperty("status", 1);
        row(rates.findViewById(R.id.recycler_view), 0).performClick(); // base fare
        idle();
        price(null, "5.00");
        waitFor(() -> errorShown("This ride is already charged"));
        // The base fare row and the app's ride both keep 300 cents after the refused change to
        // 5.00.
        assertTrue(text(row(rates.findViewById(R.id.recycler_view), 0)).startsWith("Base fare €3.00"));
        assertEquals(300, DriverUtils.getRide(rates).getPricing().getBaseFare());
    }

    @Test
    public void tollsSavedWhileTheScreenIsStoppedShowOnReturn() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        EditSurchargesActivity screen = openSurcharges(charge);
        row(screen.findViewById(R.id.recycler_view), 1).performClick(); // tolls
        idle();
        // The price dialog is filled and confirmed by hand here, rather than through price, so
        // that no idle or wait runs before the screen is stopped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.shared_price_amount)).setText("2.50");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // sent at once
        // The latest dialog right after the click is the progress dialog shown while the tolls are
        // sent. It is kept so its dismissal can be checked after the restart.
        Dialog progress = ShadowDialog.getLatestDialog();
        ActivityController<?> controller = controller(screen);
        controller.pause().stop(); // home pressed before the answer
        waitFor(() -> transaction().get("tolls").getAsInt() == 250);
        // Delivers the backend's answer while the screen is still stopped, which is the case under
        // test.
        waitForAnswers();
        controller.restart().resume();
        idle();
        // After restart and resume, the progress must be gone and the tolls row must show the
        // saved 2.50, even though the answer arrived while stopped.
        assertFalse(progress.isShowing());
        assertTrue(text(row(screen.findViewById(R.id.recycler_view), 1)).startsWith("Tolls €2.50"));
    }

    @Test
    public void ratingSentAsTheScreenStopsFinishesIt() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        swipe(charge);
        waitFor(() -> "Ride charged".equals(ShadowToast.getTextOfLatestToast()));
        RateRiderActivity rate = follow(charge, RateRiderActivity.class);
        ((RatingBar) rate.findViewById(R.id.rb_rate_passenger_rating_value)).setRating(4f);
        rate.findViewById(R.id.b_rate_passenger_finish).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ActivityController<?> controller = controller(rate);
        controller.pause().stop(); // home pressed before the answer
        // Waits for the backend to record the rating while the screen is stopped. waitForAnswers
        // then delivers the reply before the restart.
        waitFor(() -> backendRide("ride-dam").get("ratedByDriver").getAsBoolean());
        waitForAnswers();
        controller.restart().resume();
        idle();
        assertFalse(progress.isShowing());
        assertTrue(rate.isFinishing());
        // The rate screen finishes with RESULT_OK even when the answer arrived while it was
        // stopped.
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
    }

    @Test
    public void ridersCardsSetPrimaryAndDelete() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        PaymentMethodsActivity cards = openCards(charge);
        RecyclerView list = cards.findViewById(R.id.rv_payment_methods);
        assertTrue(text(row(list, 0)).startsWith("Visa ending in 4242 (primary) "));
        row(list, 1).performClick(); // the American Express card
        waitFor(() -> "Primary card set".equals(ShadowToast.getTextOfLatestToast()));
        // Tapping the second row makes the American Express card (8431) primary, so in Rita's
        // backend list only 8431 carries the star.
        assertEquals("[4242, 8431*]", cards("u-rita").toString());
        waitFor(() -> text(row(list, 1)).startsWith("Visa ending in 4242 "));
        // After the primary change the list reorders so the Visa 4242 is at row 1. Long-clicking
        // it and confirming deletes it, leaving only 8431.
        row(list, 1).performLongClick();
        idle();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "[8431*]".equals(cards("u-rita").toString()));
    }

    @Test
    public void scannedCardIsSavedAndListed() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        PaymentMethodsActivity cards = openCards(charge);
        AddPaymentMethodActivity add = openAddCard(cards);
        add.findViewById(R.id.fl_cardio_container).performClick();
        grantPermissions(add);
        // The scan button must start card.io for a result once the permissions are granted. The
        // intent's target class is checked by name.
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        assertEquals("io.card.payment.CardIOActivity", scan.intent.getComponent().getClassName());
        // card.io's own result codes are set when its activity class loads; the app reads only the data.
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("5555555555554444", 7, 2031, null, null, null)));
        // Only CVV and postal code are typed, since the number and expiry come from the scan
        // result.
        List<EditText> fields = cardFields(add.findViewById(R.id.dr_add_payment_method_creditcardinputview), new ArrayList<>());
        fields.get(2).setText("123");
        fields.get(3).setText("1012 AB");
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        waitFor(add::isFinishing);
        // The saved card shows up in Rita's backend cards by its last four digits before the
        // screens are closed.
        assertTrue(cards("u-rita").contains("4444"));
        returnTo(add, cards);
        returnTo(cards, charge);
        RecyclerView list = openCards(charge).findViewById(R.id.rv_payment_methods);
        // The cards screen is reopened so the list is loaded fresh. The scanned MasterCard comes
        // after Rita's two existing cards, at row 2.
        assertTrue(text(row(list, 2)).startsWith("MasterCard ending in 4444 "));
    }

    @Test
    public void invalidCardNumberIsNotSaved() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        PaymentMethodsActivity cards = openCards(charge);
        AddPaymentMethodActivity add = openAddCard(cards);
        List<EditText> fields = cardFields(add.findViewById(R.id.dr_add_payment_method_creditcardinputview), new ArrayList<>());
        // This number differs from the valid 4242 test number only in its last digit, so it fails
        // the Luhn checksum.
        fields.get(0).setText("4242 4242 4242 4241");
        // With an invalid number, the expiry field's container stays GONE.
        assertEquals(View.GONE, ((View) fields.get(1).getParent()).getVisibility());
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        idle();
        assertFalse(add.isFinishing());
        // Rita still has only her two cards: the save neither closed the screen nor reached the
        // backend.
        assertEquals(2, cards("u-rita").size());
    }

    @Test
    public void ratedRiderAndBackToTheMainScreen() throws Exception {
        DriveMenuActivity main = goOnline(signIn());
        RideDetailsActivity screen = acceptRide(main);
        ChargeOverviewActivity charge = completeRide(screen);
        swipe(charge);
        waitFor(() -> "Ride charged".equals(ShadowToast.getTextOfLatestToast()));
        RateRiderActivity rate = follow(charge, RateRiderActivity.class);
        ((RatingBar) rate.findViewById(R.id.rb_rate_passenger_rating_value)).setRating(4.5f);
        ((EditText) rate.findViewById(R.id.et_rate_passenger_message_value)).setText("Friendly and on time");
        rate.findViewById(R.id.b_rate_passenger_finish).performClick();
        waitFor(rate::isFinishing);
        assertTrue(backendRide("ride-dam").get("ratedByDriver").getAsBoolean());
        // The new rating is read from index 3 of the backend's ratings array.
        JsonObject rating = StubBackend.state().getAsJsonArray("ratings").get(3).getAsJsonObject();
        // The 4.5 stars entered are stored as 9.
        assertEquals(9, rating.get("rating").getAsInt());
        assertEquals("Friendly and on time", rating.get("message").getAsString());
        returnTo(rate, charge);
        // Finishing the rating also finishes the charge overview and then the ride details screen,
        // so the driver lands back on the main screen.
        assertTrue(charge.isFinishing());
        returnTo(charge, screen);
        assertTrue(screen.isFinishing());
        returnTo(screen, main);
        // The main screen greets the returning driver with a dialog asking whether to stay online.
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Trip completed. Stay online?", prompt.getText().toString());
    }

    // ---- the slider, the payment method and the overdue balance

    /**
     * Drags the slider's card from its start across its width with a finger, the touches going
     * through the screen as Android delivers them; does not idle.
     */
    private static void slide(ChargeOverviewActivity charge) {
        SlideView slider = charge.findViewById(R.id.dr_charge_overview_slide_view);
        // Scrolls the slider fully into view at once (immediate = true), so the window coordinates
        // read next are the ones the touches will hit.
        slider.requestRectangleOnScreen(new Rect(0, 0, slider.getWidth(), slider.getHeight()), true);
        int[] at = new int[2];
        // Window coordinates are needed because these events go through the activity, which routes
        // them down the view tree like real touches.
        slider.mCardView.getLocationInWindow(at);
        float x = at[0] + 20, y = at[1] + slider.mCardView.getHeight() / 2f, width = slider.mCardView.getWidth();
        long down = SystemClock.uptimeMillis();
        // No idle follows the gesture, so a caller can stop the screen before the charge answer
        // arrives.
        charge.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, x, y));
        for (int i = 1; i <= 10; i++) {
            charge.dispatchTouchEvent(touch(down, i, MotionEvent.ACTION_MOVE, x + width * i / 10f, y));
        }
        charge.dispatchTouchEvent(touch(down, 11, MotionEvent.ACTION_UP, x + width, y));
    }

    @Test
    public void cardSlidFromItsArrowCharges() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        // Waits for pending answers so the overview is fully loaded before the touch gesture.
        waitForAnswers();
        slide(charge);
        waitFor(() -> "Ride charged".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, transaction().get("status").getAsInt());
    }

    @Test
    public void chargeAnsweredInTheBackgroundShowsOnReturn() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        waitForAnswers();
        // The controller is taken before the slide so the screen can be paused and stopped right
        // after the gesture, before any idle.
        ActivityController<?> controller = controller(charge);
        slide(charge);
        controller.pause().stop(); // the driver switches apps while the charge is sent
        waitFor(() -> transaction().get("status").getAsInt() == 1);
        waitForAnswers();
        controller.restart().resume();
        // The charge toast appears only after resume, and no dialog is left showing, so a result
        // that arrived while stopped is still applied.
        waitFor(() -> "Ride charged".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        follow(charge, RateRiderActivity.class);
    }

    @Test
    public void invoicedRideShowsInvoice() throws Exception {
        DriveMenuActivity main = signIn();
        // The ride is requested as a rider with paymentMethod 4. The overview must pick that
        // method up rather than the default.
        String ride = asRider("/rider/rides", "{\"company\":\"c-canal\",\"from\":\"Dam Square, Amsterdam\",\"to\":\"Amsterdam Centraal\","
                + "\"startLoc\":[52.3731,4.8926],\"destLoc\":[52.3791,4.9003],\"paymentMethod\":4}").get("id").getAsString();
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(main)));
        Spinner methods = charge.findViewById(R.id.dr_charge_overview_spinner_payment_method);
        waitForAnswers();
        // The spinner shows "Invoice" after loading, and the backend transaction still holds
        // method 4.
        assertEquals("Invoice", methods.getSelectedItem());
        assertEquals(4, backendRide(ride).getAsJsonObject("transaction").get("paymentMethod").getAsInt());
    }

    @Test
    public void methodChangeThatFailsLeavesTheRidesMethod() throws Exception {
        ChargeOverviewActivity charge = completeRide(acceptRide(goOnline(signIn())));
        Spinner methods = charge.findViewById(R.id.dr_charge_overview_spinner_payment_method);
        waitForAnswers();
        // The backend state is saved before the stop so it can be put back afterwards.
        JsonObject state = StubBackend.state();
        StubBackend.stop(); // no connection while the driver picks cash
        methods.setSelection(0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        StubBackend.start();
        // Each top-level entry saved before the stop is added back, so the ride and cards are
        // there again when the swipe is sent.
        for (Map.Entry<String, JsonElement> e : state.entrySet()) {
            StubBackend.state().add(e.getKey(), e.getValue());
        }
        swipe(charge);
        waitFor(() -> "Ride charged".equals(ShadowToast.getTextOfLatestToast()));
        // The failed switch to cash left the transaction on the card method, value 2, which the
        // swipe then charges.
        assertEquals(2, transaction().get("paymentMethod").getAsInt()); // by card, as confirmed
    }

    @Test
    public void overdueBalanceIsInTheRidesCurrency() throws Exception {
        signIn();
        // The expected notice is built from the amount of the seeded unpaid ride, in euros, the
        // same way the app formats it.
        String balance = "Overdue balance: " + euros(backendRide("ride-unpaid").getAsJsonObject("transaction").get("amount").getAsInt());
        Intent intent = new Intent().putExtra("com.lantara.android.extra.USER_ID", "u-dirk")
                .putExtra("com.lantara.android.extra.PAYMENT_STATUS", 2102);
        // Both screens are launched with the same intent carrying the user id and payment status
        // 2102. Each has its own notice view to check.
        TextView cards = launch(PaymentMethodsActivity.class, intent).findViewById(R.id.tv_payment_methods_notice);
        TextView add = launch(AddPaymentMethodActivity.class, intent).findViewById(R.id.tv_add_payment_method_notice);
        // The wait succeeds only when both notices show the same overdue balance.
        waitFor(() -> balance.contentEquals(cards.getText()) && balance.contentEquals(add.getText()));
    }
}
