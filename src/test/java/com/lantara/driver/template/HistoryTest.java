package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import backend.StubBackend;

/** J29 drive history and J30 my ratings: from the settings screen. */
public class HistoryTest extends AppTest {

    @Test
    public void historyShowsPastRidesPageAfterPage() throws Exception {
        DriveHistoryActivity history = openFromSettings(signIn(), R.string.dr_pref_drive_history_key, DriveHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // Latest first: an unpaid ride at its full price, then a paid one at the driver's commission.
        assertEquals("Jordaan, Amsterdam > Amsterdam RAI €20.98", row(list, 0));
        assertEquals("Museumplein, Amsterdam > Vondelpark, Amsterdam Commission: €14.24", row(list, 1));
        assertFalse(text(list.getChildAt(0), R.id.tv_drive_history_date).isEmpty());

        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        list.scrollToPosition(0);
        SwipeRefreshLayout swipe = pull(history);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void hiddenPricingShowsNoOtherRidesPrice() throws Exception {
        // The driver's companies hide full prices from their drivers.
        for (JsonElement company : StubBackend.state().getAsJsonArray("companies")) {
            company.getAsJsonObject().getAsJsonObject("_permissions").addProperty("viewPricing", false);
        }
        DriveHistoryActivity history = openFromSettings(goOnline(signIn()), R.string.dr_pref_drive_history_key, DriveHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Museumplein, Amsterdam > Vondelpark, Amsterdam Commission: €14.24", row(list, 1));
        // The list reuses the paid ride's row for the unpaid one, which has no commission: no price.
        DriveHistoryAdapter.ViewHolder reused = (DriveHistoryAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        ((DriveHistoryAdapter) list.getAdapter()).bindViewHolder(reused, 0);
        assertEquals("Jordaan, Amsterdam > Amsterdam RAI ", row(list, 1));
    }

    @Test
    public void listsLeftWhileLoadingAreShownOnReturn() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        RecyclerView history = leaveWhileLoading(settings, R.string.dr_pref_drive_history_key, DriveHistoryActivity.class);
        RecyclerView ratings = leaveWhileLoading(settings, R.string.dr_pref_driver_ratings_key, DriverRatingsActivity.class);
        waitFor(() -> history.getAdapter().getItemCount() == 20);
        waitFor(() -> ratings.getAdapter().getItemCount() == 3);
    }

    /**
     * Opens the settings item's screen and leaves it before its first answer is handled (the driver
     * switches to another app), then comes back once the backend has answered; answers its list.
     */
    private static RecyclerView leaveWhileLoading(SettingsActivity settings, int key, Class<? extends Activity> type) throws Exception {
        preference(settings, key).performClick();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, shadowOf(settings).getNextStartedActivity())
                .create().start().postCreate(null).resume().pause().stop();
        waitForAnswers();
        screen.restart().resume();
        return screen.get().findViewById(R.id.recycler_view);
    }

    @Test
    public void emptyHistoryShowsItsMessage() throws Exception {
        // A rider's account has driven no rides.
        LoginActivity login = logIn("rita@example.com", "ride-along-1");
        waitFor(login::isFinishing);
        DriveHistoryActivity history = openFromSettings(enter(login), R.string.dr_pref_drive_history_key, DriveHistoryActivity.class);
        TextView message = history.findViewById(R.id.message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(history.getString(R.string.no_rides_given), message.getText().toString());
    }

    @Test
    public void ratingsShowNameMessageAndHalfStars() throws Exception {
        DriverRatingsActivity ratings = openFromSettings(signIn(), R.string.dr_pref_driver_ratings_key, DriverRatingsActivity.class);
        RecyclerView list = ratings.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 3);
        SwipeRefreshLayout swipe = pull(ratings);
        waitFor(() -> !swipe.isRefreshing());
        View row = list.getChildAt(1);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Dirk D.: A little late.", text(row, R.id.tv_ratings_history_name) + ": " + text(row, R.id.tv_ratings_history_message));
        assertEquals(3.5f, ((RatingBar) row.findViewById(R.id.rb_ratings_history_value)).getRating(), 0);
    }

    /**
     * Pulls the list down to refresh: as the spinner settles, the layout calls the listener the
     * screen gave it (the settling is an animation Robolectric does not draw, so the test calls it).
     */
    private static SwipeRefreshLayout pull(android.app.Activity screen) {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        return swipe;
    }

    /** A history row: start > end price. */
    private static String row(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        return text(row, R.id.tv_drive_history_start) + " > " + text(row, R.id.tv_drive_history_end) + " "
                + text(row, R.id.tv_drive_history_price);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
