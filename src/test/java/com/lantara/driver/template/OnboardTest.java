/*
 * Robolectric test of the onboarding pager. A driver's first arrival at the main screen makes that
 * screen finish itself and open the five onboarding pages; finishing the last page leads back to a
 * main screen that stays open, and later launches skip onboarding. The same pages opened from
 * Settings end without starting any other screen. dotColors() records the colour the page
 * indicator uses for each dot it draws, which shows which page it marks as current.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J5: the onboarding pages the first time a signed-in driver reaches the main screen, and from Settings. */
public class OnboardTest extends AppTest {

    @Test
    public void onboardingShowsOnceAndAgainFromSettings() throws Exception {
        LoginActivity login = logIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        waitFor(login::isFinishing);
        DriveMenuActivity first = follow(login, DriveMenuActivity.class);
        // On the first visit the main screen does not stay open; it hands over to onboarding.
        assertTrue(first.isFinishing());
        OnboardActivity onboard = follow(first, OnboardActivity.class);
        ViewPager pager = onboard.findViewById(R.id.vp_driver_onboard);
        TextView label = onboard.findViewById(R.id.tv_onboard);
        View dots = onboard.findViewById(R.id.vpi);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(onboard.getString(R.string.welcome_to_client_title, onboard.getString(R.string.app_name)),
                ((TextView) pager.findViewById(R.id.title)).getText().toString());
        // One dot is drawn per page, and only the current page's dot is white.
        assertEquals(Arrays.asList(Color.WHITE, Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY), dotColors(dots));
        assertEquals(onboard.getString(R.string.next), label.getText().toString());

        // Page index 3 is the fourth of five, so a single tap on the button reaches the last page,
        // whose label is Finish.
        pager.setCurrentItem(3); // a swipe reaches the label through the dots' listener
        idle();
        assertEquals(Arrays.asList(Color.GRAY, Color.GRAY, Color.GRAY, Color.WHITE, Color.GRAY), dotColors(dots));
        onboard.findViewById(R.id.fl_onboard).performClick();
        assertEquals(onboard.getString(R.string.finish), label.getText().toString());
        onboard.findViewById(R.id.fl_onboard).performClick();
        assertTrue(onboard.isFinishing());
        DriveMenuActivity main = follow(onboard, DriveMenuActivity.class);
        assertFalse(main.isFinishing());
        // A fresh launcher start after onboarding keeps the main screen open, so onboarding is
        // shown only once.
        assertFalse(launch(DriveMenuActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).isFinishing());

        OnboardActivity tutorial = openFromSettings(main, R.string.dr_pref_view_tutorial_key, OnboardActivity.class);
        // Five taps move through the five pages and finish on the last one.
        for (int page = 0; page < 5; page++) {
            tutorial.findViewById(R.id.fl_onboard).performClick();
        }
        assertTrue(tutorial.isFinishing());
        // Opened from Settings, finishing just closes the tutorial and opens no main screen.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    /** The colours of the dots the indicator draws, in order. */
    private static List<Integer> dotColors(View indicator) {
        final List<Integer> colors = new ArrayList<>();
        // The Canvas is never drawn to a bitmap; the override only records each circle's paint
        // colour in the order the indicator draws them.
        indicator.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }
}
